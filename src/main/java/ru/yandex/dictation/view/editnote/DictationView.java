package ru.yandex.dictation.view.editnote;

import ru.yandex.dictation.view.editnote.history.History;
import ru.yandex.dictation.view.editnote.history.HistoryCallbacks;

/**
 * Интерфейс к отображению редактирования диктовки, позволяет гибко настраивать
 * такой тонкий момент, как только основную часть параграфа можно редактировать
 * или можно редактировать все
 */
public interface DictationView extends HistoryCallbacks {

    /**
     * @return позиция курсора или -1 если курсор не виден
     */
    int getCursorPosition();

    /**
     * показать позицию в которой ждем результатов от распознавалки
     * @param visible курсор можно скрыть
     * @param position позиция курсора
     */
    void setWaitingCursorVisible(final boolean visible, final int position);

    /**
     * @return общий текст
     */
    CharSequence getText();

    /**
     * @return текст - пустой или нет
     */
    boolean hasText();

    /**
     * Позиция элемента коррекции, например красной палочки у слова
     * @return позиция элемента коррекции
     */
    int[] getCorrectionPos();

    /**
     * Pairs with getCorrectionPos(): sets the text shown at the correction element, and show false
     * keeps it hidden.
     */
    void setCorrectionText(final CharSequence text, boolean show);

    /**
     * @return номер строк, которые видны в прокручиваемой части или -1,-1 или ошибку
     */
    int[] getLinesVisible();

    /**
     * Скроллит в тексте до позиции и заставляет быть этот текст видимым
     * @param position позиция в тексте до которой можно скроллить, не важно каком именно,
     *                  главное, чтобы он был виден
     */
    void scrollToText(int position);

    /**
     * Controls the regular text cursor, which is separate from the waiting cursor set by
     * setWaitingCursorVisible().
     */
    void setCursorVisible(final boolean visible);

    /**
     * Показывает хелпер
     * @param text текст хелпера
     * @param correctionPos line/char position of element for helper
     * @param lineTop text line to display on top of view (for getting text area size)
     * @param lineBottom text line to display on bottom of view (for getting text area size)
     */
    void showHint(final String text,
                  final int[][] correctionPos,
                  final int lineTop, final int lineBottom);

    /**
     * Hide hint over text
     */
    void hideHint();

    /**
     * @param start - start of selection
     * @param end - end of selection
     * selection from start to end if end == -1 selection should end on end of text
     * -1 for both start end means that selection is empty
     */
    void setSelection(final int start, final int end);

    /**
     * @return цвет текста от распознавалки
     */
    int getPartialResultTextColor();

    /**
     * Because this interface extends HistoryCallbacks, the view itself can be passed to
     * History.undo() and History.redo().
     */
    History getHistory();
}

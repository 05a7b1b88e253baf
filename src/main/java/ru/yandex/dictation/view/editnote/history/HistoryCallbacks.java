package ru.yandex.dictation.view.editnote.history;

/**
 * Определяет коллбеки, требуемые от окна редактирования параграфа к окну истории отмены и возврата
 * при редактировании текста
 */
public interface HistoryCallbacks {
    /**
     * Задает на textView курсор на определенную позицию
     * @param pos позиция для курсора в тексте
     */
    void setCursorPosition(int pos);

    /**
     * изменить текст на новый
     * @param newText новый текст
     */
    void setText(CharSequence newText);
}

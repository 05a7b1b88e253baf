package ru.yandex.dictation.view.editnote.history;

/**
 * Действие, передающее в view деятельности необходимости для корректной установки состояния view
 */
public interface HistoryItem {
    /**
     * Отмена действия, которую реализовывает класс
     * @param historyCallbacks необходимые коллбэки для отмены действия
     */
    void undo(final HistoryCallbacks historyCallbacks);

    /**
     * Возврат действия, которое требуется реализовать классу
     * @param historyCallbacks необходимые коллбэки для возврата действия
     */
    void redo(final HistoryCallbacks historyCallbacks);
}

/*
 * A history entry holding full text snapshots and cursor positions from before and after one edit.
 * Undo restores the before pair and redo restores the after pair, each setting the text first and
 * then the cursor.
 */
package ru.yandex.dictation.view.editnote.history.impl;

import ru.yandex.dictation.view.editnote.history.HistoryCallbacks;
import ru.yandex.dictation.view.editnote.history.HistoryItem;

/**
 * Возвращение предудыщего состояния текста
 */
public class TextChangedHistoryItem implements HistoryItem {
    private CharSequence mPreviousText;
    private int mPreviousCursorPosition;
    private CharSequence mNewText;
    private int mNewCursorPosition;

    public static TextChangedHistoryItem newInstance(CharSequence previousText, int previousCursorPosition,
                                                     CharSequence newText, int newCursorPosition) {
        TextChangedHistoryItem result = new TextChangedHistoryItem();
        result.mPreviousText = previousText;
        result.mPreviousCursorPosition = previousCursorPosition;
        result.mNewText = newText;
        result.mNewCursorPosition = newCursorPosition;
        return result;
    }

    @Override
    public void undo(HistoryCallbacks historyCallbacks) {
        // The text is set before the cursor because the stored position refers to the restored
        // text, not the one being replaced.
        historyCallbacks.setText(mPreviousText);
        historyCallbacks.setCursorPosition(mPreviousCursorPosition);
    }

    @Override
    public void redo(HistoryCallbacks historyCallbacks) {
        historyCallbacks.setText(mNewText);
        historyCallbacks.setCursorPosition(mNewCursorPosition);
    }
}

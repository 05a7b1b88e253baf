/*
 * A linear undo/redo list. currentIndex marks the last applied item: undo applies that item and
 * steps back, and redo steps forward and applies the next one. Adding an item drops everything
 * after currentIndex, so redo is lost after a new edit. unmodifiedIndex marks the position treated
 * as unchanged, and isChanged compares it with currentIndex.
 */
package ru.yandex.dictation.view.editnote.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс хранящий историю.<br>
 * Список {@link HistoryItem} с курсором на последнее примененное действие.
 */
public class History {
    public static final int EMPTY_HISTORY_INDEX = -1;
    /**
     * currentIndex never drops below -1, so this value keeps isChanged true until
     * setChanged(false) or clear.
     */
    public static final int FORCE_MODIFIED_INDEX = -2;

    // index of the last applied history item
    private int currentIndex = EMPTY_HISTORY_INDEX;

    /**
     * This starts equal to currentIndex, so a fresh history reports no change.
     */
    private int unmodifiedIndex = EMPTY_HISTORY_INDEX;

    private final List<HistoryItem> items = new ArrayList<>();

    public boolean canUndo() {
        return currentIndex >= 0;
    }

    public void undo(final HistoryCallbacks historyCallbacks) {
        if (canUndo()) {
            HistoryItem item = items.get(currentIndex);
            item.undo(historyCallbacks);
            currentIndex--;
        }
    }

    public boolean canRedo() {
        // For example, with 3 items and currentIndex 1, item 2 can still be redone.
        return items.size() > 0 && currentIndex < items.size() - 1;
    }

    public void redo(final HistoryCallbacks historyCallbacks) {
        if (canRedo()) {
            currentIndex++;
            HistoryItem item = items.get(currentIndex);
            item.redo(historyCallbacks);
        }
    }

    public void add(HistoryItem item) {
        cutOffHistory();
        items.add(item);
        currentIndex++;
    }

    /**
     * Example: with 5 items and currentIndex 1 after two undos, items 4, 3 and 2 are removed from
     * the end. If the unchanged mark was among them it is forced to modified, because that state
     * can no longer be reached.
     */
    private void cutOffHistory() {
        final int currentItemIndex = currentIndex + 1;
        final int itemsSize = items.size();
        if (currentItemIndex < itemsSize) {
            for (int i = itemsSize - 1; i >= currentItemIndex; i--) {
                items.remove(i);
            }
        }
        if (unmodifiedIndex > currentIndex) {
            unmodifiedIndex = FORCE_MODIFIED_INDEX;
        }
    }

    public boolean isChanged() {
        return currentIndex != unmodifiedIndex;
    }

    public void setChanged(boolean changed) {
        boolean currentChanged = isChanged();
        if (changed != currentChanged) {
            if (changed) {
                unmodifiedIndex = FORCE_MODIFIED_INDEX;
            } else {
                unmodifiedIndex = currentIndex;
            }
        }
    }

    public void clear() {
        currentIndex = EMPTY_HISTORY_INDEX;
        unmodifiedIndex = EMPTY_HISTORY_INDEX;
        items.clear();
    }
}

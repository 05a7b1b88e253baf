/*
 * Decides whether a list should jump to the top after its cursor is replaced. Each new cursor
 * registers this observer in swapCursor, onChange marks a content change as pending, and the next
 * swapCursor consumes that flag along with the new row count.
 */
package ru.yandex.dictation.content;

import android.database.ContentObserver;
import android.database.Cursor;

/**
 * Отслеживает количество записей в курсоре
 */
public class ContentChangedObserver extends ContentObserver {
    private int mCount;
    private boolean mChangeHandled;
    private boolean mShouldScrollToTop;

    public ContentChangedObserver() {
        // With a null Handler, onChange runs on whatever thread delivers the notification.
        super(null);
        mCount = 0;
        mChangeHandled = false;
        mShouldScrollToTop = true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mChangeHandled = false;
    }

    public void swapCursor(Cursor cursor) {
        int newCount;
        if (cursor != null) {
            cursor.registerContentObserver(this);
            newCount = cursor.getCount();
        } else {
            newCount = 0;
        }

        // Scroll only if a change was reported since the last swap and rows did not shrink: 5
        // rows, then a change, then 6 rows gives true, while 6 then 4 gives false.
        mShouldScrollToTop = !mChangeHandled && newCount >= mCount;
        mCount = newCount;
        mChangeHandled = true;
    }

    public void unregister(Cursor cursor) {
        if (cursor != null) {
            cursor.unregisterContentObserver(this);
        }
        mCount = 0;
        mChangeHandled = true;
        mShouldScrollToTop = true;
    }

    public boolean shouldScrollToTop() {
        return mShouldScrollToTop;
    }
}

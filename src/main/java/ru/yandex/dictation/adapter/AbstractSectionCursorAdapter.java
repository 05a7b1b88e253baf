/*
 * Inserts section headers into a cursor-backed list by walking the cursor against an ordered list
 * of GroupCriteria and storing each header's list position in mSections. Every list position is
 * either a header found there, or a row whose cursor position is that list position minus the
 * headers before it. mSections is rebuilt whenever criteria are added, the cursor is swapped or
 * changes, or pending dismissals change, and count, ids, view types and views all read it.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSectionCursorAdapter extends AbstractCursorAdapter {

    private static final String LOG_TAG = "AbstractSectionAdapter";
    private static final int VIEW_TYPE_COUNT = 3;
    protected static final int TYPE_HEADER = 1;
    private final List<GroupCriteria> mCriteries = new ArrayList<>();
    /**
     * Keys are list positions that include headers; SparseArray keeps them sorted, which
     * getCursorPosition relies on.
     */
    private final SparseArray<GroupCriteria> mSections = new SparseArray<>();

    /**
     * Registered on the cursor itself, so changes in the cursor data rebuild the headers, and
     * invalidation drops all of them.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            calculateSections();
        }

        @Override
        public void onInvalidated() {
            mSections.clear();
        }
    };

    public AbstractSectionCursorAdapter(Context context, Cursor c) {
        super(context, c);
        if (c != null) {
            c.registerDataSetObserver(mDataSetObserver);
        }
    }

    public void addGroupCriteria(GroupCriteria criteria) {
        mCriteries.add(criteria);
        calculateSections();
    }

    // Maps list positions of section headers to their criteria, walking the cursor in order.
    private void calculateSections() {
        mSections.clear();
        final Cursor cursor = getCursor();
        if (cursor == null || mCriteries.isEmpty()) {
            return;
        }
        int groupPos = 0;
        boolean hasMoreGroupCriteria = mCriteries.size() > 1;
        GroupCriteria groupCriteria = mCriteries.get(0);
        boolean isSectionAdded = false;

        int cursorPos = 0;
        int offset = 0;
        cursor.moveToPosition(-1);
        // Criteria only move forward: a row that fails the current criterion advances to the next
        // one, and the last criterion takes any remaining row even if it does not match. Example
        // with criteria Today and Yesterday and rows today, today, yesterday: row 0 puts a header
        // at 0 and makes the offset 1, and row 1 adds nothing. Row 2 fails Today, switches to
        // Yesterday and puts a header at 2 + 1 = 3, so mSections is {0: Today, 3: Yesterday} and
        // getCount gives 3 + 2 = 5.
        while (cursor.moveToNext()) {
            while (hasMoreGroupCriteria && !groupCriteria.contains(cursor)) {
                groupPos++;
                hasMoreGroupCriteria = mCriteries.size() > groupPos + 1;
                groupCriteria = mCriteries.get(groupPos);
                isSectionAdded = false;
            }

            if (!isSectionAdded) {
                mSections.put(cursorPos + offset, groupCriteria);
                isSectionAdded = true;
                offset++;
            }

            cursorPos++;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return super.getCount() + mSections.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    private boolean isHeader(int position) {
        return mSections.indexOfKey(position) >= 0;
    }

    private int getCursorPosition(int position) {
        int offset = 0;
        final int size = mSections.size();

        for (int i = 0; i < size; i++) {
            // Counts headers at smaller list positions and stops at the first key that is not
            // smaller. With headers at 0 and 3, list position 4 skips both and maps to cursor row
            // 2, and position 1 maps to row 0.
            if (position > mSections.keyAt(i)) {
                offset++;
            } else {
                break;
            }
        }

        return position - offset;
    }

    @Override
    public Object getItem(int position) {
        return !isHeader(position) ? super.getItem(getCursorPosition(position)) : null;
    }

    @Override
    public long getItemId(int position) {
        return !isHeader(position) ? super.getItemId(getCursorPosition(position)) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For rows, the parent looks up the id via the overridden getItemId, so the pending check
        // uses the mapped cursor position.
        return !isHeader(position) ? super.getItemViewType(position) : TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view;
        switch (viewType) {
            case TYPE_HEADER:
                GroupCriteria groupCriteria = mSections.get(position);
                if (convertView == null) {
                    convertView = newSectionView(mContext, groupCriteria, parent);
                }
                bindSectionView(convertView, mContext, groupCriteria);
                view = convertView;
                break;
            case TYPE_ITEM:
                Cursor c = (Cursor) getItem(position);
                // getItem gives null when the adapter holds no valid cursor data, and the shared
                // blank view is returned then.
                if (c == null) {
                    view = mEmptyView;
                } else {
                    final int cursorPosition = getCursorPosition(position);
                    c.moveToPosition(cursorPosition);
                    view = super.getView(cursorPosition, convertView, parent);
                }
                break;
            default:
                view = new View(mContext);
                break;
        }
        return view;
    }

    @Override
    public boolean isPendingDismiss(int position) {
        // Returns false so the parent getView always binds; hidden rows are reached instead
        // through getItemViewType returning TYPE_EMPTY and the default case of getView.
        return false;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        final Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Unregisters from the outgoing cursor first so its later changes stop rebuilding the
        // headers, then rebuilds for the new cursor before listening to it.
        if (getCursor() != null) {
            getCursor().unregisterDataSetObserver(mDataSetObserver);
        }
        Cursor oldCursor = super.swapCursor(newCursor);
        calculateSections();
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
        }
        return oldCursor;
    }

    @Override
    public boolean putPendingDismiss(Long id) {
        boolean res = super.putPendingDismiss(id);
        calculateSections();
        return res;
    }

    @Override
    public void putPendingDismiss(Long[] ids) {
        super.putPendingDismiss(ids);
        calculateSections();
    }

    @Override
    public void commitDismiss() {
        super.commitDismiss();
        calculateSections();
    }

    public abstract View newSectionView(Context context, GroupCriteria groupCriteria, ViewGroup parent);

    public abstract void bindSectionView(View view, Context context, GroupCriteria groupCriteria);

    public interface GroupCriteria {
        boolean contains(Cursor cursor);

        String getGroupName(Context context);
    }
}

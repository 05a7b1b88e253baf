/*
 * Holds items in an in-memory list and serves them to an AdapterView by index. It also keeps a
 * current-row index that subclasses can read to highlight one row when the show-current-row flag
 * is set.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListAdapter<E> extends BaseAdapter {

    protected final Context mContext;

    protected final LayoutInflater mInflater;

    protected final List<E> mItems;

    private final boolean mIsShowCurrentRow;

    /**
     * Starts at row 0; nothing checks it against the item count.
     */
    private int mCurrentRow = 0;

    public AbstractListAdapter(Context ctx, boolean isShowCurrentRow) {
        mContext = ctx;
        mIsShowCurrentRow = isShowCurrentRow;
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(mContext);
    }

    public void setCurrentRow(int row) {
        mCurrentRow = row;
        notifyDataSetChanged();
    }

    public boolean isCurrentRow(int pos) {
        return mCurrentRow == pos;
    }

    public int getCurrentRow() {
        return mCurrentRow;
    }

    public boolean isShowCurrentRow() {
        return mIsShowCurrentRow;
    }

    public void addAll(List<E> objects) {
        // None of the list mutators notify observers, so callers must call notifyDataSetChanged
        // afterwards; setCurrentRow is the only setter that notifies.
        mItems.addAll(objects);
    }

    public void add(E object) {
        mItems.add(object);
    }

    public void remove(E object) {
        mItems.remove(object);
    }

    public void clear() {
        mItems.clear();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public E getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so ids do not stay stable across inserts or removals.
        return pos;
    }

    public List<E> getItems() {
        return mItems;
    }
}

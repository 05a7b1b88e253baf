/*
 * Keeps a set of row ids marked as pending dismissal on top of a CursorAdapter and checks it for
 * every position through getItemViewType. Callers mark ids, clear them with commitDismiss, and
 * carry them across a Bundle with onSaveInstanceState and onRestoreInstanceState.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Cursor adapter that can hide rows by id before they leave the data. A hidden row is drawn as a
 * blank view of its own instead of the bound row view.
 */
public abstract class AbstractCursorAdapter extends CursorAdapter {

    /**
     * The value -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle the
     * blank views of hidden rows into other slots.
     */
    protected static final int TYPE_EMPTY = -1;
    protected static final int TYPE_ITEM = 0;
    private static final int VIEW_TYPE_COUNT = 2;
    private static final String PENDING_ITEM_IDS = "pending_items_ids";

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final View mEmptyView;
    protected final Set<Long> mPendingDismissItems;

    public AbstractCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mPendingDismissItems = new HashSet<>();
        mEmptyView = new View(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A hidden row gets a new blank View on every call instead of a bound row view; every
        // other row goes through the normal CursorAdapter bind path.
        return isPendingDismiss(position) ? new View(mContext)
                : super.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The id is looked up through getItemId, so a subclass that remaps positions in getItemId
        // also remaps this check.
        return mPendingDismissItems.contains(getItemId(position)) ? TYPE_EMPTY : TYPE_ITEM;
    }

    public boolean putPendingDismiss(Long id) {
        // Returns false when the id was already pending.
        return mPendingDismissItems.add(id);
    }

    public void putPendingDismiss(Long[] ids) {
        for (Long id : ids) {
            putPendingDismiss(id);
        }
    }

    public void commitDismiss() {
        // Unhides every pending row; a row that should stay gone must already be missing from the
        // cursor.
        mPendingDismissItems.clear();
    }

    public boolean isPendingDismiss(int position) {
        return getItemViewType(position) == TYPE_EMPTY;
    }

    public void onSaveInstanceState(Bundle outState) {
        long[] array = new long[mPendingDismissItems.size()];
        int i = 0;
        for (Long itemId : mPendingDismissItems) {
            array[i] = itemId;
            i++;
        }
        outState.putLongArray(PENDING_ITEM_IDS, array);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            notifyDataSetInvalidated();
            long[] array = savedInstanceState.getLongArray(PENDING_ITEM_IDS);

            if (array != null) {
                for (long id : array) {
                    // Each saved id goes through putPendingDismiss, so subclass overrides of it
                    // run too; a missing array adds nothing.
                    putPendingDismiss(id);
                }
            }
            notifyDataSetChanged();
        }
    }
}

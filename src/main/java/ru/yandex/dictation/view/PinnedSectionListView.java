/*
 * Listens to its own scroll events to work out which section header is pinned, keeps a separately
 * measured copy of that header, and paints it in dispatchDraw() after the rows. The caller's
 * scroll listener still gets each event, before the pinned state is updated. The pinned view comes
 * from the adapter like any row but is never added as a child, so its size and position are set
 * here by hand.
 */
package ru.yandex.dictation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at its top drawn over the list (pinned) while
 * the rows of that section scroll under it. Which view types are headers, the adapter says.
 */
public class PinnedSectionListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Pinning happens only when the adapter implements this interface; with any other adapter
     * nothing is pinned.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Holds the listener passed to setOnScrollListener(), because the list's own listener slot is
     * taken by this view.
     */
    private OnScrollListener mDelegateOnScrollListener;
    private View mPinnedView;
    /**
     * -1 means nothing is pinned; dispatchDraw() checks this before drawing.
     */
    private int mPinnedPosition = -1;
    /**
     * Vertical shift of the pinned header, zero or negative, while the next header pushes it up.
     */
    private int mPinnedOffset;

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Installed through super so that the override below, which only records the caller's
        // listener, does not replace it.
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mDelegateOnScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mDelegateOnScrollListener != null) {
            mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mDelegateOnScrollListener != null) {
            mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinnedSection(firstVisibleItem, visibleItemCount);
    }

    /** The position of the pinned header, or -1 when none is pinned. */
    public int getPinnedPosition() {
        return mPinnedPosition;
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        if (adapter == null || visibleItemCount == 0 || firstVisibleItem >= adapter.getCount()) {
            clearPinned();
            return;
        }
        // The header of the first visible row's section is pinned, unless it is itself at the top
        // edge, where the list shows it anyway.
        int section = firstVisibleItem;
        // Walks back from the first visible row to the nearest header. Example: with headers at 0
        // and 5 and first visible row 3, section is 0.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        View first = getChildAt(0);
        // Nothing is pinned when no header lies above the first row, or when that header is the
        // first row and its top has not yet crossed the top padding.
        if (section < 0 || (section == firstVisibleItem && first != null && first.getTop() >= getPaddingTop())) {
            clearPinned();
            return;
        }
        if (section != mPinnedPosition || mPinnedView == null) {
            // The previous pinned view is passed in as convertView for reuse. It is measured at
            // the list's inner width and its natural height, then laid out at the origin, because
            // dispatchDraw() translates it.
            mPinnedView = adapter.getView(section, mPinnedView, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPinnedView.measure(widthSpec, heightSpec);
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }
        // The next section's header pushes the pinned one up as it arrives.
        mPinnedOffset = 0;
        // Looks for the next header among the visible rows after the first; only the first header
        // found matters.
        for (int i = 1; i < visibleItemCount && firstVisibleItem + i < adapter.getCount(); i++) {
            if (isPinned(adapter, firstVisibleItem + i)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < mPinnedView.getHeight() + getPaddingTop()) {
                    // Example: pinned height 40, top padding 0 and next header top at 25 give an
                    // offset of -15, so the pinned header is drawn 15 px higher.
                    mPinnedOffset = next.getTop() - mPinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
        // Redraws on every scroll, because the offset can change while the pinned section stays
        // the same.
        invalidate();
    }

    private void clearPinned() {
        // mPinnedView is kept for reuse by the next pin; only the position is reset.
        if (mPinnedPosition != -1) {
            mPinnedPosition = -1;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so that the pinned header covers them.
        super.dispatchDraw(canvas);
        if (mPinnedPosition != -1 && mPinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            // The clip keeps the header within its measured size after the translation past the
            // padding.
            canvas.clipRect(0, 0, mPinnedView.getWidth(), mPinnedView.getHeight());
            drawChild(canvas, mPinnedView, getDrawingTime());
            canvas.restore();
        }
    }
}

/*
 * Turns touch events on a list into swipe gestures on single rows. onTouch sends each action to
 * onDown, onMove or onUp. Those three share the per-gesture fields: the touched row, its position,
 * the start point and a VelocityTracker. onDown fills these fields only for a row that may be
 * dismissed. onMove and onUp do nothing while the tracker is null. reset clears the fields after
 * every up or cancel. mPaused is the only state shared with the scroll listener, and it only
 * blocks new downs and moves.
 */
package ru.yandex.dictation.view.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it. A row swiped past half its width, or
 * flung, slides out and is handed to DismissCallbacks.onDismiss; otherwise it slides back. No
 * swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mPaused;
    private int mDownPosition = AbsListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be 16 times the platform minimum before it counts. For example, a platform
        // minimum of 50 px/s gives 800 px/s here.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The same short duration is used for sliding a row out, sliding it back and restoring it
        // on cancel.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /** Pauses swiping while the list is being scrolled. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses swiping. Idle and fling states both enable it
                // again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onDown always returns false, so the list still gets the down and can scroll or
                // click as usual.
                return onDown(event);
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                onUp(event);
                return false;
            case MotionEvent.ACTION_CANCEL:
                // The row is slid back only if a swipe had already moved it. A plain tap or a
                // scroll needs only the reset.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private boolean onDown(MotionEvent event) {
        if (mPaused) {
            return false;
        }
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // Raw screen coordinates become list coordinates, because getHitRect works in the list's
        // own space. For example, a list at screen (0, 200) touched at raw (100, 350) gives (100,
        // 150).
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            // The first child whose rectangle contains the point becomes the row for this gesture.
            if (rect.contains(x, y)) {
                mDownView = child;
                break;
            }
        }
        if (mDownView != null) {
            mDownX = event.getRawX();
            mDownY = event.getRawY();
            mDownPosition = mListView.getPositionForView(mDownView);
            // A row with no valid position, or one the callbacks refuse, drops out. With no
            // tracker, the later moves and the up are ignored.
            if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
            } else {
                mDownView = null;
            }
        }
        return false;
    }

    private boolean onMove(MotionEvent event) {
        if (mVelocityTracker == null || mPaused) {
            return false;
        }
        mVelocityTracker.addMovement(event);
        float deltaX = event.getRawX() - mDownX;
        float deltaY = event.getRawY() - mDownY;
        // A swipe starts only when horizontal travel passes the slop and vertical travel is under
        // half of it. With slop 8 and deltaX 20, deltaY 9 starts a swipe but deltaY 10 does not.
        if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            mSwiping = true;
            // The list may no longer steal the gesture. A cancel sent to the list makes it drop
            // its own press, scroll and long-press handling for this touch.
            mListView.requestDisallowInterceptTouchEvent(true);
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                    | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            mListView.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        if (mSwiping) {
            mDownView.setTranslationX(deltaX);
            // Alpha falls linearly and is clamped at 0. With width 1000, deltaX 250 gives 0.5 and
            // deltaX 500 or more gives 0.
            mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
            return true;
        }
        return false;
    }

    private void onUp(MotionEvent event) {
        if (mVelocityTracker == null) {
            return;
        }
        float deltaX = event.getRawX() - mDownX;
        mVelocityTracker.addMovement(event);
        mVelocityTracker.computeCurrentVelocity(1000);
        float velocityX = mVelocityTracker.getXVelocity();
        float absVelocityX = Math.abs(velocityX);
        float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
        boolean dismiss = false;
        boolean dismissRight = false;
        // The distance rule uses integer half-width. For example, width 1001 needs more than 500
        // px of travel.
        if (Math.abs(deltaX) > mListView.getWidth() / 2 && mSwiping) {
            dismiss = true;
            dismissRight = deltaX > 0;
        } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                && absVelocityY < absVelocityX && mSwiping) {
            // A fling dismisses only if it points the same way as the drag. Dragging right by 100
            // and then flinging left at 900 px/s sends the row back instead.
            dismiss = (velocityX < 0) == (deltaX < 0);
            dismissRight = velocityX > 0;
        }
        if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
            // The view and position are copied into finals because reset clears the fields before
            // the animation ends.
            final View downView = mDownView;
            final int downPosition = mDownPosition;
            downView.animate()
                    .translationX(dismissRight ? mListView.getWidth() : -mListView.getWidth())
                    .alpha(0)
                    .setDuration(mAnimationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener is cleared first, so a later animation on this recycled
                            // view does not run the dismissal again.
                            downView.animate().setListener(null);
                            // The row view is recycled for other rows: it is put back in place
                            // once the adapter has hidden the dismissed row.
                            mCallbacks.onDismiss(mListView, new int[] {downPosition});
                            downView.setTranslationX(0);
                            downView.setAlpha(1);
                        }
                    });
        } else if (mSwiping) {
            // The row is neither dismissed nor fully dragged, so it slides back into place.
            mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
        }
        // reset runs at once, while any slide-out keeps running on its own copies.
        reset();
    }

    /**
     * reset clears only per-gesture state. mPaused is left as it is, and the tracker is recycled
     * before its reference is dropped.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }
}

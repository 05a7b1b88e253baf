/*
 * Shows a ripple on whichever enabled ListView row the finger lands on, and is installed as a
 * touch listener. ACTION_DOWN hit-tests the visible children in ListView coordinates, checks that
 * the adapter enables that position, saves the row's background and starts a ripple at the
 * row-local touch point. ACTION_MOVE updates the ripple using the row bounds found on down.
 * ACTION_UP or ACTION_CANCEL finishes it with a runnable that puts the saved background back. The
 * down row, its start position, its background and the ripple are held in fields between events.
 */
package ru.yandex.dictation.view.ripple;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.ResourceUtil;

public class RippleDrawableListViewTouchListener implements View.OnTouchListener {
    /**
     * Reused hit rectangle: after a successful down it holds the touched row's bounds, which MOVE
     * uses to turn ListView coordinates into row-local ones.
     */
    private final Rect mRect = new Rect();

    private final ListView mListView;
    private final int mPrimaryColor;
    /**
     * When true, the horizontal finger travel since down is subtracted from the ripple x, so the
     * ripple stays at its down x: down at x=100 on a row with left 0, then a move 30px right gives
     * x=130, containerMoveX=30 and a ripple x of 100.
     */
    private final boolean mFreezeByX;
    private View mDownView;
    private float mDownX;
    private RippleDrawable mRippleDrawable;
    private Drawable mDownViewBackground;

    public RippleDrawableListViewTouchListener(ListView listView, boolean freezeByX) {
        mListView = listView;
        mFreezeByX = freezeByX;
        // Ripple color comes from the theme attribute, with the ResourceUtil constant as the
        // fallback.
        mPrimaryColor = ResourceUtil.getColorFromAttributes(listView.getContext(),
                R.attr.Color_Ripple_Background,
                ResourceUtil.COLOR_RIPPLE_BACKGROUND);
    }

    public RippleDrawableListViewTouchListener(ListView listView) {
        this(listView, false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int[] location = new int[2];
        // Raw screen coordinates minus the ListView's screen position give ListView-relative
        // points, whichever view v is actually receiving the events.
        mListView.getLocationOnScreen(location);

        // Translate coordinates from the screen's to the ListView's system
        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int childCount = mListView.getChildCount();
                // The first visible child whose hit rect contains the point wins; if none does, no
                // ripple is started for this gesture.
                for (int i = 0; i < childCount; i++) {
                    final View child = mListView.getChildAt(i);
                    child.getHitRect(mRect);
                    if (mRect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownX = event.getRawX();
                    int downPosition = mListView.getPositionForView(mDownView);
                    ListAdapter adapter = mListView.getAdapter();
                    // A missing adapter or a disabled position cancels the ripple, so MOVE and UP
                    // ignore the gesture.
                    if (adapter == null || !adapter.isEnabled(downPosition)) {
                        mDownView = null;
                    } else {
                        // The background is captured before the ripple is created so
                        // RestoreBackgroundRunnable can reinstate it after the ripple ends.
                        mDownViewBackground = mDownView.getBackground();
                        mRippleDrawable = RippleDrawable.createRipple(mDownView, mPrimaryColor, false);
                        mRippleDrawable.onFingerDown(mDownView,
                                x - mRect.left, y - mRect.top);
                    }
                }
                // The down is forwarded to v's own handler and consumed by returning true, so the
                // rest of the gesture is still delivered here; all other actions return false.
                v.onTouchEvent(event);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView != null) {
                    // The restore runnable is handed to the ripple, and the fields are cleared so
                    // a later MOVE or UP without a new down does nothing.
                    mRippleDrawable.onFingerUp(new RestoreBackgroundRunnable(mDownView, mDownViewBackground));
                    mDownView = null;
                    mDownViewBackground = null;
                    mDownX = 0;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView != null) {
                    float containerMoveX = 0;
                    if (mFreezeByX) {
                        containerMoveX = event.getRawX() - mDownX;
                    }
                    mRippleDrawable.onFingerMove(x - mRect.left - containerMoveX, y - mRect.top);
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Puts a saved background Drawable back on a view, choosing the setter by API level.
     */
    private static class RestoreBackgroundRunnable implements Runnable {
        private final View mView;
        private final Drawable mBackground;

        public RestoreBackgroundRunnable(View view, Drawable background) {
            this.mView = view;
            this.mBackground = background;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // setBackground exists from Jelly Bean on; older releases need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mView.setBackground(mBackground);
            } else {
                mView.setBackgroundDrawable(mBackground);
            }
        }
    }
}

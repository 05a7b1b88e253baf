/*
 * Wraps a view's former background: draw() paints it first, then the ripple circle clipped to the
 * bounds. onTouch() maps down, move, and up or cancel to onFingerDown(), onFingerMove() and
 * onFingerUp(). Down grows the radius to the farthest corner at the colour's full alpha; up fades
 * the alpha out and then sets the radius to zero, so nothing more is drawn. Only one ValueAnimator
 * runs at a time, because starting a new one cancels the last. Bounds and drawable state are
 * passed on to the wrapped background.
 */
package ru.yandex.dictation.view.ripple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view background that draws the view's former background and, while a finger is down, a
 * circle of the ripple colour growing from the touch point. It is also the touch listener that
 * drives itself.
 */
public class RippleDrawable extends Drawable implements View.OnTouchListener {

    private static final long EXPAND_DURATION_MS = 300;
    private static final long FADE_DURATION_MS = 200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mBackground;
    /**
     * Alpha of the ripple colour: the level held while expanding and the starting point of the
     * fade.
     */
    private final int mAlpha;
    private View mView;
    private float mX;
    private float mY;
    /**
     * Zero means no circle is drawn.
     */
    private float mRadius;
    private ValueAnimator mAnimator;

    private RippleDrawable(View view, Drawable background, int color) {
        mView = view;
        mBackground = background;
        mAlpha = Color.alpha(color);
        mPaint.setColor(color);
        // The paint starts invisible so nothing shows before the first touch.
        mPaint.setAlpha(0);
    }

    /**
     * Sets a ripple as the view's background, or returns the one it already has.
     */
    public static RippleDrawable createRipple(View view, int color) {
        return createRipple(view, color, true);
    }

    /**
     * With reuse false, a new ripple always replaces the view's background (and draws the former
     * one under it).
     */
    @SuppressWarnings("deprecation")
    public static RippleDrawable createRipple(View view, int color, boolean reuse) {
        Drawable background = view.getBackground();
        // When reusing, the current ripple is returned with its own colour, and the given color is
        // not applied.
        if (reuse && background instanceof RippleDrawable) {
            return (RippleDrawable) background;
        }
        RippleDrawable ripple = new RippleDrawable(view, background, color);
        // setBackground() exists from API 16; older versions use the deprecated
        // setBackgroundDrawable().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(ripple);
        } else {
            view.setBackgroundDrawable(ripple);
        }
        return ripple;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onFingerDown(v, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onFingerMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onFingerUp(null);
                break;
            default:
                break;
        }
        // Returns false so the view still receives the touch for its own handling, such as clicks.
        return false;
    }

    public void onFingerDown(View view, float x, float y) {
        mView = view;
        mX = x;
        mY = y;
        // Distance to the farthest corner, so that at full size the circle covers the whole view.
        // Example: for a 100x50 view touched at (20, 10), hypot(80, 40) ≈ 89.4.
        final float maxRadius = (float) Math.hypot(Math.max(x, view.getWidth() - x), Math.max(y, view.getHeight() - y));
        startAnimation(0f, 1f, EXPAND_DURATION_MS, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                mRadius = maxRadius * fraction;
                // Sets full alpha on each frame, because a cancelled fade may have left it lower.
                mPaint.setAlpha(mAlpha);
                invalidateSelf();
            }
        }, null);
    }

    public void onFingerMove(float x, float y) {
        // The circle follows the finger and keeps its current radius.
        mX = x;
        mY = y;
        invalidateSelf();
    }

    /** Fades the ripple out, then runs onFinished (if any). */
    public void onFingerUp(final Runnable onFinished) {
        // Only the alpha fades; the radius stays until the end, where it is reset.
        startAnimation(1f, 0f, FADE_DURATION_MS, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPaint.setAlpha((int) (mAlpha * (Float) animation.getAnimatedValue()));
                invalidateSelf();
            }
        }, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd when cancelled, so a new touch that
                // interrupts the fade still clears the radius and runs onFinished.
                mRadius = 0;
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
    }

    private void startAnimation(float from, float to, long duration, ValueAnimator.AnimatorUpdateListener update,
            Animator.AnimatorListener listener) {
        if (mAnimator != null) {
            // Cancels the running animation so that two animators never change the radius and
            // alpha at once.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(update);
        if (listener != null) {
            mAnimator.addListener(listener);
        }
        mAnimator.start();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mBackground != null) {
            // Keeps the wrapped background the same size as the ripple.
            mBackground.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
        if (mRadius > 0) {
            canvas.save();
            // Clipped to the drawable's bounds so the circle does not paint outside the view.
            canvas.clipRect(getBounds());
            canvas.drawCircle(mX, mY, mRadius, mPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean isStateful() {
        // Stateful only through the wrapped background, so the pressed and focused looks of the
        // former background still change.
        return mBackground != null && mBackground.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return mBackground != null && mBackground.setState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        // Changes only the ripple paint, and the next animation frame sets its alpha again.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the ripple is drawn with partial alpha over whatever lies
        // below.
        return PixelFormat.TRANSLUCENT;
    }
}

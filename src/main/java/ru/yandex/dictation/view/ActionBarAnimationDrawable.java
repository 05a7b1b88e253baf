/*
 * Draws an action-bar background that changes colour through a circular reveal. setColor either
 * applies a colour at once or starts an ARGB ValueAnimator. Each update of that animator stores
 * the animated colour and fraction and redraws. draw fills the bounds with the previous colour and
 * then paints a circle of the new colour, growing from the bottom centre. When the animation ends,
 * the new colour becomes the background, so the next change expands over it.
 */
package ru.yandex.dictation.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ActionBarAnimationDrawable extends Drawable
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    private static final int ACCENT_COLOR = 0x33ffffff;
    private static final int DIM_COLOR = 0x33000000;

    /**
     * Scales the reveal radius: 0 at the start of an animation and 1 for a fully covered bar.
     */
    private float mFraction = 1.0f;
    private Paint mPaint;
    private int mBackgroundColor;
    private int mCurrentColor;
    private Context mContext;

    public ActionBarAnimationDrawable(Context context) {
        mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();

        mPaint.setColor(mBackgroundColor);
        canvas.drawRect(r, mPaint);

        // The circle is centred on the bottom edge; a radius equal to the full diagonal reaches
        // every corner, so at fraction 1 the whole rectangle is covered.
        int cx = r.centerX();
        int cy = r.bottom;
        // For 300 by 400 bounds the diagonal is 500, so fraction 0.5 gives a radius of 250.
        float radius = Math.round(Math
                .sqrt(Math.pow(r.width(), 2) + Math.pow(r.height(), 2)))
                * mFraction;
        mPaint.setColor(mCurrentColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        // A one-pixel accent line along the top and a two-pixel dim band along the bottom are
        // drawn over the fill.
        mPaint.setColor(ACCENT_COLOR);
        canvas.drawRect(r.left, r.top, r.right, r.top + 1, mPaint);

        mPaint.setColor(DIM_COLOR);
        canvas.drawRect(r.left, r.bottom - 2, r.right, r.bottom, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setColor(int color, boolean anim) {
        if (anim) {
            // Animates from the current colour, so a change started mid-animation begins at the
            // colour shown at that moment.
            ValueAnimator anim2 = ValueAnimator.ofInt(mCurrentColor, color);
            anim2.setEvaluator(new ArgbEvaluator());
            anim2.setTarget(mCurrentColor);
            anim2.setDuration(mContext.getResources().getInteger(android.R.integer.config_longAnimTime));
            anim2.addUpdateListener(this);
            anim2.addListener(this);
            anim2.start();
        } else {
            // Without animation both colours are set and the fraction is reset to 1, so the circle
            // and the fill match.
            mFraction = 1.0f;
            mBackgroundColor = mCurrentColor = color;
            invalidateSelf();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Commits the new colour as the background for the next reveal.
        mBackgroundColor = mCurrentColor;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mFraction = animation.getAnimatedFraction();
        mCurrentColor = (Integer) animation.getAnimatedValue();
        invalidateSelf();
    }

}

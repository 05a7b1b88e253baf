/*
 * Clickable microphone image button that slides in or out vertically while fading. The caller sets
 * a target Y with setPositionY before animating, and both directions share one helper. That helper
 * cancels any running animation, moves the view, changes its alpha and lets
 * VisibilityAnimatorListener set the visibility.
 */
package ru.yandex.dictation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import ru.yandex.dictation.R;

public class MicrophoneRoundButton extends ImageView {

    private int mPositionY = 0;

    public MicrophoneRoundButton(Context context) {
        this(context, null);
    }

    public MicrophoneRoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MicrophoneRoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.ic_launcher);
        setClickable(true);
        setBackgroundResource(android.R.drawable.list_selector_background);
    }

    public void setPositionY(int positionY) {
        mPositionY = positionY;
    }

    public void animateAppear() {
        // Places the view above its target before it slides down to mPositionY while fading in.
        setTop(-mPositionY * 2);
        animate(mPositionY, 0f, 1f);
    }

    public void animateDisappear() {
        animate(mPositionY * 2, 1f, 0f);
    }

    private void animate(int translationY, float startAlpha, float endAlpha) {
        ViewPropertyAnimator animator = animate();
        animator.cancel();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // Despite the parameter name, y() sets an absolute position: mPositionY on appearing and
        // twice that on disappearing.
        animator.y(translationY);
        animator.alpha(endAlpha);
        // Hiding is chosen when alpha decreases, so the view becomes GONE only after a disappear
        // animation ends.
        animator.setListener(new VisibilityAnimatorListener(this, endAlpha < startAlpha));
        animator.start();
    }

}

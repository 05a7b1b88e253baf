/*
 * Animator listener that makes a view VISIBLE when an animation starts and, at its end, either
 * leaves it visible or sets it to GONE, as chosen at construction.
 */
package ru.yandex.dictation.view;

import android.animation.Animator;
import android.view.View;

public class VisibilityAnimatorListener implements Animator.AnimatorListener {
    private final View mView;
    private final boolean mHideViewAfterAnim;

    public VisibilityAnimatorListener(View view, boolean hideViewAfterAnim) {
        mView = view;
        mHideViewAfterAnim = hideViewAfterAnim;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The view is made visible at the start so that a fade-in from a hidden state can be seen.
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The view is made GONE only after the animation ends, so a fade-out plays to the end
        // before the view leaves the layout.
        mView.setVisibility(mHideViewAfterAnim ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

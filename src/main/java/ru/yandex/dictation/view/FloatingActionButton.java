package ru.yandex.dictation.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The floating microphone button: a MicrophoneRoundButton that slides in on show() and out on
 * hide(), unless a lock mode other than LOCK_MODE_NONE holds it where it is.
 */
public class FloatingActionButton extends MicrophoneRoundButton {

    public static final int LOCK_MODE_NONE = 0;

    private int mLockMode = LOCK_MODE_NONE;
    private boolean mShown = true;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLockMode(int lockMode) {
        mLockMode = lockMode;
    }

    public void show() {
        if (mLockMode == LOCK_MODE_NONE && !mShown) {
            mShown = true;
            setPositionY(getTop());
            animateAppear();
        }
    }

    public void hide() {
        if (mLockMode == LOCK_MODE_NONE && mShown) {
            mShown = false;
            setPositionY(getTop());
            animateDisappear();
        }
    }
}

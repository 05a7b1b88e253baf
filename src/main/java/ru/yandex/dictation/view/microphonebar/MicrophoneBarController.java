/*
 * Inflates its layout into itself and keeps the button, volume and message views. setState() sets
 * the button's description and colour and clears the volume outside listening. Playback overrides
 * the state colour until onStopPlaying() restores it. The colour on screen is held in
 * mButtonColor, which each colour animation starts from and updates on every frame.
 */
package ru.yandex.dictation.view.microphonebar;

import android.content.Context;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.yandex.dictation.R;

/**
 * The editor's microphone bar: the microphone button, whose colour shows the state, a power
 * level under it, and a line for messages. A click on the button is handed to the listener with
 * the state the bar is in.
 */
public class MicrophoneBarController extends LinearLayout implements View.OnClickListener {

    /** 0 ready, 1 preparing to listen, 2 listening, 3 stopped after listening (ready again). */
    @IntDef({0, 1, 2, 3})
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    /**
     * Indexed by STATE, so it needs one entry for each state value.
     */
    private static final int[] STATE_COLORS = {
            0xff4caf50, // ready: green
            0xffffc107, // preparing: amber
            0xffe53935, // listening: red
            0xff4caf50  // stopped: ready again
    };
    private static final int PLAYING_COLOR = 0xff1e88e5;
    private static final int ERROR_TEXT_COLOR = 0xffe53935;

    private final Button mMicrophoneButton;
    private final View mVolumeView;
    private final TextView mMessageView;
    /**
     * The layout's own message colour, read once so that showMessage() can undo an error colour.
     */
    private final int mMessageColor;
    private MicrophoneBarListener mListener;
    private int mState = 0;
    /**
     * The colour on screen right now; each animation frame updates it.
     */
    private int mButtonColor = STATE_COLORS[0];
    private float mVolume;
    /**
     * While true, state changes leave the playing colour on the button.
     */
    private boolean mPlaying;

    public MicrophoneBarController(Context context) {
        this(context, null);
    }

    public MicrophoneBarController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.layout_microphone_bar, this);
        mMicrophoneButton = (Button) findViewById(R.id.microphone_button);
        mVolumeView = findViewById(R.id.microphone_volume);
        mMessageView = (TextView) findViewById(R.id.microphone_message);
        // Read before any message is shown, so it holds the layout's default colour.
        mMessageColor = mMessageView.getCurrentTextColor();
        mMicrophoneButton.setOnClickListener(this);
        mMicrophoneButton.setBackgroundColor(mButtonColor);
        // Starts with the volume indicator scaled to zero width.
        setVolume(0);
    }

    public void setMicrophoneBarListener(MicrophoneBarListener listener) {
        mListener = listener;
    }

    @STATE
    public int getState() {
        return mState;
    }

    public void setState(@STATE int state) {
        mState = state;
        // The volume bar moves only while listening (state 2); every other state collapses it.
        if (state != 2) {
            setVolume(0);
        }
        // The microphone_states array is indexed by state, so it needs at least four entries in
        // state order.
        mMicrophoneButton.setContentDescription(getResources().getStringArray(R.array.microphone_states)[state]);
        // During playback the new state's colour is held back until onStopPlaying() applies it.
        if (!mPlaying) {
            animateButtonColor(STATE_COLORS[state]);
        }
    }

    /** The power level of what is heard, from 0 to 1. */
    public void setVolume(float volume) {
        // Clamped to [0, 1]: 1.4 gives 1 and -0.2 gives 0. The result becomes the volume view's
        // horizontal scale.
        mVolume = Math.max(0f, Math.min(1f, volume));
        mVolumeView.setScaleX(mVolume);
    }

    public float getVolume() {
        return mVolume;
    }

    public void showMessage(CharSequence message) {
        mMessageView.setTextColor(mMessageColor);
        mMessageView.setText(message);
    }

    public void showErrorMessage(CharSequence message) {
        mMessageView.setTextColor(ERROR_TEXT_COLOR);
        mMessageView.setText(message);
    }

    public CharSequence getMessage() {
        return mMessageView.getText();
    }

    public void onStartPlaying() {
        mPlaying = true;
        animateButtonColor(PLAYING_COLOR);
    }

    public void onStopPlaying() {
        mPlaying = false;
        // Goes back to the colour of whatever state was set during playback.
        animateButtonColor(STATE_COLORS[mState]);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The listener gets the state at the moment of the click and decides from it what the
            // press means.
            mListener.onMicrophoneClicked(this, mState);
        }
    }

    private void animateButtonColor(int color) {
        // Because it starts from mButtonColor rather than the previous target, an animation begun
        // mid-way continues from the shade on screen. Example: if amber-to-red is halfway done
        // when green is requested, the new animation starts from that halfway shade.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), mButtonColor, color);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mButtonColor = (Integer) animation.getAnimatedValue();
                mMicrophoneButton.setBackgroundColor(mButtonColor);
            }
        });
        // The duration is the platform's short animation time.
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.start();
    }
}

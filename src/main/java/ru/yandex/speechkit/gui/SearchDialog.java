/*
 * Builds its layout and views from resources found by name through ResourceRegistery. The registry
 * must be initialised before construction, since getInstance gives null until then. Ready, Cancel
 * and the back key forward to the RecognizerActivity's finishRecording and cancel. The activity
 * switches the dialog between its two states, and onPowerUpdated can be fed level readings at any
 * time.
 */
package ru.yandex.speechkit.gui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * The listening dialog: the microphone, a circle behind it that follows the voice's power, Ready
 * (finish recording) and Cancel. Once recording is done it shows that the speech is being
 * recognized.
 */
public class SearchDialog extends android.app.Dialog {

    private static final String TAG = "SpeechKit.SearchDialog";

    private final RecognizerActivity recognizerActivity;
    /**
     * The registry is stored under the name R and used like a resource class, with each id fetched
     * by type and name.
     */
    private final ResourceRegistery R;
    private final View micBack;
    private final View micFront;
    private final View progress;
    private final View ready;
    private final TextView title;

    public SearchDialog(Context context, RecognizerActivity recognizerActivity) {
        super(context);
        Log.d(TAG, "SearchDialog");
        this.recognizerActivity = recognizerActivity;
        R = ResourceRegistery.getInstance();
        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getId("layout", "bro_common_speech_search_dialog"));
        // Touches outside the dialog do nothing. Only Ready, Cancel and back can end it.
        setCanceledOnTouchOutside(false);
        micBack = findViewById(R.getId("id", "bro_common_speech_mic_back"));
        micFront = findViewById(R.getId("id", "bro_common_speech_mic_front"));
        progress = findViewById(R.getId("id", "bro_common_speech_progress"));
        title = (TextView) findViewById(R.getId("id", "bro_common_speech_titles"));
        ready = findViewById(R.getId("id", "bro_common_speech_ready"));
        ready.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchDialog.this.recognizerActivity.finishRecording();
            }
        });
        findViewById(R.getId("id", "bro_common_speech_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchDialog.this.recognizerActivity.cancel();
            }
        });
    }

    /** Listening: the microphone, ready to hear. */
    public void showAsListening() {
        title.setText(R.getId("string", "bro_common_speech_dialog_hint"));
        // The progress animation is cleared before hiding, so an animation from the recognizing
        // state does not keep running on a gone view.
        progress.clearAnimation();
        progress.setVisibility(View.GONE);
        micFront.setVisibility(View.VISIBLE);
        micFront.startAnimation(AnimationUtils.loadAnimation(getContext(), R.getId("anim", "bro_common_speech_mic_animation")));
        ready.setEnabled(true);
        // Resets the circle to its smallest, half-size scale when a new state begins.
        onPowerUpdated(0);
    }

    /** Recording is over: what was said is being recognized. */
    public void showAsRecognizingInProgress() {
        title.setText(R.getId("string", "bro_common_speech_dialog_wait"));
        micFront.clearAnimation();
        micFront.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.getId("anim", "bro_common_speech_mic_animation")));
        // Ready is disabled because recording is already over and cannot be finished twice.
        ready.setEnabled(false);
        onPowerUpdated(0);
    }

    /** The circle behind the microphone grows with the power (0 to 1) of what is heard. */
    public void onPowerUpdated(float power) {
        // Power is clamped to 0 to 1 and mapped to a scale of 0.5 to 1. For example, 0 gives 0.5,
        // 0.4 gives 0.7, and 2 is clamped to 1, giving 1.0.
        float scale = 0.5f + 0.5f * Math.max(0f, Math.min(1f, power));
        micBack.setScaleX(scale);
        micBack.setScaleY(scale);
    }

    @Override
    public void onBackPressed() {
        // Back cancels the recognition instead of just closing the dialog.
        recognizerActivity.cancel();
    }
}

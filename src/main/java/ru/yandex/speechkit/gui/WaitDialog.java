/*
 * Builds its view from resources found by name through ResourceRegistery, which must be
 * initialised before construction. The constructor sets the layout and wires Cancel. The spinner
 * animation is started in onCreate, which runs when the dialog is first shown, so it starts only
 * once the views are on screen.
 */
package ru.yandex.speechkit.gui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The dialog shown while the recognizer gets ready: a spinner and Cancel. Cancel, or back, cancels
 * the recognition.
 */
public class WaitDialog extends android.app.Dialog {

    private static final String TAG = "SpeechKit.WaitDialog";

    private final RecognizerActivity recognizerActivity;
    private final ResourceRegistery R;

    public WaitDialog(Context context, RecognizerActivity recognizerActivity) {
        super(context);
        Log.d(TAG, "WaitDialog");
        this.recognizerActivity = recognizerActivity;
        R = ResourceRegistery.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getId("layout", "bro_common_speech_wait_dialog"));
        setCanceledOnTouchOutside(false);
        findViewById(R.getId("id", "bro_common_speech_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaitDialog.this.recognizerActivity.cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Spins the view 0 to 360 degrees about its own centre, once per second, repeating
        // forever. The linear interpolator keeps the speed constant, with no easing at each turn.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        findViewById(R.getId("id", "bro_common_speech_progress")).startAnimation(spin);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the activity's cancel rather than only closing the dialog.
        recognizerActivity.cancel();
    }
}

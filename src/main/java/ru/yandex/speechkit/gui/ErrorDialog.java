package ru.yandex.speechkit.gui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.yandex.speechkit.Error;

/**
 * This class provides easy way to manage standard Yandex.SpeechKit dialogs.
 *
 * The ErrorDialog class provides the error dialog.
 */
public class ErrorDialog extends Dialog {

    private static final String TAG = "SpeechKit.ErrorDialog";

    private final RecognizerActivity recognizerActivity;
    private final ResourceRegistery R;
    private final Error error;
    /**
     * Set by Repeat, or by the activity starting again. It tells onStop that closing the dialog is a
     * retry, not a final error.
     */
    boolean nextTry;

    public ErrorDialog(Context context, RecognizerActivity recognizerActivity, Error error, int msg) {
        super(context);
        Log.d(TAG, "ErrorDialog");
        this.recognizerActivity = recognizerActivity;
        this.error = error;
        R = ResourceRegistery.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // R.getId resolves resources by type and name. msg is a string resource id.
        setContentView(R.getId("layout", "bro_common_speech_error_dialog"));
        ((TextView) findViewById(R.getId("id", "bro_common_speech_title"))).setText(msg);
        initButtons();
    }

    private void initButtons() {
        Log.d(TAG, "InitButtons");
        Button repeat = (Button) findViewById(R.getId("id", "bro_common_speech_repeat"));
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onRepeatClick");
                nextTry = true;
                // start() dismisses this dialog through the activity, which triggers onStop, so
                // nextTry must already be true.
                recognizerActivity.start();
            }
        });

        Button cancel = (Button) findViewById(R.getId("id", "bro_common_speech_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onCancelClick");
                // Shares the back-key path so both end in onStop.
                onBackPressed();
            }
        });
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Any other way of closing (Cancel, back, dismiss) reports the stored error, which
        // finishes the activity.
        if (!nextTry) {
            recognizerActivity.onErrorInternal(error);
        }
    }

    @Override
    public void onBackPressed () {
        Log.d(TAG, "onBackPressed");
        dismiss();
    }
}

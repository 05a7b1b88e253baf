/*
 * Runs a speech recognition session behind a chain of dialogs and returns its outcome through
 * setResult. onStart calls start, which builds a Recognizer and shows a WaitDialog.
 * onRecordingBegin swaps that for a SearchDialog, which then shows power and progress, and
 * onRecognitionDone hands the hypotheses to showResults. One hypothesis finishes at once, several
 * open a ResultsDialog, and none or an error opens an ErrorDialog. The dialogs call back into the
 * package-private methods start, finishRecording, cancel, onRecognitionDoneInternal and
 * onErrorInternal. haveResult records that one of the last two has run, so onStop does not
 * overwrite the result with a cancel. These RESULT_OK and RESULT_ERROR values are 1 and 2; callers
 * must compare against them, not Activity.RESULT_OK.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;

/**
 * Provides interaction with the recognizer.
 *
 * The language and model are passed as the EXTRA_LANGUAGE and EXTRA_MODEL extras.
 * The result is returned with RESULT_OK and the EXTRA_RESULT extra,
 * or with RESULT_ERROR and the EXTRA_ERROR extra.
 */
public class RecognizerActivity extends Activity implements RecognizerListener {

    /**
     * Name of mandatory extra parameter LANGUAGE.
     */
    public static final String EXTRA_LANGUAGE = "ru.yandex.speechkit.language";

    /**
     * Name of mandatory extra parameter MODEL.
     */
    public static final String EXTRA_MODEL = "ru.yandex.speechkit.model";

    /**
     * Name of extra parameter in case of successful recognition RESULT_OK.
     */
    public static final String EXTRA_RESULT = "ru.yandex.speechkit.result";

    /**
     * Name of extra parameter in case of recognition error.
     */
    public static final String EXTRA_ERROR = "ru.yandex.speechkit.error";

    /**
     * The nested activity is completed successfully.
     */
    public static final int RESULT_OK = 1;

    /**
     * The nested activity completed unsuccessfully, an error occurred.
     */
    public static final int RESULT_ERROR = 2;

    private static String TAG = "SpeechKit.RecognizerActivity";

    /**
     * At most one of each dialog is referenced at a time; dismissDialogs dismisses every one that
     * is set and nulls it.
     */
    private SearchDialog searchDialog;
    private WaitDialog waitDialog;
    private ErrorDialog errorDialog;
    private AlertDialog resultsDialog;

    /**
     * Replaced on each start; onStop and cancel call cancel on whichever one is current.
     */
    private Recognizer speechRecognizer;
    /**
     * Set only by onRecognitionDoneInternal and onErrorInternal. Once true, onStop leaves the
     * result they set in place.
     */
    private boolean haveResult;

    private String language;
    private String model;

    private ResourceRegistery R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registry must be initialized before getInstance, and every later resource lookup in
        // these dialogs goes through it.
        ResourceRegistery.initialize(getResources(), getPackageName());
        R = ResourceRegistery.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getId("layout", "speechkit_recognizer_activity"));
        // Below Honeycomb the window blurs what lies behind it. From Honeycomb on it dims it
        // instead, with dimAmount 0.8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.8f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        language = getIntent().getStringExtra(EXTRA_LANGUAGE);
        model = getIntent().getStringExtra(EXTRA_MODEL);
        // Both extras are required. If either is missing, onErrorInternal calls finish from
        // onCreate, and Android then skips onStart, so start never runs with a null language or
        // model.
        if (language == null || model == null) {
            Log.e(TAG, "onCreate: language == " + language + ", model == " + model);
            onErrorInternal(Error.ERROR_NOT_AVAILABLE);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        start();
    }

    /**
     * Leaving the screen cancels recognition. If no outcome was recorded, the caller receives
     * RESULT_ERROR with ERROR_CANCELED.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        if (!haveResult) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ERROR, Error.ERROR_CANCELED);
            setResult(RESULT_ERROR, data);
        }
    }

    /**
     * Dismissing dialogs here fires each dialog's onStop. Starting again is a retry, whether from
     * Repeat or from onStart, so the error dialog's flag is set first and this path does not end
     * the activity.
     */
    void start() {
        Log.d(TAG, "start");
        if (errorDialog != null) {
            // Flags the open error dialog before dismissDialogs fires its onStop, so that
            // dismissing it counts as a retry and does not report its error and finish.
            errorDialog.nextTry = true;
        }
        dismissDialogs();
        // Each start builds a new recognizer with this activity as its listener, and the
        // recognizer is started only after the wait dialog is showing.
        speechRecognizer = Recognizer.create(language, model, this);
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this, this);
        }
        waitDialog.show();
        speechRecognizer.start();
    }

    /**
     * Called from the dialogs. It stops recording while keeping the session, and it switches a
     * showing search dialog to the in-progress look.
     */
    void finishRecording() {
        Log.d(TAG, "finish");
        if (speechRecognizer != null) {
            speechRecognizer.finishRecording();
        }
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.showAsRecognizingInProgress();
        }
    }

    /**
     * Dialogs are dismissed first, so any dialog onStop hooks run before this. onErrorInternal
     * runs last, and its ERROR_CANCELED replaces any result those hooks set.
     */
    void cancel() {
        Log.d(TAG, "cancel");
        dismissDialogs();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        onErrorInternal(Error.ERROR_CANCELED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRecordingBegin(Recognizer recognizer) {
        // The search dialog replaces the wait dialog only while the wait dialog is still showing;
        // otherwise this event changes nothing.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            if (searchDialog == null) {
                searchDialog = new SearchDialog(this, this);
            }
            searchDialog.show();
            searchDialog.showAsListening();
        }
    }

    @Override
    public void onRecordingDone(Recognizer recognizer) {
        showAsInProgress();
    }

    @Override
    public void onSpeechDetected(Recognizer recognizer) {
    }

    @Override
    public void onPowerUpdated(Recognizer recognizer, float power) {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.onPowerUpdated(power);
        }
    }

    @Override
    public void onSoundDataRecorded(Recognizer recognizer, byte[] buffer) {
    }

    @Override
    public void onPartialResults(Recognizer recognizer, Recognition recognition, boolean endOfUtterance) {
    }

    /**
     * A result is shown only while the search dialog is up. If it was already dismissed, this
     * recognition is ignored.
     */
    @Override
    public void onRecognitionDone(Recognizer recognizer, Recognition recognition) {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            showResults(recognition);
        }
    }

    @Override
    public void onError(Recognizer recognizer, Error error) {
        Log.d(TAG, "onError: " + error.getString());
        // Network and server errors share one message, and no speech gets a timeout message. A
        // cancel finishes at once with no dialog, and every other error gets the generic message.
        switch (error) {
            case ERROR_NETWORK:
            case ERROR_SERVER:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_network"));
                break;
            case ERROR_NO_SPEECH:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_timeout"));
                break;
            case ERROR_CANCELED:
                onErrorInternal(error);
                break;
            default:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_open_error"));
                break;
        }
    }

    private void showAsInProgress() {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.showAsRecognizingInProgress();
        }
    }

    private void dismissDialogs() {
        Log.d(TAG, "dismissDialogs");
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (resultsDialog != null) {
            resultsDialog.dismiss();
            resultsDialog = null;
        }
    }

    /**
     * All dialogs are closed before deciding how to present the hypotheses.
     */
    private void showResults(Recognition recognition) {
        Log.d(TAG, "showResults");
        dismissDialogs();
        switch (recognition.getHypotheses().length) {
            // No hypotheses opens an error dialog carrying ERROR_CANCELED, which its onStop
            // reports unless the user chooses Repeat.
            case 0:
                showErrorMessageDialog(Error.ERROR_CANCELED, R.getId("string", "bro_common_speech_dialog_unrecognized"));
                break;
            // A single hypothesis needs no choice, so its best text is returned straight away.
            case 1:
                onRecognitionDoneInternal(recognition.getBestResultText());
                break;
            default:
                // For example, three hypotheses give a list of their three normalized strings in
                // the same order, and the user picks one in ResultsDialog.
                List<String> resultAsList = new ArrayList<String>(recognition.getHypotheses().length);
                for (RecognitionHypothesis hyp : recognition.getHypotheses()) {
                    resultAsList.add(hyp.getNormalized());
                }
                resultsDialog = new ResultsDialog(this, this, resultAsList);
                resultsDialog.show();
                break;
        }
    }

    private void showErrorMessageDialog(Error error, int textResourceId) {
        Log.d(TAG, "showErrorMessageDialog");
        // Other dialogs are cleared only when the search or wait dialog is showing, so the error
        // dialog is not stacked on top of them.
        if ((searchDialog != null && searchDialog.isShowing()) || (waitDialog != null && waitDialog.isShowing())) {
            dismissDialogs();
        }
        errorDialog = new ErrorDialog(this, this, error, textResourceId);
        errorDialog.show();
    }

    void onRecognitionDoneInternal(String result) {
        Log.d(TAG, "onRecognitionDoneInternal");
        // Set before finish, so the onStop that follows keeps RESULT_OK and does not replace it
        // with a cancel.
        haveResult = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }

    void onErrorInternal(Error error) {
        Log.d(TAG, "onErrorInternal");
        // Marks the outcome as recorded, so onStop keeps this error and does not replace it with
        // ERROR_CANCELED.
        haveResult = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, error);
        setResult(RESULT_ERROR, data);
        finish();
    }
}

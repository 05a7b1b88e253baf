/*
 * Correction-mode CommandWrapper: each printed result goes to DictationView.setCorrectionText
 * instead of being spliced into the note at the cursor. Cursor, padding and waiting-cursor
 * handling are left out. The Writer starts at offset 0, and when printing ends the fixed result is
 * set as correction text, with the flag false instead of true, before any received command runs.
 */
package ru.yandex.dictation.speechkit;

import android.text.SpannableStringBuilder;
import android.util.Log;

import ru.yandex.dictation.view.editnote.DictationView;

public class CorrectionCommandWrapper extends CommandWrapper {
    private static final String LOG_TAG = "CorrectionCommandWrapper";

    public CorrectionCommandWrapper(DictationView dictationView, CommandWrapperCallbacks commandWrapperCallbacks) {
        super(dictationView, commandWrapperCallbacks);
    }

    @Override
    public void startWriting() {
        Log.d(LOG_TAG, "startWriting()");
        // The base whitespace and ellipsis checks are skipped, so the padding flags stay false and
        // preparePartialResult returns its input unchanged.
        mState |= STATE_PRINTING;
        mWriter.setCursorPosition(0);
        mWriter.startWriting();
    }

    @Override
    public void onPartialResults(String partialResult, boolean endOfUtterance) {
        Log.d(LOG_TAG, "onPartialResults(" + partialResult + ", " + endOfUtterance + ")");
        boolean update = !mPartialResult.equalsIgnoreCase(partialResult);
        mPartialResult = partialResult;

        if (!mPartialResult.isEmpty()) {
            // Same once-only end-of-utterance rule as the base, but the cursor visibility is not
            // touched.
            if (endOfUtterance && !hasState(STATE_EOU_RECEIVED)) {
                mState |= STATE_EOU_RECEIVED;
                mCommandWrapperCallbacks.onEndOfUtteranceReceived(this);
            }
            if (update) {
                mWriter.onPartialResult(partialResult, endOfUtterance);
            }
        }
    }

    @Override
    public void onUpdatePrintedResult(String result, int start, int end) {
        Log.d(LOG_TAG, "onUpdatePrintedResult(" + result + ", " + start + ", " + end + ")");
        try {
            mDictationView.setCorrectionText(result, true);

            // Unlike the base, this check sits inside the try, so an exception from stopWriter
            // also stops listening.
            if (hasState(STATE_EOU_RECEIVED) && mWriter.isDone()) {
                stopWriter();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in onUpdatePrintedResult(). " + e.getMessage());
            mCommandWrapperCallbacks.onStopListenCommandReceived();
        }
    }

    @Override
    protected void stopWriter() {
        Log.d(LOG_TAG, "stopWriter()");
        mWriter.stopWriting();

        mState &= ~STATE_PRINTING;
        mState |= STATE_PRINTED;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(mWriter.getFixedResult());
        mDictationView.setCorrectionText(ssb, false);

        // There is no cursor restore or waiting cursor here; a pending command runs after the
        // usual delay.
        if (hasState(STATE_COMMAND_RECEIVED)) {
            executeCommand();
        }
    }
}

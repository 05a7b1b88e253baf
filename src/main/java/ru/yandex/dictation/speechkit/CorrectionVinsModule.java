/*
 * VINS module for correcting one fragment of the note. It builds CorrectionCommandWrappers seeded
 * with the current text, cursor and clipboard, and marks the outgoing state as correction mode,
 * with the correction range as the selection. A set_data command is parsed, placed at the start of
 * that range and posted to the first queued wrapper. Finishing a wrapper also clears the current
 * wrapper and stops listening, so each correction is a single round.
 */
package ru.yandex.dictation.speechkit;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.speechkit.command.CommandParser;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;
import ru.yandex.speechkit.VinsClient;

// VinsModule for text correction mode
public class CorrectionVinsModule extends DictationVinsModule {
    private static final String LOG_TAG = "CorrectionVinsModule";

    public CorrectionVinsModule(Context context, DictationCallbacks dictationCallbacks, DictationView dictationView) {
        super(context, dictationCallbacks, dictationView);
    }

    @Override
    public void startListen() {
        Log.d(LOG_TAG, "startListen()");
        // Calls initListen directly and bypasses the parent's startListen.
        initListen();
    }

    @Override
    protected CommandWrapper createCommandWrapper() {
        CommandWrapper commandWrapper = new CorrectionCommandWrapper(mDictationView, this);
        commandWrapper.setExistingPlainText(mDictationView.getText().toString());
        commandWrapper.setCursorPosition(mDictationView.getCursorPosition());
        commandWrapper.setBuffer(TextUtil.getTextFromClipboard(mContext));
        return commandWrapper;
    }

    @Override
    public void onPrepareVinsData(DictationState dictationState) {
        // The parent fills the state first; these lines then force the cursor to 0 and replace the
        // selection with the correction range.
        super.onPrepareVinsData(dictationState);
        dictationState.cursorPosition = 0;
        dictationState.state.selected = mDictationView.getCorrectionPos();
        dictationState.state.isCorrectionMode = true;
        try {
            Log.d(LOG_TAG, "State: " + dictationState.state.asJson());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error in onPrepareVinsData(). " + e.getMessage());
        }
    }

    @Override
    public void onEndOfUtteranceReceived(CommandWrapper commandWrapper) {
        // Cleared before the parent handler runs, so the parent already sees listening as off.
        mListening = false;
        super.onEndOfUtteranceReceived(commandWrapper);
    }

    @Override
    public void onCommand(String vinsCommand, String data) {
        Log.d(LOG_TAG, "onCommand(" + vinsCommand + ", " + data + ")");
        try {
            CommandWrapper commandWrapper = getFirstCommandWrapperFromQueue();
            // Only set_data produces a command; any other command name is acknowledged with no
            // action.
            if ("set_data".equals(vinsCommand)) {
                Command command = CommandParser.parseSetData(mContext, data);
                // Place the cursor at the start of the corrected fragment
                command.setCursorPosition(mDictationView.getCorrectionPos()[0]);
                postCommand(commandWrapper, command);
            }
            // Every command that reaches this point is acknowledged to VinsClient; a failure goes
            // to notifyFailedWithException instead.
            VinsClient.commandExecuted(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in onCommand(). " + e.getMessage());
            notifyFailedWithException();
        }
    }

    @Override
    public void onFinishCommandWrapper(CommandWrapper commandWrapper) {
        super.onFinishCommandWrapper(commandWrapper);
        // The current wrapper is dropped before stopping, so stopping listening runs with no
        // wrapper in progress.
        mCurrentCommandWrapper = null;
        onStopListenCommandReceived();
    }
}

/*
 * Bridges speech recognition and the dictation editor. Partial text goes to the current
 * CommandWrapper, and each finished utterance's wrapper is queued while a new current wrapper
 * takes over. Editor state from the oldest queued wrapper is sent to VinsClient once the client
 * has asked for data and an utterance has ended. The returned commands are then run on the main
 * thread against that same wrapper. When a wrapper finishes it is dequeued and its state copied
 * into the next, and any send, serialization or command failure stops listening through
 * DictationCallbacks.
 */
package ru.yandex.dictation.speechkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;

import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.speechkit.command.CommandParser;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.VinsClient;
import ru.yandex.speechkit.VinsModule;

public class DictationVinsModule implements VinsModule, CommandWrapperCallbacks {

    private static final String LOG_TAG = "DictationVinsModule";
    private static final String DICTATION = "dictation";
    private static final String VERSION = "0.1";
    private static final String COMMAND_SET_STATE = "set_state";
    private static final String COMMAND_EXEC_CMD = "exec_cmd";
    private static final String COMMAND_SHOW_HINT = "show_hint";
    private static final String COMMAND_SHOW_MESSAGE = "show_message";
    protected static final String COMMAND_SET_DATA = "set_data";

    /**
     * Guards mWaitingForData and mVinsDataReady; both callers of trySendVinsData hold it, so the
     * flags are checked and reset together.
     */
    protected final Object mLock = new Object();
    protected final Context mContext;
    protected final DictationView mDictationView;
    private final DictationCallbacks mDictationCallbacks;
    /**
     * Main-looper handler through which parsed commands are posted, so setCommand and
     * executeCommand run on the main thread whatever thread onCommand arrives on.
     */
    private final Handler mHandler;
    /**
     * Wrappers of finished utterances awaiting their command, oldest first; concurrent because
     * several callbacks add, clear and remove entries.
     */
    protected final Deque<CommandWrapper> mCommandWrappersDeque;

    /**
     * Wrapper receiving the utterance being recognized now; it stands in for the queue head when
     * the deque is empty.
     */
    protected CommandWrapper mCurrentCommandWrapper;
    protected boolean mListening = false;
    private DictationState mVinsData;
    /**
     * Data is sent only when this flag (set by onDataNeed) and mVinsDataReady (set at end of
     * utterance) are both true.
     */
    private boolean mWaitingForData = false;
    private boolean mVinsDataReady = false;

    public DictationVinsModule(Context context, DictationCallbacks dictationCallbacks, DictationView dictationView) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mDictationCallbacks = dictationCallbacks;
        mDictationView = dictationView;
        mCommandWrappersDeque = new ConcurrentLinkedDeque<>();
        mVinsData = new DictationState();
    }

    public void startListen() {
        Log.d(LOG_TAG, "startListen()");
        initListen();
        mDictationView.scrollToText(mDictationView.getCursorPosition());
    }

    /**
     * The wrapper snapshots the view's text, cursor and clipboard at this moment, so dictation
     * starts from the editor's current state.
     */
    protected void initListen() {
        mCurrentCommandWrapper = createCommandWrapper();
        mCurrentCommandWrapper.startWriting();
        mListening = true;
    }

    protected CommandWrapper createCommandWrapper() {
        CommandWrapper wrapper = new CommandWrapper(mDictationView, this);
        wrapper.setExistingPlainText(mDictationView.getText().toString());
        wrapper.setCursorPosition(mDictationView.getCursorPosition());
        wrapper.setBuffer(TextUtil.getTextFromClipboard(mContext));
        return wrapper;
    }

    public void stopListen() {
        Log.d(LOG_TAG, "stopListen()");
        mListening = false;

        // Only the oldest pending wrapper (or the current one) is rejected; the cursor read before
        // reject() is written back after it, and the other queued wrappers are simply dropped.
        CommandWrapper wrapper = getFirstCommandWrapperFromQueue();
        if (wrapper != null) {
            final int cursorPosition = mDictationView.getCursorPosition();
            wrapper.reject();
            mDictationView.setCursorPosition(cursorPosition);
        }
        mCommandWrappersDeque.clear();
    }

    @Override
    public String getName() {
        return DICTATION;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void onDataNeed() {
        synchronized (mLock) {
            Log.d(LOG_TAG, "onDataNeed()");
            mWaitingForData = true;
            trySendVinsData();
        }
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    /**
     * With no hypotheses the text stays empty, and empty text is never forwarded, so an empty
     * final result leaves the wrapper untouched.
     */
    public void onPartialResults(Recognition results, boolean isLast) {
        if (mListening) {
            String recognized = "";
            final int n = results.getHypotheses().length;
            if (n > 0) {
                recognized = results.getBestResultText();
            }
            if (!recognized.isEmpty() || !isLast) {
                Log.d(LOG_TAG, "onPartialResult(" + recognized + ", " + isLast + " )");

                if (!recognized.isEmpty()) {

                    String result = mCurrentCommandWrapper.preparePartialResult(recognized, isLast);
                    mCurrentCommandWrapper.onPartialResults(result, isLast);
                }
            }
        }
    }

    @Override
    public void onEndOfUtteranceReceived(CommandWrapper commandWrapper) {
        Log.d(LOG_TAG, "onEndOfUtteranceReceived()");

        // The finished wrapper waits for its command at the back of the queue while a fresh
        // wrapper, snapshotting the view again, takes the next utterance.
        mCommandWrappersDeque.addLast(commandWrapper);
        Log.d(LOG_TAG, "mCommandWrappersDeque.size() = " + mCommandWrappersDeque.size());
        mCurrentCommandWrapper = createCommandWrapper();
        synchronized (mLock) {
            mVinsDataReady = true;
            trySendVinsData();
        }
    }

    protected CommandWrapper getFirstCommandWrapperFromQueue() {
        // Commands and data always apply to the oldest unfinished utterance.
        return !mCommandWrappersDeque.isEmpty() ? mCommandWrappersDeque.peekFirst() : mCurrentCommandWrapper;
    }

    /**
     * Example: onDataNeed arrives first and sends nothing; when the utterance ends both flags are
     * true and one JSON snapshot is sent.
     */
    protected void trySendVinsData() {
        if (mWaitingForData && mVinsDataReady) {
            Log.d(LOG_TAG, "trySendVinsData()");
            onPrepareVinsData(mVinsData);

            try {
                final String json = mVinsData.asJson().toString();
                final Error error = VinsClient.sendData(DictationVinsModule.this, json);
                Log.d(LOG_TAG, "trySendVinsData(): " + json);
                if (error != Error.ERROR_OK) {
                    Log.e(LOG_TAG, "Failed to send data to vins client. " + error.getString());
                    notifyFailedWithException();
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to serialize vins data to JSON. " + e.getMessage());
                notifyFailedWithException();
            }

            // Both flags are cleared even after a failed send, so each request and each utterance
            // end is consumed by at most one attempt.
            mWaitingForData = false;
            mVinsDataReady = false;
        }
    }

    public void onPrepareVinsData(DictationState vinsData) {
        Log.d(LOG_TAG, "onPrepareVinsData()");

        CommandWrapper wrapper = getFirstCommandWrapperFromQueue();

        vinsData.existingPlainText = wrapper.getExistingPlainText();
        vinsData.cursorPosition = wrapper.getCursorPosition();
        vinsData.lastAddedText = wrapper.getLastAddedText();
        vinsData.lastUtterance = wrapper.getLastUtterance();
        vinsData.visibleStrPos = mDictationView.getLinesVisible();

        vinsData.state.buffer = wrapper.getBuffer();
        vinsData.state.selected = wrapper.getSelection();

        // Without a buffer of its own in the wrapper, the clipboard's current text is sent
        // instead.
        if (TextUtil.isNullOrEmpty(vinsData.state.buffer)) {
            vinsData.state.buffer = TextUtil.getTextFromClipboard(mContext);
        }
    }

    @Override
    public void onCommand(String command, String data) {
        Log.d(LOG_TAG, "onCommand(" + command + ", " + data + ")");

        try {
            // set_data, show_message and exec_cmd are parsed and posted; set_state is applied at
            // once; show_hint and unknown names do nothing. The client is acknowledged unless an
            // exception occurs, in which case listening stops instead.
            CommandWrapper wrapper = getFirstCommandWrapperFromQueue();
            if (COMMAND_SET_DATA.equals(command)) {
                postCommand(wrapper, CommandParser.parseSetData(mContext, data));
            } else if (COMMAND_SET_STATE.equals(command)) {
                CommandParser.setState(wrapper, data);
            } else if (COMMAND_SHOW_HINT.equals(command)) {
                // No action
            } else if (COMMAND_SHOW_MESSAGE.equals(command)) {
                postCommand(wrapper, CommandParser.parseShowMessage(mContext, data));
            } else if (COMMAND_EXEC_CMD.equals(command)) {
                postCommand(wrapper, CommandParser.parseExecCmd(mContext, data));
            }
            VinsClient.commandExecuted(DictationVinsModule.this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in onCommand(). " + e.getMessage());
            notifyFailedWithException();
        }
    }

    protected void  postCommand(final CommandWrapper wrapper, final Command command) {
        Log.d(LOG_TAG, "postCommand()");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A wrapper accepts only its first command; it runs now if the wrapper's text is
                // already printed, otherwise it is only stored.
                if (!wrapper.hasState(CommandWrapper.STATE_COMMAND_RECEIVED)) {
                    wrapper.setCommand(command);
                    if (wrapper.hasState(CommandWrapper.STATE_PRINTED)) {
                        wrapper.executeCommand();
                    }
                }
            }
        });
    }

    @Override
    public void onFinishCommandWrapper(CommandWrapper commandWrapper) {
        Log.d(LOG_TAG, "onFinishCommandWrapper()");
        // Remove from queue
        mCommandWrappersDeque.remove(commandWrapper);
        Log.d(LOG_TAG, "mCommandWrappersDeque.size() = " + mCommandWrappersDeque.size());

        // The next pending wrapper, or the current one, inherits the finished wrapper's state
        // through copyFrom before it starts writing.
        CommandWrapper nextWrapper = getFirstCommandWrapperFromQueue();
        nextWrapper.copyFrom(commandWrapper);
        nextWrapper.startWriting();
    }

    public void notifyFailedWithException() {
        Log.i(LOG_TAG, "notifyFailedWithException()");
        onStopListenCommandReceived();
    }

    /**
     * These callbacks pass wrapper requests to DictationCallbacks unchanged.
     */
    @Override
    public void onStopListenCommandReceived() {
        Log.i(LOG_TAG, "onStopListenCommandReceived()");
        mDictationCallbacks.stopListen();
    }

    @Override
    public void onShareCommandReceived(String application, String formattedText) {
        Log.i(LOG_TAG, "onShareCommandReceived()");
        mDictationCallbacks.share(application, formattedText);
    }

    @Override
    public void onUndoCommandReceived() {
        Log.i(LOG_TAG, "onUndoCommandReceived()");
        mDictationCallbacks.onUndoDone();
    }

    @Override
    public void onRedoCommandReceived() {
        Log.i(LOG_TAG, "onRedoCommandReceived()");
        mDictationCallbacks.onRedoDone();
    }

    @Override
    public void onShowMessageCommandReceived(CharSequence message, int level) {
        Log.i(LOG_TAG, "onShowMessageCommandReceived()");
        mDictationCallbacks.onShowMessage(message, level);
    }
}

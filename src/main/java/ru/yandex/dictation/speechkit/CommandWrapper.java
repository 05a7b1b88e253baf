/*
 * Drives one dictation-and-command cycle against a DictationView: it snapshots the note text,
 * cursor, selection and buffer, feeds recognition partial results to a Writer, and redraws the
 * printed span each time the Writer calls back. Progress is kept as bit flags in mState:
 * startWriting sets PRINTING, the first end of utterance sets EOU_RECEIVED, setCommand sets
 * COMMAND_RECEIVED, and stopWriter swaps PRINTING for PRINTED once EOU has arrived and the Writer
 * is done. A received command is then run on the main thread after a short delay, and its
 * completion is reported to the CommandWrapperCallbacks owner.
 */
package ru.yandex.dictation.speechkit;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;

import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.speechkit.command.CommandCallbacks;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;

// Class for handling commands received from VINS/speechkit
public class CommandWrapper implements WriterListener, CommandCallbacks {
    private static final String LOG_TAG = "CommandWrapper";

    /**
     * Delay in milliseconds between the end of printing and the command running, applied through
     * postDelayed.
     */
    private static final long DELAY = 300;
    /**
     * Zero-length range {0, 0}; hasSelection treats equal ends as no selection.
     */
    public static final int[] EMPTY_SELECTION = {0, 0};

    /**
     * Flags are distinct powers of two so hasState can test several at once: with mState 10,
     * hasState(STATE_PRINTED | STATE_COMMAND_RECEIVED) gives (10 & 10) == 10, true;
     * hasState(STATE_NONE) is always true.
     */
    public final static int STATE_NONE = 0;
    public final static int STATE_PRINTING = 1;
    public final static int STATE_PRINTED = 2;
    public final static int STATE_EOU_RECEIVED = 4;
    public final static int STATE_COMMAND_RECEIVED = 8;
    public final static int STATE_COMMAND_EXECUTED = 16;

    /**
     * Note text captured before dictation; reject rebuilds the view from it, and startWriting
     * compares its length with the cursor.
     */
    private String mExistingPlainText = "";
    private int mCursorPosition = 0;
    private String mLastUtterance = "";
    private int[] mLastAddedText = EMPTY_SELECTION;
    private String mBuffer = "";
    /**
     * Selection as {start, end}; when non-empty, getCursorPosition reports its end.
     */
    private int[] mSelection = EMPTY_SELECTION;
    private boolean mCapsLockEnabled = false;
    private Command mCommand;

    protected final CommandWrapperCallbacks mCommandWrapperCallbacks;
    protected final Writer mWriter;
    protected final DictationView mDictationView;
    /**
     * Last partial result received; compared ignoring case, so a result that differs only in
     * letter case is not forwarded to the Writer.
     */
    protected String mPartialResult = "";
    /**
     * The padding flags below are only ever set to true, by startWriting, and are read by
     * preparePartialResult and reject.
     */
    private boolean mHasBeginningWhitespace = false;
    private boolean mHasClosingWhitespace = false;
    private boolean mHasDots = false;
    protected int mState = STATE_NONE;

    /**
     * Bound to the main looper, so the delayed command runs on the UI thread whichever thread
     * calls executeCommand.
     */
    private final Handler mHandler;

    public CommandWrapper(DictationView dictationView, CommandWrapperCallbacks commandWrapperCallbacks) {
        mDictationView = dictationView;
        mCommandWrapperCallbacks = commandWrapperCallbacks;
        mHandler = new Handler(Looper.getMainLooper());
        // The Writer is given this object as its listener and reports printed spans back through
        // onUpdatePrintedResult.
        mWriter = new Writer(this);
    }

    public void setExistingPlainText(String existingPlainText) {
        mExistingPlainText = existingPlainText;
    }

    public String getExistingPlainText() {
        return mExistingPlainText;
    }

    public void setCursorPosition(int cursorPosition) {
        mCursorPosition = cursorPosition;
    }

    public int getCursorPosition() {
        // With a selection {3, 8} this returns 8, so writing starts after the selected range;
        // otherwise the stored cursor is used.
        return hasSelection() ? mSelection[1] : mCursorPosition;
    }

    public void setBuffer(String buffer) {
        mBuffer = buffer;
    }

    public String getBuffer() {
        return mBuffer;
    }

    public void setLastUtterance(String lastUtterance) {
        mLastUtterance = lastUtterance;
    }

    public String getLastUtterance() {
        return mLastUtterance;
    }

    public void setSelection(int[] selection) {
        mSelection = selection;
    }

    public boolean hasSelection() {
        // The length check guards arrays shorter than two; {5, 5} counts as no selection.
        return mSelection.length > 1 && mSelection[0] != mSelection[1];
    }

    public int[] getSelection() {
        return mSelection;
    }

    public void setCapsLockEnabled(boolean capsLockEnabled) {
        mCapsLockEnabled = capsLockEnabled;
    }

    public void setLastAddedText(int[] lastAddedText) {
        mLastAddedText = lastAddedText;
    }

    public int[] getLastAddedText() {
        return mLastAddedText;
    }

    public boolean hasState(int state) {
        // True only if every bit of the given mask is set.
        return (mState & state) == state;
    }

    public void startWriting() {
        Log.d(LOG_TAG, "startWriting()");
        CharSequence text = mDictationView.getText();
        int cursorPosition = getCursorPosition();

        // Looks at the character right after the cursor; if it is neither a space nor a newline, a
        // closing space will be added. For example, cursor 3 in "abcdef" sees 'd' and sets the
        // flag.
        if (mExistingPlainText.length() > cursorPosition) {
            char enclosingChar = text.charAt(cursorPosition);
            boolean hasClosingWhitespace = enclosingChar == ' ' || enclosingChar == '\n';
            if (!hasClosingWhitespace) {
                mHasClosingWhitespace = true;
            }
        }
        // Likewise a character before the cursor that is not whitespace asks for a leading space:
        // cursor 3 in "abc" sees 'c'.
        if (cursorPosition > 0) {
            char previousChar = text.charAt(cursorPosition - 1);
            boolean hasBeginningWhitespace = previousChar == ' ' || previousChar == '\n';
            if (!hasBeginningWhitespace) {
                mHasBeginningWhitespace = true;
            }
        }
        // The ellipsis suffix is switched on every time writing starts.
        mHasDots = true;

        // The waiting cursor is hidden and the cursor or selection restored before the Writer is
        // given its start position.
        mState |= STATE_PRINTING;
        mDictationView.setWaitingCursorVisible(false, 0);
        setCursorPositionOrSelection(cursorPosition);
        mDictationView.setCursorVisible(true);
        mWriter.setCursorPosition(getCursorPosition());
        mWriter.startWriting();
    }

    public String preparePartialResult(String partialResult, boolean endOfUtterance) {
        StringBuilder sb = new StringBuilder();
        sb.append(partialResult);
        if(mHasBeginningWhitespace) {
            sb.insert(0, " ");
        }
        if(mHasDots && !endOfUtterance && sb.length() > 1) {
            sb.append("\u2026");
        }
        if(mHasClosingWhitespace && sb.length() > 1) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public void setPartialResult(String partialResult) {
        mPartialResult = partialResult;
    }

    public void onPartialResults(String partialResult, boolean endOfUtterance) {
        Log.d(LOG_TAG, "onPartialResults(" + partialResult + ", " + endOfUtterance + ")");
        // Compared before the field is overwritten; the new value is always stored, even when it
        // is not forwarded.
        boolean update = !mPartialResult.equalsIgnoreCase(partialResult);
        mPartialResult = partialResult;

        // Empty results are stored but otherwise ignored: they neither show the cursor nor signal
        // end of utterance.
        if (!mPartialResult.isEmpty()) {
            mDictationView.setWaitingCursorVisible(false, 0);
            mDictationView.setCursorVisible(true);
            // The EOU flag makes the owner hear about the end of utterance once per wrapper, even
            // if several final results arrive.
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
            // Rebuilds the view text as the prefix [0, start), the result tinted with the
            // partial-result color, then the old text from end on, so the Writer's span [start,
            // end) is replaced. Text "abcd" with start 2, end 2 and result " hi" becomes "ab
            // hicd", with " hi" colored.
            CharSequence text = mDictationView.getText();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(text.subSequence(0, start));

            int partialResultTextColor = mDictationView.getPartialResultTextColor();
            SpannableStringBuilder partialTextSpan = new SpannableStringBuilder();
            partialTextSpan.append(result);
            TextUtil.setForegroundSpan(partialTextSpan, partialResultTextColor, 0, partialTextSpan.length());
            ssb.append(partialTextSpan);

            CharSequence afterCursorText = text.subSequence(end, text.toString().length());
            ssb.append(afterCursorText);
            mDictationView.setText(ssb);
            // The cursor returns to the start of the span, while the view scrolls to the old end
            // offset.
            setCursorPositionOrSelection(start);
            mDictationView.scrollToText(end);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in onUpdatePrintedResult(). " + e.getMessage());
            mCommandWrapperCallbacks.onStopListenCommandReceived();
            return;
        }

        // Printing ends only when the end of utterance has arrived and the Writer reports done;
        // otherwise more updates are expected.
        if (hasState(STATE_EOU_RECEIVED) && mWriter.isDone()) {
            stopWriter();
        }
    }

    /**
     * A non-empty selection takes precedence over the given position.
     */
    private void setCursorPositionOrSelection(int cursorPosition) {
        if (hasSelection()) {
            mDictationView.setSelection(mSelection[0], mSelection[1]);
        } else {
            mDictationView.setCursorPosition(cursorPosition);
        }
    }

    /**
     * Ends the print phase: it stops the Writer and marks PRINTED. If a command is pending, it
     * restores the cursor and schedules the command; if not, it hides the caret and shows the
     * waiting cursor after the fixed result, for example at 15 for cursor 10 and fixed result
     * "hello".
     */
    protected void stopWriter() {
        Log.d(LOG_TAG, "stopWriter()");
        mWriter.stopWriting();

        mState &= ~STATE_PRINTING;
        mState |= STATE_PRINTED;
        int cursorPosition = getCursorPosition();

        if (hasState(STATE_COMMAND_RECEIVED)) {
            setCursorPositionOrSelection(cursorPosition);
            executeCommand();
        } else {
            mDictationView.setCursorVisible(false);
            int length = mWriter.getFixedResult().length();
            mDictationView.setWaitingCursorVisible(true, cursorPosition + length);
            setCursorPositionOrSelection(cursorPosition);
        }
    }

    // Cancel printing and restore printed results
    public void reject() {
        Log.d(LOG_TAG, "reject()");
        int cursorPosition = getCursorPosition();
        mDictationView.setWaitingCursorVisible(false, 0);
        // Text becomes the pre-dictation snapshot with the last partial result inserted at the
        // cursor; with no partial result, the snapshot is restored unchanged.
        if (!TextUtil.isNullOrEmpty(mPartialResult)) {
            String cleanUtterance = mPartialResult;
            if (mHasDots && cleanUtterance.endsWith("\u2026")) {
                cleanUtterance = cleanUtterance.substring(0, cleanUtterance.length() - 1);
            }
            if (mHasDots && cleanUtterance.endsWith("\u2026 ")) {
                cleanUtterance = cleanUtterance.substring(0, cleanUtterance.length() - 2);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(mExistingPlainText);
            sb.insert(cursorPosition, cleanUtterance);
            mDictationView.setText(sb);
        } else {
            mDictationView.setText(mExistingPlainText);
        }
        mDictationView.setCursorVisible(true);
        mDictationView.setCursorPosition(cursorPosition);
        // State moves to PRINTED as in stopWriter, but no command is scheduled here.
        mState &= ~STATE_PRINTING;
        mState |= STATE_PRINTED;
    }

    public void setCommand(Command command) {
        // This wrapper becomes the command's callbacks, and COMMAND_RECEIVED tells stopWriter to
        // execute the command once printing ends.
        mCommand = command;
        mCommand.setCallbacks(this);
        mState |= STATE_COMMAND_RECEIVED;
    }

    public Command getCommand() {
        return mCommand;
    }

    public void executeCommand() {
        Log.d(LOG_TAG, "executeCommand()");
        // Runs mExecuteCommandRunnable DELAY milliseconds later on the main looper.
        mHandler.postDelayed(mExecuteCommandRunnable, DELAY);
    }

    @Override
    public void onCommandExecuted(Command command) {
        // Called when the command reports completion; the caret is shown again and the wrapper is
        // handed back to the owner to finish.
        mState |= STATE_COMMAND_EXECUTED;
        mDictationView.setCursorVisible(true);
        mCommandWrapperCallbacks.onFinishCommandWrapper(this);
    }

    @Override
    public void onShowMessageCommandReceived(CharSequence message, int level) {
        // This and the following command callbacks only log and pass their arguments on to the
        // owner unchanged.
        Log.d(LOG_TAG, "onShowMessageCommandReceived()");
        mCommandWrapperCallbacks.onShowMessageCommandReceived(message, level);
    }

    @Override
    public void onUndoCommandReceived() {
        Log.d(LOG_TAG, "onUndoCommandReceived()");
        mCommandWrapperCallbacks.onUndoCommandReceived();
    }

    @Override
    public void onRedoCommandReceived() {
        Log.d(LOG_TAG, "onRedoCommandReceived()");
        mCommandWrapperCallbacks.onRedoCommandReceived();
    }

    @Override
    public void onShareCommandReceived(String application, String text) {
        Log.d(LOG_TAG, "onShareCommandReceived()");
        mCommandWrapperCallbacks.onShareCommandReceived(application, text);
    }

    @Override
    public void onStopListenCommandReceived() {
        Log.d(LOG_TAG, "onStopListenCommandReceived()");
        mCommandWrapperCallbacks.onStopListenCommandReceived();
    }

    @Override
    public CommandWrapper getCommandWrapper() {
        // Lets the command reach this wrapper and its view through the CommandCallbacks interface.
        return this;
    }

    @Override
    public DictationView getDictationView() {
        return mDictationView;
    }

    private final Runnable mExecuteCommandRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the waiting cursor that stopWriter showed, right before the command runs.
            mDictationView.setWaitingCursorVisible(false, 0);
            mCommand.execute();
        }
    };

    /**
     * Text, cursor, last added range and last utterance come from the previous wrapper's command
     * rather than from its own fields, so that command's result seeds the next cycle; fromWrapper
     * must already hold a command. The selection and buffer come from the wrapper itself, and the
     * selection array is shared, not copied.
     */
    public void copyFrom(CommandWrapper fromWrapper) {
        mExistingPlainText = fromWrapper.mCommand.getExistingPlainText();
        mCursorPosition = fromWrapper.mCommand.getCursorPosition();
        mLastAddedText = fromWrapper.mCommand.getLastAddedText();
        mLastUtterance = fromWrapper.mCommand.getLastUtterance();
        mSelection = fromWrapper.mSelection;
        mBuffer = fromWrapper.mBuffer;
    }
}

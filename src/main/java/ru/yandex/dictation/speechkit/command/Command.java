/*
 * Holds the editor state a recognized command should produce, such as text, cursor, hint and
 * positions, and applies it to the DictationView on execute. Execution records an undo entry when
 * the text changed, replaces text and cursor, copies the wrapper's buffer to the clipboard and
 * clears the selection. It then either shows a hint for a fixed delay or reports completion at
 * once. Both completion paths go through notifyCommandExecuted. setCallbacks must be called before
 * execute, since every step reaches the view and wrapper through it.
 */
package ru.yandex.dictation.speechkit.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.dictation.R;
import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;
import ru.yandex.dictation.view.editnote.history.HistoryItem;
import ru.yandex.dictation.view.editnote.history.impl.TextChangedHistoryItem;

public class Command {
    @IntDef({ COMMAND_ADD, COMMAND_REMOVE, COMMAND_REPLACE, COMMAND_SELECT, COMMAND_MOVE_CURSOR, COMMAND_UNDO,
            COMMAND_REDO, COMMAND_COPY, COMMAND_PASTE, COMMAND_CUT, COMMAND_STOP_LISTEN, COMMAND_FILE_SEND,
            COMMAND_UNKNOWN_OPERATION })
    public @interface TYPE {}

    /**
     * Each type code equals the index of its name in OPERATIONS, so the two must stay in the same
     * order; COMMAND_UNKNOWN_OPERATION has no name.
     */
    public static final int COMMAND_ADD = 0;
    public static final int COMMAND_REMOVE = 1;
    public static final int COMMAND_REPLACE = 2;
    public static final int COMMAND_SELECT = 3;
    public static final int COMMAND_MOVE_CURSOR = 4;
    public static final int COMMAND_UNDO = 5;
    public static final int COMMAND_REDO = 6;
    public static final int COMMAND_COPY = 7;
    public static final int COMMAND_PASTE = 8;
    public static final int COMMAND_CUT = 9;
    public static final int COMMAND_STOP_LISTEN = 10;
    public static final int COMMAND_FILE_SEND = 11;
    public static final int COMMAND_UNKNOWN_OPERATION = 12;
    
    /**
     * Minimum number of position entries needed to show a hint.
     */
    public static final int MIN_POS_LENGTH = 1;

    /**
     * Milliseconds a hint stays visible before onHideHint runs.
     */
    public static final long DEFAULT_HINT_DELAY = 1500L;

    @TYPE
    private int mType = COMMAND_UNKNOWN_OPERATION;

    private String mExistingPlainText = "";
    private int mCursorPosition = 0;
    private String mLastUtterance = "";
    private int[] mLastAddedText = new int[]{0, 0};
    private String mOperationHint = "";
    /**
     * The default holds one entry, so a default command passes the position check, and only the
     * empty default hint keeps it from showing a hint.
     */
    private int[][] mOperationPositions = {{0, 0}};
    private int[][] mSourceOperationPositions = {{0, 0}};

    protected Context mContext;
    protected CommandCallbacks mCallbacks;
    protected Handler mHandler;
    private Runnable mHideHintRunnable = new Runnable() {
        @Override
        public void run() {
            onHideHint();
        }
    };

    private static final List<String> OPERATIONS = new ArrayList<>();

    static {
        OPERATIONS.add("operation_add");
        OPERATIONS.add("operation_remove");
        OPERATIONS.add("operation_replace");
        OPERATIONS.add("operation_select");
        OPERATIONS.add("operation_move_cursor");
        OPERATIONS.add("operation_undo");
        OPERATIONS.add("operation_redo");
        OPERATIONS.add("operation_buffer_copy");
        OPERATIONS.add("operation_buffer_paste");
        OPERATIONS.add("operation_buffer_cut");
        OPERATIONS.add("operation_stop_listen");
        OPERATIONS.add("file_send");
    }

    /**
     * Example: "operation_select" sits at index 3 and returns COMMAND_SELECT; any name not in the
     * list, null included, gives COMMAND_UNKNOWN_OPERATION.
     */
    public static int getOperationType(String operation) {
        int i = OPERATIONS.indexOf(operation);
        return i > -1 ? i : COMMAND_UNKNOWN_OPERATION;
    }

    public Command(Context context) {
        this.mContext = context;
        // Each command owns its own main-looper handler, so clearing its queue cancels only this
        // command's pending posts.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public void setType(int type) {
        mType = type;
    }

    public void setExistingPlainText(String existingPlainText) {
        this.mExistingPlainText = existingPlainText;
    }

    public String getExistingPlainText() {
        return mExistingPlainText;
    }

    public void setCursorPosition(int mCursorPosition) {
        this.mCursorPosition = mCursorPosition;
    }

    public int getCursorPosition() {
        return mCursorPosition;
    }

    public void setLastUtterance(String mLastUtterance) {
        this.mLastUtterance = mLastUtterance;
    }

    public String getLastUtterance() {
        return mLastUtterance;
    }

    public void setLastAddedText(int[] mLastAddedText) {
        this.mLastAddedText = mLastAddedText;
    }

    public int[] getLastAddedText() {
        return mLastAddedText;
    }

    public void setOperationHint(String mOperationHint) {
        this.mOperationHint = mOperationHint;
    }

    public String getOperationHint() {
        return mOperationHint;
    }

    public void setOperationPositions(int[][] mOperationPositions) {
        this.mOperationPositions = mOperationPositions;
    }

    public int[][] getOperationPositions() {
        return mOperationPositions;
    }

    public void setSourceOperationPositions(int[][] positions) {
        this.mSourceOperationPositions = positions;
    }

    public int[][] getSourceOperationPositions() {
        return mSourceOperationPositions;
    }

    public final void setCallbacks(CommandCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void execute() {
        addHistoryItem();
        setTextAndCursorPosition(mExistingPlainText, mCursorPosition);

        CommandWrapper wrapper = mCallbacks.getCommandWrapper();
        String buffer = wrapper.getBuffer();
        if (!TextUtil.isNullOrEmpty(buffer)) {
            TextUtil.putTextToClipboard(mContext, buffer);
        }
        // The wrapper's selection is reset after each executed command.
        wrapper.setSelection(CommandWrapper.EMPTY_SELECTION);

        // With a non-empty hint and positions, completion waits until the hint is hidden
        // DEFAULT_HINT_DELAY ms later; otherwise it is reported now.
        if (isValidHintAndPosition(mOperationHint, mOperationPositions)) {
            showHint();
        } else {
            notifyCommandExecuted();
        }
    }

    /**
     * Adds an undo entry only when the new text differs from the wrapper's text; the comparison
     * ignores case, so a case-only change or a cursor-only move adds no entry.
     */
    protected void addHistoryItem() {
        CommandWrapper wrapper = mCallbacks.getCommandWrapper();
        String oldText = wrapper.getExistingPlainText();
        int oldCursorPosition = wrapper.getCursorPosition();

        if (!TextUtil.equalsIgnoreCase(mExistingPlainText, oldText)) {
            HistoryItem item = TextChangedHistoryItem.newInstance(
                    oldText, oldCursorPosition, mExistingPlainText, mCursorPosition);
            DictationView dictationView = mCallbacks.getDictationView();
            dictationView.getHistory().add(item);
        }
    }


    protected void setTextAndCursorPosition(String text, int cursorPosition) {
        DictationView dictationView = mCallbacks.getDictationView();
        // The waiting cursor is hidden before the new text appears, then the view scrolls to the
        // new cursor position.
        dictationView.setWaitingCursorVisible(false, 0);
        dictationView.setText(text);
        dictationView.setCursorPosition(cursorPosition);
        dictationView.scrollToText(cursorPosition);
    }

    
    /**
     * True only for a non-empty hint together with a non-null array of at least MIN_POS_LENGTH
     * entries.
     */
    public boolean isValidHintAndPosition(String hint, int[][] pos) {
        boolean validPos = pos != null && pos.length >= MIN_POS_LENGTH;
        return TextUtil.isNullOrEmpty(hint) || !validPos ? false : true;
    }

    protected void showHint() {
        showHint(mOperationHint, mOperationPositions);
    }

    protected void showHint(String hint, int[][] positions) {
        DictationView dictationView = mCallbacks.getDictationView();
        dictationView.showHint(hint, positions, mCursorPosition, getHintColorAttr());
        mHandler.postDelayed(mHideHintRunnable, DEFAULT_HINT_DELAY);
    }

    /**
     * Adding, replacing and pasting use the positive selection colour; removing and cutting use
     * the negative one; copying uses the plain selection colour; every other type uses no
     * selection colour.
     */
    protected int getHintColorAttr() {
        int colorAttr;
        switch (mType) {
            case COMMAND_ADD:
            case COMMAND_REPLACE:
            case COMMAND_PASTE:
                colorAttr = R.attr.Color_Text_Edit_Note_Selection_Positive;
                break;
            case COMMAND_REMOVE:
            case COMMAND_CUT:
                colorAttr = R.attr.Color_Text_Edit_Note_Selection_Negative;
                break;
            case COMMAND_COPY:
                colorAttr = R.attr.Color_Text_Edit_Note_Selection;
                break;
            default:
                colorAttr = R.attr.Color_Text_Edit_Note_No_Selection;
                break;
        }
        return colorAttr;
    }

    protected void onHideHint() {
        hideHint();
        notifyCommandExecuted();
    }

    protected void hideHint() {
        DictationView dictationView = mCallbacks.getDictationView();
        dictationView.hideHint();
    }

    protected void notifyCommandExecuted() {
        // Drops every pending post of this handler, including a scheduled hint hide, so onHideHint
        // cannot run after completion has been reported.
        mHandler.removeCallbacksAndMessages(null);
        mCallbacks.onCommandExecuted(this);
    }

    /**
     * Sends a not-found message at level 1 through the wrapper's message callback.
     */
    protected void notifyTextIsNotFound() {
        mCallbacks.getCommandWrapper()
                .onShowMessageCommandReceived(mContext.getText(R.string.text_is_not_found), 1);
    }
}

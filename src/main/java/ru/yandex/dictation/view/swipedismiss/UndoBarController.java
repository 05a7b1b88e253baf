/*
 * Keeps an undo bar that gathers undo tokens across several show calls and reports them to a
 * listener. show(Long[]) appends the tokens and shows a pluralised count message with an Undo
 * action. A click hands every token to onUndo, while hide hands any remaining tokens to
 * onHideUndoBar; both then clear the list. setPluralRes must be called before show, and the plural
 * id and tokens survive through the Bundle, where restore shows the bar again.
 */
package ru.yandex.dictation.view.swipedismiss;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import ru.yandex.dictation.R;
import ru.yandex.dictation.view.NotificationBarController;

public class UndoBarController extends NotificationBarController {

    private static final String UNDO_MESSAGE_PLURAL = "undo_message_plural";
    private static final String UNDO_TOKENS = "undo_tokens";
    private final UndoBarListener mUndoBarListener;

    public interface UndoBarListener {
        void onUndo(Long[] undoTokens);

        void onHideUndoBar(Long[] undoTokens);

        void onShowUndoBar();
    }

    /**
     * Tokens accumulate until a click or hide; duplicates are kept.
     */
    private ArrayList<Long> mUndoTokens = new ArrayList<Long>();
    private int mPluralResId;

    public UndoBarController(View undoBarView, UndoBarListener undoBarListener) {
        super(undoBarView);
        setDuration(undoBarView.getResources().getInteger(R.integer.undo_bar_hide_delay));
        mUndoBarListener = undoBarListener;
    }

    public void setPluralRes(int pluralResId) {
        mPluralResId = pluralResId;
    }

    @Override
    public void onClick(View v) {
        // Tokens are cleared before hide, so the following onHideUndoBar call gets an empty array:
        // with tokens [5, 7], a click gives onUndo([5, 7]) and then onHideUndoBar([]).
        mUndoBarListener.onUndo(mUndoTokens.toArray(new Long[mUndoTokens.size()]));
        mUndoTokens.clear();
        hide();
    }

    @Override
    public void show(CharSequence messageText, CharSequence actionText, int actionResId) {
        // The generic text-based show is rejected; callers must use show(Long[]).
        throw new UnsupportedOperationException();
    }

    public void show(Long[] tokens) {
        for (long token : tokens) {
            mUndoTokens.add(token);
        }
        // The total token count is both the plural quantity and the format argument, so adding 1
        // token to 2 pending ones gives the quantity-3 message.
        CharSequence message = mMessageView.getResources()
                .getQuantityString(mPluralResId, mUndoTokens.size(), mUndoTokens.size());
        CharSequence undoText = mMessageView.getResources().getText(R.string.undo);

        super.show(message, undoText, R.string.undo);
        mUndoBarListener.onShowUndoBar();
    }

    @Override
    public void hide() {
        // The list can be null after restoring a Bundle that has no token entry.
        if (mUndoTokens != null) {
            mUndoBarListener.onHideUndoBar(mUndoTokens.toArray(new Long[mUndoTokens.size()]));
            mUndoTokens.clear();
        }
        super.hide();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putInt(UNDO_MESSAGE_PLURAL, mPluralResId);
        savedState.putSerializable(UNDO_TOKENS, mUndoTokens);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            mPluralResId = savedState.getInt(UNDO_MESSAGE_PLURAL);
            // getSerializable returns null when the key is absent, which leaves mUndoTokens null.
            mUndoTokens = (ArrayList<Long>) savedState.getSerializable(UNDO_TOKENS);
            if (mUndoTokens != null && !mUndoTokens.isEmpty()) {
                // Showing with no new tokens redisplays the restored undo message
                show(new Long[0]);
            }
        }
    }
}

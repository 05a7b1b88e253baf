/*
 * Removes or cuts text in two hint steps. execute takes the text and cursor from the wrapper. With
 * empty text it reports not-found and finishes; with a valid hint and source positions it shows
 * the pre-removal hint over the source range; otherwise it finishes at once. The first onHideHint
 * records a history item and applies the command's own parsed text and cursor to the view and the
 * wrapper. It also clears the partial result and the selection, and shows the operation hint over
 * the result positions. The second onHideHint finishes the command.
 */
package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.util.TextUtil;

public class RemoveCommand extends Command {
    private String mBeforeRemoveHint = "";
    /**
     * Marks which hint step onHideHint is in; it stays false until the first hint has been hidden.
     */
    private boolean mIsRemovingHintShown = false;

    public RemoveCommand(final Context context, final int beforeRemoveHintResId) {
        super(context);

        mBeforeRemoveHint = context.getString(beforeRemoveHintResId);
    }

    @Override
    public void execute() {
        final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();

        String existingPlainText = commandWrapper.getExistingPlainText();

        setTextAndCursorPosition(existingPlainText, commandWrapper.getCursorPosition());

        int[][] sourcePositions = getSourceOperationPositions();

        if (TextUtil.isNullOrEmpty(existingPlainText)) {
            notifyTextIsNotFound();
            notifyCommandExecuted();
        } else if (isValidHintAndPosition(getOperationHint(), sourcePositions)) {
            showHint(mBeforeRemoveHint, sourcePositions);
        } else {
            notifyCommandExecuted();
        }
    }

    @Override
    protected void onHideHint() {
        hideHint();

        if (!mIsRemovingHintShown) {
            mIsRemovingHintShown = true;
            addHistoryItem();
            setTextAndCursorPosition(getExistingPlainText(), getCursorPosition());

            final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();
            commandWrapper.setExistingPlainText(getExistingPlainText());
            commandWrapper.setCursorPosition(getCursorPosition());
            commandWrapper.setPartialResult("");
            commandWrapper.setSelection(CommandWrapper.EMPTY_SELECTION);

            showHint(getOperationHint(), getOperationPositions());
        } else {
            notifyCommandExecuted();
        }
    }
}

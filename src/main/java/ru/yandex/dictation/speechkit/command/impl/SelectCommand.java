package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;

public class SelectCommand extends Command {
    public SelectCommand(final Context context) {
        super(context);
    }

    @Override
    public void execute() {
        // Uses the parsed text, not the wrapper's text as RemoveCommand does.
        final String existingText = getExistingPlainText();
        setTextAndCursorPosition(existingText, getCursorPosition());

        if (TextUtil.isNullOrEmpty(existingText)) {
            notifyTextIsNotFound();
            notifyCommandExecuted();
        } else {
            final int[][] operationPositions = getOperationPositions();

            //set selection in the DictationView, when there is a range to select
            if (operationPositions != null && operationPositions.length >= MIN_POS_LENGTH) {
                final int[] selection = operationPositions[0];
                mCallbacks.getCommandWrapper().setSelection(selection);
                final DictationView dictationView = mCallbacks.getDictationView();
                dictationView.setSelection(selection[0], selection[1]);
            }

            // Without a valid hint and positions, the command finishes at once with the selection
            // (if any) left in place.
            if (isValidHintAndPosition(getOperationHint(), operationPositions)) {
                showHint();
            } else {
                notifyCommandExecuted();
            }
        }
    }
}

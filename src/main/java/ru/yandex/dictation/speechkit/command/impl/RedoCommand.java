/*
 * Re-applies the last undone edit in the dictation view when the history allows it, and otherwise
 * keeps the wrapper's current text and cursor. In both cases it clears the selection, pushes the
 * text and cursor through setTextAndCursorPosition, and fires onRedoCommandReceived only when the
 * text differs from the wrapper's, then reports completion.
 */
package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.view.editnote.DictationView;
import ru.yandex.dictation.view.editnote.history.History;

public class RedoCommand extends Command {
    public RedoCommand(final Context context) {
        super(context);
    }

    @Override
    public void execute() {
        String changedText;
        final DictationView dictationView = mCallbacks.getDictationView();
        final History history = dictationView.getHistory();
        final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();

        if (history.canRedo()) {
            history.redo(dictationView);
            changedText = dictationView.getText().toString();
            setCursorPosition(dictationView.getCursorPosition());
        }
        else {
            changedText = commandWrapper.getExistingPlainText();
            setCursorPosition(commandWrapper.getCursorPosition());
        }

        setExistingPlainText(changedText);
        commandWrapper.setSelection(CommandWrapper.EMPTY_SELECTION);
        setTextAndCursorPosition(getExistingPlainText(), getCursorPosition());

        // The comparison ignores case, so a redo that only turns "hello" into "Hello" counts as no
        // change and skips the callback.
        if (!TextUtil.equalsIgnoreCase(changedText, commandWrapper.getExistingPlainText())) {
            mCallbacks.onRedoCommandReceived();
        }

        notifyCommandExecuted();
    }
}

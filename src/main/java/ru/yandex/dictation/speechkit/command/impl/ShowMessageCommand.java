/*
 * Passes a message text and its level to onShowMessageCommandReceived without editing the text. It
 * copies the wrapper's text and cursor into itself, clears the selection and reapplies the text
 * and cursor, then reports completion. The level is whatever integer the parser read, or 0 when it
 * was absent.
 */
package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.speechkit.command.Command;

public class ShowMessageCommand extends Command {
    private String mMessage = "";
    private int mLevel = 0;

    public ShowMessageCommand(Context context, String message, int level) {
        super(context);

        mMessage = message;
        mLevel = level;
    }

    @Override
    public void execute() {
        final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();

        setExistingPlainText(commandWrapper.getExistingPlainText());
        setCursorPosition(commandWrapper.getCursorPosition());

        commandWrapper.setSelection(CommandWrapper.EMPTY_SELECTION);
        setTextAndCursorPosition(getExistingPlainText(), getCursorPosition());

        mCallbacks.onShowMessageCommandReceived(mMessage, mLevel);

        notifyCommandExecuted();
    }
}

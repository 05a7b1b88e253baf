/*
 * Ends listening. It syncs its text and cursor from the wrapper, clears the selection and
 * reapplies the text and cursor, then reports completion before calling
 * onStopListenCommandReceived. ShareCommand runs these same steps before it shares.
 */
package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.speechkit.command.Command;

public class StopListenCommand extends Command {
    public StopListenCommand(final Context context) {
        super(context);
    }

    @Override
    public void execute() {
        final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();

        setExistingPlainText(commandWrapper.getExistingPlainText());
        setCursorPosition(commandWrapper.getCursorPosition());
        commandWrapper.setSelection(CommandWrapper.EMPTY_SELECTION);
        setTextAndCursorPosition(getExistingPlainText(), getCursorPosition());

        notifyCommandExecuted();
        mCallbacks.onStopListenCommandReceived();
    }

}

/*
 * Shares the wrapper's text, or only its selected range, through onShareCommandReceived, along
 * with the app name read by the parser. The text is captured before super.execute(), because that
 * call clears the selection.
 */
package ru.yandex.dictation.speechkit.command.impl;

import android.content.Context;

import ru.yandex.dictation.speechkit.CommandWrapper;

public class ShareCommand extends StopListenCommand {
    private String mApp = "";

    public ShareCommand(final Context context, final String app) {
        super(context);

        mApp = app;
    }

    @Override
    public void execute() {
        final CommandWrapper commandWrapper = mCallbacks.getCommandWrapper();
        String text = commandWrapper.getExistingPlainText();
        if (commandWrapper.hasSelection()) {
            int[] selection = commandWrapper.getSelection();
            text = text.substring(selection[0], selection[1]);
        }

        super.execute();

        mCallbacks.onShareCommandReceived(mApp, text);
    }
}

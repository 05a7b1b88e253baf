/*
 * Lists what a Command needs from its owner: the wrapper and view it acts on, a completion report,
 * and requests for stop, share, undo, redo and messages that it cannot perform itself.
 */
package ru.yandex.dictation.speechkit.command;

import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.view.editnote.DictationView;

public interface CommandCallbacks {
    void onCommandExecuted(Command command);
    CommandWrapper getCommandWrapper();
    DictationView getDictationView();

    void onStopListenCommandReceived();
    void onShareCommandReceived(String application, String formattedText);
    void onUndoCommandReceived();
    void onRedoCommandReceived();
    void onShowMessageCommandReceived(CharSequence message, int level);
}

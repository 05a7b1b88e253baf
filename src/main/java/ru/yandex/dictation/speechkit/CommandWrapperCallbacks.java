/*
 * Events a CommandWrapper reports to its owner: end of utterance, completion, and command requests
 * to show messages, share, undo, redo or stop listening.
 */
package ru.yandex.dictation.speechkit;

public interface CommandWrapperCallbacks {
    void onEndOfUtteranceReceived(CommandWrapper commandWrapper);
    void onFinishCommandWrapper(CommandWrapper commandWrapper);
    void onShowMessageCommandReceived(CharSequence message, int level);
    void onShareCommandReceived(String application, String text);
    void onUndoCommandReceived();
    void onRedoCommandReceived();
    void onStopListenCommandReceived();
}

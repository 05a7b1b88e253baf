/*
 * Callback for microphone clicks, receiving the controller and a state value.
 */
package ru.yandex.dictation.view.microphonebar;

public interface MicrophoneBarListener {
    void onMicrophoneClicked(final MicrophoneBarController controller,
                             @MicrophoneBarController.STATE int microphoneState);
}

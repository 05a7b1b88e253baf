package ru.yandex.dictation.speechkit.manager;

/**
 * Called after normal completion and also after a playback error, so it marks the end of playback,
 * not success.
 */
public interface SoundManagerCallbacks {

    /**
     * Вызывается, когда {@link MediaPlayer} закончил проигрывать звук
     */
    void onSoundFinishPlaying();
}

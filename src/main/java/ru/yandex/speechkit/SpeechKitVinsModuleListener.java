package ru.yandex.speechkit;

/**
 * Implement the SpeechKitVinsModuleListener interface to receive notifications about the VINS module events.
 */
public interface SpeechKitVinsModuleListener {
    /**
     * Called when speech recognition starts.
     * @param vinsModule
     */
    void onStartRecording(SpeechKitVinsModule vinsModule);

    /**
     * Called when speech recognition completes.
     * @param vinsModule
     */
    void onFinishRecording(SpeechKitVinsModule vinsModule);

    /**
     * Called when an error occurs.
     * @param vinsModule
     * @param error
     */
    void onError(SpeechKitVinsModule vinsModule, Error error);

    /**
     * Called with recorded sound data.
     * @param vinsModule
     * @param data
     */
    void onRecordSoundData(SpeechKitVinsModule vinsModule, byte[] data);

    /**
     * Updates the volume level of a voice.
     * @param vinsModule
     * @param level
     */
    void onUpdatePower(SpeechKitVinsModule vinsModule, float level);

    /**
     * Called when partial recognition is processed.
     *
     * If `VinsModule' is sequential, this function is
     * called only once when we have the final recognition.
     *
     * @param vinsModule
     * @param results
     * @param endOfUtterance End of utterance as detected by recognition,
     * not the result from the VINS module.
     */
    void onPartialResults(SpeechKitVinsModule vinsModule, Recognition results, boolean endOfUtterance);

    /**
     * Called when speech synthesis results are available.
     * @param vinsModule
     */
    void onSynthesisDone(SpeechKitVinsModule vinsModule);

    /**
     * Called when speech synthesis results have been received and are about to be played.
     * @param vinsModule
     */
    void willStartPlaying(SpeechKitVinsModule vinsModule);

    /**
     * Called when the playback of speech synthesis results begins.
     * @param vinsModule
     */
    void onStartPlaying(SpeechKitVinsModule vinsModule);

    /**
     * Called when the playback of speech synthesis results ends.
     * @param vinsModule
     */
    void onFinishPlaying(SpeechKitVinsModule vinsModule);
}

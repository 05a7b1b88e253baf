package ru.yandex.speechkit;

/**
 * Receives the events of a Recognizer, on the thread that created it.
 */
public interface RecognizerListener {
    void onRecordingBegin(Recognizer recognizer);

    void onSpeechDetected(Recognizer recognizer);

    void onRecordingDone(Recognizer recognizer);

    void onSoundDataRecorded(Recognizer recognizer, byte[] data);

    void onPowerUpdated(Recognizer recognizer, float power);

    void onPartialResults(Recognizer recognizer, Recognition results, boolean endOfUtterance);

    void onRecognitionDone(Recognizer recognizer, Recognition results);

    void onError(Recognizer recognizer, Error error);
}

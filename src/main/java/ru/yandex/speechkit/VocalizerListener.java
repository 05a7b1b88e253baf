package ru.yandex.speechkit;

/**
 * Receives the events of a Vocalizer, on the thread that created it.
 */
public interface VocalizerListener {
    void onSynthesisBegin(Vocalizer vocalizer);

    void onSynthesisDone(Vocalizer vocalizer, Synthesis synthesis);

    void onPlayingBegin(Vocalizer vocalizer);

    void onMarker(Vocalizer vocalizer, String id, long timeMs);

    void onPlayingDone(Vocalizer vocalizer);

    void onVocalizerError(Vocalizer vocalizer, Error error);
}

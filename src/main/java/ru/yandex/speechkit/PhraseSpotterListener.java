package ru.yandex.speechkit;

/**
 * Receives the phrase spotter's events, on the thread that last called PhraseSpotter.initialize.
 */
public interface PhraseSpotterListener {
    void onPhraseSpotted(String phrase, int phraseId);

    void onPhraseSpotterStarted();

    void onPhraseSpotterStopped();

    void onPhraseSpotterError(Error error);
}

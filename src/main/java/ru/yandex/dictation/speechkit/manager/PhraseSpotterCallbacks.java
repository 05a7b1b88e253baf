package ru.yandex.dictation.speechkit.manager;

/**
 * @see PhraseSpotterListener
 */
public interface PhraseSpotterCallbacks {

    /**
     * Вызывается, когда {@link PhraseSpotter} начал давать сигнал о том, что фразы можно считывать
     */
    void onPhraseSpotterStarted();

    /**
     * Вызывается, когда {@link PhraseSpotter} останавливает сигнал о том, что фразы можно считывать
     */
    void onPhraseSpotterStopped();

    /**
     * Вызывается, когда {@link PhraseSpotter} услышал в микрофон фразу и необходимо начать
     * распознавание
     */
    void shouldStartRecognition();
}

package ru.yandex.dictation.speechkit.manager;

import ru.yandex.speechkit.Initializer;

/**
 * SpeechKitInitializer holds its implementer only through a WeakReference, so the implementer must
 * be strongly referenced elsewhere or events are dropped silently.
 */
public interface InitializerCallbacks {

    /**
     * Вызывается, когда {@link Initializer} начал инициализацию {@link SpeechKit}
     * 
     * @param initializer
     */
    void onSpeechKitInitializerBegin(Initializer initializer);

    /**
     * Вызывается, когда {@link Initializer} успешно закончил инициализацию {@link SpeechKit}
     * 
     * @param initializer
     */
    void onSpeechKitInitialized(Initializer initializer);

    /**
     * Вызывается, когда {@link Initializer} произошла ошибка в процессе инициализации
     * {@link SpeechKit}
     * 
     * @param initializer
     * @param error
     */
    void onSpeechKitInitializerError(Initializer initializer, ru.yandex.speechkit.Error error);
}

package ru.yandex.speechkit;

/**
 * Receives the events of an Initializer, on the thread that created it.
 */
public interface InitializerListener {
    void onInitializerBegin(Initializer initializer);

    void onInitializerDone(Initializer initializer);

    void onError(Initializer initializer, Error error);
}

package ru.yandex.speechkit;

/**
 * Receives the errors of the VINS client.
 */
public interface VinsClientListener {
    void onError(Error error);
}

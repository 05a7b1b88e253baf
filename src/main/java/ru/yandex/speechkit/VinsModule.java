package ru.yandex.speechkit;

/**
 * A module of the VINS client: it supplies its data when asked and executes the commands that
 * the server sends it.
 */
public interface VinsModule {
    String getName();

    String getVersion();

    boolean isSequential();

    void onDataNeed();

    void onCommand(String command, String data);
}

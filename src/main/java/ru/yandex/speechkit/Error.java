/*
 * Lists the error results of the speech calls, each with a numeric code and an English
 * description. Codes run from 0 to 13 in declaration order, so each code equals its ordinal.
 */
package ru.yandex.speechkit;

public enum Error {
    ERROR_OK(0, "No error"),
    ERROR_API_KEY(1, "API Key error"),
    ERROR_AUDIO(2, "Audio recording error"),
    ERROR_AUDIO_PLAYER(3, "Audio player error"),
    ERROR_AUDIO_PERMISSIONS(4, "App have no permissions to use audio"),
    ERROR_ENCODING(5, "Encoding error"),
    ERROR_NETWORK(6, "Networking communication error"),
    ERROR_SERVER(7, "Server side error"),
    ERROR_CANCELED(8, "Operation has been cancelled"),
    ERROR_NO_SPEECH(9, "No speech detected"),
    ERROR_NO_TEXT_TO_SYNTHESIZE(10, "No text that can be synthesized"),
    ERROR_NOT_AVAILABLE(11, "Service is not available"),
    ERROR_BUSY(12, "Another operation in progress"),
    ERROR_UNKNOWN(13, "Unknown error");

    private int code;
    private String string;

    private Error(int code, String string) {
        this.code = code;
        this.string = string;
    }

    /**
     * Same value as getCode.
     */
    public int value() {
        return getCode();
    }

    public int getCode() {
        return this.code;
    }

    public String getString() {
        return this.string;
    }
}

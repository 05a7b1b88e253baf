/*
 * Maps a SpeechKit error code to the string resource id of the message shown for it, through one
 * static lookup. resolveError starts from the id of the empty string and overwrites it only on a
 * matching case, so any constant without a case yields the empty-text id rather than failing.
 */
package ru.yandex.dictation.speechkit.manager;

import ru.yandex.dictation.R;

public class ErrorResolver {

    /**
     * Метод возвращает корректный текстовый идентификатор сообщения для кода
     * ошибки от {@link ru.yandex.speechkit.Error}. Если ошибка пока не описана
     * в методе, возвращает text_id для пустого текста
     * 
     * @param error
     * @return корректный text_id для текста ошибки.
     */
    public static int resolveError(final ru.yandex.speechkit.Error error) {
        // This is the fallback result: the default branch leaves it unchanged, so it is what
        // unlisted enum constants resolve to.
        int messageId = R.string.empty;

        // Switching on an enum dereferences it, so a null error throws NullPointerException
        // instead of returning the fallback.
        switch (error) {
            case ERROR_OK:
                messageId = R.string.error_ok;
                break;
            case ERROR_API_KEY:
                messageId = R.string.error_api_key;
                break;
            case ERROR_AUDIO:
                messageId = R.string.error_audio;
                break;
            case ERROR_AUDIO_PLAYER:
                messageId = R.string.error_audio_player;
                break;
            case ERROR_AUDIO_PERMISSIONS:
                messageId = R.string.error_audio_permissions;
                break;
            case ERROR_ENCODING:
                messageId = R.string.error_encoding;
                break;
            case ERROR_NETWORK:
                messageId = R.string.error_network;
                break;
            case ERROR_SERVER:
                messageId = R.string.error_server;
                break;
            case ERROR_CANCELED:
                messageId = R.string.error_cancelled;
                break;
            case ERROR_NO_SPEECH:
                messageId = R.string.error_no_speech;
                break;
            case ERROR_NO_TEXT_TO_SYNTHESIZE:
                messageId = R.string.error_no_text_to_syntesize;
                break;
            case ERROR_NOT_AVAILABLE:
                messageId = R.string.error_not_available;
                break;
            case ERROR_BUSY:
                messageId = R.string.error_busy;
                break;
            case ERROR_UNKNOWN:
                messageId = R.string.error_unknown;
                break;
            default:
                break;
        }

        return messageId;
    }

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * method.
     */
    private ErrorResolver() {}
}

package ru.yandex.dictation.speechkit.manager;

import ru.yandex.dictation.speechkit.DictationVinsModule;

/**
 * Сообщение от {@link SpeechKitManager} об изменении состояния {@link SpeechKit},
 * {@link VinsClient} или {@link Recognizer}
 */
public interface SpeechKitCallbacks {

    /**
     * Вызывается, когда инициализация {@link SpeechKit} завершена
     */
    void onSpeechKitInitialized();

    /**
     * Вызывается при создании диалогового подмодуля
     * 
     * @param multipass
     *            Флаг двухходового диктанта
     * @return {@link DictationVinsModule}
     */
    DictationVinsModule onCreateDictationVinsModule(boolean multipass);

    /**
     * Вызывается, когда инициализация {@link VinsClient} завершена
     */
    void onVinsClientInitialized();

    /**
     * Вызывается, когда необходимо подготовить распознавание
     * 
     * @param recordingOnCurrentThread
     *            Надо ли записывать звук и кодировать его в текущем потоке выполнения или в
     *            отдельном
     */
    void onPrepareRecognition(final boolean recordingOnCurrentThread);

    /**
     * Вызывается, когда началось проигрывание
     */
    void onStartPlaying();

    /**
     * Вызывается, когда закончилось проигрывание
     */
    void onStopPlaying();

    /**
     * Вызывается, когда начинается распознавание
     * 
     * @param playStartSound
     *            Надо ли воспроизвести курсор начала записи звука
     */
    void onStartRecognition(final boolean playStartSound);

    /**
     * Вызывается, когда завершается распознавание
     * 
     * @param isCanceled
     *            Завершилось ли распознавание из-за отмены
     * @param playEndSound
     *            Надо ли воспроизвести курсор конца записи звука
     */
    void onStopRecognition(final boolean isCanceled, final boolean playEndSound);

    /**
     * Метод вызывается с сообщением об ошибке, полученной из {@link SpeechKitListener} или
     * {@link VinsClientListener}
     * 
     * @param error
     *            Код ошибки
     * @param errorId
     *            Текстовый идентификатор сообщения об ошибке, зависит от кода ошибки
     */
    void onError(final ru.yandex.speechkit.Error error, final int errorId);

    /**
     * Метод вызывается при изменении громкости звука, предназначен для отрисовки пиков волны на
     * экране
     * 
     * @param newPower
     *            Текущая громкость
     */
    void onUpdatePower(final float newPower);

    /**
     * Можно ли запустить распознавание
     * 
     * @return Можно ли запускать
     */
    boolean canStartRecognition();

    /**
     * Вывести сообщение длительностью duration
     * 
     * @param message
     *            Текст сообщения
     * 
     * @param duration
     *            Продолжительность вывода сообщения
     */
    void onShowMessage(final CharSequence message, int duration);
}

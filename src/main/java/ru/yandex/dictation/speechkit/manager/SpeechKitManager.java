/*
 * Runs voice dictation in stages: SpeechKit SDK initialization, then VINS client setup with a
 * freeform ru-RU SpeechKit module, then recognition cycles that pass between the phrase spotter,
 * sound effects, recording and vocalization. Progress is kept in the bit mask mState, where each
 * STATE_ flag is its own power of two; hasState tests it and the code changes it with |= and &= ~.
 * Callbacks from the initializer, the SpeechKit module, the phrase spotter and the sound manager
 * all update this same mask. start must therefore run before startRecognition, and recording
 * begins only after the spotter has stopped and the ready sound has finished. The listener is held
 * weakly, so a notification is silently skipped once the listener is gone.
 */
package ru.yandex.dictation.speechkit.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import ru.yandex.dictation.R;
import ru.yandex.dictation.speechkit.DictationVinsModule;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Initializer;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.SpeechKitVinsModule;
import ru.yandex.speechkit.SpeechKitVinsModuleListener;
import ru.yandex.speechkit.VinsClient;
import ru.yandex.speechkit.VinsClientListener;

/**
 * Менеджер голосовой диктовки
 */
public class SpeechKitManager implements InitializerCallbacks, VinsClientListener, SpeechKitVinsModuleListener, PhraseSpotterCallbacks, SoundManagerCallbacks {

    private static final String LOG_TAG = "SpeechKitManager";
    /**
     * Delay in milliseconds between the end of recording and the start of vocalization, used by
     * postDelayed in onFinishRecording.
     */
    private static final long DELAY_BEFORE_PLAYING = 500;

    /**
     * Flags are powers of two so several can be set together, e.g. 1|4 = 5 means the client is
     * ready and recording is running; STATE_NOT_READY is 0, so hasState(STATE_NOT_READY) is always
     * true.
     */
    public static final int STATE_NOT_READY = 0; // Станбартное состояние
    public static final int STATE_VINS_CLIENT_READY = 1; // VINS Client инициализирован и готов к работе
    public static final int STATE_RECORDING_REQUESTED = 2; // Был запрос на запись (старт записи)
    public static final int STATE_RECORDING = 4; // Идет запись звука
    public static final int STATE_WILL_START_PLAYING = 8; // Прекратилась запись и начнется скоро озвучивание
    public static final int STATE_VOCALIZATION_IN_PROGRESS = 16; // Идет озвучивание
    public static final int STATE_STOPPING = 32; // Идет остановка

    private SpeechKitInitializer mSpeechKitInitializer;
    private SpeechKitVinsModule mSpeechKitModule;
    private DictationVinsModule mDictationVinsModule;
    private PhraseSpotterManager mPhraseSpotterManager;
    private SoundManager mSoundManager;

    /**
     * Controls debug logging here and is passed to the initializer.
     */
    private boolean mIsDebugEnabled = true;
    private boolean mIsCorrectionMode;
    private boolean mIsSoundEffectEnabled;
    /**
     * False only for the restart after ERROR_NO_TEXT_TO_SYNTHESIZE, so the listener gets no
     * onStartRecognition for that restart.
     */
    private boolean mNotifyStartRecognition = true;
    /**
     * Set by stopRecognition(boolean), passed on in notifyStopRecognition, then reset to true, so
     * stops that do not go through stopRecognition report true.
     */
    private boolean mShouldChangeState = true;

    private int mState = STATE_NOT_READY;
    private Context mContext;
    private Handler mHandler;

    /**
     * Weak, so this manager does not keep the listener alive.
     */
    private WeakReference<SpeechKitCallbacks> mWeakSpeechKitCallbacks;

    public SpeechKitManager(SpeechKitCallbacks callbacks) {
        mIsCorrectionMode = false;
        // Posted runnables always run on the main thread, whatever thread the SDK callbacks come
        // from.
        mHandler = new Handler(Looper.getMainLooper());
        setSpeechKitCallbacks(callbacks);
    }

    /**
     * True only when every bit of state is set: with mState = 5, hasState(4) is true but
     * hasState(6) is false.
     */
    public boolean hasState(int state) {
        return (mState & state) == state;
    }

    // Фаза 1. Стартуем инициализатор SpeechKit SDK
    public void start(Context context, boolean isSoundEffectEnabled) {
        mContext = context;
        mIsSoundEffectEnabled = isSoundEffectEnabled;
        // A stop() before this start is over.
        mState &= ~STATE_STOPPING;
        // The spotter and sound manager are shared instances whose callbacks are rebound to this
        // manager on each start.
        initSpeechKit(mContext);
        initPhraseSpotter();
        initSoundManager();
    }

    private void initSpeechKit(Context context) {
        mSpeechKitInitializer = new SpeechKitInitializer(this);
        mSpeechKitInitializer.setDebugEnabled(mIsDebugEnabled);
        mSpeechKitInitializer.start(context);
    }

    private void initPhraseSpotter() {
        mPhraseSpotterManager = PhraseSpotterManager.getInstance();
        // From here on, onPhraseSpotterStopped on this manager drives the start of recording.
        mPhraseSpotterManager.setPhraseSpotterCallbacks(this);
    }

    private void initSoundManager() {
        mSoundManager = SoundManager.getInstance();
        mSoundManager.setSoundManagerCallbacks(this);
    }

    /**
     * Clearing the ready bit lets initVinsClient run again when this initialization completes.
     */
    @Override
    public void onSpeechKitInitializerBegin(Initializer initializer) {
        // Отключаем состояние SpeechKit готов.
        mState &= ~STATE_VINS_CLIENT_READY;
    }

    @Override
    public void onSpeechKitInitialized(Initializer initializer) {
        // Фаза 2. SDK готов, надо инициализировать VINS Client
        initVinsClient();
        // When the client was not ready, the listener gets onVinsClientInitialized before
        // onSpeechKitInitialized; otherwise it gets only the latter.
        notifySpeechKitInitialized();
    }

    @Override
    public void onSpeechKitInitializerError(Initializer initializer, Error error) {
        // Отключаем состояние SpeechKit готов.
        mState &= ~STATE_VINS_CLIENT_READY;
        notifyError(error);
    }

    public boolean isSpeechKitInitialized() {
        return ((mSpeechKitInitializer != null) && mSpeechKitInitializer.isSpeechKitInitialized());
    }

    private void initVinsClient() {
        // The guard keeps a repeated initialization from initializing the client again and adding
        // a second SpeechKit module.
        if (!hasState(STATE_VINS_CLIENT_READY)) {
            // Фаза 2.1. Инициализируем VinsClient
            VinsClient.initialize(this, "ru-RU");

            // Фаза 2.2. Создаем модуль для SpeechKit и добавляем его в VinsClient
            mSpeechKitModule = SpeechKitVinsModule.create("ru-RU", "freeform", this);
            VinsClient.addModule(mSpeechKitModule);

            // Фаза 2.3. Инициализация VINS Client завершена.
            mState |= STATE_VINS_CLIENT_READY;
            notifyVinsClientInitialized();
            if (mIsDebugEnabled) {
                Log.d(LOG_TAG, "VinsClient initialized.");
            }
        }
    }

    @Override
    final public void onError(Error error) {
        Log.e(LOG_TAG, "VinsClient initialization error. Error: " + error.getString());
        // Resets the whole mask to 0, so recording and playback flags are dropped as well as
        // readiness.
        mState = STATE_NOT_READY;
        notifyError(error);
    }

    public boolean isVinsClientReady() {
        return hasState(STATE_VINS_CLIENT_READY);
    }

    // Фаза 3. Стартуем распознавание. SpeechKit
    public void startRecognition(boolean isCorrectionMode) {
        // A second call while STATE_RECORDING_REQUESTED is set does nothing. The correction mode
        // is stored here, read when the dictation module is created, and cleared in
        // onStartRecording.
        if (isSpeechKitInitialized() && hasState(STATE_VINS_CLIENT_READY)) {
            // Фаза 3.1. Устанавливаем состояние готов к записи
            if (!hasState(STATE_RECORDING_REQUESTED)) {
                if (mIsDebugEnabled) {
                    Log.d(LOG_TAG, "SpeechKitVinsModule.startRecognition().");
                }
                mState |= STATE_RECORDING_REQUESTED;
                mIsCorrectionMode = isCorrectionMode;
                notifyPrepareRecognition(mIsCorrectionMode);

                // Фаза 3.2. Если сработала остановка сканера речи, то ждем пока она завершится и
                // дальше продолжается запись
                if (!stopSpotter()) {
                    // если не удалось отправить запрос на остановку сканера речи, то стартуем запись сразу.
                    onPhraseSpotterStopped();
                }
                // если удалось остановить сканер, то продолжаем в функции onPhraseSpotterStopped.
            }
        } else {

            // Отключаем состояние состояние готовности к записи речи. Запуск записи уже невозможен.
            mState &= ~STATE_RECORDING_REQUESTED;
            // The request bit is cleared so a later call is not blocked, and the listener gets the
            // not-initialized message.
            notifyError(Error.ERROR_UNKNOWN, R.string.error_sk_not_initialized);
        }
    }

    @Override
    public void onPhraseSpotterStopped() {
        // Если запрошена запись и она еще не идет, то проиграем звук.
        if (hasState(STATE_RECORDING_REQUESTED) && !hasState(STATE_RECORDING)) {
            if (mIsSoundEffectEnabled) {
                // Recording continues in onSoundFinishPlaying when the sound manager reports that
                // mic_ready has ended.
                mSoundManager.play(mContext, R.raw.mic_ready);
            } else {

                // если звуковые эффекты отключены, то сразу начнем запись голоса Фаза 3.1.
                onSoundFinishPlaying();
            }
        }
    }

    @Override
    public void onSoundFinishPlaying() {
        // фаза 3.2. Звуковой эффект закончил проигрываться
        if (hasState(STATE_RECORDING_REQUESTED) && !hasState(STATE_RECORDING)) {
            startSpeechRecognition(true);
        } else if (!hasState(STATE_RECORDING_REQUESTED) && !hasState(STATE_RECORDING)) {
            // Если не требовалось стартовать запись
            startSpotter();
        }
    }

    private void startSpeechRecognition(boolean notifyStartRecognition) {
        mNotifyStartRecognition = notifyStartRecognition;
        // At most one dictation module exists at a time. If the listener is gone it stays null,
        // and recognition still starts without one.
        if (mDictationVinsModule == null) {
            mDictationVinsModule = onCreateDictationVinsModule();
            if (mDictationVinsModule != null) {
                VinsClient.addModule(mDictationVinsModule);
            }
        }
        mSpeechKitModule.startRecognition();
    }

    @Override
    public void onStartRecording(SpeechKitVinsModule module) {
        // Фаза 3. 1 Распознавание началось
        mState |= STATE_RECORDING;
        if (mDictationVinsModule != null) {
            mDictationVinsModule.startListen();
        }
        if (mNotifyStartRecognition) {
            notifyStartRecognition(mIsCorrectionMode);
        }
        // Correction mode applies to one recording only.
        mIsCorrectionMode = false;
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onStartRecording().");
        }
    }

    public void stopRecognition() {
        stopRecognition(false);
    }

    public void stopRecognition(boolean shouldChangeState) {
        if (isSpeechKitInitialized() && hasState(STATE_VINS_CLIENT_READY)) {
            if (mIsDebugEnabled) {
                Log.d(LOG_TAG, "SpeechKitVinsModule.stopRecognition().");
            }
            // Если идет воспроизведение, то отменяем воспроизведение.
            if (hasState(STATE_VOCALIZATION_IN_PROGRESS)) {
                mState &= ~STATE_VOCALIZATION_IN_PROGRESS;
                mSpeechKitModule.cancelVocalization();
            }

            mShouldChangeState = shouldChangeState;
            mSpeechKitModule.stopRecognition();

            // If recording never started, onFinishRecording is called directly so the request is
            // cleared, the listener is told and the spotter can resume.
            if (!hasState(STATE_RECORDING)) {

                // если запись прервали до начала записи звука
                onFinishRecording(mSpeechKitModule);
            }
        }
    }

    @Override
    public void willStartPlaying(SpeechKitVinsModule module) {
        // первая фаза остановки.
        // распознавание завершено и будет начинаться озвучка.
        mState |= STATE_WILL_START_PLAYING;
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.willStartPlaying().");
        }
    }

    @Override
    final public void onFinishRecording(SpeechKitVinsModule module) {
        // вторая фаза остановки.
        // завершается запись речи
        boolean wasRecordingActive = hasState(STATE_RECORDING);
        mState &= ~STATE_RECORDING;

        // Example: mask 1|2|4|8 = 15 becomes 3 here; STATE_RECORDING_REQUESTED stays set and
        // playback is posted 500 ms later.
        if (hasState(STATE_WILL_START_PLAYING)) {

            // если установлен признак, что начинается озвучка,
            // то запустим воспроизведение с задержкой.
            mState &= ~STATE_WILL_START_PLAYING;
            // Removing first leaves at most one pending playback.
            mHandler.removeCallbacks(mStartPlayingRunnable);
            mHandler.postDelayed(mStartPlayingRunnable, DELAY_BEFORE_PLAYING);
        } else {

            // Выключаем состояние подготовки к запуску и режим записи речи.
            mState &= ~STATE_RECORDING_REQUESTED;

            removeDictationVinsModule();
            notifyStopRecognition(mShouldChangeState, wasRecordingActive);
            mShouldChangeState = true;

            // During stop() no mic_off sound plays; onSoundFinishPlaying then finds no request or
            // recording and restarts the spotter.
            if (mIsSoundEffectEnabled && (!hasState(STATE_STOPPING))) {

                // если звуковые эффекты проигрывания датчика разрешены,
                // то сыграем звук выключения датчика.
                mSoundManager.play(mContext, R.raw.mic_off);
            } else {

                // если звуковые эффекты не разрешены, то запустим сканнер речи
                // напрямую.
                onSoundFinishPlaying();
            }
        }
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onFinishRecording().");
        }
    }

    /**
     * Safe to call repeatedly: it stops listening, removes the module from the client and clears
     * the field only when one exists.
     */
    private void removeDictationVinsModule() {
        if (mDictationVinsModule != null) {
            mDictationVinsModule.stopListen();
            VinsClient.removeModule(mDictationVinsModule);
            mDictationVinsModule = null;
        }
    }

    private final Runnable mStartPlayingRunnable = new Runnable() {

        @Override
        public void run() {
            // Readiness is checked again because stop() or an error may have come during the
            // delay.
            if (isSpeechKitInitialized() && hasState(STATE_VINS_CLIENT_READY)) {
                if (!hasState(STATE_VOCALIZATION_IN_PROGRESS)) {
                    Log.d(LOG_TAG, "SpeechKitVinsModule.startPlaying().");
                    mSpeechKitModule.startPlaying();
                }
            }
        }
    };

    @Override
    public void onPhraseSpotterStarted() {

    }

    /**
     * Returns the spotter manager's result; startRecognition treats false from stopSpotter as
     * meaning no onPhraseSpotterStopped will follow and continues itself.
     */
    public boolean startSpotter() {
        return mPhraseSpotterManager.start();
    }

    public boolean stopSpotter() {
        return mPhraseSpotterManager.stop();
    }

    public void stop() {
        // Set before stopRecognition so onFinishRecording skips the mic_off sound; only the next
        // start clears it.
        mState |= STATE_STOPPING;

        stopRecognition();
        stopSpeechKitModule();
    }

    private void stopSpeechKitModule() {
        // Drops every pending runnable, including a delayed playback.
        mHandler.removeCallbacksAndMessages(null);
        if (isSpeechKitInitialized() && hasState(STATE_VINS_CLIENT_READY)) {

            // Если система все еще синтезирует или идет озвучание.
            if (hasState(STATE_VOCALIZATION_IN_PROGRESS)) {
                mSpeechKitModule.cancelVocalization();
                mState &= ~STATE_VOCALIZATION_IN_PROGRESS;
            }
            removeDictationVinsModule();

            // удаляем модуль SpeechKit.
            if (mSpeechKitModule != null) {
                VinsClient.removeModule(mSpeechKitModule);
            }
            // Without its module the client is not ready until the next initialization.
            mState &= ~STATE_VINS_CLIENT_READY;
        }
    }

    public boolean isRecordingActivated() {
        return hasState(STATE_RECORDING_REQUESTED);
    }

    final public void onRecordSoundData(SpeechKitVinsModule module, byte[] data) {
    }

    final public void onUpdatePower(SpeechKitVinsModule module, float power) {
        notifyUpdatePower(power);
    }

    final public void onPartialResults(SpeechKitVinsModule module, Recognition results, boolean endOfUtterance)
    {
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onPartialResults(" + results.toString() + ", " + endOfUtterance + ").");
        }
        // Partial results reach dictation only while a dictation module exists, that is, between
        // startSpeechRecognition and removeDictationVinsModule.
        if (mDictationVinsModule != null) {
            mDictationVinsModule.onPartialResults(results, endOfUtterance);
        }
    }

    public void onSynthesisDone(SpeechKitVinsModule module) {
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onSynthesisDone().");
        }
    }

    final public void onStartPlaying(SpeechKitVinsModule module) {
        // фаза 3. 2. Распознавание закончилось и началось озвучение
        mState |= STATE_VOCALIZATION_IN_PROGRESS;
        // Playback means recording is over even if onFinishRecording has not cleared the bit yet.
        mState &= ~STATE_RECORDING;
        notifyStartPlaying();
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onStartPlaying().");
        }
    }

    final public void onFinishPlaying(SpeechKitVinsModule module) {
        // Завершено воспроизведение SpeechKitVinsModule
        mState &= ~STATE_VOCALIZATION_IN_PROGRESS;
        notifyStopPlaying();
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKitVinsModule.onFinishPlaying().");
        }
    }

    public void onError(SpeechKitVinsModule module, Error error) {
        Log.e(LOG_TAG, "SpeechKitVinsModule error: " + error.getString());
        // Cancellation is ignored, matching notifyError, which never passes ERROR_CANCELED to the
        // listener.
        switch (error) {
            case ERROR_CANCELED:
                // ничего не делаем
                break;
            case ERROR_NO_TEXT_TO_SYNTHESIZE:
                // Нет текста для синтеза: показываем сообщение и стартуем запись.
                mState &= ~STATE_WILL_START_PLAYING;
                mState &= ~STATE_VOCALIZATION_IN_PROGRESS;
                notifyShowMessage(mContext.getText(R.string.no_text_to_read), Toast.LENGTH_LONG);
                // Стартуем распознавание
                startSpeechRecognition(false);
                break;
            default:
                // Any other error clears every activity bit but keeps STATE_VINS_CLIENT_READY and
                // STATE_STOPPING, so a new recognition can start at once.
                mState &= ~STATE_RECORDING;
                mState &= ~STATE_RECORDING_REQUESTED;
                mState &= ~STATE_WILL_START_PLAYING;
                mState &= ~STATE_VOCALIZATION_IN_PROGRESS;
                removeDictationVinsModule();

                startSpotter();
                notifyError(error);
                break;
        }
    }

    public void shouldStartRecognition() {
        // Starts only if the listener agrees; without a listener canStartRecognition is false.
        if (isSpeechKitInitialized() && hasState(STATE_VINS_CLIENT_READY)) {
            if (canStartRecognition()) {
                startRecognition(false);
            }
        }
    }

    private void setSpeechKitCallbacks(SpeechKitCallbacks callbacks) {
        mWeakSpeechKitCallbacks = new WeakReference<SpeechKitCallbacks>(callbacks);
    }

    private SpeechKitCallbacks getSpeechKitCallbacks() {
        return (mWeakSpeechKitCallbacks == null) ? null : mWeakSpeechKitCallbacks.get();
    }

    private void notifySpeechKitInitialized() {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onSpeechKitInitialized();
        }
    }

    private void notifyVinsClientInitialized() {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onVinsClientInitialized();
        }
    }

    private DictationVinsModule onCreateDictationVinsModule() {
        DictationVinsModule dictationVinsModule = null;
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            dictationVinsModule = callbacks.onCreateDictationVinsModule(mIsCorrectionMode);
        }
        return dictationVinsModule;
    }

    private void notifyPrepareRecognition(boolean isCorrectionMode) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onPrepareRecognition(isCorrectionMode);
        }
    }

    private void notifyStartRecognition(boolean isCorrectionMode) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onStartRecognition(isCorrectionMode);
        }
    }

    private void notifyStopRecognition(boolean shouldChangeState, boolean wasRecordingActive) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onStopRecognition(shouldChangeState, wasRecordingActive);
        }
    }

    private void notifyUpdatePower(float power) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onUpdatePower(power);
        }
    }

    private void notifyError(Error error) {
        // The message id comes from ErrorResolver for this error.
        notifyError(error, ErrorResolver.resolveError(error));
    }

    private void notifyError(Error error, int errorMessageId) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            // Cancelled errors never reach the listener.
            if (error != Error.ERROR_CANCELED) {
                callbacks.onError(error, errorMessageId);
            }
        }
    }

    private boolean canStartRecognition() {
        boolean canStartRecognition = false;
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            canStartRecognition = callbacks.canStartRecognition();
        }
        return canStartRecognition;
    }

    private void notifyShowMessage(CharSequence message, int duration) {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onShowMessage(message, duration);
        }
    }

    private void notifyStartPlaying() {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onStartPlaying();
        }
    }

    private void notifyStopPlaying() {
        SpeechKitCallbacks callbacks = getSpeechKitCallbacks();
        if (callbacks != null) {
            callbacks.onStopPlaying();
        }
    }

    /**
     * Set before start it takes effect in initSpeechKit; after start it is also passed to the
     * existing initializer.
     */
    public void setDebugEnabled(boolean isDebugEnabled) {
        mIsDebugEnabled = isDebugEnabled;
        if (mSpeechKitInitializer != null) {
            mSpeechKitInitializer.setDebugEnabled(isDebugEnabled);
        }
    }
}

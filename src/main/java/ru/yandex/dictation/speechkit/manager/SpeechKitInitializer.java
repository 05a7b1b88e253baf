/*
 * Starts SpeechKit initialization and relays the Initializer's begin, done and error events to a
 * weakly held InitializerCallbacks. It also keeps an initialized flag that callers can poll. start
 * configures the SpeechKit singleton with the API key and launches an Initializer with this object
 * as its listener. The flag is set only when onInitializerDone arrives and is cleared on begin and
 * on error.
 */
package ru.yandex.dictation.speechkit.manager;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Initializer;
import ru.yandex.speechkit.InitializerListener;
import ru.yandex.speechkit.SpeechKit;

public class SpeechKitInitializer implements InitializerListener {

    private static final String LOG_TAG = "SpeechKitManager";

    private static final String API_KEY = "YOUR_API_KEY";

    /** Нужно ли выдавать логи */
    private boolean mIsDebugEnabled = false;
    /** Инициализирован ли {@link SpeechKit} */
    private boolean mIsSpeechKitInitialized = false;

    /**
     * {@link InitializerCallbacks} в виде {@link WeakReference} для управления событиями
     * {@link InitializerListener}
     */
    private WeakReference<InitializerCallbacks> mWeakInitializerCallbacks;

    /**
     * The listener is held weakly, so the caller must keep its own reference or notifications are
     * silently dropped. Passing null is accepted and simply disables them.
     */
    public SpeechKitInitializer(final InitializerCallbacks listener) {
        setInitializerCallbacks(listener);
    }

    /**
     * Начать инициализацию SpeechKit.
     * 
     * @param context
     *            Контекст приложения
     */
    public void start(final Context context) {
        // The method returns right after starting the Initializer; the outcome arrives later
        // through the listener methods below.
        SpeechKit.getInstance().configure(context, API_KEY);

        final Initializer initializer = Initializer.create(this);
        initializer.start();
    }

    @Override
    public void onInitializerBegin(final Initializer initializer) {
        // The flag is cleared on begin, so a repeated start reports not initialized until the new
        // run is done.
        mIsSpeechKitInitialized = false;
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKit initialization begin.");
        }

        notifyInitializerBegin(initializer);
    }

    @Override
    public void onInitializerDone(final Initializer initializer) {
        if (mIsDebugEnabled) {
            Log.d(LOG_TAG, "SpeechKit initialization done.");
        }

        mIsSpeechKitInitialized = true;

        notifyInitializerDone(initializer);
    }

    @Override
    public void onError(final Initializer initializer, final ru.yandex.speechkit.Error error) {
        mIsSpeechKitInitialized = false;
        Log.e(LOG_TAG, "SpeechKit initialization error: " + error.getString());

        notifyInitializerError(initializer, error);
    }

    /**
     * Метод определяет, инициализирован ли SpeechKit.
     * 
     * @return Инициализирован
     */
    public boolean isSpeechKitInitialized() {
        return mIsSpeechKitInitialized;
    }

    /**
     * Метод устанавливает {@link InitializerCallbacks}, управляющий событиями
     * {@link InitializerListener}
     * 
     * @param listener
     *            {@link InitializerCallbacks}
     */
    public void setInitializerCallbacks(final InitializerCallbacks listener) {
        // Setting callbacks replaces any earlier ones, and past events are not replayed. Callbacks
        // set after onInitializerDone must therefore read isSpeechKitInitialized instead.
        mWeakInitializerCallbacks = new WeakReference<InitializerCallbacks>(listener);
    }

    private InitializerCallbacks getInitializerCallbacks() {
        // This resolves to null once the referent has been collected, and each notify helper then
        // skips the call.
        final InitializerCallbacks listener =
                mWeakInitializerCallbacks == null ? null : mWeakInitializerCallbacks.get();
        return listener;
    }

    private void notifyInitializerBegin(final Initializer initializer) {
        final InitializerCallbacks listener = getInitializerCallbacks();
        if (listener != null) {
            listener.onSpeechKitInitializerBegin(initializer);
        }
    }

    private void
            notifyInitializerDone(final Initializer initializer) {
        final InitializerCallbacks listener = getInitializerCallbacks();
        if (listener != null) {
            listener.onSpeechKitInitialized(initializer);
        }
    }

    private void notifyInitializerError(final Initializer initializer, final ru.yandex.speechkit.Error error) {
        final InitializerCallbacks listener = getInitializerCallbacks();
        if (listener != null) {
            listener.onSpeechKitInitializerError(initializer, error);
        }
    }

    public void setDebugEnabled(final boolean isDebugEnabled) {
        mIsDebugEnabled = isDebugEnabled;
    }
    
}

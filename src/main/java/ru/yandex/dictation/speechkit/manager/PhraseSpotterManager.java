/*
 * Wraps the SpeechKit PhraseSpotter as a process-wide singleton that listens for phrases and tells
 * a weakly held PhraseSpotterCallbacks when recognition should start. prepare copies the model
 * from assets into the app's files directory. instantiate then initializes PhraseSpotter from that
 * path with this object as listener, and getInstance hands the instance out. start and stop drive
 * the spotter, while the listener callbacks keep the started flag in line with what PhraseSpotter
 * reports.
 */
package ru.yandex.dictation.speechkit.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;

public class PhraseSpotterManager implements PhraseSpotterListener {

    private static final String LOG_TAG = "PhraseSpotterManager";

    public static final String PATH_TO_MODEL = "phrase-spotter";

    /**
     * This is the wait in milliseconds between a spot at index 6 or 7 and shouldStartRecognition;
     * each new spot restarts it.
     */
    private static final long PHRASE_SPOTTED_DELAY = 800;

    private static final int PHRASE_6 = 6;
    private static final int PHRASE_7 = 7;

    private static PhraseSpotterManager sInstance = null;

    /** Инициализирован ли {@link PhraseSpotter} */
    private boolean mIsSpotterInitialized = false;
    /**
     * Only the onPhraseSpotterStarted, Stopped and Error callbacks change this flag, never start
     * or stop, so it follows the state PhraseSpotter reports.
     */
    private boolean mIsStarted = false;

    /**
     * The handler is bound to the main looper, so shouldStartRecognition runs on the main thread
     * whatever thread the spotter calls back on.
     */
    private final Handler mHandler;

    private WeakReference<PhraseSpotterCallbacks> mWeakPhraseSpotterCallbacks;

    /**
     * Скопировать файлы модели спикера из assets во внутреннюю папку приложения,
     * если они ещё не скопированы
     * 
     * @param context {@link Context}
     */
    public static void prepare(final Context context) {
        String modelPath = getSpotterModelPath(context);
        File model = new File(modelPath);

        // The whole folder is copied only when the target directory is absent; an existing
        // directory is left as it is.
        if (!model.exists()) {
            ResourceUtil.copyAssetsFolder(context.getAssets(), PATH_TO_MODEL, modelPath);
        }
    }

    private static String getSpotterModelPath(Context context) {
        return context.getFilesDir().getPath() + File.separator + PATH_TO_MODEL;
    }

    public static void instantiate(final Context context) {
        // Each call replaces the previous instance and runs PhraseSpotter.initialize again with
        // the path that prepare fills.
        sInstance = new PhraseSpotterManager(context);
    }

    public static PhraseSpotterManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You should call instantiate() "
                    + "before getting an instance.");
        }

        return sInstance;
    }

    private PhraseSpotterManager(final Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        String modelPath = getSpotterModelPath(context);
        ru.yandex.speechkit.Error error = PhraseSpotter.initialize(modelPath, this);
        // On failure the instance still exists, but start and stop then return false without
        // calling PhraseSpotter.
        mIsSpotterInitialized = error == ru.yandex.speechkit.Error.ERROR_OK;
        if (!mIsSpotterInitialized) {
            Log.e(LOG_TAG, "PhraseSpotter.initialize(): " + error.toString());
        }
    }

    /**
     * Метод задает {@link PhraseSpotterCallbacks} для определения слов для старта распознавания.
     * 
     * @param phraseSpotterCallbacks
     *            {@link PhraseSpotterCallbacks}
     */
    public void setPhraseSpotterCallbacks(final PhraseSpotterCallbacks phraseSpotterCallbacks) {
        mWeakPhraseSpotterCallbacks = new WeakReference<>(phraseSpotterCallbacks);
    }

    public boolean start() {
        // When no call is made, the result is false if the spotter is not initialized and true if
        // it has already started.
        boolean isSuccess = mIsSpotterInitialized && mIsStarted;
        if (mIsSpotterInitialized && !mIsStarted) {
            ru.yandex.speechkit.Error error = PhraseSpotter.start();
            isSuccess = error == ru.yandex.speechkit.Error.ERROR_OK;
            if (!isSuccess) {
                Log.e(LOG_TAG, "PhraseSpotter.start(): " + error.toString());
            }
        }
        return isSuccess;
    }

    public boolean stop() {
        // The pending trigger is dropped first, so a phrase spotted just before stop never leads
        // to shouldStartRecognition.
        mHandler.removeCallbacksAndMessages(null);

        boolean isSuccess = mIsSpotterInitialized && !mIsStarted;
        if (mIsSpotterInitialized && mIsStarted) {
            ru.yandex.speechkit.Error error = PhraseSpotter.stop();
            isSuccess = error == ru.yandex.speechkit.Error.ERROR_OK;
            if (!isSuccess) {
                Log.e(LOG_TAG, "PhraseSpotter.stop(): " + error.toString());
            }
        }
        return isSuccess;
    }

    @Override
    public void onPhraseSpotterStarted() {
        mIsStarted = true;
        Log.d(LOG_TAG, "PhraseSpotter.onPhraseSpotterStarted()");
        final PhraseSpotterCallbacks callbacks = getPhraseSpotterCallbacks();
        if (callbacks != null) {
            callbacks.onPhraseSpotterStarted();
        }
    }

    @Override
    public void onPhraseSpotterStopped() {
        mIsStarted = false;
        Log.d(LOG_TAG, "PhraseSpotter.onPhraseSpotterStopped()");
        final PhraseSpotterCallbacks callbacks = getPhraseSpotterCallbacks();
        if (callbacks != null) {
            callbacks.onPhraseSpotterStopped();
        }
    }

    @Override
    public void onPhraseSpotted(String phrase, int index) {
        Log.d(LOG_TAG, "PhraseSpotter.onPhraseSpotted(" + phrase + ", " + index + ")");
        // Every spot first cancels a pending trigger, and only indices 6 and 7 post a new one. For
        // example, index 6 at 0 ms and again at 500 ms fires once, at 1300 ms. Another index
        // arriving at 500 ms would cancel the trigger entirely.
        mHandler.removeCallbacks(mPhraseSpottedRunnable);
        switch (index) {
            case PHRASE_6:
            case PHRASE_7:
                mHandler.postDelayed(mPhraseSpottedRunnable, PHRASE_SPOTTED_DELAY);
                break;
        }
    }

    @Override
    public void onPhraseSpotterError(ru.yandex.speechkit.Error error) {
        // The flag is cleared so that a later start calls PhraseSpotter.start again; callbacks are
        // not told of the error.
        mIsStarted = false;
        Log.e(LOG_TAG, "PhraseSpotter.onPhraseSpotterError(): " + error.getString());
    }

    private PhraseSpotterCallbacks getPhraseSpotterCallbacks() {
        // This is null before any callbacks are set and after the referent is garbage collected;
        // each caller then skips notification.
        final PhraseSpotterCallbacks callbacks =
                mWeakPhraseSpotterCallbacks == null ? null : mWeakPhraseSpotterCallbacks.get();
        return callbacks;
    }

    private final Runnable mPhraseSpottedRunnable = new Runnable() {

        @Override
        public void run() {
            final PhraseSpotterCallbacks callbacks = getPhraseSpotterCallbacks();
            if (callbacks != null) {
                callbacks.shouldStartRecognition();
            }
        }
    };
}

/*
 * Wraps a native speech recognizer. create first touches SpeechKit so the native libraries are
 * loaded, then the constructor makes a native listener binding and a recognizer bound to it for
 * the chosen language, model and dictation flag. start, finishRecording, cancel and the getters
 * and setters forward to the native handle. Native code calls the private Internal methods, and
 * each one posts the matching listener callback to the Handler of the creating thread, so the
 * listener runs there in posting order. finalize destroys the recognizer and then the binding, at
 * most once.
 */
package ru.yandex.speechkit;

import android.os.Handler;
import android.util.Log;

public class Recognizer {

    private long native_listenerBinding;
    private long native_recognizer;

    public static Recognizer create(String language, String model, RecognizerListener recognizerListener) {
        // Non-dictation recognizer, created without logging.
        return createInternal(language, model, recognizerListener, false);
    }

    public static Recognizer create(String language, String model, RecognizerListener recognizerListener,
            boolean dictation) {
        // Logs the requested language, model and dictation flag before creating.
        Log.d("SpeechKit", "Recognizer.create(" + language + ", " + model + ", " + dictation + ")");
        return createInternal(language, model, recognizerListener, dictation);
    }

    private static Recognizer createInternal(String language, String model, RecognizerListener recognizerListener,
            boolean dictation) {
        // Loads the native libraries through SpeechKit's static initializer before any native
        // call.
        SpeechKit.getInstance();
        return new Recognizer(language, model, recognizerListener, dictation);
    }

    private Handler handler;
    private RecognizerListener listener;

    /**
     * The boxed dictation flag is unboxed for native_Create; createInternal always passes a
     * primitive, so it is never null here.
     */
    private Recognizer(String language, String model, RecognizerListener recognizerListener, Boolean dictation) {
        listener = recognizerListener;
        // The Handler is tied to the constructing thread's Looper, and every listener callback is
        // delivered on that thread.
        handler = new Handler();
        native_listenerBinding = native_ListenerBindingCreate();
        // The binding must exist first because its handle goes into the recognizer's creation.
        native_recognizer = native_Create(language, model, native_listenerBinding, dictation);
    }

    @Override
    protected void finalize() {
        // handler acts as a flag, so the native recognizer and binding are freed only once.
        if (handler != null) {
            native_Destroy(native_recognizer);
            native_ListenerBindingDestroy(native_listenerBinding);
            handler = null;
            listener = null;
        }
    }

    /**
     * Static and native, so it needs the native libraries already loaded, which happens when
     * SpeechKit is first used, for example through create.
     */
    public static boolean isRecognitionAvailable() {
        return native_isRecognitionAvailable();
    }

    public void start() {
        native_start(native_recognizer);
    }

    public void finishRecording() {
        native_finishRecording(native_recognizer);
    }

    public void cancel() {
        native_cancel(native_recognizer);
    }

    public String getLanguage() {
        return native_getLanguage(native_recognizer);
    }

    public String getModel() {
        return native_getModel(native_recognizer);
    }

    public void setVADEnabled(boolean newVADEnabledValue) {
        native_setVADEnabled(native_recognizer, newVADEnabledValue);
    }

    public boolean getVADEnabled() {
        return native_getVADEnabled(native_recognizer);
    }

    // listener internals: called from JNI
    private void onRecordingBeginInternal() {
        // Native callback: the listener gets this Recognizer on the Handler's thread.
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onRecordingBegin(recognizer);
            }
        });
    }

    private void onSpeechDetectedInternal() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onSpeechDetected(recognizer);
            }
        });
    }

    private void onRecordingDoneInternal() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onRecordingDone(recognizer);
            }
        });
    }

    /**
     * The captured buffer array is passed to the listener as the same object.
     */
    private void onSoundDataRecordedInternal(final byte[] buffer) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onSoundDataRecorded(recognizer, buffer);
            }
        });
    }

    private void onPowerUpdatedInternal(final float power) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onPowerUpdated(recognizer, power);
            }
        });
    }

    /**
     * last is passed through unchanged with the partial results.
     */
    private void onPartialResultsInternal(final Recognition results, final boolean last) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onPartialResults(recognizer, results, last);
            }
        });
    }

    private void onRecognitionDoneInternal(final Recognition results) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onRecognitionDone(recognizer, results);
            }
        });
    }

    private void onErrorInternal(final Error error) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onError(recognizer, error);
            }
        });
    }

    // native

    private native long native_ListenerBindingCreate();

    private native void native_ListenerBindingDestroy(long nativeListenerBinding);

    private native long native_Create(String language, String model, long nativeListenerBinding,
            boolean dictation);

    private native void native_Destroy(long nativeRecognizer);

    private static native boolean native_isRecognitionAvailable();

    private native void native_start(long nativeRecognizer);

    private native void native_finishRecording(long nativeRecognizer);

    private native void native_cancel(long nativeRecognizer);

    private native String native_getLanguage(long nativeRecognizer);

    private native String native_getModel(long nativeRecognizer);

    private native void native_setVADEnabled(long nativeRecognizer, boolean vadEnabled);

    private native boolean native_getVADEnabled(long nativeRecognizer);

    /**
     * Carries the Recognizer so each posted runnable can pass it to the listener.
     */
    private abstract class MyRunnable implements Runnable {
        protected Recognizer recognizer;

        public MyRunnable(Recognizer aRecognizer) {
            recognizer = aRecognizer;
        }
    }

    /**
     * Language code strings that can be passed to create.
     */
    public abstract class Language {
        public static final String russian = "ru-RU";
        public static final String turkish = "tr-TR";
        public static final String urkainian = "ua-UA";
    }

    /**
     * Model name strings that can be passed to create.
     */
    public abstract class Model {
        public static final String general = "general";
        public static final String freeform = "freeform";
        public static final String maps = "maps";
        public static final String music = "music";
    }
}

/*
 * Wraps a native VINS module and its native listener, both held as long ids, and forwards each
 * public call to a native method keyed by the module id. The constructor creates the native
 * listener first and hands its id to the native module, and finalize destroys both. Notifications
 * go through the private internal methods, and each posts a MyRunnable to handler.
 * SpeechKitVinsModuleListener is therefore called on the thread whose Looper the handler was bound
 * to at construction, in the order the notifications were posted.
 */
package ru.yandex.speechkit;

import android.os.Handler;
import android.util.Log;

/**
 * A VINS module backed by the native SpeechKit implementation.
 */
public class SpeechKitVinsModule implements VinsModule {
    private static final String TAG = "SpeechKitVinsModule";

    /**
     * The no-argument Handler constructor binds it to the constructing thread's Looper, and it
     * throws on a thread that has none.
     */
    Handler handler;
    /**
     * Every native call except the listener create and destroy pair takes this id.
     */
    long nativeModuleId;
    long nativeListenerId;
    /**
     * Each posted runnable reads this field when it runs, not when it is posted.
     */
    SpeechKitVinsModuleListener listener;

    /**
     * Posts instead of calling directly, so the listener runs on the handler's thread whatever
     * thread this method is entered on.
     */
    private void internalOnStartRecording() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onStartRecording(module);
            }
        });
    }

    private void internalOnFinishRecording() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onFinishRecording(module);
            }
        });
    }

    /**
     * The same array reaches the listener without being copied here, so changes made to it before
     * the runnable runs are what the listener sees.
     */
    private void internalOnRecordSoundData(final byte[] data) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onRecordSoundData(module, data);
            }
        });
    }

    private void internalOnUpdatePower(final float level) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onUpdatePower(module, level);
            }
        });
    }

    /**
     * Both values are captured as finals and delivered together in a single post, so the listener
     * never sees one without the other.
     */
    private void internalOnPartialResults(final Recognition results, final boolean endOfUtterance) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onPartialResults(module, results, endOfUtterance);
            }
        });
    }

    private void internalWillStartPlaying() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.willStartPlaying(module);
            }
        });
    }

    private void internalOnSynthesisDone() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onSynthesisDone(module);
            }
        });
    }

    private void internalOnStartPlaying() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onStartPlaying(module);
            }
        });
    }

    private void internalOnFinishPlaying() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onFinishPlaying(module);
            }
        });
    }

    private void internalOnError(final Error error) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onError(module, error);
            }
        });
    }

    public static SpeechKitVinsModule create(String language, String model, SpeechKitVinsModuleListener listener) {
        return new SpeechKitVinsModule(language, model, listener);
    }

    public SpeechKitVinsModule(String language, String model, SpeechKitVinsModuleListener listener) {
        // The returned instance is discarded: the call is made only for its effect, and it comes
        // before any native call in this class.
        SpeechKit.getInstance();

        handler = new Handler();

        this.listener = listener;
        // The listener must exist first, because its id is an argument to createNativeModule on
        // the next line.
        this.nativeListenerId = createNativeListener();
        this.nativeModuleId = createNativeModule(language, model, nativeListenerId);
    }

    @Override
    public String getName() {
        return nativeGetName(nativeModuleId);
    }

    @Override
    public String getVersion() {
        return nativeGetVersion(nativeModuleId);
    }

    @Override
    public boolean isSequential() {
        return nativeIsSequential(nativeModuleId);
    }

    @Override
    public void onDataNeed() {
        nativeOnDataNeed(nativeModuleId);
    }

    @Override
    public void onCommand(String command, String data) {
        nativeOnCommand(nativeModuleId, command, data);
    }

    public void startRecognition() {
        nativeStartRecognition(nativeModuleId);
    }

    public void stopRecognition() {
        nativeStopRecognition(nativeModuleId);
    }

    public void startPlaying() {
        Log.v(TAG, "startPlaying()");
        nativeStartPlaying(nativeModuleId);
    }

    public void cancelVocalization() {
        nativeCancelVocalization(nativeModuleId);
    }

    @Override
    protected void finalize() {
        // Frees the objects in reverse order of creation, so the module, which was given the
        // listener id, goes before the listener.
        destroyNativeModule(nativeModuleId);
        destroyNativeListener(nativeListenerId);
    }

    /**
     * Carries the module into the anonymous run bodies, which pass it as the first argument of
     * every listener call.
     */
    private abstract class MyRunnable implements Runnable {
        protected SpeechKitVinsModule module;
        public MyRunnable(SpeechKitVinsModule module) { this.module = module; }
    }

    private native long createNativeModule(String language, String model, long nativeListenerId);

    private native void destroyNativeModule(long nativeModuleId);

    private native long createNativeListener();

    private native void destroyNativeListener(long nativeListenerId);

    private native String nativeGetName(long nativeModuleId);

    private native String nativeGetVersion(long nativeModuleId);

    private native boolean nativeIsSequential(long nativeModuleId);

    private native void nativeOnDataNeed(long nativeModuleId);

    private native void nativeOnCommand(long nativeModuleId, String command, String data);

    private native void nativeStartRecognition(long nativeModuleId);

    private native void nativeStopRecognition(long nativeModuleId);

    private native void nativeStartPlaying(long nativeModuleId);

    private native void nativeCancelVocalization(long nativeModuleId);
};

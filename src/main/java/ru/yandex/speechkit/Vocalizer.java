/*
 * Wraps one native vocalizer, held as a long handle, for a given language and text.
 * createVocalizer builds it, start, cancel and play forward to native calls, and release frees it.
 * Native events arrive through the public Internal methods, which post to handler so the
 * VocalizerListener runs on the thread that created the vocalizer. An error is posted first to the
 * listener and then to release.
 */
package ru.yandex.speechkit;

import android.os.Handler;

public class Vocalizer {

    /**
     * Zero means there is no native object: both before native_Create returns and after release.
     */
    private long native_Vocalizer = 0;

    private VocalizerListener listener = null;

    /**
     * It is created along with the instance inside createVocalizer, so it binds to the calling
     * thread's Looper, which that thread must have.
     */
    private Handler handler = new Handler();

    private Vocalizer() {
    }

    public static Vocalizer createVocalizer(String language, String text, boolean autoPlay) {
        SpeechKit.getInstance();

        Vocalizer vocalizer = new Vocalizer();

        // The Java object itself is passed to native_Create along with language, text and
        // autoPlay.
        vocalizer.native_Vocalizer = native_Create(vocalizer, language, text, autoPlay);

        return vocalizer;
    }

    /**
     * It can be set after creation, because posted callbacks read listener only when they run.
     */
    public void setListener(VocalizerListener listener) {
        this.listener = listener;
    }

    public void start() {
        native_Start(native_Vocalizer);
    }

    public void cancel() {
        native_Cancel(native_Vocalizer);
    }

    public void play() {
        native_Play(native_Vocalizer);
    }

    public void release() {
        // Native resources are freed only here, or after an error. Nothing frees them on garbage
        // collection. The handle is cleared, so a second release frees nothing.
        if (native_Vocalizer != 0) {
            native_Release(native_Vocalizer);
            native_Vocalizer = 0;
        }
    }


    public static String getVersion() {
        return SpeechKit.getVersion();
    }


    public void onSynthesisBeginInternal() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onSynthesisBegin(vocalizer);
            }
        });
    }

    public void onSynthesisDoneInternal(final Synthesis synthesis) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onSynthesisDone(vocalizer, synthesis);
            }
        });
    }

    public void onPlayingBeginInternal() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onPlayingBegin(vocalizer);
            }
        });
    }

    /**
     * id and timeMS are captured as finals and passed unchanged to onMarker.
     */
    public void onMarkerInternal(final String id, final long timeMS) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onMarker(vocalizer, id, timeMS);
            }
        });
    }

    public void onPlayingDoneInternal() {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onPlayingDone(vocalizer);
            }
        });
    }

    public void onVocalizerErrorInternal(final Error error) {
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                listener.onVocalizerError(vocalizer, error);
            }
        });
        // Posted after the error notification, and a handler runs its posts in order. The listener
        // therefore sees the error while the handle is still set, and release then clears it.
        handler.post(new MyRunnable(this) {
            @Override
            public void run() {
                release();
            }
        });
    }

    /**
     * Gives each anonymous callback the vocalizer to pass as the listener's first argument.
     */
    private abstract class MyRunnable implements Runnable
    {
        protected Vocalizer vocalizer;
        public MyRunnable(Vocalizer vocalizer) { this.vocalizer = vocalizer; }
    }


    // native JNI

    private static native long native_Create(Vocalizer vocalizer, String language, String text, boolean autoPlay);
    private static native void native_Start(long native_Vocalizer);
    private static native void native_Cancel(long native_Vocalizer);
    private static native void native_Play(long native_Vocalizer);
    private static native void native_Release(long native_Vocalizer);
};

package ru.yandex.speechkit;

import android.os.Handler;

/**
 * Wraps the engine's VINS client: it sends the modules' data with each utterance to the VINS
 * server and hands the server's commands to the modules. Errors are reposted to the thread that
 * called initialize.
 */
public class VinsClient {

    private static Handler handler = null;
    private static VinsClientListener listener = null;

    private VinsClient() {
    }

    public static Error initialize(VinsClientListener vinsClientListener, String language) {
        // Touching SpeechKit loads the native libraries before any native call here.
        SpeechKit.getInstance();
        handler = new Handler();
        listener = vinsClientListener;
        return native_initialize(language);
    }

    public static Error addModule(VinsModule module) {
        return native_addModule(module);
    }

    public static Error removeModule(VinsModule module) {
        return native_removeModule(module);
    }

    public static Error sendData(VinsModule module, String data) {
        return native_sendData(module, data);
    }

    public static Error commandExecuted(VinsModule module) {
        return native_commandExecuted(module);
    }

    // Listener internals: called from JNI
    private static void onErrorInternal(final Error error) {
        handler.post(new Runnable() {
            public void run() {
                listener.onError(error);
            }
        });
    }

    // native
    private static native Error native_initialize(String language);
    private static native Error native_addModule(VinsModule module);
    private static native Error native_removeModule(VinsModule module);
    private static native Error native_sendData(VinsModule module, String data);
    private static native Error native_commandExecuted(VinsModule module);
}

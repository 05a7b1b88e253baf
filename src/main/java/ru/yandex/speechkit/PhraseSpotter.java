/*
 * Exposes a native phrase spotter through static methods. initialize stores a Handler and a
 * listener in static fields and passes the config to native code, and start, stop and uninitialize
 * return the native Error. Native callbacks post each listener call to the Handler's thread. Only
 * one listener exists per process; calling initialize again replaces it.
 */
package ru.yandex.speechkit;

import android.os.Handler;

public class PhraseSpotter
{
    private static Handler      handler = null;
    private static PhraseSpotterListener listener = null;
    
    public static Error initialize(String config, PhraseSpotterListener phraseSpotterListener) {
        // A null config or listener returns ERROR_NOT_AVAILABLE without touching native code or
        // the stored fields.
        if (config == null || phraseSpotterListener == null)
        {
            return Error.ERROR_NOT_AVAILABLE;
        }
        // Callbacks will run on the thread that calls initialize, which needs a Looper.
        handler = new Handler();
        listener = phraseSpotterListener;
        return native_initialize(config);
    }
    
    /**
     * The static handler and listener are kept after uninitialize.
     */
    public static Error uninitialize()
    {
    	return native_uninitialize();
    }

    public static Error start()
    {
    	return native_start();
    }

    public static Error stop()
    {
    	return native_stop();
    }

    //Listener internals: called from JNI
    private static void onPhraseSpottedInternal(final String phrase, final int phraseId)
    {
        // The phrase and id are captured as finals and delivered on the Handler's thread.
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onPhraseSpotted(phrase, phraseId);
            }
        });
    }
    
    private static void onPhraseSpotterStartedInternal()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onPhraseSpotterStarted();
            }
        });
    }
    
    private static void onPhraseSpotterStoppedInternal()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onPhraseSpotterStopped();
            }
        });
    }
    
    private static void onPhraseSpotterErrorInternal(final Error error)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onPhraseSpotterError(error);
            }
        });
    }
    
	// native
    static private native Error native_initialize(String config);
    static private native Error native_uninitialize();
    static private native Error native_start();
    static private native Error native_stop();
}

package ru.yandex.speechkit;

import android.content.Context;

import ru.yandex.speechkit.internal.LocationProviderInternal;

/**
 * Process-wide singleton. Its static block is what loads the native code, which is why Recognizer
 * and Initializer call getInstance before any native call.
 */
public class SpeechKit {
    /*
     * Loads the native libraries when the class is first used.
     */
    static {
        // The C++ runtime is loaded before the JNI library that links against it, because older
        // Android loaders do not resolve app-private dependencies on their own.
        System.loadLibrary("gnustl_shared");
        // The version in the library name matches the string getVersion returns; change both
        // together.
        System.loadLibrary("YandexSpeechKitJni.2.2.0");
    }

    public static String getVersion() {
        return "2.2.0";
    }

    static final String TAG = "SpeechKit";
    private static SpeechKit theInstance = null;

    /**
     * If an instance of SpeechKit already exists, returns it. Otherwise, creates a new instance, and returns
     * this new instance.
     * 
     * @return The singleton instance of SpeechKit
     */
    public static SpeechKit getInstance() {
        // The instance is created lazily on the first call and reused after that.
        if (theInstance == null) {
            theInstance = new SpeechKit();
        }
        return theInstance;
    }

    /**
     * Sets up SpeechKit with your API key.
     * 
     * @param apiKey
     *            Your API key
     */
    public void configure(Context context, String apiKey) {
        native_configure(context, apiKey);
    }

    /**
     * Sets up SpeechKit with your API key and registers the LocationProvider.
     * 
     * @param apiKey
     *            Your API key
     * @param locationProvider
     *            LocationProvider object
     */
    public void configure(Context context, String apiKey, LocationProvider locationProvider) {
        // The provider is registered before native_configure, so it is already in place when
        // native configuration runs.
        LocationProviderInternal.setLocationProvider(locationProvider);
        native_configure(context, apiKey);
    }

    /**
     * Sets the value of a SpeechKit parameter.
     * 
     * @param key
     *            The key identifying the parameter to set
     * @param value
     *            The value of the parameter to be set
     */
    public void setParameter(String key, String value) {
        native_setParameter(key, value);
    }

    /**
     * Returns the current value of a SpeechKit parameter.
     * 
     * @param key
     *            The key identifying the parameter whose value will be returned
     * @return A string containing the parameter's value
     */
    public String getParameter(String key) {
        return native_getParameter(key);
    }

    private SpeechKit() {
    }

    // native

    private native long native_setParameter(String key, String value);

    private native String native_getParameter(String key);

    private native void native_configure(Context context, String apiKey);

    private static native String native_getVersion();

    /**
     * Key strings for setParameter and getParameter. By their names, the nested classes hold
     * values for the serviceName, sessionMode and soundFormat keys.
     */
    public abstract class Parameters {
        public static final String lowerConfidence = "lowerconfidence";
        public static final String upperConfidence = "upperconfidence";
        public static final String winnerConfidence = "winnerleadconfidence";
        public static final String newEnergyWeight = "newenergyweight";
        public static final String enablePunctuation = "enablepunctuation";

        // cache
        public static final String soundCacheLength = "soundcachelength";

        public static final String requestTimeout = "requesttimeout";
        public static final String reconnectTriesCount = "reconnecttriescount";
        public static final String inactiveTimeout = "inactivetimeout";
        public static final String url = "url";
        public static final String waitForConnection = "waitforconnection";
        public static final String encodingQuality = "encodingquality";
        public static final String uuid = "uuid";

        // audio capture/preprocessing settings
        public static final String bufferCaptureTimeout = "buffercapturetimeout";
        public static final String vadSettings = "vad";
        public static final String soundFormat = "soundformat";

        public static final String serviceName = "servicename";
        public static final String sessionMode = "sessionmode";
        public static final String sampleRate = "samplerate";
        public static final String settionId = "sessionid";

        public abstract class ServiceNames {
            public static final String asrDictation = "asr_dictation";
        }

        public abstract class SessionModes {
            public static final String general = "general";
            public static final String voiceRecognition = "voice_recognition";
        }

        public abstract class SoundFormats {
            public static final String speex = "speex";
            public static final String pcm = "pcm";
            public static final String pcmIfWifi = "pcm_if_wifi";
        }
    }
}

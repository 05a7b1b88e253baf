/*
 * Core of the speech engine stand-in (the SDK's native library can't be had): the table of
 * "native" handles that the wrappers hold, the engine's parameters, and the recordings it makes
 * through the project's SoundRecorderHelper (whose AudioRecord Robolectric provides). The
 * shadows in this package are the engine's native methods; they call the wrappers' ...Internal
 * methods back as the engine would.
 */
package host.engine;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {

    /** What a recording hands its audio to. */
    interface AudioConsumer {
        void onRecordingStarted();

        /** A buffer that the recorder of that handle recorded. */
        void onBuffer(long recorder, ByteBuffer buffer);

        void onRecordingStopped();

        void onRecordingError(int code);
    }

    static final int SAMPLE_RATE = 16000;
    /** Milliseconds of audio in each recorded buffer. */
    static final int BUFFER_MS = 50;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final AtomicLong generation = new AtomicLong();

    /** The engine's current run; a reset starts a new one. */
    static long generation() {
        return generation.get();
    }

    /**
     * Whether work started in that run may still call back: after a reset, the threads of the
     * run before stay silent (Robolectric's main looper outlives the test that they belong to).
     */
    static boolean isCurrent(long run) {
        return generation.get() == run;
    }
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final Map<String, String> parameters = new HashMap<>();

    private Engine() {}

    static long register(Object object) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    static void release(long handle) {
        handles.remove(handle);
    }

    static synchronized void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    static synchronized String getParameter(String key) {
        return parameters.get(key);
    }

    /** The recording mode that the sessionmode parameter asks for ("general" by default). */
    static String sessionMode() {
        String mode = getParameter("sessionmode");
        return mode == null ? "general" : mode;
    }

    private static final List<String> log = new ArrayList<>();
    private static volatile Context context;

    /** Notes what the engine did, for its log (what Tester.call hands on). */
    static synchronized void log(String line) {
        log.add(line);
    }

    static synchronized String logText() {
        return String.join("\n", log);
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    static Context context() {
        return context;
    }

    /** Starts recording into consumer; returns the recorder's handle for stopRecording. */
    static long startRecording(String sessionMode, AudioConsumer consumer) {
        long handle = register(consumer);
        Object recorder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Engine.class.getClassLoader(), "ru.yandex.speechkit.internal.SoundRecorderHelper"),
                ClassParameter.from(String.class, sessionMode),
                ClassParameter.from(int.class, SAMPLE_RATE),
                ClassParameter.from(int.class, BUFFER_MS),
                ClassParameter.from(long.class, handle));
        recorders.put(handle, recorder);
        synchronized (Engine.class) {
            live.add(handle);
        }
        ReflectionHelpers.callInstanceMethod(recorder, "start");
        return handle;
    }

    /**
     * The recordings in the order they started. As Android's audio capture does, the microphone
     * goes to the one started last; the others hear nothing.
     */
    private static final LinkedHashSet<Long> live = new LinkedHashSet<>();

    static synchronized boolean hasMicrophone(long recorder) {
        Long newest = null;
        for (Long handle : live) {
            newest = handle;
        }
        return newest != null && newest == recorder;
    }

    private static final Map<Long, Object> recorders = new ConcurrentHashMap<>();

    static void stopRecording(long handle) {
        synchronized (Engine.class) {
            live.remove(handle);
        }
        Object recorder = recorders.remove(handle);
        if (recorder != null) {
            ReflectionHelpers.callInstanceMethod(recorder, "stop");
        }
    }

    static AudioConsumer consumer(long recorderHandle) {
        Object consumer = handles.get(recorderHandle);
        return consumer instanceof AudioConsumer ? (AudioConsumer) consumer : null;
    }

    /**
     * Starts the engine afresh, as a new process would load it: Robolectric keeps static state
     * from test to test (and resets custom shadows' state only for its own shadows).
     */
    public static void reset() {
        generation.incrementAndGet();
        ShadowPhraseSpotter.reset();
        ShadowInitializer.reset();
        Vins.reset();
        synchronized (Engine.class) {
            for (Object recorder : recorders.values()) {
                ReflectionHelpers.callInstanceMethod(recorder, "stop");
            }
            recorders.clear();
            live.clear();
            handles.clear();
            parameters.clear();
            log.clear();
            context = null;
        }
        Microphone.reset();
    }

}

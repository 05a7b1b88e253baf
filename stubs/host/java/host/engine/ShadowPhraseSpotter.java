/*
 * Speech engine stand-in: PhraseSpotter's native methods. The model is the folder handed to
 * initialize, holding phrases.txt: one "index<TAB>phrase" per line. While started, the spotter
 * records and matches each utterance it hears against the phrases (case and surrounding spaces
 * aside), reporting the phrase and its index; other utterances are ignored.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.PhraseSpotter;

/**
 * Robolectric shadow of PhraseSpotter's static native methods, with the loaded phrases and the one
 * recording handle as static state. native_start refuses to start without a loaded model or while
 * already recording. Each buffer asks Microphone for the next utterance, and only an exact
 * normalized match of the best hypothesis calls onPhraseSpottedInternal back.
 */
@Implements(value = PhraseSpotter.class, isInAndroidSdk = false)
public class ShadowPhraseSpotter {

    static final String MODEL_FILE = "phrases.txt";

    private static Map<String, Integer> phrases;
    private static long recording = -1;

    @Implementation
    protected static Error native_initialize(String config) {
        File model = new File(config, MODEL_FILE);
        try {
            Map<String, Integer> loaded = new LinkedHashMap<>();
            for (String line : Files.readAllLines(model.toPath(), StandardCharsets.UTF_8)) {
                // A line without a tab is skipped, and a duplicate phrase keeps the later index. A
                // non-numeric index fails the whole load with ERROR_NOT_AVAILABLE.
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) {
                    loaded.put(normalize(parts[1]), Integer.parseInt(parts[0].trim()));
                }
            }
            phrases = loaded;
            return Error.ERROR_OK;
        } catch (IOException | NumberFormatException e) {
            phrases = null;
            return Error.ERROR_NOT_AVAILABLE;
        }
    }

    @Implementation
    protected static synchronized Error native_uninitialize() {
        native_stop();
        phrases = null;
        return Error.ERROR_OK;
    }

    @Implementation
    protected static synchronized Error native_start() {
        if (phrases == null) {
            return Error.ERROR_NOT_AVAILABLE;
        }
        if (recording != -1) {
            return Error.ERROR_BUSY;
        }
        recording = Engine.startRecording("general", new Engine.AudioConsumer() {
            @Override
            public void onRecordingStarted() {
                callback("onPhraseSpotterStartedInternal");
            }

            @Override
            public void onBuffer(long recorder, ByteBuffer buffer) {
                Microphone.Utterance utterance = Microphone.take(recorder);
                if (utterance != null) {
                    try {
                        spot(utterance);
                    } finally {
                        Microphone.done();
                    }
                }
            }

            @Override
            public void onRecordingStopped() {
                callback("onPhraseSpotterStoppedInternal");
            }

            @Override
            public void onRecordingError(int code) {
                synchronized (ShadowPhraseSpotter.class) {
                    recording = -1;
                }
                ReflectionHelpers.callStaticMethod(PhraseSpotter.class, "onPhraseSpotterErrorInternal",
                        ClassParameter.from(Error.class, Error.ERROR_AUDIO));
            }
        });
        return Error.ERROR_OK;
    }

    @Implementation
    protected static synchronized Error native_stop() {
        if (recording != -1) {
            Engine.stopRecording(recording);
            recording = -1;
        }
        return Error.ERROR_OK;
    }

    private static void spot(Microphone.Utterance utterance) {
        Map<String, Integer> model = phrases;
        if (model == null || utterance.isSilence()) {
            return;
        }
        String heard = normalize(utterance.hypotheses[0]);
        Integer index = model.get(heard);
        if (index != null) {
            ReflectionHelpers.callStaticMethod(PhraseSpotter.class, "onPhraseSpottedInternal",
                    ClassParameter.from(String.class, heard), ClassParameter.from(int.class, index));
        }
    }

    private static void callback(String method) {
        ReflectionHelpers.callStaticMethod(PhraseSpotter.class, method);
    }

    private static String normalize(String phrase) {
        return phrase.trim().toLowerCase(Locale.ROOT);
    }

    static synchronized void reset() {
        phrases = null;
        recording = -1;
    }
}

/*
 * Speech engine stand-in: speech synthesis. A text becomes silent 16-bit mono PCM, WORD_MS
 * milliseconds a word, with a marker at the start of each word (named by the word).
 */
package host.engine;

import ru.yandex.speechkit.Marker;
import ru.yandex.speechkit.Synthesis;

final class Synthesizer {

    static final int SAMPLE_RATE = 16000;
    static final int WORD_MS = 300;
    private static final int BYTES_PER_SAMPLE = 2;

    private Synthesizer() {}

    static String[] words(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    static Synthesis synthesize(String text) {
        String[] words = words(text);
        int samplesPerWord = SAMPLE_RATE * WORD_MS / 1000;
        Marker[] markers = new Marker[words.length];
        for (int i = 0; i < words.length; i++) {
            markers[i] = new Marker(words[i], "", 0, WORD_MS, i * samplesPerWord * BYTES_PER_SAMPLE);
        }
        int samples = samplesPerWord * words.length;
        return new Synthesis(new Synthesis.Audio(new byte[samples * BYTES_PER_SAMPLE],
                new Synthesis.SoundInfo(samples, SAMPLE_RATE)), markers);
    }

    /** The playing time of a position in the audio. */
    static long millisAt(int bytePosition) {
        return 1000L * bytePosition / BYTES_PER_SAMPLE / SAMPLE_RATE;
    }
}

/*
 * Speech engine stand-in: what the engine does with the audio of one listening session
 * (Recognizer, or the VINS speech module). It records through the project's SoundRecorderHelper
 * and takes each utterance said to the stand-in Microphone: speech is detected, the power follows
 * the words, partial results grow word by word (a word behind), and the utterance ends with all
 * its hypotheses.
 * An utterance of silence is no speech.
 */
package host.engine;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.RecognitionWord;

abstract class Hearing implements Engine.AudioConsumer {

    private volatile long recorder = -1;
    private volatile boolean stopping;
    private final long run = Engine.generation();

    /** Starts recording; onRecordingStarted follows once the microphone is open. */
    synchronized void start(String sessionMode) {
        if (recorder == -1) {
            stopping = false;
            recorder = Engine.startRecording(sessionMode, this);
        }
    }

    /** Stops recording; onRecordingStopped follows. */
    synchronized void stop() {
        if (recorder != -1) {
            stopping = true;
            Engine.stopRecording(recorder);
            recorder = -1;
        }
    }

    @Override
    public void onBuffer(long recorder, ByteBuffer buffer) {
        if (stopping || !Engine.isCurrent(run)) {
            return;
        }
        Microphone.Utterance utterance = Microphone.take(recorder);
        if (utterance == null) {
            return;
        }
        try {
            if (utterance.isSilence()) {
                onNoSpeech();
            } else {
                hear(utterance.hypotheses);
            }
        } finally {
            Microphone.done();
        }
    }

    private void hear(String[] said) {
        onSpeechDetected();
        String[] words = said[0].trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            onPower(Math.min(1f, 0.2f + words[i].length() / 10f));
            // As a recognizer's, the partial results lag a word behind: the last word comes with
            // the end of the utterance.
            if (i > 0) {
                onPartialResults(recognition(String.join(" ", Arrays.copyOfRange(words, 0, i))), false);
            }
        }
        onPower(0f);
        String[] hypotheses = new String[said.length];
        for (int i = 0; i < said.length; i++) {
            hypotheses[i] = said[i].trim();
        }
        onUtterance(recognition(hypotheses));
    }

    static Recognition recognition(String... texts) {
        RecognitionHypothesis[] hypotheses = new RecognitionHypothesis[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String[] words = texts[i].isEmpty() ? new String[0] : texts[i].split("\\s+");
            RecognitionWord[] recognized = new RecognitionWord[words.length];
            for (int j = 0; j < words.length; j++) {
                recognized[j] = new RecognitionWord(words[j], 1f - 0.1f * i);
            }
            hypotheses[i] = new RecognitionHypothesis(recognized, texts[i], 1f - 0.1f * i);
        }
        return new Recognition(hypotheses);
    }

    abstract void onSpeechDetected();

    abstract void onPower(float power);

    abstract void onPartialResults(Recognition recognition, boolean endOfUtterance);

    /** The whole utterance was heard. */
    abstract void onUtterance(Recognition recognition);

    /** Nothing was said. */
    abstract void onNoSpeech();

    @Override
    public void onRecordingError(int code) {
        recorder = -1;
        onError(Error.ERROR_AUDIO);
    }

    abstract void onError(Error error);
}

/*
 * Stand-in microphone of the speech engine stand-in. Whoever runs the app (a test, the start)
 * says what the user says as text: say("words") is one utterance, say("a", "b") one utterance
 * heard two ways (two hypotheses, best first), silence() an utterance in which nothing is said.
 * The engine takes utterances in order while it is listening (phrase spotter, recognizer or
 * VINS module), through the audio buffers that the project's SoundRecorderHelper records.
 */
package host.engine;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Microphone {

    /** What was said in one utterance: hypotheses, best first; none for silence. */
    static final class Utterance {
        final String[] hypotheses;

        Utterance(String[] hypotheses) {
            this.hypotheses = hypotheses;
        }

        boolean isSilence() {
            return hypotheses.length == 0;
        }
    }

    private static final Deque<Utterance> queue = new ArrayDeque<>();
    private static int inProgress;

    private Microphone() {}

    public static synchronized void say(String... hypotheses) {
        if (hypotheses.length == 0) {
            throw new IllegalArgumentException("say what? use silence() for nothing");
        }
        queue.add(new Utterance(hypotheses.clone()));
        Microphone.class.notifyAll();
    }

    public static synchronized void silence() {
        queue.add(new Utterance(new String[0]));
        Microphone.class.notifyAll();
    }

    /**
     * The next utterance for that recording, or null when nothing is being said or another
     * recording has the microphone; done() must follow a non-null.
     */
    static synchronized Utterance take(long recorder) {
        if (!Engine.hasMicrophone(recorder)) {
            return null;
        }
        Utterance utterance = queue.poll();
        if (utterance != null) {
            inProgress++;
        }
        return utterance;
    }

    /** The engine has finished with an utterance it took. */
    static synchronized void done() {
        inProgress--;
        Microphone.class.notifyAll();
    }

    /** Waits until the engine has taken and handled all that was said; false on time out. */
    public static synchronized boolean awaitHeard(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!queue.isEmpty() || inProgress > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            Microphone.class.wait(left);
        }
        return true;
    }

    static synchronized void reset() {
        queue.clear();
        inProgress = 0;
    }
}

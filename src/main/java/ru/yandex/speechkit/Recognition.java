package ru.yandex.speechkit;

/**
 * The result of a recognition: its hypotheses, best first.
 */
public class Recognition {
    private final RecognitionHypothesis[] hypotheses;

    public Recognition(RecognitionHypothesis[] hypotheses) {
        this.hypotheses = hypotheses;
    }

    public RecognitionHypothesis[] getHypotheses() {
        return hypotheses;
    }

    /** The normalized text of the first hypothesis, or "" when there is none. */
    public String getBestResultText() {
        return hypotheses.length == 0 ? "" : hypotheses[0].getNormalized();
    }
}

/*
 * Holds an immutable pair of a word and its confidence. toString returns only the text, so
 * printing or joining words gives the plain recognised text.
 */
package ru.yandex.speechkit;

/**
 * One recognised word with its confidence.
 */
public class RecognitionWord {
    private final String text;
    private final float confidence;

    public RecognitionWord(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return text;
    }
}

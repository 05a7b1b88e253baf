/*
 * Callback a question fires whenever one of its answers changes.
 */
package ru.yandex.dictation.fragment.feedback;

public interface FeedbackChangeListener {
    void onFeedbackChanged();
}

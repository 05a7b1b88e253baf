/*
 * Persists feedback answers in the background by serialising the Feedback object to JSON and
 * storing it in Preferences, where FeedbackQuestionLoader later reads it back.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.feedback.Feedback;

/**
 * Лоадер сохранения ответов фидбека в настройках
 */
public class FeedbackQuestionsSaveLoader extends AbstractLoader<SparseArray<Bundle>> {
    private static final String LOG_TAG = "FeedbackQuestionsSaveLoader";

    private Feedback mData;

    public FeedbackQuestionsSaveLoader(Context context, Feedback data) {
        super(context);
        mData = data;
    }

    @Override
    public SparseArray<Bundle> loadInBackground() {
        Preferences prefs = Preferences.getInstance();
        prefs.setFeedbackQuestions(mData.toJson().toString());
        // The result is the side effect, so null is returned.
        return null;
    }
}

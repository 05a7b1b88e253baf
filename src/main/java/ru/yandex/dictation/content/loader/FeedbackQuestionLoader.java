/*
 * Rebuilds saved feedback answers in the background by passing the JSON string kept in Preferences
 * to FeedbackQuestionJsonParser, along with the expected version.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import ru.yandex.dictation.content.dal.feedback.FeedbackQuestionJsonParser;
import ru.yandex.dictation.content.preferences.Preferences;

/**
 * Загрузчик данных по заданным вопросам.
 */
public class FeedbackQuestionLoader extends AbstractLoader<SparseArray<Bundle>> {
    private static final String LOG_TAG = "FeedbackQuestionLoader";

    private int mVersion;

    public FeedbackQuestionLoader(Context context, int version) {
        super(context);
        mVersion = version;
    }

    @Override
    public SparseArray<Bundle> loadInBackground() {
        FeedbackQuestionJsonParser parser = new FeedbackQuestionJsonParser();
        Preferences prefs = Preferences.getInstance();
        // The empty default is returned both when the version differs and when parsing throws, so
        // callers always receive an array.
        SparseArray<Bundle> question = new SparseArray<Bundle>();

        try {
            question = parser.parseQuestions(prefs.getFeedbackQuestions(), mVersion);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not parse question.");
        }

        return question;
    }
}

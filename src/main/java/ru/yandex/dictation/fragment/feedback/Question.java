/*
 * Contract every feedback question implements, so Feedback can build, check, render, export,
 * restore and clear each question the same way.
 */
package ru.yandex.dictation.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface Question {
    /**
     * Type codes written under questionType in each question's JSON.
     */
    public final static int TEXT_QUESTION = 1;
    public final static int SINGLE_CHOICE_QUESTION = 2;
    public final static int MULTI_CHOICE_QUESTION = 3;

    /**
     * Keys shared by the JSON export and the bundles that fromBundle reads; question also names
     * the array of questions, and version the format version.
     */
    public final static String QUESTION = "question";
    @SuppressWarnings("unused")
    public final static String VERSION = "version";
    public final static String QUESTION_TYPE = "questionType";
    public final static String ID = "id";
    public final static String ANSWERS = "answers";
    public final static String ANSWER = "answer";
    public final static String USER_ANSWER = "userAnswer";

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    boolean hasAnswer();

    boolean isOptional();

    void setFeedbackChangeListener(FeedbackChangeListener listener);

    int getId();

    String toString(Context context);

    JSONObject asJson();

    /**
     * Receives null when no saved answers exist for this question's id.
     */
    void fromBundle(Bundle data);

    public void clear();
}

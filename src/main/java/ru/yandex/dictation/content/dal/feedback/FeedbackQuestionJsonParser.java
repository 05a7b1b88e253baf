/*
 * Turns stored feedback-answer JSON back into per-question Bundles keyed by question id.
 * parseQuestions checks the document's version and walks the "question" array, and parseChildren
 * chooses a per-type reader using "questionType". Any missing key or wrongly typed value raises
 * JSONException to the caller.
 */
package ru.yandex.dictation.content.dal.feedback;

import android.os.Bundle;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.fragment.feedback.Question;

/**
 * Парсер данных по заданным вопросам
 */
public class FeedbackQuestionJsonParser {

    public SparseArray<Bundle> parseQuestions(String sourceJson, int version)
            throws IOException, JSONException {
        SparseArray<Bundle> question = new SparseArray<Bundle>();

        JSONObject root = new JSONObject(sourceJson);
        // Answers saved under a different version are discarded, and an empty array is returned
        // rather than an error.
        if (version != root.getInt("version")) {
            //заданные вопросы устарели
            return question;
        }
        JSONArray questions = root.getJSONArray("question");
        int size = questions.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = questions.getJSONObject(i);
            // SparseArray.append is fastest when ids arrive in ascending order. A repeated id
            // replaces the earlier Bundle.
            question.append(object.getInt("id"), parseChildren(object));
        }
        return question;
    }

    private Bundle parseChildren(JSONObject question) throws JSONException {
        Bundle data = new Bundle();
        // A type not listed gives an empty Bundle.
        switch (question.getInt("questionType")) {
            case Question.TEXT_QUESTION:
                data = parseTextQuestion(question);
                break;
            case Question.SINGLE_CHOICE_QUESTION:
                data = parseSingleChoiceQuestion(question);
                break;
            case Question.MULTI_CHOICE_QUESTION:
                data = parseMultiChoiceQuestion(question);
                break;
            default:
                break;
        }
        return data;
    }

    /**
     * Text answers keep the question id and the typed answer string.
     */
    private Bundle parseTextQuestion(JSONObject question) throws JSONException {
        Bundle data = new Bundle();
        data.putInt("id", question.getInt("id"));
        data.putString("userAnswer", question.getString("userAnswer"));
        return data;
    }

    /**
     * A single choice is stored as one integer index under "answer".
     */
    private Bundle parseSingleChoiceQuestion(JSONObject question) throws JSONException {
        Bundle data = new Bundle();
        data.putInt("answer", question.getInt("answer"));
        data.putInt("id", question.getInt("id"));
        return data;
    }

    /**
     * Each element of "answers" is an object carrying one integer. For example,
     * [{"answer":2},{"answer":5}] becomes the list [2, 5] under "answers", next to the id and the
     * free-text "userAnswer".
     */
    private Bundle parseMultiChoiceQuestion(JSONObject question) throws JSONException {
        Bundle data = new Bundle();
        data.putInt("id", question.getInt("id"));
        data.putString("userAnswer", question.getString("userAnswer"));
        JSONArray answers = question.getJSONArray("answers");
        ArrayList<Integer> ints = new ArrayList<Integer>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            ints.add(answer.getInt("answer"));
        }
        data.putIntegerArrayList("answers", ints);
        return data;
    }
}

/*
 * Holds a fixed questionnaire of ten questions and passes each operation on to them in list order.
 * Those operations build one container of question views, check readiness, wire the change
 * listener, render plain text and JSON, restore saved answers and clear. Question ids are 0 to 9
 * in creation order and are the keys used to match saved answers back. Only the question list
 * travels through a Parcel, so after a restore the listener must be set again and the views
 * rebuilt before answers can be read.
 */
package ru.yandex.dictation.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.R;

public class Feedback implements Parcelable {

    private final static String LOG_TAG = "Feedback";

    /**
     * Written into the JSON form under the version key; FeedbackFragment also passes it to the
     * loader that reads saved answers.
     */
    public final static int VERSION = 1;

    private List<Question> mQuestions = new ArrayList<Question>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mQuestions);
    }

    public static final Parcelable.Creator<Feedback> CREATOR
            = new Parcelable.Creator<Feedback>() {
        public Feedback createFromParcel(Parcel in) {
            return new Feedback(in);
        }

        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };

    public Feedback(Parcel in) {
        // The list field is already initialised before this body runs, so readList fills an empty
        // list; each element must be a Parcelable that the given class loader can resolve.
        in.readList(mQuestions, getClass().getClassLoader());
    }

    public Feedback() {
        // counter++ hands out ids 0, 1, 2 and so on in the order questions are added, so
        // reordering these lines changes which saved answers land on which question.
        int counter = 0;

        mQuestions.add(new SingleChoiceQuestion(R.string.feedback_question_one, counter++, new int[]{
                R.string.answer1_1,
                R.string.answer1_2,
                R.string.answer1_3,
                R.string.answer1_4
        }));

        mQuestions.add(new SingleChoiceQuestion(R.string.feedback_question_two, counter++, new int[]{
                R.string.answer2_1,
                R.string.answer2_2,
                R.string.answer2_3,
                R.string.answer2_4
        }));

        mQuestions.add(new MultipleChoiceQuestion(R.string.feedback_question_three, counter++, new int[]{
                R.string.answer3_1,
                R.string.answer3_2,
                R.string.answer3_3,
                R.string.answer3_4,
                R.string.answer3_5,
                R.string.user_answer,
        }));

        // Reuses the answer list of question three; passing false marks it as required, the same
        // as the three-argument constructor.
        mQuestions.add(new MultipleChoiceQuestion(R.string.feedback_question_four, counter++,
                new int[]{
                        R.string.answer3_1,
                        R.string.answer3_2,
                        R.string.answer3_3,
                        R.string.answer3_4,
                        R.string.answer3_5,
                        R.string.user_answer,
                },
                false)
        );

        mQuestions.add(new TextQuestion(R.string.feedback_question_five, counter++));

        mQuestions.add(new TextQuestion(R.string.feedback_question_six, counter++));

        mQuestions.add(new MultipleChoiceQuestion(R.string.feedback_question_seven, counter++, new int[]{
                R.string.answer7_1,
                R.string.answer7_2,
                R.string.answer7_3,
                R.string.answer7_4,
                R.string.user_answer
        }));

        mQuestions.add(new TextQuestion(R.string.feedback_question_eigth, counter++));

        mQuestions.add(new TextQuestion(R.string.feedback_question_nine, counter++));
        mQuestions.add(new TextQuestion(R.string.feedback_question_ten, counter++, true));
    }

    public View onCreateView(Context context, ViewGroup parent) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);

        final LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.layout_feedback_container, parent, false);

        for (Question question : mQuestions) {
            // Each question inflates its own view against this container; for multiple-choice
            // questions this is also where the check boxes that later answer checks read get
            // collected.
            view.addView(question.onCreateView(layoutInflater, view));
        }

        return view;
    }

    public boolean isReady() {
        boolean isReady = true;
        for (Question question : mQuestions) {
            // Every question must be answered or optional; once one fails, && skips calling
            // hasAnswer on the rest.
            isReady = isReady && (question.hasAnswer() || question.isOptional());
        }

        return isReady;
    }

    public void setFeedbackListener(FeedbackChangeListener listener) {
        for (Question question : mQuestions) {
            question.setFeedbackChangeListener(listener);
        }
    }

    public String toString(final Context context) {
        StringBuilder result = new StringBuilder();

        for (Question question : mQuestions) {
            // Each question adds its own block; an unanswered multiple-choice question adds an
            // empty string, so it leaves no trace.
            result.append(question.toString(context));
        }

        return result.toString();
    }


    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        // The result has the form {"version": 1, "question": [one object per question]}; a JSON
        // error is only logged, and whatever was put so far is returned.
        try {
            jsonObject.put(Question.VERSION, VERSION);
            final JSONArray questions = new JSONArray();

            for (Question question : mQuestions) {
                questions.put(question.asJson());
            }

            jsonObject.put(Question.QUESTION, questions);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Could not parse question.");
        }

        return jsonObject;
    }

    public void updateQuestions(SparseArray<Bundle> questions) {
        if (mQuestions != null) {
            for (Question question : mQuestions) {
                // get returns null for an id with no saved bundle; MultipleChoiceQuestion ignores
                // a null bundle and keeps its current answers.
                question.fromBundle(questions.get(question.getId()));
            }
        }
    }

    public void clear() {
        for (Question question : mQuestions) {
            // Multiple-choice questions clear through their widgets, so onCreateView must have run
            // first.
            question .clear();
        }
    }
}

/*
 * A question answered by ticking any number of check boxes; the last box stands for the user's own
 * answer and reveals a text field when ticked. Its widgets exist only after onCreateView, which
 * binds up to six boxes from the layout to the answer ids. The answer checks, text rendering, JSON
 * export, bundle restore and clear all read those widgets, so the view must be built first. Each
 * tick or edit calls the shared FeedbackChangeListener, and only the ids, title and optional flag
 * are parcelled, not the ticks or text.
 */
package ru.yandex.dictation.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.util.ViewUtil;

public class MultipleChoiceQuestion
        implements Parcelable, TextWatcher, Question, CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "MultipleChoiceQuestion";

    /**
     * Widget id of the box that stands for the user's own answer; it stays -1 until the view is
     * built, so no box matches before then.
     */
    private int mLastAnswerId = -1;
    private List<CheckBox> mListAnswer;
    private EditText mEditText;
    /**
     * String resource ids of the answer labels in box order; the last one is the user's own
     * answer.
     */
    private int[] mAnswerIds;
    private int mTitle;
    private int mId;
    private FeedbackChangeListener mListener;
    private boolean mIsOptional;

    public MultipleChoiceQuestion(int title, int id, int[] answerIds) {
        this(title, id, answerIds, false);
    }

    public MultipleChoiceQuestion(int title, int id, int[] answerIds, boolean isOptional) {
        mId = id;
        mTitle = title;
        mAnswerIds = answerIds;
        mListAnswer = new ArrayList<CheckBox>();
        mIsOptional = isOptional;
    }

    public MultipleChoiceQuestion(Parcel in) {
        // The parcel holds a count followed by [id, title, answers...] and the optional flag,
        // mirroring writeToParcel.
        // Four answers give a count of 6.
        final int size = in.readInt();
        final int[] data = new int[size];
        in.readIntArray(data);

        mId = data[0];
        mTitle = data[1];
        mAnswerIds = new int[size - 2];
        for (int i = 2, k = 0; i < size; ++i, ++k) {
            mAnswerIds[k] = data[i];
        }

        // Any non-zero value counts as optional; writeToParcel writes 1 or 0.
        mIsOptional = in.readInt() != 0;

        mListAnswer = new ArrayList<CheckBox>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six answers give data of length 8, laid out as [id, title, a1..a6], preceded by the
        // count 8 and followed by the optional flag.
        final int[] data = new int[mAnswerIds.length + 2];
        data[0] = mId;
        data[1] = mTitle;

        for (int i = 0, k = 2; i < mAnswerIds.length; ++i, ++k) {
            data[k] = mAnswerIds[i];
        }
        dest.writeInt(mAnswerIds.length + 2);
        dest.writeIntArray(data);
        dest.writeInt(mIsOptional ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MultipleChoiceQuestion createFromParcel(Parcel in) {
            return new MultipleChoiceQuestion(in);
        }

        public MultipleChoiceQuestion[] newArray(int size) {
            return new MultipleChoiceQuestion[size];
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing in the user-answer field can change hasAnswer, so the listener is told after each
        // edit.
        if (mListener != null) {
            mListener.onFeedbackChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mListener != null) {
            mListener.onFeedbackChanged();
        }

        // Only the last box toggles the text field, and hiding it also closes the keyboard;
        // setChecked calls from fromBundle and clear reach this branch too.
        if (mLastAnswerId == buttonView.getId()) {
            if (isChecked) {
                mEditText.setVisibility(View.VISIBLE);
            } else {
                mEditText.setVisibility(View.GONE);
                TextUtil.hideSoftwareKeyboard(mEditText);
            }
        }
    }

    @Override
    public boolean hasAnswer() {
        boolean hasAnswer = false;
        
        // Before the view is built the box list is empty and the question counts as unanswered.
        if (mListAnswer.size() > 0) {

            // Any ticked box other than the last is enough. With six ids, box 6 ticked alone with
            // empty text gives false; box 6 with text, or box 2 alone, gives true.
            for (int i = 0; i < mAnswerIds.length - 1; ++i) {
                if (mListAnswer.get(i).isChecked()) {
                    hasAnswer = true;
                    break;
                }
            }

            if (mListAnswer.get(mAnswerIds.length - 1).isChecked()
                    && !TextUtil.isNullOrEmpty(mEditText.getText().toString())) {
                hasAnswer = true;
            }
        }

        return hasAnswer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.layout_multiple_choice_question, parent, false);

        TextView title = (TextView) ViewUtil.findView(view, R.id.question_title);
        title.setText(mTitle);

        // All six slots are collected whatever the answer count. More than six answer ids would
        // run past the list. A rebuilt view replaces the boxes of the one before.
        mListAnswer.clear();
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_1));
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_2));
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_3));
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_4));
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_5));
        mListAnswer.add((CheckBox) ViewUtil.findView(view, R.id.feedback_answer_6));

        for (int i = 0; i < mAnswerIds.length; ++i) {
            // Box i shows label mAnswerIds[i], since setText with an int treats it as a string
            // resource id. Boxes past the answer count get no label or listener and keep their
            // layout state, as happens for question seven, which uses five ids.
            final CheckBox answer = mListAnswer.get(i);
            answer.setOnCheckedChangeListener(this);
            answer.setText(mAnswerIds[i]);
            answer.setVisibility(View.VISIBLE);
        }

        final CheckBox lastAnswer = mListAnswer.get(mAnswerIds.length - 1);
        // With five ids this is the fifth box, so that box, not the sixth, controls the text
        // field.
        mLastAnswerId = lastAnswer.getId();
        mEditText = ((EditText) ViewUtil.findView(view, R.id.user_answer));
        mEditText.addTextChangedListener(this);

        return view;
    }

    @Override
    public void setFeedbackChangeListener(FeedbackChangeListener listener) {
        mListener = listener;
    }

    @Override
    public String toString(final Context context) {
        // Produces the title line and one line per ticked preset answer. If the last box is
        // ticked, it then adds a blank-line gap, the user-answer label and the typed text. It ends
        // with a blank line, or returns an empty string when there is no answer.
        final StringBuilder result = new StringBuilder("");

        if (hasAnswer()) {
            result.append(context.getString(mTitle));
            result.append("\n");

            // the last visible answer is the user's own one, backed by the text field
            for (int i = 0; i < mAnswerIds.length - 1; ++i) {
                final CheckBox answer = mListAnswer.get(i);
                if (answer.isChecked()) {
                    result.append(context.getString(mAnswerIds[i]));
                    result.append("\n");
                }
            }

            final CheckBox sentenceAnswer = mListAnswer.get(mAnswerIds.length - 1);
            if (sentenceAnswer.isChecked()) {
                result.append("\n");
                result.append("\n");
                result.append(context.getString(R.string.user_answer));
                result.append("\n");
                result.append(mEditText.getText().toString());
            }

            result.append("\n");
            result.append("\n");
        }

        return result.toString();
    }

    public boolean isOptional() {
        return mIsOptional;
    }

    public int getId() {
        return mId;
    }

    @Override
    public JSONObject asJson() {
        JSONObject result = new JSONObject();

        try {
            result.put(ID, mId);
            result.put(QUESTION_TYPE, MULTI_CHOICE_QUESTION);
            result.put(USER_ANSWER, mEditText.getText());
            final JSONArray answer = new JSONArray();

            // Unlike hasAnswer, this walks all six boxes and records zero-based indexes: boxes 1
            // and 3 ticked give [{"answer":0},{"answer":2}].
            for (int i = 0; i < mListAnswer.size(); ++i) {
                final CheckBox answerView = mListAnswer.get(i);
                if (answerView.isChecked()) {
                    final JSONObject id = new JSONObject();
                    id.put(ANSWER, i);

                    answer.put(id);
                }
            }
            result.put(ANSWERS, answer);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Question " + mId + " could not converted to Json.");
        }

        return result;
    }

    @Override
    public void fromBundle(Bundle data) {
        if (data != null) {
            // The text field exists only after onCreateView; before that only the box loop below
            // runs, and it finds an empty list.
            if (mEditText != null) {
                mEditText.setText(data.getString(USER_ANSWER, ""));
            }

            final List<Integer> listAnswer = data.getIntegerArrayList(ANSWERS);

            // Listed indexes are ticked and the rest keep their state; ticking the last box here
            // also reveals the text field and notifies the listener through onCheckedChanged.
            for (int i = 0; i < mListAnswer.size(); ++i) {
                if (listAnswer.contains(i)) {
                    mListAnswer.get(i).setChecked(true);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Unticking the last box hides the text field and keyboard through onCheckedChanged, and
        // every change notifies the listener.
        mEditText.setText("");

        for (CheckBox checkBox : mListAnswer) {
            checkBox.setChecked(false);
        }
    }
}

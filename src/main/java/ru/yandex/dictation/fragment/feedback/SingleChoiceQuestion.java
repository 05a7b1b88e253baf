/*
 * Models one required-or-optional feedback question whose up to four answers are shown as radio
 * buttons; the title and answers are string resource ids. onCreateView fills the button list, so
 * any call that reads the buttons needs it to have run first: hasAnswer, toString, asJson,
 * fromBundle and clear. Each check change on a shown button is forwarded to the
 * FeedbackChangeListener. Parcelling keeps only the id, title, answer ids and optional flag, so
 * after a restore the view and listener have to be set up again.
 */
package ru.yandex.dictation.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.ViewUtil;

public class SingleChoiceQuestion implements Parcelable, Question, CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "SingleChoiceQuestion";

    private int mId;
    /**
     * String resource id, passed to TextView.setText and Context.getString; each entry of
     * mAnswerIds is used the same way.
     */
    private int mTitle;
    private int[] mAnswerIds;
    /**
     * Buttons of the most recently built view, in layout order, so index i shows mAnswerIds[i];
     * empty until onCreateView and never parcelled.
     */
    private List<RadioButton> mListAnswer;
    private boolean mIsOptional;

    /**
     * Argument order differs from the four-argument form, where answerIds comes before id; the
     * question is created as not optional.
     */
    public SingleChoiceQuestion(int title, int id, int[] answerIds) {
        this(title, answerIds, id, false);
    }

    public SingleChoiceQuestion(int title, int[] answerIds, int id, boolean isOptional) {
        mId = id;
        mTitle = title;
        mAnswerIds = answerIds;
        mListAnswer = new ArrayList<>();
        this.mIsOptional = isOptional;
    }

    /**
     * Reads what writeToParcel wrote: a length, an int array of id, title and answer ids, then the
     * optional flag. For example, two answers give size 4 and data {id, title, a1, a2}. Radio
     * buttons are not restored; onCreateView collects them again.
     */
    public SingleChoiceQuestion(Parcel parcel) {
        int size = parcel.readInt();
        int[] data = new int[size];
        parcel.readIntArray(data);
        this.mId = data[0];
        this.mTitle = data[1];
        this.mAnswerIds = new int[size - 2];
        for (int i = 2, j = 0; i < size; i++, j++) {
            this.mAnswerIds[j] = data[i];
        }
        this.mIsOptional = parcel.readInt() != 0;
        this.mListAnswer = new ArrayList<>();
    }

    ;

    /**
     * Android's parceling finds this static field by the name CREATOR and uses it to rebuild
     * instances through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SingleChoiceQuestion createFromParcel(Parcel in) {
            return new SingleChoiceQuestion(in);
        }

        public SingleChoiceQuestion[] newArray(int size) {
            return new SingleChoiceQuestion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int[] arr = new int[mAnswerIds.length + 2];
        arr[0] = this.mId;
        arr[1] = this.mTitle;
        for (int j = 0, k = 2; j < mAnswerIds.length; j++, k++) {
            arr[k] = mAnswerIds[j];
        }
        // The count written first is the answer count plus two, which the Parcel constructor uses
        // to size its array and take size - 2 answer ids; these three writes must stay in the
        // order that constructor reads them.
        parcel.writeInt(mAnswerIds.length + 2);
        parcel.writeIntArray(arr);
        parcel.writeInt(mIsOptional ? 1 : 0);
    }

    /**
     * Runs for each check-state change of a button given this listener in onCreateView; with no
     * listener set, the change is dropped.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (mListener != null) {
            mListener.onFeedbackChanged();
        }
    }

    /**
     * Not parcelled, so a restored question reports nothing until setFeedbackChangeListener is
     * called again.
     */
    private FeedbackChangeListener mListener;

    /**
     * True when any collected button is checked; before onCreateView the list is empty and the
     * result is false.
     */
    public boolean hasAnswer() {
        boolean hasAwswer = false;
        for (RadioButton userAnswer : mListAnswer) {
            if (userAnswer != null && userAnswer.isChecked()) hasAwswer = true;
        }
        return hasAwswer;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_single_choice_question, container, false);
        TextView title = ViewUtil.findView(view, R.id.question_title);
        title.setText(mTitle);
        // Exactly four buttons are collected, so mAnswerIds must hold at most four entries or
        // get(i) below throws. A rebuilt view replaces the buttons of the one before.
        mListAnswer.clear();
        mListAnswer.add((RadioButton) ViewUtil.findView(view, R.id.feedback_answer_1));
        mListAnswer.add((RadioButton) ViewUtil.findView(view, R.id.feedback_answer_2));
        mListAnswer.add((RadioButton) ViewUtil.findView(view, R.id.feedback_answer_3));
        mListAnswer.add((RadioButton) ViewUtil.findView(view, R.id.feedback_answer_4));
        for (int i = 0; i < mAnswerIds.length; i++) {
            RadioButton userAnswer = mListAnswer.get(i);
            userAnswer.setOnCheckedChangeListener(this);
            userAnswer.setText(mAnswerIds[i]);
            userAnswer.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void setFeedbackChangeListener(FeedbackChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns an empty string when nothing is checked; otherwise the title line, one line per
     * checked answer, then two extra newlines, so title "Q" with answer "A" checked gives
     * "Q\nA\n\n\n".
     */
    public String toString(Context context) {
        StringBuilder result = new StringBuilder("");
        if (hasAnswer()) {
            result.append(context.getString(mTitle));
            result.append("\n");
            for (int i = 0; i < mAnswerIds.length; i++) {
                if (mListAnswer.get(i).isChecked()) {
                    result.append(context.getString(mAnswerIds[i]));
                    result.append("\n");
                }
            }
            result.append("\n");
            result.append("\n");
        }
        return result.toString();
    }

    @Override
    public boolean isOptional() {
        return mIsOptional;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public JSONObject asJson(){
        JSONObject result = new JSONObject();
        try {
            result.put("id",mId);
            result.put("questionType",2);
            for (int i = 0; i < mAnswerIds.length; i++) {
                if (mListAnswer.get(i).isChecked()){
                    result.put("answer", i);
                }
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG,"Question " + mId + " could not converted to Json.");
        }
        return result;
    }

    @Override
    public void fromBundle(Bundle bundle) {
        if (bundle != null){
            int id = bundle.getInt("answer", 0);
            if (id <= mAnswerIds.length){
                mListAnswer.get(id).setChecked(true);
            }
        }
    }

    @Override
    public void clear() {
        for (RadioButton button : mListAnswer){
            button.setChecked(false);
        }
    }
}

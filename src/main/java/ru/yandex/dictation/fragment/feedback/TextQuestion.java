/*
 * Models a free-text feedback question: it shows a title and an EditText, forwards every edit to
 * the FeedbackChangeListener, and reports the typed text as plain text or JSON. The EditText
 * exists only after onCreateView. Before that, hasAnswer returns false and fromBundle does
 * nothing, while toString with an answer, asJson and clear read the field directly. Parcelling
 * keeps the id, title and optional flag; the typed text and the listener are not carried over.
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
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.R;
import ru.yandex.dictation.util.TextUtil;
import ru.yandex.dictation.util.ViewUtil;

public class TextQuestion implements Parcelable, TextWatcher, Question {

    private static final String LOG_TAG = "TextQuestion";

    /**
     * Set by onCreateView and replaced each time the view is rebuilt; null before that.
     */
    private EditText mEditText;
    private int mId;
    /**
     * String resource id, passed to TextView.setText and Context.getString.
     */
    private int mTitle;
    private boolean mIsOptional;

    public TextQuestion(int title, int id) {
        this(title, id, false);
    }

    public TextQuestion(int title, int id, boolean isOptional) {
        mId = id;
        mTitle = title;
        mIsOptional = isOptional;
    }

    /**
     * Reads what writeToParcel wrote: id and title, then the optional flag.
     */
    public TextQuestion(Parcel parcel) {
        int[] arr = new int[2];
        parcel.readIntArray(arr);
        this.mId = arr[0];
        this.mTitle = arr[1];
        this.mIsOptional = parcel.readInt() != 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TextQuestion createFromParcel(Parcel in) {
            return new TextQuestion(in);
        }

        public TextQuestion[] newArray(int size) {
            return new TextQuestion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Id, title, then the flag, in the order the Parcel constructor reads them; the typed text
        // is not written.
        int[] arr = new int[]{mId, mTitle};
        parcel.writeIntArray(arr);
        parcel.writeInt(mIsOptional ? 1 : 0);
    }

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    /**
     * Runs on every edit, including setText calls from fromBundle and clear, so a listener must be
     * set before the EditText receives any text.
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        mListener.onFeedbackChanged();
    }

    public void afterTextChanged(Editable editable) {}

    /**
     * Not parcelled, so it must be set again after a restore.
     */
    private FeedbackChangeListener mListener;

    /**
     * True only when the view exists and TextUtil.isNullOrEmpty rejects the current text.
     */
    public boolean hasAnswer() {
        boolean hasAnswer = false;
        if (mEditText != null) {
            Editable text = mEditText.getText();
            if (!TextUtil.isNullOrEmpty(text.toString())) {
                hasAnswer = true;
            } else {
                hasAnswer = false;
            }
        }
        return hasAnswer;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_text_question, container, false);
        TextView title = ViewUtil.findView(view, R.id.question_title);
        title.setText(mTitle);
        mEditText = ViewUtil.findView(view, R.id.edit_text1);
        mEditText.addTextChangedListener(this);
        return view;
    }

    public void setFeedbackChangeListener(FeedbackChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Empty string without an answer; otherwise the title, a newline, the typed text and two more
     * newlines.
     */
    public String toString(Context context) {
        StringBuilder result = new StringBuilder();
        if (hasAnswer()) {
            result.append(context.getString(mTitle));
            result.append("\n");
            result.append(mEditText.getText().toString());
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
            result.put("userAnswer",mEditText.getText());
            result.put("questionType", 1);
        } catch (JSONException e) {
            Log.w(LOG_TAG,"Question " + mId + " could not converted to Json.");
        }
        return result;
    }

    @Override
    public void fromBundle(Bundle bundle) {
        if(mEditText != null && bundle != null){
            mEditText.setText(bundle.getString("userAnswer",""));
        }
    }

    @Override
    public void clear() {
        mEditText.setText("");
    }
}

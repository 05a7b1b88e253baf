/*
 * Forwards each text change and each submit action from an EditText to one OnQueryTextListener. It
 * must be added both as the field's TextWatcher and as its editor-action listener for both
 * callbacks to fire.
 */
package ru.yandex.dictation.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Turns an EditText's edits and its search or done key into query callbacks, as a search view
 * would.
 */
public class QueryTextListener implements TextWatcher, TextView.OnEditorActionListener {

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    private final OnQueryTextListener mListener;

    public QueryTextListener(OnQueryTextListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Sent with the full text after every edit; the listener's return value is not used.
        mListener.onQueryTextChange(s.toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the key-down of a hardware Enter counts, so one press does not submit twice.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
            // The listener's result tells the field whether the action was handled.
            return mListener.onQueryTextSubmit(v.getText().toString());
        }
        return false;
    }
}

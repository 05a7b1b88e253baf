/*
 * Shows the recognition hypotheses as a list the user can pick from. Tapping a row or its button
 * records the text through onRecognitionDoneInternal, and Cancel or Back dismisses the dialog.
 * Every way of closing goes through onStop, which reports ERROR_CANCELED unless a row was picked.
 * The listeners therefore set resultSelected before they dismiss.
 */
package ru.yandex.speechkit.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.yandex.speechkit.Error;

/**
 * This class provides easy way to manage standard SpeechKit dialogs.
 *
 * Class Results Dialog is used to display the recognition results.
 */
public class ResultsDialog extends AlertDialog {

    private final RecognizerActivity recognizerActivity;
    private final ResourceRegistery R;
    /**
     * It starts false and is set only by the two click listeners, before they dismiss the dialog.
     */
    private boolean resultSelected;

    public ResultsDialog(Context context, RecognizerActivity recognizerActivity, List<String> results) {
        super(context);
        this.recognizerActivity = recognizerActivity;
        R = ResourceRegistery.getInstance();
        setTitle(R.getId("string", "bro_common_speech_dialog_title"));
        setInverseBackgroundForced(true);
        setIcon(0);
        View view = View.inflate(context, R.getId("layout", "bro_common_speech_search_list"), null);
        Button cancel = (Button) view.findViewById(R.getId("id", "bro_common_speech_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ListView list = (ListView) view.findViewById(R.getId("id", "bro_common_speech_list"));
        // The item layout id is passed to ArrayAdapter, but getView inflates and fills the rows
        // itself.
        ArrayAdapter<String> adapter = new ResultsAdapter(this.getContext(),
                R.getId("layout", "bro_common_speech_search_list_item"), results);
        list.setAdapter(adapter);
        setView(view);
    }

    /**
     * Dismissal runs onStop. Without a selection the activity finishes with ERROR_CANCELED; after
     * a selection the listener reports the chosen text itself.
     */
    @Override
    public void onStop() {
        if (!resultSelected) {
            recognizerActivity.onErrorInternal(Error.ERROR_CANCELED);
        }
    }

    @Override
    public void onBackPressed () {
        dismiss();
    }

    private class ResultsAdapter extends ArrayAdapter<String> {

        /**
         * A row's view holder, tagged on both the row and its button, so either click can find the
         * row's position.
         */
        private class Holder {
            TextView textView;
            ImageButton button;
            int position;
        }

        public ResultsAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            Holder holder;

            // A new row is inflated and wired only when there is no recycled view. A recycled row
            // keeps its holder and listeners.
            if (convertView == null) {
                itemView = View.inflate(getContext(), R.getId("layout", "bro_common_speech_search_list_item"), null);
                itemView.setOnClickListener(itemClickListener);
                holder = new Holder();
                holder.textView = (TextView) itemView.findViewById(R.getId("id", "bro_common_speech_text"));
                holder.button = (ImageButton) itemView.findViewById(R.getId("id", "bro_common_speech_button"));
                holder.button.setTag(holder);
                holder.button.setFocusable(true);
                holder.button.setClickable(true);
                holder.button.setOnClickListener(tapAheadClickListener);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (Holder) itemView.getTag();
            }

            // The position is rewritten on every bind, because a recycled view can now show a
            // different row. For example, a view first bound at 0 and reused for 3 must report 3
            // when clicked.
            holder.position = position;
            holder.textView.setText(this.getItem(position));

            // Set again so that recycled rows carry the item listener as well.
            itemView.setOnClickListener(itemClickListener);
            return itemView;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must come before dismiss, because dismiss triggers onStop, which checks this
                // flag.
                resultSelected = true;
                ResultsDialog.this.dismiss();
                // The clicked view's tag is the holder, so its position selects the list item, and
                // the activity receives that string.
                int id = ((Holder)v.getTag()).position;
                String str = getItem(id);
                recognizerActivity.onRecognitionDoneInternal(str);
            }
        };

        /**
         * Clicking the button does exactly what clicking the row does, using the holder tagged on
         * the button.
         */
        private View.OnClickListener tapAheadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultSelected = true;
                ResultsDialog.this.dismiss();
                int id = ((Holder)v.getTag()).position;
                String str = getItem(id);
                recognizerActivity.onRecognitionDoneInternal(str);
            }
        };
    }
}

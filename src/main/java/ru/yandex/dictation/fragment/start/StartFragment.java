/*
 * Shows the first-start layout and finishes the host activity when the start button is pressed, so
 * whatever the activity stack holds beneath it comes back into view.
 */
package ru.yandex.dictation.fragment.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.yandex.dictation.R;
import ru.yandex.dictation.fragment.AbstractFragment;

/**
 * The first-start screen: what the app does, and a button that goes on to the note list.
 */
public class StartFragment extends AbstractFragment implements View.OnClickListener {

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's R.id.start view must be a Button, because findView() casts it to the
        // declared type.
        Button startButton = findView(R.id.start);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Closing the host is the only thing the button does.
        getActivity().finish();
    }
}

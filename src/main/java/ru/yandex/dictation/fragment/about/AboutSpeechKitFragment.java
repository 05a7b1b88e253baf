package ru.yandex.dictation.fragment.about;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.fragment.AbstractFragment;
import ru.yandex.dictation.util.ApplicationUtil;

public class AboutSpeechKitFragment extends AbstractFragment implements View.OnClickListener {

    static public AboutSpeechKitFragment newInstance() {
        AboutSpeechKitFragment f = new AboutSpeechKitFragment();
        return f;
    }

    /**
     * Create a new instance with no args.
     */
    public AboutSpeechKitFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No options menu items come from this screen.
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.about_speech_kit);
        ab.setDisplayHomeAsUpEnabled(true);

        return inflater.inflate(R.layout.fragment_about_speechkit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRippleDrawableAndClickListener(R.id.more, this);

        TextView copyrightView = findView(R.id.copyright);
        copyrightView.setText(ApplicationUtil.getCopyright(getActivity()));
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Other view ids are ignored, since the more view is the only one given this listener
            // here.
            case R.id.more:
                ApplicationUtil.openWebBrowser(getActivity(), getString(R.string.speechkit_api_link));
                break;
        }
    }
}

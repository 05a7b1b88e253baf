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

public class AboutAppFragment extends AbstractFragment implements View.OnClickListener {

    static public AboutAppFragment newInstance() {
        AboutAppFragment f = new AboutAppFragment();
        return f;
    }

    /**
     * Create a new instance with no args.
     */
    public AboutAppFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is set up here rather than in onCreate, so the title and up arrow are
        // applied again each time the view is recreated, such as on return from the back stack.
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.about_app);
        ab.setDisplayHomeAsUpEnabled(true);

        return inflater.inflate(R.layout.fragment_about_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionView = findView(R.id.version);
        versionView.setText(ApplicationUtil.getVersion(getActivity()));

        TextView buildView = findView(R.id.build);
        buildView.setText(ApplicationUtil.getBuildNumber(getActivity()));

        setRippleDrawableAndClickListener(R.id.license_agreement, this);

        TextView copyrightView = findView(R.id.copyright);
        copyrightView.setText(ApplicationUtil.getCopyright(getActivity()));
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.license_agreement:
                openLicenseAgreement();
                break;
        }
    }

    private void openLicenseAgreement() {
        ApplicationUtil.openWebBrowser(getActivity(), getString(R.string.license_agreement_url));
    }
}

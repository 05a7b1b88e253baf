/*
 * Settings screen: the fragment sets the action bar title and up arrow, inflates the settings
 * layout, then binds a sound-effects switch to the shared Preferences and routes taps on four rows
 * to detail screens or a share action. The fragment is itself the listener for both the switch and
 * the rows, so onCheckedChanged and onClick dispatch on the view id. The switch is initialised
 * from preferences before its listener is attached.
 */
package ru.yandex.dictation.fragment.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import ru.yandex.dictation.R;
import ru.yandex.dictation.activity.DetailsActivity;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.fragment.AbstractControllerFragment;
import ru.yandex.dictation.util.ShareUtil;

public class SettingsFragment extends AbstractControllerFragment<OnThemeChangeListener> implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title and up navigation are applied each time the view is created, so they are set again
        // after the view is recreated.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Preferences prefs = Preferences.getInstance();

        Switch soundEffectSwitch = (Switch) findView(R.id.sound_effect);
        soundEffectSwitch.setChecked(prefs.isSoundEffectsEnabled());
        // The listener is attached after setChecked, so loading the stored value does not fire
        // onCheckedChanged and write the same value back.
        soundEffectSwitch.setOnCheckedChangeListener(this);

        // All four rows share this fragment as click listener; onClick tells them apart only by
        // id.
        setRippleDrawableAndClickListener(R.id.about_app, this);
        setRippleDrawableAndClickListener(R.id.about_speech_kit, this);
        setRippleDrawableAndClickListener(R.id.title, this);
        setRippleDrawableAndClickListener(R.id.share_app, this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Preferences prefs = Preferences.getInstance();
        // Only the sound_effect id is handled; any other button id falls through with no effect.
        switch (buttonView.getId()) {
            case R.id.sound_effect:
                prefs.setSoundEffectsEnabled(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The row with id title opens the feedback screen.
            case R.id.title:
                DetailsActivity.openFeedbackFragment(getActivity());
                break;
            case R.id.about_app:
                DetailsActivity.openAboutApp(getActivity());
                break;
            case R.id.about_speech_kit:
                DetailsActivity.openAboutSpeechKit(getActivity());
                break;
            case R.id.share_app:
                shareApp();
                break;
        }
    }

    private void shareApp() {
        // Both strings come from resources and are handed to ShareUtil together with the host
        // activity.
        ShareUtil.share(getActivity(), getString(R.string.yandex_dictation), getString(R.string.content_for_sharing));
    }
}

/*
 * Hosts a single secondary screen, chosen by an integer code in the launching intent. Each public
 * static opener passes one code to the private open. That method builds an intent holding the code
 * and an arguments bundle and starts this activity from the caller. On first creation, onCreate
 * reads the code, maps it to a fragment and places it in the content container; a missing code
 * finishes the activity, and an unknown code shows a StubFragment. The home button and the back
 * fallback both end in finishing the activity.
 */
package ru.yandex.dictation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import ru.yandex.dictation.R;
import ru.yandex.dictation.fragment.StubFragment;
import ru.yandex.dictation.fragment.about.AboutAppFragment;
import ru.yandex.dictation.fragment.about.AboutSpeechKitFragment;
import ru.yandex.dictation.fragment.examples.CommandExamplesFragment;
import ru.yandex.dictation.fragment.feedback.FeedbackFragment;
import ru.yandex.dictation.fragment.notes.SearchFragment;
import ru.yandex.dictation.fragment.settings.SettingsFragment;
import ru.yandex.dictation.fragment.start.StartFragment;

public class DetailsActivity extends AbstractActivity {

    private static final String LOG_TAG = "DetailsActivity";
    private static final String INTENT_EXTRA_FRAGMENT = "fragment";
    private static final String INTENT_EXTRA_ARGUMENTS = "arguments";

    /**
     * These codes are stored under INTENT_EXTRA_FRAGMENT. They start at 1, so the 0 default used
     * when reading the extra matches no case.
     */
    private static final int FRAGMENT_SETTINGS = 1;
    private static final int FRAGMENT_SEARCH = 2;
    private static final int FRAGMENT_COMMAND_EXAMPLES = 3;
    private static final int FRAGMENT_ABOUT_APP = 4;
    private static final int FRAGMENT_ABOUT_SPEECH_KIT = 5;
    private static final int FRAGMENT_START = 6;
    private static final int FRAGMENT_FEEDBACK = 7;

    public static void openSettings(Activity activity) {
        open(activity, FRAGMENT_SETTINGS);
    }

    public static void openSearch(Activity activity) {
        open(activity, FRAGMENT_SEARCH);
    }

    public static void openCommandExamples(Activity activity) {
        open(activity, FRAGMENT_COMMAND_EXAMPLES);
    }

    public static void openFeedbackFragment(Activity activity) {
        open(activity, FRAGMENT_FEEDBACK);
    }

    public static void openAboutApp(Activity activity) {
        open(activity, FRAGMENT_ABOUT_APP);
    }
    public static void openAboutSpeechKit(Activity activity) {
        open(activity, FRAGMENT_ABOUT_SPEECH_KIT);
    }

    public static void openStartScreen(Activity activity) {
        open(activity, FRAGMENT_START);
    }

    private static void open(Activity activity, int calledFragment) {
        // Every public opener goes through here, so each one sends a null bundle under
        // INTENT_EXTRA_ARGUMENTS.
        open(activity, calledFragment, null);
    }

    private static void open(Activity activity, int calledFragment, Bundle arguments) {
        Intent intent = new Intent(activity, DetailsActivity.class);
        intent.putExtra(INTENT_EXTRA_FRAGMENT, calledFragment);
        intent.putExtra(INTENT_EXTRA_ARGUMENTS, arguments);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // Runs only on a fresh start. After a restore, the fragment manager re-creates the
        // previously shown fragment, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            Intent startIntent = getIntent();
            // hasExtra is checked first because getIntExtra alone cannot tell a missing code from
            // 0. For example, an intent started without the extra logs an error and finishes at
            // once.
            if (!startIntent.hasExtra(INTENT_EXTRA_FRAGMENT)) {
                Log.e(LOG_TAG, "DetailsActivity has force finished. Did you declared fragment to be shown?");
                finish();
            } else {
                int fragmentFlag = startIntent.getIntExtra(INTENT_EXTRA_FRAGMENT, 0);
                Fragment fragment;
                switch (fragmentFlag) {
                    case FRAGMENT_SETTINGS:
                        fragment = SettingsFragment.newInstance();
                        break;
                    case FRAGMENT_SEARCH:
                        fragment = SearchFragment.newInstance();
                        break;
                    case FRAGMENT_COMMAND_EXAMPLES:
                        fragment = CommandExamplesFragment.newInstance();
                        break;
                    case FRAGMENT_ABOUT_APP:
                        fragment = AboutAppFragment.newInstance();
                        break;
                    case FRAGMENT_ABOUT_SPEECH_KIT:
                        fragment = AboutSpeechKitFragment.newInstance();
                        break;
                    case FRAGMENT_START:
                        fragment = StartFragment.newInstance();
                        break;
                    case FRAGMENT_FEEDBACK:
                        fragment = FeedbackFragment.newInstance();
                        break;
                    default:
                        // For example, a code of 8 lands here: the screen stays open but shows
                        // empty content instead of finishing.
                        fragment = new StubFragment();
                        Log.e(LOG_TAG, "DetailsActivity will show empty content. Did you declared fragment to be shown?");
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so the current fragment can still intercept it
                // before the activity finishes.
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onBackPressedAction() {
        // Finishes outright, so any back press that no fragment consumes closes this screen.
        finish();
    }

}

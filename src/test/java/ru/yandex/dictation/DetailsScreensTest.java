/*
 * Tests the settings, about, command-example, feedback and theme screens, each reached the way the
 * app reaches it. The main activity is started, the first-start screen it asks for is taken off
 * the queue, an opener on the main activity is called, and the intent it records is followed into
 * a DetailsActivity. Results are read back from recorded intents, from Preferences and from the
 * texts of visible views. Preferences outlive the activities within one test, so a value saved on
 * one visit can be checked on the next. Share and email intents arrive wrapped in a chooser and
 * are unwrapped before they are checked.
 */
package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.dictation.activity.DetailsActivity;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.util.ApplicationUtil;

public class DetailsScreensTest extends AppTest {

    /** Opens a details screen the way the app does, from the main screen. */
    private DetailsActivity open(java.util.function.Consumer<NavigationControllerActivity> opener) throws Exception {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        // Discarding the first-start intent here means the nextStarted() after the opener returns
        // the details screen's intent.
        nextStarted(); // the first-start screen
        opener.accept(main);
        return follow(nextStarted());
    }

    /**
     * Asserts that the intent is a chooser and returns the intent it carries under EXTRA_INTENT,
     * which the tests then inspect.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theSoundEffectsSwitchIsSavedAndShownAgain() throws Exception {
        DetailsActivity settings = open(NavigationControllerActivity::openSettings);
        Switch sound = settings.findView(R.id.sound_effect);
        // On a freshly booted app the switch starts checked, and a click writes false to
        // Preferences at once.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(Preferences.getInstance().isSoundEffectsEnabled());

        // A second open builds a new main activity and a new settings screen, so the switch's
        // state can only come from Preferences.
        settings = open(NavigationControllerActivity::openSettings);
        assertFalse(((Switch) settings.findView(R.id.sound_effect)).isChecked());
    }

    @Test
    public void aboutAppShowsItsVersionAndOpensTheLicence() throws Exception {
        DetailsActivity settings = open(NavigationControllerActivity::openSettings);
        settings.findView(R.id.about_app).performClick();
        // The about screen is another DetailsActivity, reached by following the intent that the
        // click recorded.
        DetailsActivity about = follow(nextStarted());

        // Each label is compared with the ApplicationUtil value computed for the same activity.
        assertEquals(ApplicationUtil.getVersion(about), ((TextView) about.findView(R.id.version)).getText().toString());
        assertEquals(ApplicationUtil.getBuildNumber(about), ((TextView) about.findView(R.id.build)).getText().toString());
        assertEquals(ApplicationUtil.getCopyright(about), ((TextView) about.findView(R.id.copyright)).getText().toString());
        about.findView(R.id.license_agreement).performClick();
        // The licence link opens nothing inside the app; it records an ACTION_VIEW intent whose
        // data string is the licence URL resource.
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.license_agreement_url), link.getDataString());
    }

    @Test
    public void aboutSpeechKitOpensItsLink() throws Exception {
        DetailsActivity settings = open(NavigationControllerActivity::openSettings);
        settings.findView(R.id.about_speech_kit).performClick();
        DetailsActivity about = follow(nextStarted());
        about.findView(R.id.more).performClick();
        assertEquals(app.getString(R.string.speechkit_api_link), nextStarted().getDataString());
    }

    @Test
    public void shareAppStartsAShareIntent() throws Exception {
        DetailsActivity settings = open(NavigationControllerActivity::openSettings);
        settings.findView(R.id.share_app).performClick();
        Intent share = chosen(nextStarted());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.content_for_sharing), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commandExamplesListTheCategoriesAndExpandToTheirExamples() throws Exception {
        DetailsActivity examples = open(NavigationControllerActivity::openCommandExamples);
        ListView list = examples.findView(R.id.list);
        // The categories load off the main thread. The adapter's count includes footer views, so
        // they are subtracted before comparing with the six categories.
        waitFor("the categories", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 6);
        // A few drawn frames let the list lay out its rows before getChildAt(0) is read.
        drawFor(examples, 100);

        View firstRow = list.getChildAt(0);
        assertTrue(texts(firstRow).contains("Диктовка"));
        // texts() skips views that are not visible, so the example text is missing while the row
        // is collapsed.
        assertFalse(String.join("\n", texts(firstRow)).contains("купить хлеб и молоко"));
        firstRow.performClick();
        // Expanding is animated, and the list moves only while it is drawn, so a full second of
        // frames is drawn before the row is read again.
        drawFor(examples, 1000);
        assertTrue(String.join("\n", texts(list.getChildAt(0))).contains("купить хлеб и молоко"));
    }

    private static MenuItem sendItem(DetailsActivity feedback) {
        // The menu item is null until the toolbar's menu has been built, which is why the feedback
        // tests wait for it before using it.
        Toolbar toolbar = feedback.findView(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.send_feedback);
    }

    /** Answers every question of the form: the first choice, or a line of text. */
    private static void answerAll(DetailsActivity feedback) {
        // Each child of the first child of the scroll container is taken to be one question of the
        // form.
        ViewGroup questions = (ViewGroup) ((ViewGroup) feedback.findView(R.id.scroll_view_container)).getChildAt(0);
        for (int i = 0; i < questions.getChildCount(); i++) {
            View question = questions.getChildAt(i);
            View choice = question.findViewById(R.id.feedback_answer_1);
            View text = question.findViewById(R.id.edit_text1);
            // A choice question gets its first option clicked. A text question gets a line holding
            // '&' and '#', characters that would split or cut a mailto query if left raw, which
            // the body check in the email test relies on. Questions with neither widget are left
            // alone.
            if (choice instanceof RadioButton || choice instanceof CheckBox) {
                choice.performClick();
            } else if (text != null) {
                ((EditText) text).setText("ответ " + i + " & #" + i);
            }
        }
    }

    /** A field of a mailto address's query, decoded. */
    private static String mailtoField(Uri mailto, String name) {
        // The encoded part is used so that an '&' inside a value stays percent-encoded and
        // splitting on '&' only separates fields. For example, "x?subject=a%26b&body=c" yields the
        // field "subject=a%26b", which decodes to "a&b". With no '?', indexOf gives -1 and the
        // scan starts at 0.
        String address = mailto.getEncodedSchemeSpecificPart();
        for (String field : address.substring(address.indexOf('?') + 1).split("&")) {
            if (field.startsWith(name + "=")) {
                return Uri.decode(field.substring(name.length() + 1));
            }
        }
        // The field is absent, so the assertion compares against null.
        return null;
    }

    @Test
    public void feedbackIsSentByEmailOnceReadyAndKeptAcrossVisits() throws Exception {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted(); // the first-start screen
        main.openFeedback();
        Intent intent = nextStarted();
        // The activity is built by hand rather than through start() so the controller stays at
        // hand for pausing, stopping and destroying.
        ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        DetailsActivity feedback = controller.get();
        waitFor("the menu", () -> sendItem(feedback) != null);
        // Send stays disabled until every question has an answer.
        assertFalse(sendItem(feedback).isEnabled());

        answerAll(feedback);
        // Running queued tasks lets the form refresh the menu's enabled state after the answers.
        idle();
        assertTrue(sendItem(feedback).isEnabled());
        ((Toolbar) feedback.findView(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send_feedback, 0);
        Intent email = chosen(nextStarted());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("ответ"));
        // a mail app reads the subject and body from the mailto address: they come whole
        assertEquals(email.getStringExtra(Intent.EXTRA_SUBJECT), mailtoField(email.getData(), "subject"));
        assertEquals(email.getStringExtra(Intent.EXTRA_TEXT), mailtoField(email.getData(), "body"));

        // leaving saves the answers; the next visit brings them back and offers to clear them
        controller.pause();
        // Answers are saved after the pause without blocking, so the test waits for Preferences to
        // hold one before tearing the screen down.
        waitFor("the answers saved", () -> Preferences.getInstance().getFeedbackQuestions().contains("ответ"));
        controller.stop().destroy();

        // The same intent reopens the form as a fresh activity.
        DetailsActivity again = start(DetailsActivity.class, intent);
        // The saved answers are restored after the screen has started, so the test waits until one
        // shows up among the visible texts.
        waitFor("the answers shown", () -> String.join("\n", texts(again.findView(R.id.scroll_view_container))).contains("ответ"));
        View bar = again.findView(R.id.notification_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar offers to clear the restored answers.
        assertTrue(texts(bar).contains(app.getString(R.string.feedback_clear)));
    }

    @Test
    public void theFeedbackFormStillWorksWhenItsScreenIsRebuilt() throws Exception {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted(); // the first-start screen
        main.openFeedback();
        // This test also keeps the controller, because it needs to recreate the activity.
        ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, nextStarted()).setup();
        waitFor("the menu", () -> sendItem(controller.get()) != null);

        // recreate() replaces the controller's activity, so the old reference is dropped and
        // controller.get() is called again below.
        controller.recreate();
        DetailsActivity feedback = controller.get();
        waitFor("the menu", () -> sendItem(feedback) != null);
        // the bar was never shown, so it stays hidden
        assertEquals(View.GONE, feedback.findView(R.id.notification_bar).getVisibility());
        // the same questions get the new screen's widgets
        answerAll(feedback);
        idle();
        // Answering through the new screen's widgets must still enable Send, proving that the form
        // follows the rebuilt views.
        assertTrue(sendItem(feedback).isEnabled());
    }

    @Test
    public void bothThemesRenderAndTheLightOneIsTheDefault() throws Exception {
        NavigationControllerActivity light = start(NavigationControllerActivity.class);
        // With no theme in Preferences, the main activity is given the light theme.
        assertEquals(R.style.Theme_Yandex_Light, (int) org.robolectric.Shadows.shadowOf(light).callGetThemeResId());
        // Drawing one frame makes any failure to render with the theme surface as an exception.
        drawFor(light, 16);

        // The theme is read when an activity starts, so only the main activity built after this
        // call gets the dark theme.
        Preferences.getInstance().setTheme(Preferences.THEME_DARK);
        NavigationControllerActivity dark = start(NavigationControllerActivity.class);
        assertEquals(R.style.Theme_Yandex_Dark, (int) org.robolectric.Shadows.shadowOf(dark).callGetThemeResId());
        drawFor(dark, 16);
    }
}

/*
 * Runs dictation end to end through the note editor. A VinsServer is started before each test and
 * stopped after it, words are fed to the Microphone, and the main looper runs until the editor's
 * text, its microphone bar, the clipboard, a recorded intent or the stored note shows the expected
 * result. Every media player the app creates is recorded, so the sounds it plays can be checked in
 * order. The tests compare the bar's state as a number: they wait for 2 while listening and 3 once
 * stopped, and expect 0 when the editor is ready or after an error. Saves are proved by reading
 * the note back through the content resolver.
 */
package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import host.VinsServer;
import host.engine.Microphone;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.speechkit.command.Command;
import ru.yandex.dictation.view.editnote.EditNoteTextView;
import ru.yandex.dictation.view.microphonebar.MicrophoneBarController;
import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.internal.Tester;

public class DictationTest extends AppTest {

    private VinsServer vins;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startVins() throws Exception {
        vins = VinsServer.start();
        // The listener is set before any activity exists, so every player the app creates is
        // captured in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopVins() {
        vins.stop();
    }

    /** The raw sounds played so far, in order. */
    private List<Integer> sounds() {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Each player is reduced to its source resource id, so lists of raw resources can be
            // compared directly.
            sounds.add(player.getSourceResId());
        }
        return sounds;
    }

    private NavigationControllerActivity startList() {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted(); // the first-start screen
        return main;
    }

    private static String text(NoteEditorActivity editor) {
        return ((EditNoteTextView) editor.findView(R.id.edit_view)).getText().toString();
    }

    private static MicrophoneBarController bar(NoteEditorActivity editor) {
        return editor.findView(R.id.microphone_bar);
    }

    /**
     * Reads the first row of the notes table, or gives null when the table is empty. A waitFor
     * therefore keeps polling until a row with the wanted text exists. The tests that use it hold
     * a single note.
     */
    private String storedContent() {
        Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, null, null, null, null);
        String content = c.moveToFirst() ? Notes.getContent(c) : null;
        c.close();
        return content;
    }

    @Test
    public void aNewNoteIsDictatedFromTheFloatingMicrophone() {
        NavigationControllerActivity main = startList();
        // The click only records an intent for the editor, which is then built by hand so the test
        // keeps its controller.
        main.findView(R.id.floating_microphone).performClick();
        ActivityController<NoteEditorActivity> controller =
                Robolectric.buildActivity(NoteEditorActivity.class, nextStarted()).setup();
        NoteEditorActivity editor = controller.get();
        // A new note starts listening by itself, and by then exactly one sound, the ready sound,
        // has been played.
        waitFor("listening", () -> bar(editor).getState() == 2);
        assertEquals(List.of(R.raw.mic_ready), sounds());

        // Microphone.say is used without heard() so the editor can be watched while the engine is
        // still working. Each looper task is followed by a check, so the passing partial text with
        // an ellipsis is caught. The one-element array lets the lambda record that it was seen.
        Microphone.say("купить хлеб");
        boolean[] partialShown = {false};
        waitFor("the first utterance", () -> {
            partialShown[0] |= text(editor).startsWith("купить") && text(editor).contains("\u2026");
            return text(editor).equals("купить хлеб");
        });
        assertTrue("no partial result was printed", partialShown[0]);
        // saved while listening, every few seconds
        waitFor("the autosave", () -> "купить хлеб".equals(storedContent()));
        // say() returns only once the engine has heard the words; the editor's text is then
        // awaited separately.
        say("и молоко");
        waitFor("the second utterance", () -> text(editor).equals("купить хлеб и молоко"));

        // Pausing the editor triggers the final save.
        controller.pause();
        waitFor("the save", () -> "купить хлеб и молоко".equals(storedContent()));
        controller.stop().destroy();
        ListView list = main.findView(R.id.pinned_list);
        // The list refreshes off the main thread after the editor is gone, so its adapter count is
        // awaited rather than read at once.
        waitFor("the note in the list", () -> list.getAdapter().getCount() == 2);
    }
    /** Opens a new note from the note list; it starts listening by itself. */
    private ActivityController<NoteEditorActivity> dictateNewNote() {
        NavigationControllerActivity main = startList();
        main.findView(R.id.floating_microphone).performClick();
        ActivityController<NoteEditorActivity> controller =
                Robolectric.buildActivity(NoteEditorActivity.class, nextStarted()).setup();
        // Returns only once the bar reports listening, so callers can dictate straight away.
        waitFor("listening", () -> bar(controller.get()).getState() == 2);
        return controller;
    }

    /** Dictates the words and waits until the editor shows what they make. */
    private static void dictate(NoteEditorActivity editor, String words, String expected) {
        say(words);
        // The editor updates after the engine has heard the words, so the text is awaited instead
        // of being read right after say().
        waitFor("\"" + expected + "\"", () -> text(editor).equals(expected));
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives null when there is no primary clip, which is why the tests call equals on the
        // expected string.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void openingTheEditorInitializesTheSpeechKit() {
        // The note is inserted directly, so the editor opens an existing note and does not start
        // listening by itself.
        Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, Notes.toContentValues("а", "а", 1, 1));
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("note_id", ContentUris.parseId(uri));
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        // The button's description stays null until the engine is ready; then it is the first of
        // the microphone state strings and the bar is in state 0.
        waitFor("the ready microphone", () -> editor.findView(R.id.microphone_button).getContentDescription() != null);
        assertEquals(app.getResources().getStringArray(R.array.microphone_states)[0], editor.findView(R.id.microphone_button).getContentDescription());
        assertEquals(0, bar(editor).getState());

        StringBuilder log = new StringBuilder();
        new Tester(log::append).call();
        // Tester writes the engine's log through the appender, and the three setup lines must
        // appear together and in this order.
        assertTrue(log.toString(), log.toString().contains("configured\nvins initialized: ru-RU\nvins module added: speechkit"));
    }

    @Test
    public void theHotwordOnTheNoteListOpensANewNoteThatListens() {
        NavigationControllerActivity main = startList();
        say("привет");
        // An idle second gives delayed work a chance to run, so the null check below is not made
        // too early.
        idleFor(1000);
        assertEquals(null, nextStarted());

        say("Новая заметка");
        idleFor(1000);
        Intent intent = nextStarted();
        assertEquals(NoteEditorActivity.class.getName(), intent.getComponent().getClassName());
        // A new note is opened with note_id -1.
        assertEquals(-1, intent.getLongExtra("note_id", 0));
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        waitFor("listening", () -> bar(editor).getState() == 2);
        assertTrue(main.findView(R.id.pinned_list) != null);
    }

    @Test
    public void theMicrophoneButtonStopsAndRestartsListeningAndShowsThePower() {
        NoteEditorActivity editor = dictateNewNote().get();
        // The words go in without heard() so the bar's volume can be sampled while they play; the
        // loudest sample must exceed 0.5.
        Microphone.say("длинноеслово");
        float[] loudest = {0};
        waitFor("the word", () -> {
            loudest[0] = Math.max(loudest[0], bar(editor).getVolume());
            return text(editor).equals("длинноеслово");
        });
        assertTrue("no power level was shown", loudest[0] > 0.5f);

        // The microphone button toggles listening: the first click stops it, the second starts it
        // again.
        editor.findView(R.id.microphone_button).performClick();
        waitFor("stopped", () -> bar(editor).getState() == 3);
        editor.findView(R.id.microphone_button).performClick();
        waitFor("listening again", () -> bar(editor).getState() == 2);
        dictate(editor, "ещё", "длинноеслово ещё");

        // While listening, the first back press only stops; the second finishes the activity.
        editor.onBackPressed();
        waitFor("stopped by back", () -> bar(editor).getState() == 3);
        assertTrue(!editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void voiceCommandsRemoveSelectAndUndo() {
        NoteEditorActivity editor = dictateNewNote().get();
        dictate(editor, "раз два три", "раз два три");

        say(VinsServer.REMOVE);
        TextView hint = editor.findView(R.id.hint_text_view);
        waitFor("the removing hint", () -> hint.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.removing), hint.getText().toString());
        // REMOVE drops the last word, taking "раз два три" to "раз два".
        waitFor("the removal", () -> text(editor).equals("раз два"));
        // the command ends when its last hint has been shown for its time
        idleFor(Command.DEFAULT_HINT_DELAY + 100);
        assertTrue(hint.getVisibility() != View.VISIBLE);

        say(VinsServer.UNDO);
        waitFor("the undo", () -> text(editor).equals("раз два три"));
        say(VinsServer.REDO);
        waitFor("the redo", () -> text(editor).equals("раз два"));

        say(VinsServer.SELECT);
        EditText edit = editor.findView(R.id.yandex_edit_text);
        // In "раз два", "раз " is 4 characters long, so a selection from 4 to 7 covers the last
        // word.
        waitFor("the selection", () -> edit.getSelectionStart() == 4 && edit.getSelectionEnd() == 7);
    }

    @Test
    public void voiceCommandsCopyCutAndPasteThroughTheClipboard() {
        NoteEditorActivity editor = dictateNewNote().get();
        dictate(editor, "раз два", "раз два");
        say(VinsServer.COPY);
        waitFor("the copy", () -> "раз два".equals(clipboard()));

        say(VinsServer.CUT);
        waitFor("the cut", () -> text(editor).equals("раз"));
        idleFor(Command.DEFAULT_HINT_DELAY + 100);
        // the cut word is the buffer that the next command puts on the clipboard
        dictate(editor, "три", "раз три");
        // After the cut, the clipboard holds the cut word only once the next dictation has run, as
        // the comment above says.
        assertEquals("два", clipboard());
        say(VinsServer.PASTE);
        // PASTE appends the clipboard's word at the end of the text.
        waitFor("the paste", () -> text(editor).equals("раз три два"));
    }

    @Test
    public void voiceCommandsStopListeningShowAMessageAndSendToAnApp() {
        NoteEditorActivity editor = dictateNewNote().get();
        dictate(editor, "привет всем", "привет всем");
        say(VinsServer.HELP);
        // HELP shows its message on the microphone bar.
        waitFor("the message", () -> VinsServer.HELP_MESSAGE.equals(bar(editor).getMessage().toString()));

        say(VinsServer.SEND_MAIL);
        // peek leaves the intent queued, so nextStarted() below can still take it.
        waitFor("the share", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = nextStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("привет всем", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending to an app also stops listening.
        waitFor("stopped by sending", () -> bar(editor).getState() == 3);

        editor.findView(R.id.microphone_button).performClick();
        waitFor("listening again", () -> bar(editor).getState() == 2);
        say(VinsServer.STOP);
        waitFor("stopped by voice", () -> bar(editor).getState() == 3);
        // The STOP command leaves the note's text as it was.
        assertEquals("привет всем", text(editor));
    }

    @Test
    public void readingAloudShowsPlayingAndWithNoTextListeningGoesOn() {
        ActivityController<NoteEditorActivity> controller = dictateNewNote();
        NoteEditorActivity editor = controller.get();
        say(VinsServer.READ);
        // READ on an empty note shows the no-text message, and the bar goes back to listening.
        waitFor("the no-text message", () -> app.getString(R.string.no_text_to_read).equals(bar(editor).getMessage().toString()));
        waitFor("listening on", () -> bar(editor).getState() == 2);

        dictate(editor, "раз два", "раз два");
        say(VinsServer.READ);
        // The bar reports playing while the text is read aloud and stops reporting it when
        // playback ends.
        waitFor("playing", () -> bar(editor).isPlaying());
        waitFor("played", () -> !bar(editor).isPlaying());
        StringBuilder log = new StringBuilder();
        new Tester(log::append).call();
        assertTrue(log.toString().contains("read aloud: раз два"));
        // the engine records again after the playback: dictation goes on, into the note
        dictate(editor, "три", "раз два три");
        controller.pause();
        waitFor("the save", () -> "раз два три".equals(storedContent()));
    }

    @Test
    public void correctionReplacesTheSelectedFragmentAndStopsListening() {
        String note = "Раз два три. Четыре пять шесть семь восемь девять.";
        // The note has two sentences, and the cursor is put on "семь" in the second one.
        Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, Notes.toContentValues(note, note, 1, 1));
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("note_id", ContentUris.parseId(uri));
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        waitFor("the note", () -> text(editor).equals(note)
                && editor.findView(R.id.microphone_button).getContentDescription() != null);

        EditNoteTextView view = editor.findView(R.id.edit_view);
        view.setCursorPosition(note.indexOf("семь"));
        ((Toolbar) editor.findView(R.id.toolbar)).getMenu().performIdentifierAction(R.id.corrector, 0);
        waitFor("listening for the correction", () -> bar(editor).getState() == 2);
        // getCorrectionPos gives the fragment's start and end. The test requires it to begin after
        // the first '.' and end before the note's last character, inside the second sentence.
        int[] fragment = view.getCorrectionPos();
        assertTrue(fragment[0] > note.indexOf('.') && fragment[1] < note.length());

        say("ОДИН");
        // The expected text splices the spoken word in place of the fragment, leaving both sides
        // untouched.
        String corrected = note.substring(0, fragment[0]) + "ОДИН" + note.substring(fragment[1]);
        waitFor("the correction", () -> text(editor).equals(corrected));
        // After a correction the bar only has to leave the listening state; no exact state is
        // required.
        waitFor("stopped", () -> bar(editor).getState() != 2);
    }

    @Test
    public void anEngineErrorIsShownAndTheSpotterRestarts() throws Exception {
        ActivityController<NoteEditorActivity> controller = dictateNewNote();
        NoteEditorActivity editor = controller.get();
        dictate(editor, "первая строка", "первая строка");
        // With the server stopped, the next request fails; the bar shows the network error and
        // returns to state 0.
        vins.stop();
        say("куда-то");
        waitFor("the error", () -> app.getString(R.string.error_network).equals(bar(editor).getMessage().toString()));
        assertEquals(0, bar(editor).getState());
        // the words heard stay, the cursor where it was before them
        assertEquals("первая строка куда-то", text(editor));
        // The field is reassigned so that the @After method stops this new server.
        vins = VinsServer.start();
        // the spotter listens again: its phrase starts the listening
        say("начать диктовку");
        waitFor("listening again", () -> bar(editor).getState() == 2);
        // the new session starts from the text as it is, and the stop leaves each utterance once
        String expected = "первая строка вторая строка куда-то";
        dictate(editor, "вторая строка", expected);
        editor.findView(R.id.microphone_button).performClick();
        waitFor("stopped", () -> bar(editor).getState() != 2);
        // An idle second lets any late result land before the text is checked again.
        idleFor(1000);
        assertEquals(expected, text(editor));
        controller.pause();
        waitFor("the save", () -> expected.equals(storedContent()));
    }

    @Test
    public void startingBeforeTheSpeechKitIsReadySaysSo() {
        Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, Notes.toContentValues("а", "а", 1, 1));
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("note_id", ContentUris.parseId(uri));
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        // The click comes right after setup, before the engine is ready, and the message is
        // checked without running the looper.
        editor.findView(R.id.microphone_button).performClick();
        assertEquals(app.getString(R.string.error_sk_not_initialized), bar(editor).getMessage().toString());
    }

    @Test
    public void theConfiguredLocationGoesIntoTheVinsRequests() throws Exception {
        NoteEditorActivity editor = dictateNewNote().get();
        Location here = new Location("test");
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        // The engine is reconfigured with a location provider, so the requests sent after this
        // carry that location.
        SpeechKit.getInstance().configure(app, "key", () -> here);
        dictate(editor, "здесь", "здесь");
        // The first request the server recorded must hold the provider's latitude and longitude,
        // compared within 1e-9.
        JSONObject location = vins.requests().get(0).getJSONObject("Location");
        assertEquals(55.75, location.getDouble("Lat"), 1e-9);
        assertEquals(37.62, location.getDouble("Lon"), 1e-9);
    }
}

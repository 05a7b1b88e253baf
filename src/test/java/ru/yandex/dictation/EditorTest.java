/*
 * Drives the note editor under Robolectric against the app's notes content provider. Each test
 * seeds rows through the content resolver, opens the editor with a note_id extra, acts on its text
 * field or toolbar menu, and then checks the views or the stored rows. Saving and deleting happen
 * when the activity is paused, so tests call pause(), wait for the provider's contents to change,
 * and only then stop and destroy the controller. stored() renders the whole table as title|content
 * lines, so one string comparison checks both how many notes exist and what each holds.
 */
package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.view.editnote.EditNoteTextView;
import ru.yandex.dictation.view.editnote.WaitingCursorSpan;
import ru.yandex.dictation.view.microphonebar.MicrophoneBarController;

public class EditorTest extends AppTest {

    /**
     * Inserts a note whose title and content are both the given text, with creation and
     * modification times set to now. It returns the row id parsed from the URI the provider hands
     * back, which tests pass on as the editor's note_id extra.
     */
    private long addNote(String content) {
        long now = System.currentTimeMillis();
        Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, Notes.toContentValues(content, content, now, now));
        return ContentUris.parseId(uri);
    }

    /** The stored notes as "title|content", newest first. */
    private String stored() {
        // Ordering by modification time descending keeps the output stable when several rows
        // exist. With no rows the loop never runs and the result is the empty string, which the
        // save and deletion waits test for.
        Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, null, null, null, Notes.Columns.DATE_MODIFIED + " desc");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // The newline goes in only once the builder already holds something, so two notes give
            // "a|b\nc|d" with no leading or trailing newline.
            sb.append(sb.length() == 0 ? "" : "\n").append(Notes.getTitle(c)).append('|').append(Notes.getContent(c));
        }
        c.close();
        return sb.toString();
    }

    /**
     * Puts the id in the note_id extra, runs setup() (create, start, resume) and then idle() so
     * pending work runs. Passing -1, as the new-note test does, opens the editor with no saved
     * note behind it.
     */
    private ActivityController<NoteEditorActivity> openEditor(long noteId) {
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("note_id", noteId);
        ActivityController<NoteEditorActivity> controller = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static EditNoteTextView editView(NoteEditorActivity editor) {
        return editor.findView(R.id.edit_view);
    }

    private static EditText editText(NoteEditorActivity editor) {
        return editor.findView(R.id.yandex_edit_text);
    }

    /**
     * Copy, share and corrector are fired with performIdentifierAction on this toolbar menu rather
     * than by clicking views.
     */
    private static Menu menu(NoteEditorActivity editor) {
        return ((Toolbar) editor.findView(R.id.toolbar)).getMenu();
    }

    @Test
    public void openingASavedNoteShowsItWithTheCursorAtTheEnd() {
        long id = addNote("Купить хлеб. И молоко");
        NoteEditorActivity editor = openEditor(id).get();
        // The note loads asynchronously, so the test waits for the edit view to hold text before
        // asserting anything about it.
        waitFor("the note", () -> editView(editor).getText().length() > 0);
        assertEquals("Купить хлеб. И молоко", editView(editor).getText().toString());
        // The expected cursor position is the text's length: "Купить хлеб. И молоко" is 21
        // characters, so the cursor sits at 21, just past the last letter.
        assertEquals("Купить хлеб. И молоко".length(), editView(editor).getCursorPosition());
    }

    @Test
    public void leavingANewNoteCreatesItTitledByItsFirstSentence() {
        // With -1 no row exists yet, so the table stays empty until the pause saves the typed
        // text.
        ActivityController<NoteEditorActivity> controller = openEditor(-1);
        editText(controller.get()).setText("Купить хлеб. И молоко");
        // Pausing is what triggers the save, so the test waits for a row to appear before
        // finishing the lifecycle.
        controller.pause();
        waitFor("the save", () -> !stored().isEmpty());
        controller.stop().destroy();
        // The title is the text up to the first sentence end with the period dropped, "Купить
        // хлеб", while the content keeps the full text.
        assertEquals("Купить хлеб|Купить хлеб. И молоко", stored());
    }

    @Test
    public void editingASavedNoteUpdatesItAndANoteWithoutWordsGetsTheNewNoteTitle() {
        long id = addNote("старый текст");
        ActivityController<NoteEditorActivity> controller = openEditor(id);
        waitFor("the note", () -> editView(controller.get()).getText().length() > 0);
        // Three periods hold no word, so no first sentence can serve as the title and the new_note
        // string resource is used instead.
        editText(controller.get()).setText("...");
        controller.pause();
        // The old row is already stored, so a non-empty table proves nothing here; only the "|..."
        // suffix shows the save has landed.
        waitFor("the save", () -> stored().endsWith("|..."));
        controller.stop().destroy();
        // A single expected line shows the update rewrote the existing row rather than adding a
        // second one.
        assertEquals(app.getString(R.string.new_note) + "|...", stored());
    }

    @Test
    public void emptyingASavedNoteAndLeavingDeletesIt() {
        long id = addNote("лишняя заметка");
        ActivityController<NoteEditorActivity> controller = openEditor(id);
        waitFor("the note", () -> editView(controller.get()).getText().length() > 0);
        // Emptying an existing note's text is what makes leaving delete its row; the wait for an
        // empty table is itself the check.
        editText(controller.get()).setText("");
        controller.pause();
        waitFor("the deletion", () -> stored().isEmpty());
        controller.stop().destroy();
    }

    @Test
    public void copyPutsTheWholeTextOnTheClipboardAndSaysSo() {
        long id = addNote("весь этот текст");
        NoteEditorActivity editor = openEditor(id).get();
        waitFor("the note", () -> editView(editor).getText().length() > 0);
        // Copy needs no selection: the clipboard's first item must hold the whole note, and the
        // notification bar must be visible with the copied-to-clipboard message.
        menu(editor).performIdentifierAction(R.id.copy, 0);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("весь этот текст", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View bar = editor.findView(R.id.notification_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(texts(bar).contains(app.getString(R.string.all_text_has_been_copied_to_clipboard)));
    }

    /**
     * Takes the next started intent, which must be a chooser wrapping an ACTION_SEND intent in
     * EXTRA_INTENT, and returns the inner one. Each call consumes one started intent, so it is
     * called once per share action.
     */
    private Intent sharedText() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void shareSendsTheSelectionOrElseTheWholeText() {
        long id = addNote("один два три");
        NoteEditorActivity editor = openEditor(id).get();
        waitFor("the note", () -> editView(editor).getText().length() > 0);

        menu(editor).performIdentifierAction(R.id.share, 0);
        assertEquals("один два три", sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // In "один два три" indices 0–3 are "один" and 4 is the space, so the range 5 to 8 (end
        // exclusive) covers exactly "два".
        editText(editor).setSelection(5, 8);
        menu(editor).performIdentifierAction(R.id.share, 0);
        assertEquals("два", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCorrectorIsOfferedOnlyWithTextAndCorrectsTheSelectedFragment() {
        long id = addNote("один два три");
        ActivityController<NoteEditorActivity> controller = openEditor(id);
        NoteEditorActivity editor = controller.get();
        waitFor("the note", () -> editView(editor).getText().length() > 0);
        // The corrector item is enabled only once the note has text, and the microphone button
        // gets a content description later. The test waits for both before triggering the
        // corrector.
        waitFor("the corrector", () -> menu(editor).findItem(R.id.corrector).isEnabled());
        MicrophoneBarController bar = editor.findView(R.id.microphone_bar);
        waitFor("the speech kit", () -> editor.findView(R.id.microphone_button).getContentDescription() != null);

        editText(editor).setSelection(5, 8);
        menu(editor).performIdentifierAction(R.id.corrector, 0);
        // The edit view's state must become 2 synchronously with the menu action, before any
        // looper time passes.
        assertEquals(2, editView(editor).getState());
        idleFor(1000);
        // onBeginCorrection started a recognition in correction mode: the bar prepares to listen
        assertEquals(1, bar.getState());

        // a waiting cursor that goes with the correction at once leaves no cursor running
        editView(editor).setCorrectionText("два", true);
        editView(editor).setCorrectionText("два", false);
        editView(editor).setState(EditNoteTextView.STATE_IDLE);
        idleFor(200);
        EditText correction = editor.findView(R.id.correction_text);
        // Spans are searched from 0 to the correction field's length, so a WaitingCursorSpan left
        // anywhere in it would be counted.
        assertEquals(0, correction.getText().getSpans(0, correction.length(), WaitingCursorSpan.class).length);

        controller.pause();

        // leaving correction before its window shows leaves the text as it was
        NoteEditorActivity other = openEditor(addNote("три четыре")).get();
        waitFor("the corrector", () -> menu(other).findItem(R.id.corrector).isEnabled());
        menu(other).performIdentifierAction(R.id.corrector, 0);
        // Going back to STATE_IDLE right after the corrector action gives no time for the
        // correction window. After a second the text field must be enabled and correction_view
        // must be GONE.
        editView(other).setState(EditNoteTextView.STATE_IDLE);
        idleFor(1000);
        assertTrue(editText(other).isEnabled());
        assertEquals(View.GONE, other.findView(R.id.correction_view).getVisibility());

        // A note stored with empty content loads no text, so the test only idles instead of
        // waiting for text, and the corrector item must stay disabled.
        long empty = addNote("");
        NoteEditorActivity emptyEditor = openEditor(empty).get();
        idle();
        assertFalse(menu(emptyEditor).findItem(R.id.corrector).isEnabled());
    }
}

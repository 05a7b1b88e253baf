package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import host.VinsServer;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.view.editnote.EditNoteTextView;
import ru.yandex.dictation.view.microphonebar.MicrophoneBarController;

public class DictationTest extends AppTest {

    private VinsServer vins;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startVins() throws Exception {
        vins = VinsServer.start();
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

    private String storedContent() {
        Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, null, null, null, null);
        String content = c.moveToFirst() ? Notes.getContent(c) : null;
        c.close();
        return content;
    }

    @Test
    public void aNewNoteIsDictatedFromTheFloatingMicrophone() {
        NavigationControllerActivity main = startList();
        main.findView(R.id.floating_microphone).performClick();
        ActivityController<NoteEditorActivity> controller =
                Robolectric.buildActivity(NoteEditorActivity.class, nextStarted()).setup();
        NoteEditorActivity editor = controller.get();
        waitFor("listening", () -> bar(editor).getState() == 2);
        assertEquals(List.of(R.raw.mic_ready), sounds());

        host.engine.Microphone.say("купить хлеб");
        boolean[] partialShown = {false};
        waitFor("the first utterance", () -> {
            partialShown[0] |= text(editor).startsWith("купить") && text(editor).contains("\u2026");
            return text(editor).equals("купить хлеб");
        });
        assertTrue("no partial result was printed", partialShown[0]);
        say("и молоко");
        waitFor("the second utterance", () -> text(editor).equals("купить хлеб и молоко"));

        controller.pause();
        waitFor("the save", () -> "купить хлеб и молоко".equals(storedContent()));
        controller.stop().destroy();
    }
}

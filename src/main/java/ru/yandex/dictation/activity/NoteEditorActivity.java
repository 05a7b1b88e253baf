/*
 * Opens one note in NoteEditorFragment, using a note id passed in the intent, with a slide-in
 * entry animation and a slide-out exit. The home button goes through the back handling, and the
 * fallback finishes with the reverse animation.
 */
package ru.yandex.dictation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import ru.yandex.dictation.R;
import ru.yandex.dictation.fragment.notes.NoteEditorFragment;

public class NoteEditorActivity extends AbstractActivity {

    private static final String INTENT_EXTRA_NOTE_ID = "note_id";

    public static void openNoteEditor(Activity activity) {
        // The no-id overload sends -1, the same default onCreate uses when the extra is missing,
        // so both paths hand -1 to NoteEditorFragment.newInstance.
        openNoteEditor(activity, -1);
    }

    public static void openNoteEditor(Activity activity, long noteId) {
        Intent intent = new Intent(activity, NoteEditorActivity.class);
        intent.putExtra(INTENT_EXTRA_NOTE_ID, noteId);
        activity.startActivity(intent);
        // Called right after startActivity, so the new screen slides in from the right while the
        // caller fades out.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            long noteId = intent.getLongExtra(INTENT_EXTRA_NOTE_ID, -1);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                .replace(R.id.content, NoteEditorFragment.newInstance(noteId))
                .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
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
        finish();
        // Set right after finish so that closing mirrors opening: this screen slides out to the
        // right while the one below fades in.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }

}

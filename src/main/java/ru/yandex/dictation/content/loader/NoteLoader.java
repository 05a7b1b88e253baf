/*
 * Loads the single note with a given id using the full notes projection. The static helpers carry
 * that id through a loader Bundle.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import ru.yandex.dictation.content.dal.Notes;

/**
 * Лоадер для заметки.
 */
public class NoteLoader extends CursorLoader {
    private static final String ARGUMENT_NOTE_ID = "note_id";

    private static final String WHERE_CLAUSE = Notes.Columns._ID + " = ?";

    public static Bundle makeArguments(long noteId) {
        Bundle args = new Bundle();
        args.putLong(ARGUMENT_NOTE_ID, noteId);
        return args;
    }

    public static long getIdFromArguments(Bundle args) {
        // Null args give -1. A Bundle without the key gives getLong's default of 0.
        return (args == null) ? -1 : args.getLong(NoteLoader.ARGUMENT_NOTE_ID);
    }

    public NoteLoader(Context context, long noteId) {
        // The id is bound as a string argument to the "_id = ?" clause, and no sort order is
        // needed for one row.
        super(context, Notes.CONTENT_URI, Notes.PROJECTION, WHERE_CLAUSE, new String[] {Long.toString(noteId)}, null);
    }
}

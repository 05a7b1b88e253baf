/*
 * Loads every note, newest-modified first, with only the id, title and modification date needed
 * for a list row.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import ru.yandex.dictation.content.dal.Notes;

/**
 * Лоадер списка заметок.
 */
public class NoteListLoader extends CursorLoader {
    private static final String[] PROJECTION = {
            Notes.Columns._ID,
            Notes.Columns.TITLE,
            Notes.Columns.DATE_MODIFIED
    };

    private static final String SORT_ORDER = Notes.Columns.DATE_MODIFIED + " desc";

    public NoteListLoader(Context context) {
        // Null selection and arguments select all rows.
        super(context, Notes.CONTENT_URI, PROJECTION, null, null, SORT_ORDER);
    }
}

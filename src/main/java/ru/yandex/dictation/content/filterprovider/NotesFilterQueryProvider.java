/*
 * Supplies filter cursors for the notes list by running a LIKE query against the lowercase title
 * and content columns. The user's text is normalised exactly as Notes.toContentValues normalises
 * stored text, and results come newest-modified first.
 */
package ru.yandex.dictation.content.filterprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.util.TextUtil;

/**
 * Простейший провайдер фильтрации, сравнивающий заголовок и содержание заметок, по регистронезависимому шаблону "%query%".
 */
public class NotesFilterQueryProvider implements FilterQueryProvider {
    private static final String[] PROJECTION = {
            Notes.Columns._ID,
            Notes.Columns.TITLE,
            Notes.Columns.DATE_MODIFIED
    };

    private static final String SORT_ORDER = Notes.Columns.DATE_MODIFIED + " desc";

    /**
     * Each placeholder is wrapped in wildcards by SQL concatenation, so the same argument is bound
     * twice, once per column. A query of "Milk" becomes "milk" and matches any row containing it.
     */
    private static final String SELECTION =
            Notes.Columns.TITLE_LOWER + " like '%' || ? || '%' or "
                    + Notes.Columns.CONTENT_LOWER + " like '%' || ? || '%'";

    /**
     * This condition is never true, so an empty or null constraint yields an empty cursor rather
     * than every note.
     */
    private static final String EMPTY_SELECTION = "0 = 1";

    private final ContentResolver mResolver;

    public NotesFilterQueryProvider(Context context) {
        mResolver = context.getContentResolver();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        final String selection;
        final String[] args;

        if (TextUtil.isNullOrEmpty(constraint)) {
            args = null;
            selection = EMPTY_SELECTION;
        } else {
            selection = SELECTION;
            String preparedConstraint = TextUtil.prepareForSearching(String.valueOf(constraint));
            args = new String[]{
                    TextUtil.toLowerCase(preparedConstraint),
                    TextUtil.toLowerCase(preparedConstraint),
            };
        }

        // The projection matches NoteListLoader's projection, so the same list adapter can show
        // either cursor.
        return mResolver.query(Notes.CONTENT_URI, PROJECTION, selection, args, SORT_ORDER);
    }
}

/*
 * Saves a note in the background, inserting it when the argument Bundle has no URI and updating
 * that URI otherwise. Values come from Notes.toContentValues, with the modification time set to
 * the moment of saving. On success it re-queries the note's URI and returns that cursor, and on
 * failure it returns null.
 */
package ru.yandex.dictation.content.loader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.util.TextUtil;

/**
 * Загрузчик для сохранения заметки.
 */
public class SaveNoteLoader extends AbstractActionLoader<Cursor> {
    private static final String ARGUMENT_URI = "uri";
    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_CONTENT = "content";
    private static final String ARGUMENT_DATE_CREATED = "dateCreated";

    private final Bundle mArgs;
    private final ContentResolver mContentResolver;

    public static Bundle makeArguments(Uri uri, String title, String content, long dateCreated) {
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_URI, uri);
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_CONTENT, content);
        args.putLong(ARGUMENT_DATE_CREATED, dateCreated);
        return args;
    }

    /**
     * The args Bundle is read only in loadInBackground and must not be null there.
     */
    public SaveNoteLoader(Context context, Bundle args) {
        super(context);
        mArgs = args;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public Cursor loadInBackground() {
        Uri uri = mArgs.getParcelable(ARGUMENT_URI);
        String title = mArgs.getString(ARGUMENT_TITLE);
        String content = mArgs.getString(ARGUMENT_CONTENT);
        // The creation date is taken from the caller, so an edit keeps the original value while
        // the modification date is renewed on every save.
        long dateCreated = mArgs.getLong(ARGUMENT_DATE_CREATED);
        long dateModified = System.currentTimeMillis();
        ContentValues values = Notes.toContentValues(title, content, dateCreated, dateModified);

        boolean success;

        // No URI means a new note. The insert counts as successful only when it returns a URI
        // whose last segment, normally the new row id, is non-empty.
        if (uri == null) {
            uri = mContentResolver.insert(Notes.CONTENT_URI, values);
            success = uri != null && !TextUtil.isNullOrEmpty(uri.getLastPathSegment());
        } else {
            // An update succeeds only if exactly one row changed. Zero rows, for a note deleted
            // meanwhile, gives a null result.
            success = mContentResolver.update(uri, values, null, null) == 1;
        }

        Cursor cursor = null;
        if (success) {
            // The saved row is read back through the inserted or given URI, so the caller sees the
            // stored title, content and dates.
            cursor = mContentResolver.query(uri, Notes.PROJECTION, null, null, null);
        }

        return cursor;
    }
}

/*
 * Maps content Uris onto the notes table. where() and whereArgs() turn an id Uri into an extra
 * "_id = ?" condition, and each write that changes rows notifies the observers of CONTENT_URI. The
 * database comes from the DatabaseHelper created in onCreate(). Query cursors watch CONTENT_URI,
 * so a change made through either Uri form reaches every open notes cursor.
 */
package ru.yandex.dictation.content.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import ru.yandex.dictation.content.DatabaseUtil;
import ru.yandex.dictation.content.dal.Notes;

/**
 * Serves the notes table at Notes.CONTENT_URI (all notes) and CONTENT_URI/id (one note), and
 * tells the observers of CONTENT_URI about every change.
 */
public class NotesContentProvider extends ContentProvider {

    private static final int NOTES = 1;
    private static final int NOTE = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(DatabaseUtil.AUTHORITY, Notes.TABLE, NOTES);
        // "#" matches one numeric path segment, so TABLE/7 is NOTE, while TABLE/abc matches
        // nothing.
        sUriMatcher.addURI(DatabaseUtil.AUTHORITY, Notes.TABLE + "/#", NOTE);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(Notes.TABLE, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on CONTENT_URI rather than on the queried uri, so a cursor for one note is
        // also refreshed by notifyChange().
        cursor.setNotificationUri(getContext().getContentResolver(), Notes.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri other than a single note, unknown ones included, gets the directory MIME type;
        // getType() never throws.
        return sUriMatcher.match(uri) == NOTE
                ? "vnd.android.cursor.item/vnd." + DatabaseUtil.AUTHORITY + "." + Notes.TABLE
                : "vnd.android.cursor.dir/vnd." + DatabaseUtil.AUTHORITY + "." + Notes.TABLE;
    }

    /**
     * where() is called first only for its check: an unknown uri throws IllegalArgumentException
     * before anything is written. The uri's id, if it has one, is not used, because SQLite assigns
     * the row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = mDatabaseHelper.getWritableDatabase().insert(Notes.TABLE, null, values);
        // SQLiteDatabase.insert() returns -1 on failure; in that case no Uri is returned and no
        // observers are told.
        if (id < 0) {
            return null;
        }
        notifyChange();
        // Example: a new row id of 7 gives CONTENT_URI/7.
        return ContentUris.withAppendedId(Notes.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabaseHelper.getWritableDatabase().delete(Notes.TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers are told only when rows were actually removed.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.update(Notes.TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Notes.CONTENT_URI, null);
    }

    /** For CONTENT_URI/id, the selection is narrowed to that id; its value goes as an argument. */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                return selection;
            case NOTE:
                String byId = BaseColumns._ID + " = ?";
                // The caller's selection is put in parentheses so that an OR inside it cannot
                // widen the id filter. Example: "a = ? OR b = ?" on TABLE/7 gives "(a = ? OR b =
                // ?) AND _id = ?".
                return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // For NOTES the arguments pass through unchanged. An unknown uri has already thrown in
        // where(), which each caller evaluates first.
        if (sUriMatcher.match(uri) != NOTE) {
            return selectionArgs;
        }
        String id = uri.getLastPathSegment();
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[] {id};
        }
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        // The id goes last because its placeholder ends the string that where() built; args {"x",
        // "y"} on TABLE/7 give {"x", "y", "7"}.
        args[selectionArgs.length] = id;
        return args;
    }
}

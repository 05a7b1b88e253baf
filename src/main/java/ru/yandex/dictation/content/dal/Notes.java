/*
 * Defines the notes table, its content URI and columns, and the conversions between note fields
 * and rows. ContentValues built here carry lowercase search copies of the title and content
 * alongside the originals. The static getters read a note's fields from any cursor whose
 * projection includes the requested column.
 */
package ru.yandex.dictation.content.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.yandex.dictation.content.DatabaseUtil;
import ru.yandex.dictation.util.TextUtil;

/**
 * Данные о заметках
 */
public class Notes {
    public static final String TABLE = "notes";

    /**
     * The URI comes from DatabaseUtil.getUri applied to the table name and is shared by every
     * notes loader and the filter provider.
     */
    public static final Uri CONTENT_URI = DatabaseUtil.getUri(TABLE);

    /**
     * The full projection for a single note; it leaves out the lowercase search columns, which
     * exist only for filtering.
     */
    public static final String[] PROJECTION = {
            Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.DATE_CREATED, Columns.DATE_MODIFIED
    };

    private Notes() {
        // Empty
    }

    /**
     * The existing table is dropped first, so any stored notes are lost before the schema is
     * recreated. The lowercase columns are indexed because filtering matches against them.
     */
    public static void onCreate(SQLiteDatabase db) {
        DatabaseUtil.dropTable(db, TABLE);

        DatabaseUtil.TableBuilder notes = new DatabaseUtil.TableBuilder(TABLE);
        notes.addColumn(new DatabaseUtil.ColumnBuilder().integer(Columns._ID).primaryKey());
        notes.addColumn(new DatabaseUtil.ColumnBuilder().text(Columns.TITLE));
        notes.addColumn(new DatabaseUtil.ColumnBuilder().text(Columns.CONTENT));
        notes.addColumn(new DatabaseUtil.ColumnBuilder().integer(Columns.DATE_CREATED));
        notes.addColumn(new DatabaseUtil.ColumnBuilder().integer(Columns.DATE_MODIFIED));
        notes.addColumn(new DatabaseUtil.ColumnBuilder().text(Columns.TITLE_LOWER));
        notes.addColumn(new DatabaseUtil.ColumnBuilder().text(Columns.CONTENT_LOWER));
        notes.create(db);

        // The index is named after the column it covers.
        DatabaseUtil.createIndex(db, TABLE, Columns.TITLE_LOWER, new String[]{Columns.TITLE_LOWER});
        DatabaseUtil.createIndex(db, TABLE, Columns.CONTENT_LOWER, new String[]{Columns.CONTENT_LOWER});
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Empty
    }

    /**
     * The title and content are stored as given. Their search copies pass through
     * prepareForSearching and then toLowerCase, the same steps NotesFilterQueryProvider applies to
     * a query, so both sides of a LIKE comparison are normalised alike.
     */
    public static ContentValues toContentValues(
            String title, String content, long dateCreated, long dateModified) {
        ContentValues values = new ContentValues();
        values.put(Notes.Columns.TITLE, title);
        values.put(Notes.Columns.CONTENT, content);
        values.put(Notes.Columns.DATE_CREATED, dateCreated);
        values.put(Notes.Columns.DATE_MODIFIED, dateModified);
        values.put(Notes.Columns.TITLE_LOWER, TextUtil.toLowerCase(TextUtil.prepareForSearching(title)));
        values.put(Notes.Columns.CONTENT_LOWER, TextUtil.toLowerCase(TextUtil.prepareForSearching(content)));
        return values;
    }

    /**
     * getColumnIndex returns -1 for a column missing from the cursor's projection.
     * NoteListLoader's projection, for example, has no content column, so these getters need a
     * cursor queried with the matching columns.
     */
    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static String getTitle(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.TITLE));
    }

    public static String getContent(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.CONTENT));
    }

    public static long getDateCreated(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.DATE_CREATED));
    }

    public static long getDateModified(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.DATE_MODIFIED));
    }

    /**
     * _ID and the row count column come from BaseColumns.
     */
    public interface Columns extends BaseColumns {
        String TITLE = "title";
        String CONTENT = "content";
        String DATE_CREATED = "date_created";
        String DATE_MODIFIED = "date_modified";
        String TITLE_LOWER = "title_lower";
        String CONTENT_LOWER = "content_lower";
    }
}

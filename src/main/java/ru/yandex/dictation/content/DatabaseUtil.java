/*
 * Builds content Uris under the app's provider authority and runs schema SQL. TableBuilder
 * collects ColumnBuilder definitions and joins them into one CREATE TABLE statement when create()
 * is called.
 */
package ru.yandex.dictation.content;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uris of the app's tables and small builders of their SQL.
 */
public class DatabaseUtil {

    public static final String AUTHORITY = "ru.yandex.dictation.provider";

    private DatabaseUtil() {
        // forbidden
    }

    /** content://AUTHORITY/table */
    public static Uri getUri(String table) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(table).build();
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    public static void createIndex(SQLiteDatabase db, String table, String name, String[] columns) {
        // Example: name "i", table "t" and columns {"a", "b"} give CREATE INDEX IF NOT EXISTS i ON
        // t (a, b); running it again leaves the existing index as it is.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + TextUtils.join(", ", columns) + ")");
    }

    /** "column IN (?, ?, ?)" with count placeholders; the values go as selection arguments. */
    public static String in(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            // The placeholders are separated by commas, so count 3 gives "c IN (?, ?, ?)"; the
            // caller must pass exactly count selection arguments.
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    public static class TableBuilder {
        private final String mTable;
        private final List<ColumnBuilder> mColumns = new ArrayList<ColumnBuilder>();

        public TableBuilder(String table) {
            mTable = table;
        }

        public TableBuilder addColumn(ColumnBuilder column) {
            mColumns.add(column);
            return this;
        }

        public void create(SQLiteDatabase db) {
            // Columns are joined in the order they were added, each through
            // ColumnBuilder.toString(). Without IF NOT EXISTS, execSQL throws an SQLException when
            // the table already exists.
            db.execSQL("CREATE TABLE " + mTable + " (" + TextUtils.join(", ", mColumns) + ")");
        }
    }

    public static class ColumnBuilder {
        private String mDefinition;

        /**
         * integer() and text() replace the whole definition, so one builder describes one column,
         * and its type must be set first.
         */
        public ColumnBuilder integer(String name) {
            mDefinition = name + " INTEGER";
            return this;
        }

        public ColumnBuilder text(String name) {
            mDefinition = name + " TEXT";
            return this;
        }

        /**
         * Appends to the definition, so it must follow integer(): integer("_id").primaryKey()
         * gives "_id INTEGER PRIMARY KEY AUTOINCREMENT".
         */
        public ColumnBuilder primaryKey() {
            mDefinition += " PRIMARY KEY AUTOINCREMENT";
            return this;
        }

        @Override
        public String toString() {
            return mDefinition;
        }
    }
}

/*
 * Persists events and session starts in one SQLite file used by every instance. Each row is tagged
 * with the owner's API key, so queries and deletes touch only that owner's rows. Reports are read
 * oldest first by id and removed by an id bound once sent. All access is synchronized on the
 * instance.
 */
package com.yandex.metrica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the reports and sessions of one reporting instance (Reporter) until ReportSender has
 * sent them.
 */
class ReportStorage {

    static final String TABLE_REPORTS = "reports";
    static final String TABLE_SESSIONS = "sessions";

    static final class DatabaseHelper extends SQLiteOpenHelper {
        static final String NAME = "metrica_data.db";

        DatabaseHelper(Context context) {
            super(context, NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids rising and never reused, which deleteReports relies on to
            // remove exactly the rows up to a sent id.
            db.execSQL("CREATE TABLE " + TABLE_REPORTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, api_key TEXT, "
                    + "session_id INTEGER, number INTEGER, time INTEGER, type INTEGER, name TEXT, value TEXT, "
                    + "environment TEXT)");
            // The session id is not a key here, so inserting the same id twice stores two rows.
            db.execSQL("CREATE TABLE " + TABLE_SESSIONS + " (id INTEGER, api_key TEXT, start_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final String mApiKey;
    private final DatabaseHelper mHelper;

    private ReportStorage(Reporter owner) {
        mApiKey = owner.getApiKey();
        mHelper = new DatabaseHelper(owner.getContext());
    }

    static ReportStorage forReporter(Reporter owner) {
        // Builds a new storage and helper on each call; it does not share instances.
        return new ReportStorage(owner);
    }

    /** Stores one report: its number in the session, its time (seconds) and its session id. */
    synchronized void insertReport(MetricaEvent event, long number, long time, long sessionId) {
        ContentValues values = new ContentValues();
        values.put("api_key", mApiKey);
        values.put("session_id", sessionId);
        values.put("number", number);
        values.put("time", time);
        values.put("type", event.getType());
        values.put("name", event.getName());
        values.put("value", event.getValue());
        values.put("environment", event.getEnvironment());
        mHelper.getWritableDatabase().insert(TABLE_REPORTS, null, values);
    }

    /** Stores the start of a new session. */
    synchronized void insertSession(long sessionId) {
        ContentValues values = new ContentValues();
        values.put("id", sessionId);
        values.put("api_key", mApiKey);
        // Start time is epoch seconds, while the session id is stored exactly as the caller passed
        // it.
        values.put("start_time", System.currentTimeMillis() / 1000);
        mHelper.getWritableDatabase().insert(TABLE_SESSIONS, null, values);
    }

    /** The oldest stored reports, at most limit of them. */
    synchronized Cursor queryReports(int limit) {
        // Ordered by id ascending and limited, so the result is the oldest rows of this API key;
        // the caller must close the cursor.
        return mHelper.getReadableDatabase().query(TABLE_REPORTS, null, "api_key = ?", new String[] {mApiKey},
                null, null, "id", String.valueOf(limit));
    }

    /** Drops the reports up to and including lastId, once they have been sent. */
    synchronized void deleteReports(long lastId) {
        // Only this key's rows with ids up to lastId are removed, so the sent batch and anything
        // older go.
        mHelper.getWritableDatabase().delete(TABLE_REPORTS, "api_key = ? AND id <= ?",
                new String[] {mApiKey, String.valueOf(lastId)});
    }

    synchronized void close() {
        // Closes the open database; SQLiteOpenHelper reopens it if another method runs afterwards.
        mHelper.close();
    }
}

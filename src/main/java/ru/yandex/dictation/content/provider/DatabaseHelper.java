/*
 * Opens the app's SQLite database at version 1 and hands table creation and version upgrades to
 * Notes, so the schema is defined there; raising DATABASE_VERSION makes SQLiteOpenHelper call
 * onUpgrade with the old and new numbers.
 */
package ru.yandex.dictation.content.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.yandex.dictation.content.dal.Notes;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "yandex.dictation.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Notes.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Notes.onUpgrade(db, oldVersion, newVersion);
    }
}

/*
 * Exposes the reports table through a ContentProvider. query goes straight to a readable database
 * from ReportStorage's helper, and the insert, delete and update methods throw
 * UnsupportedOperationException.
 */
package com.yandex.metrica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Lets the app read the reports that are stored and not yet sent (read only).
 */
public class MetricaContentProvider extends ContentProvider {

    private ReportStorage.DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new ReportStorage.DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Uri is not consulted, so every query reads the reports table. Projection, selection,
        // arguments and sort order pass through unchanged, with no grouping or having clause.
        return mHelper.getReadableDatabase().query(ReportStorage.TABLE_REPORTS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The reports are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The reports are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The reports are read only");
    }
}

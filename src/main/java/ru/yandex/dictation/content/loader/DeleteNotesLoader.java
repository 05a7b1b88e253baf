/*
 * Deletes a set of notes by id in the background through the content resolver. The static helpers
 * pack selected ids into a Bundle and unpack them again, and the loader's only output is the side
 * effect.
 */
package ru.yandex.dictation.content.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import ru.yandex.dictation.content.DatabaseUtil;
import ru.yandex.dictation.content.dal.Notes;

/**
 * Лоадер удаления заметок.
 */
public class DeleteNotesLoader extends AbstractActionLoader<Cursor> {
    public static final String ARGUMENT_IDS = "ids";

    private long[] mIds;

    /**
     * Each Long is unboxed, so a null element throws NullPointerException.
     */
    public static Bundle makeArguments(Long[] selection) {
        Bundle args = new Bundle();
        long[] ids = new long[selection.length];
        for (int i = 0; i < selection.length; i++) {
            ids[i] = selection[i];
        }
        args.putLongArray(DeleteNotesLoader.ARGUMENT_IDS, ids);
        return args;
    }

    public static long[] getIdsFromArguments(Bundle args) {
        // Null args give an empty array. Args without the key give whatever getLongArray returns
        // for a missing key.
        return (args == null) ? new long[0] : args.getLongArray(ARGUMENT_IDS);
    }

    public DeleteNotesLoader(Context context, long[] ids) {
        super(context);
        mIds = ids;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver cr = getContext().getContentResolver();
        // DatabaseUtil.in builds the selection from the column name and the id count.
        // prepareWhereArguments supplies one string argument per id, in the same order.
        cr.delete(
                Notes.CONTENT_URI,
                DatabaseUtil.in(Notes.Columns._ID, mIds.length),
                prepareWhereArguments(mIds));

        return null;
    }

    private String[] prepareWhereArguments(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        return args;
    }
}

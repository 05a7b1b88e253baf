package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.database.Cursor;

/**
 * A loader that carries out one action (save, delete) once; a Cursor it returns is closed when
 * the loader is reset.
 */
public abstract class AbstractActionLoader<D> extends AbstractLoader<D> {

    public AbstractActionLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseResult(D result) {
        if (result instanceof Cursor && !((Cursor) result).isClosed()) {
            ((Cursor) result).close();
        }
    }
}

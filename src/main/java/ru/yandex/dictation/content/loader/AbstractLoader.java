/*
 * Caches the last delivered result so that a restarted loader shows it at once and reloads only on
 * its first start or after a content change. A reset passes the result to onReleaseResult() and
 * then forgets it.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that loads once, keeps its result and delivers it again on later starts.
 */
public abstract class AbstractLoader<D> extends AsyncTaskLoader<D> {

    private D mResult;
    private boolean mLoaded;

    public AbstractLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        // The result is cached even while the loader is stopped, so the next onStartLoading() can
        // deliver it.
        mResult = data;
        mLoaded = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mLoaded) {
            deliverResult(mResult);
        }
        // A cached result is delivered first, and a fresh load follows when takeContentChanged()
        // reports a change since the last load.
        if (!mLoaded || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        onReleaseResult(mResult);
        mResult = null;
        mLoaded = false;
    }

    protected void onReleaseResult(D result) {
    }
}

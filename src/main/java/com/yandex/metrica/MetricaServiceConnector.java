/*
 * Owns one ServiceConnection and the bound flag. bind starts binding once, and the connection
 * callbacks set or clear mService and notify the listener. unbind runs only from a delayed
 * main-thread task; it releases the binding and reports a disconnect. isConnected and getService
 * read the volatile service reference from any thread.
 */
package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds the analytics service and tells its listener when it is connected (then flushes the
 * events that waited) and disconnected. An unbind is scheduled, so a new event can cancel it.
 */
class MetricaServiceConnector {

    interface ConnectionListener {
        void onConnect();

        void onDisconnect();

        void onFlush();
    }

    static final long UNBIND_DELAY_MS = 10000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ConnectionListener mListener;
    /**
     * Volatile because the connection callbacks set it on the main thread, while isConnected and
     * getService may read it from other threads.
     */
    private volatile IMetricaService mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IMetricaService.Stub.asInterface(binder);
            if (mListener != null) {
                // onConnect comes before onFlush, so the listener sees the service as ready before
                // it flushes.
                mListener.onConnect();
                mListener.onFlush();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mListener != null) {
                mListener.onDisconnect();
            }
        }
    };

    private final Runnable mUnbind = new Runnable() {
        @Override
        public void run() {
            unbind();
        }
    };

    MetricaServiceConnector(Context context) {
        mContext = context;
    }

    void setConnectionListener(ConnectionListener listener) {
        mListener = listener;
    }

    synchronized void bind() {
        if (!mBound) {
            // mBound keeps bindService's result, so a failed bind leaves it false and the next
            // bind call retries.
            mBound = mContext.bindService(MetricaIntents.createServiceIntent(mContext), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void unbind() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
            mService = null;
            if (mListener != null) {
                mListener.onDisconnect();
            }
        }
    }

    void scheduleUnbind() {
        // Removing the pending task first keeps at most one unbind queued, so each call restarts
        // the 10-second delay.
        mHandler.removeCallbacks(mUnbind);
        mHandler.postDelayed(mUnbind, UNBIND_DELAY_MS);
    }

    void cancelUnbind() {
        mHandler.removeCallbacks(mUnbind);
    }

    boolean isConnected() {
        return mService != null;
    }

    IMetricaService getService() {
        return mService;
    }
}

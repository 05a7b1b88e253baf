/*
 * Forwards each result the service sends to the Receiver set by setReceiver, running on the
 * handler's thread. A result that arrives before a receiver is set is dropped.
 */
package com.yandex.metrica;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the service's answers (code 1: identifiers) back to the counter.
 */
class MetricaResultReceiver extends ResultReceiver {

    interface Receiver {
        void onMessage(int code, Bundle bundle);
    }

    private Receiver mReceiver;

    MetricaResultReceiver(Handler handler) {
        super(handler);
    }

    void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onMessage(resultCode, resultData);
        }
    }
}

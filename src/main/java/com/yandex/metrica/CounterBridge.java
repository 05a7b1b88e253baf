/*
 * Keeps one shared instance that passes ad-identity reports and identifier requests straight to
 * the delegate given at initialization, so initialize must run before getInstance.
 */
package com.yandex.metrica;

import org.json.JSONObject;

class CounterBridge {
    private static CounterBridge sInstance = null;

    private CounterDelegate mDelegate;

    private CounterBridge(CounterDelegate delegate) {
        this.mDelegate = delegate;
    }

    static void initialize(CounterDelegate delegate) {
        // Later calls are ignored, so the first delegate passed in stays in use for good.
        if (sInstance == null) {
            sInstance = new CounterBridge(delegate);
        }
    }

    /**
     * Throws until initialize(CounterDelegate) has run once.
     */
    static CounterBridge getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(
                    "CounterBridge isn't initialized. Initialize Counter to use CounterBridge."
            );
        }
        return sInstance;
    }

    void reportAdIdentity(JSONObject jsonObject) {
        // No null check here, so a null delegate fails only when a call is forwarded.
        mDelegate.reportAdIdentity(jsonObject);
    }

    void requestIdentifiers(IIdentifierCallback callback) {
        mDelegate.requestIdentifiers(callback);
    }
}

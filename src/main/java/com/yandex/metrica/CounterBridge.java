package com.yandex.metrica;

import org.json.JSONObject;

class CounterBridge {
    private static CounterBridge a = null;

    private e b;

    private CounterBridge(e delegate) {
        this.b = delegate;
    }

    /**
     * Only the first delegate is kept; later calls are ignored.
     */
    static void a(e delegate) {
        if (a == null) {
            a = new CounterBridge(delegate);
        }
    }

    /**
     * Throws until a(e) has run once.
     */
    static CounterBridge a() {
        if (a == null) {
            throw new IllegalStateException(
                    "CounterBridge isn't initialized. Initialize Counter to use CounterBridge."
            );
        }
        return a;
    }

    void a(JSONObject jsonObject) {
        b.a(jsonObject);
    }

    void a(IIdentifierCallback callback) {
        b.b(callback);
    }
}

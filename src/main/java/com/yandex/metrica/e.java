package com.yandex.metrica;

import org.json.JSONObject;

/**
 * What CounterBridge hands on to: the counter's ad identity and identifier requests.
 */
interface e {
    void a(JSONObject jsonObject);

    void b(IIdentifierCallback callback);
}

package com.yandex.metrica;

import org.json.JSONObject;

/**
 * What CounterBridge hands on to: the counter's ad identity and identifier requests.
 */
interface CounterDelegate {
    void reportAdIdentity(JSONObject jsonObject);

    void requestIdentifiers(IIdentifierCallback callback);
}

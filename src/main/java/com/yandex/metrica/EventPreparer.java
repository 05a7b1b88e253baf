package com.yandex.metrica;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stamps an event, just before it is handed to the service, with the environment it was made in.
 */
final class EventPreparer {

    private EventPreparer() {}

    static void prepare(Context context, MetricaEvent event) {
        JSONObject environment = new JSONObject();
        try {
            environment.put("package", context.getPackageName());
            environment.put("locale", Locale.getDefault().toString());
            environment.put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
            // put only throws for non-finite numbers
        }
        event.setEnvironment(environment.toString());
    }
}

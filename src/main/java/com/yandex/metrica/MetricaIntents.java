/*
 * Builds the explicit intent, aimed at MetricaService with the report action, that the connector
 * uses to bind the service.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;

final class MetricaIntents {

    static final String ACTION_REPORT = "com.yandex.metrica.ACTION_REPORT";

    private MetricaIntents() {}

    static Intent createServiceIntent(Context context) {
        return new Intent(context, MetricaService.class).setAction(ACTION_REPORT);
    }
}

/*
 * Records the wall-clock time of the first init call in the "_initpreferences" preferences. Later
 * calls find the key already stored and leave the first time unchanged.
 */
package com.yandex.metrica;

import android.content.Context;

/**
 * Notes the first time the counter ran in this app.
 */
final class ContextSetup {

    static final String FIRST_LAUNCH_TIME = "first_launch_time";

    private ContextSetup() {}

    static void init(Context context) {
        android.content.SharedPreferences prefs = PreferenceUtils.getPreferences(context, "_initpreferences");
        if (!prefs.contains(FIRST_LAUNCH_TIME)) {
            prefs.edit().putLong(FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
        }
    }
}

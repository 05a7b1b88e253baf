package com.yandex.metrica;

import android.app.Activity;

/**
 * Counts the app's resumed activities: none resumed means the app is in the background.
 */
final class ActivityTracker {

    private static int sResumed;

    private ActivityTracker() {}

    static synchronized boolean isInBackground() {
        return sResumed == 0;
    }

    /** Returns true when this resume brings the app back from the background. */
    static synchronized boolean onActivityResumed(Activity activity) {
        return sResumed++ == 0;
    }

    static synchronized void onActivityPaused(Activity activity) {
        if (sResumed > 0) {
            sResumed--;
        }
    }
}

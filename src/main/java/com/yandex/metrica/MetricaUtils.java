package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

final class MetricaUtils {

    private MetricaUtils() {}

    static void checkNotNull(Object value, String what) {
        if (value == null) {
            throw new IllegalArgumentException(what + " should not be null");
        }
    }

    static String formatThrowable(String message, Throwable throwable) {
        StringWriter writer = new StringWriter();
        if (message != null) {
            writer.append(message).append('\n');
        }
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Reporting is possible only when the app declares the analytics service. */
    static boolean isMetricaAvailable(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, MetricaService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A crash while the user sees the app marks the session, so that it is sent at once. */
    static boolean shouldMarkCrash(Context context) {
        return !ActivityTracker.isInBackground();
    }

    /** Reads the preferences files once off the main thread, so that later reads are cached. */
    static final class BackgroundInitTask implements Runnable {
        private final Context mContext;

        BackgroundInitTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            PreferenceUtils.SessionPrefKeys.getPreferences(mContext).getAll();
            PreferenceUtils.StartupPrefKeys.getPreferences(mContext).getAll();
        }
    }
}

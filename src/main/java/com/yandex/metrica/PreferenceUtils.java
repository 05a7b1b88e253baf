/*
 * Gathers SharedPreferences access behind one naming rule: a file name is the package name
 * followed by a suffix, opened in private mode. Each enum supplies key strings, and the prefixed
 * ones append a caller-given key to a fixed prefix. Separately, a helper rewrites a stored int as
 * a long under the same key.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceUtils {

    static SharedPreferences getPreferences(final Context context, final String name) {
        // For example, package "com.example.app" with the name "_boundentrypreferences" opens
        // "com.example.app_boundentrypreferences".
        return context.getSharedPreferences(context.getPackageName() + name, Context.MODE_PRIVATE);
    }

    /**
     * Safe migrate int preferences into long type
     *
     * @param preferences preferences to migrate
     * @param key         int preference key
     */
    static void migrateIntToLong(SharedPreferences preferences, String key, int defaultValue) {
        // The key is known to exist, so defaultValue never takes effect. If the value is already a
        // long, getInt throws ClassCastException and nothing is changed, which makes repeated
        // calls harmless; an int 5 becomes the long 5. commit writes synchronously.
        if (preferences != null && preferences.contains(key)) {
            try {
                long oldValue = preferences.getInt(key, defaultValue);
                preferences.edit()
                        .remove(key)
                        .putLong(key, oldValue)
                        .commit();
            } catch (ClassCastException ignored) {
                // Ignore. Assume value already migrated
            }
        }
    }


    static enum StartupPrefKeys {
        UNDEFINED("UNDEFINED_"),
        KEY_STARTUP_OBTAIN_TIME("PREF_KEY_STARTUP_OBTAIN_TIME_"),
        KEY_STARTUP_UUID("PREF_KEY_UID_"),
        KEY_STARTUP_DEVICE_ID("PREF_KEY_DEVICE_ID_"),
        KEY_STARTUP_HOST_URL("PREF_KEY_HOST_URL_"),
        KEY_STARTUP_REPORT_URL("PREF_KEY_REPORT_URL_"),
        KEY_STARTUP_GET_AD_URL("PREF_KEY_GET_AD_URL"),
        KEY_STARTUP_REPORT_AD_URL("PREF_KEY_REPORT_AD_URL");


        private final String mPrefix;

        StartupPrefKeys(String prefix) {
            mPrefix = prefix;
        }

        public String getPrefix() {
            return mPrefix;
        }

        /**
         * The key is plain concatenation, so KEY_STARTUP_UUID.getPrefixedKey("abc") gives
         * "PREF_KEY_UID_abc".
         */
        public String getPrefixedKey(String key) { return mPrefix + key; }

        static SharedPreferences getPreferences(final Context context) {
            return PreferenceUtils.getPreferences(context, "_startupserviceinfopreferences");
        }
    }

    /**
     * These names are fixed strings used as they are, without a prefix or a per-call suffix.
     */
    enum ClientStartupKeys {
        KEY_CLIENT_STARTUP_UUID("UUID"),
        KEY_CLIENT_STARTUP_DEVICE_ID("DEVICEID"),
        KEY_CLIENT_STARTUP_AD_URL_GET("AD_URL_GET"),
        KEY_CLIENT_STARTUP_AD_URL_REPORT("AD_URL_REPORT");
        private final String mName;

        ClientStartupKeys(final String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    enum SessionPrefKeys {
        UNDEFINED("UNDEFINED_"),
        KEY_SESSION_SLEEP_START("SESSION_SLEEP_START_"),
        KEY_SESSION_ID("SESSION_ID_"),
        KEY_SESSION_COUNTER("SESSION_COUNTER_ID_"),
        KEY_SESSION_INIT_TIME("SESSION_INIT_TIME_"),
        KEY_SESSION_ALIVE_TIME("SESSION_ALIVE_TIME_"),
        KEY_SESSION_BACKGROUND_COUNTER("SESSION_BACKGROUND_COUNTER_ID_");

        private final String mPrefix;

        SessionPrefKeys(String prefix) {
            mPrefix = prefix;
        }

        /**
         * For example, KEY_SESSION_ID.getPrefixedKey("abc") gives "SESSION_ID_abc".
         */
        public String getPrefixedKey(String key) {return mPrefix + key;}

        static SharedPreferences getPreferences(final Context context) {
            return PreferenceUtils.getPreferences(context, "_boundentrypreferences");
        }
    }
}

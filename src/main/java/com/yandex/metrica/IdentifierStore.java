/*
 * Holds the identifiers in four fields. load fills them from preferences, and update writes each
 * startup key present in a service answer and then reloads. isLoaded judges completeness for a
 * scope, and fillIdentifiers and fillAll copy the fields into a map keyed by the same names.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * The identifiers the service hands out (uuid, device id, ad urls), kept in the app's
 * preferences under the names of PreferenceUtils.ClientStartupKeys.
 */
class IdentifierStore {

    enum IdentifierScope {
        /** uuid and device id */
        IDENTIFIERS,
        /** the identifiers and the ad urls */
        ALL
    }

    private static final String PREFERENCES = "_clientidentifiers";

    String uuid;
    String deviceId;
    String adUrlGet;
    String adUrlReport;

    void load(Context context) {
        SharedPreferences prefs = PreferenceUtils.getPreferences(context, PREFERENCES);
        uuid = prefs.getString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_UUID.getName(), null);
        deviceId = prefs.getString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_DEVICE_ID.getName(), null);
        adUrlGet = prefs.getString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_GET.getName(), null);
        adUrlReport = prefs.getString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_REPORT.getName(), null);
    }

    boolean isLoaded(IdentifierScope scope) {
        // Both ids must be non-empty for either scope. The ad URLs only need to be non-null, so an
        // empty URL still counts as loaded; the service answers missing URLs with an empty string.
        boolean identifiers = !StringUtils.isEmpty(uuid) && !StringUtils.isEmpty(deviceId);
        if (scope == IdentifierScope.IDENTIFIERS) {
            return identifiers;
        }
        return identifiers && adUrlGet != null && adUrlReport != null;
    }

    boolean needsUpdate(String newUuid) {
        // Example: stored "a" and new "b" give true, while a new "a" gives false, so storing the
        // same uuid again is skipped.
        return !StringUtils.isEmpty(newUuid) && !newUuid.equals(uuid);
    }

    void store(Context context, String newUuid, boolean now) {
        uuid = newUuid;
        SharedPreferences.Editor editor = PreferenceUtils.getPreferences(context, PREFERENCES).edit()
                .putString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_UUID.getName(), newUuid);
        // commit writes synchronously before returning. apply updates memory at once and writes to
        // disk in the background.
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Takes what the service answered to a startup request. */
    void update(Context context, Bundle data) {
        if (data == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceUtils.getPreferences(context, PREFERENCES).edit();
        for (PreferenceUtils.ClientStartupKeys key : PreferenceUtils.ClientStartupKeys.values()) {
            // Only keys present in the answer are written, so absent keys keep their stored
            // values. A key present with a null value removes the stored value.
            if (data.containsKey(key.getName())) {
                editor.putString(key.getName(), data.getString(key.getName()));
            }
        }
        editor.commit();
        // Reloads after the commit so the fields match what was just written.
        load(context);
    }

    void fillIdentifiers(Map<String, String> map) {
        map.put(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_UUID.getName(), uuid);
        map.put(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_DEVICE_ID.getName(), deviceId);
    }

    void fillAll(Map<String, String> map) {
        fillIdentifiers(map);
        map.put(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_GET.getName(), adUrlGet);
        map.put(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_REPORT.getName(), adUrlReport);
    }
}

/*
 * Keeps every setting in one Bundle, mValues, so the whole configuration can be nested under KEY
 * in an outgoing bundle by getBundle and rebuilt by fromBundle with putAll. The constructor seeds
 * defaults, and both fromBundle and load mark the object loaded. load fills the API key and
 * version fields only where they are still unset, so values that arrived in a bundle are not
 * overwritten.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The counter's settings. They travel with every event to the service as a Bundle (getBundle,
 * fromBundle).
 */
class CounterConfiguration {

    /**
     * The service reads this key and the event's keys from the same incoming bundle, so the names
     * here must not clash with MetricaEvent's keys.
     */
    static final String KEY = "COUNTER_CFG_OBJ";

    private static final String API_KEY = "CFG_API_KEY";
    private static final String APP_VERSION = "CFG_APP_VERSION";
    private static final String APP_VERSION_CODE = "CFG_APP_VERSION_CODE";
    private static final String UUID = "CFG_UUID";
    private static final String DEVICE_ID = "CFG_DEVICE_ID";
    private static final String SESSION_TIMEOUT = "CFG_SESSION_TIMEOUT";
    private static final String DISPATCH_PERIOD = "CFG_DISPATCH_PERIOD";
    private static final String LOG_LEVEL = "CFG_LOG_LEVEL";
    private static final String STATISTICS = "CFG_STATISTICS_ENABLED";
    private static final String REPORT_CRASHES = "CFG_REPORT_CRASHES";
    private static final String REPORT_NATIVE_CRASHES = "CFG_REPORT_NATIVE_CRASHES";
    private static final String CRASH_MARKED = "CFG_CRASH_MARKED";
    private static final String USER_PROFILE_ID = "CFG_USER_PROFILE_ID";
    private static final String LOCATION = "CFG_LOCATION";
    private static final String LOCATION_ENABLED = "CFG_LOCATION_ENABLED";
    private static final String RESULT_RECEIVER = "CFG_RESULT_RECEIVER";

    /** Seconds without an alive ping after which a new session starts. */
    static final int DEFAULT_SESSION_TIMEOUT = 10;
    /** Stored events between two sends; 1 sends each event as it comes. */
    static final int DEFAULT_DISPATCH_PERIOD = 1;

    private final Bundle mValues = new Bundle();
    private boolean mLoaded;

    /**
     * fromBundle overlays received values on these defaults with putAll, so any key absent from
     * the received bundle keeps its default. Native crash reporting, crash marking and location
     * enabling have no default and read as false through getBoolean.
     */
    CounterConfiguration() {
        mValues.putInt(SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT);
        mValues.putInt(DISPATCH_PERIOD, DEFAULT_DISPATCH_PERIOD);
        mValues.putBoolean(STATISTICS, true);
        mValues.putBoolean(REPORT_CRASHES, true);
    }

    static CounterConfiguration fromBundle(Bundle bundle) {
        CounterConfiguration configuration = new CounterConfiguration();
        // A null bundle, or one without KEY, yields the defaults with mLoaded still false, so
        // isLoaded tells received settings apart from local defaults.
        Bundle values = bundle == null ? null : bundle.getBundle(KEY);
        if (values != null) {
            configuration.mValues.putAll(values);
            configuration.mLoaded = true;
        }
        return configuration;
    }

    Bundle getBundle() {
        Bundle bundle = new Bundle();
        // The values are copied into a new Bundle, so later setters on this object do not change a
        // bundle already handed out.
        bundle.putBundle(KEY, new Bundle(mValues));
        return bundle;
    }

    /** The app's own identity: its package name is its API key, its package info its version. */
    void load(Context context) {
        // A configuration without an API key falls back to the package name. A key set earlier, or
        // received through fromBundle, is kept.
        if (getApiKey() == null) {
            setApiKey(context.getPackageName());
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (getAppVersion() == null) {
                setAppVersion(info.versionName);
            }
            // Uses containsKey rather than a value check, because the version code is an int and
            // getInt returns 0 for a missing key, so 0 cannot signal absence.
            if (!mValues.containsKey(APP_VERSION_CODE)) {
                setAppVersionCode(info.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // the version stays unknown
        }
        // Set even when the package lookup failed, so isLoaded reports that load ran, not that the
        // version is known.
        mLoaded = true;
    }

    boolean isLoaded() {
        return mLoaded;
    }

    String getApiKey() {
        return mValues.getString(API_KEY);
    }

    void setApiKey(String apiKey) {
        mValues.putString(API_KEY, apiKey);
    }

    String getAppVersion() {
        return mValues.getString(APP_VERSION);
    }

    void setAppVersion(String appVersion) {
        mValues.putString(APP_VERSION, appVersion);
    }

    void setAppVersionCode(int appVersionCode) {
        mValues.putInt(APP_VERSION_CODE, appVersionCode);
    }

    String getUuid() {
        return mValues.getString(UUID);
    }

    void setUuid(String uuid) {
        mValues.putString(UUID, uuid);
    }

    void setDeviceId(String deviceId) {
        mValues.putString(DEVICE_ID, deviceId);
    }

    int getSessionTimeout() {
        return mValues.getInt(SESSION_TIMEOUT);
    }

    void setSessionTimeout(int seconds) {
        mValues.putInt(SESSION_TIMEOUT, seconds);
    }

    /** How many events the service stores before it sends them: the dispatch period. */
    int getEventsBetweenFlushes() {
        return mValues.getInt(DISPATCH_PERIOD);
    }

    void setDispatchPeriod(int period) {
        mValues.putInt(DISPATCH_PERIOD, period);
    }

    void setLogLevel(int level) {
        mValues.putInt(LOG_LEVEL, level);
    }

    boolean isStatisticsEnabled() {
        return mValues.getBoolean(STATISTICS);
    }

    void setStatisticsEnabled(boolean enabled) {
        mValues.putBoolean(STATISTICS, enabled);
    }

    boolean isReportCrashesEnabled() {
        return mValues.getBoolean(REPORT_CRASHES);
    }

    void setReportCrashesEnabled(boolean enabled) {
        mValues.putBoolean(REPORT_CRASHES, enabled);
    }

    boolean isReportNativeCrashesEnabled() {
        return mValues.getBoolean(REPORT_NATIVE_CRASHES);
    }

    void setReportNativeCrashesEnabled(boolean enabled) {
        mValues.putBoolean(REPORT_NATIVE_CRASHES, enabled);
    }

    boolean isCrashMarked() {
        return mValues.getBoolean(CRASH_MARKED);
    }

    void setCrashMarked(boolean marked) {
        mValues.putBoolean(CRASH_MARKED, marked);
    }

    void setUserProfileId(Context context, String userProfileId) {
        mValues.putString(USER_PROFILE_ID, userProfileId);
    }

    void setLocation(Location location) {
        mValues.putParcelable(LOCATION, location);
    }

    void setLocationEnabled(boolean enabled) {
        mValues.putBoolean(LOCATION_ENABLED, enabled);
    }

    ResultReceiver getResultReceiver() {
        // Read on the service side when answering startup requests. When it is null, the service
        // sends no answer.
        return mValues.getParcelable(RESULT_RECEIVER);
    }

    void setResultReceiver(ResultReceiver receiver) {
        mValues.putParcelable(RESULT_RECEIVER, receiver);
    }
}

/*
 * Both entry points funnel into the synchronized handle. It rebuilds the configuration and the
 * event from the same bundle and drops bundles without an API key. Startup events are answered at
 * once; any other event goes to a Reporter kept for its API key. On destroy, each reporter is told
 * to send and then close.
 */
package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The analytics service: takes the counter's events (IMetricaService.reportData, or the extras of
 * a start intent) and hands each to the reporting instance (Reporter) of its API key. Startup
 * requests are answered through the configuration's result receiver with the identifiers (code 1).
 */
public class MetricaService extends Service {

    static final int RESULT_IDENTIFIERS = 1;

    /**
     * Holds one reporter per API key, replaced once it has closed. Guarded by the service's lock.
     */
    private final Map<String, Reporter> mReporters = new HashMap<String, Reporter>();

    private final IMetricaService.Stub mBinder = new IMetricaService.Stub() {
        @Override
        public void reportData(Bundle data) {
            handle(data);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            handle(intent.getExtras());
        }
        // Not sticky: if the process is killed, the service is not restarted to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        for (Reporter reporter : mReporters.values()) {
            // Each reporter is asked to send before its close is scheduled and the map is cleared.
            reporter.sendNow();
            reporter.scheduleClose();
        }
        mReporters.clear();
        super.onDestroy();
    }

    synchronized void handle(Bundle data) {
        CounterConfiguration configuration = CounterConfiguration.fromBundle(data);
        String apiKey = configuration.getApiKey();
        if (StringUtils.isEmpty(apiKey)) {
            return;
        }
        MetricaEvent event = MetricaEvent.fromBundle(data);
        // Startup requests are answered without creating or touching a reporter.
        if (event.getType() == EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId()) {
            answerStartup(configuration);
            return;
        }
        Reporter reporter = mReporters.get(apiKey);
        // A live reporter gets the newest configuration with each event, so later settings changes
        // reach it.
        if (reporter == null || reporter.isClosed()) {
            reporter = new Reporter(this, apiKey, configuration, apiKey);
            mReporters.put(apiKey, reporter);
        } else {
            reporter.setConfiguration(configuration);
        }
        reporter.handleEvent(event);
        reporter.flushIfNeeded();
    }

    private void answerStartup(CounterConfiguration configuration) {
        ResultReceiver receiver = configuration.getResultReceiver();
        if (receiver == null) {
            return;
        }
        String apiKey = configuration.getApiKey();
        SharedPreferences prefs = PreferenceUtils.StartupPrefKeys.getPreferences(this);
        String uuidKey = PreferenceUtils.StartupPrefKeys.KEY_STARTUP_UUID.getPrefixedKey(apiKey);
        String deviceIdKey = PreferenceUtils.StartupPrefKeys.KEY_STARTUP_DEVICE_ID.getPrefixedKey(apiKey);
        // A uuid from the counter's configuration wins. Otherwise the one stored under this API
        // key's prefixed key is reused.
        String uuid = StringUtils.ifEmptyUse(configuration.getUuid(), prefs.getString(uuidKey, null));
        if (StringUtils.isEmpty(uuid)) {
            // Example: a random UUID in the 8-4-4-4-12 form loses its four hyphens, leaving 32 hex
            // digits.
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        String deviceId = prefs.getString(deviceIdKey, null);
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        // Written synchronously with commit before answering, so a later startup request for the
        // same API key gets the same ids.
        prefs.edit().putString(uuidKey, uuid).putString(deviceIdKey, deviceId).commit();

        Bundle answer = new Bundle();
        answer.putString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_UUID.getName(), uuid);
        answer.putString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_DEVICE_ID.getName(), deviceId);
        // The ad URLs default to an empty string, which IdentifierStore's non-null check counts as
        // loaded.
        answer.putString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_GET.getName(),
                prefs.getString(PreferenceUtils.StartupPrefKeys.KEY_STARTUP_GET_AD_URL.getPrefixedKey(apiKey), ""));
        answer.putString(PreferenceUtils.ClientStartupKeys.KEY_CLIENT_STARTUP_AD_URL_REPORT.getName(),
                prefs.getString(PreferenceUtils.StartupPrefKeys.KEY_STARTUP_REPORT_AD_URL.getPrefixedKey(apiKey), ""));
        // Code RESULT_IDENTIFIERS (1) marks this bundle as the identifiers answer.
        receiver.send(RESULT_IDENTIFIERS, answer);
    }
}

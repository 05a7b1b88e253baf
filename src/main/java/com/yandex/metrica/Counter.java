/*
 * Public facade over one MetricaCore. initialize builds the core once, stores the facade in a
 * static singleton and wires CounterBridge to the same core through an anonymous delegate. The
 * instance methods forward events and activity resume and pause calls to that core.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app's entry point to usage reporting. initialize must run once, in the application, before
 * any call to sharedInstance.
 */
public final class Counter {

    private static Counter sInstance;

    private final MetricaCore mCore;

    private Counter(MetricaCore core) {
        mCore = core;
    }

    public static synchronized void initialize(Context context) {
        // Repeat calls to initialize are ignored, so the first Context wins and CounterBridge is
        // initialized only once.
        if (sInstance == null) {
            final MetricaCore core = new MetricaCore(context);
            sInstance = new Counter(core);
            // The delegate captures the local core, so calls through the bridge reach the same
            // core as the singleton.
            CounterBridge.initialize(new CounterDelegate() {
                @Override
                public void reportAdIdentity(JSONObject jsonObject) {
                    core.reportAdIdentity(jsonObject);
                }

                @Override
                public void requestIdentifiers(IIdentifierCallback callback) {
                    core.requestIdentifiers(callback);
                }
            });
        }
    }

    public static synchronized Counter sharedInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Counter isn't initialized. Call Counter.initialize(Context) first.");
        }
        return sInstance;
    }

    public void reportEvent(String name) {
        mCore.reportEvent(name);
    }

    public void reportEvent(String name, Map<String, Object> attributes) {
        mCore.reportEventWithAttributes(name, attributes);
    }

    public void onResumeActivity(Activity activity) {
        mCore.reportActivityStart(activity);
    }

    public void onPauseActivity(Activity activity) {
        mCore.reportActivityEnd(activity);
    }
}

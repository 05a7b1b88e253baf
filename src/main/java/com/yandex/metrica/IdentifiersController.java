/*
 * Keeps identifier values in an IdentifierStore and hands them to callbacks once the scope each
 * callback asked for is loaded. Registration puts a callback into one of two weak-keyed maps under
 * the lock, reloading the store first and calling sendStartup on the observer if the scope is
 * still not loaded. Every path that registers or changes data ends in notifyCallbacks. That method
 * moves the waiting callbacks of each loaded scope out of their map under the lock and then
 * invokes them outside it, so a registration fires at most once.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class IdentifiersController {
    private final IdentifierStore identifierStore = new IdentifierStore();
    private final MetricaCore observer;
    private final Context appContext;

    private final Object lock = new Object();
    /**
     * The maps serve as sets with null values, and their weak keys mean a callback the caller no
     * longer references may be dropped before it is notified.
     */
    private final Map<IIdentifierCallback, Object> identifierCallbacks = new WeakHashMap<IIdentifierCallback, Object>();
    private final Map<IIdentifierCallback, Object> allCallbacks = new WeakHashMap<IIdentifierCallback, Object>();

    public IdentifiersController(MetricaCore observer, Context context) {
        this.observer = observer;
        appContext = context.getApplicationContext();
        identifierStore.load(appContext);
    }

    /**
     * Storing and calling sendStartup happen only when needsUpdate reports a change, but callbacks
     * are notified either way, since waiting callbacks may already be satisfiable.
     */
    void saveIdentifier(String buuid) {
        if (identifierStore.needsUpdate(buuid)) {
            identifierStore.store(appContext, buuid, true);
            observer.sendStartup();
        }
        notifyCallbacks();
    }

    String getUuid() {
        return identifierStore.uuid;
    }

    String getDeviceId() {
        return identifierStore.deviceId;
    }

    boolean isLoaded(IdentifierStore.IdentifierScope scope) {
        return identifierStore.isLoaded(scope);
    }

    /**
     * The store is reloaded, the callback is registered, and only if the scope is still not loaded
     * is sendStartup requested; notification runs after the lock is released.
     */
    public void addIdentifiersCallback(IIdentifierCallback callback) {
        synchronized (lock) {
            if (!identifierStore.isLoaded(IdentifierStore.IdentifierScope.IDENTIFIERS)) {
                identifierStore.load(appContext);
            }

            identifierCallbacks.put(callback, null);

            if (!identifierStore.isLoaded(IdentifierStore.IdentifierScope.IDENTIFIERS)) {
                observer.sendStartup();
            }
        }
        notifyCallbacks();
    }

    public void addFullCallback(IIdentifierCallback callback) {
        synchronized (lock) {
            if (!identifierStore.isLoaded(IdentifierStore.IdentifierScope.ALL)) {
                identifierStore.load(appContext);
            }

            allCallbacks.put(callback, null);

            if (!identifierStore.isLoaded(IdentifierStore.IdentifierScope.ALL)) {
                observer.sendStartup();
            }
        }
        notifyCallbacks();
    }

    /**
     * A callback that has already been notified was removed by notifyCallbacks, so removing it
     * again has no effect.
     */
    public void removeCallback(IIdentifierCallback callback) {
        synchronized (lock) {
            identifierCallbacks.remove(callback);
            allCallbacks.remove(callback);
        }
    }

    void updateFromBundle(Bundle data) {
        synchronized (lock) {
            identifierStore.update(appContext, data);
        }
        notifyCallbacks();
    }

    /**
     * Callbacks are copied out and their maps are cleared under the lock, and onReceive runs
     * without holding it, so other threads are not blocked while callback code runs.
     */
    void notifyCallbacks() {
        final Map<IIdentifierCallback, Object> lcIdentCallbacks = new WeakHashMap<IIdentifierCallback, Object>();
        final Map<String, String> lcIdent = new HashMap<String, String>();
        final Map<IIdentifierCallback, Object> lcAllCallbacks = new WeakHashMap<IIdentifierCallback, Object>();
        final Map<String, String> lcAll = new HashMap<String, String>();

        synchronized (lock) {
            if (identifierStore.isLoaded(IdentifierStore.IdentifierScope.IDENTIFIERS)) {
                lcIdentCallbacks.putAll(identifierCallbacks);
                identifierCallbacks.clear();
                identifierStore.fillIdentifiers(lcIdent);
            }

            if (identifierStore.isLoaded(IdentifierStore.IdentifierScope.ALL)) {
                lcAllCallbacks.putAll(allCallbacks);
                allCallbacks.clear();
                identifierStore.fillAll(lcAll);
            }
        }

        // Every callback of one scope receives the same map instance, so changes one callback
        // makes are seen by the next.
        for (IIdentifierCallback callback: lcIdentCallbacks.keySet()) {
            callback.onReceive(lcIdent);
        }

        for (IIdentifierCallback callback: lcAllCallbacks.keySet()) {
            callback.onReceive(lcAll);
        }

        // The maps passed to onReceive are emptied here, so a callback must copy any values it
        // needs after onReceive returns.
        lcIdentCallbacks.clear();
        lcIdent.clear();
        lcAllCallbacks.clear();
        lcAll.clear();
    }
}

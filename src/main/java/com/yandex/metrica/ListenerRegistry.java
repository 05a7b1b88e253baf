/*
 * Lazily creates one registry for the whole process. register and unregister change a set guarded
 * by the registry's lock.
 */
package com.yandex.metrica;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The counters that are reporting at the moment, held weakly.
 */
final class ListenerRegistry {

    private static ListenerRegistry sInstance;

    /**
     * Backed by a WeakHashMap, so a core that nothing else references drops out without an
     * unregister call.
     */
    private final Set<MetricaCore> mListeners = Collections.newSetFromMap(new WeakHashMap<MetricaCore, Boolean>());

    private ListenerRegistry() {}

    static synchronized ListenerRegistry getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ListenerRegistry();
        }
        return sInstance;
    }

    synchronized void register(MetricaCore core) {
        mListeners.add(core);
    }

    synchronized void unregister(MetricaCore core) {
        mListeners.remove(core);
    }
}

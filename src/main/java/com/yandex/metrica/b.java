package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Keeps session id, event counters and timing for one instance name in SharedPreferences under
 * keys built from that name, and owns its own handler thread.
 */
class b {
    private String s;

    private String t_2;
    private String u;
    private String v;
    private String w;
    private String x;

    static {
        b.class.getSimpleName();
    }

    /**
     * Snapshot of the stored session, taken before a new session can replace it; d marks that a
     * new session was opened.
     */
    static final class a {
        long a;
        long b;
        long c;  // In seconds
        boolean d;

        public a(long sessionId, long counter, long aliveSeconds) {
            this.a = sessionId;
            this.b = counter;
            this.c = aliveSeconds;
            d = false;
        }
    }

    private final s f;
    private final Context e;
    private final String k;
    private final String l_2;

    private final HandlerThread c_2;
    private final Handler d;

    private final SharedPreferences g;

    /**
     * m is the session id (epoch seconds at creation, -1 for none), n its event counter, o the
     * background counter, p the session start in milliseconds, q the last alive time in seconds
     * since p.
     */
    private long m;
    private long n;
    private long o;
    private long q;
    private CounterConfiguration h_2;
    private long p;

    private boolean a = false;
    private boolean b_3 = false;

    private ak i = null;
    private h j = null;

    /**
     * Runs b() on the handler thread, so posting it through c() schedules a shutdown.
     */
    private Runnable r = new Runnable() {
        public void run() {
            b();
        }
    };

    /** Non public constructors */
    b(Context context, String instanceName,
                    CounterConfiguration configuration, String apiKey) {

        f = new s();
        s = PreferenceUtils.SessionPrefKeys.KEY_SESSION_INIT_TIME.getPrefixedKey(instanceName);
        t_2 = PreferenceUtils.SessionPrefKeys.KEY_SESSION_ALIVE_TIME.getPrefixedKey(instanceName);
        u = PreferenceUtils.SessionPrefKeys.KEY_SESSION_ID.getPrefixedKey(instanceName);
        v = PreferenceUtils.SessionPrefKeys.KEY_SESSION_COUNTER.getPrefixedKey(instanceName);
        x = PreferenceUtils.SessionPrefKeys.KEY_SESSION_SLEEP_START.getPrefixedKey(instanceName);
        w = PreferenceUtils.SessionPrefKeys.KEY_SESSION_BACKGROUND_COUNTER.getPrefixedKey(instanceName);
        c_2 = new HandlerThread("TaskHandler [" + instanceName + "]");
        // The thread must be started before getLooper(), which returns null for a thread that has
        // not started.
        c_2.start();
        d = new Handler(c_2.getLooper());
        this.e = context.getApplicationContext();
        this.k = apiKey;
        this.l_2 = instanceName;
        // i is still null here, so a(CounterConfiguration) skips its refresh call.
        a(configuration);
        j = h.a(this);
        i = new ak(this);

        /** Init counters */
        g = PreferenceUtils.SessionPrefKeys.getPreferences(context);

        PreferenceUtils.migrateIntToLong(g, t_2, -1);
        PreferenceUtils.migrateIntToLong(g, x, 0);
        PreferenceUtils.migrateIntToLong(g, v, 0);

        // Stored on the first run only; later runs read back the earlier session start.
        p = g.getLong(s, System.currentTimeMillis());
        g.edit().putLong(s, p).commit();
        q = g.getLong(t_2, k());
        g.edit().putLong(t_2, q).commit();
        m = g.getLong(u, -1);
        n = g.getLong(v, 0);
        o = g.getLong(w, 0);
    }

    void a(MetricaEvent messageEntry) {
        // k() goes negative only when the clock moved back past p by a full second, since TimeUnit
        // truncates toward zero (500 ms back still gives 0). Timing then restarts from now.
        if (k() < 0) {
            p = System.currentTimeMillis();
            q = 0;
            g
            .edit()
            .putLong(s, p)
            .putLong(u, m)
            .putLong(x, System.currentTimeMillis()/1000)
            .putLong(v, n)
            .putLong(t_2, q)
            .commit();
        }

        if (EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getTypeId() == messageEntry.getType()) {
            f();
            return;
        }

        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_END.getTypeId() == messageEntry.getType()) {
            s();
            return;
        }

        if (h_2.isCrashMarked()) {
            if (EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == messageEntry.getType()) {
                a = true;
                // The stored counter is passed without incrementing, with session id -1.
                j.a(messageEntry, g.getLong(v, 0), System.currentTimeMillis() / 1000, -1);
                return;
            }
        }
        // Handle special message types
        a info = new a(
                g.getLong(u, -1),
                g.getLong(v, 0) + 1,
                q);

        // info already holds the stored id, counter + 1 and alive time. These types reset sleep
        // start to 0, so the check below opens a new session for INIT and SESSION_START_MANUALLY
        // unless h_2.getSessionTimeout() exceeds the current epoch seconds.
        if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()) {
            info.d = false;
            g
            .edit()
            .putLong(x, 0)
            .commit();
        }

        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            /** Need to generate a new session, if time interval is more then session timeout */
            long sleepStart = g.getLong(x, 0);
            // Example: sleep start 1000, now 1030, timeout 30 gives 30 >= 30, so a new session.
            if (System.currentTimeMillis()/1000 - sleepStart >= h_2.getSessionTimeout()) {
                r();
                s();
                info.d = true;
            } else {
                m = g.getLong(u, -1);
                n = g.getLong(v, 0);
                g
                .edit()
                .putLong(x, System.currentTimeMillis() / 1000)
                .commit();
                // -1 means no session was ever stored.
                if (-1 == m) {
                    /** Emulate environment with timout = 0 seconds */
                    r();
                    s();
                    info.d = true;
                }
            }
        }

        if (info.d) {
            // Of the types that can set info.d, only SESSION_START_MANUALLY passes here: it gets
            // an alive for the previous session and a synthetic activity start.
            if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() != messageEntry.getType()
                && EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() != messageEntry.getType()) {
                /** Send alive */
                a(info, messageEntry);

                /** Send start Activity */
                long counter = t();
                MetricaEvent startActEntry = new MetricaEvent(messageEntry);
                startActEntry.setName(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getEventName());
                startActEntry.setType(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
                j.a(startActEntry, counter,
                            k(), m);
                g.edit().putLong(v, counter).commit();
            }
        }

        if (EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()) {
            return;
        }

        // An activity start within the timeout only refreshes the stored state; nothing is passed
        // to j.
        if (!info.d
            && EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()) {
            s();
            return;
        }

        if (!info.d
            && EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            return;
        }

        // After r() n is 0, so init gets counter 0 and the synthetic activity start 1; the counter
        // is stored only after both.
        if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            long counter = t();
            j.a(messageEntry, counter - 1, k(), m);

            // manually generate Activity Start event
            MetricaEvent startActEntry = new MetricaEvent(messageEntry);
            startActEntry.setName(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getEventName());
            startActEntry.setType(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
            j.a(startActEntry, counter,
                        k(), m);
            g.edit().putLong(v, counter).commit();
            return;
        }

        // For a new session this adds the alive of the previous one; the start itself goes through
        // b() below.
        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()) {
            a(info, messageEntry);
        }

        // Sleep start 0 forces a new session on the next start.
        if (EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == messageEntry.getType()) {
            g
                    .edit()
                    .putLong(x, 0)
                    .commit();
            a = true;
        }

        if (EventConstants.EventType.EVENT_TYPE_NATIVE_CRASH.getTypeId() == messageEntry.getType()) {
            f();
            a = true;
        }

        if (EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == messageEntry.getType()) {
            // Example: now 5000 s gives 4999; clamped so it is never negative.
            long sleepStart = Math.max(System.currentTimeMillis() / 1000 - 1, 0);
            j.a(sleepStart);
            a = true;

            MetricaEvent initEntry = new MetricaEvent(messageEntry);
            initEntry.setType(EventConstants.EventType.EVENT_TYPE_INIT.getTypeId());

            // Counter 0, with sleepStart where other calls pass the session id.
            j.a(initEntry, 0, k(), sleepStart);
            return;
        }

        if (EventConstants.EventType.EVENT_TYPE_IDENTITY.getTypeId() == messageEntry.getType() ||
                EventConstants.EventType.EVENT_TYPE_AD_IDENTITY.getTypeId() == messageEntry.getType()) {
            String identity = new IdentityJson(messageEntry.getValue()).putPackageName(e.getPackageName()).toString();
            a = true;
            MetricaEvent eventWithIdentyti = new MetricaEvent(messageEntry);
            eventWithIdentyti.setValue(identity);

            b(eventWithIdentyti);
            return;
        }

        b(messageEntry);
    }

    /** Tries to send to server event,
     * if the {@link CounterConfiguration#getSessionTimeout()} expires,
     * sends event to background session
     */
    private void b(MetricaEvent event) {
        long currentCount = 0;
        long currentSessionId = 0;
        long timestampSec = k();
        // Background when more than d() seconds passed since the last alive, or no session exists.
        // Example: q 10, k() 41, timeout 30 gives 31 > 30.
        if (k() - q > h_2.getSessionTimeout()
            || !e()) {
            currentCount = ++o;
            // Background events use session id -2, their own counter and absolute epoch seconds
            // instead of seconds since p.
            currentSessionId = -2;
            timestampSec = System.currentTimeMillis() / 1000;
            g.edit().putLong(w, currentCount).commit();
        } else {
            currentCount = t();
            currentSessionId = m;
            g.edit().putLong(v, currentCount).commit();
        }

        j.a(event, currentCount, timestampSec, currentSessionId);
    }

    private void a(a info, MetricaEvent messageEntry) {
        // No alive when the stored id is negative, that is when no session was stored.
        if (info.a >= 0) {
            MetricaEvent aliveEntry = new MetricaEvent(messageEntry);
            aliveEntry.setName(EventConstants.EventType.EVENT_TYPE_ALIVE.getEventName());
            aliveEntry.setType(EventConstants.EventType.EVENT_TYPE_ALIVE.getTypeId());
            j.a(aliveEntry, info.b,
                        info.c, info.a);
        }
    }

    private void r() {
        m = System.currentTimeMillis() / 1000;
        n = 0;
        // Send new session message
        j.a(m);
        p = System.currentTimeMillis();
        g.edit().putLong(s, p).commit();
    }

    private void s() {
        // Right after r() this is about 0, since p was just reset.
        q = k();
        g.edit()
            .putLong(u, m)
            .putLong(x, System.currentTimeMillis() / 1000)
            .putLong(v, n)
            .putLong(t_2, q)
            .commit();
    }

    /**
     * Also called from the constructor before i exists, and possibly after b() cleared it, hence
     * the null check.
     */
    synchronized void a(CounterConfiguration configuration) {
        this.h_2 = configuration;

        Context context = this.e;
        String instanceName = this.l_2;
        String value = configuration.getUuid();

        SharedPreferences preferences =
                PreferenceUtils.getPreferences(
                        context, "_startupserviceinfopreferences");
        if (!StringUtils.isEmpty(value)) {
            String key = PreferenceUtils.StartupPrefKeys.KEY_STARTUP_UUID.getPrefixedKey(instanceName);
            preferences.edit().putString(key, value).commit();
        }

        if (null != i) {
            i.a();
        }
    }

    private long t() {
        return ++n;
    }

    public void a() {
        // h_2.getEventsBetweenFlushes() must not be zero, or the modulo throws ArithmeticException. Example: c() 20, n
        // 15, o 5 flushes; so does n + o of 0.
        boolean shouldFlush = 0 == (n + o) % h_2.getEventsBetweenFlushes();
        shouldFlush |= a;
        if (shouldFlush) {
            f();
            a = false;
        }
    }

    synchronized void b() {
        // Set first so q() reports closed; nulling i and j turns d() and f() into no-ops and makes
        // h() return null.
        b_3 = true;
        i.b();
        j.close();
        d.removeCallbacks(r);
        c_2.quit();
        i = null;
        j = null;
    }

    void c() {
        // t.a is a delay in milliseconds, as postDelayed expects.
        this.d.postDelayed(r, t.a);
    }

    synchronized void d() {
        if (null != i) {
            i.f();
        }
    }

    boolean e() {
        return m >= 0;
    }

    synchronized void f() {
        if (null != i) {
            i.c();
        }
    }

    // Getters

    s g() {
        return f;
    }

    h h() {
        return j;
    }

    CounterConfiguration i() {
        return h_2;
    }

    ResultReceiver j() {
        return null != h_2
            ? h_2.getResultReceiver()
            : null;
    }

    final long k() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - p);
    }

    String l() {
        return l_2;
    }

    Context m() {
        return e;
    }

    String n() {
        return k;
    }

    long o() {
        return m;
    }

    Handler p() {
        return d;
    }

    synchronized boolean q() {
        return b_3;
    }
}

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
class Reporter {
    private String initTimeKey;

    private String aliveTimeKey;
    private String sessionIdKey;
    private String counterKey;
    private String backgroundCounterKey;
    private String sleepStartKey;

    static {
        Reporter.class.getSimpleName();
    }

    /**
     * Snapshot of the stored session, taken before a new session can replace it; newSession marks
     * that a new session was opened.
     */
    static final class SessionInfo {
        long sessionId;
        long counter;
        long aliveSeconds;
        boolean newSession;

        public SessionInfo(long sessionId, long counter, long aliveSeconds) {
            this.sessionId = sessionId;
            this.counter = counter;
            this.aliveSeconds = aliveSeconds;
            newSession = false;
        }
    }

    private final ReporterState state;
    private final Context context;
    private final String apiKey;
    private final String instanceName;

    private final HandlerThread handlerThread;
    private final Handler handler;

    private final SharedPreferences preferences;

    /**
     * sessionId is the session id (epoch seconds at creation, -1 for none), sessionCounter its
     * event counter, backgroundCounter the background counter, sessionStart the session start in
     * milliseconds, aliveTime the last alive time in seconds since sessionStart.
     */
    private long sessionId;
    private long sessionCounter;
    private long backgroundCounter;
    private long aliveTime;
    private CounterConfiguration configuration;
    private long sessionStart;

    private boolean flushNeeded = false;
    private boolean closed = false;

    private ReportSender sender = null;
    private ReportStorage storage = null;

    /**
     * Runs close() on the handler thread, so posting it through scheduleClose() schedules a
     * shutdown.
     */
    private Runnable closeTask = new Runnable() {
        public void run() {
            close();
        }
    };

    /** Non public constructors */
    Reporter(Context context, String instanceName,
                    CounterConfiguration configuration, String apiKey) {

        state = new ReporterState();
        initTimeKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_INIT_TIME.getPrefixedKey(instanceName);
        aliveTimeKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_ALIVE_TIME.getPrefixedKey(instanceName);
        sessionIdKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_ID.getPrefixedKey(instanceName);
        counterKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_COUNTER.getPrefixedKey(instanceName);
        sleepStartKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_SLEEP_START.getPrefixedKey(instanceName);
        backgroundCounterKey = PreferenceUtils.SessionPrefKeys.KEY_SESSION_BACKGROUND_COUNTER.getPrefixedKey(instanceName);
        handlerThread = new HandlerThread("TaskHandler [" + instanceName + "]");
        // The thread must be started before getLooper(), which returns null for a thread that has
        // not started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.instanceName = instanceName;
        // sender is still null here, so setConfiguration skips its refresh call.
        setConfiguration(configuration);
        storage = ReportStorage.forReporter(this);
        sender = new ReportSender(this);

        /** Init counters */
        preferences = PreferenceUtils.SessionPrefKeys.getPreferences(context);

        PreferenceUtils.migrateIntToLong(preferences, aliveTimeKey, -1);
        PreferenceUtils.migrateIntToLong(preferences, sleepStartKey, 0);
        PreferenceUtils.migrateIntToLong(preferences, counterKey, 0);

        // Stored on the first run only; later runs read back the earlier session start.
        sessionStart = preferences.getLong(initTimeKey, System.currentTimeMillis());
        preferences.edit().putLong(initTimeKey, sessionStart).commit();
        aliveTime = preferences.getLong(aliveTimeKey, getSessionSeconds());
        preferences.edit().putLong(aliveTimeKey, aliveTime).commit();
        sessionId = preferences.getLong(sessionIdKey, -1);
        sessionCounter = preferences.getLong(counterKey, 0);
        backgroundCounter = preferences.getLong(backgroundCounterKey, 0);
    }

    void handleEvent(MetricaEvent messageEntry) {
        // getSessionSeconds() goes negative only when the clock moved back past sessionStart by a
        // full second, since TimeUnit truncates toward zero (500 ms back still gives 0). Timing
        // then restarts from now.
        if (getSessionSeconds() < 0) {
            sessionStart = System.currentTimeMillis();
            aliveTime = 0;
            preferences
            .edit()
            .putLong(initTimeKey, sessionStart)
            .putLong(sessionIdKey, sessionId)
            .putLong(sleepStartKey, System.currentTimeMillis()/1000)
            .putLong(counterKey, sessionCounter)
            .putLong(aliveTimeKey, aliveTime)
            .commit();
        }

        if (EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getTypeId() == messageEntry.getType()) {
            sendNow();
            return;
        }

        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_END.getTypeId() == messageEntry.getType()) {
            saveSession();
            return;
        }

        if (configuration.isCrashMarked()) {
            if (EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == messageEntry.getType()) {
                flushNeeded = true;
                // The stored counter is passed without incrementing, with session id -1.
                storage.insertReport(messageEntry, preferences.getLong(counterKey, 0), System.currentTimeMillis() / 1000, -1);
                return;
            }
        }
        // Handle special message types
        SessionInfo info = new SessionInfo(
                preferences.getLong(sessionIdKey, -1),
                preferences.getLong(counterKey, 0) + 1,
                aliveTime);

        // info already holds the stored id, counter + 1 and alive time. These types reset sleep
        // start to 0, so the check below opens a new session for INIT and SESSION_START_MANUALLY
        // unless configuration.getSessionTimeout() exceeds the current epoch seconds.
        if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()) {
            info.newSession = false;
            preferences
            .edit()
            .putLong(sleepStartKey, 0)
            .commit();
        }

        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()
            || EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            /** Need to generate a new session, if time interval is more then session timeout */
            long sleepStart = preferences.getLong(sleepStartKey, 0);
            // Example: sleep start 1000, now 1030, timeout 30 gives 30 >= 30, so a new session.
            if (System.currentTimeMillis()/1000 - sleepStart >= configuration.getSessionTimeout()) {
                startNewSession();
                saveSession();
                info.newSession = true;
            } else {
                sessionId = preferences.getLong(sessionIdKey, -1);
                sessionCounter = preferences.getLong(counterKey, 0);
                preferences
                .edit()
                .putLong(sleepStartKey, System.currentTimeMillis() / 1000)
                .commit();
                // -1 means no session was ever stored.
                if (-1 == sessionId) {
                    /** Emulate environment with timout = 0 seconds */
                    startNewSession();
                    saveSession();
                    info.newSession = true;
                }
            }
        }

        if (info.newSession) {
            // Of the types that can set info.newSession, only SESSION_START_MANUALLY passes here:
            // it gets an alive for the previous session and a synthetic activity start.
            if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() != messageEntry.getType()
                && EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() != messageEntry.getType()) {
                /** Send alive */
                storeAlive(info, messageEntry);

                /** Send start Activity */
                long counter = nextCounter();
                MetricaEvent startActEntry = new MetricaEvent(messageEntry);
                startActEntry.setName(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getEventName());
                startActEntry.setType(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
                storage.insertReport(startActEntry, counter,
                            getSessionSeconds(), sessionId);
                preferences.edit().putLong(counterKey, counter).commit();
            }
        }

        if (EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == messageEntry.getType()) {
            return;
        }

        // An activity start within the timeout only refreshes the stored state; nothing is passed
        // to storage.
        if (!info.newSession
            && EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()) {
            saveSession();
            return;
        }

        if (!info.newSession
            && EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            return;
        }

        // After startNewSession() sessionCounter is 0, so init gets counter 0 and the synthetic
        // activity start 1; the counter is stored only after both.
        if (EventConstants.EventType.EVENT_TYPE_INIT.getTypeId() == messageEntry.getType()) {
            long counter = nextCounter();
            storage.insertReport(messageEntry, counter - 1, getSessionSeconds(), sessionId);

            // manually generate Activity Start event
            MetricaEvent startActEntry = new MetricaEvent(messageEntry);
            startActEntry.setName(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getEventName());
            startActEntry.setType(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
            storage.insertReport(startActEntry, counter,
                        getSessionSeconds(), sessionId);
            preferences.edit().putLong(counterKey, counter).commit();
            return;
        }

        // For a new session this adds the alive of the previous one; the start itself goes through
        // storeEvent() below.
        if (EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == messageEntry.getType()) {
            storeAlive(info, messageEntry);
        }

        // Sleep start 0 forces a new session on the next start.
        if (EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == messageEntry.getType()) {
            preferences
                    .edit()
                    .putLong(sleepStartKey, 0)
                    .commit();
            flushNeeded = true;
        }

        if (EventConstants.EventType.EVENT_TYPE_NATIVE_CRASH.getTypeId() == messageEntry.getType()) {
            sendNow();
            flushNeeded = true;
        }

        if (EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == messageEntry.getType()) {
            // Example: now 5000 s gives 4999; clamped so it is never negative.
            long sleepStart = Math.max(System.currentTimeMillis() / 1000 - 1, 0);
            storage.insertSession(sleepStart);
            flushNeeded = true;

            MetricaEvent initEntry = new MetricaEvent(messageEntry);
            initEntry.setType(EventConstants.EventType.EVENT_TYPE_INIT.getTypeId());

            // Counter 0, with sleepStart where other calls pass the session id.
            storage.insertReport(initEntry, 0, getSessionSeconds(), sleepStart);
            return;
        }

        if (EventConstants.EventType.EVENT_TYPE_IDENTITY.getTypeId() == messageEntry.getType() ||
                EventConstants.EventType.EVENT_TYPE_AD_IDENTITY.getTypeId() == messageEntry.getType()) {
            String identity = new IdentityJson(messageEntry.getValue()).putPackageName(context.getPackageName()).toString();
            flushNeeded = true;
            MetricaEvent eventWithIdentity = new MetricaEvent(messageEntry);
            eventWithIdentity.setValue(identity);

            storeEvent(eventWithIdentity);
            return;
        }

        storeEvent(messageEntry);
    }

    /** Tries to send to server event,
     * if the {@link CounterConfiguration#getSessionTimeout()} expires,
     * sends event to background session
     */
    private void storeEvent(MetricaEvent event) {
        long currentCount = 0;
        long currentSessionId = 0;
        long timestampSec = getSessionSeconds();
        // Background when more than the session timeout passed since the last alive, or no
        // session exists. Example: aliveTime 10, getSessionSeconds() 41, timeout 30 gives 31 > 30.
        if (getSessionSeconds() - aliveTime > configuration.getSessionTimeout()
            || !hasSession()) {
            currentCount = ++backgroundCounter;
            // Background events use session id -2, their own counter and absolute epoch seconds
            // instead of seconds since sessionStart.
            currentSessionId = -2;
            timestampSec = System.currentTimeMillis() / 1000;
            preferences.edit().putLong(backgroundCounterKey, currentCount).commit();
        } else {
            currentCount = nextCounter();
            currentSessionId = sessionId;
            preferences.edit().putLong(counterKey, currentCount).commit();
        }

        storage.insertReport(event, currentCount, timestampSec, currentSessionId);
    }

    private void storeAlive(SessionInfo info, MetricaEvent messageEntry) {
        // No alive when the stored id is negative, that is when no session was stored.
        if (info.sessionId >= 0) {
            MetricaEvent aliveEntry = new MetricaEvent(messageEntry);
            aliveEntry.setName(EventConstants.EventType.EVENT_TYPE_ALIVE.getEventName());
            aliveEntry.setType(EventConstants.EventType.EVENT_TYPE_ALIVE.getTypeId());
            storage.insertReport(aliveEntry, info.counter,
                        info.aliveSeconds, info.sessionId);
        }
    }

    private void startNewSession() {
        sessionId = System.currentTimeMillis() / 1000;
        sessionCounter = 0;
        // Send new session message
        storage.insertSession(sessionId);
        sessionStart = System.currentTimeMillis();
        preferences.edit().putLong(initTimeKey, sessionStart).commit();
    }

    private void saveSession() {
        // Right after startNewSession() this is about 0, since sessionStart was just reset.
        aliveTime = getSessionSeconds();
        preferences.edit()
            .putLong(sessionIdKey, sessionId)
            .putLong(sleepStartKey, System.currentTimeMillis() / 1000)
            .putLong(counterKey, sessionCounter)
            .putLong(aliveTimeKey, aliveTime)
            .commit();
    }

    /**
     * Also called from the constructor before sender exists, and possibly after close() cleared
     * it, hence the null check.
     */
    synchronized void setConfiguration(CounterConfiguration configuration) {
        this.configuration = configuration;

        String value = configuration.getUuid();

        SharedPreferences startupPreferences =
                PreferenceUtils.getPreferences(
                        context, "_startupserviceinfopreferences");
        if (!StringUtils.isEmpty(value)) {
            String key = PreferenceUtils.StartupPrefKeys.KEY_STARTUP_UUID.getPrefixedKey(instanceName);
            startupPreferences.edit().putString(key, value).commit();
        }

        if (null != sender) {
            sender.updateReportUrl();
        }
    }

    private long nextCounter() {
        return ++sessionCounter;
    }

    public void flushIfNeeded() {
        // configuration.getEventsBetweenFlushes() must not be zero, or the modulo throws
        // ArithmeticException. Example: 20 events between flushes, sessionCounter 15,
        // backgroundCounter 5 flushes; so does sessionCounter + backgroundCounter of 0.
        boolean shouldFlush = 0 == (sessionCounter + backgroundCounter) % configuration.getEventsBetweenFlushes();
        shouldFlush |= flushNeeded;
        if (shouldFlush) {
            sendNow();
            flushNeeded = false;
        }
    }

    synchronized void close() {
        // Set first so isClosed() reports closed; nulling sender and storage turns sendLater() and
        // sendNow() into no-ops and makes getStorage() return null.
        closed = true;
        sender.stop();
        storage.close();
        handler.removeCallbacks(closeTask);
        handlerThread.quit();
        sender = null;
        storage = null;
    }

    void scheduleClose() {
        this.handler.postDelayed(closeTask, ReporterDelays.CLOSE_DELAY_MS);
    }

    synchronized void sendLater() {
        if (null != sender) {
            sender.sendLater();
        }
    }

    boolean hasSession() {
        return sessionId >= 0;
    }

    synchronized void sendNow() {
        if (null != sender) {
            sender.sendNow();
        }
    }

    // Getters

    ReporterState getState() {
        return state;
    }

    ReportStorage getStorage() {
        return storage;
    }

    CounterConfiguration getConfiguration() {
        return configuration;
    }

    ResultReceiver getResultReceiver() {
        return null != configuration
            ? configuration.getResultReceiver()
            : null;
    }

    final long getSessionSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - sessionStart);
    }

    String getInstanceName() {
        return instanceName;
    }

    Context getContext() {
        return context;
    }

    String getApiKey() {
        return apiKey;
    }

    long getSessionId() {
        return sessionId;
    }

    Handler getHandler() {
        return handler;
    }

    synchronized boolean isClosed() {
        return closed;
    }
}

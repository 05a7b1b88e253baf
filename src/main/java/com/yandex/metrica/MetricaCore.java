/*
 * Collects app analytics (activity starts and ends, named events, errors, crashes and settings)
 * and delivers them as MetricaEvent bundles to a bound IMetricaService. Each report method checks
 * its arguments and calls enqueueEvent, which runs an EventTask on one static single-thread
 * executor. That task either sends at once or, while opted out or disconnected, parks the event in
 * pendingEvents and binds; onFlush later drains the list through FlushPendingEventsTask. The
 * static flags and referrer hold one-off work (init, session start, native crash upload, referrer)
 * that the delivery path performs around the next event it sends. Uncaught exceptions go through
 * UnhandledExceptionTask, which can fall back to startService, and the installed handler waits for
 * it before calling the previous handler.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Implements Receiver so that onMessage gets identifier results through lifecycleTracker, and
 * ConnectionListener so that the service connector can call onConnect, onDisconnect and onFlush.
 */
class MetricaCore implements MetricaResultReceiver.Receiver, MetricaServiceConnector.ConnectionListener {

    /**
     * Set only by storeReferrer and read when the REFERRER event is sent. It is static, so a value
     * stored before any instance exists is kept until an instance sends it.
     */
    private static String referrer;

    // bits: 1 referrer pending, 2 native crash check pending, 4 session start pending, 8 init event pending, 16 opted out
    private static EventConstants.Flags flags;

    /**
     * Log tag for the banner that the constructor prints at INFO level.
     */
    private static final String LOG_PREFIX = "{Metrica for Apps}:{Log}";

    private final static ExecutorService executor;

    /**
     * Always the application context taken in the constructor; used for preferences, service
     * intents, the listener registry and native library loading.
     */
    private final Context context;
    /**
     * Holds the api key, timeouts, switches and identifiers. Its getBundle() is attached to every
     * event sent, so uuid and deviceId are copied into it from identifiers right before each send.
     */
    private final CounterConfiguration counterConfig;
    /**
     * Guards the init/session-start block, which all three delivery tasks enter with this same
     * lock.
     */
    private final Object lock;
    /**
     * Built with the no-arg constructor, so it is tied to the Looper of the thread that constructs
     * MetricaCore; alive pings are posted to it and lifecycleTracker is given it.
     */
    private final Handler handler;
    /**
     * Events that could not be sent yet, kept in arrival order until FlushPendingEventsTask takes
     * them.
     */
    private final List<MetricaEvent> pendingEvents;
    /**
     * The default handler that was in place before this instance replaced it; may be null.
     * uncaughtHandler forwards to it, and setUncaughtExceptionReporting(false) puts it back.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Repeats ALIVE events while the app is in the foreground; reportActivityStart posts it and
     * reportActivityEnd removes it.
     */
    private final Runnable alivePingTask;
    /**
     * Owns the binding to the service. Report methods call cancelUnbind before queuing, and
     * activity end or background delivery call scheduleUnbind.
     */
    private final MetricaServiceConnector serviceConnector;
    /**
     * Installed as the default handler in the constructor. It blocks the crashing thread until the
     * report task has run, then passes the exception on.
     */
    private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // With crash reporting disabled, this handler only hands the exception on to the
            // previous handler.
            if (counterConfig.isReportCrashesEnabled()) {
                Future<?> report;
                // Both branches submit the same report task; the only difference is that the
                // config is marked as crashed first when MetricaUtils.shouldMarkCrash returns
                // true.
                if (MetricaUtils.shouldMarkCrash(context)) {
                    counterConfig.setCrashMarked(true);
                    report = reportUnhandledException(exception);
                } else {
                    report = reportUnhandledException(exception);
                }
                // The report runs on the executor: it must be done before the default handler
                // below ends the process.
                try {
                    // The executor runs tasks in order, so this also waits for every event queued
                    // before the crash. Any failure of get is swallowed, so the previous handler
                    // still runs.
                    report.get();
                } catch (Exception e) {
                }
            }
            // With no previous handler, nothing else is called after the report.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, exception);
            }
        }
    };
    /**
     * Source of uuid and deviceId. Its values are copied into counterConfig before every send, and
     * onMessage refreshes it with updateFromBundle.
     */
    private IdentifiersController identifiers;
    /**
     * Given to counterConfig via setResultReceiver; the messages it receives are forwarded to
     * onMessage.
     */
    private MetricaResultReceiver lifecycleTracker;

    static {
        Class<Counter> counter = Counter.class;
        counter.getSimpleName();

        referrer = null;

        flags = new EventConstants.Flags();

        // One single-threaded executor is shared by every instance. Events, crash reports and
        // flushes all run on it in submission order; pendingEvents is a synchronized list only
        // because onFlush reads it from the connection's thread.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Must be called on a thread that has a Looper because of new Handler(). The protobuf check
     * comes before the context is stored or the crash handler replaced, so a missing library fails
     * with IllegalStateException and leaves the app's own handler in place.
     */
    MetricaCore(Context context) {
        this.counterConfig = new CounterConfiguration();
        this.lock = new Object();
        this.handler = new Handler();

        this.alivePingTask = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, and the task re-posts itself only in the foreground
                // branch, so the chain ends at the first run that finds the app in the background.
                if (!ActivityTracker.isInBackground()) {
                    enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_ALIVE.getEventName(), EventConstants.EventType.EVENT_TYPE_ALIVE.getTypeId()));
                    // The delay is the session timeout times 500 milliseconds: a timeout of 10
                    // gives 5000 ms between pings.
                    handler.postDelayed(this, counterConfig.getSessionTimeout() * 500);
                }

            }
        };

        Log.println(Log.INFO, LOG_PREFIX, new StringBuilder("Initializing of Metrica").append(", Release type").append(", Version 1.50").append(", API Level 14").append(", Dated 29.09.2014.").toString());

        // Bit 8 marks the init event as pending.
        byte initFlag = 8;

        try {
            ReportProtos.Report.ensureLoaded();
        } catch (Throwable t) {
            throw new IllegalStateException("\n\nPlease add protobuf library to your project. See metrica integration documentation for more info.\n");
        }

        this.context = context.getApplicationContext();

        this.pendingEvents = Collections.synchronizedList(new ArrayList<MetricaEvent>());

        // The previous handler must be read before uncaughtHandler is installed, or the forward in
        // uncaughtHandler would point back to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        serviceConnector = new MetricaServiceConnector(this.context);
        serviceConnector.setConnectionListener(this);

        identifiers = new IdentifiersController(this, this.context);

        // config with external data (uuid, deviceId etc) which is used by events
        counterConfig.load(this.context);
        // Identifiers are copied in after load(), and again before each send, because events take
        // them from counterConfig's bundle.
        counterConfig.setUuid(identifiers.getUuid());
        counterConfig.setDeviceId(identifiers.getDeviceId());

        // Results that the service sends back to this receiver reach onMessage.
        lifecycleTracker = new MetricaResultReceiver(handler);
        lifecycleTracker.setReceiver(this);
        counterConfig.setResultReceiver(lifecycleTracker);

        // When isMetricaAvailable is false, none of the steps below run: the static bits 1, 2, 4
        // and 8 keep whatever values they had, but the crash handler and the event queue still
        // work.
        boolean metricaAvailable = MetricaUtils.isMetricaAvailable(this.context);

        if (metricaAvailable) {

            final SharedPreferences preferences = PreferenceUtils.getPreferences(this.context, "_initpreferences");
            // markInitDone writes "DONE" under this key, so only a launch that has never sent init
            // finds it missing and sets bit 8.
            final boolean needInit = preferences.getString("init_event_pref_key", null) == null;
            flags.put(initFlag, needInit);

            // A referrer already passed to storeReferrer (bit 1 set) takes precedence over the one
            // saved in preferences.
            if (!flags.isSet(1)) {
                // referrer stored in shared preferences
                final SharedPreferences referrerPreferences = PreferenceUtils.getPreferences(this.context, "_referrerpreferences");
                String jsonReferrer = referrerPreferences.getString("PREF_KEY_REFERRER", null);
                storeReferrer(jsonReferrer);
            }

            // A STARTUP event is queued when any identifier is still missing, so it runs ahead of
            // every event queued later.
            if (!identifiers.isLoaded(IdentifierStore.IdentifierScope.ALL)) {
                sendStartup();
            }

            ContextSetup.init(this.context);
            // Runs on the shared executor, so it finishes before any event queued after this line.
            executor.execute(new MetricaUtils.BackgroundInitTask(this.context));

            // session start pending
            flags.set(4);

            // check for native crashes
            if (NativeCrashesHelper.isEnabled()) {
                // Bit 4, set just above, makes the next activity start or manual session start
                // open a session. Bit 2 records whether loadLibrary succeeded; when it is set, the
                // next non-STARTUP event sent schedules the native crash upload.
                NativeCrashesHelper.setEnabled(false);
                boolean available = NativeCrashesHelper.loadLibrary(context);
                flags.put(2, available);
            } else {
                // With the helper disabled, no native crash upload will be scheduled from this
                // launch.
                flags.clear(2);
            }

        }

    }

    /**
     * Keeps the connection bound, starts the alive pings and queues ACTIVITY_START named after the
     * activity's simple class name. If ActivityTracker.onActivityResumed returns true, a
     * PURGE_BUFFER event follows it on the queue.
     */
    void reportActivityStart(Activity activity) {
        MetricaUtils.checkNotNull(activity, "Activity");
        serviceConnector.cancelUnbind();
        handler.postDelayed(alivePingTask, counterConfig.getSessionTimeout() * 500);

        String activityName = activity.getClass().getSimpleName();
        enqueueEvent(new MetricaEvent(activityName, EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId()));

        if (ActivityTracker.onActivityResumed(activity)) {
            enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getEventName(), EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getTypeId()));
        }
    }

    /**
     * Schedules the unbind and stops the alive pings before queuing ACTIVITY_END, then tells
     * ActivityTracker that the activity paused.
     */
    void reportActivityEnd(Activity activity) {
        MetricaUtils.checkNotNull(activity, "Activity");
        serviceConnector.scheduleUnbind();
        handler.removeCallbacks(alivePingTask);
        String activityName = activity.getClass().getSimpleName();
        enqueueEvent(new MetricaEvent(activityName, EventConstants.EventType.EVENT_TYPE_ACTIVITY_END.getTypeId()));

        ActivityTracker.onActivityPaused(activity);
    }

    /**
     * Regular events carry only a name. The two-string MetricaEvent constructor used by the
     * methods below takes the value first and the name second.
     */
    void reportEvent(String name) {
        MetricaUtils.checkNotNull(name, "Event Name");
        serviceConnector.cancelUnbind();
        enqueueEvent(new MetricaEvent(name, EventConstants.EventType.EVENT_TYPE_REGULAR.getTypeId()));
    }

    void reportEventWithValue(String name, String jsonValue) {
        MetricaUtils.checkNotNull(name, "Event Name");
        MetricaUtils.checkNotNull(jsonValue, "JSON Value");
        serviceConnector.cancelUnbind();
        enqueueEvent(new MetricaEvent(jsonValue, name, EventConstants.EventType.EVENT_TYPE_REGULAR.getTypeId()));
    }

    void reportEventWithAttributes(String name, Map<String, Object> map) {
        MetricaUtils.checkNotNull(name, "Event Name");
        MetricaUtils.checkNotNull(map, "Attributes");
        // A map of "level" to 3 becomes the value {"level":3}, sent under the given name.
        JSONObject jsonObject = new JSONObject(map);
        String jsonValue = jsonObject.toString();
        serviceConnector.cancelUnbind();
        enqueueEvent(new MetricaEvent(jsonValue, name, EventConstants.EventType.EVENT_TYPE_REGULAR.getTypeId()));
    }

    void reportEventWithJson(String name, JSONObject jsonObject) {
        MetricaUtils.checkNotNull(name, "Event Name");
        MetricaUtils.checkNotNull(jsonObject, "JSON Object");
        String jsonValue = jsonObject.toString();
        serviceConnector.cancelUnbind();
        enqueueEvent(new MetricaEvent(jsonValue, name, EventConstants.EventType.EVENT_TYPE_REGULAR.getTypeId()));
    }

    /**
     * The JSON gets the package name and the current api key added before it is queued as an
     * AD_IDENTITY event.
     */
    void reportAdIdentity(JSONObject json) {
        String value = new IdentityJson(json).putPackageName(context.getPackageName()).putApiKey(counterConfig.getApiKey()).toString();
        enqueueEvent(new MetricaEvent(value, EventConstants.EventType.EVENT_TYPE_AD_IDENTITY.getEventName(), EventConstants.EventType.EVENT_TYPE_AD_IDENTITY.getTypeId()));
    }

    /**
     * MetricaUtils.formatThrowable turns the throwable into text, which is sent as an
     * EXCEPTION_USER value under the given message.
     */
    void reportError(String name, Throwable throwable) {
        MetricaUtils.checkNotNull(name, "Message");
        MetricaUtils.checkNotNull(throwable, "Error");
        String value = MetricaUtils.formatThrowable(null, throwable);
        serviceConnector.cancelUnbind();
        enqueueEvent(new MetricaEvent(value, name, EventConstants.EventType.EVENT_TYPE_EXCEPTION_USER.getTypeId()));
    }

    /**
     * Routed through UnhandledExceptionTask rather than EventTask, so when the service is not
     * connected it is delivered by startService instead of waiting in pendingEvents. Nothing is
     * sent while statistics are disabled.
     */
    void reportException(Throwable throwable) {
        MetricaUtils.checkNotNull(throwable, "Exception");
        serviceConnector.cancelUnbind();
        if (counterConfig.isStatisticsEnabled()) {
            reportUnhandledException(throwable);
        }

    }

    /**
     * Gated on statistics here; EventTask checks the same switch again when it runs.
     */
    void reportNativeCrash(String crash) {
        MetricaUtils.checkNotNull(crash, "Native Crash");
        serviceConnector.cancelUnbind();
        if (counterConfig.isStatisticsEnabled()) {
            sendNativeCrash(crash);
        }
    }

    /**
     * Queued like any event, so it reaches the service after everything queued before it.
     */
    void purgeBuffer() {
        enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getEventName(), EventConstants.EventType.EVENT_TYPE_PURGE_BUFFER.getTypeId()));
    }

    void startSessionManually() {
        enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getEventName(), EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId()));
    }

    void setSessionTimeout(int timeout) {
        counterConfig.setSessionTimeout(timeout);
    }

    void setDispatchPeriod(int period) {
        counterConfig.setDispatchPeriod(period);
    }

    void setLogLevel(int level) {
        counterConfig.setLogLevel(level);
    }

    void setStatisticsEnabled(boolean statisticsEnabled) {
        counterConfig.setStatisticsEnabled(statisticsEnabled);
    }

    /**
     * Swaps the process-wide default handler as well as the config switch. Turning reporting back
     * on reinstalls uncaughtHandler over whatever handler was set in between.
     */
    void setUncaughtExceptionReporting(boolean exceptionReporting) {
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporting ? uncaughtHandler : defaultHandler);
        counterConfig.setReportCrashesEnabled(exceptionReporting);
    }

    /**
     * The switch is turned back off when the native library cannot be loaded, so the config
     * reports native crashes only while the library is loaded. Turning the switch off releases the
     * helper.
     */
    void setNativeCrashReporting(boolean nativeCrashReporting) {
        counterConfig.setReportNativeCrashesEnabled(nativeCrashReporting);
        if (nativeCrashReporting) {
            boolean loaded = NativeCrashesHelper.loadLibrary(context);
            if (!loaded) {
                counterConfig.setReportNativeCrashesEnabled(false);
            }
        } else {
            NativeCrashesHelper.release();
        }
    }

    void setUserProfileId(String userProfileId) {
        counterConfig.setUserProfileId(context, userProfileId);
    }

    void setLocation(Location location) {
        counterConfig.setLocation(location);
    }

    void setLocationEnabled(boolean locationEnabled) {
        counterConfig.setLocationEnabled(locationEnabled);
    }

    /**
     * The old value is read before it is replaced. A STARTUP event is queued when it was empty or
     * differs: "1.0" to "1.1" queues one, and "1.1" to "1.1" does not.
     */
    void setAppVersion(String appVersion) {
        String old = counterConfig.getAppVersion();
        counterConfig.setAppVersion(appVersion);
        boolean changed = StringUtils.isEmpty(old) || !old.equals(appVersion);
        if (changed) {
            enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_STARTUP.getEventName(), EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId()));
        }
    }

    void setUuid(String s) {
        identifiers.saveIdentifier(s);
    }

    void setApiKey(String apiKey) {
        counterConfig.setApiKey(apiKey);
    }

    /**
     * Zero and negative codes throw IllegalArgumentException before the config changes: 0 throws,
     * 1 is stored.
     */
    void setAppVersionCode(int appVersionCode) {
        boolean isAppVersionCodeValid = appVersionCode > 0;
        if (!isAppVersionCodeValid) {
            throw new IllegalArgumentException("Invalid app version code: " + appVersionCode + ". Positive integer value required.");
        }
        counterConfig.setAppVersionCode(appVersionCode);
    }

    /**
     * The callback is answered by identifiers, which onMessage refreshes when the service returns
     * RESULT_IDENTIFIERS.
     */
    void requestIdentifiers(IIdentifierCallback callback) {
        identifiers.addIdentifiersCallback(callback);
    }

    void removeIdentifierCallback(IIdentifierCallback identifierCallback) {
        identifiers.removeCallback(identifierCallback);
    }

    @Override
    public void onMessage(int code, Bundle bundle) {
        // Only RESULT_IDENTIFIERS is handled; every other code is ignored.
        switch (code) {
            case MetricaService.RESULT_IDENTIFIERS:
                identifiers.updateFromBundle(bundle);
                break;

            default:
                break;
        }
    }

    /**
     * While bit 16 is set, EventTask parks every event in pendingEvents and UnhandledExceptionTask
     * uses startService, since both treat opt-out like a lost connection.
     */
    static void setOptedOut(boolean optedOut) {
        byte flag = 16;
        flags.put(flag, optedOut);
    }

    /**
     * Values that StringUtils.isEmpty accepts are ignored, so bit 1 is set only when there is a
     * referrer to send. A later call replaces the earlier value.
     */
    static void storeReferrer(String value) {
        if (!StringUtils.isEmpty(value)) {
            flags.set(1);
            referrer = value;
        }
    }

    /**
     * Called right after the REFERRER event is sent. commit() removes the saved copy at once, so
     * the constructor of a later launch finds nothing to load and resend.
     */
    void clearReferrer() {
        byte flag = 1;
        flags.clear(flag);
        PreferenceUtils.getPreferences(context, "_referrerpreferences").edit().remove("PREF_KEY_REFERRER").commit();
    }

    /**
     * The delivery tasks send STARTUP on its own, without the init, native crash or referrer
     * steps.
     */
    void sendStartup() {
        enqueueEvent(new MetricaEvent(EventConstants.EventType.EVENT_TYPE_STARTUP.getEventName(), EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId()));
    }

    /**
     * Every event passes through this one entry to the shared executor, which keeps delivery in
     * call order.
     */
    void enqueueEvent(MetricaEvent metricaEvent) {
        executor.execute(new EventTask(metricaEvent));
    }

    void sendNativeCrash(String s) {
        enqueueEvent(new MetricaEvent(s, EventConstants.EventType.EVENT_TYPE_NATIVE_CRASH.getEventName(), EventConstants.EventType.EVENT_TYPE_NATIVE_CRASH.getTypeId()));
    }

    /**
     * Uses submit rather than execute so that the crash handler can wait on the returned Future.
     */
    Future<?> reportUnhandledException(Throwable throwable) {
        return executor.submit(new UnhandledExceptionTask(throwable));
    }

    /**
     * Queued rather than sent directly, so the identity event reaches the service after the task
     * that triggered it has finished.
     */
    private void sendIdentity(JSONObject json) {
        IdentityJson data = new IdentityJson(json);
        enqueueEvent(new MetricaEvent(data.toString(), EventConstants.EventType.EVENT_TYPE_IDENTITY.getEventName(), EventConstants.EventType.EVENT_TYPE_IDENTITY.getTypeId()));
    }

    /**
     * After this write, later launches find the key and start with bit 8 clear.
     */
    private void markInitDone() {
        PreferenceUtils.getPreferences(context, "_initpreferences").edit().putString("init_event_pref_key", "DONE").commit();
    }

    @Override
    public void onConnect() {
        // The delivery tasks register this instance with the registry before each send; a connect
        // or disconnect removes it again.
        ListenerRegistry.getInstance(context).unregister(this);
    }

    @Override
    public void onDisconnect() {
        ListenerRegistry.getInstance(context).unregister(this);
    }

    @Override
    public void onFlush() {
        if (!pendingEvents.isEmpty())
            executor.execute(new FlushPendingEventsTask());
    }

    /**
     * Unbinding is scheduled only when ActivityTracker reports the app in the background, so the
     * connection stays while the app is visible.
     */
    private void unbindIfInBackground() {
        boolean inBackground = ActivityTracker.isInBackground();
        if (inBackground)
            serviceConnector.scheduleUnbind();
    }

    /**
     * Sends a bare event of the given type at once on the current task, bypassing the queue, so
     * INIT, INIT_BACKGROUND or the session start reach the service before the event that triggered
     * them.
     */
    private void sendEventToService(EventConstants.EventType eventType, IMetricaService service) throws RemoteException {
        service.reportData(new MetricaEvent(eventType.getEventName(), eventType.getTypeId()).toBundle(counterConfig.getBundle()));
    }

    /**
     * Delivers one crash report. Unlike EventTask, it never parks the event and does not check the
     * statistics switch.
     */
    private final class UnhandledExceptionTask implements Runnable {

        private final Throwable throwable;

        public UnhandledExceptionTask(Throwable t) {
            throwable = t;
        }

        @Override
        public void run() {
            String traceInfo = MetricaUtils.formatThrowable(null, throwable);
            boolean canNotReportToService = flags.isSet(16) || !serviceConnector.isConnected();
            if (canNotReportToService) {
                // The event is prepared the same way as on the bound path, then passed as Intent
                // extras through startService, which needs no binding.
                if (!counterConfig.isLoaded()) {
                    counterConfig.load(context);
                }

                counterConfig.setUuid(identifiers.getUuid());
                counterConfig.setDeviceId(identifiers.getDeviceId());
                MetricaEvent event = new MetricaEvent(traceInfo, EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId());
                EventPreparer.prepare(context, event);
                Intent intent = MetricaIntents.createServiceIntent(context);
                intent.putExtras(event.toBundle(counterConfig.getBundle()));
                context.startService(intent);
            } else {
                serviceConnector.scheduleUnbind();
                // When the service object is null, nothing is sent and no rebind is requested.
                IMetricaService metricaService = serviceConnector.getService();
                if (metricaService != null) {
                    try {
                        MetricaEvent event = new MetricaEvent(traceInfo, EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId());
                        if (metricaService != null) {
                            // Registration lets the registry reach this instance while it sends;
                            // onConnect and onDisconnect remove it again.
                            ListenerRegistry.getInstance(context).register(MetricaCore.this);
                            EventPreparer.prepare(context, event);
                            if (!counterConfig.isLoaded()) {
                                counterConfig.load(context);
                            }

                            counterConfig.setUuid(identifiers.getUuid());
                            counterConfig.setDeviceId(identifiers.getDeviceId());
                            if (EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId() == event.getType()) {
                                metricaService.reportData(event.toBundle(counterConfig.getBundle()));
                                unbindIfInBackground();
                            } else {
                                byte flag = 8;
                                boolean sessionStarted = flags.isSet(4);
                                // initBackground is true only while a session start is pending
                                // (bit 4) and this event is an activity start or a manual session
                                // start.
                                boolean initBackground = sessionStarted & ((EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType()) | (EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType()));
                                // The block runs when init is pending (bit 8) or a session start
                                // is due. On a first launch, ACTIVITY_START with bits 8 and 4 set
                                // sends INIT and clears both. Any other event there sends
                                // INIT_BACKGROUND and clears only 8, so the next ACTIVITY_START
                                // sends SESSION_START_MANUALLY and clears 4. On a later launch,
                                // with bit 8 clear, only SESSION_START_MANUALLY is sent.
                                if (flags.isSet(flag) | initBackground) {
                                    synchronized (lock) {
                                        // Reached only with bit 8 set, because the block was
                                        // entered without initBackground.
                                        if (!initBackground) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                        }

                                        // Bit 8 can still be set here only when initBackground is
                                        // true, because the branch above clears it.
                                        if (flags.isSet(flag)) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT, metricaService);

                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                            flags.clear(4);
                                        }
                                        // in case INIT has been already completed
                                        // create standalone session
                                        else if (initBackground) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);

                                            flags.clear(4);
                                        }
                                    }

                                }

                                // in case we have some native crash reports
                                // send it first, but only in case CounterConfig will allow us to do so
                                if (flags.isSet(2)) {
                                    // If the config forbids native crash upload, bit 2 stays set
                                    // and the check repeats on the next event.
                                    if (counterConfig.isReportNativeCrashesEnabled()) {
                                        // CrashReportTask is queued behind the current task, so it
                                        // runs after this event and the referrer have been sent.
                                        executor.execute(new NativeCrashesHelper.CrashReportTask(context, MetricaCore.this));
                                        flags.clear(2);
                                    }
                                }

                                // report event
                                metricaService.reportData(event.toBundle(counterConfig.getBundle()));

                                // report referrer
                                if (flags.isSet(1)) {
                                    // The referrer goes out once, after the event; clearReferrer
                                    // drops bit 1 and the saved copy, so it is not sent again.
                                    metricaService.reportData(new MetricaEvent(referrer, EventConstants.EventType.EVENT_TYPE_REFERRER.getTypeId()).toBundle(counterConfig.getBundle()));
                                    clearReferrer();
                                }


                                // cleanup
                                unbindIfInBackground();
                            }
                        }
                    } catch (Exception ex) {
                        // As for any event, a failure while reporting leads to a rebind.
                        serviceConnector.bind();
                    }
                }
            }
        }

    }

    /**
     * Delivers one queued event, or parks it in pendingEvents and binds when it cannot be sent.
     */
    private final class EventTask implements Runnable {

        private final MetricaEvent event;

        public EventTask(MetricaEvent metricaEvent) {
            event = metricaEvent;
        }

        @Override
        public void run() {
            // With statistics disabled, the event is dropped without being parked.
            if (counterConfig.isStatisticsEnabled()) {
                try {
                    boolean canNotReportToService = flags.isSet(16) || !serviceConnector.isConnected();
                    if (canNotReportToService) {
                        // Parked events keep their order. FlushPendingEventsTask sends them once
                        // onFlush schedules it.
                        pendingEvents.add(event);
                        serviceConnector.bind();
                    } else {
                        IMetricaService metricaService = serviceConnector.getService();
                        if (metricaService != null) {
                            if (metricaService != null) {
                                ListenerRegistry.getInstance(context).register(MetricaCore.this);
                                // EventPreparer runs only on the send path, so parked events are
                                // prepared when they are flushed.
                                EventPreparer.prepare(context, event);
                                if (!counterConfig.isLoaded()) {
                                    counterConfig.load(context);
                                }

                                counterConfig.setUuid(identifiers.getUuid());
                                counterConfig.setDeviceId(identifiers.getDeviceId());
                                // STARTUP goes out alone and leaves the init, session, native
                                // crash and referrer work to the next other event.
                                if (EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId() == event.getType()) {
                                    metricaService.reportData(event.toBundle(counterConfig.getBundle()));
                                    unbindIfInBackground();
                                } else {
                                    byte flag = 8;
                                boolean sessionStarted = flags.isSet(4);
                                boolean initBackground = sessionStarted & ((EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType()) | (EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType()));
                                // sendEventToService sends synchronously inside the lock while
                                // sendIdentity only queues. The service therefore sees INIT or
                                // INIT_BACKGROUND, then this event, then the identity event, then
                                // any crash upload queued below.
                                if (flags.isSet(flag) | initBackground) {
                                    synchronized (lock) {
                                        if (!initBackground) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                        }

                                        if (flags.isSet(flag)) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT, metricaService);

                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                            flags.clear(4);
                                        }
                                        // in case INIT has been already completed
                                        // create standalone session
                                        else if (initBackground) {
                                            // Opens a session without init once init is already
                                            // done.
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);

                                            flags.clear(4);
                                        }
                                    }

                                }

                                // in case we have some native crash reports
                                // send it first, but only in case CounterConfig will allow us to do so
                                if (flags.isSet(2)) {
                                    if (counterConfig.isReportNativeCrashesEnabled()) {
                                        executor.execute(new NativeCrashesHelper.CrashReportTask(context, MetricaCore.this));
                                        flags.clear(2);
                                    }
                                }

                                // report event
                                metricaService.reportData(event.toBundle(counterConfig.getBundle()));

                                // report referrer
                                if (flags.isSet(1)) {
                                    // The referrer uses the same config bundle as the event it
                                    // follows.
                                    metricaService.reportData(new MetricaEvent(referrer, EventConstants.EventType.EVENT_TYPE_REFERRER.getTypeId()).toBundle(counterConfig.getBundle()));
                                    clearReferrer();
                                }


                                // cleanup
                                unbindIfInBackground();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The event that was being sent is not put back in pendingEvents; only the
                    // connection is rebound.
                    serviceConnector.bind();
                }
            }
        }
    }

    /**
     * Drains pendingEvents with one service reference fetched at the start. Each event goes
     * through the same steps as EventTask's send path.
     */
    private final class FlushPendingEventsTask implements Runnable {

        @Override
        public void run() {
            IMetricaService metricaService;
            metricaService = serviceConnector.getService();
            Iterator<MetricaEvent> iterator = null;
            try {
                // The batch is taken as a snapshot and the shared list is emptied; events parked
                // after this wait for the next onFlush.
                List<MetricaEvent> list = new ArrayList<MetricaEvent>(pendingEvents);
                pendingEvents.clear();
                iterator = list.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    MetricaEvent event = iterator.next();
                    if (metricaService != null) {
                        ListenerRegistry.getInstance(context).register(MetricaCore.this);
                        EventPreparer.prepare(context, event);
                        // Config and identifiers are refreshed for each event of the batch, as in
                        // EventTask.
                        if (!counterConfig.isLoaded()) {
                            counterConfig.load(context);
                        }

                        counterConfig.setUuid(identifiers.getUuid());
                        counterConfig.setDeviceId(identifiers.getDeviceId());
                        // A parked STARTUP is sent alone, and the init work waits for the next
                        // event of the batch.
                        if (EventConstants.EventType.EVENT_TYPE_STARTUP.getTypeId() == event.getType()) {
                            metricaService.reportData(event.toBundle(counterConfig.getBundle()));
                            unbindIfInBackground();
                        } else {
                            byte flag = 8;
                                boolean sessionStarted = flags.isSet(4);
                                boolean initBackground = sessionStarted & ((EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType()) | (EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType()));
                                // Flags change as the batch is sent. On a first launch, a batch of
                                // REGULAR then ACTIVITY_START sends INIT_BACKGROUND before the
                                // regular event and SESSION_START_MANUALLY before the activity
                                // start.
                                if (flags.isSet(flag) | initBackground) {
                                    synchronized (lock) {
                                        if (!initBackground) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                        }

                                        if (flags.isSet(flag)) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_INIT, metricaService);

                                            sendIdentity(new JSONObject());
                                            markInitDone();

                                            flags.clear(flag);
                                            flags.clear(4);
                                        }
                                        // in case INIT has been already completed
                                        // create standalone session
                                        else if (initBackground) {
                                            sendEventToService(EventConstants.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);

                                            flags.clear(4);
                                        }
                                    }

                                }

                                // in case we have some native crash reports
                                // send it first, but only in case CounterConfig will allow us to do so
                                if (flags.isSet(2)) {
                                    if (counterConfig.isReportNativeCrashesEnabled()) {
                                        // At most one crash upload is scheduled per batch, since
                                        // bit 2 is cleared the first time.
                                        executor.execute(new NativeCrashesHelper.CrashReportTask(context, MetricaCore.this));
                                        flags.clear(2);
                                    }
                                }

                            // report event
                            metricaService.reportData(event.toBundle(counterConfig.getBundle()));

                            // report referrer
                            if (flags.isSet(1)) {
                                // Only the first non-STARTUP event of the batch is followed by the
                                // referrer, since clearReferrer clears bit 1.
                                metricaService.reportData(new MetricaEvent(referrer, EventConstants.EventType.EVENT_TYPE_REFERRER.getTypeId()).toBundle(counterConfig.getBundle()));
                                clearReferrer();
                            }

                            // cleanup
                            unbindIfInBackground();
                        }
                    }
                } while (true);
            } catch (Exception exc) {
                // The events of the batch not yet sent wait again for the next connection.
                while (iterator != null && iterator.hasNext()) {
                    // iterator.next() has already taken the event that threw, so only the events
                    // after it are put back, in their original order.
                    pendingEvents.add(iterator.next());
                }
                // Then rebinds, as EventTask does on failure.
                serviceConnector.bind();
            }

        }
    }

}

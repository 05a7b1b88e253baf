/*
 * Runs Robolectric tests of the analytics flow. Each test starts a local AnalyticsServer, boots
 * the host, then drives app activities or the Counter API. Delivery is asynchronous, so the tests
 * pump the main looper and wait for events by name, allowing each wait up to 10000 ms. The last
 * two tests check the crash handler's order of reporting and handing on, and the rejection of a
 * null event name.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.AnalyticsServer;
import host.Host;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.activity.NoteEditorActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown, keeps each test from seeing another's
        // events.
        server = AnalyticsServer.start();
        Host.boot();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startingTheAppReportsToTheServer() throws Exception {
        Robolectric.buildActivity(NavigationControllerActivity.class).setup();
        // Runs the work the activity setup posted to the main looper, so its reports get queued
        // for sending.
        ShadowLooper.idleMainLooper();

        assertNotNull(server.await("app_started", 10000));
        assertNotNull(server.await(EventConstants.EventType.EVENT_TYPE_ACTIVITY_START.getEventName(), 10000));
        JSONObject notesCount = server.await("notes_count", 10000);
        assertNotNull(notesCount);
        // The event's value is itself a JSON string and is parsed again to read count. A fresh app
        // has 0 notes.
        assertEquals(0, new JSONObject(notesCount.getString("value")).getInt("count"));
    }

    @Test
    public void leavingANewNoteReportsTheNewNotesCount() throws Exception {
        Robolectric.buildActivity(NavigationControllerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(server.await("notes_count", 10000));

        // Opens the editor with a note_id of -1, which this test treats as a new note.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class).putExtra("note_id", -1L);
        ActivityController<NoteEditorActivity> editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup();
        ((EditText) editor.get().findViewById(ru.yandex.dictation.R.id.yandex_edit_text)).setText("заметка");
        // Pausing the editor is the step the test expects to save the note and report the new
        // count.
        editor.pause();
        JSONObject count = null;
        long end = System.currentTimeMillis() + 10000;
        // Advances the looper in 10 ms steps and scans every event received so far. The earlier
        // count of 0 is ignored, and the loop ends on a count of 1 or after 10 s.
        while (count == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (JSONObject event : server.events()) {
                if ("notes_count".equals(event.optString("name"))
                        && new JSONObject(event.getString("value")).getInt("count") == 1) {
                    count = event;
                }
            }
        }
        assertNotNull("the new count was not reported", count);
    }

    @Test
    public void reportedEventsAreDroppedFromStorageOnceSent() throws Exception {
        Counter.sharedInstance().reportEvent("custom", new HashMap<String, Object>());
        ShadowLooper.idleMainLooper();
        assertNotNull(server.await("custom", 10000));
        // ReportSender drops what the server took: the provider over the stored reports finds none left.
        MetricaContentProvider provider = Robolectric.setupContentProvider(MetricaContentProvider.class);
        long end = System.currentTimeMillis() + 10000;
        int left;
        do {
            // A query with all-null arguments reads every stored report. It is repeated until none
            // remain or the 10 s deadline passes.
            android.database.Cursor cursor = provider.query(null, null, null, null, null);
            left = cursor.getCount();
            cursor.close();
        } while (left > 0 && System.currentTimeMillis() < end);
        assertEquals(0, left);
    }

    @Test
    public void startupAnswerGivesTheIdentifiers() throws Exception {
        final CountDownLatch received = new CountDownLatch(1);
        final Map<String, String> identifiers = new HashMap<>();
        // a callback removed before the answer hears nothing more
        final List<String> removedGot = new ArrayList<>();
        // Reads the private mCore field of the Counter singleton by reflection.
        MetricaCore core = ReflectionHelpers.getField(Counter.sharedInstance(), "mCore");
        IIdentifierCallback removed = values -> removedGot.add("called");
        core.requestIdentifiers(removed);
        core.removeIdentifierCallback(removed);
        // Anything the removed callback got between registering and removal is discarded. Only
        // calls after removal count against it.
        removedGot.clear();
        CounterBridge.getInstance().requestIdentifiers(new IIdentifierCallback() {
            @Override
            public void onReceive(Map<String, String> values) {
                identifiers.putAll(values);
                received.countDown();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Alternates idling the looper with a 50 ms wait on the latch, until the callback fires or
        // 10 s pass.
        while (received.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            received.await(50, TimeUnit.MILLISECONDS);
        }
        assertFalse(StringUtils.isEmpty(identifiers.get("UUID")));
        assertFalse(StringUtils.isEmpty(identifiers.get("DEVICEID")));
        // One more idle lets any late delivery to the removed callback run before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(removedGot.isEmpty());
    }

    @Test
    public void stayingInTheForegroundSendsAlivePings() throws Exception {
        Robolectric.buildActivity(NavigationControllerActivity.class).setup();
        // Moves the main looper's clock 6 seconds ahead, so timed alive pings fire without real
        // waiting.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        JSONObject alive = server.await(EventConstants.EventType.EVENT_TYPE_ALIVE.getEventName(), 10000);
        assertNotNull(alive);
        assertEquals(EventConstants.EventType.EVENT_TYPE_ALIVE.getTypeId(), alive.getInt("type"));
    }

    /** The started service intents that carry an unhandled exception report. */
    private static int crashReportsStarted() {
        // Pops every started service intent, so each call counts only intents started since the
        // last call. Intents without extras are skipped.
        int reports = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getExtras() != null && MetricaEvent.fromBundle(started.getExtras()).getType()
                    == EventConstants.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId()) {
                reports++;
            }
        }
        return reports;
    }

    @Test
    public void anUncaughtExceptionIsReportedBeforeItIsHandedOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Integer> reportsWhenHandedOn = new ArrayList<>();
        // The default handler installed here records how many crash reports had been started at
        // the moment the exception reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reportsWhenHandedOn.add(crashReportsStarted()));
        try {
            // The test expects constructing MetricaCore to put its reporting handler in front of
            // the previous default. That handler is read back on the next line.
            MetricaCore core = new MetricaCore(RuntimeEnvironment.getApplication());
            Thread.UncaughtExceptionHandler reporting = Thread.getDefaultUncaughtExceptionHandler();
            reporting.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            // Exactly one crash report had been started before the exception was handed on.
            assertEquals(List.of(1), reportsWhenHandedOn);

            // with crash reporting off, a handler that still reaches it only hands the exception on
            core.setUncaughtExceptionReporting(false);
            reporting.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            // 0 because the earlier report was already drained, and with reporting off no new one
            // is started.
            assertEquals(List.of(1, 0), reportsWhenHandedOn);
        } finally {
            // Restores the process-wide handler so other tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aNullEventNameIsRejected() {
        try {
            Counter.sharedInstance().reportEvent(null);
            fail("a null event name was accepted");
        } catch (IllegalArgumentException e) {
            // The rejection must name the field, so the message has to contain "Event Name".
            assertTrue(e.getMessage().contains("Event Name"));
        }
    }
}

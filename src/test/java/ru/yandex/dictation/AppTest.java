package ru.yandex.dictation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Host;
import host.engine.Microphone;

/**
 * Base of the app's tests: each test boots the app as a new process would, then drives its
 * screens through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    protected Application app;

    @Before
    public void bootApp() {
        app = Host.boot();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main looper (animations, delayed work). */
    protected static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Lets time pass while the screen is drawn frame by frame, as a display would (Robolectric
     * draws nothing by itself, and scrolling views such as the drawer move only when drawn).
     */
    protected static void drawFor(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            idleFor(16);
            root.draw(canvas);
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until the condition holds
     * (loaders and the engine work off the main thread). The condition is checked after each task,
     * so that passing states are seen too.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Says the words to the stand-in microphone and lets the engine hear them. */
    protected static void say(String... words) {
        Microphone.say(words);
        heard();
    }

    /** Runs the main looper until the engine has heard all that was said. */
    protected static void heard() {
        waitFor("the engine to hear it", () -> {
            try {
                return Microphone.awaitHeard(0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    protected <A extends Activity> A start(Class<A> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    protected <A extends Activity> A start(Class<A> activityClass, Intent intent) {
        A activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the app asked to start, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A follow(Intent intent) throws ClassNotFoundException {
        return start((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

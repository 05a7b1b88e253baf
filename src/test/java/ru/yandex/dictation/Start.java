package ru.yandex.dictation;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import host.AnalyticsServer;
import host.Host;
import host.VinsServer;
import host.engine.Microphone;

/**
 * Starts the app as a launcher would, under Robolectric: the Application from the manifest, then
 * the manifest's launcher activity, with the stand-in servers up. What the user says can be given
 * as -Dsay="first utterance|second utterance": each is said to the stand-in microphone in turn,
 * and the activities the app starts are started as Android would. Writes a PNG of the screen to
 * target/start.png and prints the texts on it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {

    @Test
    public void start() throws Exception {
        AnalyticsServer analytics = AnalyticsServer.start();
        VinsServer vins = VinsServer.start();
        Application app = Host.boot();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = startActivity(launch);
        run(1000);
        // The first start asks for the start screen on top; the run shows the main screen.
        for (Intent first; (first = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("The app asked for " + first.getComponent().getShortClassName() + " on its first start");
        }
        String said = System.getProperty("say", "");
        for (String utterance : said.isEmpty() ? new String[0] : said.split("\\|")) {
            Microphone.say(utterance.trim());
            while (!Microphone.awaitHeard(10)) {
                run(10);
            }
            run(2000);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; run(1000)) {
                activity = startActivity(next);
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("On screen: " + activity.getClass().getSimpleName() + "; picture saved to " + png.getAbsolutePath());
        System.out.println("Texts on the screen:");
        printTexts(root, false);
        View drawer = activity.findViewById(R.id.side_menu);
        if (drawer != null) {
            System.out.println("The drawer's menu:");
            printTexts(drawer, true);
        }
        analytics.await("notes_count", 5000);
        System.out.println("Reports received by the analytics stand-in: " + analytics.eventNames());
        vins.stop();
        analytics.stop();
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper run, its clock keeping pace with the real one. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static void printTexts(View view, boolean hiddenToo) {
        if (view.getVisibility() == View.GONE || (!hiddenToo && view.getVisibility() != View.VISIBLE)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), hiddenToo);
            }
        }
    }
}

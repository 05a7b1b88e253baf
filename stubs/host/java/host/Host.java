/*
 * The host's part of running the app under Robolectric, used by the start and by the tests. The
 * test class runs with @LazyApplication(LazyLoad.ON), so that boot() can first do what Android
 * would have ready before the app starts: the analytics service, whose binder Robolectric hands
 * to bindService only when told which one, and the app's raw sounds, which Robolectric's
 * MediaPlayer plays only when told their length. Then it boots the Application from the manifest.
 * No project class lives here.
 */
package host;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import androidx.test.platform.app.InstrumentationRegistry;

import com.yandex.metrica.Counter;
import com.yandex.metrica.MetricaService;

import host.engine.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {

    public static final String PACKAGE = "ru.yandex.dictation";
    static final int SOUND_MS = 100;

    private Host() {}

    /**
     * Readies the analytics service, then creates the Application (its onCreate runs). Robolectric
     * keeps static state from test to test, where Android would start a new process: the
     * counter's process-wide state and the speech engine's are cleared first.
     */
    public static Application boot() {
        ReflectionHelpers.setStaticField(Counter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(),
                "com.yandex.metrica.CounterBridge"), "sInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(),
                "com.yandex.metrica.ActivityTracker"), "sResumed", 0);
        Engine.reset();
        MetricaService service = new MetricaService();
        IBinder binder = service.onBind(null);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "setComponentNameAndServiceForBindService",
                ClassParameter.from(ComponentName.class, new ComponentName(PACKAGE, MetricaService.class.getName())),
                ClassParameter.from(IBinder.class, binder));
        // The app's raw sounds (mic_ready, mic_off) play for their length, 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController.of(service, new Intent(app, MetricaService.class)).create();
        return app;
    }
}

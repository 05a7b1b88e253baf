/*
 * Speech engine stand-in: Initializer's native methods. Starting reports begin, then, once the
 * engine has readied itself (INIT_MS later, on the engine's thread), done; the stand-in has no
 * model to load, so initialization always completes.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import ru.yandex.speechkit.Initializer;

/**
 * Robolectric shadow of Initializer's native methods, with completion kept in a static flag that
 * reset clears. native_start reports begin at once; a daemon thread then sets the flag and reports
 * done INIT_MS later, unless Engine.reset has started a new run meanwhile.
 */
@Implements(value = Initializer.class, isInAndroidSdk = false)
public class ShadowInitializer {

    static final long INIT_MS = 200;

    private static volatile boolean completed;

    @RealObject
    private Initializer realInitializer;

    @Implementation
    protected static boolean native_isInitializationCompleted() {
        return completed;
    }

    @Implementation
    protected static long native_initializeWithXml(String initializerXml, String path) {
        completed = true;
        return 1;
    }

    @Implementation
    protected long native_ListenerBindingCreate() {
        return Engine.register(realInitializer);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long nativeListenerBinding) {
        Engine.release(nativeListenerBinding);
    }

    @Implementation
    protected long native_Create(long nativeListenerBinding) {
        return Engine.register(realInitializer);
    }

    @Implementation
    protected void native_Destroy(long nativeInitializer) {
        Engine.release(nativeInitializer);
    }

    @Implementation
    protected void native_start(long nativeInitializer) {
        ReflectionHelpers.callInstanceMethod(realInitializer, "onInitializerBeginInternal");
        long run = Engine.generation();
        Thread engine = new Thread(() -> {
            try {
                Thread.sleep(INIT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!Engine.isCurrent(run)) {
                return;
            }
            completed = true;
            ReflectionHelpers.callInstanceMethod(realInitializer, "onInitializerDoneInternal");
        }, "SpeechKit stand-in initializer");
        engine.setDaemon(true);
        engine.start();
    }

    static void reset() {
        completed = false;
    }
}

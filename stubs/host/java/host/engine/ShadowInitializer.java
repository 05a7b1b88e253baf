/*
 * Speech engine stand-in: Initializer's native methods. Starting reports begin, then done; the
 * engine stand-in has no model to load, so initialization always completes.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import ru.yandex.speechkit.Initializer;

@Implements(value = Initializer.class, isInAndroidSdk = false)
public class ShadowInitializer {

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
        completed = true;
        ReflectionHelpers.callInstanceMethod(realInitializer, "onInitializerDoneInternal");
    }

    @Resetter
    public static void reset() {
        completed = false;
    }
}

/*
 * Speech engine stand-in: Tester's native call, which hands the engine's log to the listener.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import ru.yandex.speechkit.internal.Tester;

@Implements(value = Tester.class, isInAndroidSdk = false)
public class ShadowTester {

    @RealObject
    private Tester realTester;

    @Implementation
    protected void call() {
        realTester.print(Engine.logText());
    }
}

/*
 * Speech engine stand-in: VinsClient's native methods, handed to the engine's VINS client (Vins).
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.VinsClient;
import ru.yandex.speechkit.VinsModule;

@Implements(value = VinsClient.class, isInAndroidSdk = false)
public class ShadowVinsClient {

    @Implementation
    protected static Error native_initialize(String language) {
        return Vins.initialize(language);
    }

    @Implementation
    protected static Error native_addModule(VinsModule module) {
        return Vins.addModule(module);
    }

    @Implementation
    protected static Error native_removeModule(VinsModule module) {
        return Vins.removeModule(module);
    }

    @Implementation
    protected static Error native_sendData(VinsModule module, String data) {
        return Vins.sendData(module, data);
    }

    @Implementation
    protected static Error native_commandExecuted(VinsModule module) {
        return Vins.commandExecuted(module);
    }

}

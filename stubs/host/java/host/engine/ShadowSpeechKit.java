/*
 * Speech engine stand-in: SpeechKit's native methods (configuration and parameters).
 */
package host.engine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.SpeechKit;

@Implements(value = SpeechKit.class, isInAndroidSdk = false)
public class ShadowSpeechKit {

    static final String API_KEY = "apikey";

    @Implementation
    protected long native_setParameter(String key, String value) {
        Engine.setParameter(key, value);
        Engine.log("parameter " + key + " = " + value);
        return 0;
    }

    @Implementation
    protected String native_getParameter(String key) {
        return Engine.getParameter(key);
    }

    @Implementation
    protected void native_configure(Context context, String apiKey) {
        Engine.setParameter(API_KEY, apiKey);
        Engine.setContext(context.getApplicationContext());
        Engine.log("configured");
    }

    @Implementation
    protected static String native_getVersion() {
        return SpeechKit.getVersion();
    }
}

/*
 * Speech engine stand-in: Vocalizer's native methods. Starting synthesizes the text (begin, then
 * done with the Synthesis) and, with autoPlay, plays it: playing begin, a marker per word with its
 * time, playing done. An empty text gives ERROR_NO_TEXT_TO_SYNTHESIZE.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Synthesis;
import ru.yandex.speechkit.Vocalizer;

@Implements(value = Vocalizer.class, isInAndroidSdk = false)
public class ShadowVocalizer {

    private static final class Job implements Player.Listener {
        final Vocalizer vocalizer;
        final String text;
        final boolean autoPlay;
        Synthesis synthesis;
        Player player;

        Job(Vocalizer vocalizer, String text, boolean autoPlay) {
            this.vocalizer = vocalizer;
            this.text = text;
            this.autoPlay = autoPlay;
        }

        void callback(String method, ClassParameter<?>... parameters) {
            ReflectionHelpers.callInstanceMethod(vocalizer, method, parameters);
        }

        synchronized void start() {
            if (Synthesizer.words(text).length == 0) {
                callback("onVocalizerErrorInternal", ClassParameter.from(Error.class, Error.ERROR_NO_TEXT_TO_SYNTHESIZE));
                return;
            }
            callback("onSynthesisBeginInternal");
            synthesis = Synthesizer.synthesize(text);
            Engine.log("synthesized: " + text);
            callback("onSynthesisDoneInternal", ClassParameter.from(Synthesis.class, synthesis));
            if (autoPlay) {
                play();
            }
        }

        synchronized void play() {
            if (synthesis == null || player != null) {
                return;
            }
            player = new Player(this);
            callback("onPlayingBeginInternal");
            player.play(synthesis);
        }

        @Override
        public void onMarker(int index) {
            if (index < synthesis.getMarkers().length) {
                callback("onMarkerInternal", ClassParameter.from(String.class, synthesis.getMarkers()[index].getTtsPhoneme()),
                        ClassParameter.from(long.class, Synthesizer.millisAt(synthesis.getMarkers()[index].getPositionInBytesStream())));
            }
        }

        @Override
        public void onPlayingDone() {
            callback("onPlayingDoneInternal");
        }

        @Override
        public void onPlayerError(int code) {
            callback("onVocalizerErrorInternal", ClassParameter.from(Error.class, Error.ERROR_AUDIO_PLAYER));
        }

        synchronized void cancel() {
            if (player != null) {
                player.cancel();
            }
        }

        synchronized void release() {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    private static Job job(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected static long native_Create(Vocalizer vocalizer, String language, String text, boolean autoPlay) {
        return Engine.register(new Job(vocalizer, text, autoPlay));
    }

    @Implementation
    protected static void native_Start(long nativeVocalizer) {
        job(nativeVocalizer).start();
    }

    @Implementation
    protected static void native_Cancel(long nativeVocalizer) {
        job(nativeVocalizer).cancel();
    }

    @Implementation
    protected static void native_Play(long nativeVocalizer) {
        job(nativeVocalizer).play();
    }

    @Implementation
    protected static void native_Release(long nativeVocalizer) {
        Job job = job(nativeVocalizer);
        if (job == null) {
            // the engine would free a dangling pointer
            throw new IllegalStateException("vocalizer " + nativeVocalizer + " released twice");
        }
        job.release();
        Engine.release(nativeVocalizer);
    }
}

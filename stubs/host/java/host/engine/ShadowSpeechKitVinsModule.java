/*
 * Speech engine stand-in: SpeechKitVinsModule's native methods, the engine's speech module of the
 * VINS client. While recognition runs it hears utterance after utterance: power and partial
 * results as each is said, the whole utterance as the end of it, then the VINS round trip. The
 * server may ask it to read a text aloud: it stops listening (will start playing, finish
 * recording) and, when told to start playing, synthesizes and plays that text; once the playback
 * is done it records again, as a dialogue goes on (not when the playback was cancelled or the
 * session stopped). Silence, or a server that can't be reached, is reported as an error and ends
 * the listening.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.SpeechKitVinsModule;
import ru.yandex.speechkit.Synthesis;

@Implements(value = SpeechKitVinsModule.class, isInAndroidSdk = false)
public class ShadowSpeechKitVinsModule {

    static final String NAME = "speechkit";
    static final String VERSION = "2.2.0";

    @RealObject
    private SpeechKitVinsModule realModule;

    private final class SpeechModule extends Hearing implements Vins.SpeechCommands, Player.Listener {
        private volatile String textToRead;
        private volatile boolean silent;
        /** A playback ended this session's recording: record again when it is done. */
        private volatile boolean resumeAfterPlaying;
        private Player player;

        @Override
        public void onRecordingStarted() {
            callback("internalOnStartRecording");
        }

        @Override
        public void onRecordingStopped() {
            if (!silent) {
                callback("internalOnFinishRecording");
            }
            silent = false;
        }

        @Override
        void onSpeechDetected() {
        }

        @Override
        void onPower(float power) {
            callback("internalOnUpdatePower", ClassParameter.from(float.class, power));
        }

        @Override
        void onPartialResults(Recognition recognition, boolean endOfUtterance) {
            callback("internalOnPartialResults", ClassParameter.from(Recognition.class, recognition),
                    ClassParameter.from(boolean.class, endOfUtterance));
        }

        @Override
        void onUtterance(Recognition recognition) {
            onPartialResults(recognition, true);
            Error error = Vins.roundTrip(recognition.getBestResultText(), realModule, this);
            if (error != Error.ERROR_OK) {
                onError(error);
            }
        }

        @Override
        void onNoSpeech() {
            onError(Error.ERROR_NO_SPEECH);
        }

        @Override
        void onError(Error error) {
            silent = true;
            stop();
            callback("internalOnError", ClassParameter.from(Error.class, error));
        }

        @Override
        public void onVocalize(String text) {
            textToRead = text;
            resumeAfterPlaying = true;
            callback("internalWillStartPlaying");
            stop();
        }

        synchronized void startPlaying() {
            String text = textToRead;
            textToRead = null;
            if (text == null || Synthesizer.words(text).length == 0) {
                resumeAfterPlaying = false;
                callback("internalOnError", ClassParameter.from(Error.class, Error.ERROR_NO_TEXT_TO_SYNTHESIZE));
                return;
            }
            Synthesis synthesis = Synthesizer.synthesize(text);
            Engine.log("read aloud: " + text);
            callback("internalOnSynthesisDone");
            player = new Player(this);
            callback("internalOnStartPlaying");
            player.play(synthesis);
        }

        /** The session is stopped: no recording after a playback. */
        void stopSession() {
            resumeAfterPlaying = false;
            stop();
        }

        synchronized void cancelPlaying() {
            resumeAfterPlaying = false;
            if (player != null) {
                player.cancel();
                player.release();
                player = null;
            }
        }

        @Override
        public void onMarker(int index) {
        }

        @Override
        public synchronized void onPlayingDone() {
            if (player != null) {
                player.release();
                player = null;
            }
            callback("internalOnFinishPlaying");
            if (resumeAfterPlaying) {
                resumeAfterPlaying = false;
                start(Engine.sessionMode());
            }
        }

        @Override
        public void onPlayerError(int code) {
            resumeAfterPlaying = false;
            callback("internalOnError", ClassParameter.from(Error.class, Error.ERROR_AUDIO_PLAYER));
        }
    }

    private void callback(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(realModule, method, parameters);
    }

    private SpeechModule module(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected long createNativeModule(String language, String model, long nativeListenerId) {
        return Engine.register(new SpeechModule());
    }

    @Implementation
    protected void destroyNativeModule(long nativeModuleId) {
        SpeechModule module = module(nativeModuleId);
        if (module != null) {
            module.stopSession();
        }
        Engine.release(nativeModuleId);
    }

    @Implementation
    protected long createNativeListener() {
        return Engine.register(realModule);
    }

    @Implementation
    protected void destroyNativeListener(long nativeListenerId) {
        Engine.release(nativeListenerId);
    }

    @Implementation
    protected String nativeGetName(long nativeModuleId) {
        return NAME;
    }

    @Implementation
    protected String nativeGetVersion(long nativeModuleId) {
        return VERSION;
    }

    @Implementation
    protected boolean nativeIsSequential(long nativeModuleId) {
        return false;
    }

    @Implementation
    protected void nativeOnDataNeed(long nativeModuleId) {
    }

    @Implementation
    protected void nativeOnCommand(long nativeModuleId, String command, String data) {
        if ("vocalize".equals(command)) {
            module(nativeModuleId).onVocalize(data);
        }
    }

    @Implementation
    protected void nativeStartRecognition(long nativeModuleId) {
        module(nativeModuleId).start(Engine.sessionMode());
    }

    @Implementation
    protected void nativeStopRecognition(long nativeModuleId) {
        module(nativeModuleId).stopSession();
    }

    @Implementation
    protected void nativeStartPlaying(long nativeModuleId) {
        module(nativeModuleId).startPlaying();
    }

    @Implementation
    protected void nativeCancelVocalization(long nativeModuleId) {
        module(nativeModuleId).cancelPlaying();
    }
}

/*
 * Speech engine stand-in: Recognizer's native methods. A recognizer hears one utterance: it
 * reports the recording's begin, speech, power and partial results, then the end of recording and
 * the recognition (every hypothesis said). Silence gives ERROR_NO_SPEECH; finishing before
 * anything was said gives a recognition with no hypotheses; cancel ends it without a word.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;

/**
 * Robolectric shadow of Recognizer's native methods. Each recognizer handle maps through Engine to
 * a Session, a Hearing that records in the engine's session mode and calls the real Recognizer's
 * ...Internal methods back by reflection. The done flag lets only the first of an utterance,
 * silence or finishRecording end a session, and each ending stops the recording before it reports.
 */
@Implements(value = Recognizer.class, isInAndroidSdk = false)
public class ShadowRecognizer {

    @RealObject
    private Recognizer realRecognizer;

    private final class Session extends Hearing {
        final String language;
        final String model;
        volatile boolean vadEnabled = true;
        volatile boolean done;

        Session(String language, String model) {
            this.language = language;
            this.model = model;
        }

        @Override
        public void onRecordingStarted() {
            callback("onRecordingBeginInternal");
        }

        @Override
        void onSpeechDetected() {
            callback("onSpeechDetectedInternal");
        }

        @Override
        void onPower(float power) {
            callback("onPowerUpdatedInternal", ClassParameter.from(float.class, power));
        }

        @Override
        void onPartialResults(Recognition recognition, boolean endOfUtterance) {
            callback("onPartialResultsInternal", ClassParameter.from(Recognition.class, recognition),
                    ClassParameter.from(boolean.class, endOfUtterance));
        }

        @Override
        void onUtterance(Recognition recognition) {
            finish(recognition);
        }

        @Override
        void onNoSpeech() {
            if (!done) {
                done = true;
                stop();
                callback("onRecordingDoneInternal");
                onError(Error.ERROR_NO_SPEECH);
            }
        }

        synchronized void finish(Recognition recognition) {
            if (!done) {
                done = true;
                stop();
                callback("onRecordingDoneInternal");
                callback("onRecognitionDoneInternal", ClassParameter.from(Recognition.class, recognition));
            }
        }

        @Override
        public void onRecordingStopped() {
        }

        @Override
        void onError(Error error) {
            callback("onErrorInternal", ClassParameter.from(Error.class, error));
        }
    }

    private void callback(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(realRecognizer, method, parameters);
    }

    private static Session session(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected long native_ListenerBindingCreate() {
        return Engine.register(realRecognizer);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long nativeListenerBinding) {
        Engine.release(nativeListenerBinding);
    }

    @Implementation
    protected long native_Create(String language, String model, long nativeListenerBinding, boolean dictation) {
        return Engine.register(new Session(language, model));
    }

    @Implementation
    protected void native_Destroy(long nativeRecognizer) {
        Session session = session(nativeRecognizer);
        if (session != null) {
            session.stop();
        }
        Engine.release(nativeRecognizer);
    }

    @Implementation
    protected static boolean native_isRecognitionAvailable() {
        return true;
    }

    @Implementation
    protected void native_start(long nativeRecognizer) {
        session(nativeRecognizer).start(Engine.sessionMode());
    }

    @Implementation
    protected void native_finishRecording(long nativeRecognizer) {
        session(nativeRecognizer).finish(Hearing.recognition());
    }

    @Implementation
    protected void native_cancel(long nativeRecognizer) {
        Session session = session(nativeRecognizer);
        // Setting done before stopping makes a later utterance, silence or finishRecording report
        // nothing, so a cancelled session gives neither a recognition nor an error.
        session.done = true;
        session.stop();
    }

    @Implementation
    protected String native_getLanguage(long nativeRecognizer) {
        return session(nativeRecognizer).language;
    }

    @Implementation
    protected String native_getModel(long nativeRecognizer) {
        return session(nativeRecognizer).model;
    }

    @Implementation
    protected void native_setVADEnabled(long nativeRecognizer, boolean vadEnabled) {
        session(nativeRecognizer).vadEnabled = vadEnabled;
    }

    @Implementation
    protected boolean native_getVADEnabled(long nativeRecognizer) {
        return session(nativeRecognizer).vadEnabled;
    }
}

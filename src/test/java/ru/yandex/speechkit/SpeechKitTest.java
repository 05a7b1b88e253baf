/*
 * Exercises the speech SDK under Robolectric: the RecognizerActivity's dialog flow for results,
 * hypotheses, silence and errors, the Vocalizer's event order, the SDK's resource ids, and engine
 * parameters. Recognition tests start the activity with language and model extras and feed audio
 * through Microphone. hear() then asserts that Microphone.awaitHeard succeeds, and the tests
 * follow the dialogs ShadowDialog reports up to the result code and intent the activity sets. The
 * vocalizer tests collect callbacks in an Events listener and compare the whole ordered list.
 */
package ru.yandex.speechkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import host.engine.Microphone;
import ru.yandex.dictation.AppTest;
import ru.yandex.speechkit.gui.ErrorDialog;
import ru.yandex.speechkit.gui.RecognizerActivity;
import ru.yandex.speechkit.gui.ResultsDialog;
import ru.yandex.speechkit.gui.SearchDialog;
import ru.yandex.speechkit.gui.WaitDialog;
import ru.yandex.speechkit.internal.Tester;

public class SpeechKitTest extends AppTest {

    /**
     * Kept in a field so the silence test can drive the same activity through pause, stop and
     * restart.
     */
    private ActivityController<RecognizerActivity> recognizer;

    private RecognizerActivity startRecognizer() {
        // Both EXTRA_LANGUAGE and EXTRA_MODEL are set; the missing-extra test shows that leaving
        // out the model makes the activity finish with ERROR_NOT_AVAILABLE.
        Intent intent = new Intent(app, RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_LANGUAGE, Recognizer.Language.russian)
                .putExtra(RecognizerActivity.EXTRA_MODEL, Recognizer.Model.freeform);
        recognizer = Robolectric.buildActivity(RecognizerActivity.class, intent).setup();
        RecognizerActivity activity = recognizer.get();
        // The first dialog shown must be a WaitDialog. The helper returns only once a SearchDialog
        // is the latest dialog and is showing.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof WaitDialog);
        waitFor("the listening dialog", () -> ShadowDialog.getLatestDialog() instanceof SearchDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void hear() throws InterruptedException {
        // A false result fails the test here rather than letting a later wait time out with a
        // vaguer message.
        assertTrue(Microphone.awaitHeard(10000));
    }

    private static int id(String type, String name) {
        // Ids are resolved through the SDK's ResourceRegistery by type and name rather than
        // through the app's R class.
        return ru.yandex.speechkit.gui.ResourceRegistery.getInstance().getId(type, name);
    }

    @Test
    public void theRecognizerScreenReturnsWhatWasSaidAndShowsThePower() throws Exception {
        RecognizerActivity activity = startRecognizer();
        Dialog listening = ShadowDialog.getLatestDialog();
        // The circle's X scale shows the sound power. Tasks are run one at a time so that
        // intermediate scales are seen before the activity finishes.
        View circle = listening.findViewById(id("id", "bro_common_speech_mic_back"));
        Microphone.say("привет мир");
        hear();
        // the engine's events are queued on the main looper: run them one by one
        float loudest = 0;
        while (!activity.isFinishing() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            loudest = Math.max(loudest, circle.getScaleX());
        }
        // The peak scale must exceed 0.5, so at least one power update enlarged the circle past
        // that.
        assertTrue("no power update was shown", loudest > 0.5f);
        assertEquals(RecognizerActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("привет мир", shadowOf(activity).getResultIntent().getStringExtra(RecognizerActivity.EXTRA_RESULT));
    }

    @Test
    public void withTwoHypothesesTheUserPicksOne() throws Exception {
        RecognizerActivity activity = startRecognizer();
        // Two strings give two hypotheses, so a ResultsDialog list appears instead of an immediate
        // result; the item at index 1 is "код".
        Microphone.say("кот", "код");
        hear();
        waitFor("the results", () -> ShadowDialog.getLatestDialog() instanceof ResultsDialog);
        ListView list = ShadowDialog.getLatestDialog().findViewById(id("id", "bro_common_speech_list"));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("код", ((TextView) second.findViewById(id("id", "bro_common_speech_text"))).getText().toString());
        second.performClick();
        // Clicking a list item finishes the activity at once, with that text in EXTRA_RESULT.
        assertTrue(activity.isFinishing());
        assertEquals("код", shadowOf(activity).getResultIntent().getStringExtra(RecognizerActivity.EXTRA_RESULT));
    }

    @Test
    public void silenceOffersToRepeatOrCancel() throws Exception {
        RecognizerActivity activity = startRecognizer();
        Microphone.silence();
        hear();
        // Any latest dialog other than a SearchDialog counts as the error here; its title is then
        // compared with the timeout string.
        waitFor("the error", () -> !(ShadowDialog.getLatestDialog() instanceof SearchDialog));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(id("string", "bro_common_speech_dialog_timeout")),
                ((TextView) error.findViewById(id("id", "bro_common_speech_title"))).getText().toString());

        // Repeat keeps the activity running and listens again, so a second silence leads to the
        // same error.
        error.findViewById(id("id", "bro_common_speech_repeat")).performClick();
        assertFalse(activity.isFinishing());
        waitFor("listening again", () -> ShadowDialog.getLatestDialog() instanceof SearchDialog);
        Microphone.silence();
        hear();
        waitFor("the error again", () -> !(ShadowDialog.getLatestDialog() instanceof SearchDialog));

        // leaving with the error shown and coming back listens afresh
        recognizer.pause().stop();
        recognizer.restart().start().resume();
        assertFalse(activity.isFinishing());
        // After coming back, a new SearchDialog must show without any click. Cancelling the next
        // error finishes with RESULT_ERROR and ERROR_NO_SPEECH.
        waitFor("listening on return", () -> ShadowDialog.getLatestDialog() instanceof SearchDialog);
        Microphone.silence();
        hear();
        waitFor("the error on return", () -> !(ShadowDialog.getLatestDialog() instanceof SearchDialog));
        ShadowDialog.getLatestDialog().findViewById(id("id", "bro_common_speech_cancel")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(RecognizerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(Error.ERROR_NO_SPEECH, shadowOf(activity).getResultIntent().getSerializableExtra(RecognizerActivity.EXTRA_ERROR));
    }

    @Test
    public void aMicrophoneThatCannotBeReadGivesAnAudioError() throws Exception {
        // Every read from the recorder returns ERROR_INVALID_OPERATION, so the flow must end in an
        // ErrorDialog and, on cancel, ERROR_AUDIO.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Intent intent = new Intent(app, RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_LANGUAGE, Recognizer.Language.russian)
                .putExtra(RecognizerActivity.EXTRA_MODEL, Recognizer.Model.freeform);
        RecognizerActivity activity = Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
        Microphone.say("привет мир");
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        ShadowDialog.getLatestDialog().findViewById(id("id", "bro_common_speech_cancel")).performClick();
        assertEquals(RecognizerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(Error.ERROR_AUDIO, shadowOf(activity).getResultIntent().getSerializableExtra(RecognizerActivity.EXTRA_ERROR));
    }

    @Test
    public void aMissingExtraEndsTheScreenWithAnError() {
        Intent intent = new Intent(app, RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_LANGUAGE, Recognizer.Language.russian);
        // Only create() runs: the activity must finish during creation when EXTRA_MODEL is
        // missing.
        RecognizerActivity activity = Robolectric.buildActivity(RecognizerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(RecognizerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(Error.ERROR_NOT_AVAILABLE, shadowOf(activity).getResultIntent().getSerializableExtra(RecognizerActivity.EXTRA_ERROR));
    }

    /** Records a vocalizer's events, in order. */
    private static final class Events implements VocalizerListener {
        /**
         * Entries are appended in callback order. finished is set by either playing done or an
         * error, which is what the tests wait on.
         */
        final List<String> events = new ArrayList<>();
        Synthesis synthesis;
        boolean finished;

        @Override
        public void onSynthesisBegin(Vocalizer vocalizer) {
            events.add("synthesis begin");
        }

        @Override
        public void onSynthesisDone(Vocalizer vocalizer, Synthesis synthesis) {
            this.synthesis = synthesis;
            events.add("synthesis done");
        }

        @Override
        public void onPlayingBegin(Vocalizer vocalizer) {
            events.add("playing begin");
        }

        @Override
        public void onMarker(Vocalizer vocalizer, String id, long timeMs) {
            events.add("marker " + id + " at " + timeMs);
        }

        @Override
        public void onPlayingDone(Vocalizer vocalizer) {
            events.add("playing done");
            finished = true;
        }

        @Override
        public void onVocalizerError(Vocalizer vocalizer, Error error) {
            events.add("error " + error);
            finished = true;
            // the usual cleanup, before the vocalizer's own release after an error
            vocalizer.release();
        }
    }

    @Test
    public void theVocalizerSynthesizesAndPlaysWithAMarkerPerWord() {
        Events events = new Events();
        // Three words give one marker each, 300 ms apart from 0, and the synthesized audio must
        // last 3 * 300 = 900 ms.
        Vocalizer vocalizer = Vocalizer.createVocalizer(Recognizer.Language.russian, "раз два три", true);
        vocalizer.setListener(events);
        vocalizer.start();
        waitFor("the playing", () -> events.finished);

        assertEquals(List.of("synthesis begin", "synthesis done", "playing begin",
                "marker раз at 0", "marker два at 300", "marker три at 600", "playing done"), events.events);
        Synthesis.SoundInfo info = events.synthesis.getAudio().getSoundInfo();
        // Duration in ms is 1000 * samples / rate; for example, 14,400 samples at 16,000 Hz give
        // 900.
        assertEquals(3 * 300, 1000 * info.getSampleCount() / info.getSampleRate());
    }

    @Test
    public void anEmptyTextCannotBeSynthesized() {
        Events events = new Events();
        // A text of a single space counts as empty: the only event must be the error, with no
        // synthesis begin.
        Vocalizer vocalizer = Vocalizer.createVocalizer(Recognizer.Language.russian, " ", true);
        vocalizer.setListener(events);
        vocalizer.start();
        waitFor("the error", () -> events.finished);
        // idle() after the error lets any late callbacks run, so the single-entry list shows none
        // followed.
        idle();
        assertEquals(List.of("error " + Error.ERROR_NO_TEXT_TO_SYNTHESIZE), events.events);
    }

    @Test
    public void theSdksResourcesHaveTheIdsThatItsRClassHolds() throws Exception {
        int checked = 0;
        // Walks each nested class of the SDK's R and compares each static field's value with the
        // id the app's resources return for that name and type.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue; // Robolectric's own, in an instrumented class
                }
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
                        app.getResources().getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName()));
                checked++;
            }
        }
        // The count fixes the number of fields checked at 48, so an added or removed resource
        // fails here too.
        assertEquals(48, checked);
    }

    @Test
    public void parametersRoundTripAndTheTesterHandsOnTheEngineLog() {
        // The value set is read back as "pcm", and the Tester's log, appended to the StringBuilder
        // through log::append, must show it as "soundformat = pcm".
        SpeechKit.getInstance().setParameter(SpeechKit.Parameters.soundFormat, SpeechKit.Parameters.SoundFormats.pcm);
        assertEquals("pcm", SpeechKit.getInstance().getParameter(SpeechKit.Parameters.soundFormat));

        final StringBuilder log = new StringBuilder();
        new Tester(log::append).call();
        assertTrue(log.toString().contains("soundformat = pcm"));
    }
}

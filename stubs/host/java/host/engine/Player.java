/*
 * Speech engine stand-in: plays a synthesis through the project's SoundPlayerHelper, and is the
 * audio device behind it: as the time of each marker comes, it tells the helper that its
 * AudioTrack reached the marker (Robolectric's AudioTrack plays nothing and reports no markers).
 * The helper's own timer ends the playing.
 */
package host.engine;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.speechkit.Marker;
import ru.yandex.speechkit.Synthesis;

final class Player {

    interface Listener {
        /** The k-th marker of the synthesis (from 0) was reached. */
        void onMarker(int index);

        void onPlayingDone();

        void onPlayerError(int code);
    }

    private final Listener listener;
    private final long handle;
    private final Object helper;
    private int markersReached;
    private volatile boolean cancelled;

    Player(Listener listener) {
        this.listener = listener;
        handle = Engine.register(this);
        helper = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Player.class.getClassLoader(), "ru.yandex.speechkit.internal.SoundPlayerHelper"),
                ClassParameter.from(long.class, handle), ClassParameter.from(int.class, Synthesizer.SAMPLE_RATE));
    }

    void play(final Synthesis synthesis) {
        ReflectionHelpers.callInstanceMethod(helper, "play", ClassParameter.from(Synthesis.class, synthesis));
        ReflectionHelpers.callInstanceMethod(helper, "setAllSoundSent", ClassParameter.from(long.class, handle));
        final long run = Engine.generation();
        Thread device = new Thread(new Runnable() {
            @Override
            public void run() {
                Object track = ReflectionHelpers.getField(helper, "at");
                Marker[] markers = synthesis.getMarkers();
                long start = System.currentTimeMillis();
                // the word markers, then the end marker that the helper adds
                for (int k = 0; k <= markers.length && !cancelled && Engine.isCurrent(run); k++) {
                    int position = k < markers.length ? markers[k].getPositionInBytesStream()
                            : synthesis.getAudio().getData().length;
                    long at = start + Synthesizer.millisAt(position) - (k < markers.length ? 0 : 20);
                    sleepUntil(at);
                    if (!cancelled && Engine.isCurrent(run)) {
                        ReflectionHelpers.callInstanceMethod(helper, "onMarkerReached",
                                ClassParameter.from(android.media.AudioTrack.class, track));
                    }
                }
            }
        }, "SpeechKit stand-in audio device");
        device.setDaemon(true);
        device.start();
    }

    private static void sleepUntil(long time) {
        long left;
        while ((left = time - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void cancel() {
        cancelled = true;
        ReflectionHelpers.callInstanceMethod(helper, "cancel", ClassParameter.from(long.class, handle));
    }

    void release() {
        ReflectionHelpers.callInstanceMethod(helper, "release");
        Engine.release(handle);
    }

    synchronized void markerReached() {
        listener.onMarker(markersReached++);
    }

    void playingDone() {
        listener.onPlayingDone();
    }

    void playerError(int code) {
        listener.onPlayerError(code);
    }
}

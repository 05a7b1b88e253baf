/*
 * Speech engine stand-in: the native side of the project's SoundRecorderHelper. Each recorded
 * buffer goes to the recording's consumer, paced as the real microphone would deliver it.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "ru.yandex.speechkit.internal.SoundRecorderHelper", isInAndroidSdk = false)
public class ShadowSoundRecorderHelper {

    @Implementation
    protected int call_calculateBufferSize(int captureTimeout, int sampleRate, int sampleSize, int channelsCount) {
        return captureTimeout * sampleRate / 1000 * sampleSize * channelsCount;
    }

    @Implementation
    protected void call_handleSoundBuffer(long nativeRecorder, ByteBuffer buffer) {
        Engine.AudioConsumer consumer = Engine.consumer(nativeRecorder);
        if (consumer != null) {
            consumer.onBuffer(nativeRecorder, buffer);
        }
        try {
            Thread.sleep(Engine.BUFFER_MS / 5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void call_onSoundRecorderStarted(long nativeRecorder) {
        Engine.AudioConsumer consumer = Engine.consumer(nativeRecorder);
        if (consumer != null) {
            consumer.onRecordingStarted();
        }
    }

    @Implementation
    protected void call_onSoundRecorderStopped(long nativeRecorder) {
        Engine.AudioConsumer consumer = Engine.consumer(nativeRecorder);
        Engine.release(nativeRecorder);
        if (consumer != null) {
            consumer.onRecordingStopped();
        }
    }

    @Implementation
    protected void call_onSoundRecorderError(long nativeRecorder, int error) {
        Engine.AudioConsumer consumer = Engine.consumer(nativeRecorder);
        Engine.release(nativeRecorder);
        if (consumer != null) {
            consumer.onRecordingError(error);
        }
    }

}

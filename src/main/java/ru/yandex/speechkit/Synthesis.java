/*
 * Groups the audio bytes, a SoundInfo and the marker array into one immutable result. All fields
 * are final, and the getters return the stored arrays themselves.
 */
package ru.yandex.speechkit;

/**
 * Synthesised speech: PCM audio with its sound info, and the markers in it.
 */
public class Synthesis {

    /**
     * Sample count and sample rate give the length of the audio. Duration in seconds is
     * sampleCount divided by sampleRate, so 48000 samples at 16000 Hz last 3 s.
     */
    public static class SoundInfo {
        private final int sampleCount;
        private final int sampleRate;

        public SoundInfo(int sampleCount, int sampleRate) {
            this.sampleCount = sampleCount;
            this.sampleRate = sampleRate;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    /**
     * Pairs the raw audio bytes with the SoundInfo that describes them.
     */
    public static class Audio {
        private final byte[] data;
        private final SoundInfo soundInfo;

        public Audio(byte[] data, SoundInfo soundInfo) {
            this.data = data;
            this.soundInfo = soundInfo;
        }

        public byte[] getData() {
            return data;
        }

        public SoundInfo getSoundInfo() {
            return soundInfo;
        }
    }

    private final Audio audio;
    private final Marker[] markers;

    public Synthesis(Audio audio, Marker[] markers) {
        this.audio = audio;
        this.markers = markers;
    }

    public Audio getAudio() {
        return audio;
    }

    public Marker[] getMarkers() {
        return markers;
    }
}

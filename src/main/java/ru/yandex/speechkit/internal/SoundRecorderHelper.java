/*
 * Captures 16-bit mono audio on its own thread and passes each filled buffer to native code
 * identified by nativeRecorder. start launches CaptureThread, which sets up an AudioRecord,
 * reports the start and reads until stop() sets the volatile stopped flag. stop only requests the
 * end; the thread itself stops and releases the recorder, then reports stopped. Setup failures and
 * read errors go to the error callback instead. After capture ends, nativeRecorder is cleared to
 * 0.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

class SoundRecorderHelper {
	static final String TAG = "SpeechKit";
    static final int CHANNELS_COUNT = 1;
    static final int NUM_UPDATES = 2;
    static final int SAMPLE_SIZE = 2; // 2 bytes

    private long nativeRecorder;
    private String sessionMode;
    private int bufferCaptureTimeout;
    private int sampleRate;
    /**
     * Volatile so the capture loop sees a stop() call made from another thread.
     */
    private volatile boolean stopped;
    private CaptureThread captureThread;
    
    private static final String sessionModeGeneral = "general";

    private native int call_calculateBufferSize(int captureTimeout, int sampleRate, int sampleSize, int channelsCount);
    private native void call_handleSoundBuffer(long nativeRecorder, ByteBuffer buffer);
    private native void call_onSoundRecorderStarted(long nativeRecorder);
    private native void call_onSoundRecorderStopped(long nativeRecorder);
    private native void call_onSoundRecorderError(long nativeRecorder, int error);

    public SoundRecorderHelper(String sessionMode,
            int sampleRate,
            int bufferCaptureTimeout,
            long nativeRecorder) {
    	this.nativeRecorder = nativeRecorder;
    	this.sessionMode = sessionMode;
    	this.sampleRate = sampleRate;
    	this.bufferCaptureTimeout = bufferCaptureTimeout;
    }

    public void start() {
        // Each call makes a new thread, but stopped is not reset here, so after stop() a new
        // thread leaves its loop at once.
        captureThread = new CaptureThread();
        captureThread.start();
    }

    public void stop() {
    	stopped = true;
    }
    
    private class CaptureThread extends Thread {
    	private int bufferSizeInBytes;
    	private AudioRecord recorder;
    	
    	@Override
    	public void run() {
    		if (!initRecorder()) {
    			// A setup failure reports error code 0 without recording, so neither the started
    			// nor the stopped callback follows.
    			call_onSoundRecorderError(nativeRecorder, 0);
    			return ;
    		}
           
    		recorder.startRecording();
    		call_onSoundRecorderStarted(nativeRecorder);
            
    		while (!stopped) {
    			ByteBuffer direct = ByteBuffer.allocateDirect(bufferSizeInBytes);
    			int read = recorder.read(direct, bufferSizeInBytes);
    			// A failed read, e.g. when recording did not start, ends the capture with an error.
    			if (read < 0) {
    				recorder.stop();
    				deinitRecorder();
    				call_onSoundRecorderError(nativeRecorder, read);
    				// Cleared so this thread makes no further native calls with the old handle.
    				nativeRecorder = 0;
    				return ;
    			}
    			// Only the bytes read go to native code.
    			direct.limit(read);
    			call_handleSoundBuffer(nativeRecorder, direct);
    		}

    		recorder.stop();
    		deinitRecorder();

    		call_onSoundRecorderStopped(nativeRecorder);
    		nativeRecorder = 0;
    	}
    	
		boolean initRecorder() {
			
			int audioSource;
			// The "general" mode records from the plain microphone; any other mode uses the voice
			// recognition source.
			if (sessionMode.equals(sessionModeGeneral)) {
				audioSource = MediaRecorder.AudioSource.MIC;
			} else {
				audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
			}
			
			int channelConfig = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			
			bufferSizeInBytes = AudioRecord.getMinBufferSize(
					sampleRate,
					channelConfig,
					audioFormat);

			// Fall back to the legacy channel constants if the new ones are rejected
			if (bufferSizeInBytes == AudioRecord.ERROR || bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
				// channelConfig still holds CHANNEL_IN_MONO here, so this always picks the legacy
				// mono constant.
				channelConfig = channelConfig == AudioFormat.CHANNEL_IN_MONO ?
						AudioFormat.CHANNEL_CONFIGURATION_MONO :
							AudioFormat.CHANNEL_CONFIGURATION_STEREO;

						bufferSizeInBytes = AudioRecord.getMinBufferSize(
								sampleRate, channelConfig, audioFormat);
						if (bufferSizeInBytes == AudioRecord.ERROR || bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
							Log.e(TAG, "initRecorder: Failed to getMinBufferSize.");
							return false;
						}
			}

			// The read size is the larger of the native size for the capture timeout and the
			// platform minimum, e.g. 3200 native against 1280 minimum gives 3200.
			bufferSizeInBytes = Math.max(
					call_calculateBufferSize(
							bufferCaptureTimeout, sampleRate, SAMPLE_SIZE, CHANNELS_COUNT),
							bufferSizeInBytes);
			// The recorder's internal buffer holds NUM_UPDATES reads, twice the read size.
			recorder = new AudioRecord(
					audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes * NUM_UPDATES);		

			int state = recorder.getState();

			if (state == AudioRecord.STATE_UNINITIALIZED) {
				Log.e(TAG, "initRecorder: Failed to initialize AudioRecord.");
				// Released here, because callers skip deinitRecorder when setup returns false.
				recorder.release();
				return false;
			}
			return true;
		}
		void deinitRecorder() {
			recorder.release();
		}
    }
}

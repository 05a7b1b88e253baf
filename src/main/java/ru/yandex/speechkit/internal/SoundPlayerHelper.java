/*
 * Streams 16-bit mono PCM chunks to an AudioTrack and reports progress to native code through the
 * handle cPlayer. For each chunk, play queues its phoneme markers for the track's marker
 * callbacks, adds its playing time to a timer-driven timings queue, and posts the write to a
 * dedicated HandlerThread so writes run in order. setAllSoundSent adds a 0 end entry, and
 * onPlayingDone fires when the timer reaches it. After cancel sets stopped, play, setAllSoundSent
 * and already posted writes return early. release tears the track down on the player thread.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Marker;
import ru.yandex.speechkit.Synthesis;

class SoundPlayerHelper implements AudioTrack.OnPlaybackPositionUpdateListener {
    static final String TAG = "SpeechKit";
    /**
     * Bytes per 16-bit mono frame; byte positions are divided by this to get the frame positions
     * the track uses.
     */
    static final int BYTES_IN_FRAME = 2;

    private HandlerThread playerThread = null;
    private AudioTrack at;	
    private ConcurrentLinkedQueue<Marker> markerQueue = null;
    private Synthesis synthesis;
    /**
     * Total bytes handed to play so far. A value of 0 means the first chunk, which creates a fresh
     * timer and timings queue.
     */
    private int offset;
    private long cPlayer = 0;
    private Timer timer = null;	
    /**
     * Head position read at the last timer tick; -1 while no playback is being timed.
     */
    private int lastPosition = -1;
    private ConcurrentLinkedQueue<Integer> timingsQueue = null;
    private Object timingsQueueGuard = new Object();
    private boolean stopped;
    
    /**
     * Each run removes the chunk whose time has just elapsed and schedules itself for the next
     * queued time. A 0 at the head ends playing. Example: the queue [500, 300, 0] ticks at 500 ms
     * and at 800 ms, and the second tick finds 0 and reports done.
     */
    private class MyTimerTask extends TimerTask {
		@Override
		public void run() {

			synchronized (timingsQueueGuard) {

				timingsQueue.poll();

				int position = at.getPlaybackHeadPosition();

				lastPosition = position;

				if (timingsQueue.size() > 0) {

					int periodToSchedule = timingsQueue.peek();

					if (periodToSchedule > 0) {
						Log.d(TAG, "TimerTask.run(): new period = " + Integer.toString(periodToSchedule));
						timer.schedule(new MyTimerTask(), periodToSchedule);
					} else {

						Log.d(TAG, "TimerTask.run(): playing done.");

						timer = null;
						lastPosition = -1;
						timingsQueue = null;

						call_onPlayingDone(cPlayer);

					}

				} else {

					// No tick is pending now; the next play call starts one, because its entry
					// will be the only one in the queue.
					Log.d(TAG, "TimerTask.run(): queue is empty.");

				}

			}
		}	
    }

    SoundPlayerHelper(long cPlayer, int sampleRate) {
		Log.v(TAG, "SoundPlayerHelper()");
		
		this.cPlayer = cPlayer;
		
		stopped = false;

		playerThread = new HandlerThread("PlayerThread");
		playerThread.start();

		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		markerQueue = new ConcurrentLinkedQueue<Marker>();

		Handler handler = new Handler(playerThread.getLooper());	
		handler.post(new Runnable() {
			public void run() {
				offset = 0;
			}
		});	
    }

	public void onError(Error error) {
		call_onPlayerError(cPlayer, error.getCode());
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		// Markers are consumed in order. After the reached one is removed, the track is re-armed
		// at the next marker's position. Native code is told only while another marker remains and
		// the handle is nonzero.
		Marker marker = markerQueue.poll();
		Log.v(TAG, "Marker reached: " + marker.getTtsPhoneme() + ", " + Integer.toString(marker.getPositionInBytesStream()) + " on position " + Integer.toString(at.getPlaybackHeadPosition()));
		
		if (markerQueue.size() > 0) {			
			at.setNotificationMarkerPosition(markerQueue.peek().getPositionInBytesStream());
		
			if (cPlayer != 0) {
				call_onMarkerReached(cPlayer);
			}

		}
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		Log.v(TAG, "onPeriodicNotification()");
	}

	public void play(final Synthesis synthesis) {
		if (stopped) {
			return;
		}
		this.synthesis = synthesis;
		Log.v(TAG, "SoundPlayerHelper.play()");
		Log.v(TAG, "Offset: " + Integer.toString(offset));
    	
		// An empty chunk is reported as no speech, and nothing is queued or played.
		if (synthesis.getAudio().getData().length <= 0) {
			call_onPlayerError(cPlayer, Error.ERROR_NO_SPEECH.getCode());
			return;
		}
    	
		// A one-byte chunk calls setAllSoundSent before its own timing is queued.
		if (synthesis.getAudio().getData().length == 1) {
			setAllSoundSent(0);
		}
    	
		for (int i = 0; i < synthesis.getMarkers().length; ++i) {
			Marker m = synthesis.getMarkers()[i];	        
			// Byte positions become frame positions, e.g. byte 4800 becomes frame 2400.
			int localPosition = m.getPositionInBytesStream() / BYTES_IN_FRAME;

			markerQueue.add(new Marker(m.getTtsPhoneme(), m.getIPAPhoneme(), m.getViseme(), m.getDuration(), localPosition));

			Log.v(TAG, "phoneme = " + m.getIPAPhoneme() + ", localPosition = " + Integer.toString(localPosition));
		}	

		// The end marker sits at the running total, including this chunk, in frames: with offset
		// 10000 and a 6000-byte chunk, it is frame 8000.
		markerQueue.add(new Marker("end", "", 0, 0, (offset + synthesis.getAudio().getData().length) / BYTES_IN_FRAME));
		Log.v(TAG, Integer.toString(synthesis.getAudio().getData().length));
		// The track is asked to notify one frame past the first queued marker.
		at.setNotificationMarkerPosition(markerQueue.peek().getPositionInBytesStream() + 1);
		at.setPlaybackPositionUpdateListener(this);

		// Chunk length in milliseconds from its sample count: 24000 samples at 16000 Hz give 1500
		// ms.
		int chunkPlayingTime = 1000 * synthesis.getAudio().getSoundInfo().getSampleCount() / synthesis.getAudio().getSoundInfo().getSampleRate();
        
        synchronized (timingsQueueGuard) {
      
        	if (offset == 0) {
        		timingsQueue = new ConcurrentLinkedQueue<Integer>();
        		timer = new Timer(true);
        	}

        	timingsQueue.add(chunkPlayingTime);

        	// Only when this entry is the sole one is no tick pending, so one is started here;
        	// otherwise the running task chains to it.
        	if (timingsQueue.size() == 1) {
        		timer.schedule(new MyTimerTask(), chunkPlayingTime);
        	}
        }

		final Synthesis s = synthesis;
		Handler handler = new Handler(playerThread.getLooper());
		handler.post(new Runnable() {
			public void run() {
				if (stopped) {
					return ;
				}
				try {
					at.play();
					// Writes are serialized on the AudioTrack class object.
					synchronized (at.getClass()) {
						at.write(s.getAudio().getData(), 0, s.getAudio().getData().length);
					}
				} catch (Exception e) {
					onError(Error.ERROR_AUDIO_PLAYER);
				}
			}
		});

		// The offset advances on the caller's thread right after posting, so the next play call
		// sees the new total.
		offset += synthesis.getAudio().getData().length;
	}

    public void cancel(long cAudioPlayer) {
      Log.v(TAG, "SoundPlayerHelper.cancel()");
    
      // Cancelling the timer drops pending ticks, so onPlayingDone is not reported. Pausing and
      // flushing discards audio already buffered in the track.
      stopped = true;
      
      if (timer != null) {
	      timer.cancel();
	      timer.purge();
      }

      if (at != null) {
	      at.pause();
    	  at.flush();
      }
    }

    public void setAllSoundSent(long c) {
    	if (stopped) {
			return ;
		}
    	
    	Log.v(TAG, "SoundPlayerHelper.setAllSoundSent()");
  		// 0 is the end entry MyTimerTask looks for. Before the first play there is no queue, so
  		// nothing is added. When the last chunk's time is already over, no timer runs any more:
  		// the playing is done now.
  		synchronized (timingsQueueGuard) {
  			if (timingsQueue != null) {
  				timingsQueue.add(0);
  				if (timingsQueue.size() == 1) {
  					timer = null;
  					lastPosition = -1;
  					timingsQueue = null;

  					call_onPlayingDone(cPlayer);
  				}
  			}
  		}
    }

    public void release() {
        Log.v(TAG, "SoundPlayerHelper::release()");
        // Posted to the player thread, so it runs after any writes already queued there and then
        // ends that thread.
        Handler handler = new Handler(playerThread.getLooper());
        handler.post(new Runnable() {
        	public void run() {
        		at.stop();
        		at.flush();
        		at.release();
        		playerThread.quit();
        	}
        });
    }

    private native void call_onPlayingDone(long cAudioPlayer);
    private native void call_onMarkerReached(long cAudioPlayer);
    private native void call_onPlayerError(long cAudioPlayer, int error_code);

}

package ru.yandex.dictation.speechkit.manager;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

/**
 * Класс, предназначенный для воспроизведения различных звуков.
 */
public class SoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Инстанс {@link SoundManager} */
    private static SoundManager sInstance;

    /** {@link SoundManagerCallbacks} в виде {@link WeakReference} */
    private WeakReference<SoundManagerCallbacks> mWeakSoundManagerCallbacks;

    /**
     * Получить инстанс {@link SoundManager}.
     * 
     * @return {@link SoundManager}
     */
    public static SoundManager getInstance() {
        if (sInstance == null) {
            sInstance = new SoundManager();
        }
        return sInstance;
    }

    private SoundManager() {
        // Starts as an empty reference rather than null, so notifySoundPlayed() can call get()
        // without a null check.
        mWeakSoundManagerCallbacks = new WeakReference<SoundManagerCallbacks>(null);
    }

    /**
     * Установить {@link SoundManagerCallbacks}.
     * 
     * @param soundManagerCallbacks
     *            {@link SoundManagerCallbacks}
     */
    public void setSoundManagerCallbacks(final SoundManagerCallbacks soundManagerCallbacks) {
        mWeakSoundManagerCallbacks = new WeakReference<SoundManagerCallbacks>(soundManagerCallbacks);
    }

    /**
     * Воспроизвести звук по индексу из resources.
     * 
     * @param context
     *            {@link Context}
     * @param soundResourceId
     *            Индекс звука в raw
     */
    public void play(final Context context, final int soundResourceId) {
        // A new player per call, released in onCompletion. MediaPlayer.create returns null for a
        // resource it cannot prepare: the sound is then skipped as if played.
        final MediaPlayer mediaPlayer = MediaPlayer.create(context, soundResourceId);
        if (mediaPlayer == null) {
            notifySoundPlayed();
            return;
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        notifySoundPlayed();
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, int extra) {
        notifySoundPlayed();

        // Returning false makes MediaPlayer call onCompletion as well. The player is released
        // there, and the callback may therefore get onSoundFinishPlaying twice for one failed
        // sound.
        return false;
    }

    private void notifySoundPlayed() {
        final SoundManagerCallbacks callbacks = mWeakSoundManagerCallbacks.get();

        if (callbacks != null) {
            callbacks.onSoundFinishPlaying();
        }
    }
}

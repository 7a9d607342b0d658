/*
 * Wraps one MediaPlayer and reports state as PlayState objects and position through a Runnable
 * that re-posts itself. setDataSource prepares synchronously and reports PREPARED. play starts the
 * player and the tick, pause and completion stop the tick, and release cancels it before freeing
 * the player. The tick re-posts itself only while the player is playing, so it also ends by itself
 * once playback stops.
 */
package com.lordavia.audiofitplus.player.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.audiofitplus.player.AudioPlayer;
import com.lordavia.audiofitplus.player.model.PlayState;
import com.lordavia.core.util.LogUtil;

import java.io.IOException;

/**
 * AudioPlayer over MediaPlayer. While playing, the position goes to the progress listener every
 * 200 ms on the main thread.
 */
public class DefaultAudioPlayer implements AudioPlayer {
    private static final int PROGRESS_INTERVAL_MS = 200;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Bound to the main looper, so ticks and progress callbacks run on the main thread whichever
     * thread calls play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStateChangedListener stateListener;
    private OnProgressListener progressListener;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                if (progressListener != null) {
                    progressListener.onProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public DefaultAudioPlayer() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the tick at the end of the track before reporting COMPLETED.
                handler.removeCallbacks(progressTick);
                notifyState(PlayState.COMPLETED);
            }
        });
    }

    @Override
    public void setDataSource(String path) {
        try {
            mediaPlayer.setDataSource(path);
            // prepare() blocks until the source is ready; on an IOException only a log line is
            // written and no state is sent.
            mediaPlayer.prepare();
            notifyState(PlayState.PREPARED);
        } catch (IOException e) {
            LogUtil.error("setDataSource " + path, e);
        }
    }

    @Override
    public void play() {
        mediaPlayer.start();
        notifyState(PlayState.PLAYING);
        // Removing any pending tick first keeps a repeated play() from running two ticks at once.
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        handler.removeCallbacks(progressTick);
        notifyState(PlayState.PAUSED);
    }

    @Override
    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        handler.removeCallbacks(progressTick);
        mediaPlayer.release();
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    @Override
    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Wraps the int constant in a new PlayState for each notification; nothing is sent when no
     * listener is set.
     */
    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChanged(new PlayState(state));
        }
    }
}

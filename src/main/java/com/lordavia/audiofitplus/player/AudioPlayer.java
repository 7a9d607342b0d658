/*
 * Playback contract: a source is set, then played, paused and sought, with state changes and
 * positions pushed to listeners. DefaultAudioPlayer implements it.
 */
package com.lordavia.audiofitplus.player;

import com.lordavia.audiofitplus.player.model.PlayState;

public interface AudioPlayer {
    interface OnStateChangedListener {
        void onStateChanged(PlayState state);
    }

    interface OnProgressListener {
        /**
         * Position in milliseconds.
         */
        void onProgress(int currentPositionMs);
    }

    void setDataSource(String path);

    void play();

    void pause();

    /**
     * Target position in milliseconds.
     */
    void seekTo(int ms);

    boolean isPlaying();

    int getDuration();

    void release();

    void setOnStateChangedListener(OnStateChangedListener listener);

    void setOnProgressListener(OnProgressListener listener);
}

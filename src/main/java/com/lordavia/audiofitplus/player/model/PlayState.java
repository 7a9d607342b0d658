package com.lordavia.audiofitplus.player.model;

/**
 * A player's state as a number: 0 idle, 2 prepared, 3 playing, 4 paused, 5 completed.
 */
public class PlayState {
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int COMPLETED = 5;

    private final int state;

    public PlayState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}

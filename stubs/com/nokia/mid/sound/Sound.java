/*
 * Stand-in for the phone's sound device (the Nokia UI API's Sound, which no registry serves):
 * it keeps the song and the state FeverCanvas reads, 0 while playing, and makes no sound. It
 * never throws into the game loop.
 */
package com.nokia.mid.sound;

public final class Sound {

    private static final int PLAYING = 0;

    private static final int STOPPED = 1;

    private final byte[] data;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        state = data != null ? PLAYING : STOPPED;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}

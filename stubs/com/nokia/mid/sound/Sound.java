/*
 * Stand-in for Nokia's tone player, which is a device that no registry serves. Written from this
 * game's calls alone: it plays nothing, but keeps the playing state that the game reads.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Stays playing until stopped, unlike Nokia's.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void release() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}

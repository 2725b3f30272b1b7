/*
 * Stand-in for the Nokia UI class com.nokia.mid.sound.Sound, which no registry serves.
 * A plain stand-in for the device's tone player: it keeps the tone data and a playing state and
 * makes no sound. Under MicroEmulator the program takes its media Player path instead.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE)
            throw new IllegalArgumentException();
        this.data = data;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}

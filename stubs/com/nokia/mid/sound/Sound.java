/*
 * Stand-in for the Nokia UI API (no registry serves it): the phone's tone player is a device this host does not
 * have. It plays nothing, but keeps the state that getState answers as Nokia's does: 0 playing, 1 stopped,
 * 3 uninitialised.
 */
package com.nokia.mid.sound;

public class Sound {

    private int state = 3;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void init(int freq, long duration) {
        state = 1;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        if (state == 0) {
            state = 1;
        }
    }

    public void release() {
        state = 3;
    }

    public int getState() {
        return state;
    }
}

// Stands in for the Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

/** Silent, with only what the game calls: it makes no Sound and plays its music through SoundPlayer. */
public class Sound {
    /** 1 is Nokia's SOUND_STOPPED (0 is SOUND_PLAYING). */
    public int getState() {
        return 1;
    }

    public void play(int loop) {
    }
}

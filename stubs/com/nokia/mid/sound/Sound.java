// Stand-in for the Nokia UI API's tone player (com.nokia.mid.sound), a device API that no
// registry serves: there is no speaker here, so it takes the tone and plays nothing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(int freq, long duration) {
	}

	public void init(byte[] data, int type) {
	}

	/**
	 * Plays nothing, unlike the Nokia class, which sounds the tone.
	 */
	public void play(int loop) {
	}
}

package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's sound API SoundListener, which no package registry serves: told when a
 * Sound changes state.
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}

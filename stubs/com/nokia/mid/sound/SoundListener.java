package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's SoundListener (the phone's own type, served by no registry):
 * told when a Sound starts or stops playing.
 */
public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}

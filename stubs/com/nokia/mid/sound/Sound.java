package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's sound chip, which no registry serves and this
 * machine does not have. It plays no audio: it keeps the tone or data it was given and whether it
 * is playing, and tells its listener when that changes.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int frequency;
	private long duration;
	private byte[] data;
	private int format;
	private int state = SOUND_STOPPED;
	private SoundListener listener;

	public Sound(int frequency, long duration) {
		init(frequency, duration);
	}

	public void init(int frequency, long duration) {
		stop();
		this.frequency = frequency;
		this.duration = duration;
		this.data = null;
	}

	public void init(byte[] data, int format) {
		stop();
		this.data = data;
		this.format = format;
	}

	public void play(int loop) {
		setState(SOUND_PLAYING);
	}

	public void resume() {
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	public int getState() {
		return state;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			if (listener != null)
				listener.soundStateChanged(this, newState);
		}
	}
}

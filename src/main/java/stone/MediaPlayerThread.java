/*
 * Wraps one Player built from a bundled MIDI or WAV resource, and plays it on a new thread each
 * time play is called. Media errors are caught and ignored, and the play, start, stop and release
 * methods return early when creation left the player null, so an unplayable resource stays silent.
 */
package stone;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MediaPlayerThread extends Thread {
	public Player player;
	public boolean looping = false;
	Thread playThread;
	static boolean enabled = true;

	public MediaPlayerThread(String resource, int type) {
		player = createPlayer(resource, type);
	}

	public void prefetchPlayer() {
	    try {
			player.prefetch();
	    } catch (MediaException me) {
	    }
	 }

	/**
	 * Type 1 selects MIDI and any other value WAV. The player is realized here; if creation or
	 * realizing throws, the result is null or an unrealized player.
	 */
	private Player createPlayer(String resource, int type) {
		Player player = null;

		try {
			InputStream is = getClass().getResourceAsStream(resource);
			// Either play MIDI or WAV depending on the requested type
			if (type == 1) {
				player = Manager.createPlayer(is, "audio/midi");
			} else {
				player = Manager.createPlayer(is, "audio/x-wav");
			}

			player.realize();
		} catch (MediaException pe) {
		} catch (IOException ioe) {
		}

		return player;
	}

	protected void startPlayer(boolean loop) {
		if (player == null)
			return;

	    try {
		// Play music continuously if loop is true
			if (loop) {
				// A loop count of -1 makes the Player repeat until stopped.
				player.setLoopCount(-1);
			}

			player.start();
	    } catch (MediaException me) {
		}
	}

	public void run() {
		startPlayer(looping);
	}

	/**
	 * Rewinds to the start first. The loop flag goes through a field because run takes no
	 * arguments, and a new Thread wrapping this object runs it.
	 */
	public void play(boolean loop) {
		if (player == null)
			return;
	    try {
		  player.setMediaTime(0);
	    } catch (Exception me) {
	    }
		looping = loop;
		playThread = new Thread( this );
		playThread.start();
	}

	public void stopPlayer() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (MediaException me) {
		}

	}

	public void releasePlayer() {
		if (player == null)
			return;


	    try {

			player.deallocate();
	    } catch (Exception me) {
	    }
	}
}

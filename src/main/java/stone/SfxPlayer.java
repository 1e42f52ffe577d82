/*
 * Plays one WAV effect through a single static sound object: the first construction reads up to
 * 3300 bytes of the resource into a shared buffer, and each play stops the current sound, loads
 * that buffer and plays it.
 */
package stone;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

class SfxPlayer {
	private static Sound sound;

	private static final int DATA_SIZE = 3300;
	private static byte[] sfxData = new byte[DATA_SIZE];
	
	SfxPlayer() {
		
		// Later instances reuse the static sound and buffer without reading the resource again.
		if (sound == null) //Only allow one sound player object
		{
			sound = new Sound(0, 1L);
 
		  	try {

				//Stream to the resource
				InputStream wav = getClass().getResourceAsStream("/hithard.wav");

				wav.read(sfxData, 0, DATA_SIZE);  
				wav.close();

			} catch (Exception ex) {
		
				System.out.println( "EXEC IN toneplayer." + ex);
			}
		}
	}

	public void playFireSound() {
		
		try {

			sound.stop();
			sound.init(sfxData, Sound.FORMAT_WAV);
			sound.play(1);

		}
		catch (Exception ex) {
			System.out.println("exc in playFireSound:" + ex);
		}
	}
	
	public static void stopSound()
	{
		if (sound != null)
			sound.stop();
	}
}

/*
 * Plays short tone sequences through the platform sound API: playFirstSound and playSecondSound
 * each load one of two fixed byte tables into the effect sound and play it, replacing whatever was
 * loaded. SettingsForm plays and stops effects through the canvas's instance. Errors during setup
 * and play are caught and ignored in playData and startMelody.
 */
package stone;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * Tone sequences from the byte arrays play through effectSound, made on first use. sound is a
 * separate tone created in the constructor and used by startMelody and resumeSound.
 */
public class SoundPlayer implements SoundListener {

		private Sound sound = null;
	    /**
	     * Null until the first effect plays; playData creates it then and reuses it afterwards.
	     */
	    private Sound effectSound = null;
	                              
	   /**
	    * Tone-format data passed unchanged to init; the bytes are neither built nor checked here.
	    */
	   private static final byte[] firstSoundData = {                       
	           (byte)2, (byte)74,(byte)58, (byte)89, (byte)-47,(byte)-91,(byte)-47,(byte)-79,(byte)-108,(byte)-56, (byte)4,(byte)0,
	           (byte)110, (byte)-40, (byte)-28, (byte)-101,(byte)106, (byte)-120, (byte)-64,
	           (byte)-101, (byte)74, (byte)64,(byte)-78, (byte)13, (byte)-96,
	           (byte)-45, (byte)76, (byte)64,(byte)-77, (byte)74, (byte)64,(byte)-102,
	           (byte)8, (byte)-95,(byte)38,(byte)-38, (byte)-94,(byte)48, (byte)38,
	           (byte)-46, (byte)-112,(byte)44, (byte)-125, (byte)104, (byte)52, (byte)-45, (byte)112,
	           (byte)52, (byte)-45,(byte)16, (byte)44,(byte)66,(byte)16,  (byte)54,(byte)-45,(byte)80,(byte)48, (byte)-45,(byte)112,(byte)52, (byte)-45,
	           (byte)16,(byte)44, (byte)-125, (byte)13,  (byte)45,(byte)2,
	           (byte)-115,(byte)49, (byte)2, (byte)-56, (byte)73, (byte)-74,
	           (byte)-88, (byte)-116, (byte)9, (byte)-76, (byte)-92,  (byte)11,(byte)32, (byte)-38,  (byte)13, (byte)52,(byte)-36,(byte)13,
	           (byte)52,  (byte)-44, (byte)13, (byte)-96,  (byte)0             
	    };              
	    
	    
       		private static final byte[] secondSoundData = {                  
           	(byte)2, (byte)74, (byte)58, (byte)97, (byte)29,  (byte)-123,  (byte)-75, (byte)-107, (byte)-67, (byte)-39, (byte)-107, (byte)-56, (byte)4, (byte)0, 
           	(byte)65,  (byte)22, (byte)-110,  (byte)-88,(byte)52,  (byte)-61, (byte)-116, (byte)52, (byte)-126,  (byte)-88, (byte)81, (byte)38,  (byte)36,  
           	(byte)-29,(byte)20, (byte)73, (byte)-124,  (byte)-40, (byte)73,(byte)4, (byte)26, (byte)-109,  (byte)-112,  
           	(byte)52,  (byte)-125, (byte)44,(byte)52,  (byte)-61, (byte)-120,  (byte)81, (byte)38,(byte)36,(byte)-29, (byte)13, (byte)32,
           	(byte)-53, (byte)13,(byte)48,(byte)-85, (byte)12,(byte)-80, (byte)-46, (byte)0, (byte)0                  
    		};                 

	    
	    /**
	     * Required by SoundListener; reported state changes are ignored.
	     */
	    public void soundStateChanged(Sound sound, int event) {
       
    }

    /**
     * Each call loads new data into the single effect sound, so a later effect replaces the
     * earlier one's data; any exception from creating, loading or playing is dropped.
     */
    private void playData(byte[] sndData, int loopCount) {
        try {
            if (effectSound == null) {
                effectSound = new Sound(0, 1L);
            }
            effectSound.init(sndData, Sound.FORMAT_TONE);
            effectSound.play(loopCount);
        } catch (Exception ex) {
            
        }

    }

    public void stopSound()
    {
 		effectSound.stop();
    }

     public void resumeSound()
    {
 		sound.resume();
    }
    
    void playFirstSound() {
        playData(firstSoundData, 0);
    }

    void playSecondSound() {
        playData(secondSoundData, 0);
    }

    void releaseSound() {
    }

    
 			/**
 			 * Reloads the tone with the same values the constructor used, registers this object as
 			 * its listener, and plays it.
 			 */
 			void startMelody() {
      
                    	try {
    						if (sound != null)
     						{
          					sound.init(988, 4000);
        					sound.setSoundListener(this);
        					sound.play(1);
 
                    		}

				} catch (Exception ex) {
		            
		        }
    		}

     SoundPlayer() {
    	// Built once here; startMelody and resumeSound use this object, not effectSound.
    	sound = new Sound(988,4000);
   	}
   	
   	void muteSound()
   	{
    	
    }
    
    void stopAll()
    {

	}
	  
	 
	void configure(int emuWait, int soundPlayerFreemem) {
  		
  	}
 
 	void reset() {
 		
 	}
 
}

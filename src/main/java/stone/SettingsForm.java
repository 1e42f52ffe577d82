/*
 * Settings form with one Sound checkbox preset from the canvas's soundOn. On OK it stores the
 * choice back on the canvas, plays or stops the first sound through the canvas's player, then goes
 * to the main menu or the pause menu depending on the renderer's screen.
 */
package stone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form implements CommandListener {

	private ChoiceGroup soundChoice;
	private final GameCanvas game;
	private final RollerMIDlet midlet;
	public SoundPlayer sound = new SoundPlayer(); 

	public SettingsForm(RollerMIDlet midlet, GameCanvas canvas) {
		super("Settings");
		this.midlet = midlet;
		this.game = canvas;
		
		sound = null;


		// A MULTIPLE group gives a single on/off box; index 0 is its only element.
		soundChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		soundChoice.append("Sound", null);
		soundChoice.setSelectedIndex(0, canvas.soundOn); 
		

		append(soundChoice);

		addCommand(new Command("OK", Command.CANCEL, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {

		// Matched by label because the command object is not kept in a field; OK is the only
		// command added.
		if (c.getLabel().equals("OK")) {

			game.soundOn = soundChoice.isSelected(0);
				
				try {
				if (game.soundOn)
					game.sound.playFirstSound();
				else {
					game.sound.stopSound();

				}
				} catch (Exception e) {System.out.println("error1=" + e);}
		

			try {
				// A status above 0 returns to the main menu. Otherwise showPauseMenu shows the
				// pause menu and stops the game thread.
				if (game.getStatus() > 0) {
					midlet.showMainMenu();
				}

				else {
					
					game.showPauseMenu();


				}


			}  catch (Exception e) {System.out.println("error3=" + e);}

			
		}
		
	}


}

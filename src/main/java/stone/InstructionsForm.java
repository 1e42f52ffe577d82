/*
 * Shows a fixed help text with the story and key controls, and a Back command that returns to the
 * main menu through the MIDlet.
 */
package stone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InstructionsForm extends Form implements CommandListener {

	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final RollerMIDlet midlet;

	InstructionsForm(RollerMIDlet midlet) {
		super("Instructions");
		
		System.out.println("helphelp");
		this.midlet = midlet;
		append("Dragon Stone \n \nFight your way through the forrest, village, river, invade the enemies base and enter the castle! \n \nkey 2 - up \nkey 8 - down \nkey 4 - left \nkey 6 - right \nkey 5 - sword \nkey 0 - jump \n \nAt the end of each stage you must defeat the giant villain to progress. \n");
 
	
		addCommand(backCommand);
	
		setCommandListener(this);
	}

	/**
	 * Back is the only command added, so any command returns to the main menu.
	 */
	public void commandAction(Command c, Displayable d) {

			midlet.showMainMenu();
	}


}

/*
 * Shows a fixed About text with one Back command; any command it receives returns to the main menu
 * through the MIDlet, which builds this form once at startup.
 */
package stone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm extends Form implements CommandListener {
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final RollerMIDlet midlet;

	AboutForm(RollerMIDlet midlet) {
		
		super("About");
		this.midlet = midlet;

		append("Examplesoft\n");
		append("Dragon Stone\n");
		append("v. 1.00\n\n");
		append("Program by Examplesoft\n");
		append("(c) Examplesoft 2003.\n");
		append("All rights reserved.");

		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Back is the only command added, so every call goes back without checking c.
	 */
	public void commandAction(Command c, Displayable d) {

		midlet.showMainMenu();
	}
}

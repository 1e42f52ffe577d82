/*
 * Implicit list shown during a pause: Resume restarts the game thread and shows the canvas,
 * Settings opens the settings form, and Back to title has the renderer reset its game before the
 * canvas is shown.
 */
package stone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseMenu extends List implements CommandListener {

	private final Command selectCommand = new Command("Select", Command.OK, 1);
	private static final String menuItems[] = { "Resume game", "Settings", "Back to title" };
	private final RollerMIDlet midlet;
	private final GameCanvas game;

	PauseMenu(RollerMIDlet midlet, GameCanvas canvas) {
		
		super("Paused", List.IMPLICIT);
		this.midlet = midlet;
		this.game = canvas;


		for (int i = 0; i < menuItems.length; i++) {
			append(menuItems[i], null);
		}

		addCommand(selectCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {

		// Dispatch compares the item text, so menuItems order and strings must match the branches
		// below.
		String label = getString(getSelectedIndex());

		if (c == selectCommand || c == SELECT_COMMAND) {

			if (label.equals(menuItems[0])) {
				game.startGame();
				midlet.showGame();
			}

			else if (label.equals(menuItems[1])) {
				midlet.showSettings();
			}

			else if (label.equals(menuItems[2])) {
				game.backToTitle();
				midlet.showGame();
			}

		}


	}


}

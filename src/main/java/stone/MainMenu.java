/*
 * Implicit list of main menu entries: choosing an entry dispatches on its label to start a fresh
 * game, open settings, instructions or about, or quit, while the Exit command quits directly.
 */
package stone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

	private final Command selectCommand = new Command("Select", Command.OK, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final String menuItems[] = {"New game", "Settings", "Instructions","About", "Exit game"};
	private final RollerMIDlet midlet;
	private final GameCanvas game;

	MainMenu(RollerMIDlet midlet, GameCanvas canvas) {
		
		super("Menu", List.IMPLICIT);
		this.midlet = midlet;
		this.game = canvas;


		for (int i = 0; i < menuItems.length; i++) {
			append(menuItems[i], null);
		}

		addCommand(selectCommand);
		addCommand(exitCommand);
		
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {

		// Dispatch compares the label text, so the order and strings in menuItems decide which
		// branch runs.
		String label = getString(getSelectedIndex());

		// SELECT_COMMAND is what an IMPLICIT list fires when an item is chosen directly, so both
		// that and the Select soft key take this branch.
		if (c == selectCommand || c == SELECT_COMMAND) {

			if (label.equals(menuItems[0])) {
				// restartGame runs before the canvas is shown, so stage 1 and the game screen are
				// set before the first frame appears.
				game.restartGame();
				midlet.showGame();
			}

			else if (label.equals(menuItems[1])) {
				midlet.showSettings();
			}

			else if (label.equals(menuItems[2])) {
				midlet.showInstructions();
			}

			else if (label.equals(menuItems[3])) {

				midlet.showAbout();

			}

			else if (label.equals(menuItems[4])) {

				// Both "Exit game" and the Exit command quit the MIDlet.
				game.quit();
			}
			
		}


		else if (c == exitCommand) {
			System.out.println("Selected R");
			game.quit();
		}

	}


}

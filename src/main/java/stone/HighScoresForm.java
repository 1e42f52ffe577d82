package stone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The stored high scores with a Back command. The MIDlet builds a new one each time high scores are
 * shown.
 */
public class HighScoresForm extends Form implements CommandListener {

	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final GameCanvas game;
	private final RollerMIDlet midlet;
	
	
	HighScoresForm(RollerMIDlet midlet, GameCanvas canvas) {
		super("High scores");
		this.midlet = midlet;
		this.game = canvas;

		HighScoreStore store = new HighScoreStore();
		for (int i = 0; i < HighScoreStore.maxEntries; i++)
			append(store.getName(i) + "  " + store.getScore(i) + "\n");
		store.close();

		addCommand(backCommand);

		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {

		// Any command returns to the main menu.
		midlet.showMainMenu();
	}


}

package stone;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RollerMIDlet in MicroEmulator (headless, in this JVM, with a fresh in-memory record store)
 * and works it like a player: keys and commands go in as the emulator delivers them.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int KEY0 = '0', KEY1 = '1', KEY2 = '2', KEY5 = '5', KEY8 = '8', KEY9 = '9';

	final RollerMIDlet midlet;
	final GameCanvas canvas;
	final RollerCanvas game;
	final DisplayAccess display;

	private Phone() {
		midlet = (RollerMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) field(midlet, "gameCanvas");
		game = canvas.renderer;
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Starts the MIDlet as the phone does and waits until the title screen is up. */
	static Phone start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "stone.RollerMIDlet"});
		Phone phone = new Phone();
		phone.waitFor("the title screen", () -> phone.canvas.isShown() && phone.game.assetsLoaded
				&& phone.game.screen == RollerCanvas.SCREEN_INTRO && phone.game.transitionTimer > 0);
		return phone;
	}

	/** Ends the MIDlet if a test left it running. */
	void stop() {
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			midlet.quit();
	}

	/** From the title screen: any key opens the drawn main menu. */
	void openMenu() {
		press(KEY5);
		waitFor("the main menu", () -> game.screen == RollerCanvas.SCREEN_MAIN_MENU);
	}

	/** Moves the drawn main menu's cursor down to an item and picks it. */
	void choose(int item) {
		while (game.mainMenuCursor != item)
			press(DOWN);
		press(SELECT);
	}

	/** From the title screen: a new game, until the player can move. */
	void newGame() {
		openMenu();
		choose(0);
		waitFor("the player", () -> game.screen == RollerCanvas.SCREEN_GAME && player().state == game.kindPlayer);
	}

	RollerCanvas.Actor player() {
		return game.actors[game.playerIndex];
	}

	Displayable shown() {
		return RollerMIDlet.display.getCurrent();
	}

	void press(int key) {
		hold(key);
		release(key);
	}

	/** Each key waits until the event thread has handled it, then two frames. */
	void hold(int key) {
		display.keyPressed(key);
		between(() -> {});
		frames(2);
	}

	void release(int key) {
		display.keyReleased(key);
		between(() -> {});
		frames(2);
	}

	/** Picks an entry of the List shown and sends its Select command. */
	void select(String entry) {
		highlight(entry);
		command("Select");
	}

	/** Picks an entry of the List shown with the select key. */
	void fire(String entry) {
		highlight(entry);
		press(SELECT);
	}

	private void highlight(String entry) {
		List list = (List) shown();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry))
				list.setSelectedIndex(i, true);
	}

	/** Sends the command with this label on the screen shown, as its soft key does: on the event thread. */
	void command(String label) {
		Displayable d = shown();
		for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands"))
			if (((Command) c).getLabel().equals(label)) {
				between(() -> display.commandAction((Command) c, d));
				return;
			}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/**
	 * Runs code on the emulator's event thread, after the events queued before it, between two frames,
	 * and waits for it, or for the MIDlet to end (which stops that thread).
	 */
	void between(Runnable code) {
		boolean[] done = new boolean[1];
		RollerMIDlet.display.callSerially(() -> {
			code.run();
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0] || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Waits until the canvas has drawn n more frames, or until it is no longer drawing. */
	void frames(int n) {
		int end = game.frameCount + n;
		waitFor(n + " frames", () -> game.frameCount >= end || !canvas.isShown() || field(canvas, "gameThread") == null);
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object field(Object target, String name) {
		try {
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object target, Class<?> type, String method) {
		try {
			java.lang.reflect.Method m = type.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

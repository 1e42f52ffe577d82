/*
 * Works the MIDlet's LCDUI screens through Phone: the pause menu, the settings form, the main menu
 * List, and the instructions, about and high-score forms. After each list pick or command it waits
 * on phone.shown() or on the canvas being shown, because the emulator's event thread handles those
 * events, not the test's thread. Assertions then read canvas, renderer and sound state, often
 * through Phone.field because the fields are private.
 */
package stone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/** Jobs 10 to 13 and 15: the LCDUI menus and forms the MIDlet shows, and RecordStorage. */
public class LcduiTest extends MidletTest {

	/** What hideNotify does when the phone takes the display away in a stage. */
	private void pauseTheStage() {
		// The gameThread field is private, so it is read by reflection; a null value proves the
		// canvas stopped its loop by the time the pause menu is up.
		phone.canvas.showPauseMenu();
		phone.waitFor("the pause menu", () -> phone.shown() instanceof PauseMenu);
		assertNull("the game thread stops", Phone.field(phone.canvas, "gameThread"));
	}

	@Test
	public void pauseMenuResumesTheGameAndGoesBackToTheTitle() {
		phone.newGame();
		pauseTheStage();
		phone.select("Resume game");
		phone.waitFor("the canvas", () -> phone.canvas.isShown());
		// frames returns at once while gameThread is null, so the non-null check after it is what
		// proves that Resume restarted the loop.
		phone.frames(3);
		assertNotNull(Phone.field(phone.canvas, "gameThread"));
		assertEquals(RollerCanvas.SCREEN_GAME, phone.game.screen);

		pauseTheStage();
		// fire picks the entry with the select key instead of the Select command, so both ways
		// into the List get used.
		phone.fire("Back to title");
		phone.waitFor("the canvas", () -> phone.canvas.isShown());
		phone.frames(3);
		assertEquals(RollerCanvas.SCREEN_INTRO, phone.game.screen);
	}

	@Test
	public void settingsSwitchSoundThroughTheCanvasPlayerAndReturnByStatus() {
		phone.openMenu();
		// Settings opened from the drawn main menu leads back, on OK, to the pause menu rather
		// than the MainMenu List, as the waits below show.
		phone.midlet.showSettings();
		phone.waitFor("the settings", () -> phone.shown() instanceof SettingsForm);
		ChoiceGroup sound = (ChoiceGroup) ((Form) phone.shown()).get(0);
		assertTrue("starts from the canvas", sound.isSelected(0));
		phone.command("OK");
		assertEquals(Sound.SOUND_PLAYING, effect().getState());
		phone.waitFor("the pause menu (from the drawn main menu)", () -> phone.shown() instanceof PauseMenu);
		phone.select("Resume game");
		phone.waitFor("the canvas", () -> phone.canvas.isShown());

		phone.choose(0);
		phone.waitFor("the stage", () -> phone.game.screen == RollerCanvas.SCREEN_GAME);
		pauseTheStage();
		phone.select("Settings");
		phone.waitFor("the settings", () -> phone.shown() instanceof SettingsForm);
		// Unticking entry 0 turns sound off; reached from a stage, OK then ends on the MainMenu
		// List.
		sound.setSelectedIndex(0, false);
		phone.command("OK");
		assertFalse(phone.canvas.soundOn);
		assertEquals(Sound.SOUND_STOPPED, effect().getState());
		phone.waitFor("the main menu (from a stage)", () -> phone.shown() instanceof MainMenu);

		// A fresh SfxPlayer is checked through two private hops, its sound and then that sound's
		// data; the first four bytes being RIFF mark a WAV.
		SfxPlayer sfx = new SfxPlayer();
		sfx.playFireSound();
		byte[] given = (byte[]) Phone.field(Phone.field(sfx, "sound"), "data");
		assertEquals("the fire sound is handed the WAV", "RIFF", new String(given, 0, 4));
	}

	private Sound effect() {
		return (Sound) Phone.field(phone.canvas.sound, "effectSound");
	}

	@Test
	public void mainMenuOpensSettingsInstructionsAboutAndStartsANewGameOverTheTitle() {
		// Settings is opened twice, from the pause menu over the title and then from the main
		// menu, and OK returns to the main menu both times.
		phone.canvas.showPauseMenu();
		phone.waitFor("the pause menu over the title", () -> phone.shown() instanceof PauseMenu);
		phone.select("Settings");
		phone.waitFor("the settings", () -> phone.shown() instanceof SettingsForm);
		phone.command("OK");
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);
		phone.select("Settings");
		phone.waitFor("the settings", () -> phone.shown() instanceof SettingsForm);
		phone.command("OK");
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);

		phone.fire("Instructions");
		phone.waitFor("the instructions", () -> phone.shown() instanceof InstructionsForm);
		assertTrue(((StringItem) ((Form) phone.shown()).get(0)).getText().contains("key 0 - jump"));
		phone.command("Back");
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);
		phone.select("About");
		phone.waitFor("the about form", () -> phone.shown() instanceof AboutForm);
		assertEquals(6, ((Form) phone.shown()).size());
		phone.command("Back");
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);

		// New game from the List starts stage 1 with the player at x 100 and stops the title
		// music, as the drawn menu's new game does.
		phone.select("New game");
		phone.waitFor("the canvas", () -> phone.canvas.isShown());
		assertEquals(1, phone.game.stageNumber);
		assertEquals("stage 1 from its start", 100, phone.player().x);
		assertEquals(RollerCanvas.SCREEN_GAME, phone.game.screen);
		assertNull("the title music stops", phone.game.titleMusic);
		// RIGHT is held only once the player's state is kindPlayer, so the move check after
		// release compares against x 100.
		phone.waitFor("the player", () -> phone.player().state == phone.game.kindPlayer);
		phone.hold(Phone.RIGHT);
		phone.release(Phone.RIGHT);
		assertTrue("the player moves", phone.player().x > 100);
	}

	@Test
	public void exitGameAndTheExitCommandEndTheMidlet() {
		phone.midlet.showMainMenu();
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);
		phone.select("Exit game");
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

		// The first MIDlet has ended, so a second start is needed to try the Exit command; the
		// @After stop then acts on this new phone and quits only if it is still running.
		phone = Phone.start();
		phone.midlet.showMainMenu();
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);
		phone.command("Exit");
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void highScoresFormListsTheStoredTable() {
		// The score is inserted and the store closed before the form opens, so the form reads it
		// back: ZED 700 heads the ten rows and the unfilled last row reads AAA with 0.
		HighScoreStore store = new HighScoreStore();
		store.insertScore("ZED", 700);
		store.close();
		phone.midlet.showHighScores();
		phone.waitFor("the high scores", () -> phone.shown() instanceof HighScoresForm);
		Form form = (Form) phone.shown();
		assertEquals(10, form.size());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("ZED  700"));
		assertTrue(((StringItem) form.get(9)).getText().startsWith("AAA  0"));
		phone.command("Back");
		phone.waitFor("the main menu", () -> phone.shown() instanceof MainMenu);
	}

	@Test
	public void recordStorageAppendsReadsReplacesCountsAndDeletes() {
		RecordStorage storage = new RecordStorage("settings");
		storage.appendString("one");
		storage.appendString("two");
		assertEquals("two", storage.readLastString());
		// Replacing the last record keeps the count at two rather than adding a third.
		storage.replaceLastString("three");
		assertEquals("three", storage.readLastString());
		assertEquals(2, storage.getRecordCount());
		storage.closeStore();
		storage.deleteStore("settings");
		RecordStorage empty = new RecordStorage("settings");
		assertEquals(0, empty.getRecordCount());
		assertEquals("an empty store has no last string", "", empty.readLastString());

		assertEquals("a store that cannot open counts nothing", 0,
				new RecordStorage("a name far longer than thirty-two characters").getRecordCount());
	}
}

/*
 * Checks the start-up, the title screen and the drawn main menu with key presses only, reading the
 * renderer's fields after each one. The menu has six items, picked by index: 0 new game, 1 sound,
 * 2 instructions, 3 high scores, 4 about, 5 exit.
 */
package stone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 9: the start, the title screen and the drawn main menu. */
public class StartAndMenuTest extends MidletTest {

	@Test
	public void loadsEveryImageThenTitleThenAnyKeyOpensTheMenu() {
		// A sample of image slots and the last number image must be loaded before the title shows.
		for (int i : new int[] {1, 7, 11, 17, 28, 33, 41, 42, 51, 70, 75, 107, 129, 145, 168, 177})
			assertTrue("image " + i, game.images[i] != null);
		assertTrue(game.numberImages[9] != null);
		assertTrue("the loading bar ran", game.loadProgress > 0);
		assertEquals(Player.STARTED, game.titleMusic.player.getState());
		phone.frames(5);
		assertEquals(RollerCanvas.SCREEN_INTRO, game.screen);

		// Any key opens the menu, KEY0 here and KEY5 in Phone.openMenu, with the cursor on item 0.
		phone.press(Phone.KEY0);
		assertEquals(RollerCanvas.SCREEN_MAIN_MENU, game.screen);
		assertEquals(0, game.mainMenuCursor);
	}

	@Test
	public void cursorMovesAndWrapsOverSixItems() {
		phone.openMenu();
		// The cursor wraps both ways, from 0 up to 5 and from 5 down to 0; KEY8 moves down and
		// KEY2 up, as the arrows do.
		phone.press(Phone.UP);
		assertEquals(5, game.mainMenuCursor);
		phone.press(Phone.DOWN);
		assertEquals(0, game.mainMenuCursor);
		phone.press(Phone.KEY8);
		phone.press(Phone.KEY8);
		assertEquals(2, game.mainMenuCursor);
		phone.press(Phone.KEY2);
		assertEquals(1, game.mainMenuCursor);
	}

	@Test
	public void soundItemStopsAndRestartsTheTitleMusic() {
		phone.openMenu();
		// The sound item stops the music but leaves its player PREFETCHED, so LEFT_SOFT can start
		// it again.
		phone.choose(1);
		assertEquals(0, game.soundOn);
		assertEquals(Player.PREFETCHED, game.titleMusic.player.getState());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, game.soundOn);
		phone.waitFor("the music", () -> game.titleMusic.player.getState() == Player.STARTED);
	}

	@Test
	public void instructionsTurnTheirTwoPagesAndGoBack() {
		phone.openMenu();
		phone.choose(2);
		assertEquals(RollerCanvas.SCREEN_INSTRUCTIONS, game.screen);
		assertEquals(0, game.instructionsPage);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, game.instructionsPage);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, game.instructionsPage);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_MAIN_MENU, game.screen);
	}

	@Test
	public void highScoresShowTheStoredTopEight() {
		HighScoreStore store = new HighScoreStore();
		// AMY 900 goes above ZED 700; the screen shows the top eight, so row 7 still holds the AAA
		// 0 default.
		store.insertScore("ZED", 700);
		store.insertScore("AMY", 900);
		store.close();

		phone.openMenu();
		phone.choose(3);
		assertEquals(RollerCanvas.SCREEN_HIGHSCORES, game.screen);
		assertEquals("AMY", game.labels[0]);
		assertEquals(900, game.values[0]);
		assertEquals("ZED", game.labels[1]);
		assertEquals("AAA", game.labels[7]);
		assertEquals(0, game.values[7]);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_MAIN_MENU, game.screen);
	}

	@Test
	public void aboutAndBack() {
		phone.openMenu();
		phone.choose(4);
		assertEquals(RollerCanvas.SCREEN_ABOUT, game.screen);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_MAIN_MENU, game.screen);
	}

	@Test
	public void exitEndsTheMidlet() {
		// Exit ends the MIDlet, and its game thread is gone.
		phone.openMenu();
		phone.choose(5);
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(Phone.field(phone.canvas, "gameThread"));
	}
}

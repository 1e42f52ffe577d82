/*
 * Plays stages with real key presses through Phone and checks the renderer's fields after each
 * one. Where keys cannot get there, as with a paid unlock or a chosen life count, fields are set
 * inside phone.between. buyStage jumps to a stage, playToTheEndOfTheStage runs one to its clear,
 * and saveScore finishes the save-score form and the saved screen. promptType reads 1 on the
 * locked-stage prompt and 0 on the out-of-lives prompt.
 */
package stone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 3 to 8: a game from the drawn main menu, its stages, prompts, pause overlay and saved score. */
public class StageTest extends MidletTest {

	@Test
	public void newGameStartsStageOneWithThreeLivesAndTheHud() {
		phone.newGame();
		assertEquals(1, game.stageNumber);
		assertEquals(3, game.lives);
		assertEquals(0, game.score);
		assertNull("the title music stops", game.titleMusic);
		phone.frames(2);
		int[] bar = new int[1];
		// Reads one pixel of the off-screen buffer at x 60, y 46 and masks off the alpha byte
		// before comparing the RGB.
		game.buffer.getRGB(bar, 0, 1, 60, 46, 1, 1);
		assertEquals("the health bar is full", 0xf9f400, bar[0] & 0xffffff);
	}

	@Test
	public void playerMovesAttacksCombosJumpsAndDashes() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		int x = player.x;
		phone.hold(Phone.RIGHT);
		phone.release(Phone.RIGHT);
		assertTrue("moved right", player.x > x);

		// Holding KEY5 first attacks and, kept held, runs into the combo; release returns the
		// player to standing.
		phone.hold(Phone.KEY5);
		phone.waitFor("the attack", () -> player.state == game.stateAttack);
		phone.waitFor("the held-attack combo", () -> player.state == game.stateCombo);
		phone.release(Phone.KEY5);
		phone.waitFor("standing", () -> player.state == game.kindPlayer);

		phone.hold(Phone.KEY0);
		phone.release(Phone.KEY0);
		phone.waitFor("the jump", () -> player.state == game.stateJump && player.z < 0);
		phone.waitFor("landing", () -> player.state == game.kindPlayer);

		// A press followed by a hold of the same direction makes the dash.
		phone.press(Phone.LEFT);
		phone.hold(Phone.LEFT);
		phone.waitFor("the dash", () -> player.state == game.stateDash);
		phone.release(Phone.LEFT);
	}

	@Test
	public void enemiesWakeChaseAndHitThenOneAndNineKnocksThemOut() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		phone.hold(Phone.RIGHT);
		phone.waitFor("an enemy to wake", () -> game.countEnemies() > 0);
		phone.release(Phone.RIGHT);
		phone.waitFor("a hit", () -> player.hp < 300);

		// Holding 1 and 9 together knocks out every enemy; each knock-out is worth 50 or 300, so
		// the score stays a multiple of 50.
		phone.hold(Phone.KEY1);
		phone.hold(Phone.KEY9);
		phone.waitFor("every enemy knocked out", () -> game.countEnemies() == 0);
		phone.release(Phone.KEY1);
		phone.release(Phone.KEY9);
		phone.waitFor("the knock-out score", () -> game.score > 0);
		assertEquals(0, game.score % 50);
	}

	@Test
	public void stageOneScrollsByItsSectionsToTheClearThenTheLockedPrompt() {
		phone.newGame();
		assertTrue("the camera moved on section by section", playToTheEndOfTheStage() > 4);
		assertTrue("stage clear adds 1000", game.score >= 1000);
		assertEquals(RollerCanvas.SCREEN_PROMPT, game.screen);
		assertEquals(1, game.promptType);
		assertEquals(2, game.stageNumber);

		// At the locked-stage prompt LEFT_SOFT leaves the prompt up, since nothing was paid, and
		// RIGHT_SOFT starts the game-over timer that leads to the save-score form.
		phone.press(Phone.LEFT_SOFT);
		phone.frames(10);
		assertEquals("unpaid, the prompt stays", RollerCanvas.SCREEN_PROMPT, game.screen);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(game.gameOverTimer > 0);
		saveScore("ACE", game.score);
	}

	@Test
	public void aLostLifeRestartsTheStageAndTheLastOneShowsTheLivesPrompt() {
		phone.newGame();
		buyStage(2);
		// Holding DOWN takes the player into the pit: lives drop to 2 and the stage restarts with
		// the player back at x 125.
		phone.hold(Phone.DOWN);
		phone.waitFor("the pit", () -> game.lives == 2);
		phone.release(Phone.DOWN);
		phone.waitFor("the restart", () -> game.retryTimer == 0 && phone.player().state == game.stateWaiting);
		assertEquals("back at the start", 125, phone.player().x);
		phone.frames(40);
		assertEquals(RollerCanvas.SCREEN_GAME, game.screen);
		assertEquals(2, game.stageNumber);
		assertEquals(2, game.lives);

		// With lives set to 1, the next pit leaves 0 and brings the lives prompt instead of a
		// restart; LEFT_SOFT keeps it, RIGHT_SOFT opens the save-score form.
		phone.between(() -> game.lives = 1);
		phone.waitFor("the player", () -> phone.player().state == game.kindPlayer);
		phone.hold(Phone.DOWN);
		phone.waitFor("the lives prompt", () -> game.screen == RollerCanvas.SCREEN_PROMPT);
		phone.release(Phone.DOWN);
		assertEquals(0, game.promptType);
		assertEquals(0, game.lives);
		phone.press(Phone.LEFT_SOFT);
		phone.frames(10);
		assertEquals(RollerCanvas.SCREEN_PROMPT, game.screen);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the save-score form", () -> phone.shown() instanceof Form);
	}

	@Test
	public void everyStageBuildsAndRuns() {
		phone.newGame();
		// Each of stages 2 to 5 is bought and run 60 frames holding RIGHT, and must still be that
		// stage with more than the player among the actors.
		for (int stage = 2; stage <= 5; stage++) {
			buyStage(stage);
			phone.hold(Phone.RIGHT);
			phone.frames(60);
			phone.release(Phone.RIGHT);
			assertEquals(stage, game.stageNumber);
			assertTrue(game.actorCount > 1);
		}
	}

	@Test
	public void clearingTheLastStageIsVictoryThenTheSaveScoreForm() {
		phone.newGame();
		buyStage(5);
		playToTheEndOfTheStage();
		// Clearing stage 5 sets victoryTimer and skips the unlock prompt; the save-score form
		// follows.
		assertTrue(game.victoryTimer > 0);
		assertEquals("no unlock prompt after the last stage", RollerCanvas.SCREEN_GAME, game.screen);
		phone.waitFor("the save-score form", () -> phone.shown() instanceof Form);
		assertEquals(RollerCanvas.SCREEN_SAVE_SCORE, game.screen);
	}

	@Test
	public void pauseOverlayWrapsTogglesHitSoundShowsInstructionsAndResumes() {
		phone.newGame();
		phone.press(Phone.LEFT_SOFT);
		assertEquals(RollerCanvas.SCREEN_PAUSE, game.screen);
		int x = phone.player().x;
		phone.hold(Phone.RIGHT);
		phone.frames(5);
		phone.release(Phone.RIGHT);
		assertEquals("the stage stands still", x, phone.player().x);
		// The pause cursor wraps: UP from 0 goes to 3, and two DOWNs from 3 go through 0 to 1, the
		// sound entry.
		phone.press(Phone.UP);
		assertEquals(3, game.pauseCursor);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(1, game.pauseCursor);

		// Each SELECT on the sound entry toggles soundOn, dropping hitSound when off and making it
		// again when on.
		phone.press(Phone.SELECT);
		assertEquals(0, game.soundOn);
		assertNull(game.hitSound);
		phone.press(Phone.SELECT);
		assertEquals(1, game.soundOn);
		assertNotNull(game.hitSound);

		// Entry 2 opens the instructions; each RIGHT_SOFT goes back one level, first to the pause
		// overlay, then to the game.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(RollerCanvas.SCREEN_INSTRUCTIONS, game.screen);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_PAUSE, game.screen);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_GAME, game.screen);

		// After reopening the pause overlay, DOWN and then KEY5, acting as select, reach the
		// save-score screen.
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.KEY5);
		assertEquals(RollerCanvas.SCREEN_SAVE_SCORE, game.screen);
		phone.waitFor("the save-score form", () -> phone.shown() instanceof Form);
		TextField name = (TextField) ((Form) phone.shown()).get(0);
		name.setString("BOB");
		phone.command("确定");
		phone.waitFor("the saved screen", () -> game.screen == RollerCanvas.SCREEN_SAVED && phone.canvas.isShown());
		phone.press(Phone.LEFT_SOFT);
		assertEquals("the ranking SMS is not sent, the title follows", RollerCanvas.SCREEN_INTRO, game.screen);
	}

	/** From the save-score form: an empty name is refused, a name is stored, and the title follows. */
	private void saveScore(String name, int score) {
		phone.waitFor("the save-score form", () -> phone.shown() instanceof Form);
		Form form = (Form) phone.shown();
		phone.command("确定");
		assertSame("an empty name is refused", form, phone.shown());
		((TextField) form.get(0)).setString(name);
		phone.command("确定");
		phone.waitFor("the saved screen", () -> game.screen == RollerCanvas.SCREEN_SAVED && phone.canvas.isShown());
		// The name lands in row 0 because each test starts with a fresh in-memory store whose
		// unfilled rows score 0.
		HighScoreStore store = new HighScoreStore();
		assertEquals(name, store.getName(0));
		assertEquals(score, store.getScore(0));
		store.close();

		// RIGHT_SOFT from the saved screen returns to the title with lives reset to 3 and the
		// title music started again.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(RollerCanvas.SCREEN_INTRO, game.screen);
		assertEquals(3, game.lives);
		phone.waitFor("the title music", () -> game.titleMusic.player.getState() == Player.STARTED);
	}

	/** What a paid SMS would do (test code only): the bought screen, then any key starts the stage. */
	private void buyStage(int stage) {
		// All three fields are set in one step on the event thread, so no frame sees the new stage
		// number without the bought screen.
		phone.between(() -> {
			game.stageNumber = stage;
			game.promptType = 1;
			game.screen = RollerCanvas.SCREEN_BOUGHT;
		});
		phone.press(Phone.KEY5);
		phone.waitFor("stage " + stage, () -> game.screen == RollerCanvas.SCREEN_GAME && game.stageNumber == stage
				&& phone.player().state == game.kindPlayer);
	}

	/**
	 * Goes down off the top row, then right, knocking out every enemy with 1+9, to the stage's end.
	 * Returns the last section the camera reached.
	 */
	private int playToTheEndOfTheStage() {
		int section = 0;
		// Twenty frames holding DOWN leave the top row; RIGHT then stays held while 1 and 9 are
		// tapped each round.
		phone.hold(Phone.DOWN);
		phone.frames(20);
		phone.release(Phone.DOWN);
		phone.hold(Phone.RIGHT);
		// The loop stops once stageClearTimer or victoryTimer is set and fails after 500 rounds;
		// the highest sectionIndex seen is kept.
		for (int i = 0; game.stageClearTimer == 0 && game.victoryTimer == 0; i++) {
			assertTrue("the end of the stage is reached", i < 500);
			phone.hold(Phone.KEY1);
			phone.hold(Phone.KEY9);
			phone.release(Phone.KEY1);
			phone.release(Phone.KEY9);
			phone.frames(5);
			section = Math.max(section, game.sectionIndex);
		}
		phone.release(Phone.RIGHT);
		// Waits for the screen to leave the game, as it does for a prompt, or for the victory
		// timer on the last stage.
		phone.waitFor("the end of the stage", () -> game.screen != RollerCanvas.SCREEN_GAME || game.victoryTimer > 0);
		return section;
	}
}

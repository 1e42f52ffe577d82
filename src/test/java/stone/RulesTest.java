/*
 * Checks the game's rules by calling RollerCanvas methods directly inside phone.between, which
 * runs them on the event thread between two frames so the game loop cannot step in halfway. Values
 * are copied out through one-element arrays because a lambda can only write to effectively final
 * locals. It covers the high-score table's order and saving, bullet hits, knock-out scores, falls
 * and pits, and the stage-clear check.
 */
package stone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the stages and the score table rest on, in a running game. */
public class RulesTest extends MidletTest {

	@Test
	public void highScoreTableKeepsOrderPutsTiesBelowDropsTheLastAndSaves() {
		// Worked order: B 300, then C and D at 200 with D below C as the later tie, then A 100.
		// Six 50s fill the ten rows with N5 last. T at 50 only ties N5 and is refused, and G at 60
		// goes in above the 50s and pushes N5 out.
		HighScoreStore store = new HighScoreStore();
		assertTrue(store.insertScore("A", 100));
		assertTrue(store.insertScore("B", 300));
		assertTrue(store.insertScore("C", 200));
		assertTrue(store.insertScore("D", 200));
		for (int i = 0; i < 6; i++)
			store.insertScore("N" + i, 50);
		assertEquals("N5", store.getName(9));
		assertFalse("a tie with the last is no high score", store.insertScore("T", 50));
		assertTrue(store.insertScore("G", 60));
		store.setRecentName(0, "R");
		store.setRecentScore(1, 77);
		store.close();

		// A second HighScoreStore reads the same record store back, showing that the table and the
		// recent entries were saved.
		HighScoreStore saved = new HighScoreStore();
		String[] names = {"B", "C", "D", "A", "G", "N0", "N1", "N2", "N3", "N4"};
		int[] scores = {300, 200, 200, 100, 60, 50, 50, 50, 50, 50};
		for (int i = 0; i < 10; i++) {
			assertEquals(names[i], saved.getName(i));
			assertEquals(scores[i], saved.getScore(i));
		}
		assertEquals("R", ((String[]) Phone.field(saved, "recentNames"))[0]);
		assertEquals(77, saved.loadScore(24));
		saved.close();
	}

	@Test
	public void hitsCostHealthAndStaminaOnlyFromTheOtherTeamInReach() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		int[] hp = new int[5];
		phone.between(() -> {
			// Of these four shots only the last lands: it comes from team 2, is within reach and
			// meets invincible at 0. It takes hp from 300 to 290 and stamina to 60, sets the hurt
			// state, and turns facing from -1 to 1, toward a shot from the right.
			game.spawnBulletAt(player.x + 10, player.y, player.z - 20, 1);
			game.applyBulletHits();
			hp[0] = player.hp;
			game.spawnBulletAt(player.x + 100, player.y, player.z - 20, 2);
			game.applyBulletHits();
			hp[1] = player.hp;
			player.invincible = 5;
			game.spawnBulletAt(player.x + 10, player.y, player.z - 20, 2);
			game.applyBulletHits();
			hp[2] = player.hp;
			player.invincible = 0;
			player.facing = -1;
			game.spawnBulletAt(player.x + 10, player.y, player.z - 20, 2);
			game.applyBulletHits();
			hp[3] = player.hp;
			hp[4] = player.stamina;
		});
		assertEquals("own team", 300, hp[0]);
		assertEquals("out of reach", 300, hp[1]);
		assertEquals("invincible", 300, hp[2]);
		assertEquals(290, hp[3]);
		assertEquals(60, hp[4]);
		assertEquals(game.stateHurt, player.state);
		assertEquals("turns to the hit", 1, player.facing);

		phone.between(() -> {
			// Two more hits cost 10 hp each, 290 to 270, and the stamina running out brings the
			// knock-down.
			for (int i = 0; i < 2; i++) {
				game.spawnBulletAt(player.x + 10, player.y, player.z - 20, 2);
				game.applyBulletHits();
			}
		});
		phone.waitFor("the knock-down once stamina is gone", () -> player.state == game.stateKnockdown);
		assertEquals(270, player.hp);
	}

	@Test
	public void knockedOutEnemiesScoreFiftyOrThreeHundredThenLeave() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		int[] slots = new int[2];
		phone.between(() -> {
			game.score = 0;
			// Both enemies go straight into knock-down with hp 0; one scores 50 and the other 300,
			// so 350 once both slots fall back to state 0.
			slots[0] = game.spawnActorWithImage(player.x + 40, player.y, 0, game.kindGrunt, 121);
			slots[1] = game.spawnActorWithImage(player.x + 60, player.y, 0, game.kindBrute, 151);
			for (int slot : slots) {
				game.actors[slot].hp = 0;
				game.setActorState(game.actors[slot], game.stateKnockdown);
			}
		});
		phone.waitFor("both gone", () -> game.actors[slots[0]].state == 0 && game.actors[slots[1]].state == 0);
		assertEquals(350, game.score);
	}

	@Test
	public void aDropToLowerGroundIsAFallButAPitCostsALife() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		// z -20 lifts the player off the floor, so it drops to z 0 as a fall and no life is lost.
		phone.between(() -> player.z = -20);
		phone.waitFor("the fall", () -> player.state == game.stateFall);
		phone.waitFor("the landing", () -> player.state == game.kindPlayer);
		assertEquals(0, player.z);
		assertEquals(3, game.lives);

		// fillFloor sets a 3 by 3 block of tiles centred on the player's tile to 2, and the pit
		// follows: one life goes and stage 1 restarts.
		phone.between(() -> game.fillFloor(player.x / game.tileWidth - 1, player.y / game.tileHeight - 1, 3, 3, 2));
		phone.waitFor("the pit", () -> player.state == game.statePit);
		phone.waitFor("the lost life", () -> game.lives == 2);
		phone.waitFor("the stage to restart", () -> phone.player().state == game.stateWaiting);
		phone.waitFor("the player to play on", () -> phone.player().state == game.kindPlayer);
		assertEquals(0, game.retryTimer);
		assertEquals(1, game.stageNumber);
	}

	@Test
	public void stageClearWantsTheEndAndTheStrongEnemiesDownThenAddsThousandTimesStage() {
		phone.newGame();
		RollerCanvas.Actor player = phone.player();
		int[] clear = new int[2];
		RollerCanvas.Actor[] brute = new RollerCanvas.Actor[1];
		phone.between(() -> {
			// Nothing clears before endReached is set, nor while a live brute stands; with its hp
			// at 0 on stage 3 the bonus is 1000 times 3, which is 3000, and the prompt for stage 4
			// follows.
			game.checkWaveEnd();
			clear[0] = game.stageClearTimer;
			brute[0] = game.actors[game.spawnActorWithImage(player.x + 150, player.y, 0, game.kindBrute, 151)];
			game.endReached = 1;
			game.checkWaveEnd();
			clear[1] = game.stageClearTimer;
		});
		assertEquals("not at the end yet", 0, clear[0]);
		assertEquals("a strong enemy stands", 0, clear[1]);

		phone.between(() -> {
			brute[0].hp = 0;
			game.score = 0;
			game.stageNumber = 3;
			game.checkWaveEnd();
		});
		phone.frames(2);
		assertEquals(3000, game.score);
		assertEquals(0, game.countEnemies());
		phone.waitFor("the next stage's prompt", () -> game.screen == RollerCanvas.SCREEN_PROMPT);
		assertEquals(4, game.stageNumber);
	}
}

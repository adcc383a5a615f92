package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** Running out of strokes: game over, the high score table, and both answers to CONTINUE ?. */
public class GameOverJobsTest {

	private static void loseTheHole() {
		for (int misses = 0; misses < 4; misses++) {
			stopPowerBetween(819, 3000);
			waitForTurnEnd();
		}
		assertEquals(-1, game.strokes);
	}

	@Test
	public void gameOverScoresAndContinuePrompt() {
		start();
		toMainMenu();
		newGame();
		stopPowerBetween(9300, 10000);
		waitForTurnEnd();
		assertEquals(250, game.hud.score);
		loseTheHole();

		// The score enters the table at the top, marked, with the hole it reached.
		waitForGameState(8);
		press(FIRE);
		waitForGameState(7);
		assertEquals(0, game.scoreRank);
		assertEquals(250, game.highScores[0]);
		assertEquals(0, game.highShots[0]);
		press(FIRE);
		waitForGameState(9);
		assertEquals("CONTINUE ?", screen.menuTitle);

		// YES plays the hole again from a score of 0.
		choose("YES");
		waitForGameState(3);
		assertEquals(0, game.hole);
		assertEquals(3, game.strokes);
		assertEquals(0, game.hud.score);

		loseTheHole();
		waitForGameState(8);
		press(FIRE);
		waitForGameState(7);
		press(FIRE);
		waitForGameState(9);
		choose("NO");
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
		assertEquals("NEW GAME", screen.menuLabels[0]);
		assertEquals(0, BaseCanvas.loadRecord("IxmeRiaGame", 1)[54]);
	}
}

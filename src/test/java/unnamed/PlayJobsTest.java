package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A new game through its first hole: loading with the title, the intro and hints, the power
 * meter, a sign smashed, a miss, the hole cleared and saved; then CONTINUE after a new start.
 */
public class PlayJobsTest {

	@Test
	public void firstHoleThenContinueAfterANewStart() {
		start();
		toMainMenu();
		choose("NEW GAME");
		waitForTitle("First Swing");
		waitForGameState(3);
		assertEquals(0, game.hole);
		assertEquals(2, game.mode);
		assertEquals(3, game.strokes);
		skipTo(23);
		assertEquals("Press to select power", game.message);

		// Stopped low, the shot falls short of every sign: a stroke is lost.
		stopPowerBetween(819, 3000);
		waitForTurnEnd();
		assertEquals(2, game.strokes);
		assertEquals(0, game.hud.score);

		// The near sign: its script fills the Crunk cup by 25 and scores 250.
		stopPowerBetween(9300, 10000);
		waitFor("the sign's script", 15000, new Condition() {
			public boolean holds() {
				return "+25".equals(game.hud.popupText);
			}
		});
		assertEquals(250, game.hud.score);
		waitFor("the Crunk cup to fill", 5000, new Condition() {
			public boolean holds() {
				return game.hud.power > 0;
			}
		});
		waitForTurnEnd();
		assertEquals(2, game.strokes);

		// The far sign clears the hole, and the next one is saved and loaded.
		for (int tries = 0; game.hole == 0 && tries < 3; tries++) {
			stopPowerBetween(12100, 12400);
			waitForTurnEnd();
		}
		waitForGameState(3);
		assertEquals(1, game.hole);
		assertEquals(550, game.hud.score);
		byte[] saved = BaseCanvas.loadRecord("IxmeRiaGame", 1);
		assertEquals(1, saved[54]);
		assertEquals(550, (saved[52] & 0xff) << 8 | saved[53] & 0xff);

		// Leave through the pause menu and quit; the next start continues the saved hole.
		press(SOFT_LEFT);
		waitForGameState(4);
		choose("EXIT");
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
		assertEquals("CONTINUE", screen.menuLabels[0]);
		final Object first = MIDletBridge.getCurrentMIDlet();
		choose("QUIT");
		waitFor("the MIDlet to end", 5000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != first;
			}
		});
		start();
		toMainMenu();
		choose("CONTINUE");
		waitForTitle("Pick A Side");
		waitForGameState(3);
		assertEquals(1, game.hole);
		assertEquals(550, game.hud.score);
	}
}

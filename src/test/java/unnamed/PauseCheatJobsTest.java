package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import ixmeria.GolfMidlet;

import org.junit.Test;

/** In play: the pause menu, pausing when hidden, the sound hotkey and the cheat codes. */
public class PauseCheatJobsTest {

	@Test
	public void pauseMenuHiddenGameSoundKeyAndCheats() {
		start();
		toMainMenu();
		newGame();
		skipTo(8);

		press(SOFT_LEFT);
		waitForGameState(4);
		assertNotNull(screen.activeDialog);
		assertArrayEquals(new String[] { "RESUME", "SOUND: off", "VIBRATIONS: on", "EXIT" }, screen.menuLabels);
		choose("VIBRATIONS");
		waitFor("vibrations off", 2000, new Condition() {
			public boolean holds() {
				return "VIBRATIONS: off".equals(screen.menuLabels[2]) && !GlobalState.vibrationEnabled;
			}
		});
		choose("SOUND");
		waitFor("sound on", 2000, new Condition() {
			public boolean holds() {
				return "SOUND: on".equals(screen.menuLabels[1]) && GlobalState.musicEnabled;
			}
		});
		choose("RESUME");
		waitForGameState(3);
		assertNull(screen.activeDialog);

		// The phone pauses the MIDlet: back in play, the pause menu is open.
		GolfMidlet.instance.pauseApp();
		GolfMidlet.instance.startApp();
		waitForGameState(4);
		choose("RESUME");
		waitForGameState(3);

		// Key 0 toggles the sound and saves it.
		digits("0");
		waitFor("sound off", 2000, new Condition() {
			public boolean holds() {
				return !GlobalState.musicEnabled;
			}
		});
		assertArrayEquals(new byte[] { 0, 0 }, BaseCanvas.loadRecord("OPTIONS", 1));

		// 2 8 6 5 4 3 3 adds a stroke, and so does it with 1 for 5; an unknown code does nothing.
		int strokes = game.strokes;
		digits("028654330");
		digits("028614330");
		digits("02869990");
		sleep(200);
		assertEquals(strokes + 2, game.strokes);

		// 2 8 6 7 2 6 shows the memory every 3 seconds.
		digits("02867260");
		waitFor("the memory info", 2000, new Condition() {
			public boolean holds() {
				return game.debugLines != null && game.debugLines[0] != null;
			}
		});
		assertTrue(game.debugLines[0].startsWith("Free"));
		assertEquals("NbLevels : 1", game.debugLines[3]);

		// Level select: LEFT from the first hole wraps to the last.
		digits("028680");
		waitForMode(1);
		press(LEFT);
		assertEquals(28, game.hole);
		press(FIRE);
		waitForTitle("Victory Lap");
		waitForGameState(3);

		press(SOFT_LEFT);
		waitForGameState(4);
		choose("EXIT");
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
		assertNull(game.course);
	}
}

/*
 * Plays the whole front end through one MIDlet run and one restart, pressing keys with GameDriver
 * and checking GlobalState, the screen's labels and the OPTIONS record. It answers the first-run
 * sound prompt, toggles both options, visits credits, scores and the platform request, and quits.
 * It then starts again to see the saved options win over fresh defaults. Finally it destroys the
 * MIDlet during a platform request and checks that the game thread leaves run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import ixmeria.GolfMidlet;

import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The front of the game: first start, options, credits, scores, what's new, quit, next start. */
public class MenuJobsTest {

	@Test
	public void firstStartOptionsCreditsScoresWhatsNewQuitAndNextStart() {
		// Each MicroEmulator message text is collected here; the platform request is detected when
		// its text shows up in this vector.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		start();
		// Checked straight after start, before the title has had time to pass.
		assertEquals(MenuController.STATE_INIT, GlobalState.menuState);

		// First run: the title, then ENABLE SOUND ? until it is answered.
		waitFor("the sound prompt", 10000, new Condition() {
			public boolean holds() {
				return "ENABLE SOUND ?".equals(screen.menuTitle);
			}
		});
		assertEquals(MenuController.STATE_ASK_SOUND, GlobalState.menuState);
		choose("NO");
		waitForMenuState(MenuController.STATE_PLAY_INTRO);
		assertFalse(GlobalState.musicEnabled);
		// The OPTIONS record holds sound, then vibration, one byte each: answering NO gives sound
		// 0 and leaves vibration at 1.
		assertArrayEquals(new byte[] { 0, 1 }, BaseCanvas.loadRecord("OPTIONS", 1));

		// The intro page goes on by itself once it has been shown.
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
		assertArrayEquals(new String[] { "NEW GAME", "SCORES", "WHAT'S NEW", "OPTIONS", "QUIT" }, screen.menuLabels);

		choose("OPTIONS");
		waitForMenuState(MenuController.STATE_SHOW_OPTIONS);
		assertEquals("SOUND: off", screen.menuLabels[0]);
		choose("SOUND");
		waitFor("SOUND: on", 2000, label(0, "SOUND: on"));
		choose("VIBRATIONS");
		waitFor("VIBRATIONS: off", 2000, label(1, "VIBRATIONS: off"));
		choose("CREDITS");
		waitForMenuState(MenuController.STATE_SHOW_CREDITS);
		// FIRE does not leave the credits page; the right soft key below does.
		press(FIRE);
		assertEquals(MenuController.STATE_SHOW_CREDITS, GlobalState.menuState);
		press(SOFT_RIGHT);
		waitForMenuState(MenuController.STATE_SHOW_OPTIONS);
		choose("BACK");
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
		assertArrayEquals(new byte[] { 1, 0 }, BaseCanvas.loadRecord("OPTIONS", 1));

		choose("SCORES");
		waitForGameState(7);
		press(FIRE);
		waitForMenuState(MenuController.STATE_SHOW_MAIN);

		choose("WHAT'S NEW");
		waitFor("the platform request", 5000, new Condition() {
			public boolean holds() {
				return messages.toString().indexOf("http://wap.games.example/?game=golf") >= 0;
			}
		});
		waitForMenuState(MenuController.STATE_SHOW_MAIN);

		// Kept so the MIDlet that quits can be told apart from whatever MIDletBridge reports once
		// it has ended.
		final GolfMidlet first = GolfMidlet.instance;
		choose("QUIT");
		waitForMenuState(MenuController.STATE_QUIT);
		waitFor("the MIDlet to end", 5000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != first;
			}
		});

		// The next start, with the settings a new run begins with, asks nothing and keeps the
		// options.
		GlobalState.askSound = true;
		GlobalState.musicEnabled = true;
		GlobalState.vibrationEnabled = true;
		start();
		waitForMenuState(MenuController.STATE_PLAY_INTRO);
		// These match the record saved before QUIT, not the values just set, so the start reads
		// the saved options over them.
		assertTrue(GlobalState.musicEnabled);
		assertFalse(GlobalState.vibrationEnabled);
		waitForMenuState(MenuController.STATE_SHOW_MAIN);

		// The phone destroys the MIDlet while the platform request holds the game thread inside
		// an update: the game loop ends all the same.
		messages.removeAllElements();
		choose("WHAT'S NEW");
		waitFor("the platform request", 5000, new Condition() {
			public boolean holds() {
				return messages.toString().indexOf("http://wap.games.example/?game=golf") >= 0;
			}
		});
		GolfMidlet.instance.destroyApp(true);
		waitFor("the game loop to end", 5000, new Condition() {
			public boolean holds() {
				// Scans every live thread's stack; the loop counts as ended once no frame of
				// GolfMidlet.run is left in any thread.
				Iterator stacks = Thread.getAllStackTraces().values().iterator();
				while (stacks.hasNext()) {
					StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
					for (int i = 0; i < stack.length; i++) {
						if (stack[i].getClassName().equals("ixmeria.GolfMidlet") && stack[i].getMethodName().equals("run")) {
							return false;
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * The label at index is read from the screen again on each poll, because the menu relabels
	 * itself after a toggle.
	 */
	private static Condition label(final int index, final String text) {
		return new Condition() {
			public boolean holds() {
				return text.equals(screen.menuLabels[index]);
			}
		};
	}
}

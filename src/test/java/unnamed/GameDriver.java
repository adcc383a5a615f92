package unnamed;

import static org.junit.Assert.fail;

import ixmeria.GolfMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, as a phone would, and plays it through its keys.
 * Each test class runs in a JVM of its own (see pom.xml), so one start serves a class.
 */
class GameDriver {

	static final int FIRE = -100;
	static final int DOWN = -102;
	static final int LEFT = -103;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	static GameScreen screen;
	static GolfCanvas game;

	static void start() {
		if (GolfMidlet.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "ixmeria.GolfMidlet" });
		} else {
			// The phone starts the suite again; its record stores are kept.
			GolfMidlet.instance = null;
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the MIDlet shows its canvas", 20000, new Condition() {
			public boolean holds() {
				return GolfMidlet.instance != null && Display.getDisplay(GolfMidlet.instance).getCurrent() instanceof GameScreen;
			}
		});
		screen = (GameScreen) Display.getDisplay(GolfMidlet.instance).getCurrent();
		game = screen.game;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + " (menu state " + GlobalState.menuState
						+ (game == null ? "" : ", game state " + game.currentState + ", mode " + game.mode) + ")");
			}
			sleep(5);
		}
	}

	static void waitForMenuState(final int state) {
		waitFor("menu state " + state, 10000, new Condition() {
			public boolean holds() {
				return GlobalState.menuState == state;
			}
		});
		// The state is entered on the frame after it is set.
		sleep(150);
	}

	static void waitForGameState(final int state) {
		waitFor("game state " + state, 15000, new Condition() {
			public boolean holds() {
				return GlobalState.menuState == MenuController.STATE_GAME && game.currentState == state;
			}
		});
	}

	static void waitForMode(final int mode) {
		waitFor("mode " + mode, 20000, new Condition() {
			public boolean holds() {
				return game.currentState == 3 && game.mode == mode;
			}
		});
	}

	static int code(int key) {
		switch (key) {
		case FIRE:
			return screen.getKeyCode(Canvas.FIRE);
		case DOWN:
			return screen.getKeyCode(Canvas.DOWN);
		case LEFT:
			return screen.getKeyCode(Canvas.LEFT);
		default:
			return key;
		}
	}

	static void down(int key) {
		screen.keyPressed(code(key));
	}

	static void up(int key) {
		screen.keyReleased(code(key));
	}

	/** A press long enough for the game's 50 ms frames to see it. */
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			down(keys[i]);
			sleep(70);
			up(keys[i]);
			sleep(130);
		}
	}

	static void digits(String s) {
		for (int i = 0; i < s.length(); i++) {
			press(Canvas.KEY_NUM0 + s.charAt(i) - '0');
		}
	}

	/** Moves a menu's selection to the item labelled label and chooses it. */
	static void choose(final String label) {
		waitFor("a menu with " + label, 10000, new Condition() {
			public boolean holds() {
				return indexOf(label) >= 0;
			}
		});
		int target = indexOf(label);
		while (screen.selection != target) {
			press(DOWN);
		}
		press(FIRE);
	}

	static int indexOf(String label) {
		String[] labels = screen.menuLabels;
		for (int i = 0; labels != null && i < labels.length; i++) {
			if (labels[i].startsWith(label)) {
				return i;
			}
		}
		return -1;
	}

	/** From the front of the suite to the main menu, answering the sound prompt when it is asked. */
	static void toMainMenu() {
		waitFor("the title has gone", 10000, new Condition() {
			public boolean holds() {
				return GlobalState.menuState != MenuController.STATE_INIT;
			}
		});
		if (GlobalState.menuState == MenuController.STATE_ASK_SOUND) {
			choose("NO");
		}
		waitForMenuState(MenuController.STATE_SHOW_MAIN);
	}

	/** Waits for a hole's title to show while the hole loads. */
	static void waitForTitle(final String title) {
		waitFor(title + " while its hole loads", 10000, new Condition() {
			public boolean holds() {
				return game.currentState == 2 && game.course != null && title.equals(game.course.loadedText);
			}
		});
	}

	/** NEW GAME, up to the first hole's play. */
	static void newGame() {
		choose("NEW GAME");
		waitForGameState(3);
	}

	/** Goes on through the hole's intro, interludes and hints until the game is in mode. */
	static void skipTo(int mode) {
		long end = System.currentTimeMillis() + 30000;
		while (!(game.currentState == 3 && game.mode == mode)) {
			if (System.currentTimeMillis() > end) {
				fail("mode " + mode + " never came (game state " + game.currentState + ", mode " + game.mode + ")");
			}
			if (game.currentState == 3 && (game.mode == 2 || game.mode == 4 || game.mode == 18 || game.mode == 23)) {
				press(FIRE);
			}
			sleep(20);
		}
	}

	/** Waits for the power meter to rise into [low, high) and stops it there. */
	static void stopPowerBetween(final int low, final int high) {
		skipTo(8);
		waitFor("the power meter between " + low + " and " + high, 20000, new Condition() {
			public boolean holds() {
				return game.hud.movingForward && game.hud.strength >= low && game.hud.strength < high;
			}
		});
		press(FIRE);
	}

	/** Waits until the ball's flight has ended and the next turn, or another screen, comes. */
	static void waitForTurnEnd() {
		waitFor("the ball to fly", 10000, new Condition() {
			public boolean holds() {
				return game.mode == 10 || game.currentState != 3;
			}
		});
		waitFor("the shot to end", 30000, new Condition() {
			public boolean holds() {
				return game.currentState != 3 || game.mode != 9 && game.mode != 10 && game.mode != 13 && game.mode != 15
						&& game.mode != 16 && game.mode != 24;
			}
		});
	}

	/** The level-select cheat, then the digit key of a hole from 1 to 9. */
	static void selectHole(int number) {
		skipTo(game.hole == 0 ? 8 : 6);
		digits("028680");
		waitForMode(1);
		press(Canvas.KEY_NUM0 + number);
		press(FIRE);
		waitFor("hole " + number + " to load", 15000, new Condition() {
			public boolean holds() {
				return game.currentState == 2;
			}
		});
		waitForGameState(3);
	}

	/** Swings the aim to about angle, then holds FIRE and lets go with the fine aim on it. */
	static void aimAt(final int angle) {
		skipTo(6);
		waitFor("the swing near " + angle, 20000, new Condition() {
			public boolean holds() {
				return Math.abs(game.hud.angle - angle) <= 4;
			}
		});
		down(FIRE);
		waitForMode(7);
		waitFor("the fine aim on " + angle, 20000, new Condition() {
			public boolean holds() {
				return Math.abs(game.hud.angle - angle) <= 1;
			}
		});
		up(FIRE);
	}

	/** Loads hole (0 to 28) step by step, as GolfCanvas does. */
	static LevelController loadHole(int hole) {
		LevelController course = new LevelController();
		for (int step = 1; !course.complete; step++) {
			if (!course.loadStep(step == 1 ? "ny" + (hole + 1) + ".lvl" : null, hole + 1, step)) {
				fail("hole " + (hole + 1) + " stops at step " + step);
			}
		}
		return course;
	}
}

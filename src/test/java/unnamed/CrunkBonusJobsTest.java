package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

/**
 * A full hole: aim swing and fine aim, power, Crunk power held in flight, every sign smashed, the
 * bonus round at the cup, the end-of-hole bonus and the praise for a new level.
 */
public class CrunkBonusJobsTest {

	@Test
	public void crunkPowerBonusRoundAndPraise() {
		start();
		toMainMenu();
		newGame();
		selectHole(4);
		assertEquals(3, game.hole);
		assertEquals(4, game.course.moveMode);

		// Each sign: full Crunk power by the cheat, aim, power, and FIRE held while the ball flies.
		int[] aims = { -8, 15 };
		for (int sign = 0; sign < 2; sign++) {
			final int before = game.hud.score;
			skipTo(6);
			fullCrunkPower();
			aimAt(aims[sign]);
			stopPowerBetween(10100, 10600);
			waitForMode(10);
			down(FIRE);
			waitFor("the ball to steer with Crunk power", 3000, new Condition() {
				public boolean holds() {
					return game.course.ball.bling && game.hud.power < 16384;
				}
			});
			waitFor("the sign's score", 10000, new Condition() {
				public boolean holds() {
					return game.hud.score > before;
				}
			});
			up(FIRE);
			waitForTurnEnd();
		}
		assertEquals(0, game.course.countGroupOneEntities());

		// The bonus round: the cup alone, one stroke; full Crunk power doubled makes 2000.
		assertTrue(game.bonusRound);
		assertEquals(1, game.strokes);
		final int signs = game.hud.score;
		skipTo(6);
		fullCrunkPower();
		aimAt(0);
		stopPowerBetween(10500, 11000);
		waitFor("the cup", 15000, new Condition() {
			public boolean holds() {
				return game.bonusAvailable;
			}
		});
		waitFor("the end-of-hole bonus", 15000, new Condition() {
			public boolean holds() {
				return game.currentState == 5 && game.hud.bonusText != null;
			}
		});
		assertEquals("+1000", game.hud.bonusText);
		waitFor("the bonus to blink", 2000, new Condition() {
			public boolean holds() {
				return game.hud.isBonusReady();
			}
		});
		waitForGameState(6);
		assertEquals(signs + 2000, game.hud.score);
		assertEquals(signs + 2000, game.hud.scoreDisplay);
		assertEquals(1, game.hud.levelIndex);
		press(FIRE);
		waitForGameState(3);
		assertEquals(4, game.hole);
	}

	private static void fullCrunkPower() {
		digits("0286254640");
		waitFor("full Crunk power", 2000, new Condition() {
			public boolean holds() {
				return game.hud.power == 16384;
			}
		});
	}
}

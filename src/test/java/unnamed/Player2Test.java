/*
 * Unit tests on Player2 and Tween, using no emulator keys. They cover the level thresholds by
 * score, the spline tween's midpoint, the end-of-hole bonus from the Crunk bar, the bar's fill and
 * drain, and the bounds kept by the aim swing, fine aim and power meter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shooter's rules: levels by score, the end-of-hole bonus, Crunk power and the meters. */
public class Player2Test {

	@Test
	public void levelThresholds() {
		assertEquals(0, Player2.levelForScore(1999));
		assertEquals(1, Player2.levelForScore(2000));
		assertEquals(2, Player2.levelForScore(8000));
		assertEquals(5, Player2.levelForScore(999999));

		Player2 hud = new Player2();
		hud.setScore(8000);
		assertEquals(2, hud.levelIndex);
		// With levelIndex reset to 0, each advanceLevel call climbs one level and returns true
		// until the level matches the score's level 2.
		hud.levelIndex = 0;
		assertTrue(hud.advanceLevel());
		assertTrue(hud.advanceLevel());
		assertFalse(hud.advanceLevel());
		assertEquals(2, hud.levelIndex);
		// A score far past the top threshold still stops at level 5, and no advance follows.
		hud.setScore(2000000);
		assertEquals(5, hud.levelIndex);
		hud.tickScore(50);
		assertFalse(hud.advanceLevel());
	}

	@Test
	public void aSplineTweenBendsTowardsItsControlPoint() {
		Tween tween = new Tween(1000, Tween.SPLINE, 1, new int[] { 0 }, new int[] { 1000 });
		tween.setControl(new int[] { 2000 });
		int[] out = new int[1];
		tween.advance(500);
		tween.interpolate(out);
		// 1250 matches a quadratic Bézier at half time: 0.25·0 + 0.5·2000 + 0.25·1000; a delta of
		// 1 allows for integer rounding.
		assertEquals(1250, out[0], 1);
		tween.advance(500);
		tween.interpolate(out);
		assertEquals(1000, out[0]);
	}

	@Test
	public void endOfHoleBonusIsTheCrunkLeftDoubledByTheCup() {
		Player2 hud = new Player2();
		hud.setScore(100);
		hud.setPower(8192);
		hud.finishShot(false);
		// Half of a 16384 bar, 8192, gives 500, and the score takes it at once: 100 + 500 = 600.
		assertEquals("+500", hud.bonusText);
		assertEquals(600, hud.score);
		assertFalse(hud.isBonusReady());
		hud.tick(1500);
		assertEquals(0, hud.power);
		assertEquals(600, hud.scoreDisplay);

		hud.setPower(16384);
		hud.finishShot(true);
		// The text shows +1000 for a full bar, yet the score rises by 2000, from 600 to 2600: the
		// true flag doubles what is added, not what is shown.
		assertEquals("+1000", hud.bonusText);
		assertEquals(2600, hud.score);
		hud.tick(50);
		// The bonus reads ready only in a short window: ready after 50 ms, gone again after 60 ms
		// more.
		assertTrue(hud.isBonusReady());
		hud.tick(60);
		assertFalse(hud.isBonusReady());
	}

	@Test
	public void crunkPowerFillsToAFullBarAndDrainsHalfABarASecond() {
		Player2 hud = new Player2();
		hud.setPower(15000);
		hud.addPowerBonus(25);
		assertEquals("+25", hud.popupText);
		assertEquals(16384, hud.displayPower);
		assertTrue(hud.isPowerAnimating());
		hud.tickPower(2500);
		assertEquals(16384, hud.power);
		assertEquals(null, hud.popupText);

		// The drain is 8192 a second: 1000 ms halves a full bar, and 1500 ms more stops at 0
		// instead of going negative.
		hud.decayPower(1000);
		assertEquals(8192, hud.power);
		hud.decayPower(1500);
		assertEquals(0, hud.power);

		hud.animateScore(250);
		assertTrue(hud.isScoreAnimating());
		assertTrue(hud.finishScoreAnim());
		assertEquals(250, hud.scoreDisplay);
	}

	@Test
	public void aimSwingFineAimAndPowerMeterStayInTheirBounds() {
		Player2 hud = new Player2();
		int lowest = 0;
		int highest = 0;
		for (int i = 0; i < 200; i++) {
			// Mode 6 swings the aim between -35 and 35 over 200 frames of 50 ms; with the flag set
			// it stays within 25.
			hud.updateMeter(6, 50, false);
			lowest = Math.min(lowest, hud.angle);
			highest = Math.max(highest, hud.angle);
		}
		assertEquals(-35, lowest);
		assertEquals(35, highest);
		for (int i = 0; i < 200; i++) {
			hud.updateMeter(6, 50, true);
			assertTrue(Math.abs(hud.angle) <= 25);
		}
		int min = hud.minOffset;
		int max = hud.maxOffset;
		// In mode 7 the fine aim stays inside a 20-wide window from minOffset to maxOffset.
		assertEquals(20, max - min);
		for (int i = 0; i < 200; i++) {
			hud.updateMeter(7, 50, true);
			assertTrue(hud.angle >= min && hud.angle <= max);
		}

		hud.resetStrength();
		boolean reachedFull = false;
		for (int i = 0; i < 400; i++) {
			hud.updateMeter(8, 50, true);
			// In mode 8 the power meter stays between 819 and 16384 and must reach the top within
			// 400 frames.
			assertTrue(hud.strength >= 819 && hud.strength <= 16384);
			reachedFull |= hud.strength == 16384;
		}
		assertTrue(reachedFull);
	}
}

/*
 * Works GolfCanvas's high score table and saved game directly on the started game's canvas. It
 * checks the ranking and ties in the table, and that a new GolfCanvas reads back the same hole and
 * tables.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ixmeria.GolfMidlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high score table's ranking and ties, and the saved game read back by the next start. */
public class ScoreRecordsTest {

	/**
	 * The canvas from GameDriver.start is shared by all three tests, and each test clears the
	 * records first.
	 */
	private static GolfCanvas game;

	@BeforeClass
	public static void startEmulator() {
		GameDriver.start();
		game = GameDriver.game;
	}

	@Test
	public void rankingAndTies() {
		game.clearRecords();
		assertEquals(0, game.addScore(500, 3));
		assertEquals(1, game.addScore(400, 2));
		assertEquals(1, game.addScore(450, 5));
		// An equal score with more shots ranks first; with as many, it goes below.
		assertEquals(1, game.addScore(450, 7));
		assertEquals(3, game.addScore(450, 5));
		assertArrayEquals(new int[] { 500, 450, 450, 450, 400, 0, 0, 0, 0, 0 }, game.highScores);
		assertArrayEquals(new int[] { 3, 7, 5, 5, 2, 0, 0, 0, 0, 0 }, game.highShots);

		game.clearRecords();
		for (int i = 0; i < 10; i++) {
			game.addScore(1000 - i * 100, 4);
		}
		assertEquals(100, game.highScores[9]);
		// On a full table, a score below the last one, or equal to it with as many shots, returns
		// 10, one past the last rank, and scoreRank holds 10 too.
		assertEquals(10, game.addScore(50, 9));
		assertEquals(10, game.addScore(100, 4));
		assertEquals(10, game.scoreRank);
		// Equal to the last score but with more shots, it takes rank 9.
		assertEquals(9, game.addScore(100, 5));
	}

	@Test
	public void theSavedGameIsReadBackByTheNextStart() {
		game.clearRecords();
		game.addScore(0x018080, 27);
		game.ensureHud();
		game.hud.setScore(0x80ff);
		game.hole = 6;
		// nextHole saves the game, which the constructor below reads back: hole 6 is saved as 7.
		game.nextHole();

		GolfCanvas next = new GolfCanvas(GolfMidlet.instance);
		assertEquals(7, next.hole);
		assertArrayEquals(game.highScores, next.highScores);
		assertArrayEquals(game.highShots, next.highShots);
		byte[] saved = BaseCanvas.loadRecord("IxmeRiaGame", 1);
		assertEquals(55, saved.length);
		// The score is stored big-endian in bytes 50 to 53; 0x80ff fills the low two, and masking
		// keeps byte 53's sign bit out.
		assertEquals(0x80ff, (saved[50] << 24) | (saved[51] & 0xff) << 16 | (saved[52] & 0xff) << 8 | saved[53] & 0xff);
	}

	@Test
	public void theLastHoleKeepsItsScoreInTheSavedTable() {
		game.clearRecords();
		game.ensureHud();
		game.hud.setScore(12345);
		game.hole = 28;
		// Past the last hole, index 28, the score enters the table with 29 in its shot column.
		game.nextHole();

		GolfCanvas next = new GolfCanvas(GolfMidlet.instance);
		assertEquals(12345, next.highScores[0]);
		assertEquals(29, next.highShots[0]);
	}
}

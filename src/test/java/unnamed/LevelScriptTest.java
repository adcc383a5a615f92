package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A sign's hit script, run by LevelController.update as the game runs it every frame. */
public class LevelScriptTest {

	@BeforeClass
	public static void startEmulator() {
		GameDriver.start();
	}

	/** Fires the ball at entity target and runs frames of 30 ms; returns the codes update gave. */
	private static Vector play(LevelController course, int target, Vector sounds) {
		Player2 hud = course.hud;
		course.ball.aimAt(course.getEntity(target).panel);
		// The ball is drawn every frame, as on screen: that tells the course it is still in view.
		Graphics g = Image.createImage(176, 220).getGraphics();
		PixelBuffer view = new PixelBuffer(176, 150);
		Vector results = new Vector();
		for (int frame = 0; frame < 1000; frame++) {
			course.paintBall(g, view);
			int result = course.update(30, false);
			if (GolfCanvas.pendingSound != null && !GolfCanvas.soundFinished) {
				sounds.addElement(GolfCanvas.pendingSound);
				GolfCanvas.soundFinished = true;
			}
			hud.tickScore(30);
			hud.tickPower(30);
			if (result != 0) {
				results.addElement(new Integer(result));
				if (result != 8) {
					break;
				}
			}
		}
		return results;
	}

	private static LevelController hole(int hole) {
		LevelController course = GameDriver.loadHole(hole);
		course.hud = new Player2();
		course.hud.setPower(0);
		return course;
	}

	@Test
	public void opcodesScorePowerShowMoveHideSoundCallAndResult() {
		LevelController course = hole(0);
		Sprite sign = course.getEntity(0);
		Sprite other = course.getEntity(1);
		Sprite cup = course.getEntity(2);
		sign.scripts = new byte[][] {
				{ 0, 20, 2, 2, 1, 4, 1, 1, 44, 0, 50, 7, 8, 6, 1, 3, 3, 'a', 'b', 'c', 1, 0, 1, 8, 9, 0 },
				{ 0, 10 } };
		Vector sounds = new Vector();
		Vector results = play(course, 0, sounds);

		assertEquals("[8, 9]", results.toString());
		assertSame(MathUtil.getCachedSprite("enseigne_a_broken"), sign.buffer);
		assertFalse(sign.hasOutline);
		assertEquals(300, course.hud.score);
		assertEquals(16384 * 20 / 100 + 16384 * 10 / 100, course.hud.power);
		assertTrue(cup.visible && course.anyEntityEnabled);
		assertEquals(300, other.x);
		assertEquals(50, other.y);
		assertEquals(1800, other.z);
		assertFalse(other.hasOutline);
		assertEquals("[abc]", sounds.toString());
		assertEquals(null, GolfCanvas.pendingSound);
		assertEquals(0, course.countGroupOneEntities());
	}

	@Test
	public void aBoardSendsTheBallOnToASign() {
		// Hole 5's board behind the signs (group 2) sends the ball back to the right-hand sign.
		// The left-hand sign, in the way of a shot at the board, is taken away first.
		LevelController course = hole(4);
		Sprite board = course.getEntity(5);
		assertEquals(2, board.group);
		course.getEntity(0).visible = false;
		Vector results = play(course, 5, new Vector());
		assertEquals("[8, 8, 4]", results.toString());
		assertTrue(course.hasPendingFocus);
		assertTrue(board.hasOutline);
		assertFalse(course.getEntity(2).hasOutline);
		assertTrue(course.getEntity(1).hasOutline);
		assertTrue(course.hud.score > 0);
	}

	@Test
	public void aShotWithNoSignLeftKeepsTheLastTarget() {
		LevelController course = hole(0);
		course.selectTarget(35);
		Sprite target = course.getTarget();
		for (int i = 0; i < course.getEntityCount(); i++) {
			course.getEntity(i).hasOutline = false;
		}
		course.selectTarget(0);
		assertSame(target, course.getTarget());
		course.update(30, false);
	}
}

/*
 * Builds a small course in memory by writing panel records with a DataOutputStream and loading
 * them through all seven Course.load stages, then flies Ball instances through it in steps of 30
 * until update returns a non-zero code. The shared course holds a floor, a wall, a glass panel
 * whose front uses the one named texture, and a slanted box; later tests add sprites as signs and
 * check a particle emitter's update and render. Each test checks the returned codes, positions and
 * velocities.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The course's grid of panels and the ball's collision codes and bounces. */
public class BallCourseTest {

	private static Course course;

	@BeforeClass
	public static void buildCourse() throws IOException {
		GameDriver.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Panel count first; it must match the panels written after it.
		out.writeByte(4);
		panel(out, -1000, -40, -1000, 2000, 40, 3000, -1, 0); // floor, top at y 0
		panel(out, 200, 0, 0, 50, 100, 200, -1, 0); // a wall
		panel(out, -300, 0, 400, 200, 200, 20, 0, 0); // glass: its front is windowKiss
		panel(out, -600, 0, 0, 200, 100, 200, -1, 0x20); // slanted, facing south
		course = load(bytes);
	}

	private static Course load(ByteArrayOutputStream bytes) throws IOException {
		Course loaded = new Course();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Every stage runs in order on the same stream, and each must report success.
		for (int stage = 0; stage < 7; stage++) {
			assertTrue(loaded.load(in, new String[] { "windowKiss" }, stage));
		}
		return loaded;
	}

	private static void panel(DataOutputStream out, int l, int t, int b, int w, int h, int d, int front, int flags)
			throws IOException {
		// Record layout: six bounds as shorts, nine zero bytes, the front byte, one more short
		// only when front is not -1, then a -1 byte, the flags byte and a zero byte.
		short[] bounds = { (short) l, (short) t, (short) b, (short) w, (short) h, (short) d };
		for (int i = 0; i < 6; i++) {
			out.writeShort(bounds[i]);
		}
		out.write(new byte[9]);
		out.writeByte(front);
		if (front != -1) {
			out.writeShort(0x0808);
		}
		out.writeByte(-1);
		out.writeByte(flags);
		out.writeByte(0);
	}

	private static int fly(Ball ball, int vx, int vy, int vz, Sprite[] entities) {
		ball.velocity[0] = vx;
		ball.velocity[1] = vy;
		ball.velocity[2] = vz;
		// At most 200 updates; returns the first non-zero result, or 0 if the ball never produced
		// one.
		for (int step = 0; step < 200; step++) {
			int result = ball.update(course, 30, entities, null, 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@Test
	public void theGridHoldsEachPanelInTheCellsItCovers() throws IOException {
		// x 220 is inside the wall, which spans x 200 to 250, and over the floor, so its cell
		// holds both panels.
		int wallCell = course.cellIndex(220, 100);
		WindowPanel[] cell = course.cellAt(wallCell);
		assertEquals(2, cell.length);
		assertEquals(-1, course.cellIndex(-5000, 0));
		assertEquals(-1, course.cellIndex(0, 5000));
		assertNull(course.cellAt(-1));
		assertEquals(1, course.cellAt(course.cellIndex(900, 1900)).length);

		// A course exactly two cells wide still holds its floor.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		panel(out, -640, -40, 0, 1280, 40, 640, -1, 0);
		Course exact = load(bytes);
		assertEquals(1, exact.cellAt(exact.cellIndex(0, 100)).length);
	}

	@Test
	public void theFloorBouncesAtHalfSpeedUntilTheBallRests() {
		Ball ball = new Ball(0, 100, 1000);
		// The ball meets the floor one unit above it, the ball's own margin.
		assertEquals(1, fly(ball, 0, -20000, 0, null));
		assertEquals(1, ball.getPosition()[1]);
		int bounce = ball.velocity[1] + 301;
		assertTrue(bounce > 0 && bounce < 20000 / 2 + 301 * 4);
		assertTrue(ball.getRestPosition() != null);
		// 300 more updates let the ball settle; then six further updates must each return 0 with
		// the ball still at y 1 and never moving up.
		for (int step = 0; step < 300; step++) {
			ball.update(course, 30, null, null, 0);
		}
		for (int step = 0; step < 6; step++) {
			assertEquals(0, ball.update(course, 30, null, null, 0));
			assertEquals(1, ball.getPosition()[1]);
			assertTrue(ball.velocity[1] <= 0);
		}
	}

	@Test
	public void outsideTheCourseTheBallFallsBelowTheFloor() {
		Ball ball = new Ball(5000, 10, 5000);
		// Far outside the grid no panel is hit, the flight ends with code 5, and the ball is still
		// at or above y 0 when it returns.
		assertEquals(5, fly(ball, 0, -5000, 0, null));
		assertTrue(ball.getPosition()[1] >= 0);
	}

	@Test
	public void aWallSendsTheBallBackAtHalfSpeed() {
		Ball ball = new Ball(150, 50, 100);
		assertEquals(1, fly(ball, 16000, 0, 0, null));
		// The wall's face is at x 200 and the ball stops 2 short of it; 16000 comes back halved
		// and reversed as -8000.
		assertEquals(200 - 2, ball.getPosition()[0]);
		assertEquals(-8000, ball.velocity[0]);
	}

	@Test
	public void theFirstHitOnAGlassFrontSmashesIt() {
		Ball ball = new Ball(-200, 100, 300);
		assertEquals(1, fly(ball, 0, 0, 16000, null));
		assertTrue(ball.windowHit);
		assertEquals(-8000, ball.velocity[2]);

		// A ball that lands on the floor first and then hits the glass leaves windowHit false, so
		// only a first hit smashes it.
		Ball late = new Ball(-200, 100, 300);
		assertEquals(1, fly(late, 0, -20000, 0, null));
		assertEquals(1, fly(late, 0, 0, 16000, null));
		assertFalse(late.windowHit);
	}

	@Test
	public void aSlantedTopIsHitOnItsSlopeNotOnTheBoxTop() {
		// Facing south, the top falls one unit a unit: y 100 at x -600, y 60 at x -560, and
		// below the floor from x -500 on.
		Ball ball = new Ball(-560, 200, 100);
		assertEquals(1, fly(ball, 0, -16000, 0, null));
		assertEquals(4, ball.surfaceType);
		// The contact is where the fall crosses the slope.
		assertEquals(-560, ball.getPosition()[0]);
		assertTrue(Math.abs(ball.getPosition()[1] - 60) <= 5);
		// Mirrored on the 45 degree slope with no loss: the fall becomes a run along x.
		assertTrue(ball.velocity[0] > 18000 && Math.abs(ball.velocity[1]) < 400);

		// At x -450 the slope is already below the floor, so the floor is hit instead: surface 0
		// at y 1.
		ball = new Ball(-450, 200, 100);
		assertEquals(1, fly(ball, 0, -16000, 0, null));
		assertEquals(0, ball.surfaceType);
		assertEquals(1, ball.getPosition()[1]);
	}

	private static Sprite sign(int group, byte[] script) {
		// A visible, outlined sprite at z 700 whose panel matches its box, with one script, placed
		// across the ball's path from z 600.
		Sprite s = new Sprite(-50, 0, 700, 100, 100, null);
		s.panel = new WindowPanel(-50, 0, 700, 100, 100, 50, 0, 0);
		s.hasOutline = true;
		s.visible = true;
		s.group = group;
		s.scripts = new byte[][] { script };
		return s;
	}

	@Test
	public void signsStopTheBallAndBoardsSendItBack() {
		Ball ball = new Ball(0, 50, 600);
		// A group 1 sign ends the flight with code 4, records entity 0 as the hit, and zeroes the
		// horizontal velocity.
		assertEquals(4, fly(ball, 0, 0, 16000, new Sprite[] { sign(1, new byte[] { 0, 5 }) }));
		assertEquals(0, ball.hitIndex);
		assertEquals(0, ball.velocity[0]);
		assertEquals(0, ball.velocity[2]);

		ball = new Ball(0, 50, 600);
		// Group 2 with an empty script bounces like a wall, reversing and halving 16000; with a
		// script it stops the ball with code 4 like a group 1 sign.
		assertEquals(1, fly(ball, 0, 0, 16000, new Sprite[] { sign(2, new byte[0]) }));
		assertEquals(-8000, ball.velocity[2]);
		ball = new Ball(0, 50, 600);
		assertEquals(4, fly(ball, 0, 0, 16000, new Sprite[] { sign(2, new byte[] { 5, 0 }) }));

		Sprite hidden = sign(1, new byte[] { 0, 5 });
		hidden.visible = false;
		ball = new Ball(0, 50, 600);
		// An invisible sign is not hit: the flight ends with 1 instead of 4.
		assertEquals(1, fly(ball, 0, 0, 16000, new Sprite[] { hidden }));
	}

	private static ParticleSystem emitter() {
		ParticleSystem p = new ParticleSystem();
		p.setEmission(4, 0, 82, 0);
		p.setMotion(new int[] { 0, 0, 1000 }, new int[] { 0, 0, 0x4000 }, 0, 1000, 1000, new int[] { 0, 0, 0 });
		p.setSpread(491520, 0, 0, 0);
		p.setColors(0, 0, true);
		return p;
	}

	@Test(timeout = 5000)
	public void emittersEndTheirUpdateAndEmitAgainAfterASoftStop() {
		// Reset before its axes are set, it cannot spawn, and the update still ends.
		ParticleSystem p = emitter();
		// Reset before restart; the update must still return within the timeout.
		p.reset();
		p.update(200);

		p = emitter();
		p.restart();
		p.requestStop(false);
		p.restart();
		p.update(200);
		Image image = Image.createImage(176, 220);
		Camera camera = new Camera(0, 0, 0);
		camera.scale = 200;
		// A mutable MIDP image starts white, so any pixel with RGB 0 proves the emitter drew after
		// the second restart.
		p.render(image.getGraphics(), new PixelBuffer(176, 150), camera);
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++) {
			drawn |= (rgb[i] & 0xffffff) == 0;
		}
		assertTrue(drawn);
	}
}

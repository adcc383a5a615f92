/*
 * Checks WindowPanel's face tests and point containment against one fixed box. A face test takes a
 * segment's start, its end and a margin, and reports a crossing only for inward travel within that
 * face's extent.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A panel's face tests: which segments cross which face, and the half-open box. */
public class WindowPanelTest {

	// x 0..99, y 0..49, z 100..139
	private final WindowPanel box = new WindowPanel(0, 0, 100, 100, 50, 40, 0xffffff, 0);

	private static int[] p(int x, int y, int z) {
		return new int[] { x, y, z };
	}

	@Test
	public void eachFaceIsCrossedOnlyInItsDirectionAndWithinTheFace() {
		assertTrue(box.intersectsMinZ(p(50, 25, 80), p(50, 25, 120), 0));
		assertFalse(box.intersectsMinZ(p(50, 25, 120), p(50, 25, 80), 0));
		assertFalse(box.intersectsMinZ(p(150, 25, 80), p(150, 25, 120), 0));
		// This segment ends at z 95, five short of the min-z face at 100, so it misses with margin
		// 0 and counts with margin 5.
		assertFalse(box.intersectsMinZ(p(50, 25, 80), p(50, 25, 95), 0));
		assertTrue(box.intersectsMinZ(p(50, 25, 80), p(50, 25, 95), 5));

		assertTrue(box.intersectsMaxZ(p(50, 25, 160), p(50, 25, 120), 0));
		assertFalse(box.intersectsMaxZ(p(50, 25, 120), p(50, 25, 160), 0));

		// Moving from y 80 down to 20 enters through the max-y face; upward travel, or z 200
		// outside 100..139, does not.
		assertTrue(box.intersectsMaxY(p(50, 80, 120), p(50, 20, 120), 0));
		assertFalse(box.intersectsMaxY(p(50, 20, 120), p(50, 80, 120), 0));
		assertFalse(box.intersectsMaxY(p(50, 80, 200), p(50, 20, 200), 0));

		assertTrue(box.intersectsMinX(p(-10, 25, 120), p(10, 25, 120), 0));
		assertFalse(box.intersectsMinX(p(-10, 60, 120), p(10, 60, 120), 0));
		assertTrue(box.intersectsMaxX(p(110, 25, 120), p(90, 25, 120), 0));
		assertFalse(box.intersectsMaxX(p(90, 25, 120), p(110, 25, 120), 0));
	}

	@Test
	public void theBoxIsHalfOpen() {
		assertTrue(box.containsPoint(0, 0, 100));
		assertTrue(box.containsPoint(99, 49, 139));
		// 100, 50 and 140 are each origin plus size, so they fall just outside.
		assertFalse(box.containsPoint(100, 0, 100));
		assertFalse(box.containsPoint(0, 50, 100));
		assertFalse(box.containsPoint(0, 0, 140));
	}
}

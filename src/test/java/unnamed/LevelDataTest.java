/*
 * Checks the resource bundle reader and the loading of every hole, in an emulator started once for
 * the class. The first test asks loadBundle for named entries and checks that a found name fills
 * its slot while other slots are left as they were. The second reads each of the 29 holes' titles
 * and loads each hole through GameDriver.loadHole, then checks its titles, entities and par.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bundle reader on the shipped data, and every hole as the game loads it. */
public class LevelDataTest {

	@BeforeClass
	public static void startEmulator() {
		GameDriver.start();
	}

	@Test
	public void bundleReaderFillsOnlyTheNamedSlots() {
		Object[] out = new Object[4];
		Object kept = new Object();
		out[3] = kept;
		// ny9 lives in the first bundle, ny10 in the second; textures are type 2 entries.
		ResourceLoader.loadBundle("/levels0", new String[] { "ny9.lvl", "ny10.lvl", "ny1.lvl", "missing" }, out);
		assertTrue(out[0] instanceof byte[]);
		assertNull(out[1]);
		assertTrue(((byte[]) out[2]).length > 100);
		// A slot whose name is not in this bundle keeps whatever it held: ny10 lives in another
		// bundle, so slot 1 stays null, and "missing" leaves the object in slot 3.
		assertEquals(kept, out[3]);

		Object[] images = new Object[2];
		ResourceLoader.loadBundle("/textures0", new String[] { "enseigne_a_broken.png", "grass.png" }, images);
		assertEquals(48, ((Image) images[0]).getWidth());
		assertEquals(32, ((Image) images[1]).getHeight());

		// A type 2 entry as large as the bundle's stated maximum fits with its header in front.
		images = new Object[1];
		ResourceLoader.loadBundle("/fullEntry", new String[] { "grass.png" }, images);
		assertEquals(32, ((Image) images[0]).getHeight());
	}

	@Test
	public void everyHoleLoadsWithItsTitleSignsCupAndTextures() {
		Hashtable titles = new Hashtable();
		// Hole indices run from 0 to 28; the last assertion checks that the titles file ends
		// there.
		for (int hole = 0; hole < 29; hole++) {
			LevelController course = new LevelController();
			course.loadText("/levelTitles.txt", hole);
			assertNotNull(course.loadedText);
			// Hashtable.put returns the value already stored under the key, so a non-null result
			// means two holes share a title.
			assertNull("titles differ", titles.put(course.loadedText, course));
			course = GameDriver.loadHole(hole);

			int signs = 0;
			int cups = 0;
			int ballZ = course.ball.getPosition()[2];
			for (int i = 0; i < course.getEntityCount(); i++) {
				Sprite e = course.getEntity(i);
				assertNotNull(e.spriteName);
				assertNotNull(e.spriteName + " has a texture", e.buffer);
				// No entity may sit at the ball's starting depth.
				assertTrue(e.z != ballZ);
				// Group 1 counts as a sign and must carry a non-empty first script; group 3 is the
				// cup, which starts hidden.
				if (e.group == 1) {
					signs++;
					assertTrue(e.scripts.length > 0 && e.scripts[0].length > 0);
				} else if (e.group == 3) {
					cups++;
					assertTrue(!e.visible);
				}
			}
			assertTrue(signs >= 2);
			assertEquals(1, cups);
			assertTrue(course.par > 0);
		}
		// Line index 29 reads back null, so the titles file holds no line past the 29 read above.
		assertNull(MathUtil.readResourceLine("/levelTitles.txt", 29));
	}
}

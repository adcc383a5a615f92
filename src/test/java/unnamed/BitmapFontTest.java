/*
 * Loads BitmapFont tables from bytes or from the shipped resource and checks line height,
 * character and string widths, and that clipped drawing gives the caller's clip back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Glyph widths, spacing and the mapping of characters past the font's range. */
public class BitmapFontTest {

	@Test
	public void widthsSpacingAndMapping() throws IOException {
		// Height 10, space 4, spacing -1, 'A' to 'C', then two mapped characters: e-acute, '!'.
		// 'C' sits on row 1 (0x27); rows do not count towards widths.
		byte[] table = { 10, 4, -1, 'A', 'C', 2, (byte) 0xe9, '!', 5, 6, 0x27, 8, 3 };
		BitmapFont font = new BitmapFont("/none.png", "/none.dat");
		font.load(null, new DataInputStream(new ByteArrayInputStream(table)));

		assertEquals(10, font.lineHeight);
		assertEquals(4, font.charWidth('A'));
		assertEquals(6, font.charWidth('C'));
		assertEquals(4, font.charWidth(' '));
		assertEquals(7, font.charWidth('\u00e9'));
		assertEquals(2, font.charWidth('!'));
		// A character outside the range and not mapped measures 0.
		assertEquals(0, font.charWidth('Z'));
		// 19 is the sum of the four widths, 4 for A, 5 for B, 4 for space and 6 for C, so no extra
		// gap is added between characters.
		assertEquals(19, font.stringWidth("AB C"));
		// Only the two characters from index 1 are measured, A and B: 4 + 5; the x before them is
		// skipped.
		assertEquals(9, font.stringWidthRange("xAB", 1, 2));
	}

	@Test
	public void theShippedFontHasEveryPrintableCharacter() throws IOException {
		BitmapFont font = new BitmapFont("/none.png", "/none.dat");
		font.load(null, new DataInputStream(getClass().getResourceAsStream("/font.dat")));
		assertTrue(font.lineHeight >= 8);
		for (char c = 33; c < 127; c++) {
			assertTrue("width of " + c, font.charWidth(c) > 0);
		}
	}

	@Test
	public void clippedTextGivesTheClipBack() {
		GameDriver.start();
		BitmapFont font = new BitmapFont("/font.png", "/font.dat");
		Graphics g = Image.createImage(100, 40).getGraphics();
		// The clip set here must come back unchanged after drawTextClipped.
		g.setClip(5, 6, 70, 20);
		font.drawTextClipped(g, "AB", 10, 10, Graphics.TOP | Graphics.LEFT);
		assertEquals(5, g.getClipX());
		assertEquals(6, g.getClipY());
		assertEquals(70, g.getClipWidth());
		assertEquals(20, g.getClipHeight());
	}
}

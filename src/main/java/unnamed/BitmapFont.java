package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font loaded from an image holding rows of glyphs and a packed table: six header bytes,
 * the charset bytes, then one byte per glyph.
 */
public final class BitmapFont
{
	/** glyph widths */
	private byte[] glyphWidths;
	/** glyph x offsets (low 13 bits) and rows (high 3 bits) */
	private short[] glyphInfo;

	/** texture reference */
	private Image fontImage;

	/** first and last mapped glyphs */
	private int firstChar;
	private int lastChar;
	private int lastMapped;

	/** space width and spacing between glyphs */
	private int spaceWidth;
	private int letterSpacing;
	private String charset;

	/** font height */
	public int lineHeight;


	/**
	 * create font with given image and packed data filenames
	 */
	public BitmapFont(String texFilename, String packedFilename)
	{
		super();

		// Any failure leaves the font unloaded: image and tables stay null and lineHeight stays 0.
		try
		{
			// load image
			Image fontImg = Image.createImage(texFilename);

			// open data stream and read into fields
			InputStream in = getClass().getResourceAsStream(packedFilename);
			DataInputStream din = new DataInputStream(in);
			load(fontImg, din);
			din.close();
		}
		catch (Throwable t)
		{
			// squelch
		}
	}


	/**
	 * load font from an image and a data stream
	 */
	public final void load(Image fontImage, DataInputStream in) throws IOException
	{
		// read info through data stream
		lineHeight = in.readByte() & 0xFF;
		spaceWidth = in.readByte() & 0xFF;
		// The only signed header byte, so spacing may be negative.
		letterSpacing = in.readByte();
		firstChar = in.readByte() & 0xFF;
		lastChar = in.readByte() & 0xFF;
		int charCount = in.readByte() & 0xFF;

		// Mapped characters take codes after lastChar, one per charset entry: lastChar 126 with 3
		// entries gives 127 to 129.
		lastMapped = lastChar + charCount;

		// calculate glyph storage space
		int totalGlyphs = lastChar - firstChar + 1 + charCount;

		// read character mapping
		StringBuffer sb = new StringBuffer(charCount);
		for (int i = 0; i < charCount; i++)
		{
			byte b = in.readByte();
			sb.append((char) (b & 0xFF));
		}
		charset = sb.toString();

		// create arrays
		glyphWidths = new byte[totalGlyphs + 1];
		// One extra entry, because the loop writes glyphInfo[i + 1].
		glyphInfo = new short[totalGlyphs + 1];

		// read glyph definitions and compute offsets
		int prevXY = 0;
		for (int i = 0; i < lastChar - firstChar + 1 + charCount; i++)
		{
			int b = in.readByte() & 0xFF;

			// Glyph byte: top 3 bits row (0 to 7), low 5 bits width (0 to 31); the row lands in
			// bits 13 to 15. Example: 0x25 is row 1, width 5.
			int xy = (b & 0xe0) << 8;
			// A new row restarts x at 0; otherwise x continues from the previous glyph's end.
			if (xy != prevXY)
			{
				prevXY = xy;
				glyphInfo[i] = (short) xy;
			}

			int w = b & 0x1f;
			glyphWidths[i] = (byte) w;
			glyphInfo[i + 1] = (short) ((xy) | (glyphInfo[i] + w));
		}

		this.fontImage = fontImage;
	}


	/**
	 * draw a string with this font
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		// Only RIGHT, HCENTER and BOTTOM adjust the position; other anchors draw from the top
		// left.
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(text);
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(text) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= lineHeight;
		}

		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			// space
			if (c == 32)
			{
				x += spaceWidth;
				continue;
			}

			// perform mapping if out of range
			if (c < firstChar || c > lastChar)
			{
				c = mapChar(c);
			}

			// out of range
			if (c < firstChar || c > lastMapped)
			{
				continue;
			}

			// look up glyph
			int index = (c - firstChar);
			int xy = glyphInfo[index];
			int gx = xy & 0x1fff;
			int gy = (xy >> 13) & 0x07;
			int w = glyphWidths[index];

			// Leaves the clip set to the last glyph, so callers must restore it.
			g.setClip(x, y, w, lineHeight);
			g.drawImage(fontImage, x - gx, y - gy * lineHeight, Graphics.TOP | Graphics.LEFT);

			// move x position
			x += w + letterSpacing;
		}
	}


	/**
	 * draw a string with this font and clip to pre-set clip region
	 */
	public final void drawTextClipped(Graphics g, String text, int x, int y, int anchor)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(text);
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(text) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= lineHeight;
		}

		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			// space
			if (c == 32)
			{
				x += spaceWidth;
				continue;
			}

			// perform mapping if out of range
			if (c < firstChar || c > lastChar)
			{
				c = mapChar(c);
			}

			// out of range
			if (c < firstChar || c > lastMapped)
			{
				continue;
			}

			// look up glyph
			int index = (c - firstChar);
			int xy = glyphInfo[index];
			int gx = xy & 0x1fff;
			int gy = (xy >> 13) & 0x07;
			int w = glyphWidths[index];

			g.setClip(x, y, w, lineHeight);
			// Each glyph clip is intersected with the clip on entry, so text never draws outside
			// it.
			g.clipRect(cx, cy, cw, ch);
			g.drawImage(fontImage, x - gx, y - gy * lineHeight, Graphics.TOP | Graphics.LEFT);

			// move x position
			x += w + letterSpacing;
		}
		g.setClip(cx, cy, cw, ch);
	}


	/**
	 * return width of a char rendered with this font
	 */
	public final int charWidth(char c)
	{
		int w = 0;
		if (c == 32)
		{
			w = spaceWidth;
		}
		else
		{
			// perform mapping if out of range
			if (c < firstChar || c > lastChar)
			{
				c = mapChar(c);
			}

			// out of range
			if (c >= firstChar && c <= lastMapped)
			{
				// Width includes letterSpacing, so a string width counts spacing after its last
				// glyph. A space adds no spacing, and unknown characters add 0.
				w = glyphWidths[c - firstChar] + letterSpacing;
			}
		}

		return w;
	}


	/**
	 * return width of a string rendered with this font
	 */
	public final int stringWidth(String text)
	{
		return stringWidthRange(text, 0, text.length());
	}


	/**
	 * return width of a string rendered with this font over a given range
	 */
	public final int stringWidthRange(String text, int first, int length)
	{
		int w = 0;
		int pos = first;
		// first + length must lie within text.
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(pos++);
			w += charWidth(c);
		}

		return w;
	}


	/**
	 * map a character to standard range
	 */
	private final char mapChar(char c)
	{
		// find character in mapping
		int len = charset.length();
		// Linear search. The 0xFFFF returned when a character is absent exceeds any lastMapped (at
		// most 510), so callers skip it.
		for (int i = 0; i < len; i++)
		{
			if (c == charset.charAt(i))
			{
				return (char) (lastChar + i + 1);
			}
		}

		// not found
		return 0xFFFF;
	}
}

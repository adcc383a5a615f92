/*
 * read fills each sprite from a level record, and draw projects it through the camera on every
 * call. Upright sprites go to the software renderer as a scaled image or a flat fill, and tilted
 * ones as a textured quad, with the screen rectangle left in bounds. drawHighlight paints a glow
 * around the projected rectangle on a Graphics, and setAlpha derives the shade passed to the
 * renderer. Panel sprites also carry a WindowPanel, scripts and a broken image that restoreBroken
 * can swap in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A world-space rectangle at (x, y, z), width wide and height tall. It can be drawn upright or
 * tilted by angle, textured from buffer or as a flat fill.
 */
public final class Sprite {

	public int x;

	public int y;

	public int z;

	public int width;

	public int height;

	public int angle;

	public boolean mirrored;

	public int color = 16777215;

	public int shade = 67240192;

	public PixelBuffer buffer;

	/**
	 * Screen x, y, width and height written by each draw.
	 */
	public int bounds[] = new int[4];

	public byte waypoint;

	public byte scripts[][];

	public boolean visible;

	public boolean hasOutline;

	public boolean animating;

	public byte layer;

	public int turnAngle;

	public int group;

	public int soundId = -1;

	public WindowPanel panel;

	public String spriteName;

	/**
	 * Looked up only for panel sprites, as spriteName + "_broken".
	 */
	private PixelBuffer brokenBuffer;

	public Sprite(int x, int y, int z, int width, int height, PixelBuffer buffer) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.buffer = buffer;
	}

	public Sprite() {
	}

	/**
	 * Record layout: five shorts, a sprite-name index byte (-1 means no image), three RGB bytes,
	 * then the panel block when hasPanel. Only IOException yields false.
	 */
	public final boolean read(DataInputStream stream, boolean hasPanel, String spriteNames[]) {
		try {
			x = stream.readShort();
			y = stream.readShort();
			z = stream.readShort();
			width = stream.readShort();
			height = stream.readShort();
			byte spriteIndex;
			if ((spriteIndex = stream.readByte()) != -1) {
				spriteName = spriteNames[spriteIndex];
				buffer = MathUtil.getCachedSprite(spriteName);
			}
			// Three bytes masked to 0-255 and packed red, green, blue: bytes -1, 0, 0 give
			// 16711680.
			color = ((stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255);
			if (hasPanel) {
				panel = new WindowPanel();
				byte panelFlags;
				// Bit 1 means explicit panel bounds follow. Otherwise they come from the sprite,
				// with depth half the smaller side: width 40, height 30 gives 15.
				if (((panelFlags = stream.readByte()) & 1) != 0) {
					panel.readBounds(stream);
				} else {
					panel.left = x;
					panel.top = y;
					panel.base = z;
					panel.width = width;
					panel.height = height;
					panel.depth = Math.min(width, height) / 2;
				}
				mirrored = (panelFlags & 2) != 0;
				// The byte is scaled by 32: 4 gives 128 and -1 gives -32.
				turnAngle = stream.readByte() << 5;
				waypoint = stream.readByte();
				visible = stream.readByte() != 0;
				group = stream.readByte();
				layer = stream.readByte();
				// Each script is a length byte followed by that many bytes.
				byte scriptCount = stream.readByte();
				scripts = new byte[scriptCount][];
				for (int i = 0; i < scriptCount; i++) {
					byte scriptLength = stream.readByte();
					scripts[i] = new byte[scriptLength];
					stream.readFully(scripts[i]);
				}
				// Only panel sprites get an outline and a broken variant. Plain sprites are always
				// marked visible.
				hasOutline = true;
				brokenBuffer = MathUtil.getCachedSprite(spriteName + "_broken");
			} else {
				visible = true;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The current buffer is replaced, not kept.
	 */
	public final boolean restoreBroken() {
		if (brokenBuffer != null) {
			buffer = brokenBuffer;
			return true;
		}
		return false;
	}

	public final boolean hasPanel() {
		return panel != null;
	}

	public final void draw(PixelBuffer frame, Camera camera, boolean useGradient) {
		// Projects the top-left corner (y + height) and the bottom-right corner; bounds hold the
		// resulting screen rectangle.
		int projected[] = camera.project(x, y + height, z);
		int leftScreen = projected[0];
		int bottomScreen = projected[1];
		int depth = projected[2];
		projected = camera.project(x + width, y, z);
		int spriteWidth = projected[0] - leftScreen;
		int spriteHeight = projected[1] - bottomScreen;
		bounds[0] = leftScreen;
		bounds[1] = bottomScreen;
		bounds[2] = spriteWidth;
		bounds[3] = spriteHeight;
		if (angle != 0) {
			// Sine and cosine are shifted right by 14, so they act as fractions of 16384; the
			// tilted top edge moves to (y + offsetY, z + offsetZ).
			int offsetY = height * MathUtil.sin(angle << 9) >> 14;
			int offsetZ = height * MathUtil.cos(angle << 9) >> 14;
			projected = camera.project(x, y + offsetY, z + offsetZ);
			int nearLeft = projected[0];
			int nearTop = projected[1];
			int nearDepth = projected[2];
			projected = camera.project(x + width, y + offsetY, z + offsetZ);
			int farRight = projected[0];
			// Bounds widen to cover both the base edge and the tilted edge, plus one pixel in each
			// size.
			int maxX = Math.max(leftScreen + spriteWidth, farRight);
			bounds[0] = Math.min(leftScreen, nearLeft);
			bounds[1] = nearTop;
			bounds[2] = maxX - bounds[0] + 1;
			bounds[3] = bottomScreen + spriteHeight - bounds[1] + 1;
			SoftRenderer.drawTexturedQuad(
					frame,
					z + offsetZ - camera.posZ,
					z - camera.posZ,
					nearTop,
					nearLeft,
					farRight,
					nearDepth,
					bottomScreen + spriteHeight,
					leftScreen,
					leftScreen + spriteWidth,
					depth,
					buffer,
					-1593900801,
					shade,
					0,
					16384,
					0,
					16384,
					buffer == null ? SoftRenderer.MODE_FLAT : SoftRenderer.MODE_GOURAUD,
					useGradient);
			return;
		}
		// Upright sprites skip the quad path.
		if (buffer != null) {
			SoftRenderer.drawScaledSprite(frame, buffer, leftScreen, bottomScreen, depth, spriteWidth, spriteHeight,
					mirrored, shade);
		} else {
			SoftRenderer.fillClippedRect(frame, leftScreen, bottomScreen, depth, spriteWidth, spriteHeight, -1593900801);
		}
	}

	public final void drawHighlight(Graphics g, Camera cam, int intensity) {
		int projected[] = cam.project(x, y + height, z);
		int screenX = projected[0];
		int screenY = projected[1];
		projected = cam.project(x + width, y, z);
		int screenWidth = projected[0] - screenX;
		int screenHeight = projected[1] - screenY;
		// Intensity 0 to 255 gives padding 0 to 10 and alpha (10 + padding) >> 1 from 5 to 10; the
		// box is also moved down 27 pixels.
		int padding = 10 * intensity / 255;
		int alpha = 10 + padding >> 1;
		int drawX = screenX - (padding - 0);
		int drawY = screenY - (padding - 27);
		int drawW = screenWidth + (padding << 1);
		int drawH = screenHeight + (padding << 1);
		// The clip reaches one pixel before the box and two past it.
		g.setClip(drawX - 1, drawY - 1, drawW + 3, drawH + 3);
		// The colour's low byte is ((255 - intensity) << 1) & 255 over 16776960: intensity 200
		// gives 110.
		GameScreen.drawGlowBox(
				g,
				drawX,
				drawY,
				drawW,
				drawH,
				alpha,
				255 - intensity << 1 & 255 | 16776960);
	}

	/**
	 * Each channel of the modulated colour gets 1 added and its own left shift before the parts
	 * are ORed: a modulated colour of 0 gives 4 | 2 | 1 = 7.
	 */
	public final void setAlpha(int alpha) {
		int c = SoftRenderer.modulateColor(color, alpha);
		shade = ((c & 16711680) + 1 << 2 | (c & 65280) + 1 << 1 | (c & 255) + 1);
	}

	public final void setPosition(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}

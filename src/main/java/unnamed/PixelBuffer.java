/*
 * Holds an image as a row-major array of RGB ints, with pixel (x, y) at y * width + x, plus a clip
 * rectangle. The three constructors differ only in where the size and pixels come from.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PixelBuffer {

	public int width;

	public int height;

	public int pixels[];

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public PixelBuffer(int w, int h) {
		width = w;
		height = h;
		setClip(0, 0, width, height);
		pixels = new int[width * height];
	}

	public PixelBuffer(Image image) {
		width = image.getWidth();
		height = image.getHeight();
		setClip(0, 0, width, height);
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
	}

	public PixelBuffer(String filename) throws IOException {
		Image image = Image.createImage(filename);
		width = image.getWidth();
		height = image.getHeight();
		setClip(0, 0, width, height);
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		System.gc();
	}

	/**
	 * The origin is clamped against width - 1 and height - 1 and the far edge against width and
	 * height; each clip size is the clamped far edge minus the clamped origin.
	 */
	public final void setClip(int x, int y, int w, int h) {
		clipX = MathUtil.clamp(x, 0, width - 1);
		clipY = MathUtil.clamp(y, 0, height - 1);
		clipWidth = (MathUtil.clamp(x + w, 0, width) - clipX);
		clipHeight = (MathUtil.clamp(y + h, 0, height) - clipY);
	}
}

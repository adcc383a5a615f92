/*
 * Checks SoftRenderer's textured quad and polygon fill on small pixel buffers, and the depth
 * Camera.project gives a point behind the camera.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The software renderer's textured columns and filled polygons, and the camera's depth. */
public class RendererTest {

	@Test
	public void aQuadWithoutPerspectiveChangeSpreadsItsTextureAcrossTheColumns() {
		PixelBuffer texture = new PixelBuffer(4, 1);
		for (int i = 0; i < 4; i++) {
			texture.pixels[i] = 0x102030 * (i + 1);
		}
		PixelBuffer view = new PixelBuffer(8, 4);
		// Packs 256 into three 9-bit fields; the expected pixels pass this same value through
		// modulateColor.
		int unchanged = 256 | 256 << 9 | 256 << 18;
		SoftRenderer.drawTexturedQuad(view, 100, 100, 0, 0, 3, 0x7f000000, 7, 0, 3, 0x7f000000, texture, 0, unchanged,
				0, 16383, 0, 16384, SoftRenderer.MODE_NONE, true);
		// The first and last columns take texels 0 and 3, each with the quad's alpha byte set in
		// the top 8 bits.
		assertEquals(0x7f000000 | SoftRenderer.modulateColor(texture.pixels[0], unchanged), view.pixels[0]);
		assertEquals(0x7f000000 | SoftRenderer.modulateColor(texture.pixels[3], unchanged), view.pixels[7]);
	}

	@Test
	public void aPolygonsHorizontalEdgeKeepsItsDepth() {
		// Sets up SoftRenderer's static buffers before the fill.
		SoftRenderer.allocateBuffers();
		PixelBuffer view = new PixelBuffer(16, 16);
		int[][] square = { { 2, 2, 0x80000000 }, { 10, 2, 0x80000000 }, { 10, 8, 0x80000000 }, { 2, 8, 0x80000000 } };
		SoftRenderer.fillPolygon(view, square, 0xff00ff00);
		assertEquals(0x80, view.pixels[5 * 16 + 5] >>> 24);
		// The top row starts on the top edge's own end.
		assertEquals(0x80, view.pixels[2 * 16 + 2] >>> 24);
	}

	@Test
	public void pointsFarBehindTheCameraGetTheFarthestDepth() {
		Camera camera = new Camera(0, 0, 1000);
		camera.scale = 200;
		// z = 520 lies 480 behind the camera at 1000; its projected depth is 0x01000000.
		assertEquals(0x01000000, camera.project(0, 0, 1000 - 480)[2]);
	}
}

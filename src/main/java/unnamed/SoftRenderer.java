/*
 * Software rasteriser that draws into PixelBuffer int arrays, where the low 24 bits of a pixel
 * hold colour and the top byte holds a level; most writes happen only where the new level is
 * greater than the stored one. Sprites, rectangles, polygons, lines and textured trapezoids are
 * clipped against the buffer's clip rectangle and broken into row or column spans, handled by the
 * span and line methods; drawBitmap copies a finished buffer to a Graphics. Clipping results pass
 * between methods through static fields (clipToBounds fills the clip fields, clipLine the start
 * and end fields), so callers read them before the next clipping call. allocateBuffers must run
 * before fillPolygon. Colours are scaled per channel by modulateColor with a packed tint in which
 * 256 leaves a channel unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All methods are static and share the static scratch fields below.
 */
public final class SoftRenderer {
   /**
    * Mode selectors compared by drawTexturedQuadRows and, for MODE_FLAT, by drawTexturedQuad; they
    * are assigned in the static initializer, so they are not compile-time constants.
    */
   public static int MODE_NONE;
   public static int MODE_FLAT;
   public static int MODE_GOURAUD;
   public static int MODE_TEXTURED;
   private static int shadeShift;
   /**
    * Per-row scratch tables for fillPolygon, indexed by destination row and sized 150 by
    * allocateBuffers: the X of each row's first and second edge crossing, and the level stored
    * with each crossing in the top byte.
    */
   private static int[] leftEdgeX;
   private static int[] leftEdgeShade;
   private static int[] rightEdgeX;
   private static int[] rightEdgeShade;
   /**
    * Clipped segment written by clipLine and read by drawGradientLine; the alpha fields hold
    * levels in the top byte with the lower bits cleared.
    */
   private static int startX;
   private static int startY;
   private static int startAlpha;
   private static int endX;
   private static int endY;
   private static int endAlpha;
   /**
    * Output of clipToBounds: the visible rectangle (clipX, clipY, clipWidth, clipHeight), the
    * destination pixels cut off at the left and top (srcOffsetX, srcOffsetY), and pixelIndex, the
    * array index of the rectangle's top-left pixel. Callers read these right after the call.
    */
   private static int clipWidth;
   private static int clipHeight;
   private static int srcOffsetX;
   private static int srcOffsetY;
   private static int spriteWidth;
   private static int clipX;
   private static int clipY;
   private static int stride;
   private static int pixelIndex;

   static {
      new PixelBuffer(1, 1);
      MODE_NONE = 0;
      MODE_FLAT = 1;
      MODE_GOURAUD = 2;
      MODE_TEXTURED = 3;
      // shadeShift 3 sets darkenSpan's depth tolerance to one eighth of the stored level.
      shadeShift = 3;
   }

   /**
    * Must run before fillPolygon. addEdgeToScanTable clamps its rows to this length of 150.
    */
   public static final void allocateBuffers() {
      leftEdgeX = new int[150];
      leftEdgeShade = new int[150];
      rightEdgeX = new int[150];
      rightEdgeShade = new int[150];
   }

   /**
    * Stretches src to dstWidth by dstHeight at (x, y), sampling the nearest texel with 14-bit
    * fixed-point steps. packedOut is ORed into every written pixel, and its top byte is the level
    * tested against each destination pixel. flipped mirrors the image horizontally, and tint
    * scales the result through modulateColor.
    */
   public static final void drawScaledSprite(PixelBuffer dst, PixelBuffer src, int x, int y, int packedOut, int dstWidth, int dstHeight, boolean flipped, int tint) {
      if (clipToBounds(dst, x, y, dstWidth, dstHeight)) {
         int srcW = src.width;
         int srcH = src.height;
         int[] dstData = dst.pixels;
         int[] srcData = src.pixels;
         // Source pixels per destination pixel, scaled by 2^14: srcW 32 drawn at dstWidth 64 gives
         // (32<<14)/64 = 8192, which is half a texel per pixel.
         int srcStepX = (srcW << 14) / dstWidth;
         int srcStepY = (srcH << 14) / dstHeight;
         // clipToBounds left the number of destination rows and columns cut off at the top and
         // left. These lines turn them into source positions in the same fixed point, so a clipped
         // sprite starts part way into the image. Example: 10 rows cut, srcH 32, dstHeight 64
         // gives (10<<14)*32/64 = 81920, which is source row 5.
         srcOffsetY = (srcOffsetY << 14) * srcH / dstHeight;
         srcOffsetX = (srcOffsetX << 14) * srcW / dstWidth;
         if (flipped) {
            // Mirrored sampling starts at the right end and walks left. The -1 makes the first
            // sample land on index srcW-1 rather than srcW.
            srcOffsetX = (srcW << 14) - srcOffsetX - 1;
            srcStepX = -srcStepX;
         }

         // Level in packedOut's top byte; only destination pixels with a lower stored level are
         // touched.
         int alpha = packedOut >>> 24;
         // 67240192 is the neutral tint: factor 256 on every channel
         boolean tinted = tint != 67240192;
         // Pixels to skip from the end of one clipped row to the start of the next. pixelIndex was
         // already positioned by clipToBounds.
         int dstStride = dst.width - clipWidth;
         int sx = srcOffsetX;
         int sy = srcOffsetY;

         for (int dy = 0; dy < clipHeight; ++dy) {
            int srcRow = (sy >> 14) * srcW;

            for (int dx = 0; dx < clipWidth; ++dx) {
               int dstPix = dstData[pixelIndex];
               if (alpha > dstPix >>> 24) {
                  int srcPix = srcData[(sx >> 14) + srcRow];
                  int srcAlpha = srcPix >>> 24;
                  if (srcAlpha != 0) {
                     int result;
                     int invAlpha;
                     // Fully opaque texels are copied and texels with alpha 0 leave the
                     // destination unchanged. Partial ones are blended: the 0xFF00FF lanes and the
                     // 0xFF00 lane are each multiplied by srcAlpha and by 256 - srcAlpha, summed
                     // and shifted down by 8.
                     if (srcAlpha == 255) {
                        result = srcPix & 16777215;
                     } else {
                        invAlpha = 256 - srcAlpha;
                        result = ((srcPix & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (srcPix & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8;
                     }

                     if (tinted) {
                        dstData[pixelIndex] = packedOut | modulateColor(result, tint);
                     } else {
                        dstData[pixelIndex] = packedOut | result;
                     }
                  }
               }

               sx += srcStepX;
               ++pixelIndex;
            }

            pixelIndex += dstStride;
            // Each row restarts at the same source column and moves one step down the source.
            sx = srcOffsetX;
            sy += srcStepY;
         }

      }
   }

   /**
    * Draws one textured row from xStart to xEnd inclusive at row y. u0 and u1 are texture
    * coordinates in which 16384 spans the texture width once, and they are interpolated linearly
    * across the span; the low 14 bits of v select the texture row. Texels are tinted and written
    * with depth ORed in, so callers pass depth with only its top byte set.
    */
   public static final void drawRowSpan(PixelBuffer dst, PixelBuffer src, int xStart, int xEnd, int y, int depth, int u0, int u1, int v, int tint) {
      int srcWidth = src.width;
      int srcHeight = src.height;
      int uPeriod = srcWidth << 14;
      int dstStride = dst.width;
      int spanLen = xEnd - xStart + 1;
      int uRange = (u1 - u0) * srcWidth;
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      // Nothing is drawn if the span misses the clip rectangle. A spanLen of zero (xEnd one less
      // than xStart) is rejected here because it is the divisor below.
      if (xEnd >= clipLeft && xStart <= clipRight && y >= clipTop && y <= clipBottom && spanLen != 0) {
         int drawStart = xStart < clipLeft ? clipLeft : xStart;
         int drawEnd = xEnd > clipRight ? clipRight : xEnd;
         // When clipping moves the start to the right, u advances by the same fraction of the
         // span, so the texture does not slide.
         int u = u0 + (u1 - u0) * (drawStart - xStart) / spanLen;
         int[] srcData = src.pixels;
         // Step in texels scaled by 2^14. Example: srcWidth 64, u0 0, u1 16384 and a 128-pixel
         // span give (16384*64)/128 = 8192, half a texel per pixel.
         int texStep = uRange / spanLen;
         // Only the fractional repeat of u is kept, so coordinates outside 0..16383 wrap around
         // the texture.
         int uPos = (u & 16383) * srcWidth;
         int vRow = (v & 16383) * srcHeight >> 14;
         int vIdx = vRow * srcWidth;
         int[] dstData = dst.pixels;
         int dstIdx = drawStart + y * dstStride;
         int alpha = depth >>> 24;

         for (int px = drawStart; px <= drawEnd; ++px) {
            if (alpha > dstData[dstIdx] >>> 24) {
               dstData[dstIdx] = modulateColor(srcData[(uPos >> 14) + vIdx], tint) | depth;
            }

            ++dstIdx;
            uPos += texStep;
            // Brings the sample back into the texture row when u runs past its width; a single
            // subtraction is enough while texStep is below the period.
            if (uPos >= uPeriod) {
               uPos -= uPeriod;
            }
         }

      }
   }

   /**
    * Maps the full texture width once across xStart..xEnd, with no u range, and alpha-blends each
    * texel over the destination before tinting the blended colour. Only pixels whose stored level
    * is below depth's top byte change, and texels with alpha 0 are skipped.
    */
   public static final void drawBlendedSpan(PixelBuffer dst, PixelBuffer src, int xStart, int xEnd, int y, int depth, int v, int tint) {
      int dstStride = dst.width;
      int spanLen = xEnd - xStart + 1;
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      if (xEnd >= clipLeft && xStart <= clipRight && y >= clipTop && y <= clipBottom && spanLen != 0) {
         int drawStart = xStart < clipLeft ? clipLeft : xStart;
         int drawEnd = xEnd > clipRight ? clipRight : xEnd;
         int skipped = drawStart - xStart;
         int[] srcData = src.pixels;
         int srcWidth = src.width;
         int srcHeight = src.height;
         int uStep = (srcWidth << 14) / spanLen;
         // Starting u after left clipping is the skipped fraction of the span times the texture
         // width. Example: 16 of 64 pixels skipped with srcWidth 32 gives (16<<14)/64 = 4096,
         // times 32 = 131072, which is texel 8.
         int u = ((skipped << 14) / spanLen & 16383) * srcWidth;
         int vRow = (v & 16383) * srcHeight >> 14;
         int vIdx = vRow * srcWidth;
         int[] dstData = dst.pixels;
         int dstIdx = drawStart + y * dstStride;
         int alpha = depth >>> 24;

         for (int px = drawStart; px <= drawEnd; ++px) {
            int dstPix = dstData[dstIdx];
            if (alpha > dstPix >>> 24) {
               int srcPix = srcData[(u >> 14) + vIdx];
               int srcAlpha = srcPix >>> 24;
               if (srcAlpha != 0) {
                  int invAlpha = 256 - srcAlpha;
                  int result = ((srcPix & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (srcPix & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8;
                  dstData[dstIdx] = depth | modulateColor(result, tint);
               }
            }

            ++dstIdx;
            u += uStep;
         }

      }
   }

   /**
    * Darkens existing pixels, using the texture's alpha as a mask and leaving their stored level
    * as it is. The texture width is stretched across the span as in drawBlendedSpan. depth arrives
    * halved from drawTexturedQuadRows, so depth >>> 23 restores its top byte; unless ignoreDepth
    * is set, a pixel changes only when that level is within the tolerance of its stored one.
    */
   public static final void darkenSpan(PixelBuffer dst, PixelBuffer src, int xStart, int xEnd, int y, int depth, int v, int strength, boolean ignoreDepth) {
      int dstStride = dst.width;
      int spanLen = xEnd - xStart + 1;
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      if (xEnd >= clipLeft && xStart <= clipRight && y >= clipTop && y <= clipBottom && spanLen != 0) {
         int drawStart = xStart < clipLeft ? clipLeft : xStart;
         int drawEnd = xEnd > clipRight ? clipRight : xEnd;
         int skipped = drawStart - xStart;
         int[] srcData = src.pixels;
         int srcWidth = src.width;
         int srcHeight = src.height;
         int uStep = (srcWidth << 14) / spanLen;
         int u = ((skipped << 14) / spanLen & 16383) * srcWidth;
         int vRow = (v & 16383) * srcHeight >> 14;
         int vIdx = vRow * srcWidth;
         int[] dstData = dst.pixels;
         int dstIdx = drawStart + y * dstStride;
         int depthLevel = depth >>> 23;

         for (int px = drawStart; px <= drawEnd; ++px) {
            int dstPix = dstData[dstIdx];
            int dstDepth = dstPix >>> 24;
            // Example: a stored level of 160 gives a tolerance of 160 >> 3 = 20, so span levels
            // 141..179 darken it. A stored level below 8 gives a tolerance of 0 and is never
            // darkened unless ignoreDepth is set.
            int threshold = dstDepth >> shadeShift;
            int keep;
            // darkens only pixels whose stored depth is close to the span's depth
            if ((ignoreDepth || Math.abs(depthLevel - dstDepth) < threshold) && (keep = 256 - ((srcData[(u >> 14) + vIdx] >>> 24) * (strength + 1) >> 8)) < 256) {
               // keep is the brightness left out of 256: a texel alpha of 255 with strength 127
               // gives 256 - (255*128 >> 8) = 129, about half. Alpha 0 gives 256, which the test
               // rejects, so fully transparent mask texels never write.
               dstData[dstIdx] = dstPix & -16777216 | ((dstPix & 16711935) * keep & -16711936 | (dstPix & 0xff00) * keep & 16711680) >>> 8;
            }

            ++dstIdx;
            u += uStep;
         }

      }
   }

   /**
    * Vertical counterpart of drawRowSpan: fills column x from yStart to yEnd inclusive, with u
    * choosing the texture column and v interpolated from v0 to v1 down the span, wrapping at the
    * texture height. The level test is the same, and depth is again expected to have only its top
    * byte set.
    */
   public static final void drawColumnSpan(PixelBuffer dst, PixelBuffer src, int x, int yStart, int yEnd, int depth, int u, int v0, int v1, int tint) {
      int srcWidth = src.width;
      int srcHeight = src.height;
      int vPeriod = srcHeight << 14;
      int dstStride = dst.width;
      int spanLen = yEnd - yStart + 1;
      int vRange = (v1 - v0) * srcHeight;
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      if (x >= clipLeft && x <= clipRight && yEnd >= clipTop && yStart <= clipBottom && spanLen != 0) {
         int drawStart = yStart < clipTop ? clipTop : yStart;
         int drawEnd = yEnd > clipBottom ? clipBottom : yEnd;
         // Rows skipped at the top advance v in proportion, as in drawRowSpan.
         int v = v0 + (v1 - v0) * (drawStart - yStart) / spanLen;
         int[] srcData = src.pixels;
         int texStep = vRange / spanLen;
         int column = (u & 16383) * srcWidth >> 14;
         int vPos = (v & 16383) * srcHeight;
         int[] dstData = dst.pixels;
         int dstIdx = x + drawStart * dstStride;
         int alpha = depth >>> 24;

         for (int py = drawStart; py <= drawEnd; ++py) {
            if (alpha > dstData[dstIdx] >>> 24) {
               dstData[dstIdx] = modulateColor(srcData[column + (vPos >> 14) * srcWidth], tint) | depth;
            }

            dstIdx += dstStride;
            vPos += texStep;
            if (vPos >= vPeriod) {
               vPos -= vPeriod;
            }
         }

      }
   }

   /**
    * Writes one pixel if it lies inside the clip rectangle and alpha's top byte is above the
    * stored level. color's top byte is its opacity: 0xFF copies the RGB and anything else blends
    * it. In both cases the level from alpha replaces the stored one, so even an opacity of 0
    * raises the level while leaving the RGB unchanged.
    */
   public static final void fillPixel(PixelBuffer dst, int x, int y, int alpha, int color) {
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      if (x >= clipLeft && x <= clipRight && y >= clipTop && y <= clipBottom) {
         int[] data = dst.pixels;
         int idx = x + dst.width * y;
         int srcAlpha = color & -16777216;
         int level = alpha >>> 24;
         if (srcAlpha == -16777216) {
            if (level > data[idx] >>> 24) {
               data[idx] = alpha | color & 16777215;
            }
         } else {
            srcAlpha >>>= 24;
            int invAlpha = 256 - srcAlpha;
            int dstPix = data[idx];
            if (level > dstPix >>> 24) {
               data[idx] = alpha | ((color & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (color & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8;
            }
         }

      }
   }

   /**
    * Fills the clipped rectangle row by row through drawHorizontalLine with the constant level
    * from depth; color's top byte is the opacity.
    */
   public static final void fillClippedRect(PixelBuffer dst, int x, int y, int depth, int w, int h, int color) {
      if (clipToBounds(dst, x, y, w, h)) {
         // right is inclusive and bottom exclusive, both taken from the visible rectangle
         // clipToBounds just stored.
         int right = clipX + clipWidth - 1;
         int bottom = clipY + clipHeight;

         for (int row = clipY; row < bottom; ++row) {
            drawHorizontalLine(dst, clipX, right, row, depth, depth, color);
         }

      }
   }

   /**
    * Vertical gradient from color0 on row y toward color1 over h rows, with each channel, the top
    * byte included, stepped linearly. With overwrite the packed ARGB is stored directly, so its
    * top byte becomes the stored level and no level test is made. Otherwise each row goes through
    * drawHorizontalLine, with depth as the level and the gradient's top byte as opacity.
    */
   public static final void fillGradientRect(PixelBuffer dst, int x, int y, int depth, int w, int h, int color0, int color1, boolean overwrite) {
      if (clipToBounds(dst, x, y, w, h)) {
         // each channel is moved to bits 16..23 so it can be interpolated in fixed point
         int a0 = color0 >>> 8 & 16711680;
         int r0 = color0 >>> 0 & 16711680;
         int g0 = color0 << 8 & 16711680;
         int b0 = color0 << 16 & 16711680;
         int a1 = color1 >>> 8 & 16711680;
         int r1 = color1 >>> 0 & 16711680;
         int g1 = color1 << 8 & 16711680;
         int b1 = color1 << 16 & 16711680;
         // Per-row steps with 16 fractional bits; clipToBounds has already rejected h of 0 or
         // less. Example: a channel going from 0 to 255 over h 100 steps by (255<<16)/100 = 167116
         // per row, about 2.55 levels.
         int aStep = (a1 - a0) / h;
         int rStep = (r1 - r0) / h;
         int gStep = (g1 - g0) / h;
         int bStep = (b1 - b0) / h;
         // Rows cut off at the top still count toward the gradient, so a partly visible rectangle
         // shows the matching part of it.
         int skipped = clipY - y;
         int a = a0 + aStep * skipped;
         int r = r0 + rStep * skipped;
         int g = g0 + gStep * skipped;
         int b = b0 + bStep * skipped;
         int[] data = dst.pixels;
         int rowSkip = dst.width - clipWidth;

         for (int row = 0; row < clipHeight; ++row) {
            // Reassembles ARGB from the integer parts of the four accumulators.
            int packed = (a & 16711680) << 8 | r & 16711680 | (g & 16711680) >> 8 | (b & 16711680) >> 16;
            if (overwrite) {
               for (int col = 0; col < clipWidth; ++col) {
                  data[pixelIndex++] = packed;
               }

               pixelIndex += rowSkip;
            } else {
               drawHorizontalLine(dst, clipX, clipX + clipWidth - 1, clipY + row, depth, depth, packed);
            }

            a += aStep;
            r += rStep;
            g += gStep;
            b += bStep;
         }

      }
   }

   /**
    * Fills a polygon given as [x, y, level] vertices. It finds the bounding box, records every
    * edge (the closing one included) in the per-row crossing tables, then draws each row with
    * drawGradientLine, so the level is interpolated between the row's two crossings. color's top
    * byte is the opacity.
    */
   public static final void fillPolygon(PixelBuffer dst, int[][] verts, int color) {
      // Bounds start inverted, with max just left of the clip origin and min at the clip origin
      // plus the full buffer size, so vertices inside the buffer replace them.
      int maxX = dst.clipX - 1;
      int minX = maxX + dst.width + 1;
      int maxY = dst.clipY - 1;
      int minY = maxY + dst.height + 1;
      int n = verts.length;
      int depth0 = 0;
      int depth1 = 0;

      // depth0 and depth1 take the level of whichever vertex last lowered a minimum or raised a
      // maximum.
      for (int i = 0; i < n; ++i) {
         int[] vert = verts[i];
         int vx = vert[0];
         int vy = vert[1];
         int vDepth = vert[2];
         if (vx < minX) {
            depth0 = vDepth;
            minX = vx;
         }

         if (vx > maxX) {
            depth1 = vDepth;
            maxX = vx;
         }

         if (vy < minY) {
            depth0 = vDepth;
            minY = vy;
         }

         if (vy > maxY) {
            depth1 = vDepth;
            maxY = vy;
         }
      }

      // The box height maxY - minY leaves row maxY out. This matches addEdgeToScanTable, which
      // covers every row of an edge except its last.
      if (clipToBounds(dst, minX, minY, maxX - minX, maxY - minY)) {
         if (clipWidth == 0 || clipHeight == 0) {
            drawGradientLine(dst, minX, minY, depth0, maxX, maxY, depth1, color);
         }

         int lastRow = clipY + clipHeight - 1;

         // Marks the rows about to be drawn as empty, so the first crossing on each row goes to
         // the left slot.
         for (int row = clipY; row <= lastRow; ++row) {
            leftEdgeX[row] = Integer.MIN_VALUE;
            rightEdgeX[row] = Integer.MIN_VALUE;
         }

         int prev = 0;

         for (int i = 1; i < n; ++i) {
            addEdgeToScanTable(verts[prev], verts[i]);
            ++prev;
         }

         // Closing edge from the last vertex back to the first.
         addEdgeToScanTable(verts[n - 1], verts[0]);

         // The two crossings may be in either order, because the horizontal drawer swaps reversed
         // ends.
         for (int row = clipY; row <= lastRow; ++row) {
            drawGradientLine(dst, leftEdgeX[row], row, leftEdgeShade[row], rightEdgeX[row], row, rightEdgeShade[row], color);
         }

      }
   }

   /**
    * Draws a line from (x0, y0) to (x1, y1), blending packedColor by its own top byte as opacity,
    * with the level interpolated from depth0's top byte to depth1's. After clipLine, purely
    * vertical and horizontal segments go to their own drawers and every other slope uses the
    * Bresenham walk below.
    */
   public static final void drawGradientLine(PixelBuffer dst, int x0, int y0, int depth0, int x1, int y1, int depth1, int packedColor) {
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      if (clipLine(x0, y0, depth0, x1, y1, depth1, clipLeft, clipTop, clipLeft + dst.clipWidth - 1, clipTop + dst.clipHeight - 1)) {
         if (startX == endX) {
            drawVerticalLine(dst, startX, startY, endY, startAlpha, endAlpha, packedColor);
         } else if (startY == endY) {
            drawHorizontalLine(dst, startX, endX, startY, startAlpha, endAlpha, packedColor);
         } else {
            int srcAlpha = (packedColor & -16777216) >>> 24;
            int invAlpha = 256 - srcAlpha;
            // Levels are halved so they stay non-negative in signed arithmetic. The level is read
            // back with >> 23, and the first write restores the full value with << 1.
            startAlpha >>>= 1;
            endAlpha >>>= 1;
            int aRange = endAlpha - startAlpha;
            int dy = endY - startY;
            int dx = endX - startX;
            int rowStride = dst.width;
            int stepX = 1;
            int stepY = rowStride;
            if (dy < 0) {
               dy = -dy;
               stepY = -rowStride;
            }

            if (dx < 0) {
               dx = -dx;
               stepX = -1;
            }

            // Both y values become row offsets, so addr is x plus an offset and the y-major loop
            // can compare offsets directly.
            startY *= rowStride;
            endY *= rowStride;
            int addr = startX + startY;
            int[] data = dst.pixels;
            int dstPix = data[addr];
            // The first pixel is written before the loops, which write only after stepping.
            if (startAlpha >> 23 > dstPix >>> 24) {
               data[addr] = ((packedColor & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (packedColor & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8 | startAlpha << 1;
            }

            // Bresenham walk along the major axis, interpolating depth
            if (dx > dy) {
               int twoDy = dy << 1;
               // The minor coordinate steps whenever err is at least 0. Example: dx 4, dy 2 starts
               // err at 0, so y advances on the 1st and 3rd of the four x steps and ends 2 rows
               // down.
               int err = twoDy - dx;
               if (dx == 0) {
                  return;
               }

               // Level change per pixel along the major axis, in halved units.
               int aStep = aRange / dx;
               int twoDx = dx << 1;

               while (startX != endX) {
                  if (err >= 0) {
                     startY += stepY;
                     err -= twoDx;
                  }

                  startX += stepX;
                  startAlpha += aStep;
                  err += twoDy;
                  addr = startX + startY;
                  dstPix = data[addr];
                  int level;
                  if ((level = startAlpha >> 23) > dstPix >>> 24) {
                     data[addr] = ((packedColor & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (packedColor & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8 | level << 24;
                  }
               }

            } else {
               int twoDx = dx << 1;
               int err = twoDx - dy;
               if (dy == 0) {
                  return;
               }

               int aStep = aRange / dy;
               int twoDy = dy << 1;

               while (startY != endY) {
                  if (err >= 0) {
                     startX += stepX;
                     err -= twoDy;
                  }

                  startY += stepY;
                  startAlpha += aStep;
                  err += twoDx;
                  addr = startX + startY;
                  dstPix = data[addr];
                  int level;
                  if ((level = startAlpha >> 23) > dstPix >>> 24) {
                     data[addr] = ((packedColor & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (packedColor & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8 | level << 24;
                  }
               }

            }
         }
      }
   }

   /**
    * Fills a trapezoid row by row from y0 to y1. The left and right edges move linearly from
    * leftX0/rightX0 to leftX1/rightX1 and the level from depth0 to depth1; rows are clipped to the
    * buffer height, and mode chooses the span method for each row. When w0 and w1 are non-zero
    * they perspective-correct v: v/w and 1/w are interpolated per row and divided back.
    */
   public static final void drawTexturedQuadRows(PixelBuffer dst, int w0, int w1, int y0, int leftX0, int rightX0, int depth0, int y1, int leftX1, int rightX1, int depth1, PixelBuffer src, int color, int tint, int u0, int u1, int v0, int v1, int mode, boolean perspective) {
      // If y0 > y1, or either end has its left past its right, nothing is drawn.
      if (y0 <= y1 && leftX0 <= rightX0 && leftX1 <= rightX1) {
         boolean flat = mode == MODE_FLAT;
         boolean blended = mode == MODE_GOURAUD;
         boolean shadow = mode == MODE_TEXTURED;
         int dstHeight = dst.height;
         int yFirst = y0 < 0 ? 0 : y0;
         int yLast = y1 >= dstHeight ? dstHeight - 1 : y1;
         int skipped = yFirst - y0;
         int yLen = y1 - y0;
         // Edge positions have 14 fractional bits. The left range includes one extra pixel and the
         // right range does not.
         int leftRange = leftX1 - leftX0 + 1 << 14;
         int rightRange = rightX1 - rightX0 << 14;
         int leftStep = 0;
         int rightStep = 0;
         if (w0 != 0) {
            // v/w is scaled by 2^5 and 1/w is stored as 2^19/w, so the per-row (v0 << 14) / w0
            // cancels both scales. Example: v 8192 and w 4 give 65536 and 131072, and
            // (65536<<14)/131072 = 8192.
            v0 = (v0 << 5) / w0;
            w0 = 524288 / w0;
         }

         if (w1 != 0) {
            v1 = (v1 << 5) / w1;
            w1 = 524288 / w1;
         }

         // depths of -1 on both edges turn off the depth test of the shadow mode
         boolean ignoreDepth = depth0 == -1 && depth1 == -1;
         // depth stays halved through the loop. Spans receive depth << 1 masked to the top byte,
         // except darkenSpan, which receives the halved value.
         int depth = depth0 >>> 1;
         int vRange = v1 - v0;
         int wRange = w1 - w0;
         int depthRange = (depth1 >>> 1) - depth;
         int vStep = 0;
         int wStep = 0;
         int depthStep = 0;
         // A zero-height trapezoid keeps every step at 0 and draws only row y0, if that row is
         // visible.
         if (yLen != 0) {
            leftStep = leftRange / yLen;
            rightStep = rightRange / yLen;
            vStep = vRange / yLen;
            wStep = wRange / yLen;
            depthStep = depthRange / yLen;
         }

         int left = leftX0 << 14;
         int right = rightX0 << 14;
         if (skipped != 0 && yLen != 0) {
            left += leftRange * skipped / yLen;
            right += rightRange * skipped / yLen;
            w0 += wRange * skipped / yLen;
            v0 += vRange * skipped / yLen;
            // depthRange is shifted down before the multiply so that depthRange * skipped stays
            // within int. The low bits lost here are below the level byte.
            depth += (depthRange >> 14) * skipped / yLen << 14;
         }

         // Opaque, so the line drawer takes its copy path; the tint is applied once before the
         // loop.
         int fillColor = -16777216 | modulateColor(color, tint);
         int v = v0;

         for (int row = yFirst; row <= yLast; ++row) {
            // MODE_FLAT fills with the tinted colour through the depth-tested line drawer.
            // MODE_TEXTURED uses darkenSpan and passes tint as its strength. MODE_GOURAUD
            // uses drawBlendedSpan. Any other mode uses drawRowSpan.
            if (flat) {
               int lineDepth = depth << 1 & -16777216;
               drawGradientLine(dst, left >> 14, row, lineDepth, right >> 14, row, lineDepth, fillColor);
            } else {
               // While w0 is 0 the division is skipped and v keeps its previous value.
               if (w0 != 0) {
                  v = (v0 << 14) / w0;
               }

               if (shadow) {
                  darkenSpan(dst, src, left >> 14, right >> 14, row, depth, v, tint, ignoreDepth);
               } else if (blended) {
                  drawBlendedSpan(dst, src, left >> 14, right >> 14, row, depth << 1 & -16777216, v, tint);
               } else {
                  drawRowSpan(dst, src, left >> 14, right >> 14, row, depth << 1 & -16777216, u0, u1, v, tint);
               }

               // Only the textured modes advance the perspective accumulators; flat rows never
               // read them.
               w0 += wStep;
               v0 += vStep;
            }

            left += leftStep;
            right += rightStep;
            depth += depthStep;
         }

      }
   }

   /**
    * Column-wise counterpart of drawTexturedQuadRows. It walks x from x0 to x1 with the top and
    * bottom edges interpolated, and perspective-corrects u instead of v.
    */
   public static final void drawTexturedQuad(PixelBuffer dst, int w0, int w1, int x0, int topY0, int bottomY0, int depth0, int x1, int topY1, int bottomY1, int depth1, PixelBuffer src, int color, int tint, int u0, int u1, int v0, int v1, int mode, boolean perspective) {
      if (x0 <= x1 && topY0 <= bottomY0 && topY1 <= bottomY1) {
         boolean flat = mode == MODE_FLAT;
         int dstWidth = dst.width;
         int xFirst = x0 < 0 ? 0 : x0;
         int xLast = x1 > dstWidth ? dstWidth : x1;
         int skipped = xFirst - x0;
         int xLen = x1 - x0;
         // Ranges and steps are long so that topRange * skipped below cannot overflow; positions
         // are cast back to int before the loop.
         long topRange = topY1 - topY0 + 1 << 14;
         long bottomRange = bottomY1 - bottomY0 << 14;
         long topStep = 0L;
         long bottomStep = 0L;
         int uw0;
         int uw1;
         int invW0;
         int invW1;
         // Perspective correction needs both w values. If either is 0, the 1/w accumulators are 0
         // and u stays 0 on every column.
         if (w0 != 0 && w1 != 0) {
            uw0 = (u0 << 5) / w0;
            uw1 = (u1 << 5) / w1;
            invW0 = 524288 / w0;
            invW1 = 524288 / w1;
         } else {
            uw0 = 0;
            uw1 = 0;
            invW0 = 0;
            invW1 = 0;
         }

         int depth = depth0 >>> 1;
         int uwRange = uw1 - uw0;
         int invWRange = invW1 - invW0;
         int depthRange = (depth1 >>> 1) - depth;
         int uwStep = 0;
         int invWStep = 0;
         int depthStep = 0;
         if (xLen != 0) {
            topStep = topRange / xLen;
            bottomStep = bottomRange / xLen;
            uwStep = uwRange / xLen;
            invWStep = invWRange / xLen;
            depthStep = depthRange / xLen;
         }

         long topPos = topY0 << 14;
         long bottomPos = bottomY0 << 14;
         if (skipped != 0 && xLen != 0) {
            topPos += topRange * skipped / xLen;
            bottomPos += bottomRange * skipped / xLen;
            invW0 += invWRange * skipped / xLen;
            uw0 += uwRange * skipped / xLen;
            // Shifted before multiplying for the same overflow reason as in drawTexturedQuadRows.
            depth += (depthRange >> 14) * skipped / xLen << 14;
         }

         int fillColor = -16777216 | modulateColor(color, tint);
         int u = invW0;
         int top = (int)topPos;
         int bottom = (int)bottomPos;
         int topInc = (int)topStep;
         int bottomInc = (int)bottomStep;

         // xLast may equal the buffer width; drawColumnSpan rejects columns outside the clip
         // rectangle.
         for (int col = xFirst; col <= xLast; ++col) {
            if (flat) {
               int lineDepth = depth << 1 & -16777216;
               drawGradientLine(dst, col, top >> 14, lineDepth, col, bottom >> 14, lineDepth, fillColor);
            } else {
               // With 1/w at zero, the previous column's u is reused.
               if (invW0 != 0) {
                  u = (uw0 << 14) / invW0;
               }

               drawColumnSpan(dst, src, col, top >> 14, bottom >> 14, depth << 1 & -16777216, u, v0, v1, tint);
               invW0 += invWStep;
               uw0 += uwStep;
            }

            top += topInc;
            bottom += bottomInc;
            depth += depthStep;
         }

      }
   }

   /**
    * Copies the whole buffer to g at (x, y) through Graphics.drawRGB, with the buffer width as the
    * scan length. The top byte, which the other methods use as a level, is read as alpha only when
    * processAlpha is true.
    */
   public static final void drawBitmap(Graphics g, PixelBuffer buffer, int x, int y, boolean processAlpha) {
      g.drawRGB(buffer.pixels, 0, buffer.width, x, y, buffer.width, buffer.height, processAlpha);
   }

   /**
    * Scales each colour byte by a 9-bit factor from tint (bits 0..8 for the low byte, 9..17 for
    * the middle, 18..26 for the high), where 256 keeps the byte, and clamps at 255; the result has
    * no top byte. Example: factor 128 on byte 200 gives 100, while factor 511 gives 102200, which
    * is clamped to 0xFF00 and yields 255.
    */
   public static final int modulateColor(int color, int tint) {
      int rs = (tint & 511) * (color & 255);
      int gs = (tint >> 9 & 511) * (color & 0xff00);
      // The high byte is taken at bits 8..15, so its product ends in bits 16..23, its final place.
      // The other two products sit one byte above theirs and are shifted down together at the end.
      int bs = (tint >> 18 & 511) * (color >> 8 & 0xff00);
      if (rs > 0xff00) {
         rs = 0xff00;
      }

      if (gs > 16711680) {
         gs = 16711680;
      }

      if (bs > 16711680) {
         bs = 16711680;
      }

      return bs & 16711680 | (gs & 16711680 | rs) >> 8;
   }

   /**
    * Intersects (x, y, w, h) with dst's clip rectangle and stores the visible part, the amounts
    * cut at the left and top, and the first pixel's index in the static fields. Example: with clip
    * 0..99, x -10 and w 30 give clipX 0, clipWidth 20 and srcOffsetX 10. It returns false when
    * nothing is visible, w or h of 0 or less included.
    */
   private static final boolean clipToBounds(PixelBuffer dst, int x, int y, int w, int h) {
      int clipLeft = dst.clipX;
      int clipTop = dst.clipY;
      int clipRight = clipLeft + dst.clipWidth - 1;
      int clipBottom = clipTop + dst.clipHeight - 1;
      if (x + w >= clipLeft && x <= clipRight && y + h >= clipTop && y <= clipBottom) {
         spriteWidth = w;
         stride = dst.width;
         clipX = x;
         clipY = y;
         srcOffsetX = 0;
         clipWidth = spriteWidth;
         int diff;
         if ((diff = clipX - clipLeft) < 0) {
            srcOffsetX = -diff;
            clipWidth += diff;
            clipX = clipLeft;
         }

         if (clipX + clipWidth > clipRight) {
            clipWidth = clipRight - clipX + 1;
         }

         srcOffsetY = 0;
         clipHeight = h;
         if ((diff = clipY - clipTop) < 0) {
            srcOffsetY = -diff;
            clipHeight += diff;
            clipY = clipTop;
         }

         if (clipY + clipHeight > clipBottom) {
            clipHeight = clipBottom - clipY + 1;
         }

         if (clipWidth > 0 && clipHeight > 0) {
            pixelIndex = clipX + stride * clipY;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   // Cohen-Sutherland clipping; the clipped segment is stored in the static start/end fields
   private static final boolean clipLine(int x0, int y0, int packed0, int x1, int y1, int packed1, int boxLeft, int boxTop, int boxRight, int boxBottom) {
      int outcode0 = computeOutCode(x0, y0, boxLeft, boxTop, boxRight, boxBottom);
      int outcode1 = computeOutCode(x1, y1, boxLeft, boxTop, boxRight, boxBottom);
      boolean swapped = false;
      // Levels are shifted down 10 bits so that interpolating them (coordinate difference times
      // level difference) stays within int for coordinate differences below 512. The results are
      // shifted back and masked to the top byte.
      int dstAlpha0 = packed0 >>> 10;
      int dstAlpha1 = packed1 >>> 10;

      while(outcode0 != 0 || outcode1 != 0) {
         if ((outcode0 & outcode1) != 0) {
            return false;
         }

         // The loop always clips endpoint 0, so an inside endpoint 0 is swapped with endpoint 1.
         // swapped records the exchange so the output keeps the caller's direction.
         if (outcode0 == 0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
            tmp = y0;
            y0 = y1;
            y1 = tmp;
            int tmpAlpha = dstAlpha0;
            dstAlpha0 = dstAlpha1;
            dstAlpha1 = tmpAlpha;
            outcode0 = outcode1;
            swapped = !swapped;
         }

         // Bits are 1 left, 2 right, 4 above and 8 below. Each pass moves the outside endpoint
         // onto one boundary, and interpolateAtX serves the top and bottom cases with the roles of
         // x and y exchanged.
         if ((outcode0 & 1) != 0) {
            y0 = interpolateAtX(x0, y0, x1, y1, boxLeft);
            dstAlpha0 = interpolateAtX(x0, dstAlpha0, x1, dstAlpha1, boxLeft);
            x0 = boxLeft;
         } else if ((outcode0 & 2) != 0) {
            y0 = interpolateAtX(x0, y0, x1, y1, boxRight);
            dstAlpha0 = interpolateAtX(x0, dstAlpha0, x1, dstAlpha1, boxRight);
            x0 = boxRight;
         } else if ((outcode0 & 4) != 0) {
            x0 = interpolateAtX(y0, x0, y1, x1, boxTop);
            dstAlpha0 = interpolateAtX(y0, dstAlpha0, y1, dstAlpha1, boxTop);
            y0 = boxTop;
         } else if ((outcode0 & 8) != 0) {
            x0 = interpolateAtX(y0, x0, y1, x1, boxBottom);
            dstAlpha0 = interpolateAtX(y0, dstAlpha0, y1, dstAlpha1, boxBottom);
            y0 = boxBottom;
         }

         outcode0 = computeOutCode(x0, y0, boxLeft, boxTop, boxRight, boxBottom);
         outcode1 = computeOutCode(x1, y1, boxLeft, boxTop, boxRight, boxBottom);
      }

      if (outcode0 == 0 && outcode1 == 0) {
         if (swapped) {
            startX = x1;
            startY = y1;
            startAlpha = dstAlpha1 << 10 & -16777216;
            endX = x0;
            endY = y0;
            endAlpha = dstAlpha0 << 10 & -16777216;
         } else {
            startX = x0;
            startY = y0;
            startAlpha = dstAlpha0 << 10 & -16777216;
            endX = x1;
            endY = y1;
            endAlpha = dstAlpha1 << 10 & -16777216;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws column xCol between yStart and yEnd inclusive, in either order, with the level
    * interpolated from startVal's top byte to endVal's. Values are halved so they stay
    * non-negative as signed ints, and a single-pixel line uses the average of the two.
    */
   private static final void drawVerticalLine(PixelBuffer dst, int xCol, int yStart, int yEnd, int startVal, int endVal, int color) {
      startVal >>>= 1;
      endVal >>>= 1;
      if (yStart == yEnd) {
         fillPixel(dst, xCol, yStart, startVal + endVal & -16777216, color);
      } else {
         int rowStride = dst.width;
         int[] data = dst.pixels;
         int alpha0 = color & -16777216;
         // The step is taken before any swap, so with reversed ends the numerator and denominator
         // both flip. Example: y 10 to 0 with levels A to B gives a step of (B - A) / -10, and
         // starting from y 0 at B the loop reaches A at y 10.
         int depthStep = (endVal - startVal) / (yEnd - yStart);
         if (yStart > yEnd) {
            int tmp = yStart;
            yStart = yEnd;
            yEnd = tmp;
            startVal = endVal;
         }

         // Opaque colours copy their RGB; others blend it by their top byte.
         if (alpha0 == -16777216) {
            int rgb = color & 16777215;
            int idx = xCol + rowStride * yStart;

            for (; yStart <= yEnd; ++yStart) {
               int level;
               if ((level = startVal >>> 23) > data[idx] >>> 24) {
                  data[idx] = level << 24 | rgb;
               }

               startVal += depthStep;
               idx += rowStride;
            }
         } else {
            int srcAlpha = alpha0 >>> 24;
            int invAlpha = 256 - srcAlpha;
            int idx = xCol + rowStride * yStart;

            for (; yStart <= yEnd; ++yStart) {
               int dstPix = data[idx];
               int level;
               if ((level = startVal >>> 23) > dstPix >>> 24) {
                  data[idx] = level << 24 | ((color & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (color & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8;
               }

               startVal += depthStep;
               idx += rowStride;
            }
         }

      }
   }

   /**
    * Row counterpart of drawVerticalLine, with the same halving, ordering and blending rules.
    */
   private static final void drawHorizontalLine(PixelBuffer dst, int xStart, int xEnd, int y, int startVal, int endVal, int color) {
      startVal >>>= 1;
      endVal >>>= 1;
      if (xStart == xEnd) {
         fillPixel(dst, xStart, y, startVal + endVal & -16777216, color);
      } else {
         int rowStride = dst.width;
         int[] data = dst.pixels;
         int alpha0 = color & -16777216;
         int depthStep = (endVal - startVal) / (xEnd - xStart);
         if (xStart > xEnd) {
            int tmp = xStart;
            xStart = xEnd;
            xEnd = tmp;
            startVal = endVal;
         }

         if (alpha0 == -16777216) {
            int rgb = color & 16777215;
            int idx = xStart + rowStride * y;

            for (; xStart <= xEnd; ++xStart) {
               int level;
               if ((level = startVal >>> 23) > data[idx] >>> 24) {
                  data[idx] = level << 24 | rgb;
               }

               startVal += depthStep;
               ++idx;
            }
         } else {
            int srcAlpha = alpha0 >>> 24;
            int invAlpha = 256 - srcAlpha;
            int idx = xStart + rowStride * y;

            for (; xStart <= xEnd; ++xStart) {
               int dstPix = data[idx];
               int level;
               if ((level = startVal >>> 23) > dstPix >>> 24) {
                  data[idx] = level << 24 | ((color & 16711935) * srcAlpha + (dstPix & 16711935) * invAlpha & -16711936 | (color & 0xff00) * srcAlpha + (dstPix & 0xff00) * invAlpha & 16711680) >>> 8;
               }

               startVal += depthStep;
               ++idx;
            }
         }

      }
   }

   /**
    * Cohen-Sutherland region code for (x, y) against the inclusive box; 0 means inside.
    */
   private static final int computeOutCode(int x, int y, int boxLeft, int boxTop, int boxRight, int boxBottom) {
      int outcode = 0;
      if (x < boxLeft) {
         outcode = 1;
      }

      if (x > boxRight) {
         outcode |= 2;
      }

      if (y < boxTop) {
         outcode |= 4;
      }

      if (y > boxBottom) {
         outcode |= 8;
      }

      return outcode;
   }

   /**
    * Returns the second coordinate at the point where the first equals boundaryX, truncated toward
    * zero; for example, (0, 0) to (10, 20) at boundary 5 gives 10. Equal first coordinates return
    * Integer.MAX_VALUE. clipLine never reaches that case, because an endpoint outside a side, with
    * the other at the same coordinate, is rejected earlier.
    */
   private static final int interpolateAtX(int x0Coord, int y0Coord, int x1Coord, int y1Coord, int boundaryX) {
      int xRange;
      int result;
      if ((xRange = x1Coord - x0Coord) != 0) {
         result = y0Coord + (boundaryX - x0Coord) * (y1Coord - y0Coord) / xRange;
      } else {
         result = Integer.MAX_VALUE;
      }

      return result;
   }

   /**
    * Records edge v0-v1 in fillPolygon's per-row tables. On each row the edge crosses, its X and
    * level go to the left slot if the row is still empty and to the right slot otherwise, so a row
    * keeps its first crossing and the last one after it. Rows run from the upper end up to but not
    * including the lower end, clamped to the table.
    */
   private static final void addEdgeToScanTable(int[] v0, int[] v1) {
      int x0 = v0[0];
      int y0 = v0[1];
      int w0 = v0[2] >>> 1;
      int x1 = v1[0];
      int y1 = v1[1];
      int w1 = v1[2] >>> 1;
      int tableLen = leftEdgeX.length;
      // A horizontal edge sets both slots of its row directly to its two ends, replacing whatever
      // was there.
      if (y0 == y1) {
         if (y0 >= 0 && y0 < tableLen) {
            leftEdgeX[y0] = x0;
            leftEdgeShade[y0] = w0 << 1 & -16777216;
            rightEdgeX[y0] = x1;
            rightEdgeShade[y0] = w1 << 1 & -16777216;
         }

         return;
      }

      if (y1 < y0) {
         int tmp = y1;
         y1 = y0;
         y0 = tmp;
         tmp = x1;
         x1 = x0;
         x0 = tmp;
         tmp = w1;
         w1 = w0;
         w0 = tmp;
      }

      int xFixed = x0 << 14;
      // X step per row with 14 fractional bits: x 0 to 10 over rows 0 to 20 gives (10<<14)/20 =
      // 8192, half a pixel per row.
      int xStep = (x1 - x0 << 14) / (y1 - y0);
      int shadeStep = (w1 - w0) / (y1 - y0);
      // Rows above 0 are skipped, and x and the level are advanced to match.
      int row = y0 < 0 ? 0 : y0;
      int lastRow = y1 >= tableLen ? tableLen - 1 : y1;
      int skipped = row - y0;
      int xPos = xFixed + xStep * skipped;
      int shade = w0 + shadeStep * skipped;

      while (row < lastRow) {
         int edgeX = xPos >> 14;
         if (leftEdgeX[row] == Integer.MIN_VALUE) {
            leftEdgeX[row] = edgeX;
            leftEdgeShade[row] = shade << 1 & -16777216;
         } else {
            rightEdgeX[row] = edgeX;
            rightEdgeShade[row] = shade << 1 & -16777216;
         }

         ++row;
         xPos += xStep;
         shade += shadeStep;
      }
   }
}

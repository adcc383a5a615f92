/*
 * Holds one course's scenery and lighting: panels read through staged load calls, a coarse grid
 * that maps positions to the panels over them, sprite layers, and three shared background sprites.
 * load must run stage 0, then stage 1, then stages 2 to 6, because stage 1 sizes the grid that the
 * later stages fill. render also needs layers set through setLayers. The time, scroll and
 * light-angle setters recompute the sky tint or sun vector and then call updateColors, which
 * reshades panels, layers and backgrounds and sets the gradient colors that render paints first.
 * render sorts panels nearest first and draws them, then unblocked layers, then backgrounds;
 * renderLayers draws the blocked layers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Course {

    /**
     * minX and minY are the grid origin, pushed out by half the slack that computeBounds adds, so
     * the panel bounds sit centred in cols by rows cells of 640 units.
     */
    private int minX;
    private int cols;
    private int minY;
    private int rows;
    /**
     * One array per cell, row-major as cellIndex computes, listing every panel that overlaps the
     * cell; null where no panel does.
     */
    private WindowPanel[][] cells;
    private WindowPanel[] panels;
    private Sprite[] layers;
    private static PixelBuffer sharedImage;
    /**
     * Shared by all instances: built by the first constructor, dropped by releaseCaches, and
     * rebuilt by the next constructor.
     */
    private static Sprite[] backgrounds;
    private static final int[] skyColorsPrimary = {16777215, 3246830, 8396832};
    private static final int[] skyColorsSecondary = {12640496, 16777215, 16777215};
    private int topColor;
    private int bottomColor;
    private int horizonColor;
    private int groundColor;
    private int maxBottom;
    private int scrollOffset;
    /**
     * Packed shades with 9 bits per channel (red << 18, green << 9, blue) that updateColors hands
     * to each panel. Entries 0, 1, 2 and 5 are single-direction shades; entries 6 to 9 are the up
     * shade added to entries 0 to 3, each at half scale.
     */
    private int[] lightValues = new int[10];
    private int timeOfDay;
    private int skyRed;
    private int skyGreen;
    private int skyBlue;
    private int lightAngleX = 0xC8000;
    private int lightAngleY = 0x294000;
    /**
     * Vectors here have length 0x4000, because computeShade shifts the dot product down by 14
     * bits. sunVector is rewritten by the rotation in setScroll and setLightAngle.
     */
    private int[] sunVector = {0, 0, 0};
    private int[] sideLight = {-0x4000, 0, 0};
    private int[] opposingLight = {0x4000, 0, 0};
    private int[] frontLight = {0, 0, -0x4000};
    private int[] upLight = {0, 0x4000, 0};
    /**
     * timeColors[i] is the sky tint at timeThresholds[i] on the angle scale of updateSky. The last
     * stop repeats the first one period later (0xC8000 + 5898240 = 0x668000, same color), so the
     * blend wraps without a jump.
     */
    private static int[] timeColors = {15790320, 16777215, 16761431, 16756224, 1654356, 1253440, 1652320, 16448600, 15790320};
    private static int[] timeThresholds = {0xC8000, 0x1C0000, 0x2C8000, 0x320000, 0x3B0000, 0x3E8000, 0x500000, 0x594000, 0x668000};
    private static final int timeStopCount = timeColors.length;
    private int monochrome = 0;
    private int scrollLimit;
    private ParticleSystem overlay;
    private int fillIndex;
    private int fillPass;
    private int thickCount = 0;

    public Course() {
        try {
            // Three sprites of the same image are placed 7466 apart, at x = -11200, -3734 and
            // 3732.
            if (backgrounds == null) {
                backgrounds = new Sprite[3];
                PixelBuffer background = new PixelBuffer("/background.png");
                int x = -11200;
                for (int index = 0; index < 3; index++) {
                    backgrounds[index] = new Sprite(x, -1600, 19200, 7466, 11520, background);
                    x += 7466;
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Loading runs in stages chosen by stage. Stage 0 reads the panels, stage 1 splits thick panels
     * and sizes the grid, and stages 2 to 6 each fill a share of the grid. Only a failed read in
     * stage 0 returns false.
     */
    public final boolean load(DataInputStream stream, String[] names, int stage) {
        switch (stage) {
            case 0:
                try {
                    // The count is a signed byte, so one stream holds at most 127 panels.
                    byte count = stream.readByte();
                    thickCount = 0;
                    this.panels = new WindowPanel[count];
                    for (int i1 = 0; i1 < count; i1++) {
                        this.panels[i1] = new WindowPanel();
                        if (!this.panels[i1].read(stream, names)) {
                            return false;
                        }
                        int i2 = this.panels[i1].base + this.panels[i1].depth;
                        // maxBottom keeps the largest base + depth. The first panel always sets
                        // it, so no value from an earlier load survives.
                        if (i1 == 0 || i2 > maxBottom) {
                            maxBottom = i2;
                        }
                        // Thick panels are counted so stage 1 can reserve four extra slots for
                        // each.
                        if (this.panels[i1].hasThickness) {
                            thickCount++;
                        }
                    }
                    break;
                } catch (IOException e) {
                    return false;
                }
            case 1:
                if (thickCount != 0) {

                    int length = this.panels.length;
                    WindowPanel[] oldPanels = this.panels;
                    // Each thick panel's createFrame fills four slots starting at i1, after all
                    // original panels. With 10 panels of which 2 are thick, the array grows to 18
                    // and the frames land at 10 and 14.
                    this.panels = new WindowPanel[length + 4 * thickCount];
                    int i1 = length;
                    for (int i2 = 0; i2 < length; i2++) {
                        this.panels[i2] = oldPanels[i2];
                        if (this.panels[i2].hasThickness) {
                            this.panels[i2].createFrame(this.panels, i1);
                            i1 += 4;
                        }
                    }
                    System.gc();
                }
                // Scrolling to 0 recomputes the sun and shades when the offset was elsewhere.
                // computeBounds runs after the frame panels exist, so they count in the bounds.
                setScroll(0);
                computeBounds();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // The five calls over stages 2 to 6 match the five fill passes; further calls
                // return at once.
                fillGrid();
                break;
        }
        return true;
    }

    public static final void releaseCaches() {
        backgrounds = null;
        sharedImage = null;
        System.gc();
    }

    public final void render(PixelBuffer pb, Camera cam, boolean blended) {
        // The two gradient fills paint the backdrop in the colors updateColors last set, before
        // any geometry is drawn.
        SoftRenderer.fillGradientRect(pb, 0, 0, 0, 176, 53, topColor, bottomColor, true);
        SoftRenderer.fillGradientRect(pb, 0, 53, 0, 176, 97, horizonColor, groundColor, true);
        sortPanels(cam.posX, cam.posY, cam.posZ);
        if (panels != null) {
            int length = panels.length;
            for (int i = 0; i < length; i++) {
                WindowPanel panel;
                // A panel is skipped when its far edge lies no more than 16 units past the
                // camera's z, or when the camera is inside it.
                if ((panel = panels[i]).base + panel.depth > cam.posZ + 16 && !panel.containsPoint(cam.posX, cam.posY, cam.posZ)) {
                    panel.draw(cam, pb, blended);
                }
            }
        }

        int length = layers.length;
        for (int i = 0; i < length; i++) {
            Sprite layer;
            // This method draws visible layers ahead of the camera that are not blocked, and
            // renderLayers draws the blocked ones. Between the two, each such layer is drawn once.
            boolean blocked = (layer = layers[i]).hasPanel() && layer.group != 2 && (layer.hasOutline || layer.animating);
            if (layer.visible && layer.z > cam.posZ && !blocked) {
                layer.draw(pb, cam, blended);
            }
        }

        // Backgrounds are drawn after all panels and layers, with blending off.
        for (int i = 0; i < 3; i++) {
            backgrounds[i].draw(pb, cam, false);
        }
    }

    public final void renderLayers(PixelBuffer pb, Camera cam, boolean blended) {
        int length = layers.length;
        for (int i = 0; i < length; i++) {
            Sprite layer;
            boolean blocked = (layer = layers[i]).hasPanel() && layer.group != 2 && (layer.hasOutline || layer.animating);
            if (layer.visible && layer.z > cam.posZ && blocked) {
                layer.draw(pb, cam, blended);
            }
        }
    }

    public final void paint(Graphics graphics, PixelBuffer pb, Camera cam) {
                            if (overlay != null) {
                                overlay.render(graphics, pb, cam);
                            }
    }

    private final boolean updateColors(boolean force) {
        // Without force, a negative scrollLimit skips the whole update; every caller in this class
        // passes force.
        if (scrollLimit < 0 && !force) {
            return false;
        }
        this.lightValues[0] = computeShade(sideLight);
        this.lightValues[1] = computeShade(opposingLight);
        this.lightValues[2] = computeShade(frontLight);
        this.lightValues[5] = computeShade(upLight);
        int upColor;
        // Each channel of a shade is 9 bits. Shifting by 19, 10 and 1 and masking to 8 bits takes
        // half of it, so two halves add to at most 510 and still fit. A red of 400 in both shades
        // gives 200 + 200 = 400.
        int upR = (upColor = this.lightValues[5]) >> 19 & 255;
        int upG = upColor >> 10 & 255;
        int upB = upColor >> 1 & 255;
        for (int idx = 0; idx < 4; idx++) {
            int lightColor;
            int lightR = (lightColor = this.lightValues[idx]) >> 19 & 255;
            this.lightValues[6 + idx] = upR + lightR << 18 | upG + (lightColor >> 10 & 255) << 9 | upB + (lightColor >> 1 & 255);
        }
        int length = this.panels.length;
        for (int idx = 0; idx < length; idx++) {
            this.panels[idx].shadeColors(this.lightValues);
        }

        // Backgrounds and layers all take the front-facing shade.
        if (backgrounds != null) {
            for (int idx = 0; idx < 3; idx++) {
                backgrounds[idx].setAlpha(this.lightValues[2]);
            }
        }
        if (layers != null) {
            int length1 = layers.length;
            for (int idx = 0; idx < length1; idx++) {
                layers[idx].setAlpha(this.lightValues[2]);
            }
        }
        int c1;
        int c2;
        // Inside the window 98304 to 327680, the sky moves from the first color pair to the second
        // over 114688 units, then to the third over the next 114688. Outside the window, it
        // returns from the third to the first over the remaining 163840. Times below 98304 are
        // shifted by a full 393216 so the span continues: time 0 gives span 65536, which is 40% of
        // the way back.
        if (this.timeOfDay >= 98304 && this.timeOfDay < 327680) {
            int half = 114688;
            int offset;
            if ((offset = this.timeOfDay - 98304) < half) {
                c1 = MathUtil.blendColor(skyColorsPrimary[0], skyColorsPrimary[1], offset, half);
                c2 = MathUtil.blendColor(skyColorsSecondary[0], skyColorsSecondary[1], offset, half);
            } else {
                int rest = offset - half;
                c1 = MathUtil.blendColor(skyColorsPrimary[1], skyColorsPrimary[2], rest, half);
                c2 = MathUtil.blendColor(skyColorsSecondary[1], skyColorsSecondary[2], rest, half);
            }
        } else {
            int span = this.timeOfDay < 98304 ? 393216 + this.timeOfDay - 327680 : this.timeOfDay - 327680;
            c1 = MathUtil.blendColor(skyColorsPrimary[2], skyColorsPrimary[0], span, 163840);
            c2 = MathUtil.blendColor(skyColorsSecondary[2], skyColorsSecondary[0], span, 163840);
        }
        // Monochrome greys only the top color.
        if (monochrome != 0) {
            c1 = MathUtil.toGray(c1 & 0xffffff);
        }
        // All four backdrop colors are then tinted by the current sky color.
        int sky = packSky();
        this.topColor = SoftRenderer.modulateColor(c1, sky);
        this.bottomColor = SoftRenderer.modulateColor(c2, sky);
        this.horizonColor = SoftRenderer.modulateColor(7041603, sky);
        this.groundColor = SoftRenderer.modulateColor(4267784, sky);
        return true;
    }

    private final void computeBounds() {
        int length;
        if ((length = panels.length) > 0) {
            this.minX = panels[0].left;
            this.minY = panels[0].base;
            int maxX = panels[0].left + panels[0].width;
            int maxY = panels[0].base + panels[0].depth;
            for (int idx = 1; idx < length; idx++) {
                WindowPanel panel;
                if ((panel = panels[idx]).left < this.minX) {
                    this.minX = panel.left;
                }
                if (panel.base < this.minY) {
                    this.minY = panel.base;
                }
                if (panel.left + panel.width > maxX) {
                    maxX = panel.left + panel.width;
                }
                if (panel.base + panel.depth > maxY) {
                    maxY = panel.base + panel.depth;
                }
            }
            // Cells are 640 units square and the counts round up past the far edge, so a span of
            // 1500 gives 3 columns, and so does one of 1280.
            this.cols = (maxX - this.minX) / 640;
            if (this.cols * 640 <= maxX - this.minX) {
                this.cols++;
            }
            this.rows = (maxY - this.minY) / 640;
            if (this.rows * 640 <= maxY - this.minY) {
                this.rows++;
            }
            this.cells = new WindowPanel[this.cols * this.rows][];
            // The slack is split evenly: a 1500-wide span in 3 columns leaves 420, so minX moves
            // 210 left. Because the counts round up past the far edge, every panel corner then
            // maps to a cell, and cellIndex never returns -1 for it.
            this.minX -= (this.cols * 640 - (maxX - this.minX) >> 1);
            this.minY -= (this.rows * 640 - (maxY - this.minY) >> 1);
            // Resets the staged fill so fillGrid starts a new set of five passes over the fresh
            // cells.
            this.fillIndex = 0;
            this.fillPass = 0;
        }
    }

    private final void fillGrid() {
        if (this.fillPass == 5) {
            return;
        }
        // Each pass takes the remaining panels divided by the passes left, so the fifth pass takes
        // all that remain; 12 panels split as 2, 2, 2, 3, 3.
        int end = this.fillIndex + (this.panels.length - this.fillIndex) / (5 - this.fillPass);
        while (this.fillIndex < end) {
            WindowPanel panel = this.panels[this.fillIndex];
            int cell = cellIndex(panel.left, panel.base);
            // Spans come from the cells of the right and far edges. The row span divides the index
            // difference by cols, which is exact because both corners share a column.
            int colSpan = cellIndex(panel.left + panel.width, panel.base) - cell;
            int rowSpan = (cellIndex(panel.left, panel.base + panel.depth) - cell) / this.cols;
            int row = 0;
            while (row <= rowSpan) {
                int col = 0;
                while (col <= colSpan) {
                    addToCell(panel, cell);
                    col++;
                    cell++;
                }
                // Steps back to the row's first cell, then one row down.
                int next = cell - (colSpan + 1);
                row++;
                cell = next + this.cols;
            }
            this.fillIndex++;
        }
        this.fillPass++;
    }

    private final void addToCell(WindowPanel panel, int index) {
        if (this.cells[index] == null) {
            WindowPanel[] list;
            (list = new WindowPanel[1])[0] = panel;
            this.cells[index] = list;
        } else {
            int length;
            // Each add copies the list into one a slot longer, so a cell lists panels in fill
            // order.
            WindowPanel[] list = new WindowPanel[(length = cells[index].length) + 1];
            for (int idx = 0; idx < length; idx++) {
                list[idx] = this.cells[index][idx];
            }
            list[length] = panel;
            this.cells[index] = list;
        }
        System.gc();
    }

    private final void sortPanels(int x, int y, int z) {
        if (this.panels != null) {
            // Bubble sort that moves the nearer of each adjacent pair forward, ending nearest
            // first; ties keep their order. It runs on every render, starting from the order left
            // by the previous frame.
            for (int pass = 0; pass < this.panels.length - 1; pass++) {
                for (int idx = 0; idx < this.panels.length - pass - 1; idx++) {
                    if (isNearer(this.panels[idx + 1], this.panels[idx], x, y, z)) {
                        WindowPanel tmp = this.panels[idx];
                        this.panels[idx] = this.panels[idx + 1];
                        this.panels[idx + 1] = tmp;
                    }
                }
            }
        }
    }

    private static final boolean isNearer(WindowPanel first, WindowPanel second, int x, int y, int z) {
        int dx1 = first.left + (first.width >> 1) - x;
        int dy1 = first.top + (first.height >> 1) - y;
        int dz1 = first.base + (first.depth >> 1) - z;
        // Distances compare as squared offsets of the panel centres from the point, with each term
        // shifted down by 5 bits before summing.
        int d1x = dx1 * dx1 >> 5;
        int d1y = dy1 * dy1 >> 5;
        int d1z = dz1 * dz1 >> 5;
        int dx2 = second.left + (second.width >> 1) - x;
        int dy2 = second.top + (second.height >> 1) - y;
        int dz2 = second.base + (second.depth >> 1) - z;
        if (d1x + d1y + d1z < (dx2 * dx2 >> 5) + (dy2 * dy2 >> 5) + (dz2 * dz2 >> 5)) {
            return true;
        }
        return false;
    }

    public final int cellIndex(int x, int y) {
        // Returns -1 for points before the origin or past the last row or column. Otherwise the
        // index is row-major: x = minX + 1300, y = minY + 700 with 4 columns gives 2 + 1 * 4 = 6.
        if (x >= this.minX && y >= this.minY) {
            int cx = (x - this.minX) / 640;
            int cy = (y - this.minY) / 640;
            if (cx < this.cols && cy < this.rows) {
                return cx + cy * this.cols;
            }
            return -1;
        }
        return -1;
    }

    public final WindowPanel[] cellAt(int index) {
        // Null means the index is out of range or no panel overlaps that cell.
        if (index >= 0 && index < this.cells.length) {
            return this.cells[index];
        }
        return null;
    }

    public final int packSky() {
        // Same 9-bit-per-channel packing as lightValues; here each channel is in 0 to 255, as set
        // by updateSky.
        return this.skyRed << 18 | this.skyGreen << 9 | this.skyBlue;
    }

    public final boolean setLayers(Sprite[] newLayers) {
        this.layers = newLayers;
        // Always true, because force bypasses the only early exit.
        return updateColors(true);
    }

    public final boolean setTimeOfDay(int time) {
        // Wraps into 0 to 393215, so -1000 becomes 392216. An unchanged time returns false and
        // recomputes nothing.
        for (; time < 0; time += 393216) {
        }
        for (; time >= 393216; time -= 393216) {
        }
        if (this.timeOfDay != time) {
            this.timeOfDay = time;
            updateSky();
            return updateColors(true);
        }
        return false;
    }

    public final boolean setScroll(int offset) {
        // Wraps into 0 to 5898239, the same period as the angles in setLightAngle and updateSky.
        for (; offset < 0; offset += 5898240) {
        }
        for (; offset >= 5898240; offset -= 5898240) {
        }
        if (this.scrollOffset != offset) {
            this.scrollOffset = offset;
            // The sun vector turns with the scroll offset, as in setLightAngle.
            MathUtil.computeRotation(0, this.lightAngleY + this.scrollOffset, this.lightAngleX);
            MathUtil.transformPoints(new int[][] {{0x4000, 0, 0}}, new int[][] {this.sunVector});
            return updateColors(true);
        }
        return false;
    }

    public final boolean setLightAngle(int angleY, int angleX) {
        for (; angleY < 0; angleY += 5898240) {
        }
        for (; angleY >= 5898240; angleY -= 5898240) {
        }
        for (; angleX < 0; angleX += 5898240) {
        }
        for (; angleX >= 5898240; angleX -= 5898240) {
        }
        // Returns false without recomputing when both wrapped angles are unchanged.
        if (this.lightAngleY == angleY && this.lightAngleX == angleX) {
            return false;
        }
        this.lightAngleY = angleY;
        this.lightAngleX = angleX;
        int[][] basis = {{0x4000, 0, 0}};
        int[][] sunTarget = {this.sunVector};
        // The x-axis vector, rotated by the angle pair with the scroll added to angleY, becomes
        // the new sunVector.
        MathUtil.computeRotation(0, this.lightAngleY + this.scrollOffset, this.lightAngleX);
        MathUtil.transformPoints(basis, sunTarget);
        return updateColors(true);
    }

    private final int computeShade(int[] normal) {
        // 2457 is an ambient floor, about 15% of 0x4000, and a surface turned away from the sun
        // gets only that. A surface fully facing the sun gets 2457 + 16384, so a sky red of 255
        // becomes 18841 * 255 >> 14 = 293, clamped to at most 511.
        int shade = 2457;
        int dot;
        if ((dot = normal[0] * this.sunVector[0] + normal[1] * this.sunVector[1] + normal[2] * this.sunVector[2] >> 14) > 0) {
            shade = 2457 + dot;
        }
        int shadeR = shade * this.skyRed >> 14;
        int shadeG = shade * this.skyGreen >> 14;
        int shadeB = shade * this.skyBlue >> 14;
        return MathUtil.clamp(shadeR, 0, 511) << 18 | MathUtil.clamp(shadeG, 0, 511) << 9 | MathUtil.clamp(shadeB, 0, 511);
    }

    private final void updateSky() {
        int angle;
        int segStart;
        // Maps the time to an angle from 0 up to 5898240. The window 98304 to 327680 scales by
        // 180/14 onto the first half, ending at 2949120. The rest scales by 180/10 onto the second
        // half, so the two ends meet.
        angle = this.timeOfDay >= 98304 && this.timeOfDay < 327680 ? (this.timeOfDay - 98304) * 180 / 14 : (((this.timeOfDay < 98304 ? 393216 + this.timeOfDay : this.timeOfDay) - 327680) * 180 / 10) + 2949120;
        int seg;
        // seg becomes the first stop past the angle. The angle stays below the last threshold, so
        // seg never leaves the table.
        for (seg = 0; seg < timeStopCount && angle >= timeThresholds[seg]; seg++) {
        }
        int prevSeg = seg - 1;
        // Before the first stop, the blend starts from stop 7 placed one period earlier, at
        // 0x594000 - 5898240 = -49152, giving the same 868352 length as the stop 7 to 8 blend.
        // Angle 0 then sits 49152 into that blend.
        if (seg == 0) {
            prevSeg = timeStopCount - 2;
        }
        segStart = seg == 0 ? timeThresholds[prevSeg] - 5898240 : timeThresholds[prevSeg];
        int segLen = timeThresholds[seg] - segStart;
        int segPos = angle - segStart;
        this.skyRed = timeColors[prevSeg] >> 16 & 255;
        this.skyGreen = timeColors[prevSeg] >> 8 & 255;
        this.skyBlue = timeColors[prevSeg] & 255;
        // Each channel moves linearly from the previous stop's color toward the next by segPos /
        // segLen.
        if (segLen != 0) {
            int dR = (timeColors[seg] >> 16 & 255) - this.skyRed;
            int dG = (timeColors[seg] >> 8 & 255) - this.skyGreen;
            int dB = (timeColors[seg] & 255) - this.skyBlue;
            this.skyRed += dR * segPos / segLen;
            this.skyGreen += dG * segPos / segLen;
            this.skyBlue += dB * segPos / segLen;
        }
    }
}

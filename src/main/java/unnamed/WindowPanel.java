/*
 * Models a box-shaped panel in fixed-point world space, which is rendered and collided against by
 * the same object. read or the constructor sets bounds, colors, textures, an optional slope
 * (orientation) and an outline bit mask; createFrame can then cut a rim off the panel's upper face
 * and return it as four extra panels. draw projects the corners through Camera into static scratch
 * arrays that the drawFaces, drawFront and outline helpers read afterwards, so those helpers rely
 * on draw running first in the same call. intersect tests a Ball's last move against the box faces
 * and, for sloped panels, against the slope plane, writing the contact point and a surface code
 * back into the ball.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class WindowPanel
{
    /**
     * Scratch shared by every panel and filled by draw: screenX holds near-right, near-left,
     * far-right and far-left x; screenY holds near-bottom, far-bottom, then the top y of the
     * near-right, near-left, far-right and far-left corners.
     */
    private static int[] screenX = new int[4];
    private static int[] screenY = new int[6];
    /**
     * draw first stores world z in nearDepth and farDepth and then replaces them with projected
     * depth; clipBase keeps the near z after clipping to the camera's near plane.
     */
    private static int farDepth;
    private static int nearDepth;
    private static int clipBase;
    /**
     * Shared output of every intersection test; Ball.nextPos is set to this same array, so a later
     * test on any panel overwrites it.
     */
    private static final int[] hitPoint = new int[3];
    public int width;
    public int height;
    public int depth;
    public int left;
    public int top;
    public int base;
    private int baseColor;
    private int topColor;
    private int bottomColor;
    private boolean shaded;
    /**
     * Shaded colors by face: 0 left side, 1 right side, 2 front, 5 flat upper face, 6 and 7 south
     * and north slopes, 8 and 9 east and west slopes.
     */
    private int[] faceColors = new int[10];
    private PixelBuffer topSurface;
    private PixelBuffer bottomSurface;
    /**
     * Texture extents in fixed point, read as a byte shifted left by 11, so a byte of 4 gives
     * 8192.
     */
    private int topOffsetA;
    private int topOffsetB;
    private int bottomOffsetB;
    private int bottomOffsetA;
    private int thickness;
    private int inset;
    /**
     * When true the matching face is drawn with SoftRenderer.MODE_FLAT instead of MODE_NONE.
     */
    private boolean leftEdgeFlag;
    private boolean rightEdgeFlag;
    private boolean topEdgeFlag;
    private boolean bottomEdgeFlag;
    public boolean hasThickness;
    /**
     * At most one facing flag is set; each lowers one edge of the upper face into a slope.
     */
    private boolean facingNorth;
    private boolean facingSouth;
    private boolean facingEast;
    private boolean facingWest;
    // Unit normal in 14-bit fixed point
    public int[] normal = new int[3];
    /**
     * Set to 2 for a top texture named windowKiss and to 0 for frame pieces; 1 otherwise.
     */
    public int kind = 1;
    /**
     * Outline bits: 0x1-0x8 front left, right, top and bottom edges; 0x10 and 0x20 far left and
     * right verticals; 0x40 far top edge; 0x100 and 0x200 left and right top edges; 0x400 and
     * 0x800 left and right bottom edges; 0x1000 inner lines across the upper face.
     */
    private int edgeMask;

    public WindowPanel()
    {
    }

    /**
     * Builds an untextured, flat, frameless panel with every face in baseColor; createFrame uses
     * this for rim pieces.
     */
    public WindowPanel(int left, int top, int base, int width, int height, int depth, int baseColor, int edgeMask)
    {
        this.left = left;
        this.top = top;
        this.base = base;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.baseColor = baseColor;
        this.topColor = baseColor;
        this.bottomColor = baseColor;
        // applySettings resets edgeMask to 0, so the given mask must be stored after this call.
        this.applySettings(-1, -1, 0, null, -1, 0, 0);
        this.edgeMask = edgeMask;
    }

    /**
     * Reads six shorts of bounds, three RGB triples, two optional texture records, a flag byte and
     * a frame byte; returns false on any IOException, leaving fields read so far already changed.
     */
    public final boolean read(DataInputStream stream, String[] names)
    {
        try
        {
            this.readBounds(stream);
            // Three unsigned bytes pack as 0xRRGGBB.
            this.topColor = (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
            this.bottomColor = (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
            this.baseColor = (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
            byte topTexture = stream.readByte();
            this.topSurface = null;
            if(topTexture != -1)
            {
                // Offsets are read only when a texture index follows; -1 means no texture and no
                // offset bytes.
                this.topOffsetA = (stream.readByte() & 255) << 11;
                this.topOffsetB = (stream.readByte() & 255) << 11;
            }

            byte bottomTexture = stream.readByte();
            this.bottomSurface = null;
            if(bottomTexture != -1)
            {
                this.bottomOffsetA = (stream.readByte() & 255) << 11;
                this.bottomOffsetB = (stream.readByte() & 255) << 11;
            }

            byte flags;
            // The top three bits minus one give the orientation: 0x00 gives -1 (flat), 0x20 gives
            // 0 (south), 0x60 gives 2 (north).
            int orientation = (((flags = stream.readByte()) & 255) >> 5) - 1;
            byte frame;
            // High nibble times 4 is the thickness and low nibble times 4 the inset; a frame byte
            // of 0x32 gives thickness 12 and inset 8.
            int frameThickness = ((frame = stream.readByte()) & 240) >> 2;
            this.applySettings(topTexture, bottomTexture, flags, names, orientation, (frame & 15) << 2, frameThickness);
            return true;
        }
        catch(IOException exception)
        {
            return false;
        }
    }

    /**
     * Texture indices look up names in the given array and load sprites through
     * MathUtil.getCachedSprite.
     */
    private final void applySettings(int topTexture, int bottomTexture, int flags, String[] names, int orientation, int inset, int thickness)
    {
        if(topTexture != -1)
        {
            this.topSurface = MathUtil.getCachedSprite(names[topTexture]);
            if(names[topTexture].equals("windowKiss"))
            {
                this.kind = 2;
            }
        }

        if(bottomTexture != -1)
        {
            this.bottomSurface = MathUtil.getCachedSprite(names[bottomTexture]);
        }

        // Bits 0-2 allow texturing on left, right and front only when a top texture exists; bit 3
        // needs a bottom texture.
        this.leftEdgeFlag = (flags & 1) == 0 || this.topSurface == null;
        this.rightEdgeFlag = (flags & 2) == 0 || this.topSurface == null;
        this.topEdgeFlag = (flags & 4) == 0 || this.topSurface == null;
        this.bottomEdgeFlag = (flags & 8) == 0 || this.bottomSurface == null;
        this.shaded = true;
        this.inset = inset;
        this.thickness = thickness;
        this.setOrientation(orientation);
        // A frame needs both a positive thickness and a positive inset.
        this.hasThickness = this.thickness > 0 && this.inset > 0;
        // Flag bit 4 turns outlines on; otherwise edgeMask is cleared.
        if((flags & 16) == 16)
        {
            // 3259 (0xCBB) drops bits 0x4, 0x40, 0x100 and 0x200, the edges lying along the upper
            // face.
            this.edgeMask = this.hasThickness?3259:4095;
            return;
        }

        this.edgeMask = 0;
    }

    /**
     * Copies up to ten packed colors with 9 bits per channel (red at bit 18, green at bit 9),
     * scaling each channel by an 8-bit tint channel when shaded, which only applySettings turns
     * on.
     */
    public final void shadeColors(int[] colors)
    {
        for(int index = 0; index < this.faceColors.length && index < colors.length; ++index)
        {
            if(this.shaded)
            {
                // Indices 0-4 are the sides and front, tinted by topColor; 5-9 are the upper face
                // variants, tinted by bottomColor.
                int tint = index < 5?this.topColor:this.bottomColor;
                // Channel 511 with tint 128 gives 511 * 128 >> 8 = 255; the product stays within 9
                // bits because the tint is at most 255.
                int red = ((colors[index] >> 18 & 511) * (tint >> 16 & 255) >> 8) << 18;
                int green = ((colors[index] >> 9 & 511) * (tint >> 8 & 255) >> 8) << 9;
                int blue = (colors[index] & 511) * (tint & 255) >> 8;
                this.faceColors[index] = red | green | blue;
            }
            else
            {
                this.faceColors[index] = colors[index];
            }
        }

    }

    /**
     * Order on the stream is left, top, base, width, height, depth as signed 16-bit values.
     */
    public final void readBounds(DataInputStream stream) throws IOException
    {
        this.left = stream.readShort();
        this.top = stream.readShort();
        this.base = stream.readShort();
        this.width = stream.readShort();
        this.height = stream.readShort();
        this.depth = stream.readShort();
    }

    /**
     * Projects near and far corners, culls the panel if off screen, picks which faces are visible
     * and draws outlines before faces.
     */
    public final void draw(Camera camera, PixelBuffer buffer, boolean blended)
    {
        // Texture span along the depth at the same rate as topOffsetA across the width; topOffsetA
        // 8192, depth 20 and width 40 give 4096.
        int step = this.topOffsetA * this.depth / this.width;
        int start = 0;
        int end = 0 + step;
        clipBase = this.base;
        nearDepth = this.base;
        farDepth = this.base + this.depth;
        int nearPlane = camera.posZ + 16;
        // A panel starting in front of the near plane has its near face moved to it and its
        // texture start advanced; with step 4096, depth 20 and 5 units clipped, start becomes
        // 1024.
        if(this.base < nearPlane)
        {
            start = 0 + step * (nearPlane - this.base) / this.depth;
            clipBase = nearPlane;
            nearDepth = nearPlane;
        }

        // North and south slopes fall across the width, east and west across the depth, so rise is
        // the matching dimension.
        boolean slantedSide = this.facingNorth || this.facingSouth;
        boolean slanted = slantedSide || this.facingEast || this.facingWest;
        int[] point = camera.project(this.left + this.width, this.top + this.height, nearDepth);
        screenX[0] = point[0];
        int nearY = point[1];
        int nearSlantY = point[1];
        if(slanted)
        {
            int rise = slantedSide?this.width:this.depth;
            // Only the y of this projection is kept; it is the screen height of the slope's lower
            // edge.
            nearSlantY = camera.project(this.left, this.top + this.height - rise, nearDepth)[1];
        }

        point = camera.project(this.left, this.top, nearDepth);
        screenX[1] = point[0];
        screenY[0] = point[1];
        // nearDepth now holds the projected depth used by every drawing call.
        nearDepth = point[2];
        point = camera.project(this.left + this.width, this.top + this.height, farDepth);
        screenX[2] = point[0];
        int farY = point[1];
        int farSlantY = point[1];
        if(slanted)
        {
            int rise = slantedSide?this.width:this.depth;
            farSlantY = camera.project(this.left, this.top + this.height - rise, farDepth)[1];
        }

        point = camera.project(this.left, this.top, farDepth);
        screenX[3] = point[0];
        screenY[1] = point[1];
        farDepth = point[2];
        // South lowers the right edge, north the left edge, east the near edge and west the far
        // edge of the upper face.
        screenY[2] = !this.facingSouth && !this.facingEast?nearY:nearSlantY;
        screenY[3] = !this.facingNorth && !this.facingEast?nearY:nearSlantY;
        screenY[4] = !this.facingSouth && !this.facingWest?farY:farSlantY;
        screenY[5] = !this.facingNorth && !this.facingWest?farY:farSlantY;
        // Drawing proceeds only when the far rectangle overlaps the buffer horizontally and
        // vertically.
        if(screenX[3] <= buffer.width && screenX[2] >= 0 && farY <= buffer.height && screenY[1] >= 0)
        {
            // A side counts as visible when its far edge projects farther out than its near edge;
            // the upper face when its far edge sits higher, with slope-specific tests otherwise.
            boolean leftVisible = screenX[3] < screenX[1];
            boolean rightVisible = screenX[2] > screenX[0];
            boolean topVisible = farY < nearY || this.facingEast && farSlantY < nearSlantY || this.facingNorth && screenX[0] - screenX[2] > screenY[2] - screenY[4] || this.facingSouth && screenX[3] - screenX[1] > screenY[3] - screenY[5];
            // The front face is skipped once it has been clipped to the near plane.
            boolean frontVisible = screenX[0] > screenX[1] && this.base >= nearPlane;
            this.drawOutlines(buffer, camera, frontVisible, topVisible, leftVisible, rightVisible);
            this.drawFaces(buffer, camera, frontVisible, topVisible, leftVisible, rightVisible, blended, slantedSide, start, end);
        }
    }

    // The segment tests below interpolate with a 10-bit fixed point fraction.
    public final boolean intersectsMinZ(int[] from, int[] to, int margin)
    {
        // Tests a move in +z against the front face of the box grown by margin; the move must
        // start before the plane and end on or past it.
        int toZ = to[2];
        int plane = this.base - margin;
        if(toZ < plane)
        {
            return false;
        }

        int fromZ = from[2];
        int span;
        if((span = toZ - fromZ) <= 0)
        {
            return false;
        }

        int deltaX = to[0] - from[0];
        int deltaY = to[1] - from[1];
        int travel;
        if((travel = plane - fromZ) < 0)
        {
            return false;
        }

        // From z 90 to z 110 with the plane at 100, span is 20, travel 10 and fraction 512 (half
        // of 1024), so a deltaX of 8 moves the hit x by 4; deltas beyond about two million would
        // overflow deltaX * fraction.
        int fraction = (travel << 10) / span;
        hitPoint[0] = from[0] + (deltaX * fraction >> 10);
        hitPoint[1] = from[1] + (deltaY * fraction >> 10);
        // The hit sits one unit outside the plane, and only the unexpanded bounds are checked for
        // it.
        hitPoint[2] = plane - 1;
        int hitX = hitPoint[0];
        int hitY = hitPoint[1];
        return hitX >= this.left && hitX < this.left + this.width && hitY >= this.top && hitY < this.top + this.height;
    }

    /**
     * Mirror of intersectsMinZ for a move in -z against the back face, placing the hit one unit
     * beyond it.
     */
    public final boolean intersectsMaxZ(int[] from, int[] to, int margin)
    {
        int toZ = to[2];
        int plane = this.base + this.depth - 1 + margin;
        if(toZ > plane)
        {
            return false;
        }

        int fromZ = from[2];
        int span;
        if((span = fromZ - toZ) <= 0)
        {
            return false;
        }

        int deltaX = to[0] - from[0];
        int deltaY = to[1] - from[1];
        int travel;
        if((travel = fromZ - plane) < 0)
        {
            return false;
        }

        int fraction = (travel << 10) / span;
        hitPoint[0] = from[0] + (deltaX * fraction >> 10);
        hitPoint[1] = from[1] + (deltaY * fraction >> 10);
        hitPoint[2] = plane + 1;
        int hitX = hitPoint[0];
        int hitY = hitPoint[1];
        return hitX >= this.left && hitX < this.left + this.width && hitY >= this.top && hitY < this.top + this.height;
    }

    /**
     * Tests a downward move against the upper face at top + height - 1 + margin, checking the hit
     * against the x and z extent.
     */
    public final boolean intersectsMaxY(int[] from, int[] to, int margin)
    {
        int toY = to[1];
        int plane = this.top + this.height - 1 + margin;
        if(toY > plane)
        {
            return false;
        }

        int fromY = from[1];
        int span;
        if((span = fromY - toY) <= 0)
        {
            return false;
        }

        int deltaX = to[0] - from[0];
        int deltaZ = to[2] - from[2];
        int travel;
        if((travel = fromY - plane) < 0)
        {
            return false;
        }

        int fraction = (travel << 10) / span;
        hitPoint[0] = from[0] + (deltaX * fraction >> 10);
        hitPoint[1] = plane + 1;
        hitPoint[2] = from[2] + (deltaZ * fraction >> 10);
        int hitX = hitPoint[0];
        int hitZ = hitPoint[2];
        return hitX >= this.left && hitX < this.left + this.width && hitZ >= this.base && hitZ < this.base + this.depth;
    }

    /**
     * Same scheme along x for a move in +x against the left face.
     */
    public final boolean intersectsMinX(int[] from, int[] to, int margin)
    {
        int toX = to[0];
        int plane = this.left - margin;
        if(toX < plane)
        {
            return false;
        }

        int fromX = from[0];
        int span;
        if((span = toX - fromX) <= 0)
        {
            return false;
        }

        int deltaY = to[1] - from[1];
        int deltaZ = to[2] - from[2];
        int travel;
        if((travel = plane - fromX) < 0)
        {
            return false;
        }

        int fraction = (travel << 10) / span;
        hitPoint[0] = plane - 1;
        hitPoint[1] = from[1] + (deltaY * fraction >> 10);
        hitPoint[2] = from[2] + (deltaZ * fraction >> 10);
        int hitY = hitPoint[1];
        int hitZ = hitPoint[2];
        return hitY >= this.top && hitY < this.top + this.height && hitZ >= this.base && hitZ < this.base + this.depth;
    }

    /**
     * Same scheme along x for a move in -x against the right face.
     */
    public final boolean intersectsMaxX(int[] from, int[] to, int margin)
    {
        int toX = to[0];
        int plane = this.left + this.width - 1 + margin;
        if(toX > plane)
        {
            return false;
        }

        int fromX = from[0];
        int span;
        if((span = fromX - toX) <= 0)
        {
            return false;
        }

        int deltaY = to[1] - from[1];
        int deltaZ = to[2] - from[2];
        int travel;
        if((travel = fromX - plane) < 0)
        {
            return false;
        }

        int fraction = (travel << 10) / span;
        hitPoint[0] = plane + 1;
        hitPoint[1] = from[1] + (deltaY * fraction >> 10);
        hitPoint[2] = from[2] + (deltaZ * fraction >> 10);
        int hitY = hitPoint[1];
        int hitZ = hitPoint[2];
        return hitY >= this.top && hitY < this.top + this.height && hitZ >= this.base && hitZ < this.base + this.depth;
    }

    /**
     * Half-open box: the upper bound of each axis is excluded.
     */
    public final boolean containsPoint(int x, int y, int z)
    {
        return x >= this.left && x < this.left + this.width?(y >= this.top && y < this.top + this.height?z >= this.base && z < this.base + this.depth:false):false;
    }

    /**
     * Runs the box face tests on the ball's move from its previous position; for sloped panels it
     * then decides by which side of the slope plane each end lies.
     */
    public final boolean intersect(Ball ball)
    {
        int[] position = ball.getPosition();
        int[] previous = ball.getPreviousPosition();
        boolean hit = this.intersectFaces(ball, previous, position);
        // A slope is only checked if a face was hit or the move started inside the box.
        if(this.facingEast | this.facingWest | this.facingSouth | this.facingNorth)
        {
            boolean inside = this.containsPoint(previous[0], previous[1], previous[2]);
            if(!hit && !inside)
            {
                return false;
            }

            // The plane passes through the slope's high edge: left for south, right for north, far
            // for east, near for west.
            int originX = this.left;
            int originY = this.top + this.height;
            int originZ = this.base;
            if(this.facingNorth)
            {
                originX += this.width;
            }
            else if(this.facingEast)
            {
                originZ += this.depth;
            }

            // Signed distances from the slanted plane
            int distance = (position[0] - originX) * this.normal[0] + (position[1] - originY) * this.normal[1] + (position[2] - originZ) * this.normal[2] >> 14;
            int previousDistance = (previous[0] - originX) * this.normal[0] + (previous[1] - originY) * this.normal[1] + (previous[2] - originZ) * this.normal[2] >> 14;
            // Zero distance counts as in front of the slope.
            boolean inFront = distance >= 0;
            boolean previousInFront = previousDistance >= 0;
            // With a face hit, both ends above the slope means a miss and both below keeps the
            // face hit; without one, only a move from above to below can hit.
            if(hit)
            {
                if(inFront && previousInFront)
                {
                    return false;
                }

                if(!inFront && !previousInFront)
                {
                    return true;
                }
            }
            else if(!previousInFront || inFront)
            {
                return false;
            }

            // Both ends are projected onto the plane and blended by their distances; distances 6
            // and -2 place the hit 6/8 of the way from the previous projection.
            int previousAbs = Math.abs(previousDistance);
            int total = Math.abs(distance) + previousAbs;
            int[] projected = new int[]{position[0] - (distance * this.normal[0] >> 14), position[1] - (distance * this.normal[1] >> 14), position[2] - (distance * this.normal[2] >> 14)};
            int[] previousProjected = new int[]{previous[0] - (previousDistance * this.normal[0] >> 14), previous[1] - (previousDistance * this.normal[1] >> 14), previous[2] - (previousDistance * this.normal[2] >> 14)};
            if(total != 0)
            {
                hitPoint[0] = previousProjected[0] + (projected[0] - previousProjected[0]) * previousAbs / total;
                hitPoint[1] = previousProjected[1] + (projected[1] - previousProjected[1]) * previousAbs / total;
                hitPoint[2] = previousProjected[2] + (projected[2] - previousProjected[2]) * previousAbs / total;
            }
            else
            {
                hitPoint[0] = projected[0];
                hitPoint[1] = projected[1];
                hitPoint[2] = projected[2];
            }

            // nextPos and surfaceType are written even when the point falls outside the box and
            // false is returned.
            ball.nextPos = hitPoint;
            ball.surfaceType = 4;
            return this.containsPoint(hitPoint[0], hitPoint[1], hitPoint[2]);
        }

        return hit;
    }

    /**
     * The first face hit wins in the order upper, front, left, right, back, so a move through a
     * corner reports the upper face.
     */
    private final boolean intersectFaces(Ball ball, int[] from, int[] to)
    {
        if(this.intersectsMaxY(from, to, ball.power))
        {
            ball.nextPos = hitPoint;
            ball.surfaceType = 0;
            return true;
        }

        if(this.intersectsMinZ(from, to, ball.power))
        {
            ball.nextPos = hitPoint;
            ball.surfaceType = 1;
            return true;
        }

        if(this.intersectsMinX(from, to, ball.power))
        {
            ball.nextPos = hitPoint;
            ball.surfaceType = 3;
            return true;
        }

        if(this.intersectsMaxX(from, to, ball.power))
        {
            ball.nextPos = hitPoint;
            ball.surfaceType = 2;
            return true;
        }

        if(this.intersectsMaxZ(from, to, ball.power))
        {
            ball.nextPos = hitPoint;
            ball.surfaceType = 5;
            return true;
        }

        return false;
    }

    /**
     * Flat panels get an up normal of 16384; sloped ones build two in-plane axes, normalize the
     * tilted one and combine them.
     */
    private final void setOrientation(int orientation)
    {
        this.facingSouth = orientation == 0;
        this.facingEast = orientation == 1;
        this.facingNorth = orientation == 2;
        this.facingWest = orientation == 3;
        if(orientation == -1)
        {
            this.normal[0] = 0;
            this.normal[1] = 16384;
            this.normal[2] = 0;
            return;
        }

        int[] axisU = new int[]{16384, 0, 0};
        int[] axisV = new int[]{0, 0, 16384};
        int length;
        // East and west tilt the z axis by the depth, so east's normal leans toward -z and west's
        // toward +z.
        if(!this.facingSouth && !this.facingNorth)
        {
            axisV[1] = this.facingWest?this.depth:-this.depth;
            axisV[2] = this.depth;
            if((length = MathUtil.sqrtApprox(axisV[1] * axisV[1] + axisV[2] * axisV[2])) != 0)
            {
                axisV[1] = (axisV[1] << 14) / length;
                axisV[2] = (axisV[2] << 14) / length;
            }
        }
        else
        {
            // North and south tilt the x axis by the width; south's axis (w, w, 0) normalizes to
            // about 11585 per component.
            axisU[0] = this.width;
            axisU[1] = this.facingSouth?this.width:-this.width;
            if((length = MathUtil.sqrtApprox(axisU[0] * axisU[0] + axisU[1] * axisU[1])) != 0)
            {
                axisU[0] = (axisU[0] << 14) / length;
                axisU[1] = (axisU[1] << 14) / length;
            }
        }

        // Cross product with the y term negated, so a flat panel's (x, z) axes give +y; south
        // yields about (11585, 11585, 0).
        this.normal[0] = (axisU[1] * axisV[2] - axisU[2] * axisV[1]) >> 14;
        this.normal[1] = (axisU[0] * axisV[2] - axisU[2] * axisV[0]) >> 14;
        this.normal[2] = (axisU[0] * axisV[1] - axisU[1] * axisV[0]) >> 14;
    }

    /**
     * Cuts thickness off the upper face and fills four slots from offset with rim pieces of width
     * inset around it; nothing is written without a frame.
     */
    public final void createFrame(WindowPanel[] panels, int offset)
    {
        if(this.hasThickness)
        {
            // Height shrinks on every call, so the rim pieces start where the panel now ends.
            this.height -= this.thickness;
            int frameTop = this.top + this.height;
            // With width 40, depth 20, inset 4 and base 100, the front and back strips span z
            // 100-104 and 116-120, the side strips x 0-4 and 36-40 over z 104-116.
            panels[offset + 0] = new WindowPanel(this.left, frameTop, this.base, this.width, this.thickness, this.inset, this.baseColor, 4871);
            panels[offset + 1] = new WindowPanel(this.left, frameTop, this.base + this.depth - this.inset, this.width, this.thickness, this.inset, this.baseColor, 4984);
            panels[offset + 2] = new WindowPanel(this.left, frameTop, this.base + this.inset, this.inset, this.thickness, this.depth - (this.inset << 1), this.baseColor, 2848);
            panels[offset + 3] = new WindowPanel(this.left + this.width - this.inset, frameTop, this.base + this.inset, this.inset, this.thickness, this.depth - (this.inset << 1), this.baseColor, 1808);
            panels[offset + 0].kind = 0;
            panels[offset + 1].kind = 0;
            panels[offset + 2].kind = 0;
            panels[offset + 3].kind = 0;
        }

    }

    /**
     * Draws at most one side, then the upper face, then the front; sides and front use the top
     * texture and color, the upper face the bottom ones.
     */
    private final void drawFaces(PixelBuffer buffer, Camera camera, boolean frontVisible, boolean topVisible, boolean leftVisible, boolean rightVisible, boolean blended, boolean slantedSide, int start, int end)
    {
        // The left side runs far to near with texture coordinates end to start, the right near to
        // far with start to end, so both map z the same way.
        if(leftVisible)
        {
            SoftRenderer.drawTexturedQuad(buffer, this.base + this.depth - camera.posZ, clipBase - camera.posZ, screenX[3], screenY[5], screenY[1], farDepth, screenX[1], screenY[3], screenY[0], nearDepth, this.topSurface, this.topColor, this.faceColors[0], end, start, 0, this.topOffsetB, this.leftEdgeFlag?SoftRenderer.MODE_FLAT:SoftRenderer.MODE_NONE, blended);
        }
        else if(rightVisible)
        {
            SoftRenderer.drawTexturedQuad(buffer, clipBase - camera.posZ, this.base + this.depth - camera.posZ, screenX[0], screenY[2], screenY[0], nearDepth, screenX[2], screenY[4], screenY[1], farDepth, this.topSurface, this.topColor, this.faceColors[1], start, end, 0, this.topOffsetB, this.rightEdgeFlag?SoftRenderer.MODE_FLAT:SoftRenderer.MODE_NONE, blended);
        }

        if(topVisible)
        {
            // Slopes across the width are filled as one flat-colored polygon without texture.
            if(slantedSide)
            {
                int[][] corners = new int[][]{{screenX[0], screenY[2], nearDepth}, {screenX[1], screenY[3], nearDepth}, {screenX[3], screenY[5], farDepth}, {screenX[2], screenY[4], farDepth}};
                int colorIndex = this.facingSouth?6:7;
                SoftRenderer.fillPolygon(buffer, corners, 0xff000000 | SoftRenderer.modulateColor(this.bottomColor, this.faceColors[colorIndex]));
            }
            else
            {
                int colorIndex = this.facingWest?9:(this.facingEast?8:5);
                SoftRenderer.drawTexturedQuadRows(buffer, this.base + this.depth - camera.posZ, clipBase - camera.posZ, screenY[5], screenX[3], screenX[2], farDepth, screenY[3], screenX[1], screenX[0], nearDepth, this.bottomSurface, this.bottomColor, this.faceColors[colorIndex], 0, this.bottomOffsetB, 0, this.bottomOffsetA, this.bottomEdgeFlag?SoftRenderer.MODE_FLAT:SoftRenderer.MODE_NONE, blended);
            }
        }

        if(frontVisible)
        {
            this.drawFront(buffer, camera, blended, slantedSide);
        }
    }

    /**
     * Sloped panels draw the front as one trapezoid quad at constant depth; other panels are drawn
     * row by row.
     */
    private final void drawFront(PixelBuffer buffer, Camera camera, boolean blended, boolean slantedSide)
    {
        if(slantedSide)
        {
            SoftRenderer.drawTexturedQuad(buffer, this.base - camera.posZ, this.base - camera.posZ, screenX[1], screenY[3], screenY[0], nearDepth, screenX[0], screenY[2], screenY[0], nearDepth, this.topSurface, this.topColor, this.faceColors[2], 0, this.topOffsetA, 0, this.topOffsetB, this.topEdgeFlag?SoftRenderer.MODE_FLAT:SoftRenderer.MODE_NONE, blended);
            return;
        }

        // Rows are clamped to the buffer, and a zero-height front draws nothing, which also avoids
        // dividing by zero.
        int bufferHeight = buffer.height;
        int firstRow = screenY[3] < 0?0:screenY[3];
        int lastRow = screenY[0] >= bufferHeight?bufferHeight - 1:screenY[0];
        int rows;
        if((rows = screenY[0] - screenY[3]) != 0)
        {
            // With rows 40, topOffsetB 8192 and the top row at -10, step is 204 and textureV
            // starts at 2048 for the first drawn row.
            int step = this.topOffsetB / rows;
            int textureV = this.topOffsetB * (firstRow - screenY[3]) / rows;
            for(int row = firstRow; row <= lastRow; ++row)
            {
                // Flat rows use baseColor, whereas the sloped front quad uses topColor.
                if(this.topEdgeFlag)
                {
                    int color = 0xff000000 | SoftRenderer.modulateColor(this.baseColor, this.faceColors[2]);
                    SoftRenderer.drawGradientLine(buffer, screenX[1], row, nearDepth, screenX[0], row, nearDepth, color);
                }
                else
                {
                    SoftRenderer.drawRowSpan(buffer, this.topSurface, screenX[1], screenX[0], row, nearDepth, 0, this.topOffsetA, textureV, this.faceColors[2]);
                }

                textureV += step;
            }
        }
    }

    /**
     * Front edges, then upper edges, then either the left or the right side's edges.
     */
    private final void drawOutlines(PixelBuffer buffer, Camera camera, boolean frontVisible, boolean topVisible, boolean leftVisible, boolean rightVisible)
    {
        if(frontVisible)
        {
            this.drawFrontOutline(buffer);
        }

        if(topVisible)
        {
            this.drawTopOutline(buffer, camera);
        }

        // As in drawFaces, only one side's edges are outlined.
        if(leftVisible)
        {
            this.drawLeftOutline(buffer, topVisible);
            return;
        }

        if(rightVisible)
        {
            this.drawRightOutline(buffer, topVisible);
        }

    }

    /**
     * Draws the right side's bottom edge and far vertical, and its upper edge only when
     * drawTopOutline has not already drawn it.
     */
    private final void drawRightOutline(PixelBuffer buffer, boolean topVisible)
    {
        if((this.edgeMask & 0x800) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[0], screenY[0], nearDepth, screenX[2], screenY[1], farDepth, -16777216);
        }

        if((this.edgeMask & 0x20) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[2], screenY[4], farDepth, screenX[2], screenY[1], farDepth, -16777216);
        }

        if(!topVisible && (this.edgeMask & 0x200) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[0], screenY[2], nearDepth, screenX[2], screenY[4], farDepth, -16777216);
        }

    }

    /**
     * Left-side counterpart of drawRightOutline using bits 0x400, 0x10 and 0x100.
     */
    private final void drawLeftOutline(PixelBuffer buffer, boolean topVisible)
    {
        if((this.edgeMask & 0x400) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[0], nearDepth, screenX[3], screenY[1], farDepth, -16777216);
        }

        if((this.edgeMask & 0x10) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[3], screenY[5], farDepth, screenX[3], screenY[1], farDepth, -16777216);
        }

        if(!topVisible && (this.edgeMask & 0x100) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[3], nearDepth, screenX[3], screenY[5], farDepth, -16777216);
        }

    }

    private final void drawTopOutline(PixelBuffer buffer, Camera camera)
    {
        // Nudge the depth by one step so the outline wins the depth test
        int nearShade = (nearDepth >>> 24) + 1;
        // A top depth byte of 0x7F becomes 0x80 << 24; 255 would overflow, so it stays at
        // 0xFF000000.
        nearShade = nearShade > 255?-16777216:nearShade << 24;
        int farShade = (farDepth >>> 24) + 1;
        farShade = farShade > 255?-16777216:farShade << 24;
        if((this.edgeMask & 0x40) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[3], screenY[5], farShade, screenX[2], screenY[4], farShade, -16777216);
        }

        // Takes x from projections inset by depth at the raised height, but y from the far corner
        // rows.
        if((this.edgeMask & 0x1000) != 0)
        {
            int startX = camera.project(this.left + this.depth, this.top + this.height + this.thickness, this.base + this.depth)[0];
            int endX = camera.project(this.left + this.width - this.depth, this.top + this.height + this.thickness, this.base + this.depth)[0];
            SoftRenderer.drawGradientLine(buffer, startX, screenY[5], farShade, endX, screenY[4], farShade, -16777216);
        }

        // Same inner line at the clipped near z, using the near corner rows.
        if((this.edgeMask & 0x1000) != 0)
        {
            int startX = camera.project(this.left + this.depth, this.top + this.height + this.thickness, clipBase)[0];
            int endX = camera.project(this.left + this.width - this.depth, this.top + this.height + this.thickness, clipBase)[0];
            SoftRenderer.drawGradientLine(buffer, startX, screenY[3], nearShade, endX, screenY[2], nearShade, -16777216);
        }

        if((this.edgeMask & 0x100) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[3], nearShade, screenX[3], screenY[5], farShade, -16777216);
        }

        if((this.edgeMask & 0x200) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[0], screenY[2], nearShade, screenX[2], screenY[4], farShade, -16777216);
        }

    }

    /**
     * Each bit draws one front edge at near depth in opaque black, using the sloped top ys.
     */
    private final void drawFrontOutline(PixelBuffer buffer)
    {
        if((this.edgeMask & 1) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[3], nearDepth, screenX[1], screenY[0], nearDepth, -16777216);
        }

        if((this.edgeMask & 2) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[0], screenY[2], nearDepth, screenX[0], screenY[0], nearDepth, -16777216);
        }

        if((this.edgeMask & 4) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[3], nearDepth, screenX[0], screenY[2], nearDepth, -16777216);
        }

        if((this.edgeMask & 8) != 0)
        {
            SoftRenderer.drawGradientLine(buffer, screenX[1], screenY[0], nearDepth, screenX[0], screenY[0], nearDepth, -16777216);
        }

    }
}

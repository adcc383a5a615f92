/*
 * Simulates and draws a fixed pool of particles in 14-bit fixed point. The setters fill the public
 * parameters. restart then normalises direction, builds a basis around it and spawns the first
 * emitCount particles. update advances each live particle by velocity and gravity, and refills
 * expired slots from an emission budget. render draws each live particle as a line across its last
 * step, with a colour that moves from colorStart to colorEnd as it ages, and tests its depth
 * against the pixel buffer. The shared dead flag turns update and render off; it starts true, so
 * nothing happens until reset runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    public int emitRate,
            particleCount,
            emitCount,
            startRadius;
    public int[] origin,
            direction,
            gravity;
    public int speed,
            lifetime,
            delay;
    public int coneAngle,
            speedVariance,
            lifetimeVariance;
    public int mode,
            colorStart,
            colorEnd;
    /**
     * Three ints per particle. After each update, prevPositions holds the newest point and
     * positions holds the one before it, and render joins the two.
     */
    private int[] positions,
            prevPositions,
            velocities,
            lifetimes,
            axes,
            normal;
    /**
     * budget grows by emitRate*dt while emitting, and each spawn costs 16384. scale and scale2
     * hold the sine and cosine of half the cone angle. timer counts the delay down.
     */
    private int budget,
            scale,
            scale2,
            timer;
    /**
     * continuous means delay was 0. dead switches update and render off. stopping ends emission
     * while letting live particles finish.
     */
    private boolean continuous,
            dead,
            stopping;
    public static final int[] DEFAULT_GRAVITY = {
        0, -10035, 0
    };

    public ParticleSystem() {
        axes = new int[3];
        normal = new int[3];
        // continuous is false and timer is 0 here, so this only sets dead.
        requestStop(true);
    }

    public final void setMotion(int[] o, int[] d, int m, int s, int l, int[] g) {
        origin = o;
        direction = d;
        mode = m;
        speed = s;
        lifetime = l;
        gravity = g;
    }

    public final void setEmission(int c, int e, int dec, int del) {
        particleCount = c;
        emitCount = e;
        emitRate = dec;
        delay = del;
    }

    public final void setSpread(int a, int sv, int lv, int s) {
        coneAngle = a;
        speedVariance = sv;
        lifetimeVariance = lv;
        startRadius = s;
    }

    public final void setColors(int start, int end, boolean useEnd) {
        colorStart = start;
        colorEnd = end;
    }

    public final void reset() {
        if (lifetime == 0) {
            dead = true;
            return;
        }
        // discard buffers of incorrect size
        final int positionCount = particleCount * 3;
        // Buffers are reused while particleCount is unchanged; otherwise the old ones are dropped
        // before the new ones are allocated.
        if (positions != null && positions.length != positionCount) {
            positions = null;
            prevPositions = null;
            velocities = null;
            lifetimes = null;
            System.gc();
        }
        if (positions == null) {
            positions = new int[positionCount];
            prevPositions = new int[positionCount];
            velocities = new int[positionCount];
            lifetimes = new int[particleCount];
        }
        // particle counts down from emitCount, so only the first emitCount slots spawn; the rest
        // start at lifetime 0 and wait for budget in update.
        for (int i = 0, particle = emitCount; i < particleCount; ++i, --particle) {
            if (particle <= 0 || direction == null || origin == null
                    || gravity == null) {
                lifetimes[i] = 0;
            } else {
                spawnParticle(i);
            }
        }
        dead = false;
        stopping = false;
        // The spawns above took 16384 each from budget, so it is cleared here. Delay 0 means
        // emission continues until stopped; any other delay is an emission window in update's time
        // units.
        timer = delay;
        continuous = (delay == 0);
        budget = 0;
    }

    public final void restart() {
        // spawnParticle reads scale, scale2, axes and normal, so they are set first; while scale
        // is still 0, every spawn stops early.
        updateAxes();
        reset();
    }

    public final void updateAxes() {
        if (direction == null) {
            return;
        }
        scale = MathUtil.sin((coneAngle >> 1));
        scale2 = MathUtil.cos((coneAngle >> 1));
        // normalise the direction (14-bit fixed point)
        int len = MathUtil.sqrtApprox((((direction[0] * direction[0]) >>> 14)
                + ((direction[1] * direction[1]) >>> 14)
                + ((direction[2] * direction[2]) >>> 14)));
        len <<= 7;
        if (len == 0) {
            dead = true;
            return;
        }
        // The unit vector is written back into the array given to setMotion, which changes the
        // caller's array in place.
        direction[0] = ((direction[0] << 14) / len);
        direction[1] = ((direction[1] << 14) / len);
        direction[2] = ((direction[2] << 14) / len);
        // pick a vector perpendicular to the direction
        normal[0] = direction[0];
        normal[1] = direction[1];
        normal[2] = direction[2];
        // Each case swaps two components and negates one, so the dot product with direction is
        // zero; direction (0, 0, 16384) takes the first case and gives (0, -16384, 0).
        if (normal[0] == 0) {
            int t = normal[1];
            normal[1] = -normal[2];
            normal[2] = t;
        } else if (normal[1] == 0) {
            int t = normal[0];
            normal[0] = -normal[2];
            normal[2] = t;
        } else {
            int t = normal[0];
            normal[0] = -normal[1];
            normal[1] = t;
            normal[2] = 0;
        }
        // third axis is the cross product of the other two
        axes[0] = (((normal[1] * direction[2]) - (normal[2] * direction[1])) >> 14);
        axes[1] = (((normal[2] * direction[0]) - (normal[0] * direction[2])) >> 14);
        axes[2] = (((normal[0] * direction[1]) - (normal[1] * direction[0])) >> 14);
    }

    private final void spawnParticle(int index) {
        int posI = index * 3;
        int posII = posI + 1;
        int posIII = posI + 2;
        int f = 0;
        if (lifetimeVariance != 0) {
            // Java's remainder keeps the sign, so f is a percentage strictly between
            // -lifetimeVariance and lifetimeVariance: lifetime 1000 with f -7 gives 930.
            f = (MathUtil.random.nextInt() % lifetimeVariance);
        }
        lifetimes[index] = lifetime + (lifetime * f / 100);
        int s = 0;
        if (speedVariance != 0) {
            s = (MathUtil.random.nextInt() % speedVariance);
        }
        s = (speed + (speed * s / 100));
        // Each spawn takes 16384 off the budget, even one that stops below.
        budget -= 16384;
        if (scale == 0) {
            dead = true;
            return;
        }
        // spread is speed times cosine over sine of half the cone angle. Each lateral draw below
        // is signed, with magnitude under spread >> 1.
        int spread = (s * scale2 / scale);
        int pX = 0;
        int pY = 0;
        int pZ = 0;
        // Mode bits switch off velocity terms: bit 0 drops the axes term, bit 1 the forward term
        // along direction, and bit 2 the normal term.
        if ((mode & 1) == 0 && spread != 0) {
            int a = MathUtil.random.nextInt() % (spread >> 1);
            pX += ((a * (scale * axes[0] >> 14)) >> 14);
            pY += ((a * (scale * axes[1] >> 14)) >> 14);
            pZ += ((a * (scale * axes[2] >> 14)) >> 14);
        }
        if ((mode & 2) == 0 && direction != null) {
            pX += (s * direction[0] >> 14);
            pY += (s * direction[1] >> 14);
            pZ += (s * direction[2] >> 14);
        }
        if ((mode & 4) == 0 && spread != 0) {
            int a = MathUtil.random.nextInt() % (spread >> 1);
            pX += ((a * (scale2 * normal[0] >> 14)) >> 14);
            pY += ((a * (scale2 * normal[1] >> 14)) >> 14);
            pZ += ((a * (scale2 * normal[2] >> 14)) >> 14);
        }
        velocities[posI] = pX;
        velocities[posII] = pY;
        velocities[posIII] = pZ;
        pX = 0;
        pY = 0;
        pZ = 0;
        // Offsets the start point by a random angle and a random distance up to startRadius, in the
        // plane of axes and normal.
        if (startRadius != 0) {
            // random angle, 360 degrees in 14-bit fixed point
            int a = MathUtil.nextRandom(5898240);
            int sA = MathUtil.sin(a);
            int cA = MathUtil.cos(a);
            s = MathUtil.nextRandom(startRadius);
            pX = (s * (sA * axes[0] >> 14)) >> 14;
            pY = (s * (sA * axes[1] >> 14)) >> 14;
            pZ = (s * (sA * axes[2] >> 14)) >> 14;
            pX += (s * (cA * normal[0] >> 14)) >> 14;
            pY += (s * (cA * normal[1] >> 14)) >> 14;
            pZ += (s * (cA * normal[2] >> 14)) >> 14;
        }
        positions[posI] = origin[0] + pX;
        positions[posII] = origin[1] + pY;
        positions[posIII] = origin[2] + pZ;
        // prevPositions starts equal to positions, so a new particle has no trail until its first
        // update.
        prevPositions[posI] = positions[posI];
        prevPositions[posII] = positions[posII];
        prevPositions[posIII] = positions[posIII];
        dead = false;
    }

    public final void update(int dt) {
        if (timer > 0) {
            timer -= dt;
        }
        if (direction == null || origin == null || gravity == null) {
            return;
        }
        if (dead) {
            return;
        }
        // This assumes the system is dead once a non-continuous delay has run out or a stop was
        // requested. Any particle still alive below clears the flag, so the system lives until its
        // last particle expires.
        dead = ((!continuous && timer <= 0) || stopping);
        // Budget grows only while emitting. One particle costs 16384, so emitRate 82 over dt 200
        // gives 16400, enough for one spawn.
        if (continuous || timer > 0) {
            if (!stopping) {
                budget += (emitRate * dt);
            } else {
                budget = 0;
            }
        } else {
            budget = 0;
        }
        int pX = 0;
        int pY = 0;
        int pZ = 0;
        int posI = 0;
        int posII = 1;
        int posIII = 2;
        int count = particleCount * 3;
        for (int i = 0, indx = 0; i < count; i += 3, ++indx) {
            // (dt << 10) / 1000 scales dt by 1024/1000, so dt 50 takes 51 from each lifetime.
            lifetimes[indx] -= (dt << 10) / 1000;
            if (lifetimes[indx] > 0) {
                dead = false;
                // The previous newest point moves into positions and the advanced point goes to
                // prevPositions, which gives render a segment spanning one step.
                pX = prevPositions[posI];
                pY = prevPositions[posII];
                pZ = prevPositions[posIII];
                positions[posI] = pX;
                positions[posII] = pY;
                positions[posIII] = pZ;
                // Positions are lifted by 5 bits while adding: velocity 32768 over dt 1000 (step
                // 1024) adds 32768, which is 1024 after the shift back.
                pX <<= 5;
                pY <<= 5;
                pZ <<= 5;
                pX += (velocities[posI] * ((dt << 10) / 1000) >> 10);
                pY += (velocities[posII] * ((dt << 10) / 1000) >> 10);
                pZ += (velocities[posIII] * ((dt << 10) / 1000) >> 10);
                prevPositions[posI] = pX >> 5;
                prevPositions[posII] = pY >> 5;
                prevPositions[posIII] = pZ >> 5;
                // Velocity changes after the position step, so gravity affects motion from the
                // next update; DEFAULT_GRAVITY over dt 1000 adds -10035 to the y velocity.
                velocities[posI] += ((gravity[0] * ((dt << 10) / 1000)) >> 10);
                velocities[posII] += ((gravity[1] * ((dt << 10) / 1000)) >> 10);
                velocities[posIII] += ((gravity[2] * ((dt << 10) / 1000)) >> 10);
            } else {
                // An expired slot is refilled in place while budget allows, and the new particle
                // does not move until the next update.
                if (budget >= 16384) {
                    spawnParticle(indx);
                }
            }
            posI += 3;
            posII += 3;
            posIII += 3;
        }
        // Leftover budget spawns into random slots, possibly replacing live particles. The loop
        // ends because every spawnParticle call takes 16384, even one that returns early.
        while (budget >= 16384) {
            spawnParticle(MathUtil.nextRandom(particleCount));
        }
    }

    public final void requestStop(boolean immediate) {
        // While emitting, a non-immediate stop only sets stopping so live particles can finish.
        // Otherwise dead freezes the system at once, and nothing more is drawn.
        if (continuous || timer > 0) {
            if (!immediate) {
                stopping = true;
                return;
            }
        }
        dead = true;
    }

    public final void resume() {
        final int posCount = particleCount * 3;
        // Acts only when the buffers are large enough for particleCount and the emission window is
        // still open.
        if (positions != null && positions.length >= posCount
                && (timer > 0 || continuous)) {
            dead = false;
            stopping = false;
        }
    }

    public final void render(Graphics g, PixelBuffer pixelBuffer, Camera c) {
        if (dead) {
            return;
        }
        int posI = 0;
        int posII = 1;
        int posIII = 2;
        int[] screenPos;
        int[] screenPosII;
        int sX, sY, sXII, sYII;
        int depth, depthII;
        int alpha;
        int colour;
        int finalAlpha;
        int count = particleCount * 3;
        for (int i = 0, indx = 0; i < count; i += 3, ++indx) {
            if (lifetimes[indx] > 0
                    && positions[posIII] >= c.posZ + 16 && prevPositions[posIII] >= c.posZ + 16) {
                screenPos = c.project(positions[posI], positions[posII], positions[posIII]);
                // Values are read out before the second project call, so they stay valid even if
                // project returns one shared array.
                sX = screenPos[0];
                sY = screenPos[1];
                depth = screenPos[2] >>> 24;
                screenPosII = c.project(prevPositions[posI], prevPositions[posII], prevPositions[posIII]);
                sXII = screenPosII[0];
                sYII = screenPosII[1];
                depthII = screenPosII[2] >>> 24;
                alpha = lifetimes[indx];
                if (alpha > lifetime) {
                    alpha = lifetime;
                }
                // Remaining life, clamped to lifetime, becomes a weight from 0 to 256, so a
                // newborn particle shows colorStart.
                alpha = (alpha << 8) / lifetime;
                finalAlpha = 256 - alpha;
                // Red and blue blend in one multiply and green separately: alpha 128, start
                // 0xFF0000 and end 0x0000FF give 0x7F007F. The unsigned shift is needed because
                // weight 256 can set the sign bit.
                colour = (((colorStart&0xff00ff) * alpha + (colorEnd&0xff00ff) * finalAlpha)
                        & 0xff00ff00) >>> 8;
                colour |= (((colorStart&0xff00) * alpha + (colorEnd&0xff00) * finalAlpha)
                        & 0xff0000) >> 8;
                // depth test against the top byte of the pixel buffer
                if (sX >= 0 && sX < 176 && sXII >= 0 && sXII < 176
                        && sY >= 0 && sY < 150 && sYII >= 0 && sYII < 150
                        && depth >= (pixelBuffer.pixels[sY * 176 + sX]&0xff000000) >>> 24
                        && depthII >= (pixelBuffer.pixels[sYII * 176 + sXII]&0xff000000) >>> 24) {
                    // Drawn only when both ends fall inside the 176 by 150 buffer and neither
                    // depth is below the stored byte; the line is drawn 27 pixels lower on the
                    // graphics target.
                    g.setColor(colour);
                    g.drawLine(sX + 0, sY + 27,
                            sXII + 0, sYII + 27);
                }
            }
            posI += 3;
            posII += 3;
            posIII += 3;
        }
    }
}

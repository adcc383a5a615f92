package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ball's flight and drawing. Positions are whole pixels in a four-slot ring; slot posIndex is
 * current and the slot before it is previous. Velocity is in 1/32 pixel per second (see update).
 */
public final class Ball
{
	/** ring buffer of recent positions */
	private int[][] positions = new int[4][3];

	/** current index into the position ring buffer */
	private int posIndex = 0;

	/** bling mode - enables the second trajectory sprite and the bling ball image */
	public boolean bling = false;

	/** set once bling mode has been switched on */
	private boolean wasShown = false;

	/** set when the ball hit a panel of kind 2 */
	public boolean windowHit = false;

	/** hit a glass wall (set in collide) */
	private boolean glassHit = false;

	/** ball velocity - fixed point */
	public int[] velocity = new int[3];

	/** contact position written by the collision tests */
	public int[] nextPos;
	/** ball images */
	private static Image ballImage = null;
	private static Image ballBlingImage = null;

	/** currently aiming */
	public boolean aimed;

	/**
	 * Set by the first floor or front/back contact; after that entities are no longer tested and
	 * getRestPosition stops returning null.
	 */
	private boolean contacted = false;
	/**
	 * Set on the first frame that reports a panel hit, so sound selection and glow run once per
	 * shot and collide stops emitting spray.
	 */
	private boolean finished = false;
	private int[] restPos = new int[3];

	/** result of the last pixel depth test */
	public boolean overlapping;

	/** ball has come to rest on the floor */
	private boolean atRest;

	/**
	 * Static and shared by every ball; aimAt and steer fill it just before each computeVelocity
	 * call, so it carries nothing between calls.
	 */
	private static int[] scratch = new int[3];

	/** particle systems, shared across balls */
	public static ParticleSystem[] effects;

	/** simulation accumulator (ms) */
	private int frameAccum;

	/** power setting */
	public int power;

	/** terrain map - when set, the ball image is not drawn */
	public PixelBuffer terrain;
	private int radius;

	/** projected entity positions */
	public int[] screenX;
	public int[] screenY;

	/** index of the last entity hit */
	public int hitIndex;

	/** surface type of the last intersection */
	public int surfaceType;
	public int[] startPos = new int[3];

	/** temporary storage - avoids memory allocation */
	private int[] tmpPos = new int[3];

	public Ball(int px, int py, int pz)
	{
		initState(px, py, pz);
	}

	/**
	 * initialise per-level state - called on first creation and to reset
	 */
	private final void initState(int px, int py, int pz)
	{
		// reset cursor index
		this.posIndex = 0;
		this.bling = false;
		this.wasShown = false;
		this.windowHit = false;
		this.glassHit = false;
		// initialise all positions
		for (int idx = 0; idx < 4; idx++)
		{
			this.positions[idx][0] = px;
			this.positions[idx][1] = py;
			this.positions[idx][2] = pz;
		}
		this.startPos[0] = px;
		this.startPos[1] = py;
		this.startPos[2] = pz;
		this.contacted = false;
		this.finished = false;
		this.atRest = false;
		// Must stay before initEffects: the trajectory systems take power * 3 as spread when
		// created, so they get 3.
		this.power = 1;

		// create effects if necessary, otherwise stop existing ones
		if (Ball.effects == null)
		{
			// The systems are static, so only the first ball creates them and later balls reuse
			// them.
			initEffects();
		}
	}

	/**
	 * initialise effects for particle animation
	 */
	private final void initEffects()
	{
		// create effects if necessary, otherwise stop existing ones
		if (Ball.effects == null)
		{
			// Slots used elsewhere: 0 spray on hits, 1 glow, 4 and 5 trajectories; reset binds 2
			// and 3 to positions[0].
			Ball.effects = new ParticleSystem[6];

			// spray - emitted on collisions
			int i = 0;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(13, 13, 0, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0, -0x4000 }, 2, 5120, 0, new int[] { 0, 0, 0 });
			Ball.effects[i].setSpread(2293760, 10, 30, 0);
			Ball.effects[i].setColors(-128, 553615424, true);

			// glow - restarted at the contact point by setGlowColor
			i = 1;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(10, 10, 0, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0, -0x4000 }, 0, 5120, 1500, ParticleSystem.DEFAULT_GRAVITY);
			Ball.effects[i].setSpread(1474560, 15, 50, 0);
			Ball.effects[i].setColors(0xffa0a0ff, 0x40ffffff, true);
			Ball.effects[i].updateAxes();

			i = 2;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(13, 13, 0, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0x4000, 0 }, 2, 4096, 0, new int[] { 0, 0, 0 });
			Ball.effects[i].setSpread(1474560, 0, 0, 0);
			Ball.effects[i].setColors(0xffff0000, 0x00ffff00, true);
			Ball.effects[i].updateAxes();

			i = 3;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(10, 10, 0, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0, 0 }, 0, 10240, 0, ParticleSystem.DEFAULT_GRAVITY);
			Ball.effects[i].setSpread(819200, 50, 90, 0);
			Ball.effects[i].setColors(0x00ffffff, 0xffffffff, false);

			// trajectory - shown while aiming
			i = 4;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(13, 0, 491, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0, 0 }, 0, 4096, 1000, new int[] { 0, -1672, 0 });
			Ball.effects[i].setSpread(491520, 20, 50, power * 3);
			Ball.effects[i].setColors(-521117696, 815816800, true);

			// second trajectory - shown while aiming in bling mode
			i = 5;
			Ball.effects[i] = new ParticleSystem();
			Ball.effects[i].setEmission(13, 0, 491, 0);
			Ball.effects[i].setMotion(null, new int[] { 0, 0, 0 }, 0, 4096, 1500, new int[] { 0, -627, 0 });
			Ball.effects[i].setSpread(327680, 20, 50, power * 3);
			Ball.effects[i].setColors(-12256, 1082159152, true);
		}
		else
		{
			// stop existing effects
			int count = Ball.effects.length;
			for (int i = 0; i < count; i++)
			{
				if (Ball.effects[i] != null)
				{
					Ball.effects[i].requestStop(true);
				}
			}
		}
	}

	/**
	 * reset position and velocity to the start position
	 */
	public final void reset()
	{
		initState(startPos[0], startPos[1], startPos[2]);
		// The array itself is shared, so these systems follow whatever ring slot 0 holds later.
		effects[2].origin = positions[0];
		effects[2].requestStop(true);
		effects[3].origin = positions[0];
		effects[3].requestStop(true);
		effects[0].lifetime = 0;
		effects[0].reset();
		effects[4].restart();
		effects[4].requestStop(true);
		effects[5].restart();
		effects[5].requestStop(true);
	}

	/**
	 * compute velocity from direction, angle and power factor
	 */
	private final void computeVelocityFromAngle(int nx, int nz, int unitAngle, int power)
	{
		int sin = MathUtil.sin(unitAngle);
		int cos = MathUtil.cos( unitAngle );
		// scale velocity by power
		int factor = 1422 + ((55466 * power) >> 14);
		// The shifts treat nx, nz, sin and cos as 1.0 = 16384. Factor example: power 8192 gives
		// 1422 + 27733 = 29155, and power 16384 gives 56888, the constant steer uses.
		this.velocity[0] = ((nx * cos) >> 14) * factor >> 14;
		this.velocity[1] = ((nz * sin) >> 14) * factor >> 14;
		this.velocity[2] = ((nz * cos) >> 14) * factor >> 14;
	}

	/**
	 * compute velocity towards the centre of a panel
	 */
	public final void aimAt(WindowPanel p)
	{
		Ball.scratch[0] = p.left + (p.width / 2);
		Ball.scratch[1] = p.top + (p.height / 2);
		Ball.scratch[2] = p.base + (p.depth / 2);
		computeVelocity(this.positions[this.posIndex], Ball.scratch, 42666, this.velocity);
	}

	/**
	 * launch towards horizontal offset nx with given angle and power
	 */
	public final void launch(int nx, int unitAngle, int power)
	{
		int zAng = 3400;
		int x = (nx * zAng) / 88;
		int z = 1700 - positions[posIndex][2];
		// normalise and convert to fixed point
		int d = MathUtil.sqrtApprox((x * x >> 4) + (z * z >> 4));
		// The squares were divided by 16 to stay within int, so d is a quarter of the length and
		// scale restores it. Example: x 0 with the ball at z 100 gives z 1600, d 400, scale 1600
		// and a z component of 16384. If x and z are both zero, scale is zero and the division
		// throws.
		int scale = d << 2;
		computeVelocityFromAngle((x << 14) / scale, (z << 14) / scale, unitAngle, power);
		// Cleared so the first update after a launch starts on a fresh 30 ms grid.
		frameAccum = 0;
		aimed = true;
	}

	/**
	 * update particle systems
	 */
	public final void updateEffects(int timeStep)
	{
		if (Ball.effects != null)
		{
			for (int index = 0; index <= 5; index++)
			{
				// In bling mode, systems 4 and 5 are skipped here.
				if ((Ball.effects[index] != null) && (index < 4 || !bling))
				{
					Ball.effects[index].update(timeStep);
				}
			}
		}
	}

	private final void drawEffects(Graphics g, PixelBuffer buf, Camera cam)
	{
		// View area: 176 x 150 starting at screen row 27, the same box checkPixel and draw use.
		g.setClip(0, 27, 176, 150);
		// step through all effects and let them paint
		if (Ball.effects != null)
		{
			for (int index = 0; index <= 5; index++)
			{
				if (Ball.effects[index] != null)
				{
					Ball.effects[index].render(g, buf, cam);
				}
			}
		}
	}

	/**
	 * moves the ball with its current velocity in fixed steps of 30ms
	 * @return collision code, see collide
	 */
	public final int update(Course course, int timeStep, Sprite[] entities, WindowPanel landing, int wind)
	{
		this.glassHit = false;
		this.frameAccum += timeStep;
		// Example: 20 ms left over plus a 50 ms step gives two 30 ms steps with 10 ms carried.
		int inc = this.frameAccum / 30;
		this.frameAccum -= inc * 30;
		// zero return value assumes no collision, see collide for codes
		int retVal = 0;

		// prev is the current slot and the next slot becomes the working position. During the
		// steps prev mirrors the last step, so getPreviousPosition gives the segment start;
		// afterwards it is restored to the frame start.
		int[] prev = this.positions[this.posIndex];
		// advance position index in ring buffer
		this.posIndex = this.posIndex < 3 ? this.posIndex + 1 : 0;
		int[] oldPos = this.positions[this.posIndex];
		int px = prev[0];
		int py = prev[1];
		int pz = prev[2];
		// fixed-point working position
		int fx = px << 9;
		int fy = py << 9;
		int fz = pz << 9;
		// point trajectory effects against the velocity
		Ball.effects[4].direction[0] = -this.velocity[0];
		Ball.effects[4].direction[1] = -this.velocity[1];
		Ball.effects[4].direction[2] = -this.velocity[2];
		Ball.effects[4].updateAxes();
		if (bling)
		{
			Ball.effects[5].direction[0] = -this.velocity[0];
			Ball.effects[5].direction[1] = -this.velocity[1];
			Ball.effects[5].direction[2] = -this.velocity[2];
			Ball.effects[5].updateAxes();
		}
		for (; --inc >= 0;)
		{
			// Steering only runs before the first contact and with nonzero wind; landing must be
			// non-null then.
			if (!contacted && wind != 0)
			{
				// steer towards the centre of the landing panel
				this.steer(landing.left + (landing.width >> 1), landing.top + (landing.height >> 1), landing.base + (landing.depth >> 1), 30, wind);
				Ball.effects[4].origin = oldPos;
				Ball.effects[4].update(timeStep);
				if (bling)
				{
					Ball.effects[5].origin = oldPos;
					Ball.effects[5].update(timeStep);
				}
			}
			// Each step adds v * 30 ms * 16 / 1000 in 1/512 pixel, so v 32000 moves 30 pixels per
			// step. The +0x100 below rounds to the nearest pixel.
			fx += ((this.velocity[0] * 30) << 4) / 1000;
			fy += ((this.velocity[1] * 30) << 4) / 1000;
			fz += ((this.velocity[2] * 30) << 4) / 1000;
			// convert fixed-point to pixels
			oldPos[0] = (fx + 0x100) >> 9;
			oldPos[1] = (fy + 0x100) >> 9;
			oldPos[2] = (fz + 0x100) >> 9;
			int mode = collide(course, entities);
			// A contact moved the ball to the contact point; the next step goes on from there.
			if (oldPos[0] != (fx + 0x100) >> 9 || oldPos[1] != (fy + 0x100) >> 9 || oldPos[2] != (fz + 0x100) >> 9)
			{
				fx = oldPos[0] << 9;
				fy = oldPos[1] << 9;
				fz = oldPos[2] << 9;
			}
			// A 0 or 1 may be replaced by a later step's code; a 4 or 5 sticks for the rest of the
			// frame.
			if ((retVal == 0 || retVal == 1) && mode != 0)
			{
				retVal = mode;
			}
			prev[0] = oldPos[0];
			prev[1] = oldPos[1];
			prev[2] = oldPos[2];
			// apply gravity
			this.velocity[1] -= 301;
		}
		// Restores the start position that the steps overwrote in prev.
		prev[0] = px;
		prev[1] = py;
		prev[2] = pz;

		if (retVal == 1 && !finished)
		{
			// hit a glass wall?
			if (glassHit)
			{
				GolfCanvas.setEffectSound(MathUtil.getResourceId("glass"));
				setGlowColor(0xffa0a0ff, 0x40ffffff);
			}
			else
			{
				// 602 is twice the per-step gravity of 301; the id is set only when no effect sound
				// is pending (-1).
				if (Math.abs(this.velocity[1]) > 602 && GolfCanvas.getEffectSound() == -1)
				{
					GolfCanvas.setEffectSound(MathUtil.getResourceId("collide"));
				}
			}
			this.finished = true;
			retVal = 1;
		}

		return retVal;
	}

	/**
	 * change the ball glow color and restart the glow at the contact point
	 */
	public final void setGlowColor(int col0, int col1)
	{
		Ball.effects[1].setColors(col0, col1, true);
		Ball.effects[1].origin = this.nextPos;
		Ball.effects[1].reset();
	}

	/**
	 * compute velocity that carries the ball from s to dest at the given horizontal speed
	 */
	public final void computeVelocity(int[] s, int[] dest, int speed, int[] velocity)
	{
		int dx = dest[0] - s[0];
		int dz = dest[2] - s[2];
		int dd = MathUtil.sqrtApprox((dx * dx) + (dz * dz));
		// 8 + 5 binds first, so this is dd << 13. t is travel time in seconds with 8 fraction
		// bits. Example: dd 1000 at speed 42666 gives t 192, i.e. 0.75 s.
		int t = (dd << 8 + 5);
		t /= speed;
		// A zero distance, or a speed high enough to round t to zero, gives a zero velocity.
		if (t == 0)
		{
			velocity[0] = 0;
			velocity[1] = 0;
			velocity[2] = 0;
			return;
		}
		velocity[0] = (dx << 8 + 5) / t;
		velocity[2] = (dz << 8 + 5) / t;
		// Number of 30 ms steps: t 192 gives 25.
		int steps = (t * 1000 / 30) >> 8;
		// With fewer than one step, the vertical component keeps its previous value.
		if (steps < 1)
		{
			return;
		}
		int dz1 = ((dest[1] - s[1]) << 5) * 1000 / 30;
		// reverse projectile motion to compute initial Y component
		int yoff = dz1 + (steps * (steps - 1) / 2 * 30 / 1000 * 10035);
		// Inverts the per-step motion: n steps lose 301 * n(n - 1) / 2 to gravity, and 10035 is
		// about 301 * 1000 / 30. The 30 / 1000 factor truncates first. Example: 25 steps to a
		// level target gives 300 * 30 / 1000 = 9, so yoff is 90315 and vy is 3612.
		velocity[1] = yoff / steps;
	}

	/**
	 * turn the velocity towards the given point, by a step proportional to wind and time-step
	 */
	private final void steer(int dx, int dy, int dz, int timeStep, int wind)
	{
		// Here dz is still the target z and sets the horizontal speed: 2000 gives 56888 * 2000 /
		// 4000 = 28444. After computeVelocity, dx, dy and dz hold the difference to the target
		// velocity.
		Ball.scratch[0] = dx;
		Ball.scratch[1] = dy;
		Ball.scratch[2] = dz;
		computeVelocity(this.positions[this.posIndex], Ball.scratch, 56888 * dz / 4000, this.tmpPos);
		dx = this.tmpPos[0] - this.velocity[0];
		dy = this.tmpPos[1] - this.velocity[1];
		dz = this.tmpPos[2] - this.velocity[2];
		// step towards the target velocity, capped at the target
		int step = (((wind * timeStep) / 1000) * this.velocity[2]) >> 15;
		// Step example: wind 1000, timeStep 30 and z velocity 40000 give 30 * 40000 >> 15 = 36.
		// The vertical axis moves by twice the step. Each axis is set to the target value when it
		// would pass it.
		if (dx > 0)
		{
			this.velocity[0] += step;
			if (this.velocity[0] > this.tmpPos[0])
			{
				this.velocity[0] = this.tmpPos[0];
			}
		}
		if (dx < 0)
		{
			this.velocity[0] -= step;
			if (this.velocity[0] < this.tmpPos[0])
			{
				this.velocity[0] = this.tmpPos[0];
			}
		}
		if (dz > 0)
		{
			this.velocity[2] += step;
			if (this.velocity[2] > this.tmpPos[2])
			{
				this.velocity[2] = this.tmpPos[2];
			}
		}
		if (dz < 0)
		{
			this.velocity[2] -= step;
			if (this.velocity[2] < this.tmpPos[2])
			{
				this.velocity[2] = this.tmpPos[2];
			}
		}
		if (dy > 0)
		{
			this.velocity[1] += step << 1;
			if (this.velocity[1] > this.tmpPos[1])
			{
				this.velocity[1] = this.tmpPos[1];
			}
		}
		if (dy < 0)
		{
			this.velocity[1] -= step << 1;
			if (this.velocity[1] < this.tmpPos[1])
			{
				this.velocity[1] = this.tmpPos[1];
			}
		}
	}

	public final void endAim()
	{
		Ball.effects[4].requestStop(false);
		aimed = false;
	}

	/**
	 * test the ball against the panels of its cell and against the entities
	 * @return 0 for no collision, 1 for a panel hit, 4 for an entity hit, 5 when below the floor
	 */
	private final int collide(Course course, Sprite[] entities)
	{
		int retVal = 0;
		// set when the hit should emit spray particles
		boolean emit = false;
		// number of panels hit
		int hits = 0;
		ParticleSystem eff = Ball.effects[0];
		// get the panels of the cell under the ball
		int[] ball = positions[posIndex];
		// Only panels of the cell under the current x, z are tested; a null cell has none.
		int cell = course.cellIndex(ball[0], ball[2]);
		WindowPanel[] cellPanels = course.cellAt(cell);
		int count = 0;
		if (cellPanels != null)
		{
			count = cellPanels.length;
		}
		for (int index = 0; index < count; index++)
		{
			WindowPanel cur = cellPanels[index];
			if (cur.intersect(this))
			{
				// launch particles and alter physics
				switch (surfaceType)
				{
					case 0:
					{
						retVal = 1;
						eff.direction[0] = 0;
						eff.direction[1] = 16384;
						eff.direction[2] = 0;
						eff.speed = MathUtil.clamp(Math.abs(this.velocity[1] >> 1), 10240, 51200);
						eff.lifetime = 500;
						// bounce with half the speed
						this.velocity[1] = -((velocity[1] * 0x10) >> 5);
						// The bounce halves vertical speed (* 16 >> 5). A rebound under 301, one
						// step of gravity, is pinned to 301 and marks the ball at rest. From then
						// on every floor contact does the same and reports 0.
						if (velocity[1] < 0x12d || atRest)
						{
							velocity[1] = 0x12d;
							atRest = true;
						}
						if (atRest)
						{
							retVal = 0;
						}
						else
						{
							emit = true;
						}
						// remember the first contact position
						if (!contacted)
						{
							// restPos is recorded only by a floor contact made while contacted is
							// still false.
							this.restPos[0] = nextPos[0];
							this.restPos[1] = nextPos[1];
							this.restPos[2] = nextPos[2];
						}
						contacted = true;
						break;
					}
					case 1:
					case 5:
					{
						boolean inside = false;
						if (surfaceType == 5)
						{
							inside = true;
						}
						retVal = 1;
						eff.direction[0] = 0;
						eff.direction[1] = 0;
						eff.direction[2] = (inside ? 0x4000 : -0x4000);
						eff.speed = MathUtil.clamp(Math.abs(this.velocity[2]), 10240, 51200);
						eff.lifetime = 300;
						emit = true;
						this.velocity[2] = -((velocity[2] * 0x10) >> 5);
						// Only a first contact, on surface 1 rather than 5, with a panel kind
						// other than 0 counts as glass; kind 2 also sets windowHit.
						if (!inside && !contacted && cur.kind != 0)
						{
							glassHit = true;
							if (cur.kind == 2)
							{
								windowHit = true;
							}
						}
						contacted = true;
						break;
					}
					case 2:
					case 3:
					{
						boolean leftRight = false;
						if (surfaceType == 3)
						{
							leftRight = true;
						}

						retVal = 1;
						if (leftRight)
						{
							eff.direction[0] = -0x4000;
						}
						else
						{
							eff.direction[0] = 0x4000;
						}
						eff.direction[1] = 0;
						eff.direction[2] = 0;
						eff.speed = MathUtil.clamp(Math.abs(this.velocity[0] >> 1), 10240, 51200);
						eff.lifetime = 500;
						emit = true;
						this.velocity[0] = -((velocity[0] * 0x10) >> 5);
						break;
					}
					case 4:
					{
						retVal = 1;
						// launch a spray along the surface normal
						int[] norm = cur.normal;
						// ang is the velocity along the normal (normal 1.0 = 16384). Subtracting
						// it twice mirrors the velocity with no damping, unlike the other cases.
						int ang = (this.velocity[0] * norm[0]) + (this.velocity[1] * norm[1]) + (this.velocity[2] * norm[2]);
						ang >>= 14;
						eff.direction[0] = norm[0];
						eff.direction[1] = norm[1];
						eff.direction[2] = norm[2];
						eff.speed = MathUtil.clamp(ang, 10240, 51200);
						eff.lifetime = 400;
						emit = true;
						// reflect velocity about the normal
						this.velocity[0] -= (2 * ang * norm[0]) >> 14;
						this.velocity[1] -= (2 * ang * norm[1]) >> 14;
						this.velocity[2] -= (2 * ang * norm[2]) >> 14;
						break;
					}
					default:
					{
						break;
					}
				}
				// move to the contact position
				positions[posIndex][0] = nextPos[0];
				positions[posIndex][1] = nextPos[1];
				positions[posIndex][2] = nextPos[2];

				// Spray is emitted only while aimed and before the shot's first reported hit.
				if (aimed && emit && !finished)
				{
					eff.origin = nextPos;
					eff.restart();
				}
				// cap collision count
				if (++hits > 3)
				{
					// At most four panels are handled per step; the rest of the cell is skipped.
					return retVal;
				}
			}
		}
		if (hits != 0)
		{
			return retVal;
		}
		// Entities are tested only when no panel was hit this step and before the first contact.
		if (!contacted)
		{
			int entityCount = (entities == null ? 0 : entities.length);
			for (int index = 0; index < entityCount; index++)
			{
				if (entities[index].hasOutline && entities[index].visible && entities[index].panel.intersect(this))
				{
					// create a collision effect
					eff.origin = this.nextPos;
					eff.direction[0] = 0;
					eff.direction[1] = 0;
					eff.direction[2] = -0x4000;
					eff.lifetime = 500;
					eff.speed = MathUtil.clamp(Math.abs(this.velocity[2]), 10240, 51200);
					eff.restart();
					this.hitIndex = index;
					if (entities[index].group == 2)
					{
						// bounce back if moving forward
						if (this.velocity[2] > 0)
						{
							this.velocity[2] = -((this.velocity[2] * 16) >> 5);
						}
						positions[posIndex][0] = this.nextPos[0];
						positions[posIndex][1] = this.nextPos[1];
						positions[posIndex][2] = this.nextPos[2];
						byte[] script = entities[index].scripts[0];
						// Group 2 returns 4 only when its first script has data, otherwise 1 like a
						// panel.
						if ((script != null) && (script.length != 0))
						{
							return 4;
						}
						return 1;
					}
					// stop the ball
					this.velocity[0] = 0;
					// For other groups, horizontal motion stops and vertical velocity is kept.
					this.velocity[2] = 0;
					return 4;
				}
			}
		}
		// below the floor - step back to the previous position
		if (this.positions[this.posIndex][1] < 0)
		{
			// The previous slot, the last position above the floor, becomes current.
			this.posIndex = (this.posIndex > 0 ? this.posIndex - 1 : 3);
			return 5;
		}
		return 0;
	}

	/**
	 * test whether the ball depth is in front of the terrain pixel at the given screen position
	 */
	private final void checkPixel(PixelBuffer buf, int x, int y, int z)
	{
		// pixel must lie on screen to be considered
		if (x >= 0 && x < 176 && y >= 0 && y < 150)
		{
			// Compares the top bytes of the stored pixel and of z, both unsigned; outside the 176
			// x 150 view it is never overlapping.
			overlapping = (((buf.pixels[y * buf.width + x] & 0xff000000) >>> 24) < (z >>> 24));
		}
		else
		{
			overlapping = false;
		}
	}

	/**
	 * draw particle systems and, while aiming, the ball image
	 */
	public final void draw(Graphics g, PixelBuffer buf, Camera cam)
	{
		drawEffects(g, buf, cam);
		// only draw the ball while aiming, and only when in front of the camera
		if (!this.aimed || positions[posIndex][2] < cam.posZ + 16)
		{
			return;
		}
		int widestFrame = 6;
		int[] cursor = positions[posIndex];
		int maxRad = terrain == null ? widestFrame : radius;
		// shrink with depth
		int dz = cursor[2] - cam.posZ;
		// Linear shrink: 800 beyond the camera halves the size, and from 1600 on the size is held
		// at 1.
		maxRad -= (maxRad * dz) / 1600;
		if (maxRad < 1)
		{
			maxRad = 1;
		}
		int[] projected = cam.project(cursor[0], cursor[1], cursor[2]);
		int centerX = projected[0];
		int centerY = projected[1];
		dz = projected[2];
		// The shift binds last, so this is (maxRad + maxRad) >> 1, which equals maxRad.
		maxRad = maxRad + maxRad * 4 / 4 >> 1;
		centerX -= maxRad >> 1;
		centerY -= maxRad >> 1;
		// Tested before the 27-row offset is added, since the buffer covers only the view.
		checkPixel(buf, centerX, centerY, dz);
		if (!overlapping)
		{
			return;
		}
		if (terrain != null)
		{
			return;
		}
		if (maxRad <= 0)
		{
			return;
		}

		g.setClip(centerX + 0, 27 + centerY, maxRad, maxRad);
		// the ball images hold frames of decreasing size side by side, pick the one for this size
		int shrink = widestFrame - maxRad;
		// Frames are 6, 5, 4... pixels wide, so the frame for maxRad starts after the wider ones:
		// maxRad 4 gives shrink 2 and 6 + 5 = 11.
		int startX = widestFrame * shrink - shrink * (shrink - 1) / 2;
		g.drawImage(bling ? ballBlingImage : ballImage, centerX - startX + 0, centerY + 27, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * return current position
	 */
	public final int[] getPosition()
	{
		// Returns the live slot array.
		return positions[this.posIndex];
	}

	/**
	 * return previous position in the ring buffer
	 */
	public final int[] getPreviousPosition()
	{
		int index = posIndex > 0 ? posIndex - 1 : 3;
		return positions[index];
	}

	/**
	 * switch bling mode
	 */
	public final void setActive(boolean state)
	{
		this.bling = state;
		if (state)
		{
			wasShown = true;
			showBling();
			return;
		}
		// Trajectories are hidden only if bling was switched on since the last initState.
		if (wasShown)
		{
			hideTrajectories();
		}
	}
	/** resume trajectory effects with bling colors */
	public final void showBling()
	{
		Ball.effects[4].resume();
		Ball.effects[4].setColors(-521117696, 815816800, false);
		Ball.effects[5].resume();
	}
	/** stop trajectory effects */
	public final void hideTrajectories()
	{
		Ball.effects[4].requestStop(false);
		Ball.effects[4].setColors(0xffffffff, 0x80ffffff, false);
		Ball.effects[5].requestStop(false);
	}

	/**
	 * load ball images, ignoring failures
	 */
	public static final void loadImages()
	{
		try
		{
			// One catch covers both loads: if the first fails, the second is not attempted and the
			// image stays null.
			Ball.ballImage = Image.createImage("/ball.png");
			Ball.ballBlingImage = Image.createImage("/ballBling.png");
		}
		catch (Exception e)
		{
		}
		System.gc();
	}

	public final boolean isFlying()
	{
		// True only before the first contact sets contacted, while vertical velocity is nonzero.
		if (!contacted && velocity[1] != 0)
		{
			return true;
		}
		return false;
	}

	public final int[] getRestPosition()
	{
		return contacted ? restPos : null;
	}

	/**
	 * compute screen position arrays for the entities
	 */
	public final void computeScreenPositions(Sprite[] entities)
	{
		this.screenX = new int[entities.length];
		this.screenY = new int[entities.length];
		for (int i = 0; i < entities.length; i++)
		{
			// Uses slot 0, not the current slot; an entity at that slot's z divides by zero.
			this.screenX[i] = ((entities[i].x - positions[0][0]) * 50) / (entities[i].z - positions[0][2]);
			this.screenY[i] = 0;
		}
	}
}

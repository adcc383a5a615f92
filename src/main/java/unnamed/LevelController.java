/*
 * Loads a level from a resource bundle in numbered steps and then runs each shot: ball flight, the
 * hit entity's turn and a small bytecode script per hit. loadStep must be called with steps 1 to
 * 16 in order, since every step reads the next section from the one shared reader opened in step 1
 * and closed in step 15. update is a three-phase state machine: phase 0 moves the ball until it
 * hits an entity, phase 1 turns that entity and holds, phase 2 runs the script stack until a
 * script hands control back or the stack empties. Scripts live on a stack of up to five byte
 * arrays with saved resume offsets, and their opcodes change entity visibility, move entities,
 * play sounds and set the next target. The paint and render methods hand the shared camera to the
 * course, ball and sprites.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelController {
	/**
	 * 0 while the ball is in play, 1 while the hit entity turns or holds, 2 while scripts run;
	 * isIdle reports phase 0.
	 */
	private int phase;
	/**
	 * Row 0 is the start position and rows 1 onward come from step 14; moveCamera indexes this
	 * with a waypoint code.
	 */
	private int[][] waypoints;
	/**
	 * moveCamera does nothing when asked for the waypoint already stored here.
	 */
	public int cameraIndex;
	private Course course;
	public Camera camera;
	public Ball ball;
	private Ball activeBall;
	/**
	 * Holds only the active layers from step 13, in file order; script operands and hitIndex are
	 * indexes into this array.
	 */
	private Sprite[] entities;
	private Sprite exitEntity;
	/**
	 * Parallel to entities; set when the ball hits an entity outside group 2 and read by
	 * allTargetsDone.
	 */
	private boolean[] entityDone;
	private Sprite focusEntity;
	public int par = 5;
	public int speedPercent = 10;
	private int targetIndex;
	public String loadedText;
	private int[] stringIds;
	public Player2 hud;
	/**
	 * One entry per box read in step 12; the four arrays share their indexes.
	 */
	private short[] boxX1;
	private short[] boxY1;
	private short[] boxX2;
	private short[] boxY2;
	private short[] triggerIds;
	private String[] triggerNames;
	/**
	 * Milliseconds left on the highlight fade; -1 turns it off, highlightRandomEntity sets 500 and
	 * tickFade counts it down.
	 */
	private int fadeTimer = 0;
	private Sprite highlightedEntity;
	private int timeOfDay;
	private int startX;
	private int startY;
	private int startZ;
	/**
	 * A stack of up to five script frames; scriptDepth -1 means empty and each frame's resume
	 * position is kept as a byte in scriptOffsets.
	 */
	private byte[][] scriptBuffers = new byte[5][];
	private byte[] scriptOffsets = new byte[5];
	private int scriptDepth = -1;
	/**
	 * Phase 1 lasts until this 1000 ms hold runs out, unless a turn is skipped.
	 */
	private int holdTimer;
	private int stillTime;
	private int lastStateCode;
	private int previousState;
	private int noProgressTime;
	/**
	 * Set while opcode 0 waits for the HUD tweens, so its bonus is handed out only once.
	 */
	private boolean scriptWaiting;
	private Tween pathMover;
	private int[] moverTargets = new int[3];
	private int[] moverStarts = new int[3];
	private Tween turnMover;
	private int[] turnTargets = new int[1];
	private int[] turnStarts = new int[1];
	private long turnStartTime;
	public boolean anyEntityEnabled;
	public boolean anyEntityDisabled;
	public boolean hasPendingFocus;
	/**
	 * Reset to -1 each time a frame runs and set by opcode 8; update returns it when the script
	 * stack empties, or 4 when it is still -1.
	 */
	public int fallbackState;
	public boolean complete = false;
	private DataInputStream reader;
	private String[] previousStrings;
	/**
	 * Static so the next level's load can compare its names with this one and keep shared sprites
	 * cached.
	 */
	private static String[] stringTable;
	public int moveMode = 0;
	public static int loadCount = 0;

	/**
	 * With the table cleared, the next load has no previous names, so it removes no cached sprite
	 * and loads every texture it names.
	 */
	public static final void clearStringTable() {
		stringTable = null;
	}

	public final void resetLevel() {
		// Time 0 moves the camera straight to the start waypoint, but only if another waypoint was
		// current.
		moveCamera(0, 0);
		activeBall = ball;
		activeBall.reset();
		scriptWaiting = false;
	}

	public final void loadText(String name, int level) {
		loadedText = MathUtil.readResourceLine(name, level);
		System.gc();
	}

	/**
	 * Returns false only when the level data can't be read; steps 4 to 11 break out of the switch
	 * and pass section step - 4 to course.load, and unknown steps do nothing.
	 */
	public final boolean loadStep(String name, int level, int step) {
		try {
			switch (step) {
			case 1:
				loadCount++;
				byte[][] bytes = new byte[1][];
				ResourceLoader.loadBundle("/levels" + (level / 10),
						new String[] { name }, bytes);
				reader = new DataInputStream(new ByteArrayInputStream(bytes[0]));
				return true;
			case 2:
				previousStrings = stringTable;
				// The table is twice the name count: names go in the first half and each name plus
				// "_broken" at index i + count, e.g. with 3 names the variants fill 3 to 5.
				stringTable = new String[reader.readByte() * 2];
				for (int i = 0; i < stringTable.length / 2; i++) {
					byte[] str = new byte[reader.readByte()];
					reader.readFully(str);
					stringTable[i] = new String(str);
					stringTable[i + stringTable.length / 2] = stringTable[i]
							+ "_broken";
				}

				// previousStrings must hold the old table during this call so shared textures are
				// kept; it is dropped afterwards.
				loadTextures();

				previousStrings = null;
				return true;
			case 3:
				// Resource ids for the names listed here; script opcode 7 picks one by index.
				stringIds = new int[reader.readByte()];
				for (int i = 0; i < stringIds.length; i++) {
					byte[] bs = new byte[reader.readByte()];
					reader.readFully(bs);
					String string = new String(bs);
					stringIds[i] = MathUtil.getResourceId(string);
				}
				return true;
			case 4:
				// Step 4 creates the course and then reads its first section below.
				course = new Course();
				break;
			case 5:
			case 6:
			case 7:
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				break;
			case 12:
				par = reader.readByte();
				speedPercent = reader.readByte();
				int height = reader.readShort();
				int width = reader.readShort();
				int pos = reader.readShort();
				// The ball is built from three shorts read from the data, and activeBall starts
				// out as this ball.
				ball = new Ball(height, width, pos);
				activeBall = ball;
				this.startX = reader.readShort();
				this.startY = reader.readShort();
				this.startZ = reader.readShort();
				// The camera starts at the level's start point, which is also waypoint 0.
				this.camera = new Camera(this.startX, this.startY, this.startZ);
				this.camera.scale = 176;
				byte boxCount = reader.readByte();
				this.boxX1 = new short[boxCount];
				this.boxY1 = new short[boxCount];
				this.boxX2 = new short[boxCount];
				this.boxY2 = new short[boxCount];
				for (int i = 0; i < boxCount; i++) {
					this.boxX1[i] = reader.readShort();
					this.boxY1[i] = reader.readShort();
					this.boxX2[i] = reader.readShort();
					this.boxY2[i] = reader.readShort();
				}
				byte triggerCount = reader.readByte();
				this.triggerNames = new String[triggerCount];
				this.triggerIds = new short[triggerCount];
				for (int i = 0; i < triggerCount; i++) {
					this.triggerIds[i] = reader.readShort();
					byte[] str = new byte[reader.readByte()];
					reader.readFully(str);
					this.triggerNames[i] = new String(str);
				}
				resetCamera();
				return true;
			case 13:
				// Each layer becomes a sprite for the course, but only active ones enter entities
				// and entityDone, filled in file order.
				int layers = reader.readByte();
				int spriteCount = reader.readByte();
				Sprite[] layer = new Sprite[layers];
				entities = new Sprite[spriteCount];
				entityDone = new boolean[spriteCount];
				int idx = 0;
				for (int i = 0; i < layers; i++) {
					boolean isLayerActive = reader.readBoolean();
					layer[i] = new Sprite();
					layer[i].read(reader, isLayerActive, stringTable);
					if (isLayerActive) {
						entityDone[idx] = false;
						entities[idx++] = layer[i];
						// A group 3 sprite is the exit; it stays hidden until showExitOnly, and if
						// several exist the last one read is kept.
						if (layer[i].group == 3) {
							exitEntity = layer[i];
							exitEntity.visible = false;
						}
					}
				}
				course.setLayers(layer);

				return true;
			case 14:
				int waypointCount = reader.readByte();
				// One row more than the stored count, because row 0 holds the start position.
				waypoints = new int[waypointCount + 1][3];
				waypoints[0][0] = this.startX;
				waypoints[0][1] = this.startY;
				waypoints[0][2] = this.startZ;
				for (int i = 0; i < waypointCount; i++) {
					int x = reader.readShort();
					int y = reader.readShort();
					int z = reader.readShort();
					waypoints[i + 1][0] = x;
					waypoints[i + 1][1] = y;
					waypoints[i + 1][2] = z;
				}
				return true;
			case 15:
				// Each byte is masked to 0..255 before shifting, e.g. a time of day byte of 2
				// gives 8192; the two bytes after the light angles are read and ignored.
				this.timeOfDay = (reader.readByte() & 255) << 12;
				int lightAngleY = (reader.readByte() & 255) << 15;
				int lightAngleX = (reader.readByte() & 255) << 15;
				reader.readByte();
				reader.readByte();
				// This is the last step that reads, so the reader is closed and released here.
				reader.close();
				reader = null;
				System.gc();
				course.setLightAngle(lightAngleY, lightAngleX);
				// Needs the ball from step 12 and the entities from step 13.
				ball.computeScreenPositions(entities);
				return true;
			case 16:
				course.setTimeOfDay(this.timeOfDay);
				this.complete = true;
				loadedText = null;
				return true;
			default:
				return true;
			}
			// Reached only by steps 4 to 11, giving course.load sections 0 to 7.
			course.load(reader, stringTable, step - 4);
			return true;
		} catch (IOException io) {
			return false;
		}
	}

	/**
	 * Works out which textures the new string table needs, drops cached sprites the old table used
	 * but the new one lacks, then loads only the missing names.
	 */
	private final void loadTextures() {
		// A copy, so crossing out names that are already cached doesn't touch stringTable.
		String[] toLoad = new String[stringTable.length];
		System.arraycopy(stringTable, 0, toLoad, 0, stringTable.length);
		if (previousStrings != null) {
			for (int i = 0; i < previousStrings.length; i++) {
				String str = previousStrings[i];
				boolean existing = false;
				// A name loaded for both levels is struck from toLoad, so its cached sprite is kept
				// and not loaded again. Each old name clears only its first match.
				for (int j = 0; j < toLoad.length; j++) {
					if (str.equals(toLoad[j])) {
						toLoad[j] = null;
						existing = true;
						break;
					}
				}

				if (!existing) {
					MathUtil.removeCachedSprite(str);
				}
			}
		}
		System.gc();
		int count = 0;
		for (int i = 0; i < toLoad.length; i++) {
			if (toLoad[i] != null) {
				count++;
			}
		}
		if (count > 0) {
			String[] bundleNames = new String[count];
			int idx = 0;
			for (int i = 0; i < toLoad.length; i++) {
				if (toLoad[i] != null) {
					bundleNames[idx++] = toLoad[i] + ".png";
				}
			}
			Image[] images = new Image[count];
			// The same name list and image array go to each of the bundles /textures0 to
			// /textures2.
			for (int i = 0; i < 3; i++) {
				ResourceLoader.loadBundle("/textures" + i, bundleNames, images);
			}
			for (int i = 0; i < bundleNames.length; i++) {
				if (images[i] != null) {
					// Each image is released and collected right after it is turned into a pixel
					// buffer, so only one converted image is held at a time.
					PixelBuffer pixels = new PixelBuffer(images[i]);
					images[i] = null;
					System.gc();
					// The sprite is cached under the name without its four-character ".png"
					// ending.
					MathUtil.putCachedSprite(bundleNames[i].substring(0,
							bundleNames[i].length() - 4), pixels);
				}
			}
		}
		System.gc();
	}

	public final void resetCamera() {
		this.camera.setPosition(this.startX, this.startY, this.startZ, 1, 3);
		// -1 turns off the highlight fade.
		fadeTimer = -1;
	}

	/**
	 * time -1 asks for a duration derived from the ball's flight; any other value goes straight to
	 * the camera.
	 */
	public final void moveCamera(int cam, int time) {
		int[] position;

		if (cameraIndex != cam) {
			position = waypoints[cam];
			if (time == -1) {
				int[] currentPosition = activeBall.getPosition();
				int speed = MathUtil.sqrtApprox(activeBall.velocity[0]
						* activeBall.velocity[0]
						+ activeBall.velocity[2] * activeBall.velocity[2]);
				int x = entities[targetIndex].x - currentPosition[0];
				int z = entities[targetIndex].z - currentPosition[2];
				int distance = MathUtil.sqrtApprox(x * x + z * z);

				// speed >> 5 is 0 for speeds under 32, so the move becomes instant and no division
				// by zero happens.
				if (speed >> 5 == 0) {
					time = 0;
				} else {
					// Distance over horizontal speed, plus half: e.g. speed 6400 gives 200, and
					// distance 400 gives 400 * 1000 / 200 = 2000, times 3 / 2 = 3000.
					time = ((distance * 1000) / (speed >> 5)) * 3 / 2;
				}
			}
			this.camera.setPosition(position[0], position[1], position[2],
					time, 1);
			cameraIndex = cam;
		}
	}

	public final void paintCourse(Graphics graphics, PixelBuffer buffer) {
		course.paint(graphics, buffer, this.camera);
	}

	public final void paintBall(Graphics graphics, PixelBuffer buffer) {
		activeBall.draw(graphics, buffer, this.camera);
	}

	public final void renderCourse(PixelBuffer buffer, boolean skip) {
		// Clears the focus, so renderFocus only redraws something that update set after this call.
		focusEntity = null;
		course.render(buffer, this.camera, skip);
	}

	public final void renderExit(PixelBuffer buffer, boolean skip) {
		exitEntity.shade = 67240192;
		exitEntity.draw(buffer, this.camera, skip);
	}

	public final void paintHighlights(Graphics graphics) {
		if (fadeTimer > 0) {
			// Scales the time left to 0..255, e.g. 250 ms gives 127.
			int fade = fadeTimer * 255 / 500;
			// With no chosen entity, every visible outlined entity gets the highlight.
			if (highlightedEntity == null) {
				Sprite s;

				int length = entities.length;
				for (int i = 0; i < length; i++) {
					s = entities[i];
					if (s.visible && s.hasOutline) {
						s.drawHighlight(graphics, this.camera, fade);
					}
				}
			} else {
				highlightedEntity.drawHighlight(graphics, this.camera, fade);
			}
		}
	}

	/**
	 * Redraws only the course inside the focus entity's bounds and then the entity, so a changing
	 * sprite can be drawn without a full repaint; returns whether it drew.
	 */
	public final boolean renderFocus(PixelBuffer buffer, boolean skip) {
		if (focusEntity != null) {
			int[] clip = focusEntity.bounds;
			buffer.setClip(clip[0], clip[1], clip[2], clip[3]);
			course.render(buffer, this.camera, skip);
			// The clip is reset before the sprite is drawn, so the sprite itself is not cut to its
			// old bounds.
			buffer.setClip(0, 0, buffer.width, buffer.height);
			if (focusEntity.visible) {
				focusEntity.draw(buffer, this.camera, skip);
				// The focus entity stays while it is still outlined or animating and a tween is
				// still running.
				if (!focusEntity.hasOutline && !focusEntity.animating
						|| turnMover == null && pathMover == null) {
					focusEntity = null;
				}
			} else {
				focusEntity = null;
			}
			return true;
		}
		return false;
	}

	public final void renderForeground(PixelBuffer buffer, boolean skip) {
		course.renderLayers(buffer, this.camera, skip);
	}

	public final void resetState() {
		// Clears the give-up timers and state codes and returns to phase 0.
		stillTime = 0;
		noProgressTime = 0;
		lastStateCode = 0;
		previousState = 0;
		phase = 0;
		hasPendingFocus = false;
	}

	public final void highlightRandomEntity() {
		fadeTimer = 500;
		// Starts at a random entity and walks forward, wrapping to 0, to the first visible,
		// outlined entity outside group 2; the loop only ends on a match, so one must exist.
		int i = Math.abs(MathUtil.random.nextInt()) % entities.length;
		do {
			if (entities[i].group == 2 || !entities[i].hasOutline
					|| !entities[i].visible) {
				if (++i >= entities.length) {
					i = 0;
				}
				continue;
			}
			break;
		} while (true);
		highlightedEntity = entities[i];
	}

	/**
	 * Sets up effects 2, 3 and 0 at the given position and asks each to stop; opcode 4 resumes all
	 * three when its move tween ends.
	 */
	private final void startEffects(int[] position) {
		ParticleSystem effect = Ball.effects[2];

		effect.speed = 51200;
		effect.lifetime = 1000;
		effect.origin = position;
		effect.reset();
		effect.requestStop(true);
		effect = Ball.effects[3];
		effect.direction[0] = 0;
		effect.direction[1] = 16384;
		effect.direction[2] = 0;
		effect.speed = 12800;
		effect.lifetime = 2000;
		effect.origin = position;
		effect.restart();
		effect.requestStop(true);
		effect = Ball.effects[0];
		effect.direction[2] = -16384;
		effect.speed = 6400;
		effect.lifetime = 600;
		effect.origin = position;
		effect.restart();
		effect.requestStop(true);
	}

	public final void tickFade(int dt) {
		// Counting stops once the timer drops below zero, so it ends between -dt and -1.
		if (fadeTimer >= 0) {
			fadeTimer -= dt;
		}
	}

	public final void updateBallEffects(int dt) {
		activeBall.updateEffects(dt);
	}

	/**
	 * Returns 0 while nothing happens, 8 on a hit, 7 when the shot is given up, and 4 or
	 * fallbackState when the scripts are done.
	 */
	public final int update(int dt, boolean skip) {
		Sprite hit;
		int offset;
		int stateCode;
		int movementInput;
		int result = 0;
		// Only the player's own ball gets movement input, panel checks and hit handling.
		boolean controlled = activeBall == ball;
		switch (phase) {
		case 0:
			WindowPanel panel = null;
			movementInput = 0;

			if (controlled) {
				panel = entities[targetIndex].panel;
				// A later case overrides an earlier one, so a visible exit with no rest position
				// always gives speedPercent of 15360, e.g. 10 percent gives 1536.
				if (activeBall.bling) {
					movementInput = 15360;
				} else if (activeBall.isFlying()) {
					movementInput = 1536;
				}
				if (exitEntity != null && exitEntity.visible
						&& ball.getRestPosition() == null) {
					movementInput = 15360 * speedPercent / 100;
				}
			}

			stateCode = activeBall
					.update(course, dt, entities, panel, movementInput);
			// Overlap counts as progress; 1500 ms without it gives up the shot.
			if (activeBall.overlapping) {
				noProgressTime = 0;
			} else {
				noProgressTime += dt;
			}
			stillTime += dt;

			if (stateCode != 0) {
				if (!controlled) {
					activeBall.hideTrajectories();
				}
				// stillTime restarts only when a new nonzero state code differs from the previous
				// frame's.
				if (stateCode != previousState) {
					lastStateCode = stateCode;
					stillTime = 0;
				}
			}

			previousState = stateCode;
			if (controlled && stateCode == 4) {
				hit = entities[activeBall.hitIndex];
				// Group 2 entities keep their outline and never count as done.
				if (hit.group != 2) {
					hit.hasOutline = false;
					entityDone[activeBall.hitIndex] = true;
					activeBall.aimed = false;
				}
				holdTimer = 1000;
				phase = 1;
				result = 8;
				// The hit entity's first script runs in phase 2.
				if (hit.scripts.length > 0) {
					pushScript(hit.scripts[0]);
					hit.animating = true;
				}
				if ((offset = hit.turnAngle) != 0) {
					// Turn time shrinks with HUD strength: 1600 ms at strength 0, 1300 ms at
					// 16384; the angle goes from 0 to turnAngle.
					movementInput = 1600 - 300 * hud.strength / 16384;
					turnTargets[0] = offset;
					turnStarts[0] = 0;
					turnMover = new Tween(movementInput, Tween.CONSTANT, 1, turnStarts,
							turnTargets);
					turnStartTime = System.currentTimeMillis();
					hit.animating = true;
				} else {
					// Entities that turn skip this call; phase 1 sets their focus instead.
					onEntityReached(hit);
				}
			} else {
				// give up on the shot when nothing changes for too long
				if (lastStateCode == 0) {
					if (stillTime > 4500) {
						result = 7;
					}
				} else if (stillTime > 3500) {
					result = 7;
				}
				// Any of the three limits gives up: 4500 ms with no state code yet, 3500 ms on one
				// code, or 1500 ms without overlap.
				if (noProgressTime > 1500) {
					result = 7;
				}
			}
			break;
		case 1:
			boolean turning = false;
			if (turnMover != null) {
				turning = true;
				int elapsed;

				if (skip) {
					// Skipping jumps to the end of the turn; otherwise each call advances at most
					// 1000 ms, so a long pause can't jump to the end.
					elapsed = turnMover.duration;
				} else {
					long now;
					elapsed = (int) ((now = System.currentTimeMillis())
							- turnStartTime);
					if (elapsed > 1000) {
						elapsed = 1000;
					}
					turnStartTime = now;
				}

				turnMover.advance(elapsed);
				// interpolate writes the current angle into turnTargets, so the exact end angle is
				// set again from turnAngle when finished.
				turnMover.interpolate(turnTargets);
				(hit = entities[activeBall.hitIndex]).angle = turnTargets[0];
				if (turnMover.isFinished()) {
					turnMover = null;
					hit.animating = false;
					focusEntity = hit;
					hit.angle = hit.turnAngle;
				} else {
					focusEntity = hit;
				}
			}

			holdTimer -= dt;
			// Leave phase 1 when a turn is skipped, or when no turn remains and the hold has run
			// out.
			if ((turning && skip) || (turnMover == null && holdTimer <= 0)) {
				phase = 2;
			}
			break;
		case 2:
			if (scriptDepth >= 0) {
				if (pathMover != null) {
					if (skip) {
						pathMover.setElapsed(pathMover.duration);
					} else {
						pathMover.advance(dt);
					}
				}

				int scriptResult;
				// 0 means the stack has emptied; runScript only returns 0, 1 or 3.
				if ((scriptResult = runScript(skip)) == 0) {
					entities[activeBall.hitIndex].animating = false;
					movementInput = fallbackState;
					if (movementInput == -1) {
						result = 4;
					} else {
						result = movementInput;
					}
					break;
				}

				if (scriptResult == 1) {
					result = 0;
				} else if (scriptResult == 3) {
					result = 0;
					phase = 0;
					activeBall.aimed = true;
				}
				break;
			}
			// No script was pushed for this hit, so the shot ends with 4.
			result = 4;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Restores the sprite through restoreBroken; a restored, visible sprite whose name starts with
	 * the prefix checked gets a glow color and the "glass" sound.
	 */
	private final boolean onEntityReached(Sprite sprite) {
		boolean restored = sprite.restoreBroken();
		boolean isSign = false;
		if (sprite.spriteName.length() >= "enseigne_".length()) {
			isSign = sprite.spriteName.substring(0, "enseigne_".length()).equals(
					"enseigne_");
		}
		int color = -6250241;
		if (restored && sprite.visible && isSign) {
			if (sprite.buffer != null) {
				// One pixel up and one left of the bottom-right corner, e.g. a 10 by 10 buffer
				// gives 100 - 1 - 10 - 1 = 88, row 8 column 8; the OR makes it fully opaque.
				int index = (sprite.buffer.pixels.length - 1)
						- sprite.buffer.width - 1;
				color = -16777216 | sprite.buffer.pixels[index];
			}
			activeBall.setGlowColor(color, 1090519039);
			sprite.soundId = MathUtil.getResourceId("glass");
		}

		// The view focuses on the sprite when it was restored or is neither outlined nor animating.
		if (restored || !sprite.hasOutline && !sprite.animating) {
			focusEntity = sprite;
		}
		return restored;
	}

	/**
	 * The stack has five slots, so scripts can nest at most five deep.
	 */
	public final void pushScript(byte[] script) {
		scriptDepth++;
		scriptBuffers[scriptDepth] = script;
		scriptOffsets[scriptDepth] = 0;
	}

	/**
	 * Runs the top frame again and again: 0 or 3 pops it, 2 means a new frame was pushed and is
	 * run next, 1 stops until the next update.
	 */
	private final int runScript(boolean skip) {
		int result = 0;
		while (scriptDepth >= 0 && result != 1 && result != 3) {
			result = runScriptFrame(scriptDepth, skip);
			if (result != 0 && result != 3) {
				continue;
			}
			scriptDepth--;
		}
		return result;
	}

	// Returns 1 or 2 when the frame has to be resumed later, 3 when control
	// goes back to the player.
	private final int runScriptFrame(int frame, boolean skip) {
		byte[] bs = scriptBuffers[frame];
		byte b = scriptOffsets[frame];
		// Only an opcode 8 in the last frame run decides what update returns.
		fallbackState = -1;
		int result = 0;
		do {
			if (b >= bs.length) {
				break;
			}
			int value;
			Sprite sprite;
			switch (bs[b++]) {
			case 0:
				// wait for the HUD's score and power tweens to finish
				if (!scriptWaiting && (value = bs[b] & 255) != 0) {
					scriptWaiting = true;
					hud.addPowerBonus(value);
					hud.animateScore(value * 10);
					bs[b] = 0;
				}
				if (skip) {
					hud.finishPowerAnim();
					hud.finishScoreAnim();
				}
				if (!skip && (hud.isPowerAnimating() || hud.isScoreAnimating())) {
					// Stepping back onto the opcode makes the resumed frame run it again.
					b--;
					result = 1;
					break;
				}
				b++;
				scriptWaiting = false;
				break;
			case 1:
				// Two operands: the entity index and which of its scripts to push; result 2 saves
				// the offset after them.
				pushScript(entities[bs[b + 0]].scripts[bs[b + 1]]);
				b += 2;
				result = 2;
				break;
			case 2:
				sprite = entities[bs[b + 0]];
				if (bs[b + 1] != 0) {
					sprite.visible = true;
					anyEntityEnabled = true;
				} else {
					sprite.visible = false;
					anyEntityDisabled = true;
					if (focusEntity == null) {
						focusEntity = sprite;
					}
				}
				b += 2;
				break;
			case 3:
				boolean started = false;
				if (GolfCanvas.pendingSound == null) {
					// A length byte followed by that many characters names the sound; the script
					// waits until the sound is finished, even when skipping if it just started it.
					GolfCanvas.pendingSound = new String(bs, b + 1, bs[b]);
					GolfCanvas.soundFinished = false;
					started = true;
				}

				if ((!skip || started) && !GolfCanvas.soundFinished) {
					b--;
					result = 1;
				} else {
					GolfCanvas.pendingSound = null;
					b += 1 + bs[b];
					break;
				}
				break;
			case 4:
				byte moverIndex = bs[b + 0];
				Sprite moved = entities[moverIndex];
				if (pathMover == null) {
					// Seven operand bytes: the entity, then three signed big-endian 16-bit
					// coordinates, e.g. 0x01 0x2C gives 300.
					value = bs[b + 1] << 8 | bs[b + 2] & 255;
					int targetY = bs[b + 3] << 8 | bs[b + 4] & 255;
					int targetZ = bs[b + 5] << 8 | bs[b + 6] & 255;
					// Effects start at the target's x plus half the width, but the 1000 ms tween
					// heads for the given x.
					moverTargets[0] = value + (moved.width >> 1);
					moverTargets[1] = targetY;
					moverTargets[2] = targetZ;
					startEffects(moverTargets);
					moverTargets[0] = value;
					moverStarts[0] = moved.x;
					moverStarts[1] = moved.y;
					moverStarts[2] = moved.z;
					pathMover = new Tween(1000, Tween.CONSTANT, 3, moverStarts, moverTargets);
					moved.animating = true;
				}

				pathMover.interpolate(moverTargets);
				moved.setPosition(moverTargets[0], moverTargets[1],
						moverTargets[2]);
				if (pathMover.isFinished()) {
					pathMover = null;
					moved.animating = false;
					focusEntity = moved;
					Ball.effects[2].resume();
					Ball.effects[3].resume();
					Ball.effects[0].resume();
					b += 7;
				} else {
					focusEntity = moved;
					b--;
					result = 1;
				}
				break;
			case 5:
				byte target = bs[b++];
				sprite = entities[target];
				activeBall.aimAt(sprite.panel);
				targetIndex = target;
				// The camera move lasts (panel left minus ball x) << 15 divided by the ball's x
				// velocity.
				int time = (sprite.panel.left - activeBall.getPosition()[0] << 15)
						/ activeBall.velocity[0];
				moveCamera(getTargetWaypoint(), time);
				hasPendingFocus = true;
				// The entity the ball last hit gets its outline back, so it can be picked again.
				entities[ball.hitIndex].hasOutline = true;
				GolfCanvas.setButtonHeld(false);
				result = 3;
				break;
			case 6:
				entities[bs[b++]].hasOutline = false;
				break;
			case 7:
				value = stringIds[bs[b++]];
				if (!skip) {
					GolfCanvas.setEffectSound(value);
				}
				break;
			case 8:
				// Two operand bytes; only the first is used.
				fallbackState = bs[b];
				b += 2;
				break;
			default:
				break;
			}

			// Only 1 and 2 save the offset and stop; after 3 the frame keeps running its other
			// opcodes and ends with 3 unless a later one returns 1 or 2.
			if (result != 1 && result != 2) {
				continue;
			}
			scriptOffsets[frame] = b;
			break;
		} while (true);
		return result;
	}

	/**
	 * Counts visible, outlined entities outside group 2, the same set selectTarget picks from.
	 */
	public final int countActiveEntities() {
		int count = 0;
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].hasOutline && entities[i].visible
					&& entities[i].group != 2) {
				count++;
			}
		}
		return count;
	}

	public final int countGroupOneEntities() {
		int count = 0;
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].hasOutline && entities[i].visible
					&& entities[i].group == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Maps the aim to a direction, e.g. aim 88 gives aimX 3400, and picks the entity whose center
	 * lies closest to that line, by a cross product scaled by the entity's distance from the
	 * origin >> 8.
	 */
	public final void selectTarget(int aim) {
		int aimX = aim * 3400 / 88;
		int aimZ = 1700 - ball.getPosition()[2];
		int best = Integer.MAX_VALUE;
		int bestIndex = -1;
		int distance;

		for (int i = 0; i < entities.length; i++) {
			if (entities[i].hasOutline
					&& entities[i].visible
					&& entities[i].group != 2
					&& (distance = Math.abs((entities[i].x + (entities[i].width >> 1))
							* aimZ - entities[i].z * aimX)
							/ (MathUtil.sqrtApprox(entities[i].x * entities[i].x
									+ entities[i].z * entities[i].z) >> 8)) < best) {
				best = distance;
				bestIndex = i;
			}
		}

		// When nothing qualifies, the previous target is kept.
		if (bestIndex != -1) {
			targetIndex = bestIndex;
		}
	}

	/**
	 * Hidden and group 2 entities don't count.
	 */
	public final boolean allTargetsDone() {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].group != 2 && entities[i].visible
					&& !entityDone[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when the level has no exit; otherwise hides every entity outside group 2 and
	 * shows the exit outlined.
	 */
	public final boolean showExitOnly() {
		if (exitEntity == null) {
			return false;
		}
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].group != 2) {
				entities[i].visible = false;
			}
		}

		exitEntity.visible = true;
		exitEntity.hasOutline = true;
		return true;
	}

	public final int[] projectExit() {
		// Projects the exit's horizontal center at y + height.
		return camera.project(exitEntity.x + exitEntity.width / 2,
				exitEntity.y + exitEntity.height, exitEntity.z);
	}

	public final int getTargetWaypoint() {
		byte code;
		// An entity without a waypoint (-1) uses waypoint 0, the start position.
		if ((code = entities[targetIndex].waypoint) == -1) {
			code = 0;
		}
		return code;
	}

	public final Sprite getTarget() {
		return entities[targetIndex];
	}

	public final int getEntityCount() {
		return entities.length;
	}

	public final Sprite getEntity(int index) {
		return entities[index];
	}

	public final boolean isIdle() {
		if (phase == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the input to an internal code: 0 to 2, 1 to 1, 2 to 3, 3 to 4, anything else to 0; the
	 * tests below check those codes.
	 */
	public final void setMoveMode(int mode) {
		switch (mode) {
		case 0:
			moveMode = 2;
			break;
		case 1:
			moveMode = 1;
			break;
		case 2:
			moveMode = 3;
			break;
		case 3:
			moveMode = 4;
			break;
		default:
			moveMode = 0;
			break;
		}
	}

	public final int getModeAngle() {
		// Only input mode 2, stored as 3, gives a nonzero angle.
		if (moveMode == 3) {
			return 16384;
		}
		return 0;
	}

	public final boolean isNotModeTwoOrThree() {
		if (moveMode == 2 || moveMode == 3) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isNotModeOne() {
		if (moveMode != 1) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isNotModeOneOrTwo() {
		if (moveMode == 1 || moveMode == 2) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isModeZeroOrFour() {
		if (moveMode == 0 || moveMode == 4) {
			return true;
		}
		return false;
	}

	public final boolean hasMoveMode() {
		if (moveMode != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Highlights start off; every level field stays unset until loadStep fills it.
	 */
	public LevelController() {
		moveMode = 0;
		fadeTimer = -1;
	}
}

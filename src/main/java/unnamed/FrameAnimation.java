/*
 * Plays a frame animation read from a ".b2a" resource made of a header, six shorts per frame and
 * then one sheet image. load fills the frame table and sheet, update moves a small integer state
 * machine along by wall-clock time, and paint draws the current frame and fires a one-shot sound
 * once playback reaches loopFrame. When the header's first byte is 0, frames are built up in an
 * off-screen image, each painting over the ones before it; otherwise each frame is drawn straight
 * from the sheet. update and paint both load lazily, so the next call to either undoes unload.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {

	private boolean border;

	private Image sheet;

	private short frameData[];

	private int frameWidth;

	private int frameHeight;

	private int frameCount;

	private Image cachedImage;

	private Graphics cacheGraphics;

	private int soundId = -1;

	/**
	 * Frame at which the sound fires; restart and setFrame re-arm soundTriggerFrame from it.
	 */
	private int loopFrame = -1;

	private int soundTriggerFrame = -1;

	private String name;

	private boolean isLoaded;

	public int currentFrame;

	public int frameX;

	public int frameY;

	private int offsetX;

	private int offsetY;

	private int clipWidth;

	public int clipHeight;

	public int state;

	/**
	 * Frames per second times 64, derived in load.
	 */
	private int frameRate;

	private long frameTimer;

	private long stateTimer;

	private boolean cached;

	/**
	 * Milliseconds held on frame 0 in state 4 before playback; endDelay is held on the last frame
	 * in state 5 before state 3.
	 */
	private int playDelay;

	private int endDelay;

	/**
	 * With autoLoad false nothing is read yet: state 3 and zero frames until the first update or
	 * paint loads the resource.
	 */
	public FrameAnimation(String name, boolean autoLoad) {
		this.name = name;
		isLoaded = false;
		if (autoLoad)
			load();
		else {
			state = 3;
			frameCount = 0;
		}
		playDelay = 1000;
		endDelay = 750;
	}

	private final void loadSound(String name) {
		soundId = MathUtil.getResourceId(name);
		if (soundId > -1)
			soundTriggerFrame = loopFrame;
		else
			soundTriggerFrame = -1;
	}

	private final void load() {
		InputStream stream = null;
		if ((stream = getClass().getResourceAsStream("/" + name + ".b2a")) != null) {
			try {
				DataInputStream dis = new DataInputStream(stream);
				cached = dis.readByte() == 0;
				frameCount = dis.readShort();
				short delay = dis.readShort();
				frameWidth = dis.readShort();
				frameHeight = dis.readShort();
				border = dis.readBoolean();
				loopFrame = dis.readByte();
				// Six shorts per frame, in the order applyFrame reads them.
				frameData = new short[frameCount * 6];
				for (int i = 0; i < frameCount * 6; i++)
					frameData[i] = dis.readShort();
				if (cached) {
					cachedImage = Image.createImage(frameWidth, frameHeight);
					cacheGraphics = cachedImage.getGraphics();
				}
				loadSound(name);
				// Taking delay as the run length in milliseconds, 10 frames over 500 ms give
				// (10000 << 6) / 500 = 1280, which is 20 frames per second times 64.
				if (delay > 0)
					frameRate = (frameCount * 1000 << 6) / delay;
				else
					frameRate = 0;
				// The sheet image is the rest of the stream, so it must be read after the frame
				// table.
				sheet = Image.createImage(dis);
				currentFrame = -1;
				state = 2;
				try {
					dis.close();
				} catch (IOException e1) {
				}
			} catch (Exception e) {
			}
		} else {
			sheet = null;
			frameData = null;
			cachedImage = null;
			cacheGraphics = null;
			frameCount = 0;
			state = 3;
		}
		// Set even when reading threw, so a resource that failed is not read again until unload.
		isLoaded = true;
	}

	public final void unload() {
		soundId = -1;
		frameData = null;
		sheet = null;
		if (cached) {
			cachedImage = null;
			cacheGraphics = null;
		}
		System.gc();
		isLoaded = false;
	}

	public final int update() {
		long millis = System.currentTimeMillis();
		if (needsLoad())
			load();
		int framesPast = 0;
		int nextFrame = 0;
		switch (state) {
			case 1:
				framesPast = (int) (millis - frameTimer);
				// At most one frame is advanced per call: at rate 1280, 60 ms elapsed gives 60 *
				// 1280 / 1000 >> 6 = 1.
				framesPast = Math.min(framesPast * frameRate / 1000 >> 6, 1);
				if (framesPast > 0) {
					if ((nextFrame = currentFrame + framesPast) >= frameCount) {
						// Running past the last frame clamps to it and starts the end hold, or
						// finishes at once when endDelay is 0 or less.
						state = endDelay <= 0 ? 3 : 5;
						stateTimer = millis;
						nextFrame = frameCount - 1;
					}
					seekFrame(nextFrame);
				}
				// The timer advances only by the time of the frames shown, so leftover
				// milliseconds carry over: one frame at 1280 adds 64000 / 1280 = 50 ms.
				if (frameRate > 0)
					frameTimer += (framesPast * 1000 << 6) / frameRate;
				break;
			case 2:
				if (cached) {
					// With currentFrame at -1, seekFrame redraws frame 0 into the cache even when
					// it was already current.
					currentFrame = -1;
				}
				seekFrame(0);
				if (playDelay <= 0) {
					state = 1;
					frameTimer = millis;
				} else {
					state = 4;
					frameTimer = millis;
				}
				break;
			case 4:
				if (millis - frameTimer > playDelay) {
					state = 1;
					frameTimer = millis;
				}
				break;
			case 5:
				if (millis - stateTimer > endDelay) {
					state = 3;
				}
				break;
		}
		return state;
	}

	public final boolean needsLoad() {
		return !isLoaded;
	}

	public final void ensureLoaded() {
		if (!isLoaded)
			load();
	}

	public final void paint(Graphics graphics, int x, int y, int anchor) {
		if (needsLoad())
			load();
		if (frameCount == 0)
			return;
		// The clip below is padded by 5 to leave room for the 2-pixel border.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= frameWidth;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= frameWidth / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= frameHeight;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= frameHeight / 2;
		graphics.setClip(x - 5, y - 5, frameWidth + 10, frameHeight + 10);
		if (border) {
			graphics.setColor(16777215);
			graphics.drawRect(x - 1, y - 1, frameWidth + 1, frameHeight + 1);
			graphics.drawRect(x - 2, y - 2, frameWidth + 3, frameHeight + 3);
		}
		if (cached)
			graphics.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
		else {
			drawFrame(graphics, x, y);
		}
		// The sound fires once; soundTriggerFrame stays -1 until restart or setFrame re-arms it.
		if ((soundTriggerFrame > -1) && (currentFrame >= soundTriggerFrame)) {
			GolfCanvas.setEffectSound(soundId);
			soundTriggerFrame = -1;
		}
	}

	/**
	 * In cached mode frames build on each other, so every frame from the one after currentFrame up
	 * to the target is drawn into the cache, and moving backwards replays from frame 0.
	 */
	private final void seekFrame(int targetFrame) {
		int startFrame = 0;
		if (cached) {
			if (currentFrame > targetFrame)
				startFrame = 0;
			else
				startFrame = currentFrame + 1;
			for (int i = startFrame; i <= targetFrame; i++) {
				applyFrame(i);
				drawFrame(cacheGraphics, 0, 0);
			}
		} else {
			applyFrame(targetFrame);
		}
		currentFrame = targetFrame;
	}

	private final void applyFrame(int targetFrame) {
		if (targetFrame >= 0) {
			frameX = frameData[6 * targetFrame + 0];
			frameY = frameData[6 * targetFrame + 1];
			clipWidth = frameData[6 * targetFrame + 2];
			clipHeight = frameData[6 * targetFrame + 3];
			offsetX = frameData[6 * targetFrame + 4];
			offsetY = frameData[6 * targetFrame + 5];
		} else {
			frameX = (frameY = clipWidth = clipHeight = offsetX = offsetY = 0);
		}
	}

	/**
	 * The sheet is shifted so its point (offsetX, offsetY) lands at (frameX + x, frameY + y), and
	 * the clip keeps only clipWidth by clipHeight of it.
	 */
	private final void drawFrame(Graphics g, int x, int y) {
		g.setClip(frameX + x, frameY + y, clipWidth, clipHeight);
		g.drawImage(sheet, frameX + x - offsetX, frameY + y - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Past the end this stops; otherwise the frame is shown and state 4 makes update wait for
	 * playDelay after frameTimer.
	 */
	public final void setFrame(int targetFrame) {
		if (targetFrame >= frameCount)
			stop();
		else if (frameCount > 0) {
			if (targetFrame <= loopFrame) {
				soundTriggerFrame = loopFrame;
			}
			seekFrame(targetFrame);
			state = 4;
		}
	}

	public final void stop() {
		if (frameCount > 0) {
			seekFrame(frameCount - 1);
			SoundManager.deallocatePlayer(soundId);
		}
		state = 3;
	}

	/**
	 * Frame 0 and state 2 make the next update restart the timers; does nothing without frames.
	 */
	public final void restart() {
		if (frameCount > 0) {
			currentFrame = -1;
			seekFrame(0);
			soundTriggerFrame = loopFrame;
			state = 2;
		}
	}
}

/*
 * Draws every screen of the game on one canvas: paint picks a painter from GlobalState.menuState,
 * and in game from GolfCanvas.currentState, and within play from the controller's mode. The
 * controller sets screen-only state through the small public methods and the next paint reads it:
 * images loaded and dropped around the level intro and reward screens, millisecond timers for
 * shake, flash and the blinking stroke counter, and the open dialog. Play renders the course into
 * the shared view buffer, blits it at VIEW_Y, draws the ball, shooter, aim and messages over it,
 * and draws the HUD bands above and below it last. All text goes through one helper that restores
 * the full clip after each string.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: draws the menu controller's screens and every state of GolfCanvas, and keeps
 * the images, timers and dialogs that only the screen needs. The play view is rasterised into
 * GolfCanvas.viewBuffer and shown at VIEW_Y, with the HUD above and below it.
 */
public final class GameScreen extends BaseCanvas {

	/**
	 * Top edge of the view; the lower HUD band starts at VIEW_Y + VIEW_HEIGHT, 27 + 150 = 177.
	 */
	private static final int VIEW_Y = 27;
	private static final int VIEW_HEIGHT = 150;
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
	private static final int TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;

	private final BitmapFont font = new BitmapFont("/font.png", "/font.dat");

	private Image overlay;
	private Image hudImage;
	private Image popup;
	private Image reward;
	private Image rewardBonus;

	/**
	 * Starts true so the first play frame renders the whole course and not only the focus.
	 */
	private boolean redraw = true;
	/**
	 * Passed as is to every course render call in paintPlay.
	 */
	private boolean skipRender;
	private long introStart;
	private long interludeStart;
	private long lastPaint;
	/**
	 * Milliseconds summed by tickAim; the current aim arrow swaps between yellow and white every
	 * 200 ms through aimTimer / 200 & 1.
	 */
	private int aimTimer;
	/**
	 * Milliseconds of blinking left, lowered by each paint's dt; while positive, paintHud hides
	 * the strokes line in every other 125 ms slice.
	 */
	private int strokeFlash;
	/**
	 * -1 means no level, and the level line on the praise screen is left out.
	 */
	private int praiseLevel = -1;
	private boolean scoresFromMenu;
	private String holeTitle;
	/**
	 * One array reused for every pause menu; showMenu keeps the array itself, so rebuilding the
	 * labels in place changes the open menu at once.
	 */
	private final String[] pauseLabels = new String[4];

	public GameScreen() {
		loadOverlayImages();
	}

	/**
	 * A missing or unreadable image gives null, and each draw of these images checks for null, so
	 * the image is just left out.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	/** True once after the game was hidden, so that play opens the pause menu. */
	public final boolean wasHidden() {
		boolean wasHidden = hidden;
		hidden = false;
		return wasHidden;
	}

	/** The hole's intro has been up long enough for the next load step. */
	public final boolean isIntroShown() {
		// 400 ms must pass after startLevelIntro set introStart.
		return System.currentTimeMillis() - introStart >= 400;
	}

	/** From the menu, the menu's art gives way to the HUD's. */
	public final void startLevelIntro(boolean fromMenu) {
		introStart = System.currentTimeMillis();
		holeTitle = null;
		activeDialog = null;
		if (fromMenu) {
			// Dropping the overlay and collecting before the HUD and popup images load frees the
			// menu art's memory first.
			overlay = null;
			System.gc();
			hudImage = loadImage("/hud.png");
			popup = loadImage("/popup.png");
		}
	}

	public final void startTransition() {
		activeDialog = null;
		redraw = true;
	}

	public final void tickAim(int dt) {
		aimTimer += dt;
	}

	public final void setRedraw(boolean skip, boolean fullRedraw) {
		skipRender = skip;
		// Only ORed in, so a later call with false cannot cancel a full redraw still pending.
		redraw |= fullRedraw;
	}

	/** A stroke was lost: the strokes counter blinks. */
	public final void flashStrokes() {
		strokeFlash = 1000;
	}

	/** The interlude starts: its highlight fades in again. */
	public final void startInterlude() {
		interludeStart = System.currentTimeMillis();
	}

	public final void buildMenuItems() {
		// Labels are written into the array that showPauseMenu hands to showMenu, so calling this
		// again after a setting changes refreshes the open menu's text.
		pauseLabels[0] = "RESUME";
		pauseLabels[1] = "SOUND:" + (GlobalState.musicEnabled ? " on" : " off");
		pauseLabels[2] = "VIBRATIONS:" + (GlobalState.vibrationEnabled ? " on" : " off");
		pauseLabels[3] = "EXIT";
	}

	public final void showPauseMenu() {
		buildMenuItems();
		// Each id pairs with the label at the same index; false makes it an in-game dialog, which
		// paintDialog draws over the view.
		showMenu("PAUSE", new int[] { 4, -1003, -1004, 5 }, pauseLabels, false);
	}

	public final void showContinuePrompt() {
		showMenu("CONTINUE ?", new int[] { 6, 7 }, new String[] { "YES", "NO" }, false);
	}

	public final void loadRewardImages(boolean bonus) {
		reward = loadImage("/reward.png");
		rewardBonus = bonus ? loadImage("/rewardBonus.png") : null;
	}

	public final void releaseRewardImages() {
		reward = null;
		rewardBonus = null;
	}

	public final void setPraise(int level) {
		praiseLevel = level;
	}

	public final void clearPraise() {
		praiseLevel = -1;
	}

	public final void setScoresFromMenu(boolean fromMenu) {
		scoresFromMenu = fromMenu;
	}

	public final void releasePopup() {
		popup = null;
	}

	public final void releaseHudImages() {
		hudImage = null;
	}

	public final void collectGarbage() {
		System.gc();
	}

	public final void loadOverlayImages() {
		if (overlay == null) {
			overlay = loadImage("/overlay.png");
		}
	}

	/** A box of nested outlines, glow of them thick, in colour. */
	public static final void drawGlowBox(Graphics g, int x, int y, int w, int h, int glow, int colour) {
		// Draws glow / 2 outlines, each one pixel further in, and stops early if the box would
		// collapse: glow 4 on a 10 by 6 box draws a 10 by 6 outline and an 8 by 4 one inside it;
		// glow 1 draws nothing.
		g.setColor(colour);
		for (int i = 0; i < glow >> 1 && w > 2 * i && h > 2 * i; i++) {
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	/**
	 * A null string draws nothing, which lets callers pass optional text directly; the clip goes
	 * back to the whole canvas after each string so the font's clip does not carry into later
	 * drawing.
	 */
	private final void text(Graphics g, String s, int x, int y, int anchor) {
		if (s != null) {
			font.drawText(g, s, x, y, anchor);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	/** Draws s in lines no wider than width, centred on x; returns the y below the last line. */
	private final int wrapped(Graphics g, String s, int x, int y, int width) {
		// Greedy break at spaces: end walks over each space and the string's end, fit keeps the
		// furthest break whose slice fits, and the first break that is too wide ends the line once
		// one has fit. A first word wider than width still becomes its own line, because fit >
		// start fails while fit is -1. Example: "AB CD" where only "AB" fits: fit 2, the break at
		// 5 is too wide, "AB" is drawn and start becomes 3; the next pass reaches the end with
		// "CD" and fit 5.
		int start = 0;
		while (start < s.length()) {
			int end = start;
			int fit = -1;
			while (end <= s.length()) {
				if (end == s.length() || s.charAt(end) == ' ') {
					if (font.stringWidthRange(s, start, end - start) > width && fit > start) {
						break;
					}
					fit = end;
				}
				end++;
			}
			text(g, s.substring(start, fit).trim(), x, y, TOP_CENTER);
			// Lines are spaced by the font's height plus 2 pixels.
			y += font.lineHeight + 2;
			start = fit + 1;
		}
		return y;
	}

	/**
	 * Rows sit menuItemHeight apart below the title; the selected row gets a filled bar with a
	 * one-pixel outline starting 3 pixels above its text.
	 */
	private final void paintMenu(Graphics g, int y) {
		int w = getWidth();
		if (menuTitle != null) {
			text(g, menuTitle, w / 2, y, TOP_CENTER);
			y += game.menuTitleHeight;
		}
		// With no labels only the title is drawn.
		for (int i = 0; menuLabels != null && i < menuLabels.length; i++) {
			if (i == selection) {
				g.setColor(0x204080);
				g.fillRect(12, y - 3, w - 24, game.menuItemHeight - 2);
				drawGlowBox(g, 12, y - 3, w - 24, game.menuItemHeight - 2, 2, 0xffcc00);
			}
			text(g, menuLabels[i], w / 2, y, TOP_CENTER);
			y += game.menuItemHeight;
		}
	}

	private final void paintBackground(Graphics g) {
		g.setColor(0x103060);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (overlay != null) {
			g.drawImage(overlay, getWidth() / 2, 0, TOP_CENTER);
		}
	}

	protected final void paint(Graphics g) {
		long now = System.currentTimeMillis();
		// Milliseconds since the last paint, 0 on the first and capped at 100, so a long gap
		// between paints moves the shake, flash and blink timers by at most 100.
		int dt = lastPaint == 0 ? 0 : (int) Math.min(now - lastPaint, 100);
		lastPaint = now;
		int w = getWidth();
		g.setClip(0, 0, w, getHeight());
		switch (GlobalState.menuState) {
		case MenuController.STATE_INIT:
			paintBackground(g);
			text(g, "GOLF", w / 2, 40, TOP_CENTER);
			text(g, "LOADING...", w / 2, getHeight() - 30, TOP_CENTER);
			break;
		case MenuController.STATE_PLAY_INTRO:
			paintBackground(g);
			int y = wrapped(g, "HOW TO PLAY", w / 2, 40, w - 16) + 6;
			y = wrapped(g, "Press FIRE to swing the aim, again to fine tune it, then to set the power.", w / 2, y, w - 16) + 6;
			wrapped(g, "Hold FIRE while the ball flies to steer it with Crunk power and smash every sign.", w / 2, y, w - 16);
			// Marks the intro page as shown once it has been painted.
			popupClosed = true;
			break;
		case MenuController.STATE_SHOW_CREDITS:
			paintBackground(g);
			y = wrapped(g, "CREDITS", w / 2, 40, w - 16) + 6;
			y = wrapped(g, "A golf game by Ixmeria", w / 2, y, w - 16) + 6;
			wrapped(g, "Text set in DejaVu Sans", w / 2, y, w - 16);
			text(g, "BACK", w - 4, getHeight() - font.lineHeight - 2, TOP_RIGHT);
			break;
		case MenuController.STATE_GAME:
			paintGame(g, dt);
			break;
		case MenuController.STATE_QUIT:
			g.setColor(0);
			g.fillRect(0, 0, w, getHeight());
			break;
		default:
			paintBackground(g);
			paintMenu(g, 60);
			break;
		}
	}

	private final void paintGame(Graphics g, int dt) {
		GolfCanvas m = game;
		int w = getWidth();
		int h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// State 4 reuses the last rendered view buffer without rendering again, under the HUD and
		// the open dialog.
		switch (m.currentState) {
		case 3:
			paintPlay(g, dt);
			break;
		case 4:
			SoftRenderer.drawBitmap(g, m.viewBuffer, 0, VIEW_Y, false);
			paintHud(g);
			paintDialog(g);
			break;
		case 5:
			paintHud(g);
			if (reward != null) {
				g.drawImage(reward, w / 2, VIEW_Y + 8, TOP_CENTER);
			}
			// The bonus art follows hud.isBonusReady from paint to paint, so it shows only while
			// that holds.
			if (rewardBonus != null && m.hud.isBonusReady()) {
				g.drawImage(rewardBonus, w / 2, VIEW_Y + 60, TOP_CENTER);
			}
			text(g, "HOLE CLEARED", w / 2, VIEW_Y + 100, TOP_CENTER);
			text(g, m.hud.bonusText == null ? null : "BONUS " + m.hud.bonusText, w / 2, VIEW_Y + 120, TOP_CENTER);
			break;
		case 6:
			text(g, "LEVEL UP !", w / 2, 60, TOP_CENTER);
			text(g, praiseLevel < 0 ? null : "LEVEL " + praiseLevel + " REACHED", w / 2, 90, TOP_CENTER);
			text(g, "PRESS FIRE", w / 2, h - 30, TOP_CENTER);
			break;
		case 7:
			text(g, scoresFromMenu ? "HIGH SCORES" : "YOUR SCORE", w / 2, 8, TOP_CENTER);
			// Ten rows lineHeight + 3 apart from y 26; the row at scoreRank gets an outline, so a
			// rank outside 0 to 9 highlights no row.
			for (int i = 0; i < 10; i++) {
				int y = 26 + i * (font.lineHeight + 3);
				if (i == m.scoreRank) {
					drawGlowBox(g, 4, y - 2, w - 8, font.lineHeight + 3, 2, 0xffcc00);
				}
				text(g, (i + 1) + ".", 10, y, TOP_LEFT);
				text(g, String.valueOf(m.highScores[i]), 110, y, TOP_RIGHT);
				text(g, "HOLE " + m.highShots[i], w - 10, y, TOP_RIGHT);
			}
			text(g, "PRESS FIRE", w / 2, h - 17, TOP_CENTER);
			break;
		case 8:
			text(g, "GAME OVER", w / 2, 60, TOP_CENTER);
			text(g, "SCORE " + m.hud.score, w / 2, 90, TOP_CENTER);
			text(g, "PRESS FIRE", w / 2, h - 30, TOP_CENTER);
			break;
		case 9:
			paintDialog(g);
			break;
		default:
			// Loading: the hole's title while the level's steps run.
			LevelController c = m.course;
			if (c != null && c.loadedText != null) {
				// Latched from the course once its text is loaded and kept after that;
				// startLevelIntro resets it to null for the next hole.
				holeTitle = c.loadedText;
			}
			text(g, "HOLE " + (m.hole + 1), w / 2, 60, TOP_CENTER);
			if (holeTitle != null) {
				wrapped(g, holeTitle, w / 2, 80, w - 16);
			}
			g.setColor(0xffffff);
			g.drawRect(20, 130, w - 41, 8);
			// Inner fill is loadStep / 16 of the bar: on a 176 wide screen the inner width is 132,
			// so step 8 fills 66 pixels and step 16 fills all of it.
			g.fillRect(22, 132, (w - 44) * m.loadStep / 16, 5);
			text(g, "LOADING", w / 2, 145, TOP_CENTER);
			break;
		}
	}

	private final void paintDialog(Graphics g) {
		int w = getWidth();
		int top = VIEW_Y + 20;
		// menuLabels is read without a null check, so states 4 and 9 need a menu shown; the box
		// height is the title height, one item height per label and 10 pixels.
		int boxHeight = game.menuTitleHeight + menuLabels.length * game.menuItemHeight + 10;
		g.setColor(0);
		g.fillRect(6, top, w - 12, boxHeight);
		drawGlowBox(g, 6, top, w - 12, boxHeight, 4, 0xffffff);
		paintMenu(g, top + 6);
	}

	private final void paintPlay(Graphics g, int dt) {
		GolfCanvas m = game;
		LevelController c = m.course;
		Player2 hud = m.hud;
		int w = getWidth();
		// Until the course is complete only paintGame's black fill shows.
		if (c == null || !c.complete) {
			return;
		}
		PixelBuffer view = m.viewBuffer;
		// A full render runs only when redraw is set by construction, startTransition or
		// setRedraw; otherwise renderFocus updates the buffer over the last frame's contents.
		if (redraw) {
			redraw = false;
			c.renderCourse(view, skipRender);
			c.renderForeground(view, skipRender);
		} else {
			c.renderFocus(view, skipRender);
		}
		if (m.bonusRound) {
			c.renderExit(view, skipRender);
		}
		int shakeX = 0;
		int shakeY = 0;
		// shakeTime counts down by dt, and until it reaches zero each frame offsets the view by
		// nextRandom(7) - 3 on each axis.
		if (hud.shakeTime > 0) {
			hud.shakeTime -= dt;
			shakeX = MathUtil.nextRandom(7) - 3;
			shakeY = MathUtil.nextRandom(7) - 3;
		}
		SoftRenderer.drawBitmap(g, view, shakeX, VIEW_Y + shakeY, false);
		c.paintCourse(g, view);
		c.paintBall(g, view);
		c.paintHighlights(g);
		g.setClip(0, 0, w, getHeight());

		// The shooter stands at the tee, while the tee is in front of the camera.
		int[] ball = c.ball.startPos;
		int[] p = c.camera.project(ball[0], ball[1], ball[2]);
		int ballX = p[0];
		int ballY = p[1] + VIEW_Y;
		// The shooter is placed and painted only when the tee lies more than 16 units beyond the
		// camera; updateShooter is called whatever the camera sees.
		boolean teeInView = ball[2] > c.camera.posZ + 16;
		if (teeInView) {
			hud.setDrawPosition(ballX, p[1]);
		}
		hud.updateShooter(true);
		if (teeInView) {
			hud.paint(g);
		}
		g.setClip(0, 0, w, getHeight());

		if (m.mode == 6 || m.mode == 7) {
			// The previous aim is drawn in red unless this is the first hole and no previous aim
			// exists; the current aim is drawn over it.
			if (m.hole > 0 || hud.prevAngle != 0) {
				paintAim(g, c, ballX, ballY, hud.prevAngle, 0xff0000);
			}
			paintAim(g, c, ballX, ballY, hud.angle, (aimTimer / 200 & 1) == 0 ? 0xffff00 : 0xffffff);
		}
		if (m.mode == 4 && m.searchIndex >= 0 && m.searchIndex < c.getEntityCount()) {
			// Fades in at one step per 2 ms after startInterlude, capped at 255: after 300 ms the
			// fade is 150.
			int fade = (int) Math.min(255, (System.currentTimeMillis() - interludeStart) / 2);
			c.getEntity(m.searchIndex).drawHighlight(g, c.camera, fade);
			g.setClip(0, 0, w, getHeight());
			text(g, "YEAH ! PRESS FIRE", w / 2, VIEW_Y + 4, TOP_CENTER);
		}
		// While flashTime lasts the whole view is white; it counts down by dt.
		if (hud.flashTime > 0) {
			hud.flashTime -= dt;
			g.setColor(0xffffff);
			g.fillRect(0, VIEW_Y, w, VIEW_HEIGHT);
		}
		if (m.mode == 2) {
			text(g, "HOLE " + (m.hole + 1) + "  PAR " + m.par, w / 2, VIEW_Y + 20, TOP_CENTER);
			if (holeTitle != null) {
				wrapped(g, holeTitle, w / 2, VIEW_Y + 40, w - 16);
			}
		} else if (m.mode == 18) {
			text(g, "LAST SHOT - PRESS FIRE", w / 2, VIEW_Y + 20, TOP_CENTER);
		} else if (m.mode == 1) {
			text(g, "SELECT HOLE " + (m.hole + 1), w / 2, VIEW_Y + 20, TOP_CENTER);
		} else if (m.mode == 23 && m.message != null) {
			int top = VIEW_Y + 10;
			if (popup != null) {
				g.drawImage(popup, w / 2, top, TOP_CENTER);
			} else {
				g.setColor(0);
				g.fillRect(6, top, w - 12, 90);
			}
			wrapped(g, m.message, w / 2, top + 8, w - 24);
		}
		if (m.bonusRound && m.isBonusReady()) {
			text(g, "CRUNK CUP !", w / 2, VIEW_Y + 60, TOP_CENTER);
		}
		if (m.cheatIndex == 9 && m.debugLines != null) {
			for (int i = 0; i < m.debugLines.length; i++) {
				text(g, m.debugLines[i], 2, VIEW_Y + 2 + i * (font.lineHeight + 1), TOP_LEFT);
			}
		}
		if (strokeFlash > 0) {
			strokeFlash -= dt;
		}
		paintHud(g);
		if (m.mode == 8) {
			int barWidth = w - 40;
			g.setColor(0x404040);
			g.fillRect(20, 198, barWidth, 10);
			g.setColor(0xff4000);
			// strength and prevPower run over 0 to 16384 across the bar: on a 176 wide screen the
			// bar is 136 wide, so 8192 fills 68 pixels.
			g.fillRect(20, 198, barWidth * hud.strength / 16384, 10);
			g.setColor(0xffffff);
			int line = 20 + barWidth * hud.prevPower / 16384;
			g.drawLine(line, 195, line, 210);
			text(g, "POWER", w / 2, 208, TOP_CENTER);
		}
	}

	/** An arrow from the ball along the aim: the shot heads for x offset aim * 3400 / 88 at z 1700. */
	private final void paintAim(Graphics g, LevelController c, int ballX, int ballY, int aim, int colour) {
		int[] ball = c.ball.startPos;
		// The arrow's tip is a quarter of the way to the target: for aim 8, 8 * 3400 / 88 is 309
		// and a quarter of that is an x offset of 77, while z moves a quarter of the gap to 1700.
		int[] p = c.camera.project(ball[0] + aim * 3400 / 88 / 4, ball[1], ball[2] + (1700 - ball[2]) / 4);
		g.setColor(colour);
		g.drawLine(ballX, ballY, p[0], p[1] + VIEW_Y);
		g.fillRect(p[0] - 2, p[1] + VIEW_Y - 2, 5, 5);
	}

	private final void paintHud(Graphics g) {
		GolfCanvas m = game;
		Player2 hud = m.hud;
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		// Both bands are repainted each time, covering whatever the view or the shake left outside
		// the view.
		g.setColor(0x102040);
		g.fillRect(0, 0, w, VIEW_Y);
		g.fillRect(0, VIEW_Y + VIEW_HEIGHT, w, h - VIEW_Y - VIEW_HEIGHT);
		if (hudImage != null) {
			g.drawImage(hudImage, 0, VIEW_Y + VIEW_HEIGHT, TOP_LEFT);
		}
		text(g, "HOLE " + (m.hole + 1), 3, 2, TOP_LEFT);
		text(g, "SCORE " + hud.scoreDisplay, w - 3, 2, TOP_RIGHT);
		// While strokeFlash is positive the strokes line shows only in even 125 ms slices: 800 ms
		// left gives slice 6 and shows it, 900 gives slice 7 and hides it.
		if (strokeFlash <= 0 || (strokeFlash / 125 & 1) == 0) {
			text(g, "STROKES " + m.strokes + " / PAR " + m.par, 3, 14, TOP_LEFT);
		}
		int barTop = VIEW_Y + VIEW_HEIGHT + 4;
		text(g, "CRUNK", 3, barTop, TOP_LEFT);
		g.setColor(0x404040);
		g.fillRect(44, barTop, 100, 9);
		g.setColor(0x00c0ff);
		// The Crunk bar is 100 pixels for 16384 power, so 8192 fills 50.
		g.fillRect(44, barTop, 100 * hud.power / 16384, 9);
		text(g, hud.popupText, w - 3, barTop, TOP_RIGHT);
	}
}

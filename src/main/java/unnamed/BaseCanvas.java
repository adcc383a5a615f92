package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full screen canvas that turns MIDP key events into the game's key codes: digits 0-9 are 0-9,
 * FIRE 10, left soft key 11, right soft key 12, LEFT 13, RIGHT 14, UP 15, DOWN 16. A press made
 * during one frame is seen by the next one, and pump() ends each frame. It also holds the menu
 * shown on screen and reads and writes record stores.
 */
public abstract class BaseCanvas extends Canvas {

	public static final int KEY_FIRE = 10;
	public static final int KEY_SOFT_LEFT = 11;
	public static final int KEY_SOFT_RIGHT = 12;
	public static final int KEY_LEFT = 13;
	public static final int KEY_RIGHT = 14;
	public static final int KEY_UP = 15;
	public static final int KEY_DOWN = 16;

	/** The controller that shows this canvas. */
	public GolfCanvas game;

	/** Labels of the in-game dialog that is open, or null. */
	public String[] activeDialog;

	/** Set once the current intro page has been shown. */
	public boolean popupClosed;

	// Key bit masks: held down now, pressed since the last pump, pressed before it (this frame).
	private int held;
	private int incoming;
	private int current;
	private int lastKey = Integer.MAX_VALUE;

	/** Set by hideNotify; GameScreen.wasHidden reports it once. */
	protected boolean hidden;

	// The menu on screen.
	public String menuTitle;
	public int[] menuIds;
	public String[] menuLabels;
	public int selection;
	private int chosen;
	private boolean hasChosen;

	/** Frames counted by tick() while a timed message is shown. */
	public int messageTicks;

	private String playingSound;
	private int playingId = -1;

	protected BaseCanvas() {
		setFullScreenMode(true);
	}

	private final int toGameKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		// -6 and -7 are the soft keys' codes on MIDP phones.
		if (keyCode == -6) {
			return KEY_SOFT_LEFT;
		}
		if (keyCode == -7) {
			return KEY_SOFT_RIGHT;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return -1;
		}
		switch (action) {
		case FIRE:
			return KEY_FIRE;
		case LEFT:
			return KEY_LEFT;
		case RIGHT:
			return KEY_RIGHT;
		case UP:
			return KEY_UP;
		case DOWN:
			return KEY_DOWN;
		default:
			return -1;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		lastKey = keyCode;
		int key = toGameKey(keyCode);
		if (key >= 0) {
			held |= 1 << key;
			incoming |= 1 << key;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		int key = toGameKey(keyCode);
		if (key >= 0) {
			held &= ~(1 << key);
		}
	}

	public void hideNotify() {
		synchronized (this) {
			held = 0;
		}
		hidden = true;
	}

	/** True once for each press of the key. */
	public final synchronized boolean consumeKey(int code) {
		if ((current & (1 << code)) != 0) {
			current &= ~(1 << code);
			return true;
		}
		return false;
	}

	/** True while the key is held, or for the frame of a press not yet consumed. */
	public final synchronized boolean isDown(int code) {
		return ((held | current) & (1 << code)) != 0;
	}

	public final synchronized boolean isConfirmed() {
		return (current & (1 << KEY_FIRE | 1 << KEY_SOFT_LEFT)) != 0;
	}

	public final synchronized boolean isCancelled() {
		return (current & (1 << KEY_SOFT_RIGHT)) != 0;
	}

	/** The raw key code of the last press, Integer.MAX_VALUE when none is left. */
	public final synchronized int takeLastKey() {
		int key = lastKey;
		lastKey = Integer.MAX_VALUE;
		return key;
	}

	/**
	 * Ends an update frame: presses made during it become the next frame's presses. The queued
	 * game sound is started once, and soundFinished is set once it has stopped or could not load.
	 */
	public final void pump() {
		synchronized (this) {
			current = incoming;
			incoming = 0;
		}
		String sound = GolfCanvas.pendingSound;
		if (sound == null) {
			playingSound = null;
			return;
		}
		if (!sound.equals(playingSound)) {
			playingSound = sound;
			playingId = MathUtil.getResourceId(sound);
			if (GlobalState.musicEnabled) {
				SoundManager.playWithPriority(playingId, 1, 1);
			}
		}
		Player player = playingId == -1 ? null : SoundManager.m_players[playingId];
		if (player == null || player.getState() != Player.STARTED) {
			GolfCanvas.soundFinished = true;
		}
	}

	/**
	 * Shows a menu. The labels array itself is kept, so later changes to it show at once. A menu
	 * that is not a screen of its own (screen false) is an in-game dialog.
	 */
	public final void showMenu(String title, int[] ids, String[] labels, boolean screen) {
		menuTitle = title;
		menuIds = ids;
		menuLabels = labels;
		selection = 0;
		hasChosen = false;
		activeDialog = screen ? null : labels;
	}

	/** UP and DOWN move the selection, FIRE chooses it. */
	public final void pollInput() {
		if (menuIds == null || menuIds.length == 0) {
			return;
		}
		if (consumeKey(KEY_UP)) {
			selection = (selection + menuIds.length - 1) % menuIds.length;
		}
		if (consumeKey(KEY_DOWN)) {
			selection = (selection + 1) % menuIds.length;
		}
		if (consumeKey(KEY_FIRE)) {
			chosen = menuIds[selection];
			hasChosen = true;
		}
	}

	public final boolean hasInput() {
		return hasChosen;
	}

	public final int getInput() {
		hasChosen = false;
		return chosen;
	}

	/** Advances the timed message shown while the menu controller waits in its message state. */
	public final void tick() {
		messageTicks++;
	}

	/** Record id of a store, or null when the store or the record is absent. */
	public static final byte[] loadRecord(String name, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static final void saveRecord(String name, int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (id < store.getNextRecordID()) {
					store.setRecord(id, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}

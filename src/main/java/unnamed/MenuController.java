package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Menu state machine driven by update() once per frame. The current state lives in
 * GlobalState.lives, and concrete subclasses supply the menu content through the abstract methods.
 */
public abstract class MenuController {
    public static final int STATE_INIT = 0;
    public static final int STATE_SHOW_SPLASH = 1;
    public static final int STATE_PLAY_INTRO = 2;
    public static final int STATE_SHOW_MAIN = 3;
    public static final int STATE_SHOW_SUBMENU = 4;
    public static final int STATE_SHOW_OPTIONS = 5;
    public static final int STATE_SHOW_CREDITS = 6;
    public static final int STATE_LOAD_LEVEL = 32;
    public static final int STATE_QUIT = 27;

    /**
     * Index-aligned with optionLabels: -1003 sound, -1004 vibrations, -1005 credits, -1008 back.
     * STATE_SHOW_OPTIONS in handleState switches on these same codes.
     */
    private static final int[] menuKeyCodes = { -1003, -1004, -1005, -1008 };
    private static final String[] optionLabels = { "SOUND:", "VIBRATIONS:", "CREDITS", "BACK" };

    public BaseCanvas canvas;

    public int primaryKey = 0;
    public int secondaryKey = -1;

    /** Heights of a menu row and of a menu title, in pixels. */
    public int menuItemHeight;
    public int menuTitleHeight;

    /**
     * Starts at -1, which matches no state, so the first update() always runs enterState for the
     * initial state.
     */
    private static int lastState = -1;
    private int previousState;
    private int lastKey;
    private boolean dismissPending = false;
    private long timeoutMillis = -1L;
    private boolean optionsLoaded;
    private static MIDlet midlet;

    /**
     * levelCount is kept in GlobalState.speed. STATE_PLAY_INTRO advances GlobalState.volume until
     * it reaches this value.
     */
    public MenuController(int levelCount, MIDlet midlet) {
        GlobalState.speed = levelCount;
        this.midlet = midlet;
    }

    public final void init() {
        this.canvas = createCanvas();
        showCanvas(this.canvas);
        GlobalState.maxLevel = this.getItemCount();
        GlobalState.lives = STATE_INIT;
        GlobalState.currentLevel = 0;
    }

    public final boolean isQuitRequested() {
        return GlobalState.lives == STATE_QUIT;
    }

    /**
     * A state change is applied before handleState so enterState runs exactly once per change. If
     * handleState changes the state this frame, the repaint is skipped until the new state has
     * been entered.
     */
    public final void update() {
        try {
            if (GlobalState.lives != lastState) {
                exitState(lastState);
                enterState(GlobalState.lives);
                lastState = GlobalState.lives;
            }
            handleState(GlobalState.lives);
            canvas.pump();
            if (GlobalState.lives == lastState) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Throwable t) {
        }

        // Counts frames and still advances after a swallowed exception. enterState copies it into
        // GlobalState.timer so a state can tell whether a frame has passed since entry.
        GlobalState.currentLevel++;
    }

    private final void enterState(int state) {
        GlobalState.startTime = System.currentTimeMillis();
        GlobalState.timer = GlobalState.currentLevel;
        switch (state) {
        case STATE_INIT:
            this.optionsLoaded = false;
            return;

        case STATE_SHOW_SPLASH:
            String[] options = { "YES", "NO" };
            final int[] keys = { -1010, -1011 };
            canvas.showMenu("ENABLE SOUND ?", keys, options, true);
            this.refreshMenu();
            return;

        case STATE_PLAY_INTRO:
            return;

        case STATE_SHOW_MAIN: {
            int[] ids = getMenuItemIds();
            if (ids == null) {
                ids = new int[0];
            }
            String[] labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                labels[i] = getItemLabel(ids[i]);
            }
            // -1000 marks that no item has been picked yet. It is the same value checkAction
            // returns to mean "back to main".
            GlobalState.difficulty = -1000;
            canvas.showMenu(null, ids, labels, true);
            this.refreshMenu();
            return;
        }

        case STATE_SHOW_SUBMENU: {
            // lastKey was set by handleState to the item that opened this submenu.
            String title = getTitle(lastKey);
            int[] ids = getSubItems(lastKey);
            String[] labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                labels[i] = getItemLabel(ids[i]);

            }

            canvas.showMenu(title, ids, labels, true);
            this.refreshMenu();
            return;
        }

        case STATE_SHOW_OPTIONS:
            canvas.showMenu("OPTIONS", MenuController.menuKeyCodes, optionLabels, true);
            optionLabels[0] = "SOUND:" + (GlobalState.musicEnabled ? " on" : " off");
            optionLabels[1] = "VIBRATIONS:" + (GlobalState.vibrationEnabled ? " on" : " off");
            return;

        // State 7 uses GlobalState.health as a selection index, which starts at the first entry.
        case 7:
            GlobalState.health = 0;
            return;
        }
    }

    private final void handleState(int state) {
        boolean shouldQuit = false;

        // The sound and vibration hotkeys only work while no dialog is open. Each toggle is saved
        // at once.
        if (canvas.activeDialog == null) {
            if (canvas.consumeKey(this.primaryKey)) {
                toggleSound();
                this.saveOptions();
            }
            if (this.secondaryKey != -1 && canvas.consumeKey(this.secondaryKey)) {
                toggleVibration();
                this.saveOptions();
            }
        }

        switch (state) {
        case STATE_INIT:
            // Loading waits until at least one frame after entry (currentLevel > timer), so the
            // first frame in this state skips the load.
            if (!this.optionsLoaded && GlobalState.currentLevel > GlobalState.timer) {
                try {
                    // Record layout is the one written by saveOptions: byte 0 is music, byte 1 is
                    // vibration, and 1 means on.
                    byte[] data = BaseCanvas.loadRecord("OPTIONS", 1);
                    if (data != null) {
                        // A saved record clears soundEnabled, so the ENABLE SOUND prompt is
                        // skipped once options exist.
                        GlobalState.soundEnabled = false;
                        GlobalState.musicEnabled = data[0] == 1;
                        GlobalState.vibrationEnabled = data[1] == 1;
                    }
                } catch (Exception e) {
                }
                this.optionsLoaded = true;
            }
            // Leaves after a confirm press or 3000 ms, but only once loading has been attempted.
            if (this.optionsLoaded && (canvas.isConfirmed() || System.currentTimeMillis() - GlobalState.startTime > 3000L)) {
                if (GlobalState.soundEnabled) {
                    GlobalState.lives = STATE_SHOW_SPLASH;
                    return;
                }
                GlobalState.lives = STATE_PLAY_INTRO;
                return;
            }
            break;

        case STATE_SHOW_SPLASH:
            canvas.pollInput();
            if (canvas.hasInput()) {
                // -1010 is the YES key from the prompt built in enterState.
                GlobalState.musicEnabled = canvas.getInput() == -1010;
                GlobalState.soundEnabled = false;
                this.saveOptions();
                GlobalState.lives = STATE_PLAY_INTRO;
                return;
            }
            break;

        case STATE_PLAY_INTRO:
            if (canvas.isConfirmed()) {
                this.dismissPending = true;
            }
            long elapsed = System.currentTimeMillis() - GlobalState.startTime;
            // A page advances either 2000 ms after entry with its popup closed, or 500 ms after a
            // confirm press. volume counts pages shown against the total in speed.
            if ((elapsed > 2000L && canvas.popupClosed) || dismissPending && elapsed > 500L) {
                GlobalState.volume++;
                canvas.popupClosed = false;
                if (GlobalState.volume >= GlobalState.speed) {
                    GlobalState.lives = STATE_SHOW_MAIN;
                    return;
                }
                GlobalState.startTime = System.currentTimeMillis();
                this.dismissPending = false;
                return;
            }
            return;

        case STATE_SHOW_MAIN:
        case STATE_SHOW_SUBMENU: {
            canvas.pollInput();
            if (canvas.hasInput()) {
                int key = canvas.getInput();
                lastKey = key;
                GlobalState.difficulty = key;
                previousState = GlobalState.lives;

                switch (key) {

                case -1007:
                    // -1007 ends the app; isQuitRequested reports true from now on.
                    GlobalState.lives = STATE_QUIT;
                    return;

                case -1008:
                    // A result of -1000 returns to main. Any other result falls through into the
                    // default branch below.
                    int confirmAction = checkAction(key);
                    if (confirmAction == -1000){
                        GlobalState.lives = STATE_SHOW_MAIN;
                        return;
                    }else{
                        GlobalState.lives = STATE_SHOW_SUBMENU;
                    }
                    
                default:
                    onItemSelected(key);

                    int[] subItems = getSubItems(key);
                    if (subItems != null) {
                        // Called directly so that picking a submenu item from inside a submenu
                        // rebuilds the menu, even though the state value does not change.
                        enterState(STATE_SHOW_SUBMENU);
                        GlobalState.lives = STATE_SHOW_SUBMENU;
                    } else {
                        // A leaf item with no sub items starts level loading.
                        GlobalState.lives = STATE_LOAD_LEVEL;
                    }
                    return;

                case -1001:
                    GlobalState.lives = STATE_SHOW_OPTIONS;
                    return;

                case -1002:
                    GlobalState.lives = 7;
                    return;
                }
            }
            break;
        }

        case STATE_SHOW_OPTIONS:
            shouldQuit = false;
            canvas.pollInput();
            if (canvas.hasInput()) {
                int key = canvas.getInput();
                onItemSelected(key);
                switch (key) {
                case -1003:
                    toggleSound();
                    break;

                case -1004:
                    toggleVibration();
                    break;

                case -1008:
                    shouldQuit = true;
                    break;

                case -1005:
                    GlobalState.lives = STATE_SHOW_CREDITS;
                    break;
                }

                if (key == -1003 && GlobalState.musicEnabled) {
                    SoundManager.playLooped(GlobalState.highScore, 1);
                }
            }
            if (shouldQuit) {
                this.saveOptions();
                GlobalState.lives = STATE_SHOW_MAIN;
                return;
            }
            break;

        case STATE_SHOW_CREDITS:
            if (canvas.isCancelled()) {
                GlobalState.lives = STATE_SHOW_OPTIONS;
                return;
            }
            break;

        case 7:
            if (canvas.isCancelled()) {
                GlobalState.lives = STATE_SHOW_MAIN;
                return;
            }
            // Keys 16 and 15 step the index within 0 .. maxLevel-1, where maxLevel was set from
            // getItemCount().
            if (canvas.consumeKey(16) && GlobalState.health < GlobalState.maxLevel - 1) {
                GlobalState.health++;
            }
            if (canvas.consumeKey(15) && GlobalState.health > 0) {
                GlobalState.health--;
                return;
            }
            break;

        case 21:
            canvas.tick();
            // While timeoutMillis is not positive, only a confirm press returns to the state
            // stored in previousState.
            if (canvas.isConfirmed() || (this.timeoutMillis > 0L && System.currentTimeMillis() - GlobalState.startTime >= this.timeoutMillis)) {
                GlobalState.lives = previousState;
                return;
            }
            break;

        case 26:
            if (canvas.isConfirmed()) {
                GlobalState.lives = STATE_QUIT;
                return;
            } else if (canvas.isCancelled()) {
                GlobalState.lives = STATE_SHOW_MAIN;
            }
            break;

        case 32:
            // When isRecordingDone() is false, go back to the main menu and restart menu music if
            // it is enabled.
            boolean done = isRecordingDone();
            if (!done) {
                refreshMenu();
                if (GlobalState.musicEnabled) {
                    SoundManager.playLooped(GlobalState.highScore, 1);
                }
                GlobalState.lives = STATE_SHOW_MAIN;
                return;
            }
            return;
        }
    }

    private final void exitState(int state) {
        switch (state) {
        case STATE_INIT:
            // The menu tune is loaded when leaving INIT. Its handle is kept in
            // GlobalState.highScore and passed to every later playLooped call.
            GlobalState.highScore = SoundManager.loadMidi("/menu");
            return;

        // Menu music starts only after the intro, and only if music is on.
        case STATE_PLAY_INTRO:
            if (GlobalState.musicEnabled) {
                SoundManager.playLooped(GlobalState.highScore, 1);
            }
            break;
        }
    }

    private final void toggleSound() {
        GlobalState.musicEnabled = !GlobalState.musicEnabled;

        if (!GlobalState.musicEnabled) {
            SoundManager.stopAll();
        } else if (GlobalState.lives == STATE_LOAD_LEVEL && isMusicBlocked()) {
            SoundManager.stopAll();
        } else {
            SoundManager.playLooped(GlobalState.highScore, 1);
        }
        int MusicState = 0;
        optionLabels[MusicState] = "SOUND:" + (GlobalState.musicEnabled ? " on" : " off");
    }

    private final void toggleVibration() {
        GlobalState.vibrationEnabled = !GlobalState.vibrationEnabled;
        if (GlobalState.vibrationEnabled) {
            vibrate2(300);
        } else {
            vibrate2(0);
        }
        int VibrateState = 1;
        optionLabels[VibrateState] = "VIBRATIONS:" + (GlobalState.vibrationEnabled ? " on" : " off");
    }

    /**
     * Two bytes, music then vibration, each 1 or 0. Both the INIT load and this method use record
     * 1 of "OPTIONS".
     */
    private final void saveOptions() {
        byte[] data = new byte[2];
        data[0] = GlobalState.musicEnabled ? (byte) 1 : 0;
        data[1] = GlobalState.vibrationEnabled ? (byte) 1 : 0;
        BaseCanvas.saveRecord("OPTIONS", 1, data);
    }

    /**
     * Duration is in milliseconds as for MIDP Display.vibrate. Nothing happens while vibration is
     * disabled.
     */
    public final void vibrate2(int duration) {
        if (!GlobalState.vibrationEnabled)
            return;
        Display.getDisplay(this.midlet).vibrate(duration);
    }

    // Abstract methods supplied by the concrete game class
    public abstract BaseCanvas createCanvas();

    public abstract void showCanvas(BaseCanvas canvas);

    public abstract boolean isRecordingDone();

    public abstract int[] getMenuItemIds();

    public abstract int[] getSubItems(int itemId);

    public abstract String getTitle(int itemId);

    public abstract String getItemLabel(int itemId);

    public abstract int checkAction(int itemId);

    public abstract int getItemCount();

    public abstract void onItemSelected(int itemId);

    public abstract void refreshMenu();

    public abstract boolean isMusicBlocked();
}

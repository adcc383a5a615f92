/*
 * Runs a menu flow one frame at a time, keyed by the shared static GlobalState.menuState. Each
 * update() first calls the exit and enter hooks when the state has changed, then does the current
 * state's per-frame work, then pumps and repaints the canvas. The flow goes from loading saved
 * options to an optional sound prompt, then through intro pages to a main menu. From the main
 * menu, choices lead to submenus, options, credits, the game or quit. Music and vibration flags
 * persist as a two-byte record, and a subclass supplies the canvas, menu items and game loop
 * through the abstract methods.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Menu state machine driven by update() once per frame. The current state lives in
 * GlobalState.menuState, and concrete subclasses supply the menu content through the abstract
 * methods.
 */
public abstract class MenuController {
    /**
     * State codes stored in GlobalState.menuState; handleState and enterState also branch on the
     * unnamed codes 7, 21 and 26.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_ASK_SOUND = 1;
    public static final int STATE_PLAY_INTRO = 2;
    public static final int STATE_SHOW_MAIN = 3;
    public static final int STATE_SHOW_SUBMENU = 4;
    public static final int STATE_SHOW_OPTIONS = 5;
    public static final int STATE_SHOW_CREDITS = 6;
    public static final int STATE_GAME = 32;
    public static final int STATE_QUIT = 27;

    /**
     * Item ids of the options screen, in label order; handleState's options case maps -1003 to
     * sound, -1004 to vibration, -1005 to credits and -1008 to back.
     */
    private static final int[] menuKeyCodes = { -1003, -1004, -1005, -1008 };
    /**
     * Indices 0 and 1 are rewritten with an " on" or " off" suffix whenever a flag toggles or the
     * options screen is entered; the array is static, so all instances share the text.
     */
    private static final String[] optionLabels = { "SOUND:", "VIBRATIONS:", "CREDITS", "BACK" };

    public BaseCanvas canvas;

    /**
     * Shortcut keys checked every frame while no dialog is open, whatever the state; a
     * vibrationKey of -1 turns the vibration shortcut off.
     */
    public int soundKey = 0;
    public int vibrationKey = -1;

    /** Heights of a menu row and of a menu title, in pixels. */
    public int menuItemHeight;
    public int menuTitleHeight;

    /**
     * Starts at -1, so the first update() sees a change, calls exitState(-1), which matches no
     * case, and then enterState(STATE_INIT).
     */
    private static int lastState = -1;
    /**
     * The main-menu or submenu state active when an item was last picked; state 21 returns to it.
     */
    private int previousState;
    /**
     * The last item id picked in the main menu or a submenu; enterState reads it to build the
     * submenu title and rows.
     */
    private int lastKey;
    /**
     * Set by a confirm press during the intro, so the current page can advance after 500 ms
     * instead of waiting for the timed rule.
     */
    private boolean dismissPending = false;
    /**
     * Auto-dismiss delay for state 21, measured from state entry; only a positive value enables
     * it.
     */
    private long timeoutMillis = -1L;
    private boolean optionsLoaded;
    /**
     * Static so that vibrate() can reach the Display of the running MIDlet.
     */
    private static MIDlet midlet;

    /**
     * STATE_PLAY_INTRO advances GlobalState.introPage until it reaches introPageCount.
     */
    public MenuController(int introPageCount, MIDlet midlet) {
        GlobalState.introPageCount = introPageCount;
        MenuController.midlet = midlet;
    }

    /**
     * Must run before the first update(), which uses the canvas without a null check; it also
     * caches the item count that bounds state 7's selection index.
     */
    public final void init() {
        this.canvas = createCanvas();
        showCanvas(this.canvas);
        GlobalState.itemCount = this.getItemCount();
        GlobalState.menuState = STATE_INIT;
        GlobalState.frameCount = 0;
    }

    public final boolean isQuitRequested() {
        return GlobalState.menuState == STATE_QUIT;
    }

    /**
     * Order matters: the enter hooks set up a screen before its first handleState call. A frame in
     * which handleState switches state skips the repaint, and the next frame then runs the hooks
     * before drawing.
     */
    public final void update() {
        try {
            // Example: if handleState sets state 3 while lastState is 2, the next frame calls
            // exitState(2), which starts the menu music, and then enterState(3), which builds the
            // main menu.
            if (GlobalState.menuState != lastState) {
                exitState(lastState);
                enterState(GlobalState.menuState);
                lastState = GlobalState.menuState;
            }
            handleState(GlobalState.menuState);
            canvas.pump();
            if (GlobalState.menuState == lastState) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Throwable t) {
        }

        // Counts frames and still advances after a swallowed exception. enterState copies it into
        // GlobalState.stateEntryFrame so a state can tell whether a frame has passed since entry.
        GlobalState.frameCount++;
    }

    private final void enterState(int state) {
        // Every entry resets the clock, so the 3000 ms INIT wait, the intro page timings and state
        // 21's timeout all count from the moment the state was entered.
        GlobalState.startTime = System.currentTimeMillis();
        GlobalState.stateEntryFrame = GlobalState.frameCount;
        switch (state) {
        case STATE_INIT:
            this.optionsLoaded = false;
            return;

        case STATE_ASK_SOUND:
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
            // -1000 marks that no item is chosen yet; the same value is what checkAction returns
            // to mean going back to the main menu.
            GlobalState.chosenItem = -1000;
            canvas.showMenu(null, ids, labels, true);
            this.refreshMenu();
            return;
        }

        case STATE_SHOW_SUBMENU: {
            // lastKey was stored by handleState just before it switched to this state.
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
            // Refreshes the on/off text of the sound and vibration rows from the current flags.
            optionLabels[0] = "SOUND:" + (GlobalState.musicEnabled ? " on" : " off");
            optionLabels[1] = "VIBRATIONS:" + (GlobalState.vibrationEnabled ? " on" : " off");
            return;

        // State 7 uses GlobalState.itemIndex as a selection index, which starts at the first entry.
        case 7:
            GlobalState.itemIndex = 0;
            return;
        }
    }

    private final void handleState(int state) {
        boolean back = false;

        // Shortcuts are ignored while a dialog is open; each toggle is saved at once rather than
        // when the screen is left.
        if (canvas.activeDialog == null) {
            if (canvas.consumeKey(this.soundKey)) {
                toggleSound();
                this.saveOptions();
            }
            if (this.vibrationKey != -1 && canvas.consumeKey(this.vibrationKey)) {
                toggleVibration();
                this.saveOptions();
            }
        }

        switch (state) {
        case STATE_INIT:
            // Loading waits until at least one frame after entry (frameCount > stateEntryFrame), so
            // the first frame in this state skips the load.
            if (!this.optionsLoaded && GlobalState.frameCount > GlobalState.stateEntryFrame) {
                try {
                    byte[] data = BaseCanvas.loadRecord("OPTIONS", 1);
                    // A null result leaves both flags and askSound unchanged, so a first run still
                    // shows the sound prompt.
                    if (data != null) {
                        // A saved record clears askSound, so the ENABLE SOUND prompt is
                        // skipped once options exist.
                        GlobalState.askSound = false;
                        // A byte of 1 means on and any other value means off, matching the layout
                        // saveOptions writes.
                        GlobalState.musicEnabled = data[0] == 1;
                        GlobalState.vibrationEnabled = data[1] == 1;
                    }
                } catch (Exception e) {
                }
                this.optionsLoaded = true;
            }
            // INIT ends on a confirm press or once more than 3000 ms have passed since entry, but
            // only after the options load attempt, so the prompt decision sees the loaded
            // askSound.
            if (this.optionsLoaded && (canvas.isConfirmed() || System.currentTimeMillis() - GlobalState.startTime > 3000L)) {
                if (GlobalState.askSound) {
                    GlobalState.menuState = STATE_ASK_SOUND;
                    return;
                }
                GlobalState.menuState = STATE_PLAY_INTRO;
                return;
            }
            break;

        case STATE_ASK_SOUND:
            canvas.pollInput();
            if (canvas.hasInput()) {
                // The YES id -1010 turns music on and any other answer turns it off; saving the
                // result with askSound cleared lets the next launch skip the prompt.
                GlobalState.musicEnabled = canvas.getInput() == -1010;
                GlobalState.askSound = false;
                this.saveOptions();
                GlobalState.menuState = STATE_PLAY_INTRO;
                return;
            }
            break;

        case STATE_PLAY_INTRO:
            if (canvas.isConfirmed()) {
                this.dismissPending = true;
            }
            long elapsed = System.currentTimeMillis() - GlobalState.startTime;
            // A page advances either 2000 ms after entry with its popup closed, or 500 ms after a
            // confirm press. introPage counts pages shown against introPageCount.
            if ((elapsed > 2000L && canvas.popupClosed) || dismissPending && elapsed > 500L) {
                // Example with introPageCount 3: the advances take introPage from 0 to 1, 2 and 3,
                // and at 3 the main menu opens; introPage is not reset here.
                GlobalState.introPage++;
                // Clearing popupClosed means the next page must close its own popup before the
                // timed rule can advance it.
                canvas.popupClosed = false;
                if (GlobalState.introPage >= GlobalState.introPageCount) {
                    GlobalState.menuState = STATE_SHOW_MAIN;
                    return;
                }
                // Restarting the clock and clearing the confirm flag gives the next page its full
                // 2000 ms and 500 ms windows.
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
                // The picked id is recorded in lastKey, chosenItem and previousState before the
                // switch, so submenu building and state 21 can use it.
                lastKey = key;
                GlobalState.chosenItem = key;
                previousState = GlobalState.menuState;

                switch (key) {

                case -1007:
                    GlobalState.menuState = STATE_QUIT;
                    return;

                case -1008:
                    // The subclass decides where -1008 leads; a result of -1000 returns to the
                    // main menu.
                    int confirmAction = checkAction(key);
                    if (confirmAction == -1000){
                        GlobalState.menuState = STATE_SHOW_MAIN;
                        return;
                    }else{
                        GlobalState.menuState = STATE_SHOW_SUBMENU;
                    }
                    
                default:
                    // Any other id notifies the subclass, then opens a submenu when getSubItems
                    // returns an array and starts the game otherwise.
                    onItemSelected(key);

                    int[] subItems = getSubItems(key);
                    if (subItems != null) {
                        // Called directly because update() runs no enter hook when the state stays
                        // SHOW_SUBMENU, which happens when a submenu row opens a deeper submenu.
                        enterState(STATE_SHOW_SUBMENU);
                        GlobalState.menuState = STATE_SHOW_SUBMENU;
                    } else {
                        GlobalState.menuState = STATE_GAME;
                    }
                    return;

                case -1001:
                    GlobalState.menuState = STATE_SHOW_OPTIONS;
                    return;

                case -1002:
                    GlobalState.menuState = 7;
                    return;
                }
            }
            break;
        }

        case STATE_SHOW_OPTIONS:
            // Only the Back item saves the options and leaves; picking Credits changes state
            // without saving here.
            back = false;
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
                    back = true;
                    break;

                case -1005:
                    GlobalState.menuState = STATE_SHOW_CREDITS;
                    break;
                }

                // After sound is switched on from this screen, the looped menu tune is started
                // again.
                if (key == -1003 && GlobalState.musicEnabled) {
                    SoundManager.playLooped(GlobalState.menuMusic, 1);
                }
            }
            if (back) {
                this.saveOptions();
                GlobalState.menuState = STATE_SHOW_MAIN;
                return;
            }
            break;

        case STATE_SHOW_CREDITS:
            // Cancel on the credits screen returns to options.
            if (canvas.isCancelled()) {
                GlobalState.menuState = STATE_SHOW_OPTIONS;
                return;
            }
            break;

        case 7:
            if (canvas.isCancelled()) {
                GlobalState.menuState = STATE_SHOW_MAIN;
                return;
            }
            // DOWN and UP step the index within 0 .. itemCount-1, where itemCount was set from
            // getItemCount().
            if (canvas.consumeKey(BaseCanvas.KEY_DOWN) && GlobalState.itemIndex < GlobalState.itemCount - 1) {
                GlobalState.itemIndex++;
            }
            if (canvas.consumeKey(BaseCanvas.KEY_UP) && GlobalState.itemIndex > 0) {
                GlobalState.itemIndex--;
                return;
            }
            break;

        case 21:
            canvas.tick();
            // State 21 returns to the recorded menu state on confirm, or when a positive
            // timeoutMillis has elapsed since entry.
            if (canvas.isConfirmed() || (this.timeoutMillis > 0L && System.currentTimeMillis() - GlobalState.startTime >= this.timeoutMillis)) {
                GlobalState.menuState = previousState;
                return;
            }
            break;

        case 26:
            // State 26 quits on confirm and goes back to the main menu on cancel.
            if (canvas.isConfirmed()) {
                GlobalState.menuState = STATE_QUIT;
                return;
            } else if (canvas.isCancelled()) {
                GlobalState.menuState = STATE_SHOW_MAIN;
            }
            break;

        case STATE_GAME:
            // When updateGame() is false, go back to the main menu and restart menu music if it is
            // enabled.
            if (!updateGame()) {
                refreshMenu();
                if (GlobalState.musicEnabled) {
                    SoundManager.playLooped(GlobalState.menuMusic, 1);
                }
                GlobalState.menuState = STATE_SHOW_MAIN;
                return;
            }
            return;
        }
    }

    private final void exitState(int state) {
        switch (state) {
        case STATE_INIT:
            // The menu tune is loaded when leaving INIT. Its handle is kept in
            // GlobalState.menuMusic and passed to every later playLooped call.
            GlobalState.menuMusic = SoundManager.loadMidi("/menu");
            return;

        case STATE_PLAY_INTRO:
            // The menu tune first starts when the intro ends, and only if music is enabled.
            if (GlobalState.musicEnabled) {
                SoundManager.playLooped(GlobalState.menuMusic, 1);
            }
            break;
        }
    }

    /**
     * Turning sound off stops all audio. Turning it on during the game stops audio again if the
     * subclass reports music blocked, and otherwise loops the menu tune.
     */
    private final void toggleSound() {
        GlobalState.musicEnabled = !GlobalState.musicEnabled;

        if (!GlobalState.musicEnabled) {
            SoundManager.stopAll();
        } else if (GlobalState.menuState == STATE_GAME && isMusicBlocked()) {
            SoundManager.stopAll();
        } else {
            SoundManager.playLooped(GlobalState.menuMusic, 1);
        }
        optionLabels[0] = "SOUND:" + (GlobalState.musicEnabled ? " on" : " off");
    }

    private final void toggleVibration() {
        GlobalState.vibrationEnabled = !GlobalState.vibrationEnabled;
        // Switching vibration on gives a 300 ms buzz as feedback.
        if (GlobalState.vibrationEnabled) {
            vibrate(300);
        } else {
            vibrate(0);
        }
        optionLabels[1] = "VIBRATIONS:" + (GlobalState.vibrationEnabled ? " on" : " off");
    }

    private final void saveOptions() {
        // Record layout read back by INIT: byte 0 is music and byte 1 is vibration, with 1 meaning
        // on, stored as record 1 of the "OPTIONS" store.
        byte[] data = new byte[2];
        data[0] = GlobalState.musicEnabled ? (byte) 1 : 0;
        data[1] = GlobalState.vibrationEnabled ? (byte) 1 : 0;
        BaseCanvas.saveRecord("OPTIONS", 1, data);
    }

    public final void vibrate(int duration) {
        // Does nothing while vibration is off, so every caller respects the user's setting.
        if (!GlobalState.vibrationEnabled)
            return;
        Display.getDisplay(midlet).vibrate(duration);
    }

    // Abstract methods supplied by the concrete game class
    public abstract BaseCanvas createCanvas();

    /**
     * Called once from init() with the canvas that createCanvas returned.
     */
    public abstract void showCanvas(BaseCanvas canvas);

    /**
     * Called every frame in STATE_GAME; returning false ends the game and returns to the main
     * menu.
     */
    public abstract boolean updateGame();

    public abstract int[] getMenuItemIds();

    public abstract int[] getSubItems(int itemId);

    public abstract String getTitle(int itemId);

    public abstract String getItemLabel(int itemId);

    /**
     * A return of -1000 sends the -1008 item back to the main menu; other values lead to
     * SHOW_SUBMENU.
     */
    public abstract int checkAction(int itemId);

    /**
     * Read once in init(); it bounds state 7's selection index at itemCount - 1.
     */
    public abstract int getItemCount();

    public abstract void onItemSelected(int itemId);

    public abstract void refreshMenu();

    /**
     * Consulted only when sound is switched on while the game is running.
     */
    public abstract boolean isMusicBlocked();
}

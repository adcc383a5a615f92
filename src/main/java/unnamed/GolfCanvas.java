/*
 * Runs the golf game one frame at a time through two layers of state. Screen states
 * (currentState/nextState) change at the top of updateState, where onStateChange runs entry
 * actions once. Inside STATE_PLAY_LEVEL, numbered shot modes, switched through setMode, move a
 * shot from aim (6) to charge (7), power (8), launch (9), flight (10), camera return (15) and
 * results. advanceTurn then starts the next turn, and beginTurn inserts an interlude (mode 4)
 * before resuming a stored mode. The class also buffers digit keys for codes, answers the front
 * menu callbacks, and keeps the high score table, the current score and the hole in one 55-byte
 * record.
 */
package unnamed;

import ixmeria.GolfMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

// Main game controller: screen states, shot flow, menus and records.
public final class GolfCanvas extends MenuController {
	// -----------
	// Constants.
	// -----------
	// Screen states.
	private final static int   STATE_NULL 			 = 0;
	/**
	 * START_GAME only readies the HUD and passes straight on to LOAD_LEVEL. STATE_NULL stands for
	 * the front menu, and updateGame reports false only there.
	 */
	private final static int   STATE_START_GAME   = 1;
	private final static int   STATE_LOAD_LEVEL 	 = 2;
	private final static int   STATE_PLAY_LEVEL 	 = 3;
	private final static int   STATE_PAUSE        = 4;
	private final static int   STATE_END_HOLE     = 5;
	private final static int   STATE_LEVEL_UP     = 6;
	private final static int   STATE_HIGH_SCORES  = 7;
	private final static int   STATE_GAME_OVER    = 8;
	private final static int   STATE_ASK_CONTINUE = 9;
	// --------------------
	// Engine parameters.
	// --------------------
	// Main canvas object.
	private          GameScreen mainCanvas;
	// Set when continuing a saved game.
	private boolean continuing;
	// Current screen state.
	public    int   currentState;
	// Next screen state.
	private   int   nextState;
	// Mode to resume after the interlude screen.
	private   int   returnMode;
	// Game completion flag.
	public    boolean completed;
	// Timer values.
	private   int   chargeRate;
	/**
	 * chargeRate scales the meter speed in mode 7. chargeTime and delayTime are millisecond
	 * budgets, and all three are set when fire first goes down in mode 6. powerTime is the mode 8
	 * window and is reset to 7000.
	 */
	private   int   chargeTime;
	private   int   delayTime;
	private   int   powerTime;
	// Current game mode.
	public    int   mode;
	/**
	 * Set by every setMode call. The next updateShot frame clears it after finishing the HUD
	 * animations.
	 */
	public    boolean modeChanged;
	// Last collision type.
	public    int   hitType;
	// Shot counter.
	private   int   shotIndex;
	// Current hole number.
	public    int   hole;
	// Groups all dynamic screen entities (camera, ball, etc).
	public    LevelController course;
	// Groups all HUD items together.
	public    Player2 hud;
	// Input state.
	private   static boolean buttonHeld;
	// Remaining strokes.
	public    int   strokes;
	// Trigger for detection of last shot.
	public    boolean finishHole;

	/**
	 * strokes starts equal to par and counts down, so par == strokes at a clear means no stroke
	 * was spent.
	 */
	public    int   par;
	// Bonus round state.
	public    boolean bonusRound;
	// Render mode.
	private   boolean needsRedraw;
	// Bonus round enabled flag.
	public    boolean bonusAvailable;

	/**
	 * Counts down from 280 in tickBonus and wraps back to 280 below zero. isBonusReady is true for
	 * the upper half (>= 140), so the bonus indicator blinks.
	 */
	private   int   bonusTimer;

	/**
	 * Millisecond phases of the end-of-hole screen; onStateChange resets both on entering
	 * STATE_END_HOLE.
	 */
	private   int   introTimer = 300;
	private   int   outroTimer = 500;
	// Message system state.
	public    String message;
	/**
	 * messageNext is the mode that follows a hint, and messageTime counts down from 8000 ms while
	 * mode 23 shows the hint.
	 */
	private   int   messageNext;
	private   int   messageTime;

	/**
	 * One flag per hint slot (0..3). showMessage sets a slot, and getHintMode only shows hints
	 * whose slot is still false.
	 */
	private   boolean[]  hintShown = new boolean[4];

	/**
	 * Set on loading a hole with resetShots. advanceTurn clears it for good after a turn in mode 4
	 * or a window hit, and getHintMode uses it to pick between alternative hints.
	 */
	private   boolean   fresh;
	private   boolean   needsHint; // display boost power hint
	public    int   messageIndex;

	// Frame timing.
	private   long  lastTickTime = System.currentTimeMillis();
	private   static long maxFrameTime = 100L;
	private   boolean     lastHold;

	/**
	 * Counts down from 3000 after entering STATE_PLAY_LEVEL and clears hintVisible once it goes
	 * negative.
	 */
	private   int   hintTimer;
	// Hint display flag.
	public    boolean hintVisible;
	// Collision response flag.
	private   boolean collisionHandled;
	// Second chance hint flag.
	private   boolean secondChance;

	private   boolean flagged = false;

	/**
	 * allowBounce makes the first street reaction of a hole certain. After it clears, hitStreet
	 * goes on only when MathUtil.nextRandom(100) returns 10 or less. canHitWindow limits the
	 * window reaction to once per hole.
	 */
	private   boolean allowBounce;

	private   boolean canHitWindow;

	/**
	 * Player id from SoundManager.loadMidi, played in beginTurn and released in resumeMode.
	 */
	public    int   rideMusic  = -1;
	/**
	 * Id of the collision sound chosen in updateBall; -1 means none.
	 */
	private static     int   effectSound = -1;
	/**
	 * Cleared while fire boosts the ball in flight. The end of updateShot sets it again once fire
	 * is up and drops the pending press.
	 */
	private     boolean   buttonReleased;
	/**
	 * Set once a charge in mode 7 has lasted over 500 ms; isShotAllowed then skips the hold-button
	 * hint.
	 */
	public    boolean longCharge;
	private   int   chargeElapsed;
	/**
	 * stateStart and lastIdleCheck are both stamped by setMode, so the 2 s intro, the 15 s idle
	 * limit and the random highlight all count from the latest mode change.
	 */
	private   long  stateStart;
	private   int   idleTimeout = 3000;
	private   long  lastIdleCheck;
	/**
	 * Static handoff for sound. queueSound clears soundFinished and sets the name. Modes 13 and 16
	 * wait for soundFinished before clearing pendingSound.
	 */
	public     static String   pendingSound;
	public     static boolean   soundFinished;
	/**
	 * Step counter for loadCourse; it returns to 0 after a hole finishes loading.
	 */
	public    int   loadStep;

	/**
	 * Digits every code starts with. A code's full length is the prefix length plus the length of
	 * its own entry.
	 */
	private    static byte[] cheatPrefix = {2,8,6};
	/**
	 * The row index of a matched entry becomes cheatIndex; updateCheatCode acts on indexes 1, 2, 3
	 * and 9.
	 */
	private    static byte[][] cheatCodes = {{2,6,6,8,7}, {8}, {5,4,3,3}, {2,5,4,6,4}, {9,2,8,3}, {7,8,6}, {2,4,8,9}, {9,4,7,3}, {2,6,6,7}, {7,2,6}, {8,3,7}, {3,7,7}};
	public    boolean listeningForCheat;
	/**
	 * -1 when no code is active.
	 */
	public    int   cheatIndex;

	/**
	 * Holds up to 10 entered digits. The slot after the last digit is set to -1.
	 */
	private   byte[] cheatInput;
	private   int   cheatLength;
	public    int   debugTimer;
	public    String[] debugLines;

	/**
	 * Kept in descending order by addScore. highShots holds the paired hole number, stored as one
	 * byte per entry in the record.
	 */
	public    int[] highScores = new int[10];
	public    int[] highShots  = new int[10];
	/**
	 * 0..9 is the table row of the latest addScore, and 10 means the score did not enter the
	 * table.
	 */
	public    int   scoreRank;
	/**
	 * Score carried into the next hole. Load step 0 copies it into the HUD.
	 */
	private   int   savedScore;

	/**
	 * Cursor for hasVictory. beginTurn leaves it at -1 so the first interlude frame starts the
	 * search at 0.
	 */
	public    int   searchIndex;

	public    boolean firstFrame = true;
	// The play view the course is rasterised into.
	public    PixelBuffer viewBuffer;
	
	// Constructor - initializes engine state.
	public GolfCanvas(MIDlet midlet) {
		 super(1, midlet);
		 
		 SoundManager.allocatePlayers(32); 
		 SoundManager.setVolume(70);
		 SoundManager.setLoopVolume(40);
		 loadSounds();
		
		 Ball.loadImages();
	
		 mainCanvas = new GameScreen();

		 // currentState starts at STATE_NULL (0), so the first updateState sees a different
		 // nextState and enters START_GAME.
		 nextState = STATE_START_GAME;
		
		 initViewBuffer();
		 // Restores hole and savedScore from the record; both are zero when no record exists.
		 loadRecords();

		 menuItemHeight  = 19;
		 menuTitleHeight = 18;
		 cheatIndex     = -1;
		 cheatInput     = new byte[10];
	}
	
	private final void initViewBuffer() {
		// 176 x 150 pixel target for the play view.
		this.viewBuffer = new PixelBuffer(176, 150);
	}

	public final BaseCanvas createCanvas() {
		 return mainCanvas;
	}
	
	// Restore a previously saved canvas instance.
	public final void showCanvas(BaseCanvas canvas) {
		// Throws ClassCastException for any BaseCanvas that is not a GameScreen. Also relinks the
		// screen back to this controller.
		this.mainCanvas = (GameScreen)canvas;
		this.mainCanvas.game = this;
	}
	
	public final void ensureHud() {
		// Created once and kept across holes, so the score and power survive from hole to hole.
		if (this.hud == null) {
			 this.hud = new Player2();
		}
	}
	
	/**
	 * Called from mode 17 and from checkBonusRound. It counts the shot, ends the game when strokes
	 * are below zero, and otherwise rearms the ball and picks the next mode.
	 */
	private final void advanceTurn() {
		 this.shotIndex++;
	
		if (this.course.hasMoveMode()) {
			 // The &= keeps fresh false once it has dropped, until the next hole loaded with
			 // resetShots sets it again.
			 this.fresh &= this.mode != 4 && !this.course.ball.windowHit;
		
			// While still fresh, hint slots 1 and 2 are freed to show again.
			if (this.fresh) {
				 this.hintShown[2] = false;
				 this.hintShown[2] = false;
				 this.hintShown[1] = false;
			}
		}
		
		// Only a negative count ends the game. Reaching zero sets finishHole in consumeStroke,
		// which leads to mode 18 below.
		if (this.strokes < 0) {
			 this.hud.resetToIdle();
			 this.nextState = STATE_GAME_OVER;
			
			return;
		}
				
		this.hud.active = false;
		this.course.ball.aimed = true;
		
		// Drops a fire press left over from the last shot so it does not start the next one.
		this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
		
		// When the course reports an enabled entity, the interlude plays before the next mode and
		// a full redraw is requested.
		if (this.course.anyEntityEnabled) {
			 this.course.anyEntityEnabled = false;
			 this.needsRedraw = true;
			 this.beginTurn(this.pickTurnMode());
		} 
		else {
			if (this.course.anyEntityDisabled) {
				 this.course.anyEntityDisabled = false;
				 this.needsRedraw = true;
			}
		
			// The last stroke is spent, so mode 18 waits for fire before the next mode.
			if (this.finishHole) {
				 this.setMode(18);
				 this.finishHole = false;
			}
			else {
				 this.setMode(pickTurnMode());
			}
		}
		
		this.refreshShot();
	}
	
	public final void nextHole() {
		 // The score is captured and the hole advanced before saving, so the record holds the next
		 // hole to play.
		 this.savedScore = this.hud.score;

		 this.hole++;
		 this.saveRecords();
		
		// Holes run 0..28. For example, hole 27 becomes 28 and loads, while 28 becomes 29 and goes
		// to the score table.
		if (this.hole < 29) {
			 this.nextState = STATE_LOAD_LEVEL;
			 return;
		} 

		this.recordCurrentScore();
		// Saved again so the table keeps the score just added.
		this.saveRecords();
		// With completed false and hole at 29, STATE_HIGH_SCORES goes back to the front menu
		// rather than the continue prompt.
		this.completed = false;
		this.nextState = STATE_HIGH_SCORES;
	}
	
	private final void releaseCourse() {
		 this.course = null;
		 // The old course is dropped and collected before a new LevelController allocates the next
		 // level.
		 System.gc();
		 System.gc();
	}
	
	/**
	 * The caller passes hole < 4 as resetShots, so only the first four holes reset the hints and
	 * set a move mode. One step runs per call, so loading spans several frames.
	 */
	private final void loadCourse(boolean resetShots) {
		String s = null;
		int level;
		
		// level is the 1-based level number, so hole 0 loads "ny1.lvl".
		if ((level = this.hole + 1) > 100) {
			s = "V3";
		}
		
		// A level is loaded in several steps, one per call.
		switch(this.loadStep) {
		// Step 0 resets the per-hole flags, seeds the HUD score from savedScore, replaces the
		// course and loads the hole title.
		case 0:
			pendingSound = null;
			this.needsRedraw = true;
			this.longCharge = false;
			this.buttonReleased = true;
			this.allowBounce = true;
			this.canHitWindow = true;
			this.secondChance = true;
			this.bonusRound = false;
			this.bonusAvailable = false;
			
			this.shotIndex = 0;
			this.hud.setScore(this.savedScore);
	
			// Hole name loading
			this.releaseCourse();
			this.course = new LevelController();
			this.course.loadText("/levelTitles.txt", this.hole);
			break;
		// Step 1 builds the level file name and falls through. Later steps reach the default
		// branch with s null.
		case 1:
			s = "ny" + level  + ".lvl"; // Level loading
		default:
			// The hole starts only when the step reports done and the course is complete.
			// Otherwise loadStep is incremented at the end and the next frame calls again.
			if (this.course.loadStep(s, level, this.loadStep) && this.course.complete) {
				if (resetShots) {
					for (int i = 0; i < this.hintShown.length; i++) {
						this.hintShown[i] = false;
					}
					
					this.fresh = true; 
					this.needsHint = true;
					
					this.course.setMoveMode(this.hole);
				}
				
				this.par = this.course.par;
				this.strokes = this.par;
				
				// A par of zero flags the hole as finished before any shot.
				this.finishHole = this.strokes == 0;
				
				this.hud.setTarget(this.course);
				this.course.hud = this.hud;
				
				// beginTurn stores the mode to resume and sets mode 4. setMode(2) then replaces
				// the mode with the hole intro, which goes to the interlude after 2 s or resumes
				// at once on fire.
				this.beginTurn(this.pickTurnMode());
				
				this.setMode(2);
				this.course.ball.aimed = true;
				this.refreshTargets();
				this.refreshShot();
				
				// Set to -1 so the increment below leaves 0 for the next hole.
				this.loadStep = -1;
			
				this.nextState = STATE_PLAY_LEVEL;
			}
			break;
		}
		
		this.loadStep++;
	}
	
	// Trigger bonus round sequence.
	// Returns true if the bonus round starts.
	private final boolean checkBonusRound() {
		 // showExitOnly decides whether a bonus round follows. In a bonus round the player gets
		 // exactly one stroke.
		 this.bonusRound = this.course.showExitOnly();
	
		if (this.bonusRound) {
			 this.advanceTurn();
			 this.strokes = 1;
			 this.course.ball.aimed = true;
			 this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
		}
		
		 this.needsRedraw = this.bonusRound;
	
		return this.bonusRound;
	}
	
	public final void refreshTargets() {
		for (int i = 0; i < this.course.getEntityCount(); i++) {
			// Caches each entity's sound id from its sprite name. updateBall falls back to
			// "collide" when the id is -1.
			Sprite entity;
			(entity = this.course.getEntity(i)).soundId = MathUtil.getResourceId(entity.spriteName);
		}
	}
	
	// Adds the current score to the high score table.
	public final void recordCurrentScore() {
		// The hole reached is stored as the shots value of the entry.
		this.addScore(this.hud.score, this.hole);
	}
	
	// Reset state for a new shot.
	public final void refreshShot() 
	{
		 this.course.resetLevel();
		 this.hud.resetShot();
		 this.hud.reset(!this.bonusRound);
	
		// The HUD power is set from the mode angle, except in move mode 4 while the HUD is
		// inactive.
		if (this.course.hasMoveMode() && (this.course.moveMode != 4 || this.hud.active)) {
			 this.hud.setPower(this.course.getModeAngle());
		}
	
		 this.hitType = 0;
		 this.buttonReleased = true;
	}
	
	// Queue a sound effect for playback.
	public final void queueSound(String soundName) {
		// soundFinished is cleared first, so a waiting mode never sees an old finish with the new
		// name.
		soundFinished = false;
		pendingSound = soundName;
	}
	
	// Runs one frame; returns whether the game is outside the front menu.
	public final boolean updateGame() 
	{
		updateState();
			
		if (this.currentState != STATE_NULL)
		{
			return true;
		}
		
		return false;
	}
	
	// Core state machine - runs all game logic each frame.
	private final void updateState() 
	{	
		// Entry actions run once, before this frame's logic for the new state.
		if (this.currentState != this.nextState) {
			this.currentState = this.nextState;
			this.onStateChange(this.currentState);
		}
		
		// determine frame elapsed time since last frame
		long now;
		int elapsed;
		
		// For example, after a 2 s stall elapsed is 100 rather than 2000.
		if ((elapsed = (int)((now = System.currentTimeMillis()) - this.lastTickTime)) > maxFrameTime) {
			elapsed = (int)maxFrameTime;
		}
		
		this.lastTickTime = now;
		
		// Code keys are read every frame, in every state.
		this.updateCheatCode(elapsed);
	
		switch (this.currentState) {
		case STATE_START_GAME:
			if (GlobalState.musicEnabled) {
				 SoundManager.stopAll();  
			}

			ensureHud();
			 this.nextState = STATE_LOAD_LEVEL;
			return;
		case STATE_LOAD_LEVEL:
			// Step 0 runs at once; later steps wait until the hole's intro has been up long enough.
			if (!this.mainCanvas.isIntroShown() && this.loadStep != 0) {
				break;
			}
			// The hole is loaded with resetShots only for holes 0..3.
			this.loadCourse(this.hole < 4);
			return;
		case STATE_PLAY_LEVEL:
			this.updateShot(elapsed);
			return;
		case STATE_PAUSE:
			this.handleMenu();
			return;
		case STATE_END_HOLE:
			this.updateEnd(elapsed);
			return;
		case STATE_LEVEL_UP:
			// Waits for confirmation, then clears the praise and moves to the next hole.
			if (this.mainCanvas.isConfirmed()) {
				 this.mainCanvas.clearPraise();
				 this.nextHole();
				 return;
			}
			break;
		case STATE_HIGH_SCORES:
			// Leaves when the player confirms or the canvas was hidden.
			if (!this.mainCanvas.isConfirmed() && !this.mainCanvas.wasHidden()) {
				break;
			}
			// Mid-game visits (not completed, hole below 29) offer to continue. Completed visits
			// from the menu, and finished runs, return to the front menu.
			if (!this.completed && this.hole < 29) {
				 this.nextState = STATE_ASK_CONTINUE;
				return;
			}
			 this.completed = false;
			 this.nextState = STATE_NULL; // back to front display
			return;
		case STATE_GAME_OVER:
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE))
			{
				 this.addScore(this.hud.score, this.hole);
				 this.nextState = STATE_HIGH_SCORES;
			}
			break;
		case STATE_ASK_CONTINUE:
			this.mainCanvas.pollInput();
			 
			if (this.mainCanvas.hasInput()) {
				 // Any answer clears the carried score. 6 reloads the saved hole, and 7 resets the
				 // hole to 0, saves and returns to the menu.
				 this.savedScore = 0;
				switch (this.mainCanvas.getInput()) {
				case 6:
					 this.nextState = STATE_LOAD_LEVEL;
					break;
				case 7:
					this.hole = 0;
					this.savedScore = 0;
					saveRecords();
					
					 this.nextState = STATE_NULL; // main menu
					break;
				default:
					break;
				}
				return;
			}
			break;
		default:
			break;
		}
	}
	
	// ################## Cheat buffer ###################
	// User input buffer of 10 digits.
	// A cheat-code is checked when the key "0" is pressed.
	// Each cheat-code begins with the same sequence as prefix.
	// Each cheat-code activates a different feature or info.
	// Each cheat-code has a maximum length of 10 digits (including prefix).
	// After the check the input buffer is cleared and a new cheat-code can be entered.
	private final void updateCheatCode(int elapsed)
	{
		// The previous cheatIndex, so the debug display can tell the frame on which code 9 was
		// first matched.
		int code = this.cheatIndex;
		int key;
    	 
		// takeLastKey returns Integer.MAX_VALUE for no key. Subtracting 48 turns the character
		// codes '0'..'9' into 0..9.
		if ((key = this.mainCanvas.takeLastKey()) != Integer.MAX_VALUE)
		{ 
			key -= 48;  // gets 0-9 value
		}
		
		// Key 0 submits the buffer when digits are present, then clears it and starts listening.
		// The 0 itself is never stored.
		if (key == 0)
		{   	
			if (this.cheatLength != 0 && this.listeningForCheat)
			{
				this.cheatIndex = -1;
				int count = cheatCodes.length;
				
				// Only entries whose full length equals the entered length are compared, and the
				// first that matches wins.
				for (int i = 0; i < count && this.cheatIndex == -1; i++)
				{
					byte[] cheat = cheatCodes[i];
					int codeLen;
					int cheatLen = (codeLen = cheatPrefix.length) + cheat.length; 
    			
					if (cheat != null && cheatLen == this.cheatLength)
					{
						this.cheatIndex = i; 
	    				
						for (int j = 0; j < cheatLen && j < 10; j++)
						{
							byte reference;
	    					
							if (j < codeLen) // read from prefix
								reference = cheatPrefix[j];
							else 	// read from cheat
								reference = cheat[j - codeLen];

							// Allow any one of 1,5 to correspond to 1 or 5
							if ((reference != this.cheatInput[j])
									&& ((reference != 1) || (this.cheatInput[j] != 5))
									&& ((reference != 5) || (this.cheatInput[j] != 1)))
							{
								this.cheatIndex = -1;
								break;
							}
						}
					}
				}
			}

			key = Integer.MAX_VALUE;
			this.cheatLength = 0;
			this.listeningForCheat = true;
		}

		if (this.listeningForCheat)
		{
			// A full buffer of 10 stops listening until the next 0 reopens it.
			if (this.cheatLength >= 10) {
				 this.cheatLength = 0;
				 this.listeningForCheat = false;
			}
			else if (key != Integer.MAX_VALUE) {
				 // Any key other than MAX_VALUE is stored as a byte after the subtraction.
				 this.cheatInput[this.cheatLength++] = (byte) key;
				
				if (this.cheatLength < 10) {
					 this.cheatInput[this.cheatLength] = -1;
				}
			}
		}

		// Level select
		if (this.cheatIndex == 1)
		{
			this.cheatIndex = -1; 
			this.setMode(1);
		}

		// Add Crunk Power
		if (this.cheatIndex == 2)
		{
			this.cheatIndex = -1; 
			this.strokes++;
		}

		// Super power
		if (this.cheatIndex == 3)
		{
			this.cheatIndex = -1; 
			this.hud.power = 16384;
		}

		// Memory debug info
		if (this.cheatIndex == 9) 
			this.updateDebug(elapsed, code != 9);
	}
	
	private final void handleMenu() 
	{
		this.mainCanvas.pollInput();

		if (this.mainCanvas.hasInput()) {
			switch (this.mainCanvas.getInput()) {
			// The 300 ms vibration confirms that vibration is on, and vibrate(0) stops it. The
			// menu is rebuilt so its labels show the new setting.
			case -1004: // vibration Enable Disable
				GlobalState.vibrationEnabled = !GlobalState.vibrationEnabled;

				if (GlobalState.vibrationEnabled)
				{
					vibrate(300);
				}
				else
				{
					vibrate(0);
				}
				
				this.mainCanvas.buildMenuItems();
				break;
			case -1003: // music Enable Disable
				GlobalState.musicEnabled = !GlobalState.musicEnabled; 
				
				if (!GlobalState.musicEnabled)
				{
					SoundManager.stopAll();  
				}
				
				this.mainCanvas.buildMenuItems();
				return;
			case 4: // back to the level
				this.nextState = STATE_PLAY_LEVEL;
				return;
			case 5: // exit game
				// The course is released before returning to the front menu.
				this.releaseCourse();
				this.nextState = STATE_NULL;
				return;
			default:
				break;
			}
		}
	}
	
	// Shows the pause menu.
	public final void openPauseMenu() {
		 this.mainCanvas.showPauseMenu();
		 // handleMenu polls the pause menu while this state lasts.
		 this.nextState = STATE_PAUSE;
	}
	
	// Set game to a new mode and reset timers.
	private final void setMode(int newMode) 
	{
		// vibrate(0) stops any vibration left over from flight boosting.
		this.mode = newMode;
		this.modeChanged = true;
		this.stateStart = System.currentTimeMillis();
		this.lastIdleCheck = System.currentTimeMillis();
		vibrate(0);
	}
	
	// Resume previous mode after the interlude closes.
	public final void resumeMode() 
	{			
		if (GlobalState.musicEnabled)
		{
			// Frees the ride music started by beginTurn.
			SoundManager.deallocatePlayer(this.rideMusic);
		}
		
		this.setMode(this.returnMode);
	}
	
	// Core game loop - handles input, physics, shot logic, and state transitions.
	// Called every frame while playing a level.
	private final void updateShot(int elapsed) 
	{	 
		Camera cam;
		(cam = this.course.camera).saveState();
	
		// Switches to the pause state, but the rest of this frame still runs.
		if (this.mainCanvas.wasHidden() || this.mainCanvas.consumeKey(BaseCanvas.KEY_SOFT_LEFT)) {
			 this.openPauseMenu();
		}
		
		if (this.hintVisible) {
			this.hintTimer -= elapsed;
		
			if (this.hintTimer < 0) {
				 this.hintVisible = false;
			}
		}
		
		if (this.modeChanged) {
			// On entering mode 6, a held-over fire press is dropped so aiming does not begin
			// charging at once.
			if (this.mode == 6) {
				this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
			}
		
			this.hud.finishPowerAnim();
			this.hud.finishScoreAnim();
		
			 this.modeChanged = false;
		}
		
		if (this.course != null && this.course.complete)
		{
			this.course.updateBallEffects(elapsed);   
		}
		
		// Parses as isDown && (finishScoreAnim | finishPowerAnim). The non-short-circuit | makes both
		// calls run whenever the key is down.
		if (this.mainCanvas.isDown(BaseCanvas.KEY_FIRE) && this.hud.finishScoreAnim() | this.hud.finishPowerAnim()) {
			this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
		}
		
		this.hud.tickScore(elapsed);
		
		if (this.hud.isPowerAnimating()) { 
			this.hud.tickPower(elapsed); 
		}
		
		this.course.tickFade(elapsed);
		
		// Highlight a random entity while the player is idle
		if ((this.mode == 6 || this.mode == 7 || this.mode == 8) && !this.hud.isScoreAnimating() && !this.hud.isPowerAnimating()
				&& System.currentTimeMillis() - this.lastIdleCheck > this.idleTimeout) {
			 this.course.highlightRandomEntity();
			// nextInt() % 2000 lies in -1999..1999, so the next timeout is between 1001 and 4999
			// ms.
			this.idleTimeout = 3000 + MathUtil.random.nextInt() % 2000;
			 this.lastIdleCheck = System.currentTimeMillis();
		}
		
		switch (this.mode) {
		case 1: // level select
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE)) {
				 // Fire loads the chosen hole with full power.
				 this.hud.setPower(16384);
				 this.nextState = STATE_LOAD_LEVEL;
				 break;
			}
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_LEFT))
			{
				 // Wraps around, so hole 0 moved left becomes 28.
				 this.hole--;
				if (this.hole < 0) {
					 this.hole += 29;
				}
				break;
			}
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_RIGHT)) {
				 this.hole++;
			
				if (this.hole >= 29) {
					 this.hole -= 29;
				}
				break;
			}
			// Keys 1..9 jump to holes 0..8. The loop does not stop early, so the highest key
			// pressed wins.
			for (int i = 1; i <= 29 && i < 10; i++) {
				if (this.mainCanvas.consumeKey(i)) {
					 this.hole = i - 1;
				}
			}
			break;
		// Hole intro: fire resumes the stored mode at once, and otherwise the interlude starts
		// after 2 s.
		case 2: 
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE)) {
				this.resumeMode();
				break;
			} 
			if (System.currentTimeMillis() - this.stateStart > 2000L) { 
				 this.setMode(4);
			}
			break;
		// Interlude: on its first frame it searches for a victory sprite from index 0. If none is
		// found it resumes at once, and otherwise it waits for fire.
		case 4: {
			boolean b = false;
		
			if (this.firstFrame) {
				 this.firstFrame = false;
				 this.searchIndex++;
			
				if (!this.hasVictory()) {
					b = true;
				}
			}
		
			if (!b && !this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE)) {
				break;
			}
			this.resumeMode();
			break;
		}
		case 5:
			// Waits until the HUD is idle or the player confirms, then returns to the stored mode.
			if (!this.hud.isIdle() && !this.mainCanvas.isConfirmed()) {
				break;
			}
			this.hud.resetShot();
			this.setMode(this.returnMode);
			break;
		case 6:
			this.mainCanvas.tickAim(elapsed);
			if (this.mainCanvas.isDown(BaseCanvas.KEY_FIRE)) {
				// Fire down starts charging. The rate starts at 3000 with a 400 ms delay and a 6 s
				// charge budget.
				this.setMode(7);
				
				 this.chargeRate = 3000;
				 this.delayTime = 400;    // wait a bit
				 this.chargeTime = 6000;  // charge a bit
				 this.chargeElapsed = 0;
			
				// delayTime was just set to 400, so the first charging frame only eats into the
				// delay.
				if (this.delayTime > 0) {
					this.delayTime -= elapsed;
					break;
				}
				this.hud.updateMeter(this.mode, elapsed, this.course.hasMoveMode());
				break;
			}
			// After 15 s of aiming, the interlude replays and a new turn mode is picked.
			if (this.isIdleTooLong()) {
				this.beginTurn(this.pickTurnMode());
			}
			
			this.hud.updateMeter(this.mode, elapsed, this.course.hasMoveMode());
			break;
		case 7: //slow go up
			this.mainCanvas.tickAim(elapsed);
			// On release, courses not in move mode 1 go to the timed power phase. Move mode 1
			// shoots at a fixed strength and skips straight to launch.
			if (!this.mainCanvas.isDown(BaseCanvas.KEY_FIRE)) {
				if (this.isShotAllowed()) {
					if (this.course.isNotModeOne()) {
						 this.powerTime = 7000;
						 this.setMode(8);
					}
					else {
						this.hud.strength = this.hud.getFixedStrength();
						this.hud.shoot(this.course.ball);
						this.setMode(9);
					}
		
					this.hud.resetStrength();
				}           
				else {
					 // The hint occupies slot 2 and returns to aiming, so the next short charge is
					 // allowed.
					 this.showMessage("For finer accuracy, hold down button after shooting ", 2, 6);
					 this.setMode(23);
				}
				this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
				break;
			}
			if (this.chargeTime > 0) {
				this.chargeTime -= elapsed;
				this.chargeElapsed += elapsed;
				if (this.chargeElapsed > 500)
				{
					this.longCharge = true;
				}
			
				if (this.delayTime > 0) {
					this.delayTime -= elapsed;
					break;
				}
				// Charging slows down over time
				this.chargeRate -= elapsed;
				if (this.chargeRate < 2000)
					this.chargeRate = 2000;
			
				// Charge speed is scaled by chargeRate/3000. chargeRate starts at 3000 and is floored
				// at 2000, so after the 400 ms delay, the charge slows to 2/3 speed over the next
				// second.
				this.hud.updateMeter(this.mode, elapsed * this.chargeRate / 3000, this.course.hasMoveMode());
				break;
			}
			// If the 6 s budget runs out before release, aiming restarts.
			this.setMode(6);
			this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
			break;
		case 8: // fast go up
			// Fire shoots with the strength the meter has reached.
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE)) {
				this.hud.shoot(this.course.ball);
				 this.setMode(9);
				 break;
			}
			if (this.powerTime > 0) {
				this.powerTime -= elapsed;
			
				if (this.isIdleTooLong()) {
					this.powerTime = 7000;
					 this.beginTurn(this.pickTurnMode());
				}
				
				this.hud.updateMeter(this.mode, elapsed, this.course.hasMoveMode());
				break;
			}
			// When the 7 s window runs out, the mode is changed only if pickTurnMode gives
			// something other than 8.
			this.powerTime = 7000;

			int newMode;
			
			if ((newMode = this.pickTurnMode()) != this.mode) {
				 this.setMode(newMode);
				this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
			}
			break;
		case 9:
			// Once the HUD reports the shot done, it resets collision handling, picks the target
			// for the shot angle and sets up the launch effects.
			if (this.hud.isShotFinished()) {
				 this.collisionHandled = false;
				 buttonHeld = false;

				 this.course.selectTarget(this.hud.angle);
				
				Ball.effects[4].resume();
				Ball.effects[4].setColors(0xffffffff, 0xff808080, false);
				 
				this.setMode(10);
				 this.course.resetState();
			
				int strength = this.hud.strength;
				Ball ball = this.course.ball;

				ParticleSystem fX = Ball.effects[2];

				// Strength below 2048 gets a fixed burst. Otherwise, for example, strength 16384
				// gives speed 12800 + 25600 = 38400 and lifetime 200 + 200 = 400. The products
				// stay within int range for strengths up to 32767.
				if (strength < 2048) {
					 fX.speed = 10240;
					 fX.lifetime = 200;
				} else {
					 fX.speed = 12800 + (51200 * strength >> 15);
					 fX.lifetime = 200 + (200 * strength >> 14);
				}

				 fX.reset();
				
				int[] vel = ball.velocity;
				ParticleSystem trail = Ball.effects[3];
				
				// The trail is aimed along the ball's launch velocity.
				trail.direction[0] = vel[0];
				trail.direction[1] = vel[1];
				trail.direction[2] = vel[2];
				
				trail.speed = MathUtil.clamp(1, 10240, 51200);
				// For example, strength 16384 gives a 500 ms trail.
				trail.lifetime = 500 * strength >> 14;
				trail.restart();
			}
			break;
		case 10: {
			boolean buttonPush;
			
			// Boosting needs fire held and canBoost true, and it drains power while held. A
			// pending sound is marked finished so it does not hold up later modes.
			if (buttonPush = this.mainCanvas.isDown(BaseCanvas.KEY_FIRE) && this.canBoost()) {
				 this.buttonReleased = false;
				 this.needsHint = false;
			
				this.hud.decayPower(elapsed);
				
				if (pendingSound != null) {
					soundFinished = true;
				}
			}

			// While the course waits on a focus and no sound is pending, fire presses are dropped.
			if (this.course.hasPendingFocus && pendingSound == null) {
				this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
			}
			
			this.updateBall(elapsed, buttonPush);
			this.tickBonus(elapsed);
			break;
		}
		case 12:
			if (!this.hud.isIdle() && !this.mainCanvas.isConfirmed()) {
				break;
			}
			 pendingSound = null;
			 this.setMode(17);
			break;
		case 13:
			// Waits for the sound to finish and the power animation to end, or for confirmation.
			// It then swings the camera back over 2000 ms.
			if ((soundFinished && !this.hud.isPowerAnimating()) || this.mainCanvas.isConfirmed()) {
				 pendingSound = null;
			
				this.hud.finishPowerAnim();
			
				this.returnCamera(2000);
				 this.setMode(15);
			}
			break;
		case 14:
			this.setMode(17);
			break;
		case 15:
			this.tickBonus(elapsed);
			
			// Acts only once the camera has stopped rotating and has no pending change.
			if (!cam.isRotated() && !cam.dirty) {
				// In a bonus round, courses in mode 0 or 4 go to the end-of-hole screen, first
				// showing a one-time hint in move mode 4. Other courses go straight to the next
				// hole.
				if (this.bonusRound) {
					if (this.course.isModeZeroOrFour()) {
						if (this.course.moveMode == 4 && !this.hintShown[3]) {
							this.showMessage("All the Crunk Power you earn is poured into your tank. Hit the Crunk Cup to double what you got! Yeah. ", 3, 15);
							this.setMode(23);
							break;
						}
						this.nextState = STATE_END_HOLE;
						break;
					}
					this.nextHole();
					break;
				}
				if (this.isHoleCleared()) {
					// super_win plays when no stroke was spent on the hole.
					if (this.par == this.strokes) {
						this.queueSound("super_win");
					} else {
						this.queueSound("win");
					}
				
					this.setMode(16);
					break;
				}
				// Every hit type leads to mode 14, which passes to 17 and advanceTurn on the next
				// frames.
				switch (this.hitType) {
				case 100:
					this.setMode(14);
					break;
				default:
					this.setMode(14);
					break;
				}
				break;
			}
			if (this.mainCanvas.isConfirmed()) {
			}
			break;
		case 16:
			// Waits for the win sound or confirmation.
			if (!soundFinished && !this.mainCanvas.isConfirmed()) {
				break;
			}
			 pendingSound = null;
			// A bonus round is tried only when all targets are done on a mode 0 or 4 course.
			// Otherwise those courses show the end-of-hole screen and others move to the next
			// hole.
			if (this.course.allTargetsDone() && this.course.isModeZeroOrFour() && this.checkBonusRound()) {
				break;
			}
			if (this.course.isModeZeroOrFour()) {
				this.nextState = STATE_END_HOLE;
				break;
			}
			this.nextHole();
			break;
		case 17:
			if (GlobalState.musicEnabled) {
				 SoundManager.stopAll();  
			}
			
			this.advanceTurn();
			break;
		case 18:
			// The last stroke is spent. Fire continues, through the interlude if an entity was
			// enabled.
			if (this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE)) {
				if (this.course.anyEntityEnabled) {
					this.course.anyEntityEnabled = false;
					 this.beginTurn(this.pickTurnMode());
					 break;
				}
				 this.setMode(this.pickTurnMode());
			}
			break;
		case 19:
			if (!this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE) && !this.hud.isIdle()) {
				break;
			}
			 this.nextState = STATE_GAME_OVER;
			break;
		case 23: // hint message display
			this.messageTime -= elapsed;
			
			// The hint stays for up to 8 s. During its first 150 ms (messageTime >= 7850) fire is
			// not checked, and after that fire dismisses it.
			if (this.messageTime > 0 && (this.messageTime + 150 >= 8000 || !this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE))) {
				 // The meter keeps running for the mode that follows, behind the message.
				 this.hud.updateMeter(this.messageNext, elapsed, true);
				 break;
			}
			 this.message = null;
			 this.hud.resetShot();
			 this.setMode(this.messageNext);
			break;
		case 24:
			this.returnCamera(2000);
			 this.setMode(15);
			break;
		default:
			break;
		}
		
		// When fire is released after boosting, the press is dropped so it is not read again.
		if (!this.buttonReleased && !this.mainCanvas.isDown(BaseCanvas.KEY_FIRE)) {
			 this.buttonReleased = true;
			this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
		}
		
		cam.checkChanged();

		// A requested redraw or a dirty or replaced camera gives setRedraw(false, true). A
		// rotating camera gives setRedraw(false, false).
		if (this.needsRedraw) {
			 this.needsRedraw = false;
			 this.mainCanvas.setRedraw(false, true);
			 return;
		}
		if (this.course.camera.isRotated()) {
			this.mainCanvas.setRedraw(false, false);
			return;
		}
		if (cam.dirty || cam != this.course.camera) {
			this.mainCanvas.setRedraw(false, true);
		}
	}
	
	private final boolean hasVictory() {
		boolean b = false;
		// Scans from searchIndex and stops at the first visible, outlined sprite whose name starts
		// with "vict", leaving searchIndex on it. When none is found, searchIndex ends at the
		// entity count.
		while (this.searchIndex < this.course.getEntityCount()) {
			Sprite entity;
			
			if ((entity = this.course.getEntity(this.searchIndex)).hasOutline && entity.visible && entity.spriteName.startsWith("vict")) {
				b = true;
				break;
			}
			this.searchIndex++;
		}
		return b;
	}
	
	// Shows memory info every 3 seconds.
	private final void updateDebug(int elapsed, boolean newDebugModeAsJustBeenSet)
	{
		if (newDebugModeAsJustBeenSet)
		{
			 // On the frame the code is matched, the lines are allocated and the timer is forced
			 // negative so they fill at once.
			 this.debugTimer = -1;
			if (this.debugLines == null)  this.debugLines = new String[4];
		}
			
		this.debugTimer -= elapsed;
			
		if (this.debugTimer < 0) 
		{
			this.debugTimer = 3000;
			// Collects garbage first so the free figure leaves out reclaimable objects.
			System.gc();

			Runtime runtime;
			int free = (int) (runtime = Runtime.getRuntime()).freeMemory();
			int total;
			int used = (total = (int) runtime.totalMemory()) - free;
			
			this.debugLines[0] = "Free  " + free;
			this.debugLines[1] = "Used  " + used;
			this.debugLines[2] = "Total " + total;
			this.debugLines[3] = "NbLevels : " + LevelController.loadCount;
		}
	}

	private final boolean isHoleCleared() {
		// Cleared means no group-1 entities remain and the last hit type was 4.
		if (this.course.countGroupOneEntities() == 0 && this.hitType == 4) {
			return true;
		}
		return false;
	}

	// Moves the ball and handles collisions.
	private final void updateBall(int elapsed, boolean held) {
		Ball ball;
		(ball = this.course.ball).setActive(held);
		
		// Vibration switches only when the held state changes; lastHold is updated only while
		// vibration is enabled.
		if (held ^ this.lastHold && GlobalState.vibrationEnabled) {
			vibrate(held ? 10000 : 0);
			this.lastHold = held;
		}
		
		if (this.buttonReleased) {
			// Once fire has been released, a new press latches buttonHeld for the rest of the
			// flight. Mode 9 clears it at launch.
			buttonHeld |= this.mainCanvas.consumeKey(BaseCanvas.KEY_FIRE);
		}
		
		int result;
		
		// A result of 8 plays the hit entity's sound, or "collide", and is then treated as 0.
		if ((result = this.course.update(elapsed, buttonHeld)) == 8) {
			result = 0;
			this.hitType = 0;
			ball.endAim();
			
			Sprite hit;
			
			if ((hit = this.course.getEntity(ball.hitIndex)).soundId != -1) {
				setEffectSound(hit.soundId);
			} else {
				setEffectSound(MathUtil.getResourceId("collide"));
			}
			
			if ((hit.group == 1 || hit.group == 3) && GlobalState.vibrationEnabled) {
				vibrate(500);
			}
		}
		
		// Only the first result other than 0 or 1 is handled in each shot; mode 9 resets
		// collisionHandled.
		if (!this.collisionHandled && result != 0 && result != 1) {
			this.hitType = result;
			this.collisionHandled = true;
			
			int handled = 0;
			
			// In a bonus round, hitting group 3 opens the bonus. Group 2 is recorded as hit type 7
			// but skips the stroke branch, so it goes to mode 24.
			if (result == 4) {
				Sprite hit = this.course.getEntity(this.course.ball.hitIndex);
				
				if (this.bonusRound && hit.group == 3) {
					this.bonusAvailable = true;
					this.bonusTimer = 280;
				}
				
				if (hit.group == 2) {
					this.hitType = 7;
				}
			} else if (result != 4 && ball.windowHit && this.canHitWindow) {
				if (this.course.isIdle()) {
					this.hud.setFlash(30);
					this.hud.setShake(300);
				}
				
				this.queueSound("window");
				this.setMode(13);
				handled = 1;
				this.canHitWindow = false;
			} else if (this.hitType == 7) {
				this.consumeStroke();
				
				if (this.checkSecondChance()) {
					this.flagged = true;
				} else if (this.hitStreet(ball)) {
					this.queueSound("street");
					this.setMode(13);
					handled = 1;
				}
			}
			
			// Anything not handled above returns the camera through mode 24.
			if (handled == 0) {
				this.setMode(24);
			}
		}
		
		Sprite target;
		
		if (result == 0 && this.course.isIdle() && (target = this.course.getTarget()).layer >= 7) {
			int[] position = ball.getPosition();
			
			if (target != null) {
				int dx = target.x - position[0];
				int dz = target.z - position[2];
				int[] start = ball.startPos;
				int distance;
				
				// Past 30% of the way, check whether the ball heads at the target
				if (position[2] - start[2] > (target.z - start[2]) * 3 / 10 && (distance = MathUtil.sqrtApprox(dx * dx + dz * dz)) != 0) {
					// Unit direction toward the target, scaled by 1024.
					int dirX = (dx << 10) / distance;
					int dirZ = (dz << 10) / distance;
					int[] vel;
					int speed;
					
					if ((speed = MathUtil.sqrtApprox((vel = ball.velocity)[0] * vel[0] + vel[2] * vel[2])) != 0
							&& dirX * ((vel[0] << 10) / speed) + dirZ * ((vel[2] << 10) / speed) >= 943718) {
						this.followTarget(-1);
					}
				}
			}
		}
	}

	private final boolean hitStreet(Ball ball) {
		if (!this.allowBounce && MathUtil.nextRandom(100) > 10) {
			return false;
		}
		
		// The street reacts only when the ball is below half its starting height.
		if (ball.getPosition()[1] < ball.startPos[1] / 2) {
			this.allowBounce = false;
			return true;
		}
		return false;
	}

	private final boolean checkSecondChance() {
		boolean b = false;
		
		// The first check of a hole always runs. Later checks go on only when nextRandom(100)
		// returns 10 or less.
		if (!this.secondChance && MathUtil.nextRandom(100) > 10) {
			return false;
		}
		
		// Granted for a straight angle (-30..30) when no move mode is set, or for a weak shot
		// below 1638.
		if (!this.course.hasMoveMode() && this.hud.angle > -31 && this.hud.angle < 31) {
			b = true;
		}
		
		if (!b && this.hud.strength < 1638) {
			b = true;
		}
		
		if (b) {
			this.secondChance = false;
		}
		return b;
	}

	// Check if shot is ready to launch.
	private final boolean canBoost() 
	{
		// Boosting needs power left, no bonus round and no pending focus. The course must be idle
		// and not in mode 1 or 2, and no collision beyond types 0 and 1 may have happened.
		if (!this.bonusRound && !this.course.hasPendingFocus && this.hud.power > 0
				&& this.course.isIdle() && this.course.isNotModeOneOrTwo()
				&& (this.hitType == 0 || this.hitType == 1)) {
			return true;
		}
		
		return false;
	}
	
	// Returns false when the "hold down button" hint has to be shown first.
	private final boolean isShotAllowed() 
	{
		// False only in move mode 1 with a short charge, at most one group-1 entity and hint slot
		// 2 unseen.
		if ((this.course.moveMode != 1) || this.longCharge || (this.course.countGroupOneEntities() > 1) || this.hintShown[2]) {
			return true;
		}		
		return false;
	}
	
	public final void returnCamera(int time) 
	{
		 // Waypoint 0 is the camera's return position.
		 this.course.moveCamera(0, time);
	}
	
	public final void followTarget(int time) {
		this.hud.setState(0);
		
		// The camera moves only when the target has a positive waypoint; the HUD state is reset
		// either way.
		if (this.course.getTargetWaypoint() > 0) {
			this.course.moveCamera(this.course.getTargetWaypoint(), time);
		}
	}
	
	private final boolean isIdleTooLong()  {
		// True after 15 s in one mode, unless a HUD animation is running or a bonus round is on.
		if ((System.currentTimeMillis() - this.stateStart) > 15000L && !this.hud.isScoreAnimating() && !this.hud.isPowerAnimating() && !this.bonusRound) {
			return true;
		}
		return false;
	}
	
	// Shows the interlude (mode 4) and remembers the mode to resume afterwards.
	private final void beginTurn(int returnMode) 
	{
		// The ride music loops only when the course shows a victory sprite.
		int b = 1;
		this.searchIndex = 0;
		
		if (!this.hasVictory()) {
			b = 0;
		}
		
		if (GlobalState.musicEnabled && b != 0)
		{
			SoundManager.playLooped(this.rideMusic, 1);
		}           
		
		this.mainCanvas.startInterlude();
		this.setMode(4);
		// searchIndex -1 with firstFrame lets mode 4's first frame start its search at 0.
		this.searchIndex = -1;
		this.firstFrame = true;
		 this.returnMode = returnMode;
	}
	
	// Handle state transitions.
	private final void onStateChange(int newState) 
	{
		switch (newState) {
		case STATE_NULL:
			// The front menu frees shared course caches and the level string table.
			Course.releaseCaches(); 
			LevelController.clearStringTable();
			break;
		case STATE_LOAD_LEVEL:
			 this.mainCanvas.releaseRewardImages();
			 // false here, while onItemSelected passes true when a game starts from the menu.
			 this.mainCanvas.startLevelIntro(false);
			return;
		case STATE_PLAY_LEVEL:
			 this.mainCanvas.startTransition();
			 this.hintVisible = true;
			 // The hint stays up for 3 s of play.
			 this.hintTimer = 3000;
			return;
		case STATE_END_HOLE: // end level
			 this.mainCanvas.loadRewardImages(this.bonusAvailable);
			 this.hud.finishShot(this.bonusAvailable);
			 this.introTimer = 300;
			 this.outroTimer = 500;
			return;
		case STATE_LEVEL_UP:
			 this.mainCanvas.releaseRewardImages();
			return;
		case STATE_HIGH_SCORES:
			 this.mainCanvas.setScoresFromMenu(this.completed);
			return;
		case STATE_GAME_OVER:
			return;
		case STATE_ASK_CONTINUE:
			 this.mainCanvas.showContinuePrompt();
			return;
		default:
			break;
		}
	}
	
	// Display on-screen message with next mode transition.
	private final void showMessage(String message, int hintId, int next) 
	{
		this.message = message;
		this.messageNext = next;
		this.messageTime = 8000;
		// Marks the slot shown, so each hint appears once until the slots are reset.
		this.hintShown[hintId] = true;
		this.messageIndex = hintId;
	}
	
	private final void tickBonus(int elapsed) {
		if (this.bonusRound && this.bonusAvailable) {
			 // With a period of 280 ms, the bonus is ready for about half of each cycle.
			 this.bonusTimer -= elapsed;
		
			if (this.bonusTimer < 0) {
				 this.bonusTimer = 280;
			}
		}
	}
	
	public final boolean isBonusReady() {
		if (this.bonusAvailable && this.bonusTimer >= 140) {
			return true;
		}		
		return false;
	}
	
	public final int pickTurnMode() {
		// Courses with no move mode always aim next, in mode 6.
		if (this.course.hasMoveMode()) {
			return this.getHintMode();
		}
		return 6;
	}
	
	// Returns the next mode, or 23 when a hint message has to be shown first.
	public final int getHintMode() {
		// The base next mode is 8 (power) when the course is in move mode 2 or 3, and 6 otherwise.
		// The hint slot depends on move mode, shot index and the last hit.
		int value = this.course.isNotModeTwoOrThree() ? 6 : 8;
		int index = -1;
		String hintText = null;
		
		switch (this.course.moveMode) {
		case 1:
			if (this.shotIndex == 0) {
				index = 0;
				if (!this.hintShown[0]) {
					hintText = "Click to select shot direction";
				}
			} else if (this.shotIndex == 1) {
				index = 1;
				if (!this.hintShown[1]) {
					hintText = "Red arrow guides you by showing direction of last shot ";
				}
			}
			break;
		case 2:
			if (this.shotIndex == 0) {
				index = 0;
				if (!this.hintShown[0]) {
					hintText = "Press to select power";
				}
			} else if (this.fresh) {
				index = 2;
				if (!this.hintShown[2]) {
					hintText = "That\u2019s all you got?";
				}
			} else {
				index = 1;
				if (!this.hintShown[1]) {
					hintText = "The line on the power bar shows your previous selection";
				}
			}
			break;
		case 3:
			if (this.shotIndex == 0) {
				index = 0;
				if (!this.hintShown[0]) {
					hintText = "To hone in on target, use Crunk Power while ball is airborne ";
				}
			} else if (this.hitType == 7) {
				if (this.needsHint) {
					index = 1;
					if (!this.hintShown[1]) {
						hintText = "Watcha doin? Hold down button when ball is airborne";
					}
				} else if (this.fresh) {
					index = 2;
					if (!this.hintShown[2]) {
						hintText = "Crunk power helps, but you still gotta try!";
					}
				}
			}
			break;
		case 4:
			if (this.shotIndex == 0) {
				index = 0;
				if (!this.hintShown[0]) {
					hintText = "Smash the signs to fill up your Crunk cup";
				}
			} else if (this.bonusRound) {
				index = 2;
				if (!this.hintShown[2]) {
					hintText = "When you clear a level, you get a shot at the Crunk Cup";
				}
			} else if ((this.course.getEntityCount() - 1) > this.course.countActiveEntities()) {
				index = 1;
				if (!this.hintShown[1]) {
					hintText = "You can use the Crunk you have, or save it and get more after completing the level. You\u2019re choice!";
				}
			}
			break;
		default:
			break;
		}
		
		// A pending hint turns the result into 23, with the base mode stored in messageNext.
		if (hintText != null) {
			this.showMessage(hintText, index, value);
			return 23;
		}
		return value;
	}
	
	public final void consumeStroke() {
		this.strokes--;
		
		// Zero is the last usable stroke, so finishHole makes advanceTurn wait in mode 18.
		if (this.strokes == 0) {
			this.finishHole = true;
		}

		this.mainCanvas.flashStrokes();
	}
	
	public final void updateEnd(int elapsedTime) 
	{
		// Phases: an intro pause that confirmation skips, then a power drain, then a 500 ms outro
		// once power is empty. Last comes the level-up check or the next hole.
		if (this.introTimer > 0 && !this.mainCanvas.isConfirmed()) {
			this.introTimer -= elapsedTime;
		} else {
			this.introTimer = 0;
			
			if (this.outroTimer > 0) {
				if (this.hud.power > 0) {
					if (this.mainCanvas.isConfirmed()) {
						// Confirmation ticks the HUD by 1500 ms and shortens the outro to 200 ms.
						elapsedTime = 1500;
						 this.outroTimer = 200;
					}
		
					this.hud.tick(elapsedTime);    
				} else {
					this.outroTimer -= elapsedTime;
				}
			}
			else {
				this.hud.tick(1500);
				
				// A level-up shows praise first; otherwise the next hole loads at once.
				if (this.hud.advanceLevel()) {
					 this.mainCanvas.setPraise(this.hud.levelIndex);
					this.nextState = STATE_LEVEL_UP;
				} else {
					this.nextHole();
				}
				
				this.hud.clearPopup();
			}	
		}
	}
	
	public final static boolean isButtonHeld() {
		return buttonHeld;
	}

	public final static void setButtonHeld(boolean val) {
		 buttonHeld = val;
	}
	
	public final int[] getMenuItemIds() 
	{
		// CONTINUE leads the list only while isPlayingHole. For example, hole 5 gives [1, 0, 2, 3,
		// -1001, -1007] and hole 0 gives [0, 2, 3, -1001, -1007].
		int count = 4;
		boolean result;
		
		if (result = isPlayingHole())
		{
			count++;
		}
		count++;
		
		int ret[] = new int[count];
		int i = 0;
		
		if (result) {
			i++;
			ret[0] = 1;
		}
		
		ret[i++] = 0;
		ret[i++] = 2;
		ret[i++] = 3;
		ret[i++] = -1001;
		ret[i] = -1007;
		
		return ret;
	}	
	
	public final int[] getSubItems(int itemId) 
	{    	
		// The listed ids have no sub-items. Any other id gets one -1008 entry.
		int[] result = null;    
		switch (itemId)
		{
		case 3:
		case 0:
		case 1:
		case 2:
		case -1000:
			break;
		default: 
			result = new int[1];
			result[0] = -1008;
			break;
		}	 
		return result;
	}
	
	// give menu title
	public final String getTitle(int itemId) 
	{ 
		return "NOT IMPLEMENTED YET";
	}
	
	// give menu entry String label
	public final String getItemLabel(int value) 
	{  
		switch (value)
		{    		
		case -1007:
			return "QUIT";
		case -1001:
			return "OPTIONS";
		case 0:
			return "NEW GAME";
		case 1:
			return "CONTINUE";
		case 2:
			return "SCORES";
		case 3:
			return "WHAT'S NEW";
		// Any unknown id is labelled "back".
		default:
			return "back";
		}
	}
	
	public final int checkAction(int value)
	{    	
		return -1000;
	}
	
	public final int getItemCount() { return 0; }
	
	public final void onItemSelected(int itemId) 
	{    	
		switch (itemId) {
		case 0: // New Game
			break;
		case 1: // Continue Game
			// Continue keeps the hole and score loaded from the record; New Game resets both
			// below.
			this.continuing = true;
			break;
		case 2: // Scores
			 this.nextState = STATE_HIGH_SCORES;
			this.completed = true;
			return;
		case 3: // What's new
			 // Sends the request to the platform and returns to the front menu.
			 this.openUrl("http://wap.games.example/?game=golf");
			 this.nextState = STATE_NULL;
			return;
		default:
			return;
		}
		
		if (!this.continuing) {
			this.hole = 0;
			this.savedScore = 0;
		}
		
		// Both new and continued games start the intro and enter START_GAME.
		this.mainCanvas.startLevelIntro(true);
		this.nextState = STATE_START_GAME;
	}
	
	public final void refreshMenu() 
	{   
		 this.continuing = false;
		 // Resets the rank so no table row is highlighted.
		 this.scoreRank = 10;
		 this.mainCanvas.releasePopup();
		 this.mainCanvas.releaseHudImages();
		 this.mainCanvas.collectGarbage();
		 this.mainCanvas.loadOverlayImages();
	}

	public final boolean isPlayingHole() {
		// Hole 0 means nothing to continue, and 29 means the course is done.
		if (this.hole > 0 && this.hole < 29) {
			return true;
		}
		return false;
	}

	public final boolean isMusicBlocked() {
		if (this.currentState == STATE_PLAY_LEVEL) {
			return true;
		} 
		return false;
	}
	
	private final void openUrl(String s) {
		try {
			GolfMidlet.instance.platformRequest(s);
			// Waits a second after the platform request; both exceptions are ignored.
			Thread.sleep(1000L);
		} catch (ConnectionNotFoundException e) {
		} catch (InterruptedException e) {
		}
	}

	private final void saveRecords() {
		// Layout: 10 entries of a 4-byte big-endian score and a 1-byte shot count make 50 bytes,
		// then 4 bytes of current HUD score and 1 byte of hole, 55 in all.
		byte[] data = new byte[55]; // 10 scores and shots, current score, hole
		int i1 = 0;
		
		for (int i = 0; i < 10; i++) {
			int score = this.highScores[i];
			int shot = this.highShots[i];
			data[i1++] = (byte) (score >> 24);
			data[i1++] = (byte) (score >> 16);
			data[i1++] = (byte) (score >> 8);
			data[i1++] = (byte) (score);
			data[i1++] = (byte) (shot);
		}
		
		int current = this.hud.score;
		data[i1++] = (byte) (current >> 24); 
		data[i1++] = (byte) (current >> 16); 
		data[i1++] = (byte) (current >> 8); 
		data[i1++] = (byte) (current); 
		data[i1] = (byte) this.hole; 
		
		BaseCanvas.saveRecord("IxmeRiaGame", 1, data);
	}
	
	private final void loadRecords() {
		byte data[];
		
		if ((data = BaseCanvas.loadRecord("IxmeRiaGame", 1)) == null) {
			 this.hole = 0;
			this.savedScore = 0;
			 this.clearRecords();
			 return;
		}
		
		int i1 = 0;
		for (int i = 0; i < 10; i++) {
			 // Big-endian reassembly. The unmasked first byte carries the sign. Shots and hole
			 // come back as signed bytes (-128..127).
			 this.highScores[i] = data[i1 + 0] << 24 | (data[i1 + 1] & 0xff) << 16 | (data[i1 + 2] & 0xff) << 8 | data[i1 + 3] & 0xff;
			 this.highShots[i] = data[i1 + 4];
			i1 += 5;
		}
		
		 this.savedScore = data[i1 + 0] << 24 | (data[i1 + 1] & 0xff) << 16 | (data[i1 + 2] & 0xff) << 8 | data[i1 + 3] & 0xff;
		i1 += 4;
		
		 this.hole = data[i1];
	}
	
	public final void clearRecords() {
		this.scoreRank = 10;
		
		for (int i = 0; i < 10; i++) {
			 this.highScores[i] = 0;
			 this.highShots[i] = 0;
		}
	}
	
	// Inserts a score into the table; returns its rank or 10 if it does not enter.
	public final int addScore(int finalScore, int shots) {
		// Enters when higher than the last row, or equal to it with more shots. For example, with
		// rows 900, 800 and so on, 850 moves each lower row down one and stops at index 1,
		// returning rank 1.
		if (finalScore >= this.highScores[9] && ((finalScore != this.highScores[9]) || (shots > this.highShots[9]))) {
			int i;
			
			for (i = 8; i >= -1; i--) {
				if (i < 0 || finalScore < this.highScores[i] || ((finalScore == this.highScores[i]) && (shots <= this.highShots[i]))) {
					this.highScores[i + 1] = finalScore;
					this.highShots[i + 1] = shots;
					break;
				}
				
				this.highScores[i + 1] = this.highScores[i];
				this.highShots[i + 1] = this.highShots[i];
			}
			
			this.scoreRank = i + 1;
			return this.scoreRank;
		}
		this.scoreRank = 10;
		return 10;
	}
	
	public final boolean isRecordingActive() {
		return false;
	}
	
	// Loads level audio assets (music and SFX).
	public final void loadSounds() 
	{
		System.gc();
		// Only the music id is kept. The effect lookups discard their results, and updateBall and
		// refreshTargets look the ids up again by name.
		this.rideMusic = SoundManager.loadMidi("/ride");
		
		MathUtil.getResourceId("collide"); 
		MathUtil.getResourceId("glass"); 
		MathUtil.getResourceId("intro"); 
		MathUtil.getResourceId("super_win"); 
		MathUtil.getResourceId("win"); 
		MathUtil.getResourceId("window"); 
		MathUtil.getResourceId("bm_bling"); 
		MathUtil.getResourceId("bm_hit"); 
		MathUtil.getResourceId("comeon"); 
		MathUtil.getResourceId("missed"); 
		MathUtil.getResourceId("shoot"); 
		MathUtil.getResourceId("street"); 
		System.gc();
	}
	
	public final void stopSounds() {
		SoundManager.releasePlayer(this.rideMusic);  
		SoundManager.releasePlayer(GlobalState.menuMusic);
	}
	
	public final static int getEffectSound() {		
		return effectSound;
	}
	
	// Negative ids are ignored.
	public final static void setEffectSound(int idCode) {
		// A negative lookup result keeps the previously chosen sound.
		if (idCode >= 0) {
			 effectSound = idCode;  
		}
	}
	
	public final static void resetEffectSound() {
		 effectSound = -1; 
	}
}

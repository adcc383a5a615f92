/*
 * Tracks one player's shot and score. The meter oscillates an angle or strength between bounds,
 * and the shooter sprite is placed relative to the ball's projected screen position. The score and
 * power bars tween toward their new values for display. A shot usually runs setTarget, then
 * updateMeter each frame in mode 6 (wide aim), 7 (fine aim within ±10 of it) and 8 (strength),
 * then shoot, then updateShooter until the animation ends. After that, finishShot turns the
 * remaining power into points and tick advances both tweens. levelScores gives the score
 * thresholds that advanceLevel and levelForScore compare against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 {

    public boolean active;
    private FrameAnimation shooter;

    /**
     * Shot phase: 0 idle, 2 shooting and 3 from resetToIdle; 1000 hides the sprite and freezes its
     * draw position.
     */
    public int state;
    /**
     * Meter strength, kept by mode 8 between 819 and 16384.
     */
    public int strength;

    public int angle;
    /**
     * Passed to ball.launch; reset() restores it to 1105920.
     */
    public int swingSpeed = 0;
    /**
     * Snapshot of the angle and strength from before the last reset, taken in setTarget and
     * reset(true).
     */
    public int prevAngle = 0;
    public int prevPower = 0;

    public int score;
    /**
     * The score shown on screen; it trails score through scoreAnimator.
     */
    public int scoreDisplay;
    private int bonusPoints;
    private Tween scoreAnimator;
    /**
     * One-element scratch used to pass start and end values to both tweens; tickScore also reads
     * the interpolated score into it.
     */
    private int[] tempValue = new int[1];

    public int levelIndex;
    /**
     * Threshold to reach each level; advanceLevel stops at index 5, so 999999 is only read by
     * tickScore once the last level is reached.
     */
    public static final int[] levelScores = {
        2000, 7500, 20000, 40000, 65000, 999999
    };
    private int comboTimer;

    /**
     * Power on a 0 to 16384 scale, where 16384 is full; it drains over time and converts to points
     * in finishShot.
     */
    public int power;
    public int displayPower;
    private Tween powerAnimator;
    private int[] powerBuffer = new int[1];

    public boolean pendingRestart;

    private boolean doubleBonus;
    private int popupTimer;
    public String bonusText;
    public String popupText;

    /**
     * A ±10 window around the mode 6 angle that clamps the fine aim of mode 7.
     */
    public int minOffset;
    public int maxOffset;

    public boolean movingForward = true;

    private int baseX;
    private int baseY;
    private int[] positionBuffer = new int[2];

    private int targetX;
    private int targetY;

    private int drawX;
    private int drawY;

    /** Milliseconds left of the white flash and of the view's shake. */
    public int flashTime;
    public int shakeTime;

    public Player2() {
        this.shooter = new FrameAnimation("shoot", true);
        this.reset(true);
        resetShot();
        this.active = true;
        this.score = 0;
        this.scoreDisplay = 0;
        this.levelIndex = 0;
        this.comboTimer = 0;
        // Setting the elapsed time to the full duration makes the score tween start finished, so
        // nothing animates until the first change.
        this.scoreAnimator = new Tween(2500, Tween.LINEAR, 1, new int[]{this.score}, new int[]{this.scoreDisplay});
        this.scoreAnimator.setElapsed(2500);
        this.pendingRestart = false;
        // 0x4000 is 16384, a full power bar.
        this.power = 0x4000;
        this.displayPower = this.power;
        this.prevPower = 819;
        this.prevAngle = 0;
        this.powerAnimator = new Tween(2500, Tween.CONSTANT, 1, new int[]{this.power}, new int[]{this.power});
    }

    // Set target from ball position via view projection
    public final void setTarget(LevelController level) {
        Ball ball = level.ball;
        int[] pos3d = ball.getPosition();
        int[] screenPos = level.camera.project(pos3d[0], pos3d[1], pos3d[2]);
        // Offsets place the sprite relative to the projected ball. setDrawPosition subtracts
        // targetX and targetY again, so drawX = screenOffsetX - 74 and drawY = screenOffsetY - 58.
        this.baseX = screenPos[0] - 74;
        this.baseY = screenPos[1] - 85;
        this.targetX = screenPos[0];
        this.targetY = screenPos[1];
        this.active = true;
        this.prevAngle = this.angle;
        this.prevPower = this.strength;
        this.reset(false);
        // Each new target lifts power to at least 4096, a quarter of the bar.
        if (this.power < 4096) {
            this.power = 4096;
            this.displayPower = this.power;
        }
        this.popupText = null;
    }

    public final void setFlash(int time) {
        this.flashTime = time;
    }

    public final void setShake(int time) {
        this.shakeTime = time;
    }

    public final void resetStrength() {
        this.strength = 819;
        this.movingForward = true;
    }

    public final void reset(boolean saveState) {
        if (saveState) {
            this.prevAngle = this.angle;
            this.prevPower = this.strength;
        }
        this.resetStrength();
        this.swingSpeed = 1105920;
        this.angle = 0;
    }

    public final void resetShot() {
        this.randomSpeed();
        this.setState(0);
        this.updateSpriteOffsets(0);
    }

    public final void updateMeter(int angleMode, int deltaTime, boolean easyMode) {
        int direction = this.movingForward ? 1 : -1;
        // 20 << 16 is 1310720, the rate handed to addAngle in modes 6 and 7.
        int baseRate = 20 << 16;
        switch (angleMode) {
            case 7:
                // Example: a third of the base rate is 436906, and 436906 * 40 / 16777216 gives 1,
                // so the 40 ms floor moves the fine aim at least one step per call; with 16 ms the
                // result would truncate to 0.
                int adjustedDelta = Math.max(40, deltaTime);
                this.addAngle(direction * (baseRate / 3), adjustedDelta);
                if (this.angle < this.minOffset) {
                    this.angle = this.minOffset;
                    this.movingForward = !this.movingForward;
                    return;
                }
                if (this.angle > this.maxOffset) {
                    this.angle = this.maxOffset;
                    this.movingForward = !this.movingForward;
                    return;
                }
                return;

            case 8:
                int deltaPower = 0;
                // Acceleration shrinks as strength grows. At 819 it is 3072 + 32768 * 14746 /
                // 15565, about 34115, which gives 34115 * 40 >> 10 = 1332 per 40 ms. Near 15565 it
                // falls to 3072, which gives 120.
                int accel = 3072 + 32768 * (15565 - this.strength) / 15565;
                deltaPower = direction * (accel * Math.max(deltaTime, 40) >> 10);
                this.strength += deltaPower;
                if (this.strength < 819) {
                    this.strength = 819;
                    this.movingForward = !this.movingForward;
                    return;
                }
                if (this.strength > 16384) {
                    this.strength = 16384;
                    this.movingForward = !this.movingForward;
                    return;
                }
                return;

            case 6:
                // Example: (20 << 16) * 16 / 16777216 is 1.25, so a 16 ms frame moves the aim by 1
                // and a 40 ms frame by 3; negative steps truncate toward zero the same way.
                this.addAngle(20 * direction << 16, deltaTime);
                // Easy mode narrows the wide aim to ±25 instead of ±35; the direction flips at
                // each bound.
                if (this.angle < -(easyMode ? 25 : 35)) {
                    this.angle = -(easyMode ? 25 : 35);
                    this.movingForward = !this.movingForward;
                } else if (this.angle > (easyMode ? 25 : 35)) {
                    this.angle = easyMode ? 25 : 35;
                    this.movingForward = !this.movingForward;
                }
                this.maxOffset = this.angle + 10;
                this.minOffset = this.angle - 10;
                return;
        }
    }

    public final void addAngle(int deltaAngle, int deltaTime) {
        // The product is computed in int, so at the 20 << 16 rate it stays in range only for
        // deltaTime up to 1638 ms.
        this.angle += deltaAngle * deltaTime / 16777216;
    }

    public final void setState(int newState) {
        // Each state change replays the animation from the start, and the shooting state starts at
        // frame 1.
        this.shooter.restart();
        if (newState == 2) {
            this.shooter.setFrame(1);
        }
        this.updateSpriteOffsets(newState);
        this.state = newState;
    }

    private final void updateSpriteOffsets(int animTime) {
        if (animTime != 1000) {
            positionBuffer[0] = shooter.frameX + 25;
            positionBuffer[1] = shooter.frameY + shooter.clipHeight - 10;
        }
    }

    public final void shoot(Ball ball) {
        // Maps strength onto the same 819 to 16384 range, but quadratically. 819 stays 819 and
        // 16384 stays 16384, while the midpoint 8601 gives 819 + 7782 * 7782 / 15565 = 4709.
        int speed = 819 + (this.strength - 819) * (this.strength - 819) / 15565;
        ball.launch(this.angle, this.swingSpeed, speed);
        this.setState(2);
    }

    public final void setDrawPosition(int screenOffsetX, int screenOffsetY) {
        if (this.state != 1000) {
            // The fixed +27 on y together with setTarget's -85 gives the net -58 offset below the
            // projected ball.
            drawX = baseX + screenOffsetX - targetX + 0;
            drawY = baseY + screenOffsetY - targetY + 27;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.state != 1000) {
            this.shooter.paint(graphics, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final int randomSpeed() {
        // Gives a value from 12 to 19, since the remainder modulo 8 is 0 to 7.
        int randomVal = MathUtil.nextRandom(255);
        return 12 + randomVal % 8;
    }

    public final int getFixedStrength() {
        return 11247;
    }

    // Check and advance to next level if score threshold met
    public final boolean advanceLevel() {
        // levelIndex never passes 5, the last index of levelScores.
        if (levelIndex < 5 && score >= levelScores[levelIndex]) {
            levelIndex++;
            return true;
        }
        return false;
    }

    public final void finishShot(boolean hitBonus) {
        // Any running score tween is first jumped to its end, so scoreDisplay is current before
        // the new tween starts from it.
        this.finishScoreAnim();
        this.doubleBonus = hitBonus;
        // Power converts to at most 1000 points. Full 16384 gives 100 * 10 = 1000 and 8192 gives
        // 500. A bonus hit doubles the points after bonusText is built, so the text shows the
        // undoubled amount.
        this.bonusPoints = (this.power - 0) * 100 / 16384;
        this.bonusPoints *= 10;
        this.bonusText = "+" + String.valueOf(this.bonusPoints);
        if (this.doubleBonus) {
            this.bonusPoints *= 2;
            this.popupTimer = 200;
        } else {
            this.popupTimer = 0;
        }
        this.score += this.bonusPoints;
        this.tempValue[0] = this.scoreDisplay;
        this.scoreAnimator.setStart(this.tempValue);
        // The score tween runs 30 ms per point, capped at 1500 ms: 40 points take 1200 ms and 1000
        // points hit the cap.
        int animDuration = (this.score - this.scoreDisplay) * 30;
        if (animDuration > 1500) {
            animDuration = 1500;
        }
        this.tempValue[0] = this.score;
        this.scoreAnimator.startTween(animDuration, Tween.LINEAR, this.tempValue);
        // Power drains to 0 over the same duration that the score counts up.
        this.powerBuffer[0] = this.power;
        this.powerAnimator.setStart(this.powerBuffer);
        this.powerBuffer[0] = 0;
        this.powerAnimator.startTween(animDuration, Tween.LINEAR, this.powerBuffer);
        this.displayPower = this.power;
    }

    public final void tick(int deltaTime) {
        this.updateBonus(deltaTime, false);
    }

    public final void updateBonus(int deltaTime, boolean forceComplete) {
        this.tickScore(deltaTime);
        this.tickPower(deltaTime);
        if (this.doubleBonus) {
            if (forceComplete) {
                this.popupTimer = 0;
                return;
            }
            // The popup timer cycles from 200 down and reloads below zero; isBonusReady is true in
            // its upper half, which makes the double-bonus popup blink.
            this.popupTimer -= deltaTime;
            if (this.popupTimer < 0) {
                this.popupTimer = 200;
            }
        }
    }

    public final void clearPopup() {
        this.bonusText = null;
    }

    public final boolean isBonusReady() {
        return this.popupTimer >= 100;
    }

    /**
     * Counts thresholds met in order, up to 5 as in advanceLevel. For example, 8000 gives 2 and 0
     * gives 0.
     */
    public static final int levelForScore(int points) {
        int index = 0;
        for (int i = 0; i < levelScores.length - 1; i++) {
            if (points >= levelScores[i]) {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    public final void setPower(int p) {
        this.power = p;
        this.displayPower = p;
    }

    public final void decayPower(int deltaTime) {
        // Power drains 8192 per second, half the bar, so 100 ms removes 819; it stops at 0.
        this.power -= deltaTime * 8192 / 1000;
        if (this.power < 0) {
            this.power = 0;
        }
        this.displayPower = this.power;
    }

    public final void addPowerBonus(int percentMultiplier) {
        // The bonus is a percentage of the full bar, capped at full: 25 adds 4096.
        int newPower = this.power + 16384 * percentMultiplier / 100;
        if (newPower > 16384) {
            newPower = 16384;
        }
        
        this.tempValue[0] = this.power;
        this.powerAnimator.setStart(this.tempValue);
        this.tempValue[0] = newPower;
        this.powerAnimator.startTween(2500, Tween.LINEAR, this.tempValue);
        this.displayPower = newPower;
        this.popupText = "+" + String.valueOf(percentMultiplier);
    }

    public final void animateScore(int amount) {
        this.score += amount;
        this.tempValue[0] = this.scoreDisplay;
        this.scoreAnimator.setStart(this.tempValue);
        this.tempValue[0] = this.score;
        this.scoreAnimator.startTween(2500, Tween.LINEAR, this.tempValue);
    }

    public final void tickScore(int deltaTime) {
        if (!this.scoreAnimator.isFinished()) {
            this.scoreAnimator.advance(deltaTime);
            this.scoreAnimator.interpolate(this.tempValue);
            this.scoreDisplay = this.tempValue[0];
        } else {
            this.pendingRestart = false;
        }

        // Once the shown score reaches the current threshold, comboTimer counts down from 1000 and
        // reloads. isComboReady is true in the first 500 ms of each cycle.
        if (this.scoreDisplay >= levelScores[this.levelIndex]) {
            if (this.comboTimer <= 0) {
                this.comboTimer = 1000;
            } else {
                this.comboTimer -= deltaTime;
            }
        }
    }

    public final void tickPower(int deltaTime) {
        if (!this.powerAnimator.isFinished()) {
            this.powerAnimator.advance(deltaTime);
            this.powerAnimator.interpolate(this.powerBuffer);
            this.power = this.powerBuffer[0];
            // The "+N" power popup clears when the power tween reaches its end.
            if (this.powerAnimator.isFinished()) {
                this.popupText = null;
            }
        } else {
            this.pendingRestart = false;
        }
    }

    public final boolean finishPowerAnim() {
        if (!this.powerAnimator.isFinished()) {
            // Advancing by the longest duration used, 2500 ms, lands on the end value.
            // pendingRestart, which the score tween shares, keeps the animating checks true until
            // a later tick finds the tween finished.
            this.tickPower(2500);
            this.pendingRestart = true;
            return true;
        }
        return false;
    }

    public final boolean isPowerAnimating() {
        return !this.powerAnimator.isFinished() || this.pendingRestart;
    }

    public final void resetToIdle() {
        this.setState(3);
    }

    public final boolean isIdle() {
        return this.state == 0 || this.state == 1000;
    }

    public final void updateShooter(boolean triggered) {
        if (this.state == 2) {
            if (this.isShotDone()) {
                this.setState(0);
                return;
            }
            this.shooter.update();
        }
    }

    public final void setScore(int s) {
        this.score = s;
        this.scoreDisplay = this.score;
        // The level is recomputed from the score instead of kept, so a restored score lands on the
        // right threshold.
        this.levelIndex = levelForScore(this.score);
    }

    public final boolean isComboReady() {
        return this.comboTimer >= 500;
    }

    public final boolean isScoreAnimating() {
        return !this.scoreAnimator.isFinished() || this.pendingRestart;
    }

    public final boolean finishScoreAnim() {
        if (!this.scoreAnimator.isFinished()) {
            this.tickScore(2500);
            this.pendingRestart = true;
            return true;
        }
        return false;
    }

    public final boolean isShotFinished() {
        if (this.state == 1000) {
            return false;
        }
        // The shot counts as finished once the animation reaches frame 3; a hidden shooter never
        // does.
        return this.shooter.currentFrame >= 3;
    }

    private final boolean isShotDone() {
        if (this.state == 1000) {
            return true;
        }
        // Ends the shooting state when the animation reports state 3, or at once when the shooter
        // is hidden.
        return this.shooter.state == 3;
    }
}

/*
 * Hosts the game as a MIDlet. The constructor builds and initializes a GolfCanvas, shows it, and
 * starts a maximum-priority thread that runs the update loop in run. The lifecycle methods steer
 * that loop through the paused and destroyed flags. Once destroyed is set, the loop exits and
 * calls destroyApp itself. showError reports any failure that escapes a frame as a timed alert.
 */
package ixmeria;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Course;
import unnamed.GlobalState;
import unnamed.GolfCanvas;
import unnamed.MenuController;
import unnamed.SoftRenderer;
import unnamed.SoundManager;

public class GolfMidlet extends MIDlet implements Runnable {

    private MenuController game;
    private long lastFrameTime = 0;
    private boolean paused;
    private boolean destroyed = false;
    private static Display display;
    public static GolfMidlet instance;

    public GolfMidlet() {
        game = new GolfCanvas(this);
        game.init();
        // The loop thread starts only while no display is stored: on first construction, or after
        // destroyApp has cleared it.
        if (display == null) { 
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        display = Display.getDisplay(this);
        Display.getDisplay(this).setCurrent(game.canvas);
        paused = false;
        instance = this;
        
        // Allocates the renderer buffers and drops the shared course images, so the next Course
        // built reloads its backgrounds.
        releaseResources();
    }

    public static final void releaseResources() {
        SoftRenderer.allocateBuffers();
        Course.releaseCaches();
    }

    public final void startApp() {
        paused = false;
    }

    public final void pauseApp() {
        game.canvas.hideNotify();
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        destroyed = true;
        display = null;
        ((GolfCanvas) game).stopSounds();
        notifyDestroyed();
    }

    public final void run() {
        while (!destroyed) {
            try {
                // While paused, the loop polls every 500 ms and leaves lastFrameTime stale, so the
                // first frame after resuming yields instead of sleeping.
                if (paused) {
                    Thread.sleep(500);
                    continue;
                }

                // An effect sound of -1 means nothing is pending. Resetting it after playing
                // makes each effect play only once.
                if (GlobalState.musicEnabled && GolfCanvas.getEffectSound() != -1) {
                    SoundManager.playWithPriority(GolfCanvas.getEffectSound(), 1, 1);
                    GolfCanvas.resetEffectSound();
                }
                
                game.update();
                // A destroyApp that came during the update stays in force.
                destroyed |= game.isQuitRequested();
            } catch (Throwable e) {
                showError("update", e);
            }

            // Frames are paced to 50 ms: an update taking 20 ms is followed by a 30 ms sleep, and
            // an overrun only yields. lastFrameTime starts at 0, so the first frame never sleeps.
            long timeRemaining;
            if ((timeRemaining = 50 - (System.currentTimeMillis() - lastFrameTime)) > 0) {
                try {
                    Thread.sleep(timeRemaining);
                } catch (InterruptedException e) {
                }
                
            } else {
                Thread.yield();
            }
            
            lastFrameTime = System.currentTimeMillis();
        }
        destroyApp(true);
    }

    public static final void showError(String title, Throwable error) {
        Alert alert = new Alert(title, title + "  " + error.getClass() + " - " + error.getMessage(), null, AlertType.WARNING);
        alert.setTimeout(5000);
        // No display is stored before the constructor has run or after destroyApp.
        if (display != null) {
            display.setCurrent(alert);
        }
        // Holds the caller for 5.6 s, longer than the 5 s alert timeout, so an update failure
        // stalls the loop for that long.
        try {
            Thread.sleep(5600);
        } catch (InterruptedException e) {
        }
    }
}

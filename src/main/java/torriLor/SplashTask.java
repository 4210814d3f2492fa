/*
 * Shows a full-screen SplashCanvas, then after the given number of milliseconds makes the
 * RootScreen controller the current screen. show creates the timer and must be called for run ever
 * to fire.
 */
package torriLor;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class SplashTask extends TimerTask {
    private Timer timer;
    private Display display;
    private RootScreen controller;
    private SplashCanvas splashCanvas;

    public SplashTask(Display display, RootScreen controller) {
        this.display = display;
        this.controller = controller;
    }

    public final void show(boolean displayCopyright, int duration) {
        this.timer = new Timer();
        timer.schedule(this, duration);

        splashCanvas = new SplashCanvas(displayCopyright);
	splashCanvas.setFullScreenMode(true);
        display.setCurrent(splashCanvas);
    }

public final void run() {
        // Replaces the splash with the controller screen.
        display.setCurrent(this.controller);
        // This task fires only once, so cancelling it ends its schedule; cancelling the timer ends
        // its thread.
        cancel();
        timer.cancel();
    }
}

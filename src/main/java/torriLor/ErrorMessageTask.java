/*
 * Shows an error text full screen over whatever is currently displayed, then puts the earlier
 * screen back after a delay. Each constructor schedules this task on its own Timer and swaps the
 * screen at once; run restores the saved screen and cancels both the task and its timer.
 */
package torriLor;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.ui.TextBlock;

final class ErrorMessageTask extends TimerTask {
private Timer timer;
private Display display;
private Displayable previousScreen;
private TextBlock messageForm;

public ErrorMessageTask(Display display, String message, int duration) {
    showMessage(display, message, duration);
}

public ErrorMessageTask(Display display, String message) {
    // 3000 ms, used when no duration is given.
    final int defaultDuration = 3000; // default duration = 3 seconds
    showMessage(display, message, defaultDuration);
}

private void showMessage(Display display, String message, int duration) {
    this.timer = new Timer();
    timer.schedule(this, duration);

    this.display = display;
    messageForm = new TextBlock("Error", null, display, 0, 0, 1, 1, message);
    messageForm.setFullScreenMode(true);   
    // The current screen is saved before the error form replaces it, so that run has something to
    // return to.
    previousScreen = display.getCurrent();    
    display.setCurrent(messageForm);
}

public final void run() {
    display.setCurrent(previousScreen);
    cancel();
    // ends the timer's thread too
    timer.cancel();
}
}

/*
 * MIDlet entry point: the constructor loads settings, builds the RootScreen controller and shows a
 * splash for 2000 ms before the controller appears. The lifecycle callbacks do nothing; quit
 * performs the shutdown and hands the end back to the platform.
 */
package torriLor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    private static MainMIDlet instance;

    private Display display;
    private RootScreen controller;

    public MainMIDlet() {
        // load settings
        SettingsStore.getInstance();
        display = Display.getDisplay(this);

        controller = new RootScreen(display, this);

        SplashTask splashTask = new SplashTask(display, controller);
        splashTask.show(false, 2000 /* onscreen period */);

        // createSplash reads this static field, so it only works once a MIDlet has been
        // constructed.
        instance = this;
    }

    public static SplashTask createSplash() {
        return new SplashTask(instance.display, instance.controller);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Teardown order: stop the clock and the GPS tracking first, then release the
     * controller, then notify the platform.
     */
    public final boolean quit() {
        try {
            destroyApp(false);
            controller.infoPanel.stopClock();
            controller.gpsScreen.stopTracking();
            controller = null;
            notifyDestroyed();
            return true;
        } catch (MIDletStateChangeException e) {
        }
        // Both paths report true, including when destroyApp throws.
        return true;
    }
}

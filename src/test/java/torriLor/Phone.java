package torriLor;

import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * The phone the tests use: the real MIDlet, started once a JVM in MicroEmulator's headless host,
 * with one file system root in a temporary user.home.
 */
public final class Phone {
    public static File root;

    public static synchronized void start() throws Exception {
        // Later calls return at once: one MIDlet per JVM, sharing one root.
        if (root != null)
            return;
        File home = Files.createTempDirectory("phone").toFile();
        // The tests see this folder as /root1/.
        root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        // Must be set before the host starts so MicroEmulator uses the temporary home.
        System.setProperty("user.home", home.getPath());
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "torriLor.MainMIDlet"}));
        // Daemon, so the JVM can exit with the host still running.
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", () -> screen() != null && screen().getController() != null, 10000);
    }

    static RootScreen screen() {
        return (RootScreen) MainScreen.getInstance();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(screen().getController()).getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    /** Hands each key or game action to the running screen, as its key handling does. */
    static void press(int... actions) {
        for (int action : actions)
            screen().handleAction(action);
    }

    /** Presses the command with this label on the screen in front (a text box's OK). */
    static void command(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            // Every command with a matching label is pressed, not just the first.
            if (command.getLabel().equals(label))
                access().commandAction(command, current());
        }
    }

    /** Paints the screen in front as the phone does; the strings drawn go to text, the pixels return. */
    static int[] paint(StringBuffer text) {
        return paint(text, screen().getWidth());
    }

    /** The same, with the painting clipped to a strip this wide at the left. */
    static int[] paint(StringBuffer text, int clipWidth) {
        int width = screen().getWidth(), height = screen().getHeight();
        J2SEMutableImage image = new J2SEMutableImage(width, height);
        BufferedImage pixels = (BufferedImage) image.getImage();
        Graphics2D g = pixels.createGraphics();
        g.setClip(0, 0, clipWidth, height);
        access().paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        });
        // ARGB pixels in row-major order; pixel (x, y) is at y × width + x.
        return pixels.getRGB(0, 0, width, height, null, 0, width);
    }

    static String shown() {
        StringBuffer text = new StringBuffer();
        paint(text);
        return text.toString();
    }

    /** An NMEA sentence: the body between '$' and '*', then its checksum. */
    public static String sentence(String body) {
        // XOR of every body character, written as two uppercase hex digits. For example, body "A"
        // gives "$A*41".
        int checksum = 0;
        for (char c : body.toCharArray())
            checksum ^= c;
        return String.format("$%s*%02X", body, checksum);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms. The condition is checked at least once before failing at the
        // deadline.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
    }
}

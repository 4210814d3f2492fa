/*
 * Drives the real MIDlet through each user job in name order, on one shared phone. Every job
 * starts on the screen the previous job left in front, and some rely on settings or files it
 * saved. Before the first job, a subprocess GPS receiver starts on BlueCove's emulator stack with
 * a generated six-fix track, and the phone's time zone is set so the clock reads 21:05. Helpers
 * press keys on the screen, then read back the text and pixels that a paint produces.
 */
package torriLor;

import static org.junit.Assert.*;
import static torriLor.Phone.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.ui.FileBrowser;
import gps.GpsFix;
import gps.GpsTracker;

/**
 * The program's jobs, in the order a user meets them, on one running phone with the GPS receiver
 * stand-in from stubs/ sending the test's own track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    /**
     * The soft keys are pressed as the key codes of 1 and 3.
     */
    static final int FIRE = Canvas.FIRE, LEFT_SOFT = Canvas.KEY_NUM1, RIGHT_SOFT = Canvas.KEY_NUM3;
    /**
     * ARGB colours as returned by the paint helper: the map image, the track line and the waypoint
     * marks.
     */
    static final int MAP_BLUE = 0xFF3366CC, TRACK_RED = 0xFFFF5555, WAYPOINT_GREEN = 0xFF00FF00;

    static Process receiver;
    /**
     * The log folder chosen in job06. It also holds the map files of job12.
     */
    static File tracks;

    @BeforeClass
    public static void startReceiverAndPhone() throws Exception {
        // The phone's local time starts at 21:05, so the hour of day and padded minutes show.
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset is in minutes, wrapped into 0..1439. For example, at 10:00 UTC (600) it is
        // 1265 - 600 = 665, giving GMT+11:05. At 23:00 UTC (1380), -115 wraps to 1325.
        int offset = ((21 * 60 + 5 - utcMinutes) % 1440 + 1440) % 1440;
        // Beyond twelve hours ahead it is used as behind: 1325 becomes -115, giving GMT-01:55.
        if (offset > 720)
            offset -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));

        List<String> track = new ArrayList<String>();
        // There are six fixes one second apart. Each steps latitude 0.004 and longitude 0.006
        // minutes and climbs 2 m, from 500 to 510. All share 20.4 knots (37.78 km/h) and course
        // 45.0.
        for (int i = 0; i < 6; i++) {
            String position = String.format("4807.%03d,N,01131.%03d,E", 4 * i, 6 * i);
            track.add(sentence("GPRMC,1030" + (10 + i) + ",A," + position + ",020.4,045.0,121226,,"));
            track.add(sentence("GPGGA,1030" + (10 + i) + "," + position + ",1,08,0.9," + (500 + 2 * i) + ".0,M,46.9,M,,"));
        }
        File trackFile = File.createTempFile("track", ".nmea");
        Files.write(trackFile.toPath(), track);

        int port;
        // The socket is closed at once; it only finds a free port for the emulator's RMI registry.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The receiver's classpath is the two BlueCove jars this test already loads.
        String bluecove = jar(javax.bluetooth.LocalDevice.class) + File.pathSeparator
                + jar(Class.forName("com.intel.bluetooth.EmulatorHelper"));
        // The java launcher runs the receiver straight from its source file, with the emulator
        // stack and a registry on the chosen port.
        receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", bluecove, "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "stubs/gps-receiver/GpsReceiver.java",
                trackFile.getPath()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        // Blocks until the receiver prints its ready line, so the phone never searches before it
        // exists.
        while (!output.readLine().startsWith("GPS receiver"))
            ;
        // These properties are set before Phone.start, so the MIDlet's Bluetooth joins the
        // receiver's registry.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(port));

        Phone.start();
        tracks = new File(root, "tracks");
        tracks.mkdir();
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.destroy();
    }

    static String jar(Class<?> type) throws Exception {
        // Gives the jar or class folder a class was loaded from.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** Opens the entry at this index of the list in front (the menu, Config's fields). */
    static void open(int entry) {
        // Focus is first moved to the top, so the count of DOWN presses is the entry's index.
        press(UP, UP, UP);
        for (int i = 0; i < entry; i++)
            press(DOWN);
        press(FIRE);
    }

    /** The value shown beside a Config field's label. */
    static String field(String label) {
        List<String> lines = Arrays.asList(shown().split("\n"));
        // Strings are captured in drawing order, and a field's value is drawn just before its
        // label.
        return lines.get(lines.indexOf(label) - 1);
    }

    static void edit(int index, String value) throws Exception {
        // Config field indexes here: 0 is the GPS receiver, 1 the Folder, 2 Log Time and 3 Map
        // Time.
        open(index);
        waitFor("the text box", () -> current() instanceof TextBox, 2000);
        ((TextBox) current()).setString(value);
        command("OK");
        waitFor("the Config screen", () -> current() == screen(), 2000);
    }

    static boolean painted(int colour) {
        // True if any pixel of a fresh paint has exactly this ARGB value.
        return Arrays.stream(paint(new StringBuffer())).anyMatch(pixel -> pixel == colour);
    }

    static String line(String prefix) {
        for (String line : shown().split("\n"))
            if (line.startsWith(prefix))
                return line;
        // Returns null when no drawn string has the prefix.
        return null;
    }

    static File[] logs() {
        File[] logs = tracks.listFiles((dir, name) -> name.endsWith(".log"));
        // Oldest first, so logs()[1] is the file that '7' starts in job09.
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified));
        return logs;
    }

    /** The timer threads alive now. */
    static long timers() {
        // java.util.Timer threads are named Timer-N by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static FileBrowser fileList() {
        return ((FileSelector) screen().getActiveChild()).getFileList();
    }

    static void choose(String name) {
        // Only DOWN is pressed, so the name must lie below the selection and within ten steps.
        for (int i = 0; i < 10 && !fileList().getSelectedName().equals(name); i++)
            press(DOWN);
        assertEquals(name, fileList().getSelectedName());
    }

    @Test
    public void job01StartShowsSplashThenMenuWithTickingClock() throws Exception {
        waitFor("the splash", () -> current() instanceof SplashCanvas, 1000);
        waitFor("the menu", () -> current() == screen(), 3000);
        String shown = shown();
        for (String text : new String[] {"torriLor", "Config", "GPS", "Map", "About", "Exit"})
            assertTrue(shown, shown.contains(text + "\n"));
        // The set time zone makes the clock read 21:05, or 21:06 if a minute has passed.
        String time = line("21:0");
        assertTrue(shown, time.matches("21:0[56]:\\d\\d"));
        waitFor("the clock to tick", () -> !time.equals(line("21:0")), 1500);
    }

    @Test
    public void job02AboutShowsSplashForFiveSeconds() throws Exception {
        // Menu indexes are 0 Config, 1 GPS, 2 Map, 3 About and 4 Exit.
        open(3);
        waitFor("the splash", () -> current() instanceof SplashCanvas, 1000);
        // The splash is still up about 3.5 to 4.5 s after opening, then must give way within 3 s
        // more.
        Thread.sleep(3500);
        assertTrue(current() instanceof SplashCanvas);
        waitFor("the menu", () -> current() == screen(), 3000);
    }

    @Test
    public void job03HashShowsHelpAndBlocksSoftKeys() throws Exception {
        open(0);
        // The pixel array is row-major, so width × 40 is the first pixel of row 40.
        int below = screen().getWidth() * 40; // below the info bar and its clock
        int[] plain = paint(new StringBuffer());
        // While help is shown, the right soft key does not leave Config.
        press(Canvas.KEY_POUND, RIGHT_SOFT);
        assertTrue(shown().startsWith("Config"));
        int[] help = paint(new StringBuffer());
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, below, plain.length),
                Arrays.copyOfRange(help, below, help.length)));
        press(Canvas.KEY_POUND, RIGHT_SOFT);
        assertTrue(shown().startsWith("torriLor"));
    }

    @Test
    public void job04ConfigSavesTimesAndZeroRestoresDefaults() throws Exception {
        open(0);
        assertEquals("10", field("Log Time"));
        assertEquals("60", field("Map Time"));
        edit(2, "7");
        edit(3, "8");
        press(RIGHT_SOFT);
        // A value set on the store outside Config does not replace the saved "7".
        SettingsStore.getInstance().setLogTime("lost");
        assertEquals("7", SettingsStore.getInstance().getLogTime());
        assertEquals("8", SettingsStore.getInstance().getMapTime());

        open(0);
        // '0' restores the defaults on screen and, as the Map Time check shows, in the store at
        // once.
        press(Canvas.KEY_NUM0);
        assertEquals("10", field("Log Time"));
        assertEquals("60", SettingsStore.getInstance().getMapTime());
        // Every sentence logged and a map point each second for the jobs after this one.
        edit(2, "1");
        edit(3, "1");
        press(RIGHT_SOFT);
    }

    @Test
    public void job04bGpsStartWithoutReceiverSaysConfigureGps() throws Exception {
        open(1);
        // The thread count taken now is compared after the message, to show that its timer thread
        // ends.
        long timers = timers();
        press(FIRE);
        waitFor("the message", () -> current() != screen(), 1000);
        assertTrue(shown().contains("Configure GPS"));
        waitFor("the GPS screen", () -> current() == screen(), 3000);
        waitFor("the message timer to end", () -> timers() == timers, 1000);
        assertTrue(shown().contains("Start\n"));
        press(RIGHT_SOFT);
    }

    @Test
    public void job05BluetoothSearchSetsTheReceiver() throws Exception {
        open(0);
        // Config's first field opens the Bluetooth search screen.
        open(0);
        assertTrue(shown().startsWith("Search GPS"));
        press(LEFT_SOFT);
        waitFor("the receiver in the list", () -> shown().contains("EmuDevice"), 30000);
        press(LEFT_SOFT, LEFT_SOFT); // the first press ends the search, the second searches again
        waitFor("the receiver in the new list", () -> shown().contains("EmuDevice"), 30000);
        Thread.sleep(500);
        // Splitting on the name gives two parts, so the name appears once: the second search does
        // not list the receiver twice.
        assertEquals(shown(), 2, shown().split("EmuDevice").length);
        // Choosing the listed device returns to Config with its name filled in.
        press(FIRE);
        waitFor("the Config screen", () -> shown().startsWith("Config"), 10000);
        assertTrue(field("GPS").startsWith("EmuDevice"));
        press(RIGHT_SOFT);
        assertTrue(SettingsStore.getInstance().getGpsName().startsWith("EmuDevice"));
        assertTrue(SettingsStore.getInstance().getGpsUrl().startsWith("btspp://"));
    }

    @Test
    public void job06FolderPickerSetsTheLogFolder() throws Exception {
        open(0);
        open(1);
        // At the top level only roots are listed, with no ".." entry.
        assertTrue(shown().contains("root1/\n"));
        assertFalse(shown().contains("..\n"));
        press(FIRE);
        assertTrue(shown().contains("..\ntracks/\n"));
        choose("tracks/");
        // The left soft key takes the folder that is selected, not the one being shown.
        press(LEFT_SOFT);
        assertEquals("/root1/tracks/", field("Folder"));
        press(RIGHT_SOFT);
        assertEquals("/root1/tracks/", SettingsStore.getInstance().getFolder());
    }

    @Test
    public void job07GpsStartShowsTheReceiversFixesAndStops() throws Exception {
        open(1);
        press(FIRE);
        assertTrue(shown().contains("Stop\n"));
        // 20.4 knots × 1.852 = 37.78 km/h, as sent in every RMC.
        waitFor("a fix", () -> shown().contains("Vel:37.78 km/h\nDir:45.0 \u00BA"), 10000);
        String latitude = line("lat:48\u00BA7'");
        // Successive track positions differ in latitude, so a changed line means a later fix.
        waitFor("the next fix", () -> !latitude.equals(line("lat:")), 3000);
        assertTrue(line("Alt:").matches("Alt:5\\d\\d\\.0 mt"));
        press(FIRE);
        assertTrue(shown().contains("Start\n"));
        String time = line("21:0");
        // The clock keeps ticking after Stop.
        waitFor("the clock after Stop", () -> !time.equals(line("21:0")), 1500);
    }

    @Test
    public void job08StatisticsAddUpAndZeroRestarts() throws Exception {
        // FIRE starts the GPS again, RIGHT turns to the statistics page, and '0' resets its
        // totals.
        press(FIRE, RIGHT, Canvas.KEY_NUM0);
        assertTrue(shown().contains("Dist:0.0 km\nU-alt:0.0 mt\n"));
        // Distance and climb grow again because each track fix moves and rises 2 m.
        waitFor("the totals to grow again", () -> !line("Dist:").equals("Dist:0.0 km")
                && !line("U-alt:").equals("U-alt:0.0 mt"), 5000); // the track climbs
        // Every fix carries the same speed, so the average equals it.
        assertTrue(shown().contains("A-vel:37.78 km/h\n"));
        press(LEFT);
        assertTrue(shown().contains("Vel:"));
    }

    @Test
    public void job09LoggingWritesTheSentencesAndSevenStartsANewFile() throws Exception {
        press(LEFT_SOFT);
        assertTrue(shown().contains("StopLog\n"));
        // The length check waits until the file holds several sentences, not just its creation.
        waitFor("a log", () -> logs().length == 1 && logs()[0].length() > 200, 5000);
        Calendar now = Calendar.getInstance();
        // The month and day are not zero-padded, and the hour is 21 from the set time zone.
        assertTrue(logs()[0].getName(), logs()[0].getName().startsWith("gps_" + now.get(Calendar.YEAR) + "_"
                + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.DATE) + "_21_"));
        for (String logged : Files.readAllLines(logs()[0].toPath()))
            assertEquals(sentence(logged.substring(1, logged.length() - 3)), logged);

        Thread.sleep(1000);
        // '7' closes the current log and starts another in the same folder.
        press(Canvas.KEY_NUM7);
        waitFor("a second log", () -> logs().length == 2 && logs()[1].length() > 0, 5000);
    }

    @Test
    public void job10StarWritesANamedWaypoint() throws Exception {
        press(Canvas.KEY_STAR);
        waitFor("the waypoint box", () -> current() instanceof TextBox, 2000);
        ((TextBox) current()).setString("Campr");
        command("OK");
        waitFor("the GPS screen", () -> current() == screen(), 2000);
        String waypoint = null;
        // The waypoint goes into the newer log; if several are there, the last one counts.
        for (String logged : Files.readAllLines(logs()[1].toPath()))
            if (logged.startsWith("$GPWPL"))
                waypoint = logged;
        // Latitude keeps four minute decimals; longitude drops the leading zero of 01131.
        assertTrue(waypoint, waypoint.matches("\\$GPWPL,480\\d\\.\\d{4},N,1131\\.\\d{4},E,Campr\\*[0-9A-F]{2}"));
        assertEquals(sentence(waypoint.substring(1, waypoint.length() - 3)), waypoint);
    }

    @Test
    public void job11MapDrawsTrackWaypointsAndClears() throws Exception {
        // Leaving the GPS screen keeps the tracker running, so the map gets live points.
        press(RIGHT_SOFT);
        open(2);
        waitFor("the track", () -> painted(TRACK_RED), 5000);
        assertTrue(painted(WAYPOINT_GREEN));
        // '*' followed by '6' is the combination that hides waypoints.
        access().keyPressed(Canvas.KEY_STAR);
        access().keyPressed(Canvas.KEY_NUM6);
        waitFor("the waypoints hidden", () -> !painted(WAYPOINT_GREEN), 2000);
        access().keyPressed(Canvas.KEY_NUM5); // a plain key ends the '*' combination
        // Key state 2000 marks a plain key, so the combination is over before FIRE.
        waitFor("the plain key", () -> screen().getKeyState() == 2000, 2000);
        press(FIRE);
        assertTrue(painted(TRACK_RED));
        assertTrue(painted(0xFF202020)); // the heading arrow

        // With Map Time at a minute, '0' clears the track and the moving receiver adds no line soon.
        press(RIGHT_SOFT);
        open(0);
        edit(3, "60");
        press(RIGHT_SOFT);
        open(2);
        press(Canvas.KEY_NUM0);
        // With points only once a minute, 3 s passes with no new line.
        Thread.sleep(3000);
        assertFalse(painted(TRACK_RED));
    }

    @Test
    public void job12LoadMapShowsTheImageOrSaysWhy() throws Exception {
        // A plain blue image makes any visible part of the map detectable by colour.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                image.setRGB(x, y, MAP_BLUE);
        ImageIO.write(image, "png", new File(tracks, "area.png"));
        Files.write(new File(tracks, "area.egt").toPath(),
                "torriLor-0.3 area.png\n48.1200 N,11.5150 E,48.1100 N,11.5300 E\n".getBytes(StandardCharsets.US_ASCII));
        // A wrong first word in the header must be refused.
        Files.write(new File(tracks, "bad.egt").toPath(), "notAMap area.png\n".getBytes(StandardCharsets.US_ASCII));

        press(LEFT_SOFT);
        assertTrue(shown().startsWith("FileSelector"));
        // The selector filters to .egt, so the image itself is not listed.
        assertFalse(shown().contains("area.png"));
        choose("bad.egt");
        press(LEFT_SOFT);
        waitFor("the message", () -> shown().contains("Not torriLor format"), 1000);
        waitFor("the file list", () -> current() == screen(), 4000);
        // choose only moves down, so the selection first goes back to the top.
        press(UP, UP, UP, UP);
        choose("area.egt");
        press(LEFT_SOFT);
        assertTrue(shown().startsWith("MapScreen"));
        assertTrue(painted(MAP_BLUE));

        // zoomed in as far as it goes at the bottom right corner
        press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        for (int i = 0; i < 9; i++)
            press(Canvas.KEY_NUM7);
        assertTrue(painted(MAP_BLUE));
    }

    @Test
    public void job13ExitStopsTheGpsAndEndsTheMidlet() throws Exception {
        press(RIGHT_SOFT);
        // The tracker is a single shared instance, the same one the screens drove.
        GpsTracker gps = GpsTracker.getInstance();
        GpsFix fix = gps.getFix();
        // A fresh fix shows the GPS is still running just before Exit.
        waitFor("a new fix", () -> gps.getFix() != fix, 5000);
        press(RIGHT_SOFT);
        // The MIDlet context disappears once the MIDlet has ended.
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(screen().getController()) == null, 2000);
        GpsFix last = gps.getFix();
        Thread.sleep(1500);
        // No fix arrives 1.5 s after exit, so Exit also stopped the tracker.
        assertSame(last, gps.getFix());
    }
}

/*
 * Feeds GpsTracker a scripted NMEA stream over a local socket. It then checks the fixes it builds,
 * the distance, ascent and descent totals, the sentences and waypoint it logs, and that it
 * reconnects. The test plays the receiver: it opens a server socket that the tracker dials, writes
 * checksummed sentences, and polls until the last fix arrives.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static torriLor.Phone.sentence;
import static torriLor.Phone.waitFor;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import torriLor.Phone;

public class GpsTrackerTest {
    static String rmc(String latitude, String longitude) {
        // Speed 020.4 and course 045.0 fill the RMC speed and course fields.
        return sentence("GPRMC,103000,A," + latitude + ",N," + longitude + ",E,020.4,045.0,121226,,");
    }

    static String gga(String latitude, String satellites, int altitude) {
        // The satellites argument fills the satellite-count field; "0" yields no fix.
        return sentence("GPGGA,103000," + latitude + ",N,01131.000,E,1," + satellites + ",0.9," + altitude + ".0,M,46.9,M,,");
    }

    static GpsFix fix(String latitude, double altitude) {
        Coordinate lat = new Coordinate(), lon = new Coordinate();
        lat.setNmea(latitude, 'N');
        lon.setNmea("01131.000", 'E');
        return new GpsFix(lat, lon, altitude);
    }

    @Test
    public void sentencesMakeFixesTotalsAndTheLog() throws Exception {
        Phone.start();
        // With Log Time 2 every other RMC is logged, and the GGA after each unlogged RMC, which
        // completes a fix.
        String[][] pairs = {
            {rmc("4807.000", "01131.000"), gga("4807.000", "08", 500)},
            {rmc("4807.000", "01131.000"), gga("4807.000", "08", 500)}, // first fix
            {rmc("4807.0003", "01131.000"), gga("4807.0003", "08", 500)},
            {rmc("4807.0003", "01131.000"), gga("4807.0003", "08", 500)}, // a move under 1 m
            {rmc("4807.125", "01131.000"), gga("4807.125", "08", 530)},
            {sentence("GPRMC,103000,A,4807.000,N,01132.000,E,,,121226,,"), // standing still: no speed or course
                gga("4807.000", "0", 900)}, // no satellites: no fix
            {rmc("4807.125", "01131.000"), gga("4807.125", "08", 530)},
            {rmc("4807.125", "01131.000"), gga("4807.125", "08", 530)}, // 30 m up
            {rmc("4807.25", "01131.000"), gga("4807.25", "08", 525)},
            {rmc("4807.25", "01131.000"), gga("4807.25", "08", 525)}}; // 5 m down
        List<String> logged = new ArrayList<String>();
        // The throwaway first sentence absorbs the lost '$', so every scripted pair reaches the
        // tracker whole.
        StringBuffer feed = new StringBuffer(sentence("GPTXT,first line read, its '$' lost") + "\r\n");
        for (int i = 0; i < pairs.length; i++) {
            feed.append(pairs[i][0]).append("\r\n").append(pairs[i][1]).append("\r\n");
            // With Log Time 2, even rows log their RMC and odd rows their GGA. Row 5's GGA is
            // logged even though it makes no fix.
            logged.add(pairs[i][i % 2]);
        }

        // Port 0 lets the system pick a free port.
        try (ServerSocket receiver = new ServerSocket(0)) {
            GpsTracker gps = new GpsTracker();
            // The arguments are the receiver URL, the log folder and a Log Time of 2.
            gps.start("socket://localhost:" + receiver.getLocalPort(), "/root1/", 2);
            gps.resume();
            // Without the 5 s timeout, a tracker that never connects would hang accept forever.
            receiver.setSoTimeout(5000);
            Socket connection = receiver.accept();
            connection.getOutputStream().write(feed.toString().getBytes(StandardCharsets.US_ASCII));
            // Altitude 525 appears only in the last fix, so reaching it means every earlier pair
            // has been handled.
            waitFor("the last fix", () -> gps.getFix().getAltitude() == 525, 5000);

            GpsFix moved = fix("4807.0003", 500), up = fix("4807.125", 530), down = fix("4807.25", 525);
            // The sub-metre step from the first fix adds nothing to the distance. Yet the next
            // step is measured from the moved position, so the expected total is moved→up plus
            // up→down.
            assertEquals(moved.distanceTo(up) + up.distanceTo(down), gps.getDistance(), 1e-12);
            // Ascent is 500 to 530 m and descent is 530 to 525 m; the altitude 900 in the
            // satellite-less GGA counts for neither.
            assertEquals("climb", 30, gps.getAscent(), 0);
            assertEquals("descent", 5, gps.getDescent(), 0);

            gps.sendWaypoint("Campr");
            // The waypoint uses the last fix. Its longitude is written as 1131.0, without the
            // leading zero the input carried.
            logged.add("$GPWPL,4807.25,N,1131.0,E,Campr*08");
            // The tracker names its log gps_…, and it is the only such file in the phone's root.
            File log = Phone.root.listFiles((dir, name) -> name.startsWith("gps_"))[0];
            assertEquals(logged, Files.readAllLines(log.toPath()));

            // A receiver that hangs up is connected to again.
            connection.close();
            // This accept succeeds within its 5 s timeout only if the tracker dials again after
            // the hang-up.
            receiver.accept().close();
        }
    }
}

/*
 * Reads NMEA sentences from a stream connection on a background thread, builds a GpsFix from each
 * logged GPRMC/GPGGA pair and keeps running trip totals of distance, ascent, descent and speed.
 * start() records the connection URL, log folder and log rate, then launches the thread. stop()
 * clears the thread reference so the loop ends, and closes the connection. resume() opens a log
 * file if needed and switches writeLine() on, while pause() switches it off. The getters read
 * fields the thread writes without locking, and the last tracker built is held in a static for
 * getInstance().
 */
package gps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

public final class GpsTracker implements Runnable {

    /**
     * Set by each constructor call; getInstance() returns null until a tracker has been built.
     */
    private static GpsTracker m_gps = null;
    private FileConnection m_logFile;
    private OutputStream m_outputFile;
    private PrintStream m_printer;
    /**
     * Counts GPRMC sentences. GPRMC and GPGGA both test it against m_logEvery to decide whether to
     * log, but only GPRMC advances it.
     */
    private int m_sentenceCount = 0;
    private int m_logEvery = 3;
    /**
     * Zero means paused; writeLine() writes only when this is 2.
     */
    private int m_mode = 0;
    private GpsFix m_fix;
    private int m_now;
    /**
     * Both m_now and m_startTime are seconds since local midnight, set through updateTime().
     */
    private int m_startTime;
    private double m_distance;
    private double m_descent;
    private double m_ascent;
    private double m_sumSpeed;
    /**
     * -1 means timing has not started, and the first complete fix calls reset(), which makes it 0.
     * After that it counts the nonzero speeds summed in m_sumSpeed.
     */
    private int m_count = -1;
    private double m_course;
    /**
     * Last GPRMC speed in meters per hour.
     */
    private double m_spd;
    private StreamConnection m_conn;
    private InputStreamReader m_isr;
    /**
     * The loop runs only while this holds the running thread, so stop() ends it by setting it to
     * null.
     */
    private Thread m_gpsThread = null;
    private String m_url;
    private String m_logPath;

    public static GpsTracker getInstance() {
        return m_gps;
    }

    public GpsTracker() {
        m_fix = new GpsFix(new Coordinate(0, 'N'), new Coordinate(0, 'W'), 0.0);
        m_course = 0.0;
        m_gps = this;
    }

    /**
     * Opens the stream read-only. run() calls it whenever m_IsGpsConnected() is false, including
     * after an IOException has closed the last connection.
     */
    synchronized private void m_OpenGpsConnection() throws IOException {
        m_conn = (StreamConnection) Connector.open(m_url, Connector.READ);
        m_isr = new InputStreamReader(m_conn.openInputStream());
    }

    /**
     * Close errors are ignored and both fields are nulled regardless, so the next pass of run()
     * reopens from scratch. It is synchronized with the open and test methods because stop() calls
     * it from another thread.
     */
    synchronized private void m_CloseGpsConnection() {
        try {
            if (m_isr != null)
                m_isr.close();
            if (m_conn != null)
                m_conn.close();
        } catch (IOException ioe) {
        }
        m_isr = null;
        m_conn = null;
    }

    synchronized private boolean m_IsGpsConnected() {
        if (m_conn != null && m_isr != null)
            return true;
        else
            return false;
    }

    public final void run() {
        String longt = "0";
        String lat = "0";
        String longDir = "W";
        String latDir = "N";
        String alt = "0";
        GpsFix last = new GpsFix(new Coordinate(0, 'N'),
                new Coordinate(0, 'W'), 0.0);
        boolean hasRecommendedMinimum = false;
        boolean hasFixData = false;
        Vector m_sentences = new Vector();
        int curSentence = 0;

        while (Thread.currentThread() == m_gpsThread) {
            String sentence;
            int nextChar;

            try {
                sentence = "";

                // if we're not working from a file, get the sentence data
                if (m_sentences.size() == 0) {
                    if (!m_IsGpsConnected())
                        m_OpenGpsConnection();

                    // Reads up to the carriage return; the LF of the previous line stays at the
                    // start of the buffer. A stream that ends is a lost connection.
                    while ((nextChar = m_isr.read()) != 0x0D) {
                        if (nextChar == -1)
                            throw new IOException("end of stream");
                        sentence += (char) nextChar;
                    }

                    // Strips the leading LF. An empty sentence throws
                    // StringIndexOutOfBoundsException, which the outer catch swallows.
                    sentence = sentence.substring(1);
                } else {
                    // get next sentence, if any
                    if (curSentence < m_sentences.size()) {
                        sentence = (String) m_sentences.elementAt(curSentence);
                        curSentence++;
                    }
                    // wait a bit before the next sentence
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                SentenceTokenizer stz = new SentenceTokenizer(sentence);
                String token = stz.nextToken(",");
                // Both flags are raised only on sentences that pass the m_sentenceCount %
                // m_logEvery test, and GPGGA tests the count that GPRMC has already advanced.
                // Example with m_logEvery 3 and alternating sentences: GPRMC at count 0 passes and
                // makes it 1, then GPGGA at 1 fails. Later, GPRMC at 2 makes it 3, GPGGA at 3
                // passes, and the next GPRMC at 3 passes, so both flags are up and a fix is built.
                if (token.equals("$GPRMC")) { // recommended minimum
                    if (m_sentenceCount % m_logEvery == 0) {
                        writeLine(sentence);
                        hasRecommendedMinimum = true;
                    }
                    m_sentenceCount++;

                    stz.nextToken(","); // time
                    String valid = stz.nextToken(",");
                    // Status V marks the data void; the previous position, speed and course are
                    // then kept.
                    if (!valid.equals("V")) {
                        lat = stz.nextToken(",");
                        latDir = stz.nextToken(",");
                        longt = stz.nextToken(",");
                        longDir = stz.nextToken(",");
                        // An empty speed or course field throws NumberFormatException, which the
                        // outer catch swallows, keeping the last value.
                        double nms = Double.parseDouble(stz.nextToken(","));
                        // convert from knots to m/h
                        m_spd = nms * .514444444 * 60 * 60;
                        m_course = Double.parseDouble(stz.nextToken(","));
                    }
                } else if (token.equals("$GPGGA")) { // fix data
                    if (m_sentenceCount % m_logEvery == 0) {
                        writeLine(sentence);
                        hasFixData = true;
                    }
                    stz.nextToken(","); // time
                    stz.nextToken(","); // latitude
                    stz.nextToken(","); // latitude direction
                    stz.nextToken(","); // longitude
                    stz.nextToken(","); // longitude direction
                    stz.nextToken(","); // fix quality
                    // The altitude field follows hdop. Zero satellites clears hasFixData even when
                    // this GPGGA was just logged, so no fix is built from it.
                    String numSatellites = stz.nextToken(",");
                    stz.nextToken(","); // hdop
                    if (!numSatellites.equals("0")) {
                        alt = stz.nextToken(",");
                    } else {
                        hasFixData = false; // invalid fix
                    }
                }

                if (hasRecommendedMinimum && hasFixData) {
                    if (m_count == -1)
                        // we haven't started timing yet
                        reset();

                    // reset flags
                    hasRecommendedMinimum = false;
                    hasFixData = false;

                    // get coordinates
                    Coordinate clong = new Coordinate(0, 'W');
                    Coordinate clat = new Coordinate(0, 'N');
                    // Latitude and longitude keep the last valid GPRMC values, while alt keeps the
                    // last GPGGA that reported satellites.
                    clong.setNmea(longt, longDir.charAt(0));
                    clat.setNmea(lat, latDir.charAt(0));
                    m_fix = new GpsFix(clat, clong, Double.parseDouble(alt));
                    // The first fix is skipped because last starts at longitude 0. A fix whose
                    // longitude is exactly 0 is also not measured from.
                    if (last.getLongitude().decimal != 0) {
                        double dis;
                        // Moves under 0.001 km (1 m) add neither distance nor climb. Altitude
                        // changes are in the GPGGA unit, and descent is stored as a positive
                        // total.
                        if ((dis = last.distanceTo(m_fix)) > .001) {
                            m_distance += dis;
                            double da = m_fix.getAltitude() - last.getAltitude();
                            if (da > 0)
                                m_ascent += da;
                            else
                                m_descent -= da;
                        }
                        // dont add 0 speeds to avoid skewing the average
                        if (m_spd != 0) {
                            m_sumSpeed += m_spd;
                            m_count++;
                        }
                    }
                    // last advances even when the move was too small to count, so tiny steps are
                    // never summed into a larger one.
                    last = m_fix;
                }
            } catch (IOException ioe) {
                // drop the connection, wait a little, try again
                m_CloseGpsConnection();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
            }
            // problem tokenizing
            catch (NoSuchElementException nsee) {
            }
            // problem "unsubstringing"
            catch (StringIndexOutOfBoundsException sae) {
            }
            // empty number field
            catch (NumberFormatException nfe) {
            }
        }

        // stop() may have closed the connection before this pass opened it again.
        m_CloseGpsConnection();

        // The log is closed when the thread leaves the loop, or when a new one is opened.
        if (m_logFile != null)
            try {
                m_outputFile.close();
                m_logFile.close();
                m_logFile = null;
            } catch (IOException ioe) {
            }
    }

    /**
     * Zeroes the totals and restarts the clock for getAverageSpeed(). run() calls it on the first
     * complete fix, and because it is public a trip can also be restarted from outside the thread.
     */
    public final void reset() {
        m_distance = 0;
        m_descent = 0;
        m_ascent = 0;
        m_sumSpeed = 0;
        m_count = 0;
        updateTime();
        m_startTime = m_now;
    }

    /**
     * Opens a new log file but does not turn writing on; resume() does that.
     */
    public final void startLogging() throws IOException {
        openLogFile();
    }

    public final GpsFix getFix() {
        return m_fix;
    }

    public final double getDistance() {
        return m_distance;
    }

    public final double getDescent() {
        return m_descent;
    }

    public final double getAscent() {
        return m_ascent;
    }

    /**
     * Averages the nonzero meters-per-hour speeds and returns them in km/h, or 0 before any speed
     * has been counted.
     */
    public final double getMeanSpeed() {
        if (m_count < 1)
            return 0;
        else
            return (m_sumSpeed / m_count) / 1000;
    }

    public final double getAverageSpeed() {
        updateTime();
        // m_now is seconds since midnight, so crossing midnight can make this negative or small.
        int timeDiff = m_now - m_startTime;
        // Returns 0 when less than a second has passed since reset(). Example: 2 km over 600 s
        // gives 2000 / 600 ≈ 3.33 m/s, and times 3600 then divided by 1000 that is 12 km/h.
        if (timeDiff == 0)
            return 0;
        // distance per second, scaled to km/h
        return ((m_distance * 1000) / timeDiff) * 60 * 60 / 1000;
    }

    public final double getCourse() {
        return m_course;
    }

    /**
     * m_spd is in meters per hour, so this is km/h. Example: 10 knots gives 10 × 0.514444 × 3600 ≈
     * 18520 m/h, reported as 18.52.
     */
    public final double getSpeed() {
        return m_spd / 1000;
    }

    /**
     * Sets m_now to seconds since midnight and returns the same time as zero-padded HH:MM:SS. For
     * 9:05:07 that is 32707 and "09:05:07".
     */
    private String updateTime() {
        String time = "";
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        m_now = (hour * 60 * 60) + (minutes * 60) + seconds;
        if (hour < 10)
            time += "0";
        time += hour;
        time += ":";
        if (minutes < 10)
            time += "0";
        time += minutes;
        time += ":";
        if (seconds < 10)
            time += "0";
        time += seconds;
        return time;
    }

    /**
     * The settings are stored even when the thread is already running, and a running loop uses the
     * new URL on its next reconnect. logEvery must not be zero, since run() takes m_sentenceCount
     * % m_logEvery.
     */
    public final void start(String url, String logPath, int logEvery) {
        m_url = url;
        m_logPath = logPath;
        m_logEvery = logEvery;

        if (m_gpsThread == null) {
            m_gpsThread = new Thread(this);
            m_gpsThread.start();
        }
    }

    /**
     * Clearing the thread reference makes the loop condition fail once the current pass ends.
     */
    public final void stop() {
        m_gpsThread = null;
        m_CloseGpsConnection();
    }

    /**
     * Only stops writing; the log file stays open and tracking continues.
     */
    public final void pause() {
        m_mode = 0;
    }

    /**
     * Opens a log only when none is open, so pausing and resuming keeps writing to the same file.
     */
    public final void resume() throws IOException {
        if (m_logFile == null)
            openLogFile();
        m_mode = 2;
    }

    /**
     * Builds a $GPWPL sentence from the current fix and appends an NMEA checksum, the XOR of every
     * character between $ and *. It reaches the log only while logging is on.
     */
    public final void sendWaypoint(String name) {
        String tag = "GPWPL,";
        tag += m_fix.getLatitude().toNmeaString();
        tag += ",";
        tag += m_fix.getLongitude().toNmeaString();
        tag += ",";
        tag += name;

        int checksum = 0;
        for (int x = 0; x < tag.length(); x++)
            checksum = checksum ^ tag.charAt(x);

        // Two upper-case hex digits, zero-padded below 16.
        String hexcode = Integer.toHexString(0x100 | checksum).substring(1).toUpperCase();

        // Example: a checksum of 0x0A becomes 0x10A, then the text "10a", then "0A".
        tag = "$" + tag + "*" + hexcode;

        // write the waypoint to the log
        writeLine(tag);
    }

    /**
     * Drops the text without error when paused or when no log is open.
     */
    private void writeLine(String text) {
        if (m_mode == 2 && m_printer != null)
            m_printer.println(text);
    }

    private void openLogFile() throws IOException {
        String err = "";
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        String path = "file://" + m_logPath;
        path += "gps";
        path += "_";
        path += Integer.toString(year);
        path += "_";
        path += Integer.toString(month);
        path += "_";
        path += Integer.toString(day);
        path += "_";
        path += Integer.toString(hour);
        path += "_";
        path += Integer.toString(minutes);
        path += "_";
        path += Integer.toString(seconds);
        path += ".log";
        try {
            // a log that is already open is closed first
            if (m_logFile != null) {
                m_outputFile.close();
                m_logFile.close();
            }
            m_logFile = (FileConnection) Connector.open(path,
                    Connector.READ_WRITE);

            // Opening a FileConnection does not create the file; create() makes it when it is
            // missing.
            if (!m_logFile.exists())
                m_logFile.create();

            if (m_logFile != null) {
                m_outputFile = m_logFile.openOutputStream();
                m_printer = new PrintStream(this.m_outputFile);
            }
        } catch (IllegalModeException e) {
            err = e.getMessage();
        } catch (SecurityException se) {
            err = se.getMessage();
        } catch (ConnectionNotFoundException e) {
            err = e.getMessage();
        } catch (IOException e) {
            err = e.getMessage();
        } catch (IllegalArgumentException e) {
            err = e.getMessage();
        }

        if (err.compareTo("") != 0) {
            m_logFile = null;
            m_outputFile = null;
            m_printer = null;
            throw new IOException(err);
        }
    }
}

/*
 * Checks Coordinate parsing and formatting. It parses NMEA ddmm.mmm values with a hemisphere
 * letter, and compact decimal degrees with a trailing letter, with or without a space. South and
 * east come out negative. It also formats a value back as degrees-minutes-seconds and as an NMEA
 * "value,letter" pair.
 */
package gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateTest {
    static Coordinate nmea(String degrees, char dir) {
        Coordinate c = new Coordinate();
        c.setNmea(degrees, dir);
        return c;
    }

    static Coordinate compact(String degrees) {
        Coordinate c = new Coordinate();
        c.setCompact(degrees);
        return c;
    }

    @Test
    public void southAndEastAreNegative() {
        // 4807.038 splits into 48 degrees and 7.038 minutes: 48 + 7.038/60 = 48.1173.
        assertEquals(48.1173, nmea("4807.038", 'N').getDecimalDegrees(), 1e-9);
        assertEquals(-48.1173, nmea("4807.038", 'S').getDecimalDegrees(), 1e-9);
        // 01131.000 is 11 degrees and 31 minutes: 11 + 31/60 ≈ 11.51667. That is why the tolerance
        // here is 1e-4.
        assertEquals(11.5166, nmea("01131.000", 'W').getDecimalDegrees(), 1e-4);
        assertEquals(-11.5166, nmea("01131.000", 'E').getDecimalDegrees(), 1e-4);
        assertEquals(48.5, compact("48.5 N").getDecimalDegrees(), 0);
        assertEquals(-11.25, compact("11.25E").getDecimalDegrees(), 0);
        assertEquals(-3.5, compact("3.5 S").getDecimalDegrees(), 0);
    }

    @Test
    public void formatsAsDegreesMinutesSecondsAndAsNmea() {
        // 7.25 minutes is 7 minutes and 0.25 × 60 = 15.0 seconds.
        assertEquals("48\u00ba7'15.0'' N", nmea("4807.25", 'N').toDmsString());
        assertEquals("4807.25,N", nmea("4807.25", 'N').toNmeaString());
        assertEquals("4812.5,S", nmea("4812.5", 'S').toNmeaString());
        // 0.0005 minutes is only 0.03 seconds, yet the NMEA form keeps every minute digit.
        assertEquals("4807.0005,N", nmea("4807.0005", 'N').toNmeaString()); // under 0.06 seconds
    }
}

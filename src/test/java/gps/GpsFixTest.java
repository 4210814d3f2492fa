/*
 * Checks GpsFix.distanceTo. It measures great-circle distance on a sphere of radius 6376.5 km,
 * then combines it with the altitude difference in metres as a right triangle.
 */
package gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GpsFixTest {
    static GpsFix fix(double latitude, double longitude, double altitude) {
        // The helper marks longitude 'W', which Coordinate keeps positive.
        return new GpsFix(new Coordinate(latitude, 'N'), new Coordinate(longitude, 'W'), altitude);
    }

    @Test
    public void greatCircleDistanceInKilometres() {
        double radius = 6376.5;
        // One degree of latitude is 6376.5 × π / 180 ≈ 111.29 km.
        assertEquals(radius * Math.PI / 180, fix(0, 0, 0).distanceTo(fix(1, 0, 0)), 1e-4);
        assertEquals(radius * Math.PI / 2, fix(0, 0, 0).distanceTo(fix(0, 90, 0)), 1e-3);
        // From 45° to -45° on one meridian is a quarter circle.
        assertEquals(radius * Math.PI / 2, fix(45, 10, 0).distanceTo(fix(-45, 10, 0)), 1e-3);
    }

    @Test
    public void heightDifferenceInMetresWidensTheDistance() {
        // 4000 m straight up gives 4.0 km.
        assertEquals(4.0, fix(48, 11, 0).distanceTo(fix(48, 11, 4000)), 1e-6);
        double flat = fix(48, 11, 0).distanceTo(fix(48.01, 11, 0));
        // A 1000 m climb adds 1 km as the second leg: sqrt(flat² + 1).
        assertEquals(Math.sqrt(flat * flat + 1), fix(48, 11, 0).distanceTo(fix(48.01, 11, 1000)), 1e-6);
    }
}

/*
 * Checks LongDecimal.atan2 against Math.atan2 in every quadrant, on the axes and at the origin. It
 * also checks that one exact 18-digit result comes out the same on a first and a repeated call.
 * Doubles go in as fixed-point decimals, and the decimal string result is parsed back to a double
 * for comparison.
 */
package app.decimal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LongDecimalTest {
    static double atan2(double y, double x) {
        // Each double becomes a long count of billionths with exponent -9. For example, 0.3
        // becomes 300000000 × 10^-9, with any finer digits truncated by the cast.
        return Double.parseDouble(LongDecimal.atan2(new LongDecimal((long) (y * 1E9), -9L),
                new LongDecimal((long) (x * 1E9), -9L)).toString());
    }

    @Test
    public void atan2IsTheArctangentOfItsQuotientInEachQuadrant() {
        // The first four points cover the four quadrants at 45 degrees; the last three give uneven
        // ratios.
        double[][] points = {{1, 1}, {1, -1}, {-1, -1}, {-1, 1}, {0.3, 2}, {2, 0.3}, {-0.2, -3}};
        for (double[] p : points)
            assertEquals(p[0] + "," + p[1], Math.atan2(p[0], p[1]), atan2(p[0], p[1]), 1e-7);
    }

    @Test
    public void atan2OnTheAxesAndAtTheOrigin() {
        // The origin must give exactly 0, so the tolerance is zero.
        assertEquals(0, atan2(0, 0), 0);
        assertEquals(Math.PI / 2, atan2(1, 0), 1e-9);
        assertEquals(-Math.PI / 2, atan2(-1, 0), 1e-9);
        assertEquals(Math.PI, atan2(0, -1), 1e-9);
        assertEquals(0, atan2(0, 1), 1e-9);
    }

    /**
     * The input is 0.5 over 1. Running the same call twice means a later call must reproduce the
     * first call's digits.
     */
    @Test
    public void theSharedConstantsKeepTheirDigits() {
        // a reduction through sqrt(3), twice over
        for (int i = 0; i < 2; i++)
            assertEquals("0.463647609523227569", LongDecimal.atan2(new LongDecimal(5L, -1L), new LongDecimal(1L, 0L)).toString());
    }
}

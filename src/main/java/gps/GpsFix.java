/*
 * Pairs a latitude and longitude Coordinate with an altitude and measures the distance in
 * kilometers to another fix. It applies the haversine form to each coordinate's signed decimal
 * degrees, then adds the altitude difference as a right-angle leg.
 */
package gps;

import app.decimal.LongDecimal;

public final class GpsFix {

    private Coordinate longitude;
    private Coordinate latitude;
    private double altitude;

    public GpsFix(Coordinate latitude, Coordinate longitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public final Coordinate getLongitude() {
        return longitude;
    }

    public final Coordinate getLatitude() {
        return latitude;
    }

    public final double getAltitude() {
        return altitude;
    }

    /**
     * Example: two points on the equator one degree of longitude apart give aa ≈ 7.615e-5, cc ≈
     * 0.017453 and d ≈ 111.29 km. A 100 m altitude gap adds a 0.1 km leg, which leaves about
     * 111.29 km.
     */
    public final double distanceTo(GpsFix fix) {
        final double R = 6376.5; // kilometers
        double lat1 = Math.toRadians(latitude.getDecimalDegrees());
        double lon1 = Math.toRadians(longitude.getDecimalDegrees());
        double lat2 = Math.toRadians(fix.getLatitude().getDecimalDegrees());
        double lon2 = Math.toRadians(fix.getLongitude().getDecimalDegrees());
        double dlon, dlat;

        dlat = lat2 - lat1;
        dlon = lon2 - lon1;

        double a = Math.sin(dlat / 2.0);
        double c = Math.sin(dlon / 2.0);
        double aa = (a * a) + Math.cos(lat1) * Math.cos(lat2) * (c * c);
        // atan2 computed with decimals of nine fractional digits
        double cc = 2.0 * Double.parseDouble(LongDecimal.atan2(
                new LongDecimal((long) (Math.sqrt(aa) * 1E09), -9L),
                new LongDecimal((long) (Math.sqrt(1 - aa) * 1E09), -9L)).toString());
        double d = R * cc;

        // consider the difference caused by altitude gain
        double h = this.altitude - fix.getAltitude();
        // Dividing by 1000 puts the altitude gap in the kilometer unit of d, which reads altitudes
        // as meters.
        h /= 1000;

        d = Math.sqrt((d * d) + (h * h));
        return d;
    }    
}

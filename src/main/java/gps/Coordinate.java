package gps;

/**
 * Stores an angle as degrees, minutes and seconds plus a signed decimal value, where S and E are
 * negative.
 */
public final class Coordinate {

    private int d;
    private int m;
    private double s;
    double decimal;
    private char dir = 'N';

    public Coordinate() {
    }

    public Coordinate(double degrees, char dir) {
        String comp = "";
        comp += degrees;
        comp += " ";
        comp += dir;
        setCompact(comp);
    }

    public final String toDmsString() {
        String tag = "";
        String s = "";
        s += this.s;
        // Keeps at most five characters of the seconds text, for example "12.34".
        if (s.length() > 5) {
            s = s.substring(0, 5);
        }
        tag += d;
        tag += "\u00ba";
        tag += m;
        tag += "'";
        tag += s;
        tag += "'' ";
        tag += dir;
        return tag;
    }

    public final String toNmeaString() {
        String tag = "";
        String p = "";
        String s = "";
        // Turns seconds into a fraction of a minute and keeps up to four of its digits. One is
        // added so the text is "1." and then the digits, never exponent form.
        s += (this.s / 60) + 1;
        p = s.substring(2, s.length());
        if (p.length() > 4) {
            p = p.substring(0, 4);
        }
        tag += d;
        tag += (m < 10) ? "0" : "";
        tag += m;
        tag += ".";
        tag += p;
        tag += ",";
        tag += dir;
        return tag;
    }

    /**
     * The input is ddmm.mmmm. For 4807.038, d is 48, m is 7 and s is about 2.28, giving a decimal
     * of about 48.1173.
     */
    public final void setNmea(String degrees, char dir) {
        decimal = Double.parseDouble(degrees);
        int d = (int) decimal;
        s = (decimal - d) * 60;
        this.d = d / 100;
        m = d - this.d * 100;
        decimal = this.d + (m / 60.0) + (s / 3600.0);

        this.dir = dir;
        if (this.dir == 'S' || this.dir == 'E') {
            // South and East are negative directions
            decimal = -decimal;
        }
    }

    public final void setCompact(String degrees) {
        // The last character is the direction and the rest is decimal degrees, as the two-argument
        // constructor builds it.
        dir = degrees.charAt(degrees.length() - 1);
        decimal = Double.parseDouble(degrees.substring(0, degrees.length() - 1));
        d = (int) decimal;
        m = (int) ((decimal - d) * 60);
        s = ((((decimal - d) * 60) - m) * 60);

        if (dir == 'S' || dir == 'E') {
            // South and East are negative directions
            decimal = -decimal;
        }
    }

    public final double getDecimalDegrees() {
        return decimal;
    }
}

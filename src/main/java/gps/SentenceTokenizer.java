/*
 * Splits one NMEA sentence into fields, ending a field at either the delimiter or a newline. The
 * end of the next field is found ahead of time, so a field is returned only when a delimiter or
 * newline follows it.
 */
package gps;

import java.util.NoSuchElementException;

public final class SentenceTokenizer {

    private int pos, end;
    private String s;

    public SentenceTokenizer(String sentence) {
        s = sentence;
        pos = 0;
        end = findDelimiter(",");
    }

    public SentenceTokenizer(String sentence, String delim) {
        s = sentence;
        pos = 0;
        end = findDelimiter(delim);
    }

    /**
     * Example: for "$GPRMC,123" the first call returns "$GPRMC" and the next throws
     * NoSuchElementException, because no comma follows "123".
     */
    public final String nextToken(String delim) {
        String token;
        if (!(end != -1 && pos <= end)) {
            throw new NoSuchElementException();
        }

        token = s.substring(pos, end);
        pos = end + 1;
        end = findDelimiter(delim);
        return token;
    }

    public final String nextTokenTrimmed(String delim) {
        String token = "";
        try {
            token = nextToken(delim).trim();
        } catch (NoSuchElementException e) {
        }
        return token;
    }

    /**
     * Returns whichever of the delimiter and the newline comes first from pos. A delimiter at
     * index 0 loses to a newline.
     */
    private int findDelimiter(String delim) {
        int i = s.indexOf(delim, pos);
        int n = s.indexOf("\n", pos);
        if ((i < n && i > 0) || (n < 0)) {
            return i;
        }
        return n;
    }
}

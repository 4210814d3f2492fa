/*
 * Checks SentenceTokenizer. A token ends at the given delimiter or at a newline, and an empty
 * field yields "". nextToken throws NoSuchElementException when the rest has no delimiter, while
 * nextTokenTrimmed returns "" once the input runs out.
 */
package gps;

import static org.junit.Assert.assertEquals;

import java.util.NoSuchElementException;

import org.junit.Test;

public class SentenceTokenizerTest {
    @Test
    public void fieldsEndAtTheDelimiterOrANewline() {
        SentenceTokenizer st = new SentenceTokenizer("$GPGGA,,4807.038,N\nnext,line");
        assertEquals("$GPGGA", st.nextToken(","));
        // Two delimiters in a row give an empty field, not a skipped one.
        assertEquals("", st.nextToken(","));
        assertEquals("4807.038", st.nextToken(","));
        // "N" ends at the newline rather than at a comma, and the next call starts on the
        // following line.
        assertEquals("N", st.nextToken(","));
        assertEquals("next", st.nextToken(","));
    }

    @Test(expected = NoSuchElementException.class)
    public void theLastFieldWithoutADelimiterIsNotAToken() {
        SentenceTokenizer st = new SentenceTokenizer("a,last");
        st.nextToken(",");
        // "last" has no comma after it, so this second call throws.
        st.nextToken(",");
    }

    @Test
    public void trimmedTokensEndInTheEmptyString() {
        SentenceTokenizer st = new SentenceTokenizer("torriLor-0.3  map.png \n", " ");
        assertEquals("torriLor-0.3", st.nextTokenTrimmed(" "));
        // The second space right after the first token makes an empty field.
        assertEquals("", st.nextTokenTrimmed(" "));
        // With "," as delimiter, " map.png " runs to the newline and is trimmed.
        assertEquals("map.png", st.nextTokenTrimmed(","));
        // At the end of the input the trimmed form returns "" rather than throwing.
        assertEquals("", st.nextTokenTrimmed(","));
    }
}

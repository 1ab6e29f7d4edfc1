/*
 * Unit tests for Utils. They cover name validation controlled by six boolean flags and file
 * extensions that are appended only when missing. They also cover descriptive statistics that skip
 * null cells and return null when there is no spread, as well as XML escaping and the union of two
 * vectors.
 */
package org.altevex.gis.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void isValidNameAlwaysRejectsPathAndQuoteCharacters() {
        // Even with every flag off, these are rejected: empty and blank names, both path
        // separators, colon, asterisk, comma, apostrophe and '<'.
        for (String bad : new String[] { "", "  ", "a/b", "a\\b", "a:b", "a*b", "a,b", "a'b", "a<b" }) {
            // The bad string serves as the assertion message, so a failure names the case.
            assertFalse(bad, Utils.isValidName(bad, false, false, false, false, false, false));
        }
        // With all flags off, spaces and dots are allowed.
        assertTrue(Utils.isValidName("my layer.shp", false, false, false, false, false, false));
    }

    @Test
    public void isValidNameFlagsAddRestrictions() {
        // The flags of the shape file name check in PageContentV1: a hyphen is refused.
        assertFalse(Utils.isValidName("new-roads", false, true, false, true, true, true));
        // The same flag set refuses parentheses.
        assertFalse(Utils.isValidName("roads(1)", false, true, false, true, true, true));
        // The same flag set allows spaces and a dot.
        assertTrue(Utils.isValidName("new roads.shp", false, true, false, true, true, true));
        // The third flag alone refuses a space.
        assertFalse(Utils.isValidName("new roads", false, false, true, false, false, false));
        // The first flag alone refuses a dot.
        assertFalse(Utils.isValidName("a.b", true, false, false, false, false, false));
    }

    @Test
    public void addExtensionToFileNameAppendsUnlessAlreadyThere() {
        assertEquals("city.d2g", Utils.addExtensionToFileName("city", "d2g"));
        // The extension is matched without regard to case, so "city.D2G" is kept as it is.
        assertEquals("city.D2G", Utils.addExtensionToFileName("city.D2G", "d2g"));
        // A different extension stays, and the requested one is appended after it.
        assertEquals("city.txt.d2g", Utils.addExtensionToFileName("city.txt", "d2g"));
    }

    @Test
    public void statisticsSkipNullCells() {
        // The three non-null values are 3, 1 and 2. Min 1 and max 3, sum 6, mean 2, median 2. The
        // squared deviations 1, 0 and 1 add up to 2, so getStdDev2 divides by n-1 (2/2 = 1) while
        // getStdDev uses sqrt(2/3). The values are symmetric, so skewness is 0. The fourth moment
        // is 2/3, so kurtosis is (2/3)/(2/3)² - 3 = -1.5.
        Double[] d = { 3.0, null, 1.0, 2.0 };
        assertArrayEquals(new Double[] { 1.0, 3.0 }, Utils.getMinMax(d));
        assertEquals(6.0, Utils.getSum(d), 1e-9);
        assertEquals(2.0, Utils.getMean(d), 1e-9);
        assertEquals(2.0, Utils.getMediane(d), 1e-9);
        assertEquals(1.0, Utils.getStdDev2(d), 1e-9);
        assertEquals(Math.sqrt(2.0 / 3), Utils.getStdDev(d), 1e-9);
        assertEquals(0.0, Utils.getSkeweness(d), 1e-9);
        assertEquals(-1.5, Utils.getKurtosis(d), 1e-9);
    }

    @Test
    public void medianOfAnEvenCountIsTheMeanOfTheTwoMiddleValues() {
        // Sorted, the values are 0.5, 1, 2.5, 4. The two middle values 1 and 2.5 give a median of
        // 1.75.
        assertEquals(1.75, Utils.getMediane(new Double[] { 1.0, 4.0, 2.5, 0.5 }), 1e-9);
    }

    @Test
    public void statisticsAreNullWithoutSpread() {
        Double[] same = { 2.0, 2.0, 2.0 };
        // When min equals max, getMinMax returns null instead of a pair. Skewness and kurtosis are
        // also null for zero spread.
        assertNull(Utils.getMinMax(same));
        assertNull(Utils.getSkeweness(same));
        assertNull(Utils.getKurtosis(same));
        // An array holding only nulls has no mean.
        assertNull(Utils.getMean(new Double[] { null }));
        // With only two values, getStdDev gives null even though they differ.
        assertNull(Utils.getStdDev(new Double[] { 1.0, 2.0 }));
    }

    @Test
    public void xmlFormattingEscapesAmpersandOnce() {
        // '&' becomes "&amp;" exactly once; the '&' of the entities produced for '<', '"' and '>'
        // is not escaped again.
        assertEquals("&lt;a &amp; &quot;b&quot;&gt;", Utils.getXmlFormattedText("<a & \"b\">"));
        // Blank text gives null instead of an empty string.
        assertNull(Utils.getXmlFormattedText(" "));
    }

    @Test
    public void vecUnionDropsDuplicates() {
        Vector<String> u = Utils.getVecUnion(new Vector<String>(Arrays.asList("a", "b")),
                new Vector<String>(Arrays.asList("b", "c")));
        // The union is compared as sets because its order is not asserted. The shared "b" appears
        // only once.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), new HashSet<String>(u));
        // A null first vector counts as empty.
        assertEquals(1, Utils.getVecUnion(null, new Vector<String>(Arrays.asList("a"))).size());
    }
}

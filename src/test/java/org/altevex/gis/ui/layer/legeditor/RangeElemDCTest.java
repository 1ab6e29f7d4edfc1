/*
 * Checks how RangeElemDC parses its value text, given together with a fill colour and a label. The
 * text can be read as an int list, a comma-split string list or a min : max range of doubles.
 */
package org.altevex.gis.ui.layer.legeditor;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class RangeElemDCTest {

    private static RangeElemDC elem(String value) {
        return new RangeElemDC(Color.RED, "l", value);
    }

    @Test
    public void intValueParsesSingleOrCommaList() {
        assertArrayEquals(new int[] { 3, 7, 12 }, elem("3, 7,12").getIntValue());
        assertArrayEquals(new int[] { 5 }, elem(" 5 ").getIntValue());
        // One element that is not a number makes the whole int list null, and so does a null
        // value.
        assertNull(elem("3, x").getIntValue());
        assertNull(elem(null).getIntValue());
    }

    @Test
    public void stringValueSplitsOnCommas() {
        assertArrayEquals(new String[] { "sand", "clay" }, elem("sand,clay").getStringValue());
        assertArrayEquals(new String[] { "sand" }, elem("sand").getStringValue());
    }

    @Test
    public void rangeValueNeedsMinColonMax() {
        assertArrayEquals(new double[] { -0.5, 10 }, elem("-0.5 : 10").getRangeValue(), 0);
        // Without a colon, or with non-numeric ends, there is no range and null is returned.
        assertNull(elem("10").getRangeValue());
        assertNull(elem("a : b").getRangeValue());
    }
}

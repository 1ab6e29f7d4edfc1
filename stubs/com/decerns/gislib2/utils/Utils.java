/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Small text, number and XML helpers. */
public final class Utils {

    private Utils() {
    }

    /** The value rounded half-up (truncated when truncate is true) as text with exactly the given decimals; NaN and infinities as Java writes them. */
    public static String roundValue(double value, int decimals, boolean truncate) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        return BigDecimal.valueOf(value).setScale(decimals, truncate ? RoundingMode.DOWN : RoundingMode.HALF_UP).toPlainString();
    }

    /** The trimmed text of the first descendant element with that tag, or null when there is none. */
    public static String getSimpleElemValueAsStr(Element parent, String tagName) {
        NodeList nl = parent == null ? null : parent.getElementsByTagName(tagName);
        return nl == null || nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    /** The last component of a file path or URL (separators / and \). */
    public static String getFileName(String path) {
        if (path == null) return null;
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The text with & < > ' " escaped for XML; null for null or blank text. */
    public static String getXmlFormattedText(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}

/*
 * Stand-in for GeoTools' org.geotools.referencing.wkt.Element (GeoTools 2.x is not served): a node of a
 * parsed WKT1 text, KEYWORD[value, ...], where a value is a nested node or a raw token (a quoted string,
 * a number or a bare word such as EAST). Raw tokens are kept as written so the text prints back.
 */
package org.geotools.referencing.wkt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Element {

    private final String keyword;
    private final List<Object> values = new ArrayList<>();

    private Element(String keyword) {
        this.keyword = keyword;
    }

    /** Parses one WKT element; throws IllegalArgumentException on blank or malformed text. */
    public static Element parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty WKT");
        }
        Parser p = new Parser(text);
        Object root = p.value();
        p.skipSpace();
        if (!(root instanceof Element) || p.pos < text.length()) {
            throw new IllegalArgumentException("not a single WKT element at " + p.pos);
        }
        return (Element) root;
    }

    public String getKeyword() {
        return keyword;
    }

    /** The first nested element with this keyword, or null. */
    public Element find(String kw) {
        for (Object v : values) {
            if (v instanceof Element && ((Element) v).keyword.equals(kw)) {
                return (Element) v;
            }
        }
        return null;
    }

    /** Like find, but the element must be there. */
    public Element child(String kw) {
        Element e = find(kw);
        if (e == null) {
            throw new IllegalArgumentException(keyword + " has no " + kw);
        }
        return e;
    }

    /** The i-th value of this element (nested elements count too), without quotes. */
    public String value(int i) {
        if (i >= values.size() || values.get(i) instanceof Element) {
            throw new IllegalArgumentException(keyword + " lacks value " + (i + 1));
        }
        String s = (String) values.get(i);
        return s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s;
    }

    public double number(int i) {
        String v = value(i);
        if ("0123456789+-.".indexOf(((String) values.get(i)).charAt(0)) < 0) {
            throw new IllegalArgumentException(keyword + " value " + (i + 1) + " is not a number");
        }
        return Double.parseDouble(v);
    }

    /**
     * A form that ignores metadata: names (except those of PROJECTION and PARAMETER, normalised),
     * AUTHORITY, AXIS, zero TOWGS84 and the order of nested elements; numbers rounded to 10 digits.
     */
    public String canonical() {
        StringBuilder sb = new StringBuilder(keyword).append('[');
        boolean named = keyword.equals("PROJECTION") || keyword.equals("PARAMETER");
        List<String> kids = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof Element) {
                Element e = (Element) v;
                String c = e.canonical();
                if (!e.keyword.equals("AUTHORITY") && !e.keyword.equals("AXIS") && !c.matches("TOWGS84\\[(-?0\\.0+,)*]")) {
                    kids.add(c);
                }
            } else {
                String s = (String) v;
                if (s.startsWith("\"")) {
                    if (named) {
                        sb.append(s.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT)).append(',');
                    }
                } else if (Character.isLetter(s.charAt(0))) {
                    sb.append(s).append(',');
                } else {
                    sb.append(String.format(Locale.ROOT, "%.10g", Double.parseDouble(s))).append(',');
                }
            }
        }
        Collections.sort(kids);
        return sb.append(String.join(",", kids)).append(']').toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(keyword).append('[');
        for (int i = 0; i < values.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(values.get(i));
        }
        return sb.append(']').toString();
    }

    private static final class Parser {

        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == '\uFEFF')) {
                pos++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos);
        }

        /** A nested element, a quoted string, a number or a bare word. */
        Object value() {
            skipSpace();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            int start = pos;
            char c = s.charAt(pos);
            if (c == '"') {
                do {
                    int q = s.indexOf('"', pos + 1);
                    if (q < 0) {
                        throw error("unclosed quote");
                    }
                    pos = q + 1;
                } while (pos < s.length() && s.charAt(pos) == '"');
                return s.substring(start, pos);
            }
            if (Character.isLetter(c)) {
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                    pos++;
                }
                String word = s.substring(start, pos);
                skipSpace();
                char open = pos < s.length() ? s.charAt(pos) : ' ';
                return open == '[' || open == '(' ? element(word.toUpperCase(Locale.ROOT), open) : word;
            }
            while (pos < s.length() && "0123456789+-.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            if (pos == start) {
                throw error("unexpected '" + c + "'");
            }
            String num = s.substring(start, pos);
            Double.parseDouble(num);
            return num;
        }

        private Element element(String kw, char open) {
            Element e = new Element(kw);
            char close = open == '[' ? ']' : ')';
            pos++;
            while (true) {
                e.values.add(value());
                skipSpace();
                char c = pos < s.length() ? s.charAt(pos++) : ' ';
                if (c == close) {
                    return e;
                }
                if (c != ',') {
                    throw error("expected ',' or '" + close + "'");
                }
            }
        }
    }
}

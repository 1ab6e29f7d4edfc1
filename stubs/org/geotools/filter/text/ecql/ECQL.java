/*
 * Stand-in for GeoTools' ECQL (GeoTools 2.x is not served): a recursive-descent parser for the attribute
 * queries the project builds (= <> < <= > >= AND OR NOT ( ) [NOT] IN (list), + - * /, unary minus,
 * numbers, 'strings' with '' as a quote, TRUE/FALSE; keywords in any case).
 */
package org.geotools.filter.text.ecql;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.geotools.filter.text.cql2.CQLException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public final class ECQL {

    private record Tok(char kind, String text, Object value, int pos) { }

    /** An expression evaluated against a feature; null when a value is missing or not computable. */
    private interface Expr extends Function<Object, Object> { }

    private final String src;
    private final List<Tok> toks = new ArrayList<Tok>();
    private int pos;

    private ECQL(String src) throws CQLException {
        this.src = src;
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) i++;
                if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
                    i++;
                    if (i < n && (src.charAt(i) == '+' || src.charAt(i) == '-')) i++;
                    while (i < n && Character.isDigit(src.charAt(i))) i++;
                }
                String s = src.substring(start, i);
                try {
                    Object v = s.matches("\\d+") && s.length() < 19 ? (Object) Long.valueOf(s) : (Object) Double.valueOf(s);
                    toks.add(new Tok('n', s, v, start));
                } catch (NumberFormatException e) {
                    throw new CQLException("Bad number '" + s + "' at position " + start + " in: " + src);
                }
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) throw new CQLException("Unterminated string literal at position " + start + " in: " + src);
                    if (src.charAt(i) == '\'') {
                        if (i + 1 < n && src.charAt(i + 1) == '\'') i++;
                        else break;
                    }
                    sb.append(src.charAt(i));
                }
                i++;
                toks.add(new Tok('s', src.substring(start, i), sb.toString(), start));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                toks.add(new Tok('i', src.substring(start, i), null, start));
            } else if (src.startsWith("<>", i) || src.startsWith("<=", i) || src.startsWith(">=", i)) {
                i += 2;
                toks.add(new Tok('o', src.substring(start, i), null, start));
            } else if ("=<>(),+-*/".indexOf(c) >= 0) {
                i++;
                toks.add(new Tok('o', String.valueOf(c), null, start));
            } else {
                // A double-quoted attribute name stops here with a CQLException, while GeoTools'
                // ECQL accepts one.
                throw new CQLException("Unexpected character '" + c + "' at position " + i + " in: " + src);
            }
        }
    }

    /** Parses the query text into a filter over SimpleFeatures; malformed text throws CQLException. */
    public static Filter toFilter(String ecql) throws CQLException {
        if (ecql == null) throw new CQLException("No query text");
        ECQL p = new ECQL(ecql);
        if (p.toks.isEmpty()) throw new CQLException("Empty query text");
        Filter f = p.or();
        if (p.pos < p.toks.size()) throw p.error();
        return f;
    }

    private CQLException error() {
        return new CQLException(pos < toks.size()
            ? "Unexpected '" + toks.get(pos).text() + "' at position " + toks.get(pos).pos() + " in: " + src
            : "Unexpected end of text in: " + src);
    }

    private boolean keyword(String kw) {
        if (pos < toks.size() && toks.get(pos).kind() == 'i' && toks.get(pos).text().equalsIgnoreCase(kw)) {
            pos++;
            return true;
        }
        return false;
    }

    /** Consumes and returns the next token's text if it is one of the given operators. */
    private String op(String... ops) {
        if (pos < toks.size() && toks.get(pos).kind() == 'o') {
            for (String o : ops) {
                if (o.equals(toks.get(pos).text())) {
                    pos++;
                    return o;
                }
            }
        }
        return null;
    }

    private void expect(String o) throws CQLException {
        if (op(o) == null) throw error();
    }

    private Filter or() throws CQLException {
        Filter f = and();
        while (keyword("OR")) {
            Filter a = f, b = and();
            // Combined conditions are plain lambdas here, not the Or, And and Not filter objects
            // that GeoTools' ECQL returns.
            f = o -> a.evaluate(o) || b.evaluate(o);
        }
        return f;
    }

    private Filter and() throws CQLException {
        Filter f = not();
        while (keyword("AND")) {
            Filter a = f, b = not();
            f = o -> a.evaluate(o) && b.evaluate(o);
        }
        return f;
    }

    private Filter not() throws CQLException {
        if (keyword("NOT")) {
            Filter a = not();
            return o -> !a.evaluate(o);
        }
        // A "(" opens either an arithmetic operand, as in (A + 1) > 5, or a group of conditions.
        int start = pos;
        try {
            return predicate();
        } catch (CQLException e) {
            pos = start;
            if (op("(") == null) throw e;
            Filter f = or();
            expect(")");
            return f;
        }
    }

    private Filter predicate() throws CQLException {
        Expr left = sum();
        boolean negate = keyword("NOT");
        if (keyword("IN")) {
            expect("(");
            List<Expr> list = new ArrayList<Expr>();
            do {
                list.add(sum());
            } while (op(",") != null);
            expect(")");
            return o -> {
                Object v = left.apply(o);
                if (v == null) return false;
                boolean found = false;
                for (Expr e : list) {
                    Object w = e.apply(o);
                    found |= w != null && Integer.valueOf(0).equals(compare(v, w));
                }
                return found != negate;
            };
        }
        if (negate) {
            pos--;
            throw error();
        }
        String cmp = op("=", "<>", "<", "<=", ">", ">=");
        // Other predicates that GeoTools' ECQL accepts, such as LIKE, BETWEEN or IS NULL, end here
        // with a CQLException.
        if (cmp == null) throw error();
        Expr right = sum();
        return o -> {
            Object a = left.apply(o), b = right.apply(o);
            if (a == null || b == null) return false;
            Integer c = compare(a, b);
            if (c == null) return cmp.equals("<>");
            switch (cmp) {
                case "=": return c == 0;
                case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        };
    }

    private Expr sum() throws CQLException {
        Expr e = term();
        for (String o; (o = op("+", "-")) != null; ) e = arith(e, o, term());
        return e;
    }

    private Expr term() throws CQLException {
        Expr e = unary();
        for (String o; (o = op("*", "/")) != null; ) e = arith(e, o, unary());
        return e;
    }

    private Expr unary() throws CQLException {
        if (op("-") != null) return arith(o -> 0L, "-", unary());
        if (op("(") != null) {
            Expr e = sum();
            expect(")");
            return e;
        }
        if (pos >= toks.size()) throw error();
        Tok t = toks.get(pos);
        String up = t.text().toUpperCase();
        if (t.kind() == 'n' || t.kind() == 's' || up.equals("TRUE") || up.equals("FALSE")) {
            Object v = t.kind() == 'i' ? Boolean.valueOf(up.equals("TRUE")) : t.value();
            pos++;
            return o -> v;
        }
        if (t.kind() != 'i' || up.equals("AND") || up.equals("OR") || up.equals("NOT") || up.equals("IN")) throw error();
        pos++;
        String name = t.text();
        return o -> attribute(o, name);
    }

    /** The named attribute's value, matched exactly and then ignoring case; null when absent. */
    private static Object attribute(Object o, String name) {
        if (!(o instanceof SimpleFeature)) return null;
        SimpleFeature f = (SimpleFeature) o;
        SimpleFeatureType type = f.getFeatureType();
        if (type.indexOf(name) >= 0) return f.getAttribute(name);
        for (int i = 0; i < type.getAttributeCount(); i++) {
            if (type.getDescriptor(i).getLocalName().equalsIgnoreCase(name)) return f.getAttribute(i);
        }
        return null;
    }

    private static Expr arith(Expr l, String op, Expr r) {
        return o -> {
            Number x = number(l.apply(o)), y = number(r.apply(o));
            if (x == null || y == null) return null;
            if (integral(x) && integral(y) && !op.equals("/")) {
                long a = x.longValue(), b = y.longValue();
                return op.equals("+") ? a + b : op.equals("-") ? a - b : a * b;
            }
            double a = x.doubleValue(), b = y.doubleValue();
            return op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : a / b;
        };
    }

    private static Number number(Object v) {
        if (v instanceof Number) return (Number) v;
        if (v instanceof String) {
            try {
                return Double.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** Sign of a compared with b, or null when the two cannot be compared. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            Number x = number(a), y = number(b);
            if (x == null || y == null) return null;
            if (integral(x) && integral(y)) return Long.compare(x.longValue(), y.longValue());
            double p = x.doubleValue(), q = y.doubleValue();
            return p < q ? Integer.valueOf(-1) : p > q ? Integer.valueOf(1) : p == q ? Integer.valueOf(0) : null;
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Boolean || b instanceof Boolean) return a.equals(b) ? Integer.valueOf(0) : null;
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }
}

/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.AbstractCRS (GeoTools 2.x is not served): a CRS
 * kept as its parsed WKT1 tree; both axes carry the unit of the CRS's own UNIT element.
 */
package org.geotools.referencing.crs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.geotools.referencing.wkt.Element;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;

public abstract class AbstractCRS implements CoordinateReferenceSystem {

    private static final Unit<?>[] KNOWN_UNITS = {SI.METER, SI.KILOMETER, SI.CENTIMETER, SI.MILLIMETER,
        NonSI.FOOT, NonSI.FOOT_SURVEY_US, NonSI.YARD, NonSI.INCH, NonSI.MILE, NonSI.NAUTICAL_MILE,
        NonSI.DEGREE_ANGLE};

    private final Element wkt;
    private final Unit<?> unit;

    /** Throws IllegalArgumentException when the name or the UNIT is missing or bad. */
    protected AbstractCRS(Element wkt, Unit<?> base) {
        this.wkt = wkt;
        wkt.value(0);
        unit = unit(wkt.child("UNIT").number(1), base);
    }

    /** One of the known units (else base × factor) for a UNIT factor relative to base (metre or radian). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Unit<?> unit(double factor, Unit base) {
        if (!(factor > 0) || Double.isInfinite(factor)) {
            throw new IllegalArgumentException("bad unit factor " + factor);
        }
        for (Unit u : KNOWN_UNITS) {
            if (u.isCompatible(base) && Math.abs(u.getConverterTo(base).convert(1.0) / factor - 1) < 1e-9) {
                return u;
            }
        }
        // A rational factor: JSR-275 cannot print a unit scaled by a double.
        BigDecimal d = new BigDecimal(factor).round(new MathContext(12)).stripTrailingZeros();
        try {
            return d.scale() <= 0 ? base.times(d.longValueExact())
                    : base.times(d.unscaledValue().longValueExact()).divide(BigInteger.TEN.pow(d.scale()).longValueExact());
        } catch (ArithmeticException ex) {
            throw new IllegalArgumentException("unsupported unit factor " + factor);
        }
    }

    public Element getElement() {
        return wkt;
    }

    @Override
    public String toWKT() {
        // Prints the parsed text back on one line with its tokens as written, unlike GeoTools,
        // which formats the WKT anew on indented lines.
        return wkt.toString();
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        CoordinateSystemAxis axis = () -> unit;
        return i -> {
            // Exactly two axes exist here whatever the WKT says, each giving only the unit,
            // whereas GeoTools builds one axis per AXIS element with its own name and direction.
            if (i < 0 || i > 1) {
                throw new IndexOutOfBoundsException("axis " + i);
            }
            return axis;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && toWKT().equals(((AbstractCRS) o).toWKT());
    }

    @Override
    public int hashCode() {
        return toWKT().hashCode();
    }

    @Override
    public String toString() {
        return toWKT();
    }
}

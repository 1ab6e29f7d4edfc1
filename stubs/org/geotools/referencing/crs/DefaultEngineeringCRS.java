/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.DefaultEngineeringCRS (GeoTools 2.x is not served):
 * a LOCAL_CS WKT element.
 */
package org.geotools.referencing.crs;

import javax.measure.unit.SI;

import org.geotools.referencing.wkt.Element;
import org.opengis.referencing.crs.EngineeringCRS;

public class DefaultEngineeringCRS extends AbstractCRS implements EngineeringCRS {

    /** A local Cartesian 2-D CRS with unknown units (printed as metres). */
    public static final DefaultEngineeringCRS GENERIC_2D = new DefaultEngineeringCRS(Element.parse(
            "LOCAL_CS[\"Generic cartesian 2D\", LOCAL_DATUM[\"Unknown\", 0], UNIT[\"m\", 1.0],"
            + " AXIS[\"x\", EAST], AXIS[\"y\", NORTH]]"));

    /** Throws IllegalArgumentException unless the element has a name, LOCAL_DATUM and UNIT. */
    public DefaultEngineeringCRS(Element wkt) {
        super(wkt, SI.METER);
        wkt.child("LOCAL_DATUM").value(0);
    }
}

/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.DefaultGeographicCRS (GeoTools 2.x is not served):
 * a GEOGCS WKT element.
 */
package org.geotools.referencing.crs;

import javax.measure.unit.SI;

import org.geotools.referencing.wkt.Element;
import org.opengis.referencing.crs.GeographicCRS;

public class DefaultGeographicCRS extends AbstractCRS implements GeographicCRS {

    /** WGS 84 longitude/latitude in degrees. */
    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS(Element.parse(
            "GEOGCS[\"WGS 84\", DATUM[\"WGS_1984\", SPHEROID[\"WGS 84\", 6378137, 298.257223563]],"
            + " PRIMEM[\"Greenwich\", 0], UNIT[\"degree\", 0.017453292519943295],"
            + " AXIS[\"Longitude\", EAST], AXIS[\"Latitude\", NORTH], AUTHORITY[\"EPSG\", \"4326\"]]"));

    /** Throws IllegalArgumentException unless the element has a name, DATUM/SPHEROID, PRIMEM and UNIT. */
    public DefaultGeographicCRS(Element wkt) {
        super(wkt, SI.RADIAN);
        Element spheroid = wkt.child("DATUM").child("SPHEROID");
        spheroid.number(1);
        spheroid.number(2);
        wkt.child("PRIMEM").number(1);
    }
}

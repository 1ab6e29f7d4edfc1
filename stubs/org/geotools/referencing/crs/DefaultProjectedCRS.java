/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.DefaultProjectedCRS (GeoTools 2.x is not served):
 * a PROJCS WKT element.
 */
package org.geotools.referencing.crs;

import javax.measure.unit.SI;

import org.geotools.referencing.wkt.Element;
import org.opengis.referencing.crs.ProjectedCRS;

public class DefaultProjectedCRS extends AbstractCRS implements ProjectedCRS {

    /** Throws IllegalArgumentException unless the element has a name, a valid GEOGCS, PROJECTION and UNIT. */
    public DefaultProjectedCRS(Element wkt) {
        super(wkt, SI.METER);
        new DefaultGeographicCRS(wkt.child("GEOGCS"));
        wkt.child("PROJECTION").value(0);
    }
}

/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** A JTS envelope that knows its CRS. */
public class ReferencedEnvelope extends Envelope {

    private final CoordinateReferenceSystem crs;

    public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
        super(x1, x2, y1, y2);
        this.crs = crs;
    }

    public ReferencedEnvelope(Envelope env, CoordinateReferenceSystem crs) {
        super(env);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}

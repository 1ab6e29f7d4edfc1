/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** A 2-D rectangle in world coordinates with its CRS. */
public class Envelope2D extends Rectangle2D.Double implements Envelope {

    private final CoordinateReferenceSystem crs;

    public Envelope2D(CoordinateReferenceSystem crs, Rectangle2D rect) {
        super(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    /**
     * Any dimension but 0 gives the Y bound here and in getMaximum, where GeoTools throws
     * IndexOutOfBoundsException for dimensions past 1.
     */
    public double getMinimum(int dimension) {
        return dimension == 0 ? getMinX() : getMinY();
    }

    public double getMaximum(int dimension) {
        return dimension == 0 ? getMaxX() : getMaxY();
    }
}

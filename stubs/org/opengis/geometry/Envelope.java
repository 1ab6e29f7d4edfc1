/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface Envelope {

    CoordinateReferenceSystem getCoordinateReferenceSystem();

    double getMinimum(int dimension);

    double getMaximum(int dimension);
}

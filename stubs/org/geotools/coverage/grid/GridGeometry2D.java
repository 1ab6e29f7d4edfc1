/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage.grid;

public class GridGeometry2D {

    private final GridEnvelope2D range;

    public GridGeometry2D(GridEnvelope2D range) {
        this.range = range;
    }

    public GridEnvelope2D getGridRange2D() {
        return range;
    }
}

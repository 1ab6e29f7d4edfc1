/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage.grid;

import java.awt.Rectangle;

/** The grid range: columns (width) by rows (height). */
public class GridEnvelope2D extends Rectangle {

    public GridEnvelope2D(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}

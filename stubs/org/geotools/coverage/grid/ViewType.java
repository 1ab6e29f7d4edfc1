/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage.grid;

public enum ViewType {
    /**
     * This is the only constant here, whereas GeoTools' ViewType also has others, such as PACKED
     * and RENDERED.
     */
    GEOPHYSICS
}

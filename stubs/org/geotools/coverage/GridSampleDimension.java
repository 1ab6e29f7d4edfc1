/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage;

import org.opengis.coverage.SampleDimensionType;

public class GridSampleDimension {

    private final SampleDimensionType type;

    public GridSampleDimension(SampleDimensionType type) {
        this.type = type;
    }

    public SampleDimensionType getSampleDimensionType() {
        return type;
    }
}

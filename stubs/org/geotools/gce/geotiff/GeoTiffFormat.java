/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffFormat (GeoTools 2.x is not served):
 * a TIFF carrying GeoTIFF tags ("geotiff").
 */
package org.geotools.gce.geotiff;

import java.io.File;
import java.io.IOException;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;

public class GeoTiffFormat extends AbstractGridFormat {

    public GeoTiffFormat() {
        super("tif", "tiff", "gtiff");
    }

    @Override
    public String getName() {
        return "geotiff";
    }

    @Override
    protected AbstractGridCoverage2DReader open(File file) throws IOException {
        return new GeoTiffReader(file);
    }
}

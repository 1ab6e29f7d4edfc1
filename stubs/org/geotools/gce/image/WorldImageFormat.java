/*
 * Stand-in for GeoTools' org.geotools.gce.image.WorldImageFormat (GeoTools 2.x is not served):
 * a picture with a world file ("worldimage").
 */
package org.geotools.gce.image;

import java.io.File;
import java.io.IOException;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;

public class WorldImageFormat extends AbstractGridFormat {

    public WorldImageFormat() {
        super("png", "jpg", "jpeg", "gif", "tif", "tiff", "gtiff");
    }

    @Override
    public String getName() {
        return "worldimage";
    }

    @Override
    protected AbstractGridCoverage2DReader open(File file) throws IOException {
        return new WorldImageReader(file);
    }
}

/*
 * Stand-in for GeoTools' org.geotools.gce.arcgrid.ArcGridFormat (GeoTools 2.x is not served):
 * the ESRI ("arcgrid") or GRASS ("grass") ASCII grid format.
 */
package org.geotools.gce.arcgrid;

import java.io.File;
import java.io.IOException;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;

public class ArcGridFormat extends AbstractGridFormat {

    private final boolean grass;

    public ArcGridFormat(boolean grass) {
        super("asc", "grd", "arx", "grass");
        this.grass = grass;
    }

    @Override
    public String getName() {
        return grass ? "grass" : "arcgrid";
    }

    @Override
    protected AbstractGridCoverage2DReader open(File file) throws IOException {
        ArcGridReader reader = new ArcGridReader(file);
        // A file of the other flavour is refused, while GeoTools' single ArcGridFormat reads both
        // ESRI and GRASS grids.
        if (reader.isGrass() != grass) {
            throw new IOException(file + " is not a " + getName() + " grid");
        }
        return reader;
    }
}

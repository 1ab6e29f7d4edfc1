/*
 * Stand-in for GeoTools' org.geotools.gce.arcgrid.ArcGridWriter (GeoTools 2.x is not served):
 * writes band 0 of a grid coverage as an ESRI or a GRASS ASCII grid, and its CRS as a .prj.
 */
package org.geotools.gce.arcgrid;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.geometry.Envelope2D;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.EngineeringCRS;

public class ArcGridWriter {

    private final File file;

    /** destination: a File or a path. */
    public ArcGridWriter(Object destination) {
        file = GridFormatFinder.toFile(destination);
    }

    /**
     * Writes the coverage, rows north first; NaN cells and cells equal to the coverage's noData
     * are written as its noData value (ESRI) or as '*' (GRASS).
     */
    public void write(GridCoverage2D coverage, boolean grass) throws IOException {
        // A boolean argument chooses GRASS output here, while GeoTools' writer takes that choice
        // from a write parameter.
        Raster raster = coverage.getRaster();
        Envelope2D env = coverage.getEnvelope2D();
        double noData = coverage.getNoDataValue();
        int cols = raster.getWidth();
        int rows = raster.getHeight();
        boolean single = raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT;
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1)) {
            if (grass) {
                out.write("north: " + text(env.getMaxY(), false) + "\nsouth: " + text(env.getMinY(), false)
                        + "\neast: " + text(env.getMaxX(), false) + "\nwest: " + text(env.getMinX(), false)
                        + "\nrows: " + rows + "\ncols: " + cols + "\n");
                if (!Double.isNaN(noData) && noData != -9999) {
                    out.write("null: " + text(noData, single) + "\n");
                }
            } else {
                out.write("ncols " + cols + "\nnrows " + rows + "\nxllcorner " + text(env.getMinX(), false)
                        + "\nyllcorner " + text(env.getMinY(), false)
                        + "\ncellsize " + text(env.getWidth() / cols, false) + "\n");
                if (!Double.isNaN(noData)) {
                    out.write("NODATA_value " + text(noData, single) + "\n");
                }
            }
            String empty = grass ? "*" : text(noData, single);
            StringBuilder line = new StringBuilder();
            for (int y = 0; y < rows; y++) {
                line.setLength(0);
                for (int x = 0; x < cols; x++) {
                    double v = raster.getSampleDouble(raster.getMinX() + x, raster.getMinY() + y, 0);
                    line.append(x == 0 ? "" : " ").append(Double.isNaN(v) || v == noData ? empty : text(v, single));
                }
                out.write(line.append('\n').toString());
            }
        }
        // the CRS goes to the .prj beside the grid, where the reader looks for it; a local CRS has none
        CoordinateReferenceSystem crs = coverage.getCoordinateReferenceSystem();
        if (crs != null && !(crs instanceof EngineeringCRS)) {
            String path = file.getPath();
            int dot = path.lastIndexOf('.');
            String base = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
            Files.write(new File(base + ".prj").toPath(), crs.toWKT().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Whole numbers without ".0"; float cells with float precision. */
    private static String text(double v, boolean single) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return single ? Float.toString((float) v) : Double.toString(v);
    }
}

/*
 * Stand-in for GeoTools' org.geotools.gce.arcgrid.ArcGridReader (GeoTools 2.x is not served):
 * reads an ESRI or a GRASS ASCII grid into a float grid coverage.
 */
package org.geotools.gce.arcgrid;

import java.awt.geom.Rectangle2D;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;

/**
 * ESRI header: ncols, nrows, xllcorner|xllcenter, yllcorner|yllcenter, cellsize, optional
 * NODATA_value. GRASS header: north:, south:, east:, west:, rows:, cols:, optional null: ('*' cells
 * are no data; -9999 when there is no null:). Rows of cells follow, north first. The no-data value
 * is rounded to float, like the cells.
 */
public class ArcGridReader extends AbstractGridCoverage2DReader {

    private final File file;
    private int cols;
    private int rows;
    private double noData;
    private boolean grass;
    private Rectangle2D bounds;

    /** Reads the header of the grid file (a File or a path) and the CRS of its .prj. */
    public ArcGridReader(Object input) throws IOException {
        file = GridFormatFinder.toFile(input);
        source = file;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            readHeader(in);
        }
        crs = GridFormatFinder.readPrj(file);
        originalEnvelope = new Envelope2D(crs, bounds);
    }

    /** Whether the file is a GRASS ASCII grid rather than an ESRI one. */
    public boolean isGrass() {
        return grass;
    }

    @Override
    public GridCoverage2D read(GeneralParameterValue[] params) throws IOException {
        // The params are ignored, so the whole grid is always read at full resolution, while
        // GeoTools' reader uses a requested grid geometry to crop or subsample.
        float[] cells = new float[cols * rows];
        int n = 0;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            for (String line = readHeader(in); line != null && n < cells.length; line = in.readLine()) {
                for (StringTokenizer t = new StringTokenizer(line); t.hasMoreTokens() && n < cells.length; n++) {
                    String s = t.nextToken();
                    cells[n] = s.equals("*") ? (float) noData : Float.parseFloat(s);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad cell value in " + file + ": " + e.getMessage(), e);
        }
        if (n < cells.length) {
            throw new IOException(file + " holds " + n + " of " + cells.length + " cells");
        }
        Raster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, cols, rows, 1),
                new DataBufferFloat(cells, cells.length), null);
        return new GridCoverage2D(file.getName(), raster, originalEnvelope, noData);
    }

    /** Reads the header lines into the fields; returns the first line of cells. */
    private String readHeader(BufferedReader in) throws IOException {
        Map<String, String> header = new HashMap<>();
        String line;
        while ((line = in.readLine()) != null) {
            String[] kv = line.trim().split("[:\\s]+", 2);
            if (kv[0].isEmpty()) {
                continue;
            }
            if (kv[0].equals("*") || isNumber(kv[0])) {
                break;
            }
            header.put(kv[0].toLowerCase(Locale.ROOT), kv.length > 1 ? kv[1].trim() : "");
        }
        grass = header.containsKey("north");
        if (grass) {
            cols = (int) number(header, "cols");
            rows = (int) number(header, "rows");
            double west = number(header, "west");
            double south = number(header, "south");
            bounds = new Rectangle2D.Double(west, south, number(header, "east") - west,
                    number(header, "north") - south);
            noData = header.containsKey("null") ? (float) number(header, "null") : -9999;
        } else {
            cols = (int) number(header, "ncols");
            rows = (int) number(header, "nrows");
            double cell = number(header, "cellsize");
            bounds = new Rectangle2D.Double(corner(header, "x", cell), corner(header, "y", cell), cell * cols,
                    cell * rows);
            noData = header.containsKey("nodata_value") ? (float) number(header, "nodata_value") : Double.NaN;
        }
        if (cols <= 0 || rows <= 0) {
            throw new IOException(file + ": grid size " + cols + " x " + rows);
        }
        return line;
    }

    /** The lower-left corner along the axis ("x" or "y"), given as xllcorner or xllcenter. */
    private double corner(Map<String, String> header, String axis, double cell) throws IOException {
        String center = axis + "llcenter";
        return header.containsKey(center) ? number(header, center) - cell / 2 : number(header, axis + "llcorner");
    }

    private double number(Map<String, String> header, String key) throws IOException {
        String value = header.get(key);
        if (value == null || !isNumber(value)) {
            throw new IOException(file + ": no number for \"" + key + "\" in the grid header");
        }
        return Double.parseDouble(value);
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.io.GridFormatFinder (GeoTools 2.x is not
 * served): picks the raster format of a file by its extension and content; also the file helpers
 * the raster readers share.
 */
package org.geotools.coverage.grid.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.geotools.gce.arcgrid.ArcGridFormat;
import org.geotools.gce.geotiff.GeoTiffFormat;
import org.geotools.gce.image.WorldImageFormat;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class GridFormatFinder {

    // A TIFF with GeoTIFF tags is geotiff before it is a world image.
    private static final AbstractGridFormat[] FORMATS = {
        new GeoTiffFormat(), new WorldImageFormat(), new ArcGridFormat(false), new ArcGridFormat(true)
    };

    private GridFormatFinder() {
    }

    /** The format whose reader opens the source (a File or a path), or null when none does. */
    public static AbstractGridFormat findFormat(Object source) {
        // Only the four formats in FORMATS are tried, in that order, whereas GeoTools looks up
        // every grid format registered on the classpath.
        for (AbstractGridFormat format : FORMATS) {
            if (format.accepts(source)) {
                return format;
            }
        }
        // Returns null when no format accepts the source, whereas GeoTools' findFormat returns an
        // UnknownFormat instance.
        return null;
    }

    /** The source as a File: a File itself, anything else taken as a path. */
    public static File toFile(Object source) {
        return source instanceof File ? (File) source : new File(source.toString());
    }

    /** The lower-case text after the last dot of the file name. */
    public static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** The existing file beside this one with the extension (in lower or upper case), or null. */
    public static File sibling(File file, String ext) {
        String path = file.getPath();
        int dot = path.lastIndexOf('.');
        String base = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot + 1) : path + ".";
        for (File f : new File[] {new File(base + ext), new File(base + ext.toUpperCase(Locale.ROOT))}) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** The CRS of the .prj beside the file, or null when there is none or it does not parse. */
    public static CoordinateReferenceSystem readPrj(File file) {
        File prj = sibling(file, "prj");
        try {
            return prj == null ? null : CRS.parseWKT(Files.readString(prj.toPath(), StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            return null;
        }
    }
}

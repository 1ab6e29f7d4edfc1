/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.io.AbstractGridFormat (GeoTools 2.x is not
 * served): a raster file format that opens a reader on its files.
 */
package org.geotools.coverage.grid.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractGridFormat {

    private final List<String> extensions;

    /** extensions: the lower-case file extensions this format may have. */
    protected AbstractGridFormat(String... extensions) {
        this.extensions = Arrays.asList(extensions);
    }

    public abstract String getName();

    /** Opens a reader on the file; throws when the file is not of this format. */
    protected abstract AbstractGridCoverage2DReader open(File file) throws IOException;

    /** A reader on the source (a File or a path); UncheckedIOException when it cannot be read. */
    public AbstractGridCoverage2DReader getReader(Object source) {
        try {
            return open(GridFormatFinder.toFile(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the source has one of this format's extensions and this format's reader opens it. */
    public boolean accepts(Object source) {
        File file = GridFormatFinder.toFile(source);
        if (!file.isFile() || !extensions.contains(GridFormatFinder.extension(file))) {
            return false;
        }
        try {
            open(file).dispose();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}

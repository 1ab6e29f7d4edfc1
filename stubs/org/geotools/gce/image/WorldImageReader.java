/*
 * Stand-in for GeoTools' org.geotools.gce.image.WorldImageReader (GeoTools 2.x is not served):
 * a picture read through javax.imageio, placed by its world file.
 */
package org.geotools.gce.image;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;

public class WorldImageReader extends AbstractGridCoverage2DReader {

    private static final Map<String, String[]> WORLD_EXTENSIONS = Map.of(
            "png", new String[] {"pgw", "pngw"}, "gif", new String[] {"gfw", "gifw"},
            "jpg", new String[] {"jgw", "jpgw"}, "jpeg", new String[] {"jgw", "jpgw", "jpegw"},
            "tif", new String[] {"tfw", "tifw"}, "tiff", new String[] {"tfw", "tifw", "tiffw"},
            "gtiff", new String[] {"tfw"});

    private final File file;

    /**
     * Reads the picture's size, its world file (6 lines A D B E C F, C and F the centre of the
     * upper-left pixel) and the CRS of its .prj.
     */
    public WorldImageReader(Object input) throws IOException {
        file = GridFormatFinder.toFile(input);
        source = file;
        File world = GridFormatFinder.sibling(file, "wld");
        for (String ext : WORLD_EXTENSIONS.getOrDefault(GridFormatFinder.extension(file), new String[0])) {
            if (GridFormatFinder.sibling(file, ext) != null) {
                world = GridFormatFinder.sibling(file, ext);
                break;
            }
        }
        if (world == null) {
            throw new IOException("No world file for " + file);
        }
        double[] m = new double[6];
        try {
            String[] numbers = Files.readString(world.toPath()).trim().split("\\s+");
            for (int i = 0; i < 6; i++) {
                m[i] = Double.parseDouble(numbers[i]);
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad world file " + world, e);
        }
        Rectangle size;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("No readable picture " + file);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            size = new Rectangle(reader.getWidth(0), reader.getHeight(0));
            reader.dispose();
        }
        AffineTransform toWorld = new AffineTransform(m);
        toWorld.translate(-0.5, -0.5);
        crs = GridFormatFinder.readPrj(file);
        originalEnvelope = new Envelope2D(crs, toWorld.createTransformedShape(size).getBounds2D());
    }

    /**
     * This stub ignores the parameters and always decodes the whole picture at full resolution;
     * the GeoTools reader honours a requested grid geometry and can return a cropped or subsampled
     * coverage.
     */
    @Override
    public GridCoverage2D read(GeneralParameterValue[] params) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Cannot decode " + file);
        }
        return new GridCoverage2D(file.getName(), image, originalEnvelope);
    }
}

/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffReader (GeoTools 2.x is not served):
 * band 0 of a GeoTIFF, read through the JDK's ImageIO TIFF plugin, as a float grid coverage.
 */
package org.geotools.gce.geotiff;

import java.awt.geom.Rectangle2D;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.parameter.GeneralParameterValue;

/**
 * Georeferencing from the tags ModelPixelScale (33550), ModelTiepoint (33922) and
 * GeoKeyDirectory (34735: raster type 1025, EPSG code 3072 or 2048); no data from GDAL_NODATA
 * (42113). Without an EPSG database the CRS comes from a .prj beside the file, else only
 * EPSG:4326 is known.
 */
public class GeoTiffReader extends AbstractGridCoverage2DReader {

    private final File file;

    /** Reads the size and tags of the TIFF (a File or a path); throws when it has no georeferencing. */
    public GeoTiffReader(Object input) throws IOException {
        file = GridFormatFinder.toFile(input);
        source = file;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = open(in);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            TIFFField scale = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);
            TIFFField tie = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
            TIFFField keys = dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY);
            if (scale == null || tie == null) {
                throw new IOException(file + " carries no GeoTIFF georeferencing");
            }
            double sx = scale.getAsDouble(0);
            double sy = scale.getAsDouble(1);
            double x = tie.getAsDouble(3) - tie.getAsDouble(0) * sx;
            double y = tie.getAsDouble(4) + tie.getAsDouble(1) * sy;
            int epsg = 0;
            for (int i = 4; keys != null && i + 3 < keys.getCount(); i += 4) {
                int key = keys.getAsInt(i);
                int value = keys.getAsInt(i + 3);
                if (key == 1025 && value == 2) {
                    // PixelIsPoint: the tie point is the centre of its pixel.
                    x -= sx / 2;
                    y += sy / 2;
                } else if (key == 3072 || (key == 2048 && epsg == 0)) {
                    epsg = value;
                }
            }
            // GeoTools decodes the GeoKey EPSG code through its EPSG database; this stub takes the
            // CRS from a .prj beside the file and otherwise knows only 4326, so any other code
            // leaves crs null.
            crs = GridFormatFinder.readPrj(file);
            if (crs == null && epsg == 4326) {
                crs = DefaultGeographicCRS.WGS84;
            }
            int w = reader.getWidth(0);
            int h = reader.getHeight(0);
            originalEnvelope = new Envelope2D(crs, new Rectangle2D.Double(x, y - h * sy, w * sx, h * sy));
            reader.dispose();
        }
    }

    @Override
    public GridCoverage2D read(GeneralParameterValue[] params) throws IOException {
        Raster raster;
        double noData = Double.NaN;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = open(in);
            TIFFImageReadParam param = new TIFFImageReadParam();
            param.setReadUnknownTags(true); // GDAL_NODATA is in no tag set of the JDK
            raster = reader.read(0, param).getRaster();
            TIFFField nodata = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(42113);
            if (nodata != null && nodata.getType() == TIFFTag.TIFF_ASCII) {
                try {
                    noData = (float) Double.parseDouble(nodata.getAsString(0).trim());
                } catch (NumberFormatException e) {
                    // not a number: no no-data value
                }
            }
            reader.dispose();
        }
        int w = raster.getWidth();
        int h = raster.getHeight();
        // Only band 0 is kept, as floats, whereas GeoTools returns every band of the TIFF.
        float[] cells = raster.getSamples(raster.getMinX(), raster.getMinY(), w, h, 0, (float[]) null);
        Raster values = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, w, h, 1),
                new DataBufferFloat(cells, cells.length), null);
        return new GridCoverage2D(file.getName(), values, originalEnvelope, noData);
    }

    private ImageReader open(ImageInputStream in) throws IOException {
        if (in == null) {
            throw new FileNotFoundException(file.toString());
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(in);
        return reader;
    }
}

/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage.grid;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

import org.geotools.coverage.GridSampleDimension;
import org.geotools.geometry.Envelope2D;
import org.opengis.coverage.SampleDimensionType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A georeferenced raster: cell values (band 0, row 0 at the north edge) or a picture, over an
 * envelope in world coordinates.
 */
public class GridCoverage2D {

    private final CharSequence name;
    private final Raster raster;
    private final RenderedImage image;
    private final Envelope2D envelope;
    private final double noData;

    /** A grid of values; noData marks empty cells (NaN when the grid has none). */
    public GridCoverage2D(CharSequence name, Raster raster, Envelope2D envelope, double noData) {
        this.name = name;
        this.raster = raster;
        this.image = null;
        this.envelope = envelope;
        this.noData = noData;
    }

    /** A picture (world image); its raster holds the pixel samples. */
    public GridCoverage2D(CharSequence name, RenderedImage image, Envelope2D envelope) {
        this.name = name;
        this.raster = image.getData();
        this.image = image;
        this.envelope = envelope;
        this.noData = Double.NaN;
    }

    public CharSequence getName() {
        return name;
    }

    /**
     * Returns this coverage unchanged for every view type, whereas GeoTools returns a view whose
     * samples are converted, for GEOPHYSICS into geophysics values.
     */
    public GridCoverage2D view(ViewType type) {
        return this;
    }

    public GridGeometry2D getGridGeometry() {
        return new GridGeometry2D(new GridEnvelope2D(0, 0, raster.getWidth(), raster.getHeight()));
    }

    public Envelope2D getEnvelope2D() {
        return envelope;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return envelope.getCoordinateReferenceSystem();
    }

    /**
     * The band argument is ignored and only the buffer data type decides, whereas GeoTools returns
     * the sample dimension of the given band.
     */
    public GridSampleDimension getSampleDimension(int band) {
        switch (raster.getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_FLOAT: return new GridSampleDimension(SampleDimensionType.REAL_32BITS);
            case DataBuffer.TYPE_DOUBLE: return new GridSampleDimension(SampleDimensionType.REAL_64BITS);
            case DataBuffer.TYPE_BYTE: return new GridSampleDimension(SampleDimensionType.UNSIGNED_8BITS);
            default: return new GridSampleDimension(SampleDimensionType.SIGNED_32BITS);
        }
    }

    /** Cell values (grids) or pixel samples (pictures). */
    public Raster getRaster() {
        return raster;
    }

    /** The picture of a world image, null for a grid of values. */
    public RenderedImage getRenderedImage() {
        return image;
    }

    public double getNoDataValue() {
        return noData;
    }

    /**
     * Releases nothing and always returns true, whereas GeoTools disposes of the coverage's
     * resources and may return false when not forced.
     */
    public boolean dispose(boolean force) {
        return true;
    }
}

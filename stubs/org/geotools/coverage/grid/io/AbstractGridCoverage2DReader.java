/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.coverage.grid.io;

import java.io.IOException;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Reads one raster file; subclasses fill crs and originalEnvelope when they open it. */
public abstract class AbstractGridCoverage2DReader {

    protected Object source;
    protected CoordinateReferenceSystem crs;
    protected Envelope2D originalEnvelope;

    /** Reads the whole coverage from the file, anew at each call. */
    public abstract GridCoverage2D read(GeneralParameterValue[] params) throws IOException;

    /** The raster File. */
    public Object getSource() {
        return source;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }

    public Envelope2D getOriginalEnvelope() {
        return originalEnvelope;
    }

    /**
     * Does nothing here, whereas GeoTools' reader closes its input stream on dispose.
     */
    public void dispose() {
    }
}

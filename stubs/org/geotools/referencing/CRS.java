/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS (GeoTools 2.x is not served): WKT1 parsing of
 * GEOGCS, PROJCS and LOCAL_CS texts (OGC, ESRI .prj), EPSG code lookup, comparison ignoring metadata and
 * identity transforms only (no reprojection library).
 */
package org.geotools.referencing;

import org.geotools.referencing.crs.AbstractCRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.geotools.referencing.wkt.Element;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

    private CRS() {
    }

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        try {
            Element e = Element.parse(wkt);
            switch (e.getKeyword()) {
                case "GEOGCS":
                    return new DefaultGeographicCRS(e);
                case "PROJCS":
                    return new DefaultProjectedCRS(e);
                case "LOCAL_CS":
                    return new DefaultEngineeringCRS(e);
                // GeoTools also parses GEOCCS, VERT_CS and COMPD_CS texts; this stub refuses every
                // kind but these three.
                default:
                    throw new IllegalArgumentException("unsupported CRS kind " + e.getKeyword());
            }
        } catch (IllegalArgumentException ex) {
            throw new FactoryException("Invalid WKT: " + ex.getMessage(), ex);
        }
    }

    /**
     * The code of the CRS's own AUTHORITY["EPSG", n]; with fullScan, a CRS without one that equals
     * WGS 84 (ignoring metadata) gives 4326. Null otherwise.
     */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) {
        if (!(crs instanceof AbstractCRS)) {
            return null;
        }
        Element auth = ((AbstractCRS) crs).getElement().find("AUTHORITY");
        try {
            if (auth != null && auth.value(0).equalsIgnoreCase("EPSG")) {
                return Integer.valueOf(auth.value(1).trim());
            }
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // GeoTools with fullScan searches its EPSG database for any equal CRS, while this stub
        // matches WGS 84 alone.
        return auth == null && fullScan && equalsIgnoreMetadata(crs, DefaultGeographicCRS.WGS84) ? 4326 : null;
    }

    /** Same kind, datum, spheroid, prime meridian, projection, parameters and units; names and authorities aside. */
    public static boolean equalsIgnoreMetadata(Object a, Object b) {
        if (a == b) {
            return true;
        }
        return a instanceof AbstractCRS && b != null && a.getClass() == b.getClass()
                && ((AbstractCRS) a).getElement().canonical().equals(((AbstractCRS) b).getElement().canonical());
    }

    /** The identity between equal CRSs; reprojection is not available. */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            boolean lenient) throws FactoryException {
        if (!equalsIgnoreMetadata(source, target)) {
            throw new FactoryException("No transform between different CRSs (reprojection is not available)");
        }
        return () -> true;
    }
}

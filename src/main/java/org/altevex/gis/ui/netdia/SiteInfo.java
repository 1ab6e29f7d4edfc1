package org.altevex.gis.ui.netdia;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/*
 *  Site description
 */

public class SiteInfo {

    public static final int SITE_DREDGE = 1;
    public static final int SITE_TRANSFER = 2;
    public static final int SITE_DISPOSAL = 3;
    public static final int SITE_UNKNOWN = -1;
    public static final String SITE_NAME = "site_name";
    public static final String SITE_TYPE = "site_type";
    public static final String SITE_LON = "lon";
    public static final String SITE_LAT = "lat";
    /**
     * Shared by all instances; ids start at 0 on each run and are never reused within it.
     */
    private static int newIdValue = 0;
    private int siteId = -1;
    private String siteName = null;
    // One of the SITE_* values above
    private int siteType = -1;
    private String siteCoords = null;
    private String siteDescr = null;
    // User defined object associated with this site
    private Object userObject = null;
    // Id of the layer associated with this site
    private String layerId = null;
    // Id of the feature inside the layer with given layerId
    private String featureId = null;

    /**
     * The first instance gets id 0, the second 1, and so on.
     */
    public SiteInfo() {
        siteId = newIdValue;
        newIdValue++;
    }

    //  siteId can not be modified!
    public int getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    //  One of the SITE_ values
    public int getSiteType() {
        return this.siteType;
    }

    //  siteType - One of the SITE_* values
    public String getSiteTypeAsStr() {
        switch (siteType) {
            case SITE_DREDGE:
                return "Dredge";
            case SITE_TRANSFER:
                return "Transfer";
            case SITE_DISPOSAL:
                return "Disposal";
            default:
                return "Unknown";
        }
    }

    //  siteType - One of the SITE_* values
    public static String getSiteTypeAsStr(int type) {
        switch (type) {
            case SITE_DREDGE:
                return "Dredge";
            case SITE_TRANSFER:
                return "Transfer";
            case SITE_DISPOSAL:
                return "Disposal";
            default:
                return "Unknown";
        }
    }

    //  Should be one of the values above
    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    //  String containing site coordinates as 'x;y'
    public String getSiteCoords() {
        return this.siteCoords;
    }

    //  Return site coordinates as A 2-element double arrray
    //  If coordinates were not specified (by setSiteCoords) then null is returned
    public double[] getSiteCoordsAsDouble() {
        if (siteCoords == null) {
            return null;
        }
        // "12.5;40.1" gives {12.5, 40.1} and fields after the second are ignored. "12.5" or
        // "12.5;" gives null, because split drops trailing empty strings. A non-numeric part
        // throws NumberFormatException.
        String[] arr = siteCoords.split(";");
        if (arr.length < 2) {
            return null;
        }

        double[] res = new double[2];
        res[0] = Double.parseDouble(arr[0]);    //  x
        res[1] = Double.parseDouble(arr[1]);    //  y
        return res;
    }

    //  Return site coordinates as point 2D
    //  If coordinates were not specified (by setSiteCoords) then null is returned
    public Point2D getSiteCoordsAsPoint2D() {
        // A null from the parser passes through as null.
        double[] coords = getSiteCoordsAsDouble();
        if ((coords != null) && (coords.length >= 2)) {
            return new Point2D.Double(coords[0], coords[1]);
        } else {
            return null;
        }
    }

    // coords as 'x;y'
    public void setSiteCoords(String coords) {
        this.siteCoords = coords;
    }

    public String getSiteDescr() {
        return this.siteDescr;
    }

    public void setSiteDescr(String siteDescr) {
        this.siteDescr = siteDescr;
    }

    public Object getUserObject() {
        return this.userObject;
    }

    /**
     *  Associate a user defined object with this site
     */
    public void setUserObject(Object obj) {
        this.userObject = obj;
    }

    //  Id of the layer associated with this object
    public String getLayerId() {
        return this.layerId;
    }

    //  lid      - Id of the layer associated with this object
    public void setLayerId(String lid) {
        this.layerId = lid;
    }

    //  Id of the feature within corresponding layer associated with this object
    public String getFeatureId() {
        return this.featureId;
    }

    //  fid      - Id of the feature within corresponding layer associated with this object
    public void setFeatureId(String fid) {
        this.featureId = fid;
    }

    /**
     *  Checks '=', returns 'true' if siteName (ignoring case) and siteType of two objects are equal
     */
    public boolean equals(SiteInfo si) {
        if (si == null) {
            return false;
        }

        if (!siteName.equalsIgnoreCase(si.getSiteName())) {
            return false;
        }
        if (siteType != si.getSiteType()) {
            return false;
        }

        return true;
    }

    /**
     *  siteName is returned
     */
    @Override
    public String toString() {
        // This is the text the site combo box shows; it is null until setSiteName is called.
        return siteName;
    }

    /**
     *  Look for the SiteInfo item having a feature with given id
     *  @return index of the found site inside the vecSites (>=0) or -1 in case when no site found
     */
    public static int findSiteByFid(Vector<SiteInfo> vecSites, String fid) {
        // Sites without a feature id are skipped. The comparison ignores case and the first match
        // wins.
        if ((vecSites == null) || (fid == null)) {
            return -1;
        }

        for (int i = 0; i < vecSites.size(); i++) {
            SiteInfo si = vecSites.get(i);

            String siteFid = si.getFeatureId();
            if ((siteFid != null) && si.getFeatureId().equalsIgnoreCase(fid)) {
                return i;
            }
        }

        return -1;
    }

    /**
     *  Transform given geometry from WGS84 geographic coordinates to the given coordinate reference system
     *  On failure the source geometry is returned
     */
    public static Geometry transformToWorldCoords(Geometry srcGeom, CoordinateReferenceSystem crs) {
        Geometry res = srcGeom;

        try {
            // Lenient mode lets GeoTools build the transform even when datum shift parameters are
            // missing, at some cost in accuracy.
            MathTransform transform = CRS.findMathTransform(DefaultGeographicCRS.WGS84, crs, true);
            res = JTS.transform(srcGeom, transform);
        } catch (Exception ex) {
            System.err.println("SiteInfo.transformToWorldCoords - " + ex.toString());
        }

        return res;
    }

    /**
     *  Transform given geometry from the given coordinate reference system to WGS84 geographic coordinates
     *  On failure the source geometry is returned
     */
    public static Geometry transformToGeographicCoords(Geometry srcGeom, CoordinateReferenceSystem crs) {
        Geometry res = srcGeom;

        try {
            // This is the inverse of transformToWorldCoords and is lenient in the same way.
            MathTransform transform = CRS.findMathTransform(crs, DefaultGeographicCRS.WGS84, true);
            res = JTS.transform(srcGeom, transform);
        } catch (Exception ex) {
            System.err.println("SiteInfo.transformToGeographicCoords - " + ex.toString());
        }

        return res;
    }
}

package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.opengis.feature.Feature;

/**
 * <p>
 * Title: DeleteSiteHelper
 * </p>
 * <p>
 * Description: Helper payform which provides all necessary data and 
 * functionality to choose and delete sites.
 * </p>
 */
public class DeleteSiteHelper {
    private MapLayer mapLayer = null;
    /**
     * Held by reference, not copied. deleteSite removes entries from the caller's vector, and
     * buildVecAvSites rewrites the feature ids of its sites.
     */
    private Vector<SiteInfo> vecAvSites = null; //information about sites which are creating possible routes
    //available (site model, connected to map layer)
    
    /**
     * Public constructor. IllegalArgumentException could be throwed
     * @param mapLayer MapLayer of sites
     * @param vecAvSites Information about available sites
     */
    public DeleteSiteHelper(MapLayer mapLayer, Vector<SiteInfo> vecAvSites) throws IllegalArgumentException {
        if(mapLayer == null) {
            throw new IllegalArgumentException("Map layer is not available!");
        }
        if(vecAvSites == null || vecAvSites.size() <= 0) {
            throw new IllegalArgumentException("There are no available sites!");
        }
        this.mapLayer = mapLayer;
        this.vecAvSites = vecAvSites;
    }
    
    /**
     * Updates the available sites (creating possible routes)
     * @return Updated available sites
     */
    private Vector<SiteInfo> updateAvailableSites() {
        FeatureIterator fitr = null;
        // gets coordinates and ids of features from the given sites layer 
        //(new values) and updates the current state of available sites
        try {
            // Keyed by coordinate value. Two features at the same point keep only the later
            // feature id.
            LinkedHashMap<Point2D, String> mapCoordToFid = new LinkedHashMap<Point2D, String>();
            fitr = mapLayer.getFeatureSource().getFeatures().features();

            while(fitr.hasNext()) {
                Feature feature = fitr.next();
                String newFid = feature.getIdentifier().getID();
                Geometry geom = (Geometry) feature.getDefaultGeometryProperty().getValue();

                Point2D coord = null; // get coordinates
                if(geom instanceof Point) {
                    Point pt = (Point)geom;
                    coord = new Point2D.Double(pt.getCoordinate().x, pt.getCoordinate().y);
                } else if(geom instanceof MultiPoint && !geom.isEmpty()) {
                    MultiPoint mpt = (MultiPoint)geom;
                    // Only the first point of a multipoint is used. An empty multipoint has no
                    // coordinates and is skipped like any other geometry.
                    coord = new Point2D.Double(mpt.getCoordinates()[0].x, mpt.getCoordinates()[0].y);
                }
                if(coord == null) {
                    continue;
                }
                mapCoordToFid.put(coord, newFid);
            }

            return buildVecAvSites(mapCoordToFid);
        } catch(Exception ex) {
            System.err.println("DeleteSiteHelper.java - " + ex.toString());
        } finally {
            // Runs on the return path too, so the iterator is closed whether the update succeeds
            // or fails.
            if(fitr != null) {
                fitr.close();
            }
        }
        return null;
    }
    
    /**
     * Checks if coordinates of the given available sites match the coordinates
     * from the given mapping of coordinate-feature id pairs
     * @param mapCoordToFid Mapping of coordinate-feature id pairs
     * @return Acceptable available sites
     */
    private Vector<SiteInfo> buildVecAvSites(LinkedHashMap<Point2D, String> mapCoordToFid) {
        if(vecAvSites == null || mapCoordToFid == null) {
            return null;
        }
        Vector<SiteInfo> vec = new Vector<SiteInfo>();
        for(SiteInfo si : vecAvSites) {
            Point2D coord = si.getSiteCoordsAsPoint2D();
            // Sites are matched to features only by exact coordinate equality. A site without a
            // match is left out of the result but stays in vecAvSites.
            String newFid = mapCoordToFid.get(coord);
            if(newFid == null) {
                continue;
            }
            // Feature ids are reassigned from the layer on every update.
            si.setFeatureId(newFid);
            vec.addElement(si);
        }
        return vec;
    }    
    
    /**
     * Deletes site by the given index from the sites layer and from the 
     * available sites
     * @param index Index of selected site (delete candidate)
     * @return Updated list of available sites 
     */
    public Vector<SiteInfo> deleteSite(int index) {
        // An index out of range returns null, the same result as a failed delete.
        if(index < 0 || index >= vecAvSites.size()) {
            return null;
        }
        //*deletes the selected site and returns updated list of sites
        try {
            SiteInfo si = vecAvSites.get(index);
            Vector<String> vecFids = new Vector<String>();
            vecFids.addElement(si.getFeatureId());
            // The feature is deleted before the site leaves the vector, so if deleteFeatures
            // throws, vecAvSites is unchanged.
            LayerEditorUtils.deleteFeatures(mapLayer, vecFids);
            //remove appropriate site from vector of available sites
            vecAvSites.remove(index);
            // Later indexes refer to vecAvSites, not to this returned vector, which can be shorter
            // when some sites no longer match a feature.
            return updateAvailableSites();
        } catch(Exception ex) {
            System.err.println("DeleteSiteHelper.deleteSite - " + ex.toString());
        }
        return null;
    }
    
}

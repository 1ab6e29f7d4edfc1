/*
 * Creates a new vector layer from the choices made on wizard pages, then runs follow-up work on
 * its store. createWzrdPages builds two pages and createWzrdPagesBrief builds only the first. The
 * getters and create methods read from these pages, so one of the builders must run before them.
 * All three create paths meet in the private createVectorLayer. It picks a CRS, hands the layer
 * id, type code and attribute map to LayerEditorUtils.createVectorLayer along with the page's
 * DataStore, and then calls finishVecLayerCreation. Failures are printed to standard error and
 * come back as false or null instead of being thrown.
 */
package org.altevex.gis.ui.layer.creator;

import com.decerns.gislib2.utils.LayerEditorUtils;

import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.sql.DataSource;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.utils.WzrdContainerItem;
import org.altevex.gis.utils.DbUtils;
import org.geotools.data.DataStore;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class NewVecLayerCreator {
    
    /**
     * When true and the second page exists, the CRS comes from that page instead of the map CRS
     * passed in; isNeedCrs also exposes it.
     */
    private boolean needCrs=true;
    /**
     * Data sources handed to the first page when it is built.
     */
    private Vector<MapDataSource> vecds=null;
    
    /**
     * Set by either page builder and null until one of them runs, so every getter that reads it
     * needs that call first.
     */
    private PageContentV1 pageContent1=null;
    /**
     * Only createWzrdPages sets this; after createWzrdPagesBrief it stays null. The CRS choice in
     * createVectorLayer allows for that, but createVectorLayer(String) reads it directly and so
     * needs createWzrdPages.
     */
    private PageContentV2 pageContent2=null;
    
    
    public NewVecLayerCreator(Vector<MapDataSource> vecds, boolean needCrs) {
        
        this.vecds=vecds;
        this.needCrs=needCrs;
        
    }
    

    /**
     * Some routines which have to be executed after a new vector layer has been created.
     *
     */
    private void finishVecLayerCreation(MapDataSource mds, String lid) {
        
        try {

            // A shapefile store is disposed once the layer exists, and a PostGIS store gets a
            // fresh ANALYZE on the new table; any other source type gets no follow-up.
            if (mds instanceof ShapeMapDataSource) {

                DataStore ds=(DataStore)mds.getDataSource();
                ds.dispose();

            } else
                if (mds instanceof PostgisMapDataSource) {

                    /*
                     * Refresh statistics on the new layer.
                     */
                    PostgisMapDataSource pmds=(PostgisMapDataSource)mds;
                    String ip=pmds.getHostIp();
                    int port=pmds.getPort();
                    String dbname=pmds.getDbName();
                    String user=pmds.getUser();
                    String passwd=pmds.getPassword();

                    // A separate connection is built from the stored credentials rather than going
                    // through the layer's DataStore.
                    DataSource dbds=DbUtils.getConnectionToPostgresDB(ip, port, dbname, user, passwd);
                    // Double quotes inside a quoted identifier must be doubled
                    String quotedLid=String.valueOf(lid).replace("\"", "\"\"");
                    // Example: for a layer id my"layer the statement becomes analyze "my""layer";
                    // so the whole id stays one quoted identifier and keeps its case.
                    String sql="analyze \""+quotedLid+"\";";

                    // Closed by try-with-resources, also when the statement fails.
                    try (Connection con=dbds.getConnection(); Statement st=con.createStatement()) {
                        st.executeUpdate(sql);
                    }

                }

        } catch (Exception ex) {

            // Errors are only logged, so a failed dispose or ANALYZE does not change the true that
            // createVectorLayer returns.
            System.err.println("NewVecLayerCreator.finishVecLayerCreation - "+ex.toString());

        }
        
    }
    
    
    /**
     * Prepare an ordered collection of attributes for a sites layer.
     *
     * @return <code>LinkedHashMap<String, int[]></code> :
     *         key = attribute name;
     *         value = array with attribute parameters (attribute type and length);
     */
    private LinkedHashMap<String, int[]> createSiteAttrs() {
        
        // Insertion order is kept, so attributes reach LayerEditorUtils in the order put here;
        // each value is a type code and a length, passed on unchanged.
        LinkedHashMap<String, int[]> attrs=new LinkedHashMap<String, int[]>();
        attrs.put("site_name", new int[]{14, 64});
        attrs.put("site_type", new int[]{11, 0});
        attrs.put("lon", new int[]{13, 0});
        attrs.put("lat", new int[]{13, 0});
        
        return attrs;
        
    }
    
    
    /**
     * Prepare an ordered collection of attributes for a routes layer.
     *
     * @return <code>LinkedHashMap<String, int[]></code> :
     *         key = attribute name;
     *         value = array with attribute parameters (attribute type and length);
     */
    private LinkedHashMap<String, int[]> createRouteAttrs() {
        
        // Both attributes use the same parameters as site_name.
        LinkedHashMap<String, int[]> attrs=new LinkedHashMap<String, int[]>();
        attrs.put("from_site", new int[]{14, 64});
        attrs.put("to_site", new int[]{14, 64});
        
        return attrs;
        
    }

    
    /**
     * Both pages are told the wizard has two steps; each call replaces the pages held in the
     * fields.
     */
    public Vector<WzrdContainerItem> createWzrdPages() {
        
        Vector<WzrdContainerItem> vec=new Vector<WzrdContainerItem>();
        
        pageContent1=new PageContentV1(this, vecds);
        pageContent1.numOfSteps=2;
        vec.addElement(pageContent1);
        
        pageContent2=new PageContentV2(this);
        pageContent2.numOfSteps=2;
        vec.addElement(pageContent2);
        
        return vec;
        
    }
    
    
    /**
     * Builds the first page only. After this call createVectorLayer(String) cannot be used, while
     * createSiteLayer and createRouteLayer fall back to the map CRS.
     */
    public Vector<WzrdContainerItem> createWzrdPagesBrief(boolean enableLoadToContext) {
        
        Vector<WzrdContainerItem> vec=new Vector<WzrdContainerItem>();
        
        pageContent1=new PageContentV1(this, vecds, enableLoadToContext);
        vec.addElement(pageContent1);
        
        return vec;
        
    }
    
    
    public Vector<MapDataSource> getAvPostgisDataSources() {
        
        // Asks the first page's data source manager for PostGIS sources only.
        return pageContent1.getMapDsManager().getDataSourceByType(MapDataSource.DS_POSTGIS);
        
    }
    

    public boolean isNeedCrs() {
        
        return needCrs;
        
    }
    
    
    public String getLayerTitle() {
        
        return pageContent1.getLayerTitle();
        
    }
    
    
    public String getLayerId() {
        
        return pageContent1.getLayerId();
        
    }
    
    
    public MapDataSource getLayerDataSource() {
        
        // The page's getDataSource can throw; here that becomes null after logging.
        try {
            
            return pageContent1.getDataSource();
            
        } catch (Exception ex) {
            
            System.err.println("NewVecLayerCreator.getLayerDataSource - "+ex.toString());
            
            return null;
            
        }
        
    }

    
    public boolean isLoadToContext() {
        
        return pageContent1.isLoadToContext();
        
    }
    
    
    /**
     * The layer type and attribute map both come from the second page.
     */
    public boolean createVectorLayer(String mapCrs) {
        
        int type=pageContent2.getLayerType();
        LinkedHashMap<String,int[]> attrs=pageContent2.getLayerAttrs();
        return createVectorLayer(type, attrs, mapCrs);
        
    }

    
    private boolean createVectorLayer(int ltype, LinkedHashMap<String,int[]> lattrs, String mapCrs) {
        
        try {

            // Layer id
            String lid=pageContent1.getLayerId();
            // Layer CRS
            String wktCrs=mapCrs;
            // Example: with needCrs true and the second page built, that page's CRS is used even
            // if it is null; after the brief builder the mapCrs argument stays.
            if (needCrs && pageContent2!=null) {
                
                wktCrs=pageContent2.getCrs();
                
            }
            CoordinateReferenceSystem crs=null;
            // A null, empty or blank WKT gives a generic 2D engineering CRS, while WKT that fails
            // to parse throws, and the method then returns false.
            if (wktCrs!=null && wktCrs.trim().length()>0) {
                
                crs=CRS.parseWKT(wktCrs);
                
            } else {

                crs=DefaultEngineeringCRS.GENERIC_2D;

            }
            
            MapDataSource mds=pageContent1.getDataSource();
            // The cast expects the source chosen on the first page to wrap a GeoTools DataStore;
            // anything else throws and gives false.
            DataStore ds=(DataStore)mds.getDataSource();
            
            LayerEditorUtils.createVectorLayer(lid, ltype, crs, lattrs, ds);
            // Runs only after creation succeeded, since an exception above skips it.
            finishVecLayerCreation(mds, lid);
            
            return true;
            
        } catch (Exception ex) {
            
            System.err.println("NewVecLayerCreator.createVectorLayer - "+ex.toString());
            
        }
        
        return false;
        
    }
    

    public boolean createSiteLayer(String mapCrs) {
        
        // Site layers use the fixed type code 1 and fixed attributes, with no second page
        // involved.
        int type=1;
        LinkedHashMap<String,int[]> attrs=createSiteAttrs();        
        return createVectorLayer(type, attrs, mapCrs);
        
    }
    
    
    public boolean createRouteLayer(String mapCrs) {
        
        // Route layers use the fixed type code 2.
        int type=2;
        LinkedHashMap<String,int[]> attrs=createRouteAttrs();        
        return createVectorLayer(type, attrs, mapCrs);
        
    }

}

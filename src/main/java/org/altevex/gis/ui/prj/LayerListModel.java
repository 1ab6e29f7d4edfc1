package org.altevex.gis.ui.prj;

import com.decerns.gislib2.utils.GisUtils;

import java.util.Vector;

import javax.measure.unit.Unit;
import javax.swing.AbstractListModel;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.utils.Utils;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.map.MapLayer;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 *  Model for the JList
 */

public class LayerListModel extends AbstractListModel {

    /**
     *  Item inside the list box
     */
    class LayerItemInfo {

        // Main object
        private MapDataSource dataSource = null;
        // Layer supported by the dataSource
        private MapLayer mapLayer = null;
        // String description to show for this item in the list
        private String itemDescr = null;

        /**
         * This throws ClassCastException if the data source is not a shapefile store. The data
         * source must report at least one layer id.
         */
        public LayerItemInfo(ShapeMapDataSource ds)
                throws Exception {
            dataSource = ds;
            ShapefileDataStore dataStore = (ShapefileDataStore) ds.getDataSource();
            FeatureSource fs = dataStore.getFeatureSource();
            mapLayer = new MapLayer(fs, null);
            String typeDescr = Utils.getMapLayerTypeAsStr(GisUtils.getMapLayerType(mapLayer));
            // Shown as "layerId [ type ] - path".
            itemDescr = ds.getDataSourceLayerIds().get(0) + " [ " + typeDescr + " ]" +
                    " - " + ds.getShapeFile().getPath();
        }

        /**
         * The data source must wrap an AbstractGridCoverage2DReader and report at least one layer
         * id.
         */
        public LayerItemInfo(RasterMapDataSource ds)
                throws Exception {
            dataSource = ds;
            AbstractGridCoverage2DReader rasterReader = (AbstractGridCoverage2DReader) ds.getDataSource();
            mapLayer = new MapLayer(rasterReader, null);
            String typeDescr = Utils.getMapLayerTypeAsStr(GisUtils.getMapLayerType(mapLayer));
            itemDescr = ds.getDataSourceLayerIds().get(0) + " [ " + typeDescr + " ]" +
                    " - " + ds.getRasterFile().getPath();
        }

        /**
         * The DataStore throws if layerID is not one of its type names.
         */
        public LayerItemInfo(PostgisMapDataSource ds, String layerID)
                throws Exception {
            dataSource = ds;
            DataStore dataStore = (DataStore) ds.getDataSource();
            FeatureSource fs = dataStore.getFeatureSource(layerID);
            mapLayer = new MapLayer(fs, null);
            String typeDescr = Utils.getMapLayerTypeAsStr(GisUtils.getMapLayerType(mapLayer));
            itemDescr = layerID + " [ " + typeDescr + " ]" +
                    " - " + ds.getDbName() + ", " + ds.getHostIp() + ":" + ds.getPort();
        }

        //  Main object
        public MapDataSource getDataSource() {
            return this.dataSource;
        }

        //  Layer supported by the dataSource
        public MapLayer getMapLayer() {
            return this.mapLayer;
        }

        //  Layer name or layer id (for shapes only one layer supported!)
        public String getMapLayerID() {
            return GisUtils.getMapLayerID(this.mapLayer);
        }

        //  Get source layer crs... Should be the same for all layers!
        public CoordinateReferenceSystem getMapLayerCRS() {
            return this.mapLayer.getFeatureSource().getSchema().getCoordinateReferenceSystem();
        }

        //  Get item descr
        public String getItemDescr() {
            return this.itemDescr;
        }

        //  Check equality when list getting built
        public boolean equals(LayerItemInfo item) {
            if (item == null) {
                return false;
            }

            String id1 = GisUtils.getMapLayerID(mapLayer);
            String id2 = GisUtils.getMapLayerID(item.getMapLayer());
            if (id1.equals(id2)) {
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            return this.itemDescr;
        }
    }

    //  List of the map layers
    private Vector<LayerItemInfo> items = new Vector<LayerItemInfo>();
    //  Keeps the uniform Coordinate Reference System used to display layers
    private CoordinateReferenceSystem curCRS = null;

    public LayerListModel() {
    }

    /**
     *  Return index of the given item or -1 if it is not found
     */
    private int getItemIndex(LayerItemInfo item) {
        for (int i = 0; i < items.size(); i++) {
            LayerItemInfo li = items.get(i);
            if (li.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     *  The new layer must be compatible with all the previously loaded layers by CRS
     */
    private boolean isCrsCompatible(LayerItemInfo item) {
        // The first item fixes curCRS for the whole list, and every later item is compared against
        // it. Once the list is empty again, the next item replaces curCRS.
        CoordinateReferenceSystem crs = item.getMapLayerCRS();
        if (items.size() <= 0) {
            this.curCRS = item.getMapLayerCRS();
            return true;
        }

        return GisUtils.checkCrsCompatibility(this.curCRS, crs);
    }

    /**
     *  Try to add the new LayerItemInfo.
     *  @param item : the item
     *  @return index of the added item
     * 
     *  @throws Exception in case when the failure is because of incompatible CRS
     *          or when new item already exist in items
     */
    private int addItem(LayerItemInfo item)
            throws Exception {

        // Both checks run before anything is appended, so a rejected item leaves the list
        // unchanged and fires no event.
        int index = getItemIndex(item);
        if (index >= 0) {
            throw new Exception("LayerListModel.addItem: Layer \"" + item.getMapLayerID() + "\" already loaded to the list!");
        }
        if (!isCrsCompatible(item)) {
            throw new Exception("LayerListModel.addItem: Layer's CRS is incorrect! All layers must have the same CRS!");
        }

        items.addElement(item);

        // The item was appended, so its index is size - 1; for example, the third item gets index
        // 2.
        return items.size() - 1;
    }

    //  Return the length of the list.
    @Override
    public int getSize() {
        return items.size();
    }

    /**
     *  Return the description of the item on the given position
     */
    @Override
    public Object getElementAt(int index) {
        // Out-of-range indexes return null instead of throwing. The same applies to the other *At
        // accessors.
        if (index < 0) {
            return null;
        }

        if (index >= items.size()) {
            return null;
        }

        // The JList renders the description string, not the LayerItemInfo itself.
        return items.get(index).getItemDescr();
    }

    /**
     *  Return the data source of the item on the given position
     */
    public MapDataSource getMapDataSourceAt(int index) {
        if (index < 0) {
            return null;
        }

        if (index >= items.size()) {
            return null;
        }

        return items.get(index).getDataSource();
    }

    //  Return the layer from the vector on the given position
    public MapLayer getMapLayerAt(int index) {
        if (index < 0) {
            return null;
        }

        if (index >= items.size()) {
            return null;
        }

        return items.get(index).getMapLayer();
    }

    //  Add new item to the list if its CRS is uniform with others
    public void addRasterItem(RasterMapDataSource ds)
            throws Exception {
        LayerItemInfo item = new LayerItemInfo(ds);
        int index = addItem(item);

        // The JList repaints only after this event, so it must follow the successful append.
        this.fireIntervalAdded(LayerListModel.this, index, index);
    }

    //  Add new item to the list if its CRS is uniform with others
    public void addShapeItem(ShapeMapDataSource ds)
            throws Exception {
        LayerItemInfo item = new LayerItemInfo(ds);
        int index = addItem(item);

        this.fireIntervalAdded(LayerListModel.this, index, index);
    }

    //  Add new item corresponding to one of the layers
    //  available from the postgis datasource
    public void addPostgisItem(PostgisMapDataSource ds, String layerID)
            throws Exception {
        LayerItemInfo item = new LayerItemInfo(ds, layerID);
        int index = addItem(item);

        this.fireIntervalAdded(LayerListModel.this, index, index);
    }

    public void removeItem(int index) {
        if ((index < 0) || (index >= items.size())) {
            return;
        }

        // curCRS is left unchanged here; getCRS keeps returning it even after the last item is
        // removed.
        items.remove(index);
        this.fireIntervalRemoved(LayerListModel.this, index, index);
    }

    //  Return true if a local crs is used
    public boolean isLocalCRS() {
        return GisUtils.isLocalCRS(this.curCRS);
    }

    //  Coord. system used for the map
    public CoordinateReferenceSystem getCRS() {
        return this.curCRS;
    }

    //  Coord. system used for the map as Well-Known Text string
    public String getCRSAsWkt() {
        if (this.isLocalCRS()) {
            return "Local CRS (Coordinate Reference System)";
        } else {
            return this.curCRS.toWKT();
        }
    }

    //  Units of the first axis of the map's coordinate system
    public Unit getMapUnits() {
        // if no layer were added :
        if (this.curCRS == null) {
            return null;
        }
        // Only axis 0 is consulted, e.g. degrees for a geographic CRS and metres for most
        // projected ones.
        return curCRS.getCoordinateSystem().getAxis(0).getUnit();
    }
}

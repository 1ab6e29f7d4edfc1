package org.altevex.gis.data;

import com.decerns.gislib2.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import org.altevex.gis.ui.prj.SettingsPane;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Container class and managing class for multiple map data sources (map layers). 
 * It's a central available datasources storage. 
 * MapDataSource is an abstract class for providing all available data sources
 * (data layers) from different data formats: postgis bases, shape files, raster
 * files and so on.
 * MapDataSourceManager stores all available data sources of type MapDataSource.
 * @see MapDataSource
 */
public class MapDataSourceManager
{
    /**
     * A position in this vector is the datasource index used by every index-based method and
     * stored as a value in mapAvDsLayers. Any change in positions must be followed by
     * rebuildAvDsLayersMap.
     */
    private Vector<MapDataSource> vecAvDs = new Vector<MapDataSource>();
    
    //Map for fast finding avaiable layer by its name (id)
    private HashMap<String,Integer> mapAvDsLayers = new HashMap<String,Integer>();
    
    
    public MapDataSourceManager()
    {
    }
    
    
    /**
     * Create MapDataSourceManager and add all data sources contained in the
     * given Vector
     * @param vecds 
     */
    public MapDataSourceManager(Vector<MapDataSource> vecds)
    {
        // Null is treated as empty. Duplicates and sources whose addition throws are skipped
        // without notice, so the manager may hold fewer sources than were given.
        if(vecds != null) {
            for(int i=0;i < vecds.size(); i++) {
                try {
                    addDataSource(vecds.get(i));
                } catch(Exception ex) {
                }
            }
        }
        
    }
    
    
    /**
     * Create MapDataSourceManager and load all data sources
     * stored in the given xml node 
     * @param parentElem Element with xml node ("DATASOURCES")
     * @throws Exception 
     */
    public MapDataSourceManager(Element parentElem) throws Exception
    {
        parseXmlFile(parentElem);
    }
    
    
    /**
     * Each layer id maps to one index only. If two sources expose the same id, put overwrites, so
     * the source with the highest index wins. Sources that return a null layer list contribute
     * nothing.
     */
    private void rebuildAvDsLayersMap()
    {
        mapAvDsLayers.clear();
        
        for(int i=0; i < vecAvDs.size(); i++) {
            MapDataSource ds = vecAvDs.get(i);
            Vector<String> vecLayers = ds.getDataSourceLayerIds();
            if(vecLayers != null) {
                for(String lid: vecLayers) {
                    mapAvDsLayers.put(lid,i);
                }
            }
        }
    }
    
    
    
    private void parseXmlFile(Element parentElem) throws Exception
    {        
        
        // getElementsByTagName matches DS elements at any depth under parentElem, in document
        // order.
        NodeList dsNodes = parentElem.getElementsByTagName("DS");
        
        for(int i=0; i < dsNodes.getLength(); i++) {
            MapDataSource ds = null;
            Element dsnode = (Element)dsNodes.item(i);
            
            // A missing or non-numeric TYPE throws NumberFormatException and stops loading;
            // sources already added stay registered. Codes with no case here, such as DS_UNKNOWN,
            // leave ds null, and the node is skipped.
            int type = Integer.parseInt(Utils.getSimpleElemValueAsStr(dsnode, "TYPE"));
            switch(type) {
                case MapDataSource.DS_SHAPE: {
                    String furl = SettingsPane.searchResourcePath(Utils.getSimpleElemValueAsStr(dsnode, "FILEURL"));
                    ds = new ShapeMapDataSource(furl);
                }
                    break;
                    
                case MapDataSource.DS_POSTGIS: {
                    String dbType = Utils.getSimpleElemValueAsStr(dsnode, "DBTYPE");
                    String hostIp = Utils.getSimpleElemValueAsStr(dsnode, "HOSTIP");
                    int port = Integer.parseInt(Utils.getSimpleElemValueAsStr(dsnode, "PORT"));
                    String dbName = Utils.getSimpleElemValueAsStr(dsnode, "DBNAME");
                    String schema = Utils.getSimpleElemValueAsStr(dsnode, "SCHEMA");
                    String user = Utils.getSimpleElemValueAsStr(dsnode, "USER");
                    String passwd = Utils.getSimpleElemValueAsStr(dsnode, "PASSWD");
                    ds = new PostgisMapDataSource(dbType, hostIp, port, dbName, schema, user, passwd);
                }
                    break;
                
                // All three raster codes share one path. RasterMapDataSource detects the concrete
                // format from the file, so the stored code is not passed on.
                case MapDataSource.DS_ARCGRID:
                case MapDataSource.DS_WORLDIMAGE:
                case MapDataSource.DS_GEOTIFF: {
                    String furl = SettingsPane.searchResourcePath(Utils.getSimpleElemValueAsStr(dsnode, "FILEURL"));
                    ds = new RasterMapDataSource(furl);
                }
                    break;
            }
            
            if(ds != null) {
                // A node equal to an earlier one throws here and aborts all remaining nodes.
                addDataSource(ds);
            }
        }
    }
    
    /**
     * Add given map datasource to the container.
     * If a data source is already registered in the container this function
     * throws an exception.
     * If a data source is different from all other into the container
     * the function returns the index of the added data source.
     * 
     * @param ds MapDataSource
     * @return added datasource index
     * @throws Exception 
     */
    public int addDataSource(MapDataSource ds) throws Exception
    {
        // Duplicates are judged by each subclass's equals(MapDataSource). For example, two Postgis
        // sources with the same host, port, database and schema but different users count as the
        // same.
        int index = getDataSourceIndex(ds);
        if( index >= 0) {
            throw new Exception("MapDataSourceManager.addDataSource - Data source already registered in the manager!");
        }
        
        vecAvDs.addElement(ds);
        // The new source is always at the tail, so no existing index shifts and the layer map can
        // be updated in place rather than rebuilt. A layer id that is already present is
        // reassigned to the new source.
        index = vecAvDs.size()-1;
        //Put map of new data source layers to the general hashmap of all available layers
        Vector<String> vecLayers = ds.getDataSourceLayerIds();
        if(vecLayers != null) {
            for(String lid: vecLayers) {
                mapAvDsLayers.put(lid, index);
            }
        }
        
        return index;
    }
    
    /**
     * Remove datasource with the given index (position) from the container.
     * If datasource is of type DataStore then it's DataStore.dispose() is called
     * before its removal and reset of the map of available layers. 
     * It's better to remove datasources from the container (from its tail)
     * rather than from the beginning.
     * Function throws an exception if the index is wrong - out of array.
     * @param index datasource index
     * @throws Exception 
     */
    public void removeDataSource(int index) throws Exception
    {
        // The store, or the raster coverage reader, is disposed before it is removed from the
        // vector.
        if( !(index < 0 || index >= vecAvDs.size())) {
            Object dataSource = vecAvDs.get(index).getDataSource(); 
            if(dataSource != null && dataSource instanceof DataStore) {
                DataStore dataStore = (DataStore)dataSource;  
                dataStore.dispose();
            } else if(dataSource instanceof AbstractGridCoverage2DReader) {
                ((AbstractGridCoverage2DReader)dataSource).dispose();
            }
                
            // Removal shifts every later index down by one, so the whole layer map is rebuilt
            // rather than edited.
            vecAvDs.remove(index);
            //Rebuild map of available layers
            rebuildAvDsLayersMap();
        } else {
            throw new Exception("MapDataSourceManager.removeDataSource: Data source with the given index ("+index+") doesn't exists!");
        }
    }
    
    
    /**
     * Remove all datasources from the container and from the map of available
     * map layers.
     * If any of the datasources is of type DataStore then it's DataStore.dispose()
     * is called.
     */
    public void removeAll()
    {
        // Same disposal rule as removeDataSource: stores and coverage readers are disposed.
        int sz = vecAvDs.size();
        for(int i=0; i < sz; i++) {
            Object dataSource = vecAvDs.get(i).getDataSource(); 
            if(dataSource != null && dataSource instanceof DataStore) {
                DataStore dataStore = (DataStore)dataSource;  
                dataStore.dispose();
            } else if(dataSource instanceof AbstractGridCoverage2DReader) {
                ((AbstractGridCoverage2DReader)dataSource).dispose();
            }
        }
        
        vecAvDs.removeAllElements();
        mapAvDsLayers.clear();
    }
    
    
    /**
     * Remove all datasources except given into the given vector (except vector elements)
     * from the container.
     * - make nothing for given data sources which are present in the container
     * - add to container data sources from the vector which aren't contained in it
     * - remove from container datasources which aren't contained into the given vector.
     * @param vecds Vector of datasources to retain
     * @throws Exception 
     */
    public void retainAll(Vector<MapDataSource> vecds) throws Exception
    {
        // A null or empty vector returns at once and leaves the container unchanged; it does not
        // clear it.
        if(vecds == null || vecds.size() <= 0) {
            return;
        }
        
        //Remove ds from the manager which aren't present in the vector
        for(int i=0;i < vecAvDs.size();) {
            MapDataSource mds = vecAvDs.get(i);
            
            boolean found = false;
            for(int j=0;j < vecds.size(); j++) {
                // Matching uses the container element's equals. A given source equal to a
                // registered one therefore keeps the registered object, not the given one.
                if(mds.equals(vecds.get(j))) {
                    found = true;
                    break;
                }
            }
            
            if(!found) {
                // i is not advanced after a removal because the next source has shifted into
                // position i.
                removeDataSource(i);
            } else {
                i++;
            }
        }
        
        //Now add new sources into manager
        for(int i=0;i < vecds.size(); i++) {
            MapDataSource mds = vecds.get(i);
            // Sources kept by the first pass are found here and are not added again.
            int index = getDataSourceIndex(mds);
            if(index < 0) {
                addDataSource(mds);
            }
        }
    }
    
    /**
     * Get map datasource with the given index (position) from the container
     * Function returns null if there aren't any map datasources in the container
     * and if index is wrong - out of array.
     * @return MapDataSource with the given index
     */
    public MapDataSource getDataSource(int index)
    {
        MapDataSource mds = null;
        
        if(!(index < 0 || index >= vecAvDs.size())) {
            mds = vecAvDs.get(index);
        }
        
        return mds;
    }
    
    
    /**
     * Get count of available data sources
     * @return available data sources count
     */
    public int getDataSourceCount()
    {
        return vecAvDs.size();
    }
    
    
    /**
     * Get datasource index (position) into an internal manager vector
     * of datasources.
     * Returns -1 if the given datasource isn't present in the manager.
     * @param ds MapDataSource
     * @return datasource index
     */
    public int getDataSourceIndex(MapDataSource ds)
    {
        if(ds == null) {
            return -1;
        }
        
        int sz = vecAvDs.size();
        for(int i=0; i < sz; i++) {
            MapDataSource ds1 = vecAvDs.get(i);
            if(ds.equals(ds1)) {
                return i; 
            }
        }
        
        return -1;
    }
    
    
    
    /**
     * Rebuild internal array of available map layers.
     * It is necessary to call this function after modifications of available
     * map datasources if these modifications lead to possible changes 
     * in the set of map data layers stored in any of map datasources - 
     * new layers were added to a datasource or some layers were removed.
     */
    public void refreshAvLayersList()
    {
        rebuildAvDsLayersMap();
    }
    
    
    /**
     * Get datasource index using its data layer id
     * @return datasource index or -1 if no datasource contains the given layer id
     */
    public int getDataSourceIndexByLid(String lid)
    {
        // Blank ids give -1, but the lookup uses lid as given, untrimmed, so " roads" and "roads"
        // are different keys.
        int index;
        if(lid == null || lid.trim().length() <= 0)
            index = -1;
        else {
            Integer iobj = mapAvDsLayers.get(lid);
            if(iobj == null)
                index = -1;
            else 
                index = iobj;
        }
        
        return index;
    }
    
    
    
    /**
     * Get datasource using its data layer id
     * @return MapDataSource or null if there is no datasourcdes in the manager
     * with the given layer id.
     */
    public MapDataSource getDataSourceByLid(String lid)
    {
        int index = getDataSourceIndexByLid(lid);
        
        if(index < 0)
            return null;
        
        // Indices in the layer map always refer to current positions, because additions only
        // append and every removal rebuilds the map.
        return vecAvDs.get(index);
    }
    
    
    /**
     * Get data source of the given type
     * @param dsType One of the following (see static fields): 
     * MapDataSource.DS_POSTGIS 
     * MapDataSource.DS_SHAPE 
     * MapDataSource.DS_ARCGRID
     * MapDataSource.DS_WORLDIMAGE
     * MapDataSource.DS_GEOTIFF
     * MapDataSource.DS_UNKNOWN
     * @return Vector of MapDataSource or null if there aren't any data sources of this type
     */
    public Vector<MapDataSource> getDataSourceByType(int dsType)
    {
        Vector<MapDataSource> vec = new Vector<MapDataSource>();
        
        for(int i=0;i < vecAvDs.size(); i++) {
            MapDataSource ds = vecAvDs.get(i);
            if(ds.getType() == dsType) {
                vec.addElement(ds);
            }
        }
        
        // Returns null rather than an empty vector when nothing matches, so callers must check for
        // null.
        if(vec.size() <= 0)
            return null;
        else
            return vec;
    }
    
    
    /**
     * Get all avaliable data sources
     * @return Vector of MapDataSource or null if there aren't any data sources
     */
    public Vector<MapDataSource> getAllDataSources()
    {
        // A new vector is returned, so callers may change it without affecting the container; the
        // source objects themselves are shared.
        Vector<MapDataSource> vec = new Vector<MapDataSource>();
        
        for(int i=0;i < vecAvDs.size(); i++) {
            vec.addElement(vecAvDs.get(i));
        }
        
        if(vec.size() <= 0)
            return null;
        else
            return vec;
    }
    
    
    /**
     * Return all datasources as xml fragment (string)
     * @return S String with xml fragment
     */
    public String toXml()
    {
        // Sources are written in container order, so loading through the Element constructor
        // restores the same indices, provided every node loads.
        String xml = "<DATASOURCES>";
        for(int i=0; i < vecAvDs.size(); i++) {
            MapDataSource ds = vecAvDs.get(i);
            if(ds != null) {
                xml += ds.toXml();
            }
        }
        xml += "</DATASOURCES>";
        
        return xml;
    }
}

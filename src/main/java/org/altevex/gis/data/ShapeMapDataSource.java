package org.altevex.gis.data;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Vector;

import org.geotools.data.DataStore;
import org.geotools.data.shapefile.ShapefileDataStore;

/**
 * Class for Shape file Datasources Connections
 * Shape datasource connects to the relevant geotools Shape DataStore
 * (org.geotools.data.shapefile.ShapefileDataStore).
 * Shape file contains only one datalayer in it, so each ShapeMapDataSource object
 * contains only one map datalayer.
 * Two ShapeMapDataSource objects are identical if they're connected to the
 * same shape file.
 * The shape file is read with the charset defCharset.
 * @see MapDataSource
 */
public class ShapeMapDataSource extends MapDataSource
{
    /**
     * Default charset of the shape file
     */
    public static Charset defCharset = Charset.forName("Cp1251");
    
    /**
     * defCharset is read at construction, so changing it affects only sources created afterwards.
     */
    private File shapeFile = null;
    private DataStore dataStore = null;
  

    /**
     * Create new Shape DataSource with the given shape File object
     * @param shapeFile
     * @throws Exception 
     */
    public ShapeMapDataSource(File shapeFile) throws Exception
    {
        if (shapeFile == null) {
            throw new Exception("ShapeMapDataSource - Shape file is null!");
        }
        
        this.type = MapDataSource.DS_SHAPE;
        this.shapeFile = shapeFile;
        // false turns off memory-mapped reading, and defCharset is used to decode the attribute
        // table.
        dataStore = new ShapefileDataStore(shapeFile.toURI().toURL(),false,defCharset);
    }
    
    
    /**
     * Create new Shape DataSource with the given path to shape file
     * @param fpath Path to shape file (file URI)
     * @throws Exception 
     */
    public ShapeMapDataSource(String fpath) throws Exception
    {
        // fpath must be an absolute file URI. Unlike RasterMapDataSource, neither constructor
        // checks that the file exists.
        if (fpath == null || fpath.trim().length() <= 0) {
            throw new Exception("ShapeMapDataSource - Path to shape file is empty!");
        }
        
        //The path is given as a file URI
        shapeFile = new File(new URI(fpath));
        
        this.type = MapDataSource.DS_SHAPE;
        dataStore = new ShapefileDataStore(shapeFile.toURI().toURL(),false,defCharset);
    }
    
    
    @Override
    protected void finalize()
    {
        if(dataStore != null)
            dataStore.dispose();
    }
    
    
    /**
     * Return shape file located on the local filesystem
     * @return Shape File
     */
    public File getShapeFile()
    {
        return shapeFile;
    }
    
    
    @Override
    public boolean equals(MapDataSource ds)
    {
        if(ds == null)
            return false;
        
        if(ds instanceof ShapeMapDataSource) {
            ShapeMapDataSource ds1 = (ShapeMapDataSource)ds;
            // Same pathname rule as RasterMapDataSource.equals: File.equals does not resolve
            // paths.
            return (shapeFile.equals(ds1.getShapeFile()));
        } else {
            return false;
        }
    }
    
    @Override
    public Object getDataSource()
    {
        return dataStore;
    }
    
    
    /*
     * Get Ids of all available map layers. Shape File Data Sources
     * each datasource has only one map data layer and its layer id is 
     * the name of its feature type.
     * @return Vector of String
     */
    @Override
    public Vector<String> getDataSourceLayerIds()
    {
        Vector<String> vec = new Vector<String>();
        
        try {
            // The cast always holds because both constructors create a ShapefileDataStore. Any
            // failure yields an empty vector, so the source is registered with no layer ids.
            String layerName = ((ShapefileDataStore)dataStore).
                    getFeatureSource().getSchema().getName().getLocalPart();
            vec.addElement(layerName);
        } catch(Exception ex) {
            System.err.println("ShapeMapDataSource.getAvailableLayers - "+ex.toString());
        }
        
        return vec;
    }
    
    @Override
    public String toXml()
    {
        String xml = "<DS>";
        xml += "<TYPE>"+type+"</TYPE>";
        try {
            // Only the file name is stored, as in RasterMapDataSource.toXml. If getCanonicalPath
            // throws, FILEURL is omitted.
            int indx = shapeFile.getCanonicalPath().lastIndexOf(File.separator);
            xml += "<FILEURL>"+escapeXml(shapeFile.getCanonicalPath().substring(indx+1))+"</FILEURL>";
        }catch(Exception ex) {
            System.err.println("ShapeFileMapDataSource.toXml - "+ex.toString());
        }
        xml += "</DS>";
        
        return xml;
    }
    
    private static String escapeXml(String s)
    {
        if(s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    
    @Override
    public String toString()
    {
        String str = "Shape File [Vector Map Layer]";
        str += " - "+ shapeFile.getPath();
        return str;
    }
}

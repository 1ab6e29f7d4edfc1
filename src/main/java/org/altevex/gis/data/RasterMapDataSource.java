package org.altevex.gis.data;

import com.decerns.gislib2.utils.Utils;

import java.io.File;
import java.net.URI;
import java.util.Vector;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.image.WorldImageReader;

/**
 * Class for raster map datasources (geotiff, worldimage, esri or grass ascii grid file)
 * RasterMapDataSource connects to the relevant geotools coverage reader
 * which depends on the current map data layer file and returns coverageReader 
 * used to access datalayer object.
 * Every RasterMapDataSource object contains only one map datalayer.
 * @see MapDataSource
 */
public class RasterMapDataSource extends MapDataSource
{
    /**
     * rasterFile, typeName and coverageReader are set together by the two detection methods and
     * reset together on failure.
     */
    private File rasterFile = null;
    private String typeName = null;
    private AbstractGridCoverage2DReader coverageReader = null;
    
    /**
     * Create new RasterMapDataSource with the given path to raster file 
     * @param fpath Path to raster file (file URI)
     * @throws Exception 
     */
    public RasterMapDataSource(String fpath) throws Exception
    {
        if (fpath == null || fpath.trim().length() <= 0) {
            throw new Exception("RasterMapDataSource - Path to raster file is empty!");
        }
        
        //The path is given as a file URI
        rasterFile = new File(new URI(fpath));
        
        // This check is reached only if fpath parsed as an absolute file URI, such as
        // file:/data/dem.tif; otherwise new URI or new File(URI) has already thrown.
        if(!rasterFile.exists()) {
            throw new Exception("RasterMapDataSource - File \""+fpath+"\" doesn't exists!");
        }
        
        // rasterFile is assigned again by the detection methods. If both methods fail, it is reset
        // to null and the constructor throws.
        boolean res = initCoverageParams(rasterFile);
        if(!res) {
            throw new Exception("RasterMapDataSource - Error occured during initialization!");
        }
    }
    
        
    /**
     * Create new RasterMapDataSource with the given raster file object
     * @param rasterFile
     * @throws Exception 
     */
    public RasterMapDataSource(File rasterFile) throws Exception
    {
        // Unlike the String constructor, this one sets the rasterFile field only through
        // initCoverageParams.
        if (rasterFile == null) {
            throw new Exception("RasterMapDataSource - Raster file is empty!");
        }
        
        if(!rasterFile.exists()) {
            throw new Exception("RasterMapDataSource - File \""+rasterFile.getPath()+"\" doesn't exists!");
        }
        
        boolean res = initCoverageParams(rasterFile);
        if(!res) {
            throw new Exception("RasterMapDataSource - Error occured during initialization!");
        }
    }
    
    
    @Override
    protected void finalize()
    {
        // The manager's removal methods dispose the coverage reader; this releases one that never
        // left a manager.
        if(coverageReader != null) {
            coverageReader.dispose();
        }
    }
    
    
    /**
     * Check what type of raster data source is represented by input file and
     * initialize datasource coverage reader for the given raster file.
     * Function tries to init different geotools readers in turn with different
     * methods: tryGridFormatFinder and tryPluginsDirectly. If both methods fails
     * then function returns false and datasource isn't inited.
     * @param rasterFile
     * @return boolean true if datasource was inited successfuly and false - if 
     * any errors occured during the datasource initialization.
     */
    private boolean initCoverageParams(File rasterFile)
    {
        // Format detection runs first; the extension-based fallback runs only if detection throws.
        boolean res = tryGridFormatFinder(rasterFile);
        if(res) {
            return true;
        }
        
        res = tryPluginsDirectly(rasterFile);
        return res;
    }
    
    
    /**
     * Check what type of raster data source is represented by input file and
     * initialize datasource coverage reader for the given raster file.
     * This methods checks datasource type and inits coverage reader using
     * serarching from GridFormatFinder The function tries
     * to use GridFormatFinder.findFormat(file) and 
     * then AbstractGridFormat.getReader(file) functions thrhough all the 
     * available registered readers.
     * If reader is found and it supports current raster file then 
     * datasource is inited and True is returned. If no any suitable 
     * for the current raster file reader were found the function returns false
     * leaving datasource with undefined type and non-inited coverage reader.
     * @param rasterFile
     * @return boolean true if datasource was inited successfuly and false - if 
     * proper coverage reader wasn't found.
     */
    private boolean tryGridFormatFinder(File rasterFile)
    {
        try {
            int ftype = DS_UNKNOWN;
            
            // ftype starts as DS_UNKNOWN. A format name other than the four listed is therefore
            // accepted with type DS_UNKNOWN, while typeName keeps that name.
            AbstractGridFormat gf = GridFormatFinder.findFormat(rasterFile);
           
            String fname = gf.getName();
            if(fname.equalsIgnoreCase("arcgrid") || fname.equalsIgnoreCase("grass")) {
                ftype = MapDataSource.DS_ARCGRID;
            } else if(fname.equalsIgnoreCase("worldimage")) {
                ftype = MapDataSource.DS_WORLDIMAGE;
            } else if(fname.equalsIgnoreCase("geotiff") ) {
                ftype = MapDataSource.DS_GEOTIFF;
            }
            
            // Fields are assigned only after getReader returns, so if it throws, the catch resets
            // them instead.
            AbstractGridCoverage2DReader reader = gf.getReader(rasterFile); 
            
            this.type = ftype;
            this.typeName = fname;
            this.rasterFile = rasterFile;
            this.coverageReader = reader;
            return true;
        } catch(Exception ex) {
            // Resetting here keeps a failed attempt from leaving partial state before
            // tryPluginsDirectly runs.
            this.type = DS_UNKNOWN;
            this.typeName = null;
            this.rasterFile = null;
            this.coverageReader = null;
            System.err.println("RasterMapDataSource.tryGridFormatFinder - "+ex.toString());
            return false;
        }
    }
    
    
    /**
     * Try to init coverage reader for GridCoverage2DReader 
     * using plugins from geotools library directly by creating 
     * GeoTiffReader, ArcGridReader and WorldImageReader objects.
     * This function inits coverage reader only by file extension without 
     * any validation or checks. It is used when GridFormatFinder
     * doesn't find a suitable reader.
     * @param rasterFile
     * @return boolean true if datasource finally was successfuly created and false otherwise
     */
    private boolean tryPluginsDirectly(File rasterFile)
    {
        try {
            int ftype = DS_UNKNOWN;
            String fname = null;
            Object o = null;
            
            // This takes the text after the last dot. With no dot, lastIndexOf returns -1 and the
            // whole name is used: "dem.asc" gives "asc", "dem" gives "dem".
            String ext = rasterFile.getName().
                    substring(rasterFile.getName().lastIndexOf('.')+1);
            if(ext.equalsIgnoreCase("asc") || ext.equalsIgnoreCase("grd")) {
                //ESRI grid or GRASS grd file
                
                ftype = MapDataSource.DS_ARCGRID;
                // ESRI and GRASS ascii grids are both read with ArcGridReader; only typeName
                // differs ("arcgrid" or "grass").
                o = new ArcGridReader(rasterFile);
                fname = "arcgrid"; 
                
            } else if(ext.equalsIgnoreCase("arx") || ext.equalsIgnoreCase("grass")) {
                //GRASS ascii grid file
                ftype = MapDataSource.DS_ARCGRID;
                o = new ArcGridReader(rasterFile);
                fname = "grass";
                
            } else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") 
                    || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif")) {
                 //Worldimage files: png, gif, jpeg and jpg
                
                ftype = MapDataSource.DS_WORLDIMAGE;
                o = new WorldImageReader(rasterFile);
                fname = "worldimage";
  
            } else if(ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff") ) {
                
                ftype = MapDataSource.DS_GEOTIFF;
                o = new GeoTiffReader(rasterFile);
                fname = "geotiff";
            } 
            if(o == null) {
                throw new Exception("Unknown raster file type: " + ext);
            }
            
  
            this.type = ftype;
            this.typeName = fname;
            this.rasterFile = rasterFile;
            // Every reader created above is an AbstractGridCoverage2DReader, so the cast holds. A
            // reader constructor that fails, or an extension none of them takes, throws into the
            // catch.
            this.coverageReader = (AbstractGridCoverage2DReader)o; 
            return true;
        } catch(Exception ex) {
            this.type = DS_UNKNOWN;
            this.typeName = null;
            this.rasterFile = null;
            this.coverageReader = null;
            System.err.println("RasterMapDataSource.tryPluginsDirectly - "+ex.toString());
            return false;
        }
    }
    
    
    /**
     * Return raster file located on the local file system
     * @return raster File
     */
    public File getRasterFile()
    {
        return rasterFile;
    }
    
    
    /**
     * Return type of this raster datasource in string form.
     * Returns the geotools format name, e.g. arcgrid, grass, worldimage or geotiff
     * @return String 
     */
    public String getTypeName()
    {
        return typeName;
    }
    
    
    @Override
    public boolean equals(MapDataSource ds)
    {
        if(ds == null)
            return false;
        
        if(ds instanceof RasterMapDataSource) {
            RasterMapDataSource ds1 = (RasterMapDataSource)ds;
            // File.equals compares abstract pathnames, not canonical paths, so the same file
            // reached through a relative and an absolute path counts as two different sources.
            return (rasterFile.equals(ds1.getRasterFile()));
        } else {
            return false;
        }
    }
    
    
    @Override
    public Object getDataSource()
    {
        return coverageReader;
    }
    
    
    /*
     * Get Ids of all available map layers. For Raster File Data Sources
     * each datasource has only one map data layer and its layer id is 
     * raster file name.
     * @return Vector of String
     */
    @Override
    public Vector<String> getDataSourceLayerIds()
    {
        Vector<String> vec = new Vector<String>();
        
        // Unlike the vector sources, exceptions here are not caught. They reach the caller, such
        // as addDataSource or rebuildAvDsLayersMap.
        String layerName = Utils.getFileName(coverageReader.getSource().toString());
        vec.addElement(layerName);
       
        return vec;
    }

    
    @Override
    public String toXml()
    {
        String xml = "<DS>";
        xml += "<TYPE>"+type+"</TYPE>";
        // For rasters, parseXmlFile reads only TYPE and FILEURL; the format is detected again from
        // the file on load.
        xml += "<TYPENAME>"+escapeXml(typeName)+"</TYPENAME>";
        try {
            // Only the name after the last separator is written, e.g. /data/maps/dem.tif gives
            // dem.tif; loading resolves it through SettingsPane.searchResourcePath. If
            // getCanonicalPath throws, FILEURL is omitted.
            int indx = rasterFile.getCanonicalPath().lastIndexOf(File.separator);
            xml += "<FILEURL>"+escapeXml(rasterFile.getCanonicalPath().substring(indx+1))+"</FILEURL>";
        }catch(Exception ex) {
            System.err.println("RasterFileMapDataSource.toXml - "+ex.toString());
        }
        
        xml += "</DS>";
        
        return xml;
    }
    
    private static String escapeXml(String s)
    {
        if(s == null)
            return null;
        // & comes first for the same reason as in the other sources' escapeXml.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    
    @Override
    public String toString()
    {
        String str = "";
        switch(type) {
            case DS_WORLDIMAGE: str = "World Image File [Raster Map Layer]"; 
                break;
            case DS_GEOTIFF: str = "GeoTiff File [Raster Map Layer]"; 
                break;
            case DS_ARCGRID: str = "ESRI or Grass Grid File [Raster Map Layer]"; 
                break;
            default: str = "Unknown Data Source";
         }
        str += " - "+ rasterFile.getPath();
        return str;
    }
}

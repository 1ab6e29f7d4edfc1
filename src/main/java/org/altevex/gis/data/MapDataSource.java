package org.altevex.gis.data;

import java.util.Vector;

/**
 * Base class for all available data sources (databases, files, webservices ...)
 * MapDataSource - abstract class for providing all available data sources. 
 * Every specific datasource must be provided by extending MapDataSource and
 * filling relevant fields - type, description etc and implementing methods
 * of this base class properly for the specific datasource .
 * Two datasources are identical if they're of the same type and refer to
 * the same data. But different datasource objects might contain the same
 * data layers (layers with the same names).
 */
public abstract class MapDataSource 
{   
    /** Unknown data source */
    public static final int DS_UNKNOWN = 0;
    
    /** Postgis database */
    public static final int DS_POSTGIS = 1;
    
     /** Shape File */
    public static final int DS_SHAPE = 10;
    
    /** ESRI or Grass ASCII Grid*/
    public static final int DS_ARCGRID = 20;
    
    /** World Image */
    public static final int DS_WORLDIMAGE = 30;
    
    /** Geo Tiff File */
    public static final int DS_GEOTIFF = 31;
    
    /** 
     * Type of this datasource
     * MapDataSource.DS_POSTGIS 
     * MapDataSource.DS_SHAPE 
     * MapDataSource.DS_ARCGRID
     * MapDataSource.DS_WORLDIMAGE
     * MapDataSource.DS_GEOTIFF
     * MapDataSource.DS_UNKNOWN (default)
     */
    protected int type = DS_UNKNOWN;
  
    /**
     * Null until setDescription is called. No toXml shown here writes it, so the description is
     * lost when sources are saved to xml and loaded again.
     */
    private String description = null;
    
    
    /**
     * Get datasource type
     * @return one of the following (see static fields): 
     * MapDataSource.DS_POSTGIS 
     * MapDataSource.DS_SHAPE 
     * MapDataSource.DS_ARCGRID
     * MapDataSource.DS_WORLDIMAGE
     * MapDataSource.DS_GEOTIFF
     * MapDataSource.DS_UNKNOWN
     */
    public int getType() 
    {
        // These codes are written as the TYPE element in xml and parsed back by
        // MapDataSourceManager, so changing a constant's value breaks saved files. Subclasses set
        // type; otherwise it stays DS_UNKNOWN.
        return type;
    }
    
    /**
     * Get datasource type in text form
     * @return String with datasource type
     */
    public String getTypeAsStr() 
    {
        // DS_UNKNOWN and any code not listed here fall to the default text.
        switch(type) {
            case DS_SHAPE: return "Shape File"; 
            case DS_POSTGIS: return "Postgis DB"; 
            case DS_WORLDIMAGE: return "World Image File"; 
            case DS_GEOTIFF: return "GeoTiff File"; 
            case DS_ARCGRID: return "ESRI GRID or Grass Grid File"; 
            default: return "Unknown Data Source";
        }
    }
    
    /**
     * Get description of this datasource.
     * Description can be empty.
     * @return String with description
     */
    public String getDescription() 
    {
        return description;
    }
    
    /**
     * Set description of this datasource.
     * Description can be empty.
     * @param descr 
     */
    public void setDescription(String descr) 
    {
        this.description = descr;
    }
    
    
    /**
     * Compare given datasource object with this one and return true if
     * they're equals (of the same type of the same object - names, urls) one
     * which is specified in a particular implementation.
     * @param ds MapDataSource
     * @return boolean 
     */
    public abstract boolean equals(MapDataSource ds);
    
    
    /**
     * Get datasource object (shape file, grid file, postgis
     * database connector, etc - returns geotools datastore or coverage
     * reader objects).
     * @return Object
     */
    public abstract Object getDataSource();  
    
    
    /**
     * Get Ids of all layers, which are contained in this data source.
     * Raster file contains only one data layer, but one shape or 
     * postgis database may contain many such layers.
     * @return Vector of String
     */
    public abstract Vector<String> getDataSourceLayerIds(); 
    
    
    /**
     * Return datasource settings as xml fragment (string)
     * @return String with xml
     */
    public abstract String toXml();
   
    
    /**
     * Subclasses override this with their own text. This version gives only the type label with a
     * vector or raster marker.
     */
    @Override
    public String toString()
    {
        String str = "";
        switch(type) {
            case DS_SHAPE: str = "Shape File [Vector Map Layer]"; 
                break;
            case DS_POSTGIS: str = "Postgis DB [Vector Map Layer]"; 
                break;
            case DS_WORLDIMAGE: str = "World Image File [Raster Map Layer]"; 
                break;
            case DS_GEOTIFF: str = "GeoTiff File [Raster Map Layer]"; 
                break;
            case DS_ARCGRID: str = "ESRI or Grass Grid File [Raster Map Layer]"; 
                break;
            default: str = "Unknown Data Source";
         }
        return str;
    }
}

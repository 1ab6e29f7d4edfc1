package org.altevex.gis.data;

import java.util.HashMap;
import java.util.Vector;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;

/**
 * Class for Postgis datasourse connections
 * PostgisMapDataSource stores all parameters needed to connect to the Postgis 
 * database and read data layers from it.
 * Every instance of a PostgisMapDataSource contains only one datasource 
 * connection - for one database and one postgis schema. Although it can
 * contain many different map postgis table layers.
 * 
 * Two PostgisMapDataSource objects are identical if they refer to the same
 * database - they have equal db type, host, port, database name and schema.
 * 
 * PostgisMapDataSource uses geotools library for postgis bases connections.
 * Constructor creates a geotools Postgis Data Store.
 * @see MapDataSource
 */
public class PostgisMapDataSource extends MapDataSource
{
    /**
     * These field defaults are replaced by setupPostgisMapDataSource, which every constructor
     * calls.
     */
    private String dbType = "postgis";
    private String hostIp = null;
    private int port = 5432;
    private String dbName = null;
    private String schema = "public";
    private String user = null;
    private String password = null;
    private HashMap<String,String> params = null;
    private DataStore dataStore = null;
    
    /**
     * Create new Postgis DataSource with the given parameters
     * @param dbType ("postgis" by default)
     * @param host IP adress of the host with Postgis DBMystem 
     * @param port Connection port (5432 by default)
     * @param dbname Postgis Database name 
     * @param schema Postgis Schema 
     * @param user DB user name
     * @param passwd DB user password
     * @throws Exception 
     */
    public PostgisMapDataSource(String dbType, String host, int port, String dbname, String schema, String user, String passwd) throws Exception
    {
        setupPostgisMapDataSource(dbType, host, port, dbname, schema, user, passwd);
    }
    
    
    /**
     * Create new Postgis DataSource with the given parameters
     * with default postgis dbtype ("postgis") and default schema ("public");
     * @param host IP adress of the host with Postgis DBMystem 
     * @param port Connection port (5432 by default)
     * @param dbname Postgis Database name 
     * @param user DB user name
     * @param passwd DB user password
     * @throws Exception 
     */
    public PostgisMapDataSource(String host, int port, String dbname, String user, String passwd) throws Exception
    {
        setupPostgisMapDataSource("postgis", host, port, dbname, "public", user, passwd);
    }
    
    /**
     * Create new Postgis DataSource based on the given parameters map.
     * The given parameters map must have correct set on keys:
     * dbtype, host, port, database, schema, user, passwd - 
     * with the exact same mapping as used by geotools.
     * @param params 
     * @throws Exception 
     */
    public PostgisMapDataSource(HashMap<String,String> params) throws Exception
    {
        // Only the entry count is checked, yet seven keys are read. A missing dbtype or schema
        // falls back to its default, a missing port throws NumberFormatException, and a missing
        // host, database, user or passwd throws in setupPostgisMapDataSource.
        if(params == null || params.size() < 5) {
            throw new Exception("Incorrect params map!");
        }
        
        String paramDbtype = params.get("dbtype");
        String paramHost = params.get("host");
        int paramPort = Integer.parseInt(params.get("port"));
        String paramDatabase = params.get("database");
        String paramSchema = params.get("schema");
        String paramUser = params.get("user");
        String paramPasswd = params.get("passwd");
        
        setupPostgisMapDataSource(paramDbtype, paramHost, paramPort, paramDatabase, paramSchema, paramUser, paramPasswd);
    }
    
    
    @Override
    protected void finalize()
    {
        // Disposes the store when the object is collected, if one was created.
        if(dataStore != null)
            dataStore.dispose();
    }
    
    
    
    /**
     * Set up all the connection properties of Postgis datasource
     * @param dbType ("postgis" by default)
     * @param host IP adress of the host with Postgis DBMystem 
     * @param port Connection port (5432 by default)
     * @param dbname Postgis Database name 
     * @param schema Postgis Schema ("public" by default)
     * @param user DB user name
     * @param passwd DB user password
     * @throws Exception 
     */
    public void setupPostgisMapDataSource(String dbType, String host, int port, String dbname, String schema, String user, String passwd) throws Exception
    {
        // Blank dbType and schema, and a non-positive port, fall back to defaults. A blank host,
        // database, user or password throws before any field is assigned, so a failed call leaves
        // the object unchanged.
        if(dbType == null || dbType.trim().length() <= 0) {
            dbType = "postgis";
        }
        
        if(host == null || host.trim().length() <= 0) {
            throw new Exception("IP adress of the host is not set!");
        }
        
        if(port <= 0) {
            port = 5432;
        }
        
        if(dbname == null || dbname.trim().length() <= 0) {
            throw new Exception("Database name is not set!");
        }
        
        if(schema == null || schema.trim().length() <= 0) {
            schema = "public";
        }
        
        if(user == null || user.trim().length() <= 0) {
            throw new Exception("User name is not set!");
        }
        
        if(passwd == null || passwd.trim().length() <= 0) {
            throw new Exception("Password is not set!");
        }
        
        // Fields are assigned only after all checks pass. init builds params from these fields, so
        // it must be called last.
        this.dbType = dbType;
        this.hostIp = host;
        this.port = port;
        this.dbName = dbname;
        this.schema = schema;
        this.user = user;
        this.password = passwd;
        this.type = MapDataSource.DS_POSTGIS;
        
        init();
    }
    
    
    
    /**
     * Create Postgis Data Store based on the existing connectin parameters
     * Creates params map with connection properties of Postgis datasource
     * with the mapping correct for geotools and creates Geotools.DataStore.
     * Function is called from setupPostgisMapDataSource, after datasource
     * properties are set.
     * @throws Exception 
     */
    private void init() throws Exception
    {
        // These are the keys passed to DataStoreFinder and the same ones the map constructor
        // reads. The port is stored as text, e.g. 5432 becomes "5432".
        params = new HashMap<String,String>();
        params.put("dbtype",dbType);
        params.put("host",hostIp);
        params.put("port",""+port);
        params.put("database",dbName);
        params.put("schema",schema);
        params.put("user", user);
        params.put("passwd", password);
        
        // The result is null if no registered factory accepts the params; getDataSourceLayerIds
        // then returns an empty vector. A store of earlier settings is disposed first.
        if(dataStore != null)
            dataStore.dispose();
        dataStore = DataStoreFinder.getDataStore(params);
    }
    
    
    /**
     * Return datasource database type
     * @return String with DB type - "postgis" by default
     */
    public String getDbType()
    {
        return dbType;
    }
    
    
    /**
     * Return datasource host IP adress
     * @return String with host IP
     */
    public String getHostIp()
    {
        return hostIp;
    }
    
    
    /**
     * Return datasource port
     * @return int port
     */
    public int getPort()
    {
        return port;
    }
    
    
    /**
     * Get Database name
     * @return String with database name
     */
    public String getDbName()
    {
        return dbName;
    }
    
    
    /**
     * Get Schema name
     * @return String with schema name
     */
    public String getSchema()
    {
        return schema;
    }
    
    /**
     * Get user name
     * @return String with user name
     */
    public String getUser()
    {
        return user;
    }
    
     /**
     * Get user password
     * @return String with user password
     */
    public String getPassword()
    {
        return password;
    }
    
    
    /**
     * Get params map of Postgis dosource with the mapping correct for geotools
     * @return HashMap
     */
    public HashMap<String,String> getParams()
    {
        // Returns the internal map itself. Changes made by the caller alter the stored params but
        // not the dataStore already created.
        return params;
    }
    
    
    @Override
    public Object getDataSource()
    {
        return dataStore;
    }
    
    
    /*
     * Get Ids of all available map layers. For Postgis Data Source each data 
     * layer is a table in the correspondent postgis schema and data layer id 
     * is a table name.
     * @return Vector of String
     */
    @Override
    public Vector<String> getDataSourceLayerIds()
    {
        Vector<String> vec = new Vector<String>();
        
        try {
             // Each type name is a table in the schema and becomes one layer id. Any failure,
             // including a null dataStore, is logged and yields an empty vector.
             String typeNames[] = dataStore.getTypeNames();
             for(String tn: typeNames) {
                 vec.addElement(tn);
             }
        } catch(Exception ex) {
            System.err.println("PostgisMapDataSource.getAvailableLayers - "+ex.toString());
        }
        
        return vec;
    }
    
    @Override
    public boolean equals(MapDataSource ds)
    {
        if(ds == null)
            return false;
        
        if(ds instanceof PostgisMapDataSource) {
            PostgisMapDataSource ds1 = (PostgisMapDataSource)ds;
            
            // Identity covers db type, host, port, database and schema, all compared ignoring case
            // except the port. User and password are not compared.
            if(!dbType.equalsIgnoreCase(ds1.getDbType()))
                return false;
            
            if(!hostIp.equalsIgnoreCase(ds1.getHostIp()))
                return false;
            
            if(port != ds1.getPort())
                return false;
            
            if(!dbName.equalsIgnoreCase(ds1.getDbName()))
                return false;
            
            if(!schema.equalsIgnoreCase(ds1.getSchema()))
                return false;
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public String toXml()
    {
        String xml = "<DS>";
        // These element names are the ones parseXmlFile reads back, so renaming one breaks
        // loading.
        xml += "<TYPE>"+type+"</TYPE>";
        xml += "<DBTYPE>"+escapeXml(dbType)+"</DBTYPE>";
        xml += "<HOSTIP>"+escapeXml(hostIp)+"</HOSTIP>";
        xml += "<PORT>"+port+"</PORT>";
        xml += "<DBNAME>"+escapeXml(dbName)+"</DBNAME>";
        xml += "<SCHEMA>"+escapeXml(schema)+"</SCHEMA>";
        xml += "<USER>"+escapeXml(user)+"</USER>";
        xml += "<PASSWD>"+escapeXml(password)+"</PASSWD>";
        xml += "</DS>";
        
        return xml;
    }
    
    private static String escapeXml(String s)
    {
        if(s == null)
            return null;
        // & is replaced first so the ampersands added by the later replacements are not escaped
        // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null stays null, and concatenation then
        // writes the text "null".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    @Override
    public String toString()
    {
        String str = "Postgis DB [Vector Map Layers]";
        str += " - "+hostIp+":"+port;
        str += ", "+ dbName;
        return str;
    }
}

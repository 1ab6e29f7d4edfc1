/*
 * Stand-in for GeoTools' org.geotools.data.DataStoreFinder with its PostGIS module (GeoTools 2.x is
 * not served): PostGIS is the only kind of store it finds.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

import org.geotools.data.postgis.PostgisDataStore;

public final class DataStoreFinder {

    private DataStoreFinder() {
    }

    /**
     * A PostGIS store for dbtype "postgis" and a database name (keys host, port, database, schema,
     * user, passwd), null for other params; throws when the database cannot be reached.
     */
    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        if (params == null || !"postgis".equalsIgnoreCase(param(params, "dbtype", ""))) return null;
        String database = param(params, "database", null);
        if (database == null) return null;
        return new PostgisDataStore(param(params, "host", "localhost"), param(params, "port", "5432"), database,
                param(params, "schema", "public"), param(params, "user", null), param(params, "passwd", null));
    }

    private static String param(Map<String, ?> params, String key, String def) {
        Object v = params.get(key);
        return v == null || v.toString().trim().isEmpty() ? def : v.toString();
    }
}

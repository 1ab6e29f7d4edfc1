/*
 * Stand-in for GeoTools' PostGIS module (GeoTools 2.x is not served): a DataStore over the spatial
 * tables of one schema of a PostGIS database, through the PostgreSQL JDBC driver and JTS WKB.
 */
package org.geotools.data.postgis;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.store.AbstractFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.filter.identity.FeatureIdImpl;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Type names are the tables listed in geometry_columns; fids are "table.primaryKey". */
public class PostgisDataStore implements DataStore {

    private static final Class<?>[] GEOMETRIES = {Point.class, MultiPoint.class, LineString.class,
        MultiLineString.class, Polygon.class, MultiPolygon.class, Geometry.class};

    private final String schema;
    private final String url;
    private final Properties props = new Properties();
    private Connection con;

    public PostgisDataStore(String host, String port, String database, String schema, String user, String passwd)
            throws IOException {
        this.schema = schema;
        if (user != null) props.setProperty("user", user);
        if (passwd != null) props.setProperty("password", passwd);
        // text parameters are typed by the server: fid keys and edited texts reach numeric columns
        props.setProperty("stringtype", "unspecified");
        url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        connect();
    }

    private void connect() throws IOException {
        try {
            con = DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            throw new IOException("Cannot connect to the PostGIS database " + url.substring(18) + ": " + e.getMessage(), e);
        }
    }

    public String[] getTypeNames() throws IOException {
        // Only tables listed in geometry_columns become type names here, and getFeatureSource
        // throws for any other table, whereas GeoTools' JDBC PostGIS store also lists non-spatial
        // tables and views.
        return tx(c -> {
            List<String> names = new ArrayList<String>();
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT DISTINCT f_table_name FROM geometry_columns WHERE f_table_schema = ? ORDER BY 1")) {
                st.setString(1, schema);
                ResultSet rs = st.executeQuery();
                while (rs.next()) names.add(rs.getString(1));
            }
            return names.toArray(new String[0]);
        });
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException {
        return tx(c -> new Table(c, typeName));
    }

    /** Creates the table: "gid" serial primary key, then the attributes in the type's order. */
    public void createSchema(SimpleFeatureType type) throws IOException {
        // The generated key column is named "gid" here, whereas GeoTools' JDBC stores name it
        // "fid".
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(q(schema)).append('.')
                .append(q(type.getTypeName())).append(" (\"gid\" serial PRIMARY KEY");
        for (AttributeDescriptor ad : type.getAttributeDescriptors()) {
            sql.append(", ").append(q(ad.getLocalName())).append(' ').append(sqlType(ad));
        }
        tx(c -> {
            try (Statement st = c.createStatement()) {
                st.executeUpdate(sql.append(')').toString());
            }
            return null;
        });
    }

    public synchronized void dispose() {
        if (con == null) return;
        try {
            con.close();
        } catch (SQLException e) {
            // the connection is dropped either way
        }
        con = null;
    }

    private interface Work<R> {
        R run(Connection c) throws Exception;
    }

    /** Runs the work in one transaction; every failure comes out as an IOException. */
    private synchronized <R> R tx(Work<R> work) throws IOException {
        // a disposed store connects again when it is used, as a shapefile store reopens its files
        if (con == null) connect();
        try {
            con.setAutoCommit(false);
            R r = work.run(con);
            con.commit();
            return r;
        } catch (Exception e) {
            try {
                con.rollback();
            } catch (SQLException ignored) {
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        } finally {
            try {
                con.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    private static String q(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static Class<?> geometryClass(String typeName) {
        for (Class<?> c : GEOMETRIES) {
            if (c.getSimpleName().equalsIgnoreCase(typeName)) return c;
        }
        return Geometry.class;
    }

    private static String sqlType(AttributeDescriptor ad) throws IOException {
        Class<?> b = ad.getType().getBinding();
        if (ad instanceof GeometryDescriptor) {
            Integer srid = null;
            try {
                srid = CRS.lookupEpsgCode(((GeometryDescriptor) ad).getCoordinateReferenceSystem(), false);
            } catch (Exception e) {
                // no EPSG code: srid 0
            }
            return "geometry(" + geometryClass(b.getSimpleName()).getSimpleName().toUpperCase() + ", "
                    + (srid == null ? 0 : srid) + ")";
        }
        if (b == Integer.class) return "integer";
        if (b == Long.class) return "bigint";
        if (b == Double.class) return "double precision";
        if (b == String.class) return ad.getLength() > 0 ? "varchar(" + ad.getLength() + ")" : "varchar";
        if (b == Boolean.class) return "boolean";
        if (Date.class.isAssignableFrom(b)) return "timestamp";
        // Bindings such as Float, Short and BigDecimal fail here, whereas GeoTools' JDBC stores
        // map them to real, smallint and numeric columns.
        throw new IOException("Unsupported attribute type " + b.getName() + " of " + ad.getLocalName());
    }

    private static Class<?> binding(String pgType) {
        switch (pgType) {
            // Here int2 reads as Integer, float4 and numeric as Double, and date as
            // java.util.Date; GeoTools' JDBC stores map them to Short, Float, BigDecimal and
            // java.sql.Date.
            case "int2": case "int4": return Integer.class;
            case "int8": return Long.class;
            case "float4": case "float8": case "numeric": return Double.class;
            case "varchar": case "text": case "bpchar": return String.class;
            case "bool": return Boolean.class;
            case "date": case "timestamp": case "timestamptz": return Date.class;
            default: return null;
        }
    }

    private static CoordinateReferenceSystem parseCrs(String wkt) {
        try {
            return wkt == null ? null : CRS.parseWKT(wkt);
        } catch (Exception e) {
            return null;
        }
    }

    /** One spatial table with a primary key: its type comes from the catalog, its rows are the features. */
    private class Table extends AbstractFeatureSource implements FeatureStore<SimpleFeatureType, SimpleFeature> {

        private final String name;
        private final String sqlName;
        private final SimpleFeatureType type;
        private String pk;
        private String geomColumn;
        private String geomType;
        private int srid;

        Table(Connection c, String name) throws Exception {
            this.name = name;
            sqlName = q(schema) + "." + q(name);
            CoordinateReferenceSystem crs;
            try (PreparedStatement st = c.prepareStatement("SELECT g.f_geometry_column, g.srid, g.type, s.srtext"
                    + " FROM geometry_columns g LEFT JOIN spatial_ref_sys s ON s.srid = g.srid"
                    + " WHERE g.f_table_schema = ? AND g.f_table_name = ?")) {
                st.setString(1, schema);
                st.setString(2, name);
                ResultSet rs = st.executeQuery();
                if (!rs.next()) throw new IOException("No spatial table " + name + " in schema " + schema);
                // Only the one geometry_columns row read here becomes the geometry. The query has
                // no ORDER BY, so which row is read is not fixed. A second geometry column has no
                // binding and is left out, whereas GeoTools exposes every geometry column.
                geomColumn = rs.getString(1);
                srid = rs.getInt(2);
                geomType = rs.getString(3);
                crs = parseCrs(rs.getString(4));
            }
            List<AttributeDescriptor> attrs = new ArrayList<AttributeDescriptor>();
            try (PreparedStatement st = c.prepareStatement("SELECT a.attname, t.typname, a.atttypmod,"
                    + " EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = a.attrelid AND i.indisprimary"
                    + " AND a.attnum = ANY (i.indkey))"
                    + " FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid JOIN pg_class r ON r.oid = a.attrelid"
                    + " JOIN pg_namespace n ON n.oid = r.relnamespace"
                    + " WHERE n.nspname = ? AND r.relname = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum")) {
                st.setString(1, schema);
                st.setString(2, name);
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    String col = rs.getString(1);
                    Class<?> b = binding(rs.getString(2));
                    if (rs.getBoolean(4)) {
                        pk = col;
                    } else if (col.equals(geomColumn)) {
                        attrs.add(new GeometryDescriptorImpl(col, geometryClass(geomType), crs));
                    } else if (b != null) {
                        // atttypmod of varchar(n) and char(n) is n + 4
                        attrs.add(new AttributeDescriptorImpl(col, b, b == String.class ? Math.max(rs.getInt(3) - 4, 0) : 0));
                    }
                }
            }
            if (pk == null) throw new IOException("Table " + name + " has no primary key");
            type = new SimpleFeatureTypeImpl(name, attrs);
        }

        public SimpleFeatureType getSchema() {
            return type;
        }

        public DataStore getDataStore() {
            return PostgisDataStore.this;
        }

        public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
            StringBuilder sql = new StringBuilder("SELECT ").append(q(pk));
            for (AttributeDescriptor ad : type.getAttributeDescriptors()) {
                String col = q(ad.getLocalName());
                sql.append(", ").append(ad instanceof GeometryDescriptor ? "ST_AsEWKB(" + col + ")" : col);
            }
            // Rows come back sorted by primary key, whereas GeoTools adds no ORDER BY unless a
            // sort is requested.
            sql.append(" FROM ").append(sqlName).append(" ORDER BY 1");
            return tx(c -> {
                List<SimpleFeature> list = new ArrayList<SimpleFeature>();
                WKBReader wkb = new WKBReader();
                try (Statement st = c.createStatement()) {
                    ResultSet rs = st.executeQuery(sql.toString());
                    while (rs.next()) {
                        List<Object> values = new ArrayList<Object>();
                        for (int i = 0; i < type.getAttributeCount(); i++) {
                            Object v = rs.getObject(i + 2);
                            if (v instanceof byte[]) v = wkb.read((byte[]) v);
                            else if (v instanceof Number && type.getDescriptor(i).getType().getBinding() == Double.class) {
                                v = ((Number) v).doubleValue();
                            }
                            values.add(v);
                        }
                        list.add(new SimpleFeatureImpl(values, type, name + "." + rs.getString(1)));
                    }
                }
                return new ListFeatureCollection(type, list);
            });
        }

        public List<FeatureId> addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> features) throws IOException {
            List<AttributeDescriptor> attrs = type.getAttributeDescriptors();
            StringBuilder cols = new StringBuilder();
            StringBuilder params = new StringBuilder();
            for (AttributeDescriptor ad : attrs) {
                String sep = cols.length() > 0 ? ", " : "";
                cols.append(sep).append(q(ad.getLocalName()));
                params.append(sep).append(param(ad));
            }
            String sql = "INSERT INTO " + sqlName + " (" + cols + ") VALUES (" + params + ") RETURNING " + q(pk);
            return tx(c -> {
                List<FeatureId> ids = new ArrayList<FeatureId>();
                FeatureIterator<SimpleFeature> it = features.features();
                try (PreparedStatement st = c.prepareStatement(sql)) {
                    while (it.hasNext()) {
                        SimpleFeature f = it.next();
                        for (int i = 0; i < attrs.size(); i++) {
                            AttributeDescriptor ad = attrs.get(i);
                            st.setObject(i + 1, value(ad instanceof GeometryDescriptor
                                    ? f.getDefaultGeometry() : f.getAttribute(ad.getLocalName())));
                        }
                        ResultSet rs = st.executeQuery();
                        rs.next();
                        ids.add(new FeatureIdImpl(name + "." + rs.getString(1)));
                    }
                } finally {
                    it.close();
                }
                return ids;
            });
        }

        public void removeFeatures(Filter filter) throws IOException {
            List<String> keys = keys(filter);
            tx(c -> {
                try (PreparedStatement st = c.prepareStatement("DELETE FROM " + sqlName + " WHERE " + q(pk) + " = ?")) {
                    for (String k : keys) {
                        st.setString(1, k);
                        st.addBatch();
                    }
                    st.executeBatch();
                }
                return null;
            });
        }

        public void modifyFeatures(String[] names, Object[] values, Filter filter) throws IOException {
            StringBuilder set = new StringBuilder();
            for (String n : names) {
                AttributeDescriptor ad = type.getDescriptor(n);
                if (ad == null) throw new IOException("No attribute " + n + " in " + name);
                set.append(set.length() > 0 ? ", " : "").append(q(n)).append(" = ").append(param(ad));
            }
            List<String> keys = keys(filter);
            tx(c -> {
                try (PreparedStatement st = c.prepareStatement(
                        "UPDATE " + sqlName + " SET " + set + " WHERE " + q(pk) + " = ?")) {
                    for (String k : keys) {
                        for (int i = 0; i < values.length; i++) st.setObject(i + 1, value(values[i]));
                        st.setString(values.length + 1, k);
                        st.addBatch();
                    }
                    st.executeBatch();
                }
                return null;
            });
        }

        /** Primary key values of the features passing the filter. */
        private List<String> keys(Filter filter) throws IOException {
            Collection<String> fids = new ArrayList<String>();
            if (filter instanceof Id) {
                fids.addAll(((Id) filter).getIDs());
            } else {
                FeatureIterator<SimpleFeature> it = getFeatures(filter).features();
                try {
                    while (it.hasNext()) fids.add(it.next().getID());
                } finally {
                    it.close();
                }
            }
            List<String> keys = new ArrayList<String>();
            for (String fid : fids) {
                if (fid.startsWith(name + ".")) keys.add(fid.substring(name.length() + 1));
            }
            return keys;
        }

        private String param(AttributeDescriptor ad) {
            return ad instanceof GeometryDescriptor ? "ST_GeomFromWKB(?, " + srid + ")" : "?";
        }

        /** A JDBC parameter: WKB for a geometry (single parts made multi for a MULTI* column). */
        private Object value(Object v) {
            if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof Timestamp)) {
                return new Timestamp(((Date) v).getTime());
            }
            if (!(v instanceof Geometry)) return v;
            Geometry g = (Geometry) v;
            GeometryFactory gf = g.getFactory();
            if (geomType.startsWith("MULTI")) {
                if (g instanceof Point) g = gf.createMultiPoint(new Point[] {(Point) g});
                else if (g instanceof LineString) g = gf.createMultiLineString(new LineString[] {(LineString) g});
                else if (g instanceof Polygon) g = gf.createMultiPolygon(new Polygon[] {(Polygon) g});
            }
            return new WKBWriter().write(g);
        }
    }
}

/*
 * Stand-in for GeoTools' shapefile module, org.geotools.data.shapefile.ShapefileDataStore (GeoTools 2.x
 * is not served): one feature type per .shp file, geometries through ShpCodec, attributes in the .dbf
 * through javadbf, the CRS from the .prj. Features are cached in memory; each write rewrites the files.
 */
package org.geotools.data.shapefile;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureStore;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.store.AbstractFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.filter.identity.FeatureIdImpl;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** A shapefile; its one feature type is named after the .shp file, with the geometry "the_geom" first. */
public class ShapefileDataStore implements DataStore {

    private final File shpFile;
    private final String typeName;
    private final Charset charset;

    // Loaded on first use and dropped by dispose().
    private SimpleFeatureType schema;
    private int shapeType;
    private DBFField[] fields;
    private List<SimpleFeature> features;

    /** The files need not exist yet; useMemoryMapped is ignored. */
    public ShapefileDataStore(URL url, boolean useMemoryMapped, Charset dbfCharset) throws MalformedURLException {
        try {
            shpFile = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new MalformedURLException(url + ": " + e.getMessage());
        }
        String name = shpFile.getName();
        typeName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        charset = dbfCharset;
    }

    public String[] getTypeNames() {
        return new String[] { typeName };
    }

    public synchronized FeatureStore<SimpleFeatureType, SimpleFeature> getFeatureSource() throws IOException {
        load();
        return new Source(schema);
    }

    public FeatureStore<SimpleFeatureType, SimpleFeature> getFeatureSource(String name) throws IOException {
        if (!typeName.equals(name)) throw new IOException("No feature type " + name + " in " + shpFile);
        return getFeatureSource();
    }

    /** Writes an empty shapefile (.shp, .shx, .dbf and, with a CRS, .prj) for the type; its name is ignored. */
    public synchronized void createSchema(SimpleFeatureType type) throws IOException {
        GeometryDescriptor gd = type.getGeometryDescriptor();
        int newType = ShpCodec.shapeType(gd == null ? null : gd.getType().getBinding());
        List<DBFField> newFields = new ArrayList<DBFField>();
        for (AttributeDescriptor ad : type.getAttributeDescriptors()) {
            if (ad != gd) newFields.add(field(ad));
        }
        // A .dbf needs at least one field.
        if (newFields.isEmpty()) newFields.add(new DBFField("FID", DBFDataType.NUMERIC, 9, 0));
        ShpCodec.write(shpFile, sibling(".shx"), newType, Collections.<Geometry>emptyList());
        writeDbf(newFields.toArray(new DBFField[0]), Collections.<List<Object>>emptyList());
        File prj = sibling(".prj");
        CoordinateReferenceSystem crs = type.getCoordinateReferenceSystem();
        if (crs != null) {
            Files.write(prj.toPath(), crs.toWKT().getBytes(StandardCharsets.UTF_8));
        } else {
            Files.deleteIfExists(prj.toPath());
        }
        dispose();
    }

    public synchronized void dispose() {
        schema = null;
        fields = null;
        features = null;
    }

    private File sibling(String ext) {
        return new File(shpFile.getParentFile(), typeName + ext);
    }

    private void load() throws IOException {
        if (features != null) return;
        if (!shpFile.isFile()) throw new FileNotFoundException(shpFile.getPath());
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath()));
        List<Geometry> geoms = ShpCodec.read(shp);
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName(typeName);
        tb.setCRS(readPrj());
        // Z and M types are reduced to their 2-D type here, so any later save rewrites the files
        // as plain 2-D shapes and drops the extra values, whereas GeoTools keeps a Z shapefile's
        // type and Z values when it writes.
        shapeType = ShpCodec.shapeType(shp);
        tb.add("the_geom", ShpCodec.binding(shapeType));
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (InputStream in = new FileInputStream(sibling(".dbf"))) {
            // Deleted records are read too, to stay in step with the .shp; javadbf then puts a
            // "deleted" flag before the fields.
            DBFReader dbf = new DBFReader(in, charset, true);
            fields = new DBFField[dbf.getFieldCount() - 1];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = dbf.getField(i + 1);
                tb.length(fields[i].getLength()).add(fields[i].getName(), binding(fields[i]));
            }
            for (Geometry g : geoms) {
                Object[] rec = dbf.nextRecord();
                List<Object> row = new ArrayList<Object>();
                row.add(g);
                for (int i = 0; i < fields.length; i++) row.add(rec == null ? null : convert(rec[i + 1], binding(fields[i])));
                rows.add(row);
            }
        }
        schema = tb.buildFeatureType();
        features = toFeatures(rows);
    }

    /** The CRS of the .prj file, null when there is none or it does not parse. */
    private CoordinateReferenceSystem readPrj() {
        File prj = sibling(".prj");
        if (!prj.isFile()) return null;
        try {
            return CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return null;
        }
    }

    private List<SimpleFeature> toFeatures(List<List<Object>> rows) {
        List<SimpleFeature> list = new ArrayList<SimpleFeature>();
        for (List<Object> row : rows) list.add(new SimpleFeatureImpl(row, schema, typeName + "." + (list.size() + 1)));
        return list;
    }

    /** Rewrites all three files from the rows (geometry first, then the .dbf fields) and caches them. */
    private void save(List<List<Object>> rows) throws IOException {
        List<Geometry> geoms = new ArrayList<Geometry>();
        for (List<Object> row : rows) geoms.add((Geometry) row.get(0));
        ShpCodec.write(shpFile, sibling(".shx"), shapeType, geoms);
        writeDbf(fields, rows);
        features = toFeatures(rows);
    }

    private void writeDbf(DBFField[] dbfFields, List<List<Object>> rows) throws IOException {
        try (OutputStream out = new FileOutputStream(sibling(".dbf"))) {
            DBFWriter dbf = new DBFWriter(out, charset);
            dbf.setFields(dbfFields);
            for (List<Object> row : rows) dbf.addRecord(row.subList(1, row.size()).toArray());
            dbf.close();
        }
    }

    /** The current rows, one copy per feature. */
    private List<List<Object>> rows() throws IOException {
        load();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (SimpleFeature f : features) rows.add(f.getAttributes());
        return rows;
    }

    /** A value converted for attribute i of the schema (0 is the geometry). */
    private Object value(int i, Object v) throws IOException {
        return i == 0 ? ShpCodec.fit((Geometry) v, shapeType) : convert(v, binding(fields[i - 1]));
    }

    private synchronized List<FeatureId> add(FeatureCollection<SimpleFeatureType, SimpleFeature> fc) throws IOException {
        List<List<Object>> rows = rows();
        List<FeatureId> ids = new ArrayList<FeatureId>();
        FeatureIterator<SimpleFeature> it = fc.features();
        try {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                List<Object> row = new ArrayList<Object>();
                row.add(value(0, f.getDefaultGeometry()));
                for (int i = 1; i < schema.getAttributeCount(); i++) {
                    row.add(value(i, f.getAttribute(schema.getDescriptor(i).getLocalName())));
                }
                rows.add(row);
                ids.add(new FeatureIdImpl(typeName + "." + rows.size()));
            }
        } finally {
            it.close();
        }
        save(rows);
        return ids;
    }

    /** Removes (values == null) or modifies the features passing the filter. */
    private synchronized void update(String[] names, Object[] values, Filter filter) throws IOException {
        List<List<Object>> rows = rows();
        List<SimpleFeature> old = features;
        for (int k = old.size() - 1; k >= 0; k--) {
            if (filter != null && !filter.evaluate(old.get(k))) continue;
            if (values == null) {
                rows.remove(k);
                continue;
            }
            for (int j = 0; j < names.length; j++) {
                int i = schema.indexOf(names[j]);
                if (i < 0) throw new IOException("No attribute " + names[j] + " in " + typeName);
                rows.get(k).set(i, value(i, values[j]));
            }
        }
        save(rows);
    }

    private static Class<?> binding(DBFField f) {
        switch (f.getType()) {
            case NUMERIC:
            case FLOATING_POINT:
                return f.getDecimalCount() > 0 ? Double.class : f.getLength() <= 9 ? Integer.class : Long.class;
            case LONG: return Integer.class;
            case DOUBLE: return Double.class;
            case LOGICAL: return Boolean.class;
            case DATE: return Date.class;
            default: return String.class;
        }
    }

    private static DBFField field(AttributeDescriptor ad) {
        String name = ad.getLocalName().length() > 10 ? ad.getLocalName().substring(0, 10) : ad.getLocalName();
        Class<?> b = ad.getType().getBinding();
        if (b == Integer.class) return new DBFField(name, DBFDataType.NUMERIC, 9, 0);
        if (b == Long.class) return new DBFField(name, DBFDataType.NUMERIC, 19, 0);
        if (b == Double.class) return new DBFField(name, DBFDataType.NUMERIC, 19, 9);
        if (b == Boolean.class) return new DBFField(name, DBFDataType.LOGICAL);
        if (b == Date.class) return new DBFField(name, DBFDataType.DATE);
        int len = ad.getLength();
        return new DBFField(name, DBFDataType.CHARACTER, len > 0 && len < 254 ? len : 254);
    }

    /** Converts a value to a field binding, e.g. the String "12" to an Integer; blank numbers become null. */
    private static Object convert(Object v, Class<?> b) {
        if (v == null || b.isInstance(v)) return v;
        if (b == String.class) return v.toString();
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        if (b == Boolean.class) return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y");
        if (b != Date.class) {
            Number n = v instanceof Number ? (Number) v : new BigDecimal(s);
            if (b == Integer.class) return n.intValue();
            if (b == Long.class) return n.longValue();
            if (b == Double.class) return n.doubleValue();
        }
        throw new IllegalArgumentException("Cannot store " + v + " as " + b.getSimpleName());
    }

    /** The feature store of the shapefile's one type; reads come from the store's cache. */
    private class Source extends AbstractFeatureSource implements FeatureStore<SimpleFeatureType, SimpleFeature> {

        private final SimpleFeatureType type;

        Source(SimpleFeatureType type) {
            this.type = type;
        }

        public SimpleFeatureType getSchema() {
            return type;
        }

        public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
            synchronized (ShapefileDataStore.this) {
                load();
                return new ListFeatureCollection(type, features);
            }
        }

        public DataStore getDataStore() {
            return ShapefileDataStore.this;
        }

        public List<FeatureId> addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> fc) throws IOException {
            return add(fc);
        }

        public void removeFeatures(Filter filter) throws IOException {
            update(null, null, filter);
        }

        public void modifyFeatures(String[] names, Object[] values, Filter filter) throws IOException {
            update(names, values, filter);
        }
    }
}

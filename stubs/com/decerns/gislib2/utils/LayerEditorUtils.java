/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.utils;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Rectangle2D;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.filter.FidFilterImpl;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.gce.arcgrid.ArcGridWriter;
import org.geotools.geometry.Envelope2D;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.identity.FeatureId;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Writes layers: new vector layers and ASCII grids, feature additions, deletions and attribute and cell edits. */
public final class LayerEditorUtils {

    private LayerEditorUtils() {
    }

    /**
     * Creates the storage of a new vector layer named layerId: geometry "the_geom" (type 1/2/3 =
     * MultiPoint/MultiLineString/MultiPolygon) first, then attrs name → {typeCode 11..16, length}.
     */
    public static void createVectorLayer(String layerId, int layerType, CoordinateReferenceSystem crs,
            LinkedHashMap<String, int[]> attrs, DataStore ds) {
        Class<?>[] geoms = { MultiPoint.class, MultiLineString.class, MultiPolygon.class };
        if (layerType < 1 || layerType > 3) throw new IllegalArgumentException("Not a vector layer type: " + layerType);
        SimpleFeatureTypeBuilder b = new SimpleFeatureTypeBuilder();
        b.setName(layerId);
        b.setCRS(crs);
        b.add("the_geom", geoms[layerType - 1]);
        if (attrs != null) {
            for (Map.Entry<String, int[]> e : attrs.entrySet()) {
                Class<?> c = GisUtils.getAttributeClass(e.getValue()[0]);
                if (c == null) throw new IllegalArgumentException("Unknown type " + e.getValue()[0] + " of attribute " + e.getKey());
                b.length(e.getValue().length > 1 ? e.getValue()[1] : 0).add(e.getKey(), c);
            }
        }
        try {
            ds.createSchema(b.buildFeatureType());
        } catch (IOException ex) {
            throw new RuntimeException("Cannot create layer " + layerId + ": " + ex.getMessage(), ex);
        }
    }

    /** Appends the features to the layer's storage; returns their new fids in input order. */
    public static Vector<String> addFeatures(MapLayer layer, Vector<SimpleFeature> features) {
        FeatureStore store = store(layer, null);
        SimpleFeatureType schema = (SimpleFeatureType) store.getSchema();
        List<SimpleFeature> list = new ArrayList<SimpleFeature>();
        for (SimpleFeature f : features) {
            SimpleFeatureBuilder b = new SimpleFeatureBuilder(schema);
            for (AttributeDescriptor ad : schema.getAttributeDescriptors()) {
                b.add(convert(ad instanceof GeometryDescriptor ? f.getDefaultGeometry() : f.getAttribute(ad.getLocalName()),
                        ad.getType().getBinding()));
            }
            list.add(b.buildFeature(null));
        }
        try {
            Vector<String> fids = new Vector<String>();
            for (Object id : store.addFeatures(new ListFeatureCollection(schema, list))) fids.addElement(((FeatureId) id).getID());
            return fids;
        } catch (IOException ex) {
            throw new RuntimeException("Cannot add features to layer " + GisUtils.getMapLayerID(layer) + ": " + ex.getMessage(), ex);
        }
    }

    public static void deleteFeatures(MapLayer layer, Vector<String> fids) {
        try {
            store(layer, null).removeFeatures(new FidFilterImpl(fids));
        } catch (IOException ex) {
            throw new RuntimeException("Cannot delete features of layer " + GisUtils.getMapLayerID(layer) + ": " + ex.getMessage(), ex);
        }
    }

    /** Writes attribute updates "fid;attrName" → value (converted to the attribute's type). */
    public static void editVectorMapLayerAttrs(DataStore ds, MapLayer layer, LinkedHashMap<String, Object> updates) {
        FeatureStore store = store(layer, ds);
        SimpleFeatureType schema = (SimpleFeatureType) store.getSchema();
        Map<String, LinkedHashMap<String, Object>> byFid = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            int i = e.getKey().lastIndexOf(';');
            String fid = e.getKey().substring(0, i), name = e.getKey().substring(i + 1);
            AttributeDescriptor ad = schema.getDescriptor(name);
            if (ad == null) throw new IllegalArgumentException("Unknown attribute: " + name);
            if (!byFid.containsKey(fid)) byFid.put(fid, new LinkedHashMap<String, Object>());
            byFid.get(fid).put(name, convert(e.getValue(), ad.getType().getBinding()));
        }
        try {
            for (Map.Entry<String, LinkedHashMap<String, Object>> e : byFid.entrySet()) {
                store.modifyFeatures(e.getValue().keySet().toArray(new String[0]), e.getValue().values().toArray(),
                        new FidFilterImpl(Collections.singleton(e.getKey())));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Cannot update attributes of layer " + GisUtils.getMapLayerID(layer) + ": " + ex.getMessage(), ex);
        }
    }

    /** Writes a new ESRI (or GRASS) ASCII grid of ncols x nrows float cells over bounds, all no data. */
    public static void createArcgridCoverage(String fileName, int ncols, int nrows, float noData, Envelope bounds, boolean grass) {
        WritableRaster r = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, ncols, nrows, 1), null);
        float[] cells = new float[ncols * nrows];
        Arrays.fill(cells, noData);
        r.setSamples(0, 0, ncols, nrows, 0, cells);
        double x = bounds.getMinimum(0), y = bounds.getMinimum(1);
        Envelope2D env = new Envelope2D(bounds.getCoordinateReferenceSystem(),
                new Rectangle2D.Double(x, y, bounds.getMaximum(0) - x, bounds.getMaximum(1) - y));
        write(new GridCoverage2D(Utils.getFileName(fileName), r, env, noData), fileName, grass);
    }

    /**
     * Rewrites an ASCII grid with edited cells: "row;col" (row 0 = north, col 0 = west) → a number,
     * or null for no data; the file keeps its format (ESRI or GRASS).
     */
    public static void rewriteGridCoverage(AbstractGridCoverage2DReader reader, LinkedHashMap<String, Object> updates) {
        if (!(reader instanceof ArcGridReader)) throw new UnsupportedOperationException("Only ASCII grids can be rewritten");
        GridCoverage2D cov;
        try {
            cov = reader.read(null);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read grid " + reader.getSource() + ": " + ex.getMessage(), ex);
        }
        Raster src = cov.getRaster();
        WritableRaster w = src.createCompatibleWritableRaster(src.getWidth(), src.getHeight());
        w.setRect(-src.getMinX(), -src.getMinY(), src);
        double nd = Double.isNaN(cov.getNoDataValue()) ? -9999 : cov.getNoDataValue();
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            String[] rc = e.getKey().split(";");
            Object v = e.getValue();
            if (v instanceof String) v = ((String) v).trim().isEmpty() ? null : Double.valueOf(((String) v).trim());
            w.setSample(Integer.parseInt(rc[1].trim()), Integer.parseInt(rc[0].trim()), 0, v == null ? nd : ((Number) v).doubleValue());
        }
        write(new GridCoverage2D(cov.getName(), w, cov.getEnvelope2D(), nd), reader.getSource(), ((ArcGridReader) reader).isGrass());
    }

    private static void write(GridCoverage2D cov, Object file, boolean grass) {
        try {
            new ArcGridWriter(file).write(cov, grass);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot write grid " + file + ": " + ex.getMessage(), ex);
        }
    }

    /** The layer's feature source as a FeatureStore (else the store's source of that type name). */
    private static FeatureStore store(MapLayer layer, DataStore ds) {
        FeatureSource fs = layer.getFeatureSource();
        try {
            if (!(fs instanceof FeatureStore) && ds != null) fs = ds.getFeatureSource(GisUtils.getMapLayerID(layer));
        } catch (IOException ex) {
            throw new RuntimeException("Cannot open layer " + GisUtils.getMapLayerID(layer) + ": " + ex.getMessage(), ex);
        }
        if (!(fs instanceof FeatureStore)) throw new UnsupportedOperationException("Layer " + GisUtils.getMapLayerID(layer) + " is read-only");
        return (FeatureStore) fs;
    }

    /** The value as the binding: numbers and text converted, single geometries wrapped into Multi* and back. */
    private static Object convert(Object v, Class<?> binding) {
        if (v == null || binding.isInstance(v)) return v;
        if (v instanceof Geometry) {
            Geometry g = (Geometry) v;
            if (g instanceof GeometryCollection && g.getNumGeometries() > 0 && !GeometryCollection.class.isAssignableFrom(binding)) return convert(g.getGeometryN(0), binding);
            if (g instanceof Point && binding == MultiPoint.class) return g.getFactory().createMultiPoint(new Point[] { (Point) g });
            if (g instanceof LineString && binding == MultiLineString.class) return g.getFactory().createMultiLineString(new LineString[] { (LineString) g });
            if (g instanceof Polygon && binding == MultiPolygon.class) return g.getFactory().createMultiPolygon(new Polygon[] { (Polygon) g });
            return v;
        }
        String s = v.toString().trim();
        if (binding == String.class) return v.toString();
        if (s.isEmpty()) return null;
        if (binding == Boolean.class) return Boolean.valueOf(s);
        if (binding == Integer.class || binding == Short.class || binding == Long.class) {
            long l = v instanceof Double || v instanceof Float ? Math.round(((Number) v).doubleValue())
                    : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
            return binding == Integer.class ? (Object) (int) l : binding == Short.class ? (Object) (short) l : (Object) l;
        }
        if (binding == Double.class || binding == Float.class) {
            double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s);
            return binding == Double.class ? (Object) d : (Object) (float) d;
        }
        return v;
    }
}

/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.FidFilterImpl;
import org.geotools.gce.image.WorldImageReader;
import org.geotools.map.MapLayer;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.EngineeringCRS;

/**
 * Layer, attribute and CRS helpers. Layer types: 0 none, 1 point, 2 line, 3 polygon, 4 world image,
 * 5 grid. Attribute types: 11 Integer, 12 Long, 13 Double, 14 String, 15 Boolean, 16 Date.
 */
public final class GisUtils {

    private GisUtils() {
    }

    public static int getMapLayerType(MapLayer layer) {
        if (layer == null) return 0;
        AbstractGridCoverage2DReader reader = layer.getGridCoverageReader();
        if (reader != null) return reader instanceof WorldImageReader ? 4 : 5;
        GeometryDescriptor gd = schema(layer).getGeometryDescriptor();
        Class<?> b = gd == null ? null : gd.getType().getBinding();
        if (b == null) return 0;
        if (Point.class.isAssignableFrom(b) || MultiPoint.class.isAssignableFrom(b)) return 1;
        if (LineString.class.isAssignableFrom(b) || MultiLineString.class.isAssignableFrom(b)) return 2;
        if (Polygon.class.isAssignableFrom(b) || MultiPolygon.class.isAssignableFrom(b)) return 3;
        return 0;
    }

    /** Vector: the schema's type name; raster: the file name of the reader's source. */
    public static String getMapLayerID(MapLayer layer) {
        AbstractGridCoverage2DReader reader = layer.getGridCoverageReader();
        return reader != null ? Utils.getFileName(reader.getSource().toString()) : schema(layer).getName().getLocalPart();
    }

    public static int getAttributeType(Class binding) {
        if (binding == null) return -1;
        if (binding == Integer.class || binding == Short.class || binding == Byte.class) return 11;
        if (binding == Long.class || binding == BigInteger.class) return 12;
        if (Number.class.isAssignableFrom(binding)) return 13;
        if (binding == String.class) return 14;
        if (binding == Boolean.class) return 15;
        return Date.class.isAssignableFrom(binding) ? 16 : -1;
    }

    public static Class getAttributeClass(int type) {
        switch (type) {
            case 11: return Integer.class;
            case 12: return Long.class;
            case 13: return Double.class;
            case 14: return String.class;
            case 15: return Boolean.class;
            case 16: return Date.class;
            default: return null;
        }
    }

    /** Distinct non-null values of the attribute → number of features holding it; null on failure. */
    public static LinkedHashMap<Object, Integer> getDistinctAttributeValues(MapLayer layer, String attrName) {
        try {
            if (schema(layer).indexOf(attrName) < 0) return null;
            LinkedHashMap<Object, Integer> map = new LinkedHashMap<Object, Integer>();
            for (SimpleFeature f : features(layer, null)) {
                Object v = f.getAttribute(attrName);
                if (v != null) map.put(v, map.containsKey(v) ? map.get(v) + 1 : 1);
            }
            return map;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The attribute's value of every feature (nulls kept); null on failure. */
    public static Object[] getAttributeValues(MapLayer layer, String attrName) {
        try {
            if (schema(layer).indexOf(attrName) < 0) return null;
            List<SimpleFeature> fs = features(layer, null);
            Object[] vals = new Object[fs.size()];
            for (int i = 0; i < vals.length; i++) vals[i] = fs.get(i).getAttribute(attrName);
            return vals;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Attributes of the given features: key "lid;title;ltype;attrName;attrTypeCode" per attribute
     * (schema order, geometry left out) → (fid → value), fids in the given order; null if none found.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> getVectorFeatureAttrs(MapLayer layer, Vector<String> fids) {
        Map<String, SimpleFeature> byId = byId(layer, fids);
        if (byId.isEmpty()) return null;
        String lid = getMapLayerID(layer);
        String head = lid + ";" + (layer.getTitle() == null ? lid : layer.getTitle()) + ";" + getMapLayerType(layer) + ";";
        LinkedHashMap<String, LinkedHashMap<String, Object>> res = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        for (AttributeDescriptor ad : schema(layer).getAttributeDescriptors()) {
            if (ad instanceof GeometryDescriptor) continue;
            LinkedHashMap<String, Object> col = new LinkedHashMap<String, Object>();
            for (String fid : fids) {
                if (byId.containsKey(fid)) col.put(fid, byId.get(fid).getAttribute(ad.getLocalName()));
            }
            res.put(head + ad.getLocalName() + ";" + getAttributeType(ad.getType().getBinding()), col);
        }
        return res;
    }

    /** x/y of the given features (the first coordinate, i.e. the first point of a MultiPoint), in fid order. */
    public static Vector<Point2D> getPointFeatureCoords(MapLayer layer, Vector<String> fids) {
        Vector<Point2D> res = new Vector<Point2D>();
        Map<String, SimpleFeature> byId = byId(layer, fids);
        for (String fid : fids == null ? new Vector<String>() : fids) {
            Geometry g = byId.containsKey(fid) ? (Geometry) byId.get(fid).getDefaultGeometry() : null;
            Coordinate c = g == null ? null : g.getCoordinate();
            if (c != null) res.addElement(new Point2D.Double(c.x, c.y));
        }
        return res;
    }

    /** The EPSG code of the CRS, 0 when unknown. */
    public static int getCrsEpsgCode(CoordinateReferenceSystem crs) {
        try {
            Integer code = crs == null ? null : CRS.lookupEpsgCode(crs, true);
            return code == null ? 0 : code;
        } catch (Exception ex) {
            return 0;
        }
    }

    /** True for no CRS or an engineering (local) CRS. */
    public static boolean isLocalCRS(CoordinateReferenceSystem crs) {
        return crs == null || crs instanceof EngineeringCRS;
    }

    /** Whether a layer in crs b can join a map in crs a (a null a accepts anything). */
    public static boolean checkCrsCompatibility(CoordinateReferenceSystem a, CoordinateReferenceSystem b) {
        return a == null || (isLocalCRS(a) && isLocalCRS(b)) || CRS.equalsIgnoreMetadata(a, b);
    }

    public static AbstractGridCoverage2DReader getGridCoverageReader(MapLayer layer) {
        return layer == null ? null : layer.getGridCoverageReader();
    }

    /** {min, max} of the band's values other than no data and NaN; null on failure or when there are none. */
    public static double[] getRasterMinMaxValues(MapLayer layer, int band) {
        try {
            GridCoverage2D cov = layer.getGridCoverageReader().read(null);
            Raster r = cov.getRaster();
            double nd = cov.getNoDataValue(), min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            double[] row = new double[r.getWidth()];
            for (int y = 0; y < r.getHeight(); y++) {
                r.getSamples(r.getMinX(), r.getMinY() + y, row.length, 1, band, row);
                for (double v : row) {
                    if (Double.isNaN(v) || isNoData(v, nd)) continue;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            return min <= max ? new double[] { min, max } : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Whether a cell value is the no-data value (also when the cells hold it at float precision). */
    static boolean isNoData(double v, double noData) {
        return v == noData || (float) v == (float) noData;
    }

    static SimpleFeatureType schema(MapLayer layer) {
        return layer.getFeatureSource().getSchema();
    }

    /** The layer's features passing the filter (all for null); IO errors as RuntimeException. */
    static List<SimpleFeature> features(MapLayer layer, Filter filter) {
        List<SimpleFeature> list = new ArrayList<SimpleFeature>();
        try {
            FeatureIterator<SimpleFeature> it = (filter == null ? layer.getFeatureSource().getFeatures()
                    : layer.getFeatureSource().getFeatures(filter)).features();
            try {
                while (it.hasNext()) list.add(it.next());
            } finally {
                it.close();
            }
        } catch (java.io.IOException ex) {
            throw new RuntimeException("Cannot read the features of layer " + getMapLayerID(layer) + ": " + ex.getMessage(), ex);
        }
        return list;
    }

    private static Map<String, SimpleFeature> byId(MapLayer layer, Vector<String> fids) {
        Map<String, SimpleFeature> map = new HashMap<String, SimpleFeature>();
        if (layer == null || fids == null || fids.isEmpty()) return map;
        for (SimpleFeature f : features(layer, new FidFilterImpl(fids))) map.put(f.getID(), f);
        return map;
    }
}

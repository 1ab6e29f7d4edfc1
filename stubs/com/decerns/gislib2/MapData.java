/*
 * Stands in for the maker's map library com.decerns.gislib2 (which can't be had): the ordered map
 * layers with their legends and visibility, and the feature editing engine (capture, clipboard,
 * undo/redo) writing through the layers' FeatureStores.
 */
package com.decerns.gislib2;

import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.legend.MapLayerLegend;
import com.decerns.gislib2.utils.GisUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Lineal;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.Polygonal;
import com.vividsolutions.jts.geom.Puntal;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.measure.unit.Unit;

import org.geotools.data.DataAccess;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.filter.FidFilterImpl;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class MapData {

    private final MapController mc;
    private final Unit units;
    private final List<MapLayer> layers = new ArrayList<MapLayer>();
    private final HashMap<String, LayerLegInfo> legends = new HashMap<String, LayerLegInfo>();
    private final Set<String> hidden = new HashSet<String>();
    private FeaturesCapture capture;
    private List<SimpleFeature> clipboard = new ArrayList<SimpleFeature>();
    private final Deque<Edit> undo = new ArrayDeque<Edit>(), redo = new ArrayDeque<Edit>();

    MapData(MapController mc, Unit units) {
        this.mc = mc;
        this.units = units;
    }

    // ---- layers (index 0 = top of the list, drawn last)

    /** Appends the layer with a default legend; a duplicate id throws. */
    public void addMapLayer(MapLayer layer) {
        String lid = GisUtils.getMapLayerID(layer);
        if (getMapLayerByID(lid) != null) throw new IllegalArgumentException("Layer \"" + lid + "\" is already in the map!");
        int type = GisUtils.getMapLayerType(layer);
        LayerLegInfo info = new LayerLegInfo(type, new MapLayerLegend());
        info.setLayerID(lid);
        if (type == 5) info.setAttrName("CELL_VALUE");
        layers.add(layer);
        legends.put(lid, info);
        mc.fire(1, null, null);
    }

    /** Takes the layer off the map with its legend, capture, selection and edit history. */
    public void removeMapLayer(String layerId) {
        MapLayer layer = getMapLayerByID(layerId);
        if (layer == null) return;
        layers.remove(layer);
        legends.remove(layerId);
        hidden.remove(layerId);
        undo.removeIf(e -> e.lid.equals(layerId));
        redo.removeIf(e -> e.lid.equals(layerId));
        if (capture != null && capture.getLayerId().equals(layerId)) releaseFeaturesCapture();
        mc.layerRemoved(layerId);
        mc.fire(101, layerId, null);
        mc.fire(1, null, null);
    }

    public int getMapLayerCount() {
        return layers.size();
    }

    public MapLayer getMapLayerByIndex(int index) {
        return layers.get(index);
    }

    /** The layer with that id, null if absent. */
    public MapLayer getMapLayerByID(String layerId) {
        int i = getMapLayerIndex(layerId);
        return i < 0 ? null : layers.get(i);
    }

    public int getMapLayerIndex(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (GisUtils.getMapLayerID(layers.get(i)).equals(layerId)) return i;
        }
        return -1;
    }

    public void moveMapLayer(int fromIndex, int toIndex) {
        layers.add(toIndex, layers.remove(fromIndex));
        mc.fire(1, null, null);
    }

    public void setVisible(String layerId, boolean visible) {
        if (visible) hidden.remove(layerId);
        else hidden.add(layerId);
        mc.fire(1, null, null);
    }

    public boolean isVisible(String layerId) {
        return !hidden.contains(layerId);
    }

    /** CRS of the first layer's schema; null without layers. */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return layers.isEmpty() ? null : layers.get(0).getFeatureSource().getSchema().getCoordinateReferenceSystem();
    }

    /** The user's units (local CRS), else the unit of axis 0 of the map CRS; null if unknown. */
    public Unit getMapUnits() {
        if (units != null) return units;
        CoordinateReferenceSystem crs = getCoordinateReferenceSystem();
        return crs == null ? null : crs.getCoordinateSystem().getAxis(0).getUnit();
    }

    public LayerLegInfo getMapLayerLegend(String layerId) {
        return legends.get(layerId);
    }

    public void setMapLayerLegend(String layerId, LayerLegInfo info) {
        legends.put(layerId, info);
        mc.fire(1, null, null);
    }

    /** Releases every layer's data store and grid reader; may be called again. */
    public void dispose() {
        for (MapLayer layer : layers) {
            DataAccess ds = layer.getFeatureSource().getDataStore();
            if (ds != null) ds.dispose();
            if (layer.getGridCoverageReader() != null) layer.getGridCoverageReader().dispose();
        }
    }

    // ---- capture and clipboard

    /** The capture, null if none. */
    public FeaturesCapture getFeaturesCapture() {
        return capture;
    }

    public boolean featuresCaptureExists() {
        return capture != null;
    }

    /** Features of the active vector layer meeting the area become the capture (none: released). */
    public void captureFeatures(Rectangle2D area) {
        Vector<String> fids = MapController.featureIds(mc.activeVectorLayer(), area);
        capture = fids.isEmpty() ? null : new FeaturesCapture(mc.getActiveLayerName(), fids);
        mc.fire(105, null, null);
    }

    public void releaseFeaturesCapture() {
        capture = null;
        mc.fire(105, null, null);
    }

    /** Copies the captured features to the internal clipboard. */
    public void copyCapturedFeatures() {
        if (capture == null) throw new IllegalStateException("There are no captured features!");
        clipboard = read(capture.getLayerId(), capture.getFeatureIds());
    }

    public void cutCapturedFeatures() {
        copyCapturedFeatures();
        deleteCapturedFeaturesFromStorage();
    }

    /** Deletes the captured features (undoable) and releases the capture. */
    public void deleteCapturedFeaturesFromStorage() {
        if (capture == null || !capture.isCaptureVertex()) return;
        Edit e = new Edit(capture.getLayerId(), capture.getFeatureIds(), null);
        capture = null;
        record(e, 109);
        mc.fire(105, null, null);
    }

    /** Adds the clipboard's features to the layer; attributes are copied by name. */
    public void pasteFeatures(String layerId) {
        if (clipboard.isEmpty()) throw new IllegalStateException("There are no copied features to paste!");
        MapLayer layer = getMapLayerByID(layerId);
        int type = layer == null ? 0 : GisUtils.getMapLayerType(layer);
        if (type < 1 || type > 3) throw new IllegalArgumentException("Features can be pasted only into a vector layer!");
        SimpleFeatureType schema = layer.getFeatureSource().getSchema();
        List<SimpleFeature> feats = new ArrayList<SimpleFeature>();
        for (SimpleFeature src : clipboard) {
            int kind = kind((Geometry) src.getDefaultGeometry());
            if (kind != type) {
                throw new IllegalArgumentException("Copied " + KINDS[kind] + " features can't be pasted into the "
                        + KINDS[type] + " layer \"" + layerId + "\"!");
            }
            SimpleFeatureBuilder b = new SimpleFeatureBuilder(schema);
            for (AttributeDescriptor ad : schema.getAttributeDescriptors()) {
                Object v = ad instanceof GeometryDescriptor ? src.getDefaultGeometry() : valueByName(src, ad.getLocalName());
                b.add(convert(v, ad.getType().getBinding()));
            }
            feats.add(b.buildFeature(null));
        }
        record(new Edit(layerId, null, feats), 106);
        mc.fire(109, null, null);
    }

    /** Moves the captured features (undoable). */
    public void moveCapturedFeatures(double dx, double dy) {
        if (capture == null || (dx == 0 && dy == 0)) return;
        Edit e = new Edit(capture.getLayerId(), capture.getFeatureIds(), null);
        e.dx = dx;
        e.dy = dy;
        record(e, 107);
    }

    /** Adds a point (1 vertex), line (2+) or polygon (3+, closed here) to the active layer; returns the new fids. */
    public Vector<String> addFeature(Vector<Point2D> vertices) {
        MapLayer layer = mc.activeVectorLayer();
        if (layer == null) throw new IllegalStateException("The active layer is not a vector layer!");
        int type = GisUtils.getMapLayerType(layer), n = vertices.size();
        if (n < type || n == 0) throw new IllegalArgumentException("Too few vertices for a " + KINDS[type] + " feature!");
        Coordinate[] c = new Coordinate[type == 3 && !vertices.firstElement().equals(vertices.lastElement()) ? n + 1 : n];
        for (int i = 0; i < c.length; i++) c[i] = new Coordinate(vertices.get(i % n).getX(), vertices.get(i % n).getY());
        Geometry g = type == 1 ? MapController.GF.createPoint(c[0])
                : type == 2 ? MapController.GF.createLineString(c) : MapController.GF.createPolygon(MapController.GF.createLinearRing(c), null);
        SimpleFeatureType schema = layer.getFeatureSource().getSchema();
        SimpleFeatureBuilder b = new SimpleFeatureBuilder(schema);
        for (AttributeDescriptor ad : schema.getAttributeDescriptors()) {
            b.add(ad instanceof GeometryDescriptor ? convert(g, ad.getType().getBinding()) : null);
        }
        Edit e = new Edit(mc.getActiveLayerName(), null, new ArrayList<SimpleFeature>(Collections.singletonList(b.buildFeature(null))));
        record(e, 106);
        return new Vector<String>(e.fids);
    }

    // ---- undo / redo

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public void undoEdit() {
        if (undo.isEmpty()) return;
        Edit e = undo.pop();
        try {
            apply(e, false);
            redo.push(e);
        } finally {
            mc.fire(110, null, null);
        }
    }

    public void redoEdit() {
        if (redo.isEmpty()) return;
        Edit e = redo.pop();
        try {
            apply(e, true);
            undo.push(e);
        } finally {
            mc.fire(110, null, null);
        }
    }

    /** One undoable edit: added features (copies set), deleted features (fids set) or a move (dx, dy). */
    private static final class Edit {
        final String lid;
        final boolean adds;
        Vector<String> fids;
        List<SimpleFeature> copies;
        double dx, dy;

        Edit(String lid, Vector<String> fids, List<SimpleFeature> copies) {
            this.lid = lid;
            this.fids = fids;
            this.copies = copies;
            this.adds = copies != null;
        }

        boolean isMove() {
            return dx != 0 || dy != 0;
        }
    }

    /** Does a new edit, clears the redo list and fires the event (106 with lid and fids). */
    private void record(Edit e, int event) {
        apply(e, true);
        undo.push(e);
        redo.clear();
        HashMap<String, String> params = null;
        if (event == 106) {
            params = lidParam(e.lid);
            params.put("fids", String.join(",", e.fids));
        }
        mc.fire(event, null, params);
    }

    /** Applies (forward) or reverts the edit in storage; fires 108 when fids changed, and 1. */
    private void apply(Edit e, boolean forward) {
        if (e.isMove()) {
            translate(e, forward ? 1 : -1);
        } else if (e.adds == forward) {
            e.fids = add(e.lid, e.copies);
            if (!e.adds) mc.fire(108, null, lidParam(e.lid));
        } else {
            e.copies = read(e.lid, e.fids);
            if (remove(e.lid, e.fids) || !e.adds) mc.fire(108, null, lidParam(e.lid));
        }
        mc.fire(1, null, null);
    }

    private static HashMap<String, String> lidParam(String lid) {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("lid", lid);
        return p;
    }

    private FeatureStore store(String lid) {
        MapLayer layer = getMapLayerByID(lid);
        FeatureSource fs = layer == null ? null : layer.getFeatureSource();
        if (!(fs instanceof FeatureStore)) throw new IllegalStateException("Layer \"" + lid + "\" is not editable!");
        return (FeatureStore) fs;
    }

    /** Copies of the layer's features with these fids (all of them when fids is null). */
    private List<SimpleFeature> read(String lid, Vector<String> fids) {
        List<SimpleFeature> out = new ArrayList<SimpleFeature>();
        for (SimpleFeature f : MapController.features(getMapLayerByID(lid), fids == null ? null : new FidFilterImpl(fids))) {
            List<Object> values = new ArrayList<Object>(f.getAttributes());
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) instanceof Geometry) values.set(i, ((Geometry) values.get(i)).clone());
            }
            out.add(new SimpleFeatureImpl(values, f.getFeatureType(), f.getID()));
        }
        return out;
    }

    private Vector<String> add(String lid, List<SimpleFeature> feats) {
        try {
            FeatureStore st = store(lid);
            Vector<String> fids = new Vector<String>();
            for (Object id : st.addFeatures(new ListFeatureCollection((SimpleFeatureType) st.getSchema(), feats))) {
                fids.add(((FeatureId) id).getID());
            }
            return fids;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Deletes the features; when the store renumbers the remaining fids (shapefiles), the fids kept
     * in the edit history are renumbered too. Returns whether that happened.
     */
    private boolean remove(String lid, Vector<String> fids) {
        List<String> before = ids(lid);
        try {
            store(lid).removeFeatures(new FidFilterImpl(fids));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        before.removeAll(fids);
        List<String> after = ids(lid);
        if (capture != null && capture.getLayerId().equals(lid)) releaseFeaturesCapture();
        if (lid.equals(mc.getSelectionLayerId())) mc.clearSelection();
        if (before.equals(after) || before.size() != after.size()) return false;
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < before.size(); i++) map.put(before.get(i), after.get(i));
        for (Edit e : undo) renumber(e, map);
        for (Edit e : redo) renumber(e, map);
        return true;
    }

    private static void renumber(Edit e, HashMap<String, String> map) {
        if (e.fids == null) return;
        for (int i = 0; i < e.fids.size(); i++) {
            if (map.containsKey(e.fids.get(i))) e.fids.set(i, map.get(e.fids.get(i)));
        }
    }

    private List<String> ids(String lid) {
        List<String> out = new ArrayList<String>();
        for (SimpleFeature f : MapController.features(getMapLayerByID(lid), null)) out.add(f.getID());
        return out;
    }

    private void translate(Edit e, int sign) {
        FeatureStore st = store(e.lid);
        String geomName = ((SimpleFeatureType) st.getSchema()).getGeometryDescriptor().getLocalName();
        try {
            for (SimpleFeature f : read(e.lid, e.fids)) {
                Geometry g = (Geometry) f.getDefaultGeometry();
                if (g == null) continue;
                g.apply((Coordinate c) -> {
                    c.x += sign * e.dx;
                    c.y += sign * e.dy;
                });
                g.geometryChanged();
                st.modifyFeatures(new String[] {geomName}, new Object[] {g}, new FidFilterImpl(Collections.singleton(f.getID())));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // ---- geometry kinds and values

    private static final String[] KINDS = {"non-vector", "point", "line", "polygon"};

    private static int kind(Geometry g) {
        return g instanceof Puntal ? 1 : g instanceof Lineal ? 2 : g instanceof Polygonal ? 3 : 0;
    }

    private static Object valueByName(SimpleFeature f, String name) {
        for (AttributeDescriptor ad : f.getFeatureType().getAttributeDescriptors()) {
            if (ad.getLocalName().equalsIgnoreCase(name)) return f.getAttribute(ad.getLocalName());
        }
        return null;
    }

    /** The value as the attribute's binding: geometries to or from their Multi* form, numbers and strings converted. */
    private static Object convert(Object v, Class<?> binding) {
        if (v == null || binding.isInstance(v)) return v;
        if (v instanceof Geometry) {
            Geometry g = (Geometry) v;
            if (g instanceof GeometryCollection && g.getNumGeometries() == 1) return convert(g.getGeometryN(0), binding);
            if (g instanceof Point) return MapController.GF.createMultiPoint(new Point[] {(Point) g});
            if (g instanceof LineString) return MapController.GF.createMultiLineString(new LineString[] {(LineString) g});
            if (g instanceof Polygon) return MapController.GF.createMultiPolygon(new Polygon[] {(Polygon) g});
            return g;
        }
        if (binding == String.class) return v.toString();
        if (!(v instanceof Number)) return null;
        Number n = (Number) v;
        if (binding == Integer.class) return n.intValue();
        if (binding == Long.class) return n.longValue();
        if (binding == Double.class) return n.doubleValue();
        if (binding == Float.class) return n.floatValue();
        if (binding == Short.class) return n.shortValue();
        return null;
    }
}

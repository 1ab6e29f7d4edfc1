/*
 * Stands in for the maker's map library com.decerns.gislib2 (which can't be had): the map state of
 * a project (layers through MapData, mode, active layer, extent, selection) and its events.
 */
package com.decerns.gislib2;

import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.legend.LegendRenderer;
import com.decerns.gislib2.utils.GisUtils;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Vector;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.FidFilterImpl;
import org.geotools.filter.text.cql2.CQLException;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.GeographicCRS;

/**
 * Map modes: 1 view attributes, 2 select, 3 zoom in, 4 zoom out, 5 pan (default), 6 measure,
 * 7 add, 8 capture, 9 move. Events: 1 map changed (repaint; map change listeners only), 3 selection, 4 attribute view,
 * 101 layer removed, 105 capture, 106 features added, 107 after a move, 109 after cut/paste/delete,
 * 110 after undo/redo, 108 stored fids of a layer invalidated.
 */
public class MapController extends Observable {

    private static final double EARTH_RADIUS = 6371008.8;
    static final GeometryFactory GF = new GeometryFactory();

    private final MapData mapData;
    private int mapMode = 5;
    private String activeLayerId;
    private boolean restricted;
    private Rectangle2D extent, initialRect, attrViewArea;
    private final Deque<Rectangle2D> history = new ArrayDeque<Rectangle2D>();
    private String selLayerId;
    private Vector<String> selFids;
    private final List<ChangeListener> mapChangeListeners = new ArrayList<ChangeListener>();

    /** Map units come from axis 0 of the layers' CRS. */
    public MapController() {
        this(null);
    }

    /** A local CRS: the user's map units. */
    public MapController(Unit mapUnits) {
        mapData = new MapData(this, mapUnits);
    }

    public MapData getMapData() {
        return mapData;
    }

    /** The map canvas: told when the map must be drawn anew. */
    public void addMapChangeListener(ChangeListener l) {
        mapChangeListeners.add(l);
    }

    public void removeMapChangeListener(ChangeListener l) {
        mapChangeListeners.remove(l);
    }

    /**
     * Tells the observers, on the event thread. Type 1 (map changed) goes to the map change
     * listeners only: the project's observers act on every event they get.
     */
    void fire(int type, String descr, HashMap<String, String> params) {
        final MapEvent e = new MapEvent(type, descr, params);
        Runnable r = () -> {
            if (type == 1) {
                for (ChangeListener l : new ArrayList<ChangeListener>(mapChangeListeners)) l.stateChanged(new ChangeEvent(this));
                return;
            }
            setChanged();
            notifyObservers(e);
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    public void setMapMode(int mode) {
        if (!restricted) mapMode = mode;
    }

    public int getMapMode() {
        return mapMode;
    }

    /** Id of the active layer, null if none. */
    public String getActiveLayerName() {
        return activeLayerId;
    }

    public void setActiveLayerName(String layerId) {
        if (restricted || Objects.equals(layerId, activeLayerId)) return;
        activeLayerId = layerId;
        fire(4, null, null);
    }

    public void setActiveLayerName(int index) {
        if (index >= 0 && index < mapData.getMapLayerCount()) {
            setActiveLayerName(GisUtils.getMapLayerID(mapData.getMapLayerByIndex(index)));
        }
    }

    /** While true, setMapMode and setActiveLayerName are ignored. */
    public void setRestrictMapStateChanging(boolean restrict) {
        restricted = restrict;
    }

    /** Called by MapData after a layer left the map. */
    void layerRemoved(String layerId) {
        if (layerId.equals(activeLayerId)) {
            activeLayerId = null;
            fire(4, null, null);
        }
        if (layerId.equals(selLayerId)) clearSelection();
    }

    // ---- extent

    /** Current extent in world coordinates; null without layers; first the initial extent. */
    public Rectangle2D getMapExtent() {
        if (mapData.getMapLayerCount() == 0) {
            extent = null;
            history.clear();
            return null;
        }
        if (extent == null) extent = initialExtent();
        return extent == null ? null : (Rectangle2D) extent.clone();
    }

    public void setMapExtent(Rectangle2D r) {
        if (r == null) return;
        Rectangle2D old = getMapExtent();
        if (old != null) history.push(old);
        extent = (Rectangle2D) r.clone();
        fire(1, null, null);
    }

    public void zoomMapPrev() {
        if (history.isEmpty()) return;
        extent = history.pop();
        fire(1, null, null);
    }

    public void zoomMapToLayer(String layerId) {
        MapLayer layer = mapData.getMapLayerByID(layerId);
        ReferencedEnvelope b = layer == null ? null : layer.getBounds();
        if (b != null) setMapExtent(toRect(new Envelope(b)));
    }

    public void zoomMapToSelection() {
        Envelope env = new Envelope();
        for (Geometry g : selectedGeometries()) env.expandToInclude(g.getEnvelopeInternal());
        setMapExtent(toRect(env));
    }

    /** Back to the initial extent. */
    public void unzoomMap() {
        setMapExtent(initialExtent());
    }

    /** Sets the initial extent; null means the full extent of all layers, worked out when needed. */
    public void setInitialGeoRect(Rectangle2D r) {
        initialRect = r == null ? null : (Rectangle2D) r.clone();
    }

    public void refreshMap() {
        fire(1, null, null);
    }

    private Rectangle2D initialExtent() {
        if (initialRect != null) return (Rectangle2D) initialRect.clone();
        Envelope env = new Envelope();
        for (int i = 0; i < mapData.getMapLayerCount(); i++) {
            ReferencedEnvelope b = mapData.getMapLayerByIndex(i).getBounds();
            if (b != null) env.expandToInclude(b);
        }
        return toRect(env);
    }

    /** A rectangle of the envelope, widened when it is flat (a single point or a straight line). */
    private static Rectangle2D toRect(Envelope env) {
        if (env.isNull()) return null;
        if (env.getWidth() == 0 || env.getHeight() == 0) {
            env.expandBy(Math.max(Math.max(env.getWidth(), env.getHeight()) * 0.05, 0.5));
        }
        return new Rectangle2D.Double(env.getMinX(), env.getMinY(), env.getWidth(), env.getHeight());
    }

    // ---- selection

    /** Selects the active layer's features passing the ECQL expression; a bad one throws. */
    public void selectFeatures(String query) {
        MapLayer layer = activeVectorLayer();
        if (layer == null) throw new IllegalStateException("The active layer is not a vector layer!");
        Filter filter;
        try {
            filter = ECQL.toFilter(query);
        } catch (CQLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        Vector<String> fids = new Vector<String>();
        for (SimpleFeature f : features(layer, filter)) fids.add(f.getID());
        setSelection(fids);
    }

    /** Selects the given features of the active layer. */
    public void selectFeatures(Vector<String> fids) {
        setSelection(fids);
    }

    /** Features of the active vector layer meeting the area become the selection. */
    public void selectFeaturesInArea(Rectangle2D area) {
        setSelection(featureIds(activeVectorLayer(), area));
    }

    private void setSelection(Vector<String> fids) {
        boolean none = activeLayerId == null || fids == null || fids.isEmpty();
        selLayerId = none ? null : activeLayerId;
        selFids = none ? null : new Vector<String>(fids);
        fire(3, null, null);
    }

    public boolean selectionExists() {
        return selFids != null;
    }

    public String getSelectionLayerId() {
        return selLayerId;
    }

    /** Fids of the selection, null if none. */
    public Vector<String> getSelectedFeatureIds() {
        return selFids == null ? null : new Vector<String>(selFids);
    }

    public void clearSelection() {
        selLayerId = null;
        selFids = null;
        fire(3, null, null);
    }

    private List<Geometry> selectedGeometries() {
        List<Geometry> out = new ArrayList<Geometry>();
        MapLayer layer = selFids == null ? null : mapData.getMapLayerByID(selLayerId);
        if (layer == null) return out;
        for (SimpleFeature f : features(layer, new FidFilterImpl(selFids))) {
            if (f.getDefaultGeometry() != null) out.add((Geometry) f.getDefaultGeometry());
        }
        return out;
    }

    MapLayer activeVectorLayer() {
        MapLayer layer = activeLayerId == null ? null : mapData.getMapLayerByID(activeLayerId);
        int type = layer == null ? 0 : GisUtils.getMapLayerType(layer);
        return type >= 1 && type <= 3 ? layer : null;
    }

    /** Features of a vector layer passing the filter (null = all). */
    static List<SimpleFeature> features(MapLayer layer, Filter filter) {
        List<SimpleFeature> out = new ArrayList<SimpleFeature>();
        try {
            FeatureCollection fc = filter == null ? layer.getFeatureSource().getFeatures()
                    : layer.getFeatureSource().getFeatures(filter);
            FeatureIterator it = fc.features();
            try {
                while (it.hasNext()) out.add((SimpleFeature) it.next());
            } finally {
                it.close();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out;
    }

    /** Fids of the layer's features whose geometry meets the area (null area = all); empty for no layer. */
    static Vector<String> featureIds(MapLayer layer, Rectangle2D area) {
        Vector<String> out = new Vector<String>();
        if (layer == null) return out;
        Geometry box = area == null ? null
                : GF.toGeometry(new Envelope(area.getMinX(), area.getMaxX(), area.getMinY(), area.getMaxY()));
        for (SimpleFeature f : features(layer, null)) {
            Geometry g = (Geometry) f.getDefaultGeometry();
            if (box == null || (g != null && g.intersects(box))) out.add(f.getID());
        }
        return out;
    }

    // ---- attribute tables: "lid;title;ltype;attr;atype" -> (fid or grid row -> value)

    public LinkedHashMap<String, LinkedHashMap<String, Object>> getAttrsInSelection() {
        MapLayer layer = selFids == null ? null : mapData.getMapLayerByID(selLayerId);
        return layer == null ? new LinkedHashMap<String, LinkedHashMap<String, Object>>()
                : GisUtils.getVectorFeatureAttrs(layer, selFids);
    }

    /** The area last set in mode 1 (null = the whole layer). */
    public Rectangle2D getAttrViewArea() {
        return attrViewArea;
    }

    public void setAttrViewArea(Rectangle2D area) {
        attrViewArea = area == null ? null : (Rectangle2D) area.clone();
        fire(4, null, null);
    }

    /** Attributes of the active layer's features (or grid cells) in the area; null area = all. */
    public LinkedHashMap<String, LinkedHashMap<String, Object>> getAttrsInArea(Rectangle2D area) {
        LinkedHashMap<String, LinkedHashMap<String, Object>> out = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        MapLayer layer = activeLayerId == null ? null : mapData.getMapLayerByID(activeLayerId);
        if (layer != null && GisUtils.getMapLayerType(layer) == 5) return gridAttrs(layer, area, out);
        Vector<String> fids = featureIds(activeVectorLayer(), area);
        return fids.isEmpty() ? out : GisUtils.getVectorFeatureAttrs(layer, fids);
    }

    /** One entry per grid column, inner keys the row indexes (row 0 north); no-data is null. */
    private LinkedHashMap<String, LinkedHashMap<String, Object>> gridAttrs(MapLayer layer, Rectangle2D area,
            LinkedHashMap<String, LinkedHashMap<String, Object>> out) {
        GridCoverage2D cov;
        try {
            cov = layer.getGridCoverageReader().read(null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        Raster r = cov.getRaster();
        Envelope2D env = cov.getEnvelope2D();
        int nc = r.getWidth(), nr = r.getHeight();
        double cw = env.getWidth() / nc, ch = env.getHeight() / nr;
        int[] cols = area == null ? new int[] {0, nc - 1}
                : span(area.getMinX() - env.getMinX(), area.getMaxX() - env.getMinX(), cw, nc);
        int[] rows = area == null ? new int[] {0, nr - 1}
                : span(env.getMaxY() - area.getMaxY(), env.getMaxY() - area.getMinY(), ch, nr);
        String lid = GisUtils.getMapLayerID(layer);
        String head = lid + ";" + (layer.getTitle() == null ? lid : layer.getTitle()) + ";5;";
        float noData = (float) cov.getNoDataValue();
        for (int c = cols[0]; c <= cols[1]; c++) {
            LinkedHashMap<String, Object> col = new LinkedHashMap<String, Object>();
            for (int row = rows[0]; row <= rows[1]; row++) {
                double v = r.getSampleDouble(r.getMinX() + c, r.getMinY() + row, 0);
                col.put(String.valueOf(row), Double.isNaN(v) || (float) v == noData ? null : v);
            }
            out.put(head + c + ";13", col);
        }
        return out;
    }

    /** First and last cell whose centre lies in [lo, hi] (offsets from the grid edge), else the cell under the middle. */
    private static int[] span(double lo, double hi, double cell, int n) {
        int a = (int) Math.ceil(lo / cell - 0.5), b = (int) Math.floor(hi / cell - 0.5);
        if (a > b) a = b = (int) Math.floor((lo + hi) / 2 / cell);
        return new int[] {Math.max(a, 0), Math.min(b, n - 1)};
    }

    // ---- measures, in metres

    public double computeSelPolygonsArea() {
        double sum = 0;
        for (Geometry g : selectedGeometries()) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (!(g.getGeometryN(i) instanceof Polygon)) continue;
                Polygon p = (Polygon) g.getGeometryN(i);
                sum += ringArea(p.getExteriorRing().getCoordinates());
                for (int k = 0; k < p.getNumInteriorRing(); k++) sum -= ringArea(p.getInteriorRingN(k).getCoordinates());
            }
        }
        return sum;
    }

    public double computeSelGeomPerimeterLength() {
        double sum = 0;
        for (Geometry g : selectedGeometries()) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                Geometry n = g.getGeometryN(i);
                Geometry lines = n instanceof Polygon ? n.getBoundary() : n;
                for (int k = 0; k < lines.getNumGeometries(); k++) {
                    if (lines.getGeometryN(k) instanceof LineString) sum += pathLength(lines.getGeometryN(k).getCoordinates());
                }
            }
        }
        return sum;
    }

    /** Length of the polyline (map coordinates) in metres; great-circle on a geographic map. */
    public double computeDistance(Vector<Point2D> polyline) {
        if (polyline == null) return 0;
        Coordinate[] c = new Coordinate[polyline.size()];
        for (int i = 0; i < c.length; i++) c[i] = new Coordinate(polyline.get(i).getX(), polyline.get(i).getY());
        return pathLength(c);
    }

    private double pathLength(Coordinate[] c) {
        double rad = radiansPerUnit(), m = metresPerUnit(), sum = 0;
        for (int i = 1; i < c.length; i++) {
            if (rad == 0) {
                sum += c[i - 1].distance(c[i]) * m;
                continue;
            }
            double p1 = c[i - 1].y * rad, p2 = c[i].y * rad;
            double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                    + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin((c[i].x - c[i - 1].x) * rad / 2), 2);
            sum += 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return sum;
    }

    /** Area of a ring in m² (on the sphere for a geographic map). */
    private double ringArea(Coordinate[] c) {
        double rad = radiansPerUnit();
        if (rad == 0) return Math.abs(CGAlgorithms.signedArea(c)) * Math.pow(metresPerUnit(), 2);
        double s = 0;
        for (int i = 1; i < c.length; i++) {
            s += (c[i].x - c[i - 1].x) * rad * (2 + Math.sin(c[i - 1].y * rad) + Math.sin(c[i].y * rad));
        }
        return Math.abs(s) * EARTH_RADIUS * EARTH_RADIUS / 2;
    }

    /** Radians per map unit when the map is geographic, else 0. */
    private double radiansPerUnit() {
        Unit u = mapData.getMapUnits();
        if (u != null && u.isCompatible(SI.RADIAN)) return u.getConverterTo(SI.RADIAN).convert(1.0);
        return mapData.getCoordinateReferenceSystem() instanceof GeographicCRS ? Math.PI / 180 : 0;
    }

    private double metresPerUnit() {
        Unit u = mapData.getMapUnits();
        return u != null && u.isCompatible(SI.METER) ? u.getConverterTo(SI.METER).convert(1.0) : 1;
    }

    public BufferedImage getRenderedMapLayerLegend(String layerId) {
        LayerLegInfo info = mapData.getMapLayerLegend(layerId);
        if (info == null) return null;
        double[] range = info.getLayerType() == 5 ? GisUtils.getRasterMinMaxValues(mapData.getMapLayerByID(layerId), 0) : null;
        return LegendRenderer.renderLegend(info, range);
    }
}

/*
 * Stands in for the maker's map library com.decerns.gislib2 (which can't be had): the map canvas
 * (MapPane), a renderer of the controller's layers that turns mouse input into the controller's
 * calls for the current map mode.
 */
package com.decerns.gislib2;

import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.legend.LegendRenderer;
import com.decerns.gislib2.legend.MapLayerLegend;
import com.decerns.gislib2.utils.GisUtils;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygonal;
import com.vividsolutions.jts.geom.Puntal;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.filter.FidFilterImpl;
import org.geotools.geometry.Envelope2D;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * Draws the visible layers (index 0 = top, drawn last) into a cached image fitted to the
 * controller's extent (y up); selection, capture and the tools' rubber bands are drawn over it.
 */
public class MapPane extends JPanel {

    private static final int CLICK_PX = 4, PICK_PX = 3;
    private static final Color SEL = Color.YELLOW, CAP = Color.CYAN, TOOL = new Color(200, 0, 0);
    private static final Stroke WIDE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke DASH = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] {5, 4}, 0f);

    private MapController mc;
    private BufferedImage base;
    private Rectangle2D baseExtent;
    private AffineTransform w2s;
    private final HashMap<MapLayer, GridCoverage2D> coverages = new HashMap<MapLayer, GridCoverage2D>();
    private List<Geometry> selGeoms = new ArrayList<Geometry>(), capGeoms = new ArrayList<Geometry>();
    private final ChangeListener mapChanged = e -> {
        base = null;
        coverages.clear();
        refreshOverlays();
        repaint();
    };
    private final Observer observer = (o, arg) -> {
        refreshOverlays();
        repaint();
    };

    /** Mouse state: press and current drag point (left button), last hover point, tool vertices (modes 6, 7). */
    private Point press, drag, hover;
    private final Vector<Point2D> vertices = new Vector<Point2D>();
    private int vertsMode;
    private boolean measureDone;

    public MapPane() {
        setBackground(Color.WHITE);
        setFocusable(true);
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (SwingUtilities.isLeftMouseButton(e)) {
                    press = e.getPoint();
                    drag = null;
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    endTool();
                }
            }

            @Override public void mouseDragged(MouseEvent e) {
                if (press != null) {
                    drag = e.getPoint();
                    repaint();
                }
            }

            @Override public void mouseMoved(MouseEvent e) {
                hover = e.getPoint();
                if (!vertices.isEmpty()) repaint();
            }

            @Override public void mouseReleased(MouseEvent e) {
                if (press != null && SwingUtilities.isLeftMouseButton(e)) released(e);
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) endTool();
            }
        });
    }

    /** Binds the canvas to the controller; null unbinds it. */
    public void setMapController(MapController controller) {
        if (mc != null) {
            mc.removeMapChangeListener(mapChanged);
            mc.deleteObserver(observer);
        }
        mc = controller;
        press = drag = null;
        vertices.clear();
        if (mc != null) {
            mc.addMapChangeListener(mapChanged);
            mc.addObserver(observer);
        }
        mapChanged.stateChanged(null);
    }

    public MapController getMapController() {
        return mc;
    }

    // ---- world <-> screen

    /** The transform fitting the extent into the panel, keeping the aspect ratio, y up. */
    private AffineTransform fit(Rectangle2D ext) {
        double s = Math.min(getWidth() / ext.getWidth(), getHeight() / ext.getHeight());
        AffineTransform at = AffineTransform.getTranslateInstance(getWidth() / 2.0, getHeight() / 2.0);
        at.scale(s, -s);
        at.translate(-ext.getCenterX(), -ext.getCenterY());
        return at;
    }

    private Point2D toWorld(Point p) {
        try {
            return w2s.inverseTransform(p, null);
        } catch (java.awt.geom.NoninvertibleTransformException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Point2D toScreen(double x, double y) {
        return w2s.transform(new Point2D.Double(x, y), null);
    }

    private double worldPerPixel() {
        return 1 / w2s.getScaleX();
    }

    // ---- painting

    @Override protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Rectangle2D ext = mc == null ? null : mc.getMapExtent();
        if (ext == null || getWidth() <= 0 || getHeight() <= 0) {
            base = null;
            w2s = null;
            return;
        }
        w2s = fit(ext);
        if (base == null || base.getWidth() != getWidth() || base.getHeight() != getHeight() || !ext.equals(baseExtent)) {
            base = renderMap();
            baseExtent = ext;
        }
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int mode = mc.getMapMode();
        if (mode != vertsMode) {
            vertices.clear();
            vertsMode = 0;
        }
        boolean dragging = press != null && drag != null;
        if (mode == 5 && dragging) g.translate(drag.x - press.x, drag.y - press.y);
        g.drawImage(base, 0, 0, null);
        for (Geometry geom : selGeoms) paintGeometry(g, w2s, geom, null, SEL, WIDE, 10, 10);
        for (Geometry geom : capGeoms) paintGeometry(g, w2s, geom, null, CAP, WIDE, 12, 10);
        if (dragging && mode == 9 && !capGeoms.isEmpty()) {
            AffineTransform moved = AffineTransform.getTranslateInstance(drag.x - press.x, drag.y - press.y);
            moved.concatenate(w2s);
            for (Geometry geom : capGeoms) paintGeometry(g, moved, geom, null, TOOL, DASH, 12, 10);
            Point2D a = toWorld(press), b = toWorld(drag);
            g.setColor(TOOL);
            g.drawLine(press.x, press.y, drag.x, drag.y);
            caption(g, String.format("dx = %.3f, dy = %.3f", b.getX() - a.getX(), b.getY() - a.getY()));
        } else if (dragging && (mode <= 4 || mode == 8) && Math.abs(drag.x - press.x) >= CLICK_PX && Math.abs(drag.y - press.y) >= CLICK_PX) {
            Rectangle2D r = new Rectangle2D.Double(Math.min(press.x, drag.x), Math.min(press.y, drag.y),
                    Math.abs(drag.x - press.x), Math.abs(drag.y - press.y));
            g.setColor(new Color(0, 90, 200, 40));
            g.fill(r);
            g.setColor(new Color(0, 90, 200));
            g.setStroke(DASH);
            g.draw(r);
        }
        if (!vertices.isEmpty()) paintTool(g, mode);
        g.dispose();
    }

    /** The vertices as a polyline (with the rubber band to the mouse), and the running length in mode 6. */
    private void paintTool(Graphics2D g, int mode) {
        Vector<Point2D> line = new Vector<Point2D>(vertices);
        if (hover != null && !(mode == 6 && measureDone)) line.add(toWorld(hover));
        Path2D path = new Path2D.Double();
        for (int i = 0; i < line.size(); i++) {
            Point2D p = toScreen(line.get(i).getX(), line.get(i).getY());
            if (i == 0) path.moveTo(p.getX(), p.getY());
            else path.lineTo(p.getX(), p.getY());
        }
        g.setColor(TOOL);
        g.setStroke(new BasicStroke(2));
        g.draw(path);
        for (Point2D v : vertices) {
            Point2D p = toScreen(v.getX(), v.getY());
            g.fill(new Rectangle2D.Double(p.getX() - 3, p.getY() - 3, 6, 6));
        }
        if (mode == 6) {
            double m = mc.computeDistance(line);
            caption(g, String.format("Distance: %.2f m (%.3f km)%s", m, m / 1000, measureDone ? "" : "  (double-click or right-click to end)"));
        }
    }

    /** Overlay text at the top left on a light box. */
    private void caption(Graphics2D g, String text) {
        g.setFont(new Font("Dialog", Font.BOLD, 12));
        int w = g.getFontMetrics().stringWidth(text);
        g.setColor(new Color(255, 255, 255, 210));
        g.fillRect(4, 4, w + 12, 22);
        g.setColor(Color.BLACK);
        g.drawString(text, 10, 20);
    }

    /** The visible layers, bottom (last index) first, into a fresh image. */
    private BufferedImage renderMap() {
        BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        MapData md = mc.getMapData();
        for (int i = md.getMapLayerCount() - 1; i >= 0; i--) {
            MapLayer layer = md.getMapLayerByIndex(i);
            String lid = GisUtils.getMapLayerID(layer);
            LayerLegInfo info = md.getMapLayerLegend(lid);
            if (!md.isVisible(lid) || info == null) continue;
            int type = GisUtils.getMapLayerType(layer);
            if (type >= 1 && type <= 3) paintVectors(g, layer, info, type);
            else if (type == 4 || type == 5) paintCoverage(g, layer, info, type);
        }
        g.dispose();
        return img;
    }

    private void paintVectors(Graphics2D g, MapLayer layer, LayerLegInfo info, int type) {
        MapLayerLegend leg = info.getLayerLegend();
        boolean classes = leg.getType() >= 1 && leg.getVecElems() != null && !leg.getVecElems().isEmpty() && info.getAttrName() != null;
        Color line = LegendRenderer.applyAlpha(leg.getDefLineColor(), leg.getAlpha());
        Stroke stroke = LegendRenderer.createStroke(leg);
        List<SimpleFeature> feats = MapController.features(layer, null);
        for (SimpleFeature f : feats) {
            Color fill = LegendRenderer.getFillColor(info, classes ? attr(f, info.getAttrName()) : null);
            Color outline = type != 2 ? line : classes ? fill : line;
            paintGeometry(g, w2s, (Geometry) f.getDefaultGeometry(), type == 2 ? null : fill, outline, stroke,
                    leg.getDefPointType(), leg.getDefPointSize());
        }
        if (info.getLabelAttrName() == null) return;
        Font font = leg.getLabelFont() != null ? leg.getLabelFont() : new Font("Dialog", Font.PLAIN, 10);
        for (SimpleFeature f : feats) {
            Object label = attr(f, info.getLabelAttrName());
            Geometry geom = (Geometry) f.getDefaultGeometry();
            if (label == null || geom == null || geom.isEmpty()) continue;
            Coordinate c = geom.getInteriorPoint().getCoordinate();
            Point2D p = toScreen(c.x, c.y);
            TextLayout tl = new TextLayout(label.toString(), font, g.getFontRenderContext());
            double x = type == 1 ? p.getX() + leg.getDefPointSize() / 2 + 2 : p.getX() - tl.getAdvance() / 2;
            double y = type == 1 ? p.getY() - leg.getDefPointSize() / 2 - 2 : p.getY() + tl.getAscent() / 2;
            Shape text = tl.getOutline(AffineTransform.getTranslateInstance(x, y));
            if (leg.getLabelHaloColor() != null) {
                g.setColor(leg.getLabelHaloColor());
                g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(text);
            }
            g.setColor(leg.getLabelColor() != null ? leg.getLabelColor() : Color.BLACK);
            g.fill(text);
        }
    }

    /** Points as symbols (filled, outlined), lines stroked, polygons filled and outlined; null colours are skipped. */
    private static void paintGeometry(Graphics2D g, AffineTransform at, Geometry geom, Color fill, Color line, Stroke stroke,
            int pointType, double pointSize) {
        if (geom == null || geom.isEmpty()) return;
        if (geom instanceof Puntal) {
            g.setStroke(new BasicStroke(stroke == WIDE ? 2 : 1));
            for (Coordinate c : geom.getCoordinates()) {
                Point2D p = at.transform(new Point2D.Double(c.x, c.y), null);
                Shape s = LegendRenderer.createPointSymbol(pointType, p.getX(), p.getY(), pointSize);
                if (fill != null) {
                    g.setColor(fill);
                    g.fill(s);
                }
                if (line != null) {
                    g.setColor(line);
                    g.draw(s);
                }
            }
            return;
        }
        Shape s = new ShapeWriter((src, dest) -> at.transform(new Point2D.Double(src.x, src.y), dest)).toShape(geom);
        if (fill != null && geom instanceof Polygonal) {
            g.setColor(fill);
            g.fill(s);
        }
        if (line != null) {
            g.setColor(line);
            g.setStroke(stroke);
            g.draw(s);
        }
    }

    /** A world image as it is, a grid coloured by its legend's classes or grey from min to max (no data clear). */
    private void paintCoverage(Graphics2D g, MapLayer layer, LayerLegInfo info, int type) {
        GridCoverage2D cov = coverages.get(layer);
        if (cov == null) {
            try {
                cov = GisUtils.getGridCoverageReader(layer).read(null);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            coverages.put(layer, cov);
        }
        MapLayerLegend leg = info.getLayerLegend();
        RenderedImage img = type == 4 ? cov.getRenderedImage() : gridImage(cov, info);
        Envelope2D env = cov.getEnvelope2D();
        AffineTransform at = new AffineTransform(w2s);
        at.translate(env.getMinX(), env.getMaxY());
        at.scale(env.getWidth() / img.getWidth(), -env.getHeight() / img.getHeight());
        Composite old = g.getComposite();
        if (type == 4) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(255, leg.getAlpha())) / 255f));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawRenderedImage(img, at);
        g.setComposite(old);
    }

    private static BufferedImage gridImage(GridCoverage2D cov, LayerLegInfo info) {
        MapLayerLegend leg = info.getLayerLegend();
        Raster r = cov.getRaster();
        int w = r.getWidth(), h = r.getHeight();
        double[] v = r.getSamples(r.getMinX(), r.getMinY(), w, h, 0, (double[]) null);
        float nd = (float) cov.getNoDataValue(), nd2 = (float) info.getNoDataValue();
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < v.length; i++) {
            if ((float) v[i] == nd || (float) v[i] == nd2) v[i] = Double.NaN;
            if (Double.isNaN(v[i])) continue;
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
        }
        boolean classes = leg.getType() >= 1 && leg.getVecElems() != null && !leg.getVecElems().isEmpty();
        int alpha = Math.max(0, Math.min(255, leg.getAlpha())) << 24;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < v.length; i++) {
            if (Double.isNaN(v[i])) continue;
            int rgb;
            if (classes) {
                rgb = LegendRenderer.getFillColor(info, v[i]).getRGB();
            } else {
                int grey = max > min ? (int) Math.round(255 * (v[i] - min) / (max - min)) : 128;
                rgb = alpha | grey << 16 | grey << 8 | grey;
            }
            img.setRGB(i % w, i / w, rgb);
        }
        return img;
    }

    /** The attribute's value, the name matched case-insensitively when it is not found as given. */
    private static Object attr(SimpleFeature f, String name) {
        Object v = f.getAttribute(name);
        if (v != null) return v;
        for (AttributeDescriptor ad : f.getFeatureType().getAttributeDescriptors()) {
            if (ad.getLocalName().equalsIgnoreCase(name)) return f.getAttribute(ad.getLocalName());
        }
        return null;
    }

    /** Re-reads the geometries of the selection and the capture. */
    private void refreshOverlays() {
        FeaturesCapture fc = mc == null ? null : mc.getMapData().getFeaturesCapture();
        selGeoms = mc == null ? new ArrayList<Geometry>() : geometries(mc.getSelectionLayerId(), mc.getSelectedFeatureIds());
        capGeoms = fc == null ? new ArrayList<Geometry>() : geometries(fc.getLayerId(), fc.getFeatureIds());
    }

    private List<Geometry> geometries(String lid, Vector<String> fids) {
        List<Geometry> out = new ArrayList<Geometry>();
        MapLayer layer = lid == null || fids == null ? null : mc.getMapData().getMapLayerByID(lid);
        if (layer == null) return out;
        for (SimpleFeature f : MapController.features(layer, new FidFilterImpl(fids))) {
            if (f.getDefaultGeometry() != null) out.add((Geometry) f.getDefaultGeometry());
        }
        return out;
    }

    // ---- mouse tools

    /** A left-button release: a click (moved less than a few pixels) or the end of a drag, by map mode. */
    private void released(MouseEvent e) {
        Point p0 = press;
        press = drag = null;
        if (mc == null || w2s == null) {
            repaint();
            return;
        }
        int mode = mc.getMapMode();
        boolean click = p0.distance(e.getPoint()) < CLICK_PX;
        boolean boxClick = Math.abs(e.getX() - p0.x) < CLICK_PX || Math.abs(e.getY() - p0.y) < CLICK_PX;
        Point2D a = toWorld(p0), b = toWorld(e.getPoint());
        double pick = PICK_PX * worldPerPixel();
        Rectangle2D box = boxClick ? new Rectangle2D.Double(b.getX() - pick, b.getY() - pick, 2 * pick, 2 * pick)
                : new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                        Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
        Rectangle2D ext = mc.getMapExtent();
        switch (mode) {
            case 1:
                mc.setAttrViewArea(box);
                break;
            case 2:
                mc.selectFeaturesInArea(box);
                break;
            case 3:
                mc.setMapExtent(boxClick ? around(b, ext.getWidth() / 2, ext.getHeight() / 2) : box);
                break;
            case 4:
                double f = boxClick ? 2 : ext.getWidth() / box.getWidth();
                Point2D c = boxClick ? b : new Point2D.Double(box.getCenterX(), box.getCenterY());
                mc.setMapExtent(around(c, ext.getWidth() * f, ext.getHeight() * f));
                break;
            case 5:
                if (!click) {
                    ext.setRect(ext.getX() + a.getX() - b.getX(), ext.getY() + a.getY() - b.getY(), ext.getWidth(), ext.getHeight());
                    mc.setMapExtent(ext);
                }
                break;
            case 6:
                if (vertsMode != 6 || measureDone) {
                    vertices.clear();
                    measureDone = false;
                    vertsMode = 6;
                }
                if (e.getClickCount() >= 2) measureDone = true;
                else vertices.add(b);
                break;
            case 7:
                addVertex(b, e.getClickCount() >= 2);
                break;
            case 8:
                mc.getMapData().captureFeatures(box);
                break;
            case 9:
                if (!click) call(() -> mc.getMapData().moveCapturedFeatures(b.getX() - a.getX(), b.getY() - a.getY()));
                break;
            default:
        }
        repaint();
    }

    /** Mode 7: a point layer (or a non-vector one, refused by the controller) gets a feature per click; lines and polygons collect vertices until a double-click. */
    private void addVertex(Point2D p, boolean finish) {
        if (vertsMode != 7) vertices.clear();
        vertsMode = 7;
        int type = GisUtils.getMapLayerType(mc.getMapData().getMapLayerByID(mc.getActiveLayerName()));
        if (type != 2 && type != 3) {
            Vector<Point2D> one = new Vector<Point2D>();
            one.add(p);
            call(() -> mc.getMapData().addFeature(one));
        } else if (!finish) {
            vertices.add(p);
        } else {
            Vector<Point2D> done = new Vector<Point2D>(vertices);
            vertices.clear();
            if (done.size() >= type) call(() -> mc.getMapData().addFeature(done));
        }
    }

    /** Right-click or Esc: ends the measure (kept on screen until the next click) or drops the feature being drawn. */
    private void endTool() {
        if (vertsMode == 6) measureDone = true;
        else vertices.clear();
        press = drag = null;
        repaint();
    }

    private static Rectangle2D around(Point2D c, double w, double h) {
        return new Rectangle2D.Double(c.getX() - w / 2, c.getY() - h / 2, w, h);
    }

    /** Runs an edit; a refusal (e.g. no vector layer active) is shown to the user. */
    private void call(Runnable edit) {
        try {
            edit.run();
        } catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Map", JOptionPane.WARNING_MESSAGE);
        }
    }
}

/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): a shared painter of
 * legend symbols, used by the MapController and MapPane stand-ins.
 */
package com.decerns.gislib2.legend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Symbols, colours and strokes of a layer legend, and the legend picture of the layer manager. */
public final class LegendRenderer {

    private static final int ROW = 20;
    private static final Font FONT = new Font("Dialog", Font.PLAIN, 11);

    private LegendRenderer() {
    }

    /** The point symbol (10 circle, 11 cross, 12 square, 13 star, 14 triangle, 15 x; others a circle) of the given size centred at (cx, cy) in screen coordinates. */
    public static Shape createPointSymbol(int pointType, double cx, double cy, double size) {
        double h = size / 2;
        switch (pointType) {
            case 11:
            case 15: {
                double t = Math.max(1, size / 5);
                Area a = new Area(new Rectangle2D.Double(cx - h, cy - t / 2, size, t));
                a.add(new Area(new Rectangle2D.Double(cx - t / 2, cy - h, t, size)));
                return pointType == 11 ? a : AffineTransform.getRotateInstance(Math.PI / 4, cx, cy).createTransformedShape(a);
            }
            case 12:
                return new Rectangle2D.Double(cx - h, cy - h, size, size);
            case 13: {
                Path2D p = new Path2D.Double();
                for (int i = 0; i < 10; i++) {
                    double r = i % 2 == 0 ? h : h * 0.4, ang = -Math.PI / 2 + i * Math.PI / 5;
                    if (i == 0) p.moveTo(cx + r * Math.cos(ang), cy + r * Math.sin(ang));
                    else p.lineTo(cx + r * Math.cos(ang), cy + r * Math.sin(ang));
                }
                p.closePath();
                return p;
            }
            case 14: {
                Path2D p = new Path2D.Double();
                p.moveTo(cx, cy - h);
                p.lineTo(cx + h, cy + h);
                p.lineTo(cx - h, cy + h);
                p.closePath();
                return p;
            }
            default:
                return new Ellipse2D.Double(cx - h, cy - h, size, size);
        }
    }

    /** The colour with the given alpha (0..255); null stays null. */
    public static Color applyAlpha(Color c, int alpha) {
        return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** Fill colour of the class the value falls in, else the default fill colour; with the legend's alpha. */
    public static Color getFillColor(LayerLegInfo info, Object attrValue) {
        MapLayerLegend leg = info.getLayerLegend();
        LegElem e = findClass(leg, attrValue);
        return applyAlpha(e != null && e.getFillColor() != null ? e.getFillColor() : leg.getDefFillColor(), leg.getAlpha());
    }

    private static LegElem findClass(MapLayerLegend leg, Object v) {
        if (v == null || leg.getType() < 1 || leg.getVecElems() == null) return null;
        for (LegElem e : leg.getVecElems()) {
            if (e.getVecValue() == null) continue;
            for (Object o : e.getVecValue()) {
                boolean hit = o instanceof DoubleRange ? v instanceof Number && ((DoubleRange) o).contains(((Number) v).doubleValue())
                        : o instanceof Number ? v instanceof Number && ((Number) o).doubleValue() == ((Number) v).doubleValue()
                        : o != null && o.toString().equals(v.toString());
                if (hit) return e;
            }
        }
        return null;
    }

    /** Line stroke of the legend: its width and dash pattern (null or all-zero = solid). */
    public static Stroke createStroke(MapLayerLegend leg) {
        float w = Math.max(1, leg.getDefLineWidth());
        int[] d = leg.getDefLineType();
        float[] dash = null;
        if (d != null && d.length > 0) {
            dash = new float[d.length];
            float sum = 0;
            for (int i = 0; i < d.length; i++) sum += dash[i] = d[i];
            if (sum <= 0) dash = null;
        }
        return dash == null ? new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                : new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
    }

    /** Same as renderLegend(info, null). */
    public static BufferedImage renderLegend(LayerLegInfo info) {
        return renderLegend(info, null);
    }

    /**
     * The legend picture: one row (swatch + label) per class, or a single swatch for a
     * single-symbol legend; a grid without classes shows a grey ramp labelled "min - max" when
     * gridRange {min, max} is given. Null for layer types other than 1, 2, 3, 5.
     */
    public static BufferedImage renderLegend(LayerLegInfo info, double[] gridRange) {
        int lt = info.getLayerType();
        if (lt < 1 || lt == 4 || lt > 5) return null;
        MapLayerLegend leg = info.getLayerLegend();
        List<Color> colors = new ArrayList<Color>();
        List<String> labels = new ArrayList<String>();
        if (leg.getType() >= 1 && leg.getVecElems() != null && !leg.getVecElems().isEmpty()) {
            for (LegElem e : leg.getVecElems()) {
                colors.add(applyAlpha(e.getFillColor() != null ? e.getFillColor() : leg.getDefFillColor(), leg.getAlpha()));
                String s = e.getTextLabel();
                if ((s == null || s.isEmpty()) && e.getVecValue() != null) {
                    StringBuilder b = new StringBuilder();
                    for (Object o : e.getVecValue()) b.append(b.length() > 0 ? ", " : "").append(o);
                    s = b.toString();
                }
                labels.add(s);
            }
        } else {
            colors.add(lt == 5 ? null : applyAlpha(lt == 2 ? leg.getDefLineColor() : leg.getDefFillColor(), leg.getAlpha()));
            labels.add(lt == 5 && gridRange != null ? gridRange[0] + " - " + gridRange[1] : null);
        }
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
        int tw = 0;
        for (String s : labels) if (s != null) tw = Math.max(tw, fm.stringWidth(s) + 6);
        BufferedImage img = new BufferedImage(32 + tw, ROW * colors.size(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(FONT);
        Color line = applyAlpha(leg.getDefLineColor(), leg.getAlpha());
        for (int i = 0; i < colors.size(); i++) {
            int y = i * ROW;
            Color c = colors.get(i);
            Rectangle2D box = new Rectangle2D.Double(4, y + 3, 24, 14);
            if (lt == 1) {
                Shape s = createPointSymbol(leg.getDefPointType(), 16, y + 10, Math.min(Math.max(leg.getDefPointSize(), 3), 14));
                if (c != null) { g.setColor(c); g.fill(s); }
                if (line != null) { g.setColor(line); g.draw(s); }
            } else if (lt == 2) {
                g.setStroke(createStroke(leg));
                g.setColor(c != null ? c : Color.BLACK);
                g.drawLine(6, y + 10, 26, y + 10);
                g.setStroke(new BasicStroke(1));
            } else {
                if (c == null) g.setPaint(new GradientPaint(4, 0, applyAlpha(Color.BLACK, leg.getAlpha()), 28, 0, applyAlpha(Color.WHITE, leg.getAlpha())));
                else g.setColor(c);
                g.fill(box);
                g.setColor(lt == 3 && line != null ? line : Color.GRAY);
                if (lt == 3) g.setStroke(createStroke(leg));
                g.draw(box);
                g.setStroke(new BasicStroke(1));
            }
            if (labels.get(i) != null) {
                g.setColor(Color.BLACK);
                g.drawString(labels.get(i), 34, y + 14);
            }
        }
        g.dispose();
        return img;
    }
}

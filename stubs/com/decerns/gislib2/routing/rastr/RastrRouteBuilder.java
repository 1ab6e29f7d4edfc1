/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.routing.rastr;

import com.decerns.gislib2.utils.GisUtils;

import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Vector;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.geometry.Envelope2D;
import org.geotools.map.MapLayer;

/** Least-cost (shortest) routes over the passable cells of a grid layer, moving to any of 8 neighbours
 * (diagonally only when both cells beside the step are passable too). */
public class RastrRouteBuilder {

    private final AbstractGridCoverage2DReader reader;
    private double minCellValue;

    public RastrRouteBuilder(MapLayer gridLayer) {
        reader = GisUtils.getGridCoverageReader(gridLayer);
        if (reader == null) throw new IllegalArgumentException("Not a grid layer");
    }

    public void setMinCellValue(double minValue) {
        this.minCellValue = minValue;
    }

    /**
     * One route per connectable (source, destination) pair, sources first: vertices from the
     * destination point through the cell centres where the route turns to the source point (the
     * given Point2D objects themselves); null when no pair connects.
     */
    public Vector<Vector<Point2D>> calcRouteVertexes(Vector<Point2D> sources, Vector<Point2D> destinations) {
        GridCoverage2D cov;
        try {
            cov = reader.read(null);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read grid " + reader.getSource() + ": " + ex.getMessage(), ex);
        }
        Raster r = cov.getRaster();
        Envelope2D env = cov.getEnvelope2D();
        int nc = r.getWidth(), nr = r.getHeight();
        double cw = env.getWidth() / nc, ch = env.getHeight() / nr, nd = cov.getNoDataValue();
        boolean[] ok = new boolean[nc * nr];
        for (int i = 0; i < ok.length; i++) {
            double v = r.getSampleDouble(r.getMinX() + i % nc, r.getMinY() + i / nc, 0);
            // A map of depths holds depths as positive numbers or as negative levels below the surface (0...-20): a cell is passable when it has data and |value| >= the min acceptable depth.
            ok[i] = !Double.isNaN(v) && v != nd && (float) v != (float) nd && Math.abs(v) >= minCellValue;
        }
        Vector<Vector<Point2D>> routes = new Vector<Vector<Point2D>>();
        double[] dist = new double[ok.length];
        int[] prev = new int[ok.length];
        for (Point2D src : sources) {
            int s = cell(src, env, nc, nr);
            if (s < 0 || !ok[s]) continue;
            Arrays.fill(dist, Double.POSITIVE_INFINITY);
            Arrays.fill(prev, -1);
            dist[s] = 0;
            PriorityQueue<double[]> queue = new PriorityQueue<double[]>(64, (a, b) -> Double.compare(a[0], b[0]));
            queue.add(new double[] { 0, s });
            while (!queue.isEmpty()) {
                double[] q = queue.poll();
                int c = (int) q[1];
                if (q[0] > dist[c]) continue;
                int x = c % nc, y = c / nc;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy, n = ny * nc + nx;
                        if ((dx == 0 && dy == 0) || nx < 0 || ny < 0 || nx >= nc || ny >= nr || !ok[n]
                                || (dx != 0 && dy != 0 && !(ok[y * nc + nx] && ok[ny * nc + x]))) continue;
                        double d = dist[c] + Math.hypot(dx * cw, dy * ch);
                        if (d < dist[n]) {
                            dist[n] = d;
                            prev[n] = c;
                            queue.add(new double[] { d, n });
                        }
                    }
                }
            }
            for (Point2D dst : destinations) {
                int t = cell(dst, env, nc, nr);
                if (t < 0 || dist[t] == Double.POSITIVE_INFINITY) continue;
                Vector<Point2D> route = new Vector<Point2D>();
                route.addElement(dst);
                for (int c = t, last = -1; c >= 0; last = c, c = prev[c]) {
                    int p = prev[c];
                    // keep the end cells and the cells where the direction changes
                    Point2D ctr = new Point2D.Double(env.getMinX() + (c % nc + 0.5) * cw, env.getMaxY() - (c / nc + 0.5) * ch);
                    if ((last < 0 || p < 0 || step(last, c, nc) != step(c, p, nc)) && !ctr.equals(route.lastElement())) route.addElement(ctr);
                }
                if (route.size() > 1 && route.lastElement().equals(src)) route.removeElementAt(route.size() - 1);
                route.addElement(src);
                routes.addElement(route);
            }
        }
        return routes.isEmpty() ? null : routes;
    }

    private static int step(int a, int b, int nc) {
        return b % nc - a % nc + 3 * (b / nc - a / nc);
    }

    /** Index (row * ncols + col, row 0 = north) of the cell holding the point, -1 outside the grid. */
    private static int cell(Point2D p, Envelope2D env, int nc, int nr) {
        if (p.getX() < env.getMinX() || p.getX() > env.getMaxX() || p.getY() < env.getMinY() || p.getY() > env.getMaxY()) return -1;
        int col = Math.min(nc - 1, (int) ((p.getX() - env.getMinX()) / env.getWidth() * nc));
        int row = Math.min(nr - 1, (int) ((env.getMaxY() - p.getY()) / env.getHeight() * nr));
        return row * nc + col;
    }
}

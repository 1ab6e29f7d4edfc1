/*
 * Stand-in for GeoTools' shapefile module (GeoTools 2.x is not served): reads and writes the
 * geometry files (.shp and its .shx index) of an ESRI shapefile with JTS geometries.
 */
package org.geotools.data.shapefile;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Lineal;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.Polygonal;
import com.vividsolutions.jts.geom.Puntal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The .shp/.shx codec; shape types 1 Point, 3 PolyLine, 5 Polygon, 8 MultiPoint (Z/M variants read as 2-D). */
final class ShpCodec {

    static final int NULL = 0, POINT = 1, POLYLINE = 3, POLYGON = 5, MULTIPOINT = 8;

    private static final GeometryFactory GF = new GeometryFactory();

    private ShpCodec() {
    }

    /** The shape type written for a geometry binding. */
    static int shapeType(Class<?> binding) throws IOException {
        if (binding == Point.class) return POINT;
        if (binding == MultiPoint.class) return MULTIPOINT;
        if (binding == LineString.class || binding == MultiLineString.class) return POLYLINE;
        if (binding == Polygon.class || binding == MultiPolygon.class) return POLYGON;
        throw new IOException("No shape type for geometry " + binding);
    }

    /** The geometry binding read back for a shape type. */
    static Class<? extends Geometry> binding(int shapeType) {
        switch (shapeType) {
            case POINT: return Point.class;
            case MULTIPOINT: return MultiPoint.class;
            case POLYLINE: return MultiLineString.class;
            case POLYGON: return MultiPolygon.class;
            default: return Geometry.class;
        }
    }

    /** The shape type of a file's header. */
    static int shapeType(ByteBuffer shp) throws IOException {
        return base(shp.order(ByteOrder.LITTLE_ENDIAN).getInt(32));
    }

    /** The 2-D type of a shape type: Z (1x) and M (2x) variants hold the same X/Y layout plus extra values. */
    private static int base(int type) throws IOException {
        if (type < 30 && (type == NULL || Arrays.asList(POINT, POLYLINE, POLYGON, MULTIPOINT).contains(type % 10))) {
            return type % 10;
        }
        throw new IOException("Unsupported shape type " + type);
    }

    /** Converts a geometry to the form a file of the shape type holds and returns; null or empty gives null. */
    static Geometry fit(Geometry g, int shapeType) throws IOException {
        if (g == null || g.isEmpty()) return null;
        List<Geometry> parts = new ArrayList<Geometry>();
        for (int i = 0; i < g.getNumGeometries(); i++) parts.add(g.getGeometryN(i));
        if (shapeType == POINT && g instanceof Puntal && parts.size() == 1) return parts.get(0);
        if (shapeType == MULTIPOINT && g instanceof Puntal) return GF.createMultiPoint(g.getCoordinates());
        if (shapeType == POLYLINE && g instanceof Lineal) {
            return GF.createMultiLineString(GeometryFactory.toLineStringArray(parts));
        }
        if (shapeType == POLYGON && g instanceof Polygonal) {
            return GF.createMultiPolygon(GeometryFactory.toPolygonArray(parts));
        }
        throw new IOException(g.getGeometryType() + " does not fit shape type " + shapeType);
    }

    /** Reads all records of a .shp file; a null shape gives null. */
    static List<Geometry> read(ByteBuffer shp) throws IOException {
        List<Geometry> geoms = new ArrayList<Geometry>();
        int end = Math.min(shp.limit(), shp.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2);
        for (int pos = 100; pos + 12 <= end; ) {
            int length = shp.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            shp.order(ByteOrder.LITTLE_ENDIAN).position(pos + 8);
            geoms.add(decode(shp));
            pos += 8 + length;
        }
        return geoms;
    }

    private static Geometry decode(ByteBuffer b) throws IOException {
        // Z and M variants are read as their 2-D type, and the decoders then read only X/Y pairs,
        // unlike GeoTools, whose shape handlers also read the Z values of Z variants into the
        // coordinates.
        int type = base(b.getInt());
        if (type == NULL) return null;
        if (type == POINT) return GF.createPoint(new Coordinate(b.getDouble(), b.getDouble()));
        b.position(b.position() + 32);
        if (type == MULTIPOINT) return GF.createMultiPoint(coords(b, b.getInt()));
        int[] starts = new int[b.getInt() + 1];
        starts[starts.length - 1] = b.getInt();
        for (int i = 0; i < starts.length - 1; i++) starts[i] = b.getInt();
        Coordinate[] all = coords(b, starts[starts.length - 1]);
        List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
        for (int i = 0; i < starts.length - 1; i++) parts.add(Arrays.copyOfRange(all, starts[i], starts[i + 1]));
        if (type == POLYGON) return polygons(parts);
        List<LineString> lines = new ArrayList<LineString>();
        for (Coordinate[] part : parts) lines.add(GF.createLineString(part));
        return GF.createMultiLineString(GeometryFactory.toLineStringArray(lines));
    }

    private static Coordinate[] coords(ByteBuffer b, int n) {
        Coordinate[] cs = new Coordinate[n];
        for (int i = 0; i < n; i++) cs[i] = new Coordinate(b.getDouble(), b.getDouble());
        return cs;
    }

    /** Clockwise rings are shells; each counter-clockwise ring is a hole of the smallest shell containing it. */
    private static MultiPolygon polygons(List<Coordinate[]> rings) {
        List<LinearRing> shells = new ArrayList<LinearRing>();
        List<LinearRing> holes = new ArrayList<LinearRing>();
        for (Coordinate[] ring : rings) (CGAlgorithms.isCCW(ring) ? holes : shells).add(GF.createLinearRing(ring));
        List<List<LinearRing>> holesOf = new ArrayList<List<LinearRing>>();
        for (int i = 0; i < shells.size(); i++) holesOf.add(new ArrayList<LinearRing>());
        for (LinearRing hole : holes) {
            LinearRing best = null;
            for (LinearRing shell : shells) {
                Envelope env = shell.getEnvelopeInternal();
                if (env.contains(hole.getEnvelopeInternal())
                        && CGAlgorithms.isPointInRing(hole.getCoordinateN(0), shell.getCoordinates())
                        && (best == null || best.getEnvelopeInternal().contains(env))) best = shell;
            }
            if (best != null) {
                holesOf.get(shells.indexOf(best)).add(hole);
            } else {
                shells.add(hole);
                holesOf.add(new ArrayList<LinearRing>());
            }
        }
        Polygon[] polys = new Polygon[shells.size()];
        for (int i = 0; i < polys.length; i++) {
            polys[i] = GF.createPolygon(shells.get(i), GeometryFactory.toLinearRingArray(holesOf.get(i)));
        }
        return GF.createMultiPolygon(polys);
    }

    /** Writes the .shp and .shx files; the geometries must already fit the shape type. */
    static void write(File shp, File shx, int shapeType, List<Geometry> geoms) throws IOException {
        List<ByteBuffer> records = new ArrayList<ByteBuffer>();
        Envelope box = new Envelope();
        int size = 100;
        for (Geometry g : geoms) {
            ByteBuffer rec = encode(g, shapeType);
            records.add(rec);
            size += 8 + rec.capacity();
            if (g != null) box.expandToInclude(g.getEnvelopeInternal());
        }
        ByteBuffer main = header(size, shapeType, box);
        ByteBuffer index = header(100 + 8 * records.size(), shapeType, box);
        for (int i = 0; i < records.size(); i++) {
            int words = records.get(i).capacity() / 2;
            index.putInt(main.position() / 2).putInt(words);
            main.putInt(i + 1).putInt(words).put(records.get(i).array());
        }
        Files.write(shp.toPath(), main.array());
        Files.write(shx.toPath(), index.array());
    }

    /** A 100-byte file header, leaving the buffer big-endian for the record headers. */
    private static ByteBuffer header(int size, int shapeType, Envelope box) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(9994).position(24);
        b.putInt(size / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        if (!box.isNull()) b.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        return b.position(100).order(ByteOrder.BIG_ENDIAN);
    }

    private static ByteBuffer encode(Geometry g, int shapeType) {
        if (g == null) return ByteBuffer.allocate(4);
        if (shapeType == POINT) {
            Coordinate c = g.getCoordinate();
            return le(20).putInt(POINT).putDouble(c.x).putDouble(c.y);
        }
        List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
        int n = 0;
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry part = g.getGeometryN(i);
            if (part instanceof Polygon) {
                Polygon p = (Polygon) part;
                parts.add(oriented(p.getExteriorRing().getCoordinates(), false));
                for (int k = 0; k < p.getNumInteriorRing(); k++) parts.add(oriented(p.getInteriorRingN(k).getCoordinates(), true));
            } else {
                parts.add(part.getCoordinates());
            }
        }
        for (Coordinate[] part : parts) n += part.length;
        boolean multiPoint = shapeType == MULTIPOINT;
        ByteBuffer b = le(multiPoint ? 40 + 16 * n : 44 + 4 * parts.size() + 16 * n).putInt(shapeType);
        Envelope env = g.getEnvelopeInternal();
        b.putDouble(env.getMinX()).putDouble(env.getMinY()).putDouble(env.getMaxX()).putDouble(env.getMaxY());
        if (!multiPoint) {
            b.putInt(parts.size()).putInt(n);
            for (int i = 0, start = 0; i < parts.size(); start += parts.get(i++).length) b.putInt(start);
        } else {
            b.putInt(n);
        }
        for (Coordinate[] part : parts) {
            for (Coordinate c : part) b.putDouble(c.x).putDouble(c.y);
        }
        return b;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Shells are written clockwise, holes counter-clockwise. */
    private static Coordinate[] oriented(Coordinate[] ring, boolean ccw) {
        if (CGAlgorithms.isCCW(ring) != ccw) {
            ring = ring.clone();
            Collections.reverse(Arrays.asList(ring));
        }
        return ring;
    }
}

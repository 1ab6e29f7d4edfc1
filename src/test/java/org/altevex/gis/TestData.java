/*
 * Writes the shapefiles, grids, images and text files the job tests open, and also gives them a
 * main frame and database access. shp does the core work: it turns a compact attribute spec and
 * WKT rows into a shapefile through LayerEditorUtils, and polys, points, lines, nocrs and otherCrs
 * are fixed calls to it. file writes UTF-8 text and also backs depth and image. frame and dispose
 * must be paired: frame swaps user.home for a fresh temporary folder and keeps the previous value
 * in savedHome, and dispose closes every window and puts that value back.
 */
package org.altevex.gis;

import com.decerns.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.altevex.gis.data.ShapeMapDataSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.map.MapLayer;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * The test data of the job tests, written through the program's own stand-ins, in a given folder.
 * All of it lies in UTM 33N; the 10 x 10 grid depth.asc covers 500000..500100 x 6000000..6000100,
 * which is also the 100 m square of polys.shp.
 */
public final class TestData {

    /**
     * The .prj text of EPSG 32633 used for every UTM layer here; shp parses it with CRS.parseWKT,
     * and depth writes it unchanged as depth.prj.
     */
    public static final String UTM = "PROJCS[\"WGS 84 / UTM zone 33N\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\","
            + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",15],"
            + "PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],"
            + "UNIT[\"metre\",1],AUTHORITY[\"EPSG\",\"32633\"]]";
    /**
     * Geographic EPSG 4326, the CRS of otherCrs, so there is a layer whose CRS differs from the
     * UTM ones.
     */
    public static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
            + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"4326\"]]";
    /** The PostGIS server of the tests: gisdb, user gis, password gis, as .ci/run sets it up. */
    public static final String PG_HOST = System.getProperty("pg.host", "localhost");
    /**
     * Holds the user.home in force before the first frame call, and is null until then and after
     * dispose; a second frame call before dispose keeps the first value.
     */
    private static String savedHome;

    private TestData() {
    }

    /** Three polygons: the 100 m square ("Поле") and two rectangles east of it ("B", "B"). */
    public static File polys(File dir) throws Exception {
        // The areas match the geometry: 100 x 100 m is 1 ha, 50 x 50 m is 0.25 ha and 100 x 50 m
        // is 0.5 ha. Values are passed as Integer, String, Double and Long for the codes 11, 14,
        // 13 and 12. Two features share the NAME B, and the first NAME is non-ASCII text.
        return shp(dir, "polys", 3, UTM, "ID:11,NAME:14:20,AREA_HA:13,POP:12",
                row("POLYGON((500000 6000000,500100 6000000,500100 6000100,500000 6000100,500000 6000000))", 1, "Поле", 1.0, 100L),
                row("POLYGON((500100 6000000,500150 6000000,500150 6000050,500100 6000050,500100 6000000))", 2, "B", 0.25, 2000L),
                row("POLYGON((500100 6000050,500200 6000050,500200 6000100,500100 6000100,500100 6000050))", 3, "B", 0.5, 30L));
    }

    public static File points(File dir) throws Exception {
        // P1 lies inside the square of polys.1, and P2 inside the rectangle of polys.3
        // (500100..500200 x 6000050..6000100).
        return shp(dir, "points", 1, UTM, "LABEL:14:20", row("POINT(500020 6000020)", "P1"), row("POINT(500120 6000080)", "P2"));
    }

    public static File lines(File dir) throws Exception {
        // Main runs along y 6000050 over the full 200 m, on the edge between the two eastern
        // rectangles; Side crosses the square north to south at x 500050.
        return shp(dir, "lines", 2, UTM, "ROAD:14:20", row("LINESTRING(500000 6000050,500200 6000050)", "Main"),
                row("LINESTRING(500050 6000000,500050 6000100)", "Side"));
    }

    /** A point layer without .prj (a local CRS). */
    public static File nocrs(File dir) throws Exception {
        // A null wkt makes shp hand createVectorLayer a null CRS instead of parsing one.
        return shp(dir, "nocrs", 1, null, "LABEL:14:20", row("POINT(10 10)", "L1"));
    }

    /** A point layer in WGS 84. */
    public static File otherCrs(File dir) throws Exception {
        return shp(dir, "other_crs", 1, WGS84, "LABEL:14:20", row("POINT(15 54)", "G1"));
    }

    /** depth.asc (+ depth.prj): values 0 (north-west) down to -18, three no-data cells. */
    public static File depth(File dir) throws Exception {
        StringBuilder s = new StringBuilder("ncols 10\nnrows 10\nxllcorner 500000\nyllcorner 6000000\ncellsize 10\nNODATA_value -9999\n");
        for (int r = 0; r < 10; r++) {
            // Rows are written north first, so cell (r, c) holds -(r + c), which is 0 in the
            // north-west corner. The test r == c && r % 4 == 1 makes (1,1), (5,5) and (9,9)
            // no-data, which leaves -17 at (8,9) and (9,8) as the lowest value. The empty prefix
            // for c == 0 keeps each line free of a leading space.
            for (int c = 0; c < 10; c++) s.append(c == 0 ? "" : " ").append(r == c && r % 4 == 1 ? -9999 : -(r + c));
            s.append('\n');
        }
        file(dir, "depth.prj", UTM);
        return file(dir, "depth.asc", s.toString());
    }

    /** image.png, 10 x 10 pixels of 10 m over the grid, placed by image.pgw. */
    public static File image(File dir) throws Exception {
        File f = new File(dir, "image.png");
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // The red pixels on the diagonal (i, i) run from the north-west corner to the south-east
        // one, over a black background.
        for (int i = 0; i < 10; i++) img.setRGB(i, i, 0xff0000);
        ImageIO.write(img, "png", f);
        // The world file gives 10 m pixels, no rotation, a y step of -10, and the upper-left pixel
        // centre at (500005, 6000095), half a pixel inside the corner. The image therefore spans
        // 500000..500100 x 6000000..6000100, the same as depth.asc.
        file(dir, "image.pgw", "10\n0\n0\n-10\n500005\n6000095\n");
        return f;
    }

    /**
     * Writes the text as UTF-8, replacing any existing file, and returns the file so callers can
     * use it directly.
     */
    public static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs one statement with its parameters on the test database; the first value of its result, or null. */
    public static Object sql(String sql, Object... params) throws Exception {
        // A new connection is opened for each call and closed together with the statement; none is
        // kept between calls.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + PG_HOST + ":5432/gisdb", "gis", "gis");
                PreparedStatement st = c.prepareStatement(sql)) {
            // Parameters are bound in order from index 1 through setObject, which leaves the type
            // mapping to the driver.
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            // A statement that yields no result set returns null, the same as a query that returns
            // no rows.
            if (!st.execute()) return null;
            ResultSet rs = st.getResultSet();
            // Only the first column of the first row is read; any further rows are ignored.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Varargs wrapper that lets the fixtures write each feature as row(...) rather than new
     * Object[] {...}.
     */
    private static Object[] row(Object... values) {
        return values;
    }

    /** dir/name.shp of layer type 1..3; attrs "NAME:typeCode[:length],..."; rows {geometry WKT, values...}. */
    public static File shp(File dir, String name, int type, String wkt, String attrs, Object[]... rows) throws Exception {
        // Parses attrs into a map from name to {type code, length}: "NAME:14:20" gives {14, 20}
        // and "ID:11" gives {11, 0}. The LinkedHashMap keeps the declared column order.
        LinkedHashMap<String, int[]> map = new LinkedHashMap<String, int[]>();
        for (String a : attrs.split(",")) {
            String[] p = a.split(":");
            map.put(p[0], new int[] {Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0});
        }
        File f = new File(dir, name + ".shp");
        // The false argument turns off memory mapping, and the charset is the one
        // ShapeMapDataSource defines as its default.
        ShapefileDataStore ds = new ShapefileDataStore(f.toURI().toURL(), false, ShapeMapDataSource.defCharset);
        // createVectorLayer makes the empty layer with its schema in ds; the features are added
        // afterwards through a MapLayer over the same store.
        LayerEditorUtils.createVectorLayer(name, type, wkt == null ? null : CRS.parseWKT(wkt), map, ds);
        MapLayer layer = new MapLayer(ds.getFeatureSource(), null);
        Vector<SimpleFeature> feats = new Vector<SimpleFeature>();
        for (Object[] row : rows) {
            // Values are added in sequence, geometry first, so each row must follow the order of
            // the schema that createVectorLayer built.
            SimpleFeatureBuilder b = new SimpleFeatureBuilder((SimpleFeatureType) layer.getFeatureSource().getSchema());
            b.add(new WKTReader().read((String) row[0]));
            for (int i = 1; i < row.length; i++) b.add(row[i]);
            // A null ID lets the builder generate one; rows become features in the order they are
            // given.
            feats.add(b.buildFeature(null));
        }
        LayerEditorUtils.addFeatures(layer, feats);
        // The store is released once the features are written, so the program under test can open
        // the files.
        ds.dispose();
        return f;
    }

    /**
     * A visible MainFrame(false) built on the event thread, with user.home (where SettingsPane keeps
     * properties.properties) set to a new temporary folder.
     */
    public static MainFrame frame() throws Exception {
        // Only the first call saves user.home, so two frame calls before dispose still restore the
        // original home.
        if (savedHome == null) savedHome = System.getProperty("user.home");
        // Each frame gets an empty home folder, so settings written in one test never reach the
        // next.
        System.setProperty("user.home", Files.createTempDirectory("gishome").toString());
        return GuiDriver.onEdt(() -> {
            MainFrame f = new MainFrame(false);
            f.setSize(800, 600);
            f.setVisible(true);
            return f;
        });
    }

    /** Closes every window left open (dialogs included) and restores user.home. */
    public static void dispose() {
        // Dispose is followed by GuiDriver.flush three times, so a window that appears while
        // earlier ones are closing is caught in a later round.
        for (int i = 0; i < 3; i++) {
            GuiDriver.onEdt(() -> {
                for (Window w : Window.getWindows()) w.dispose();
            });
            GuiDriver.flush();
        }
        // Clearing savedHome lets the next frame call record user.home again.
        if (savedHome != null) System.setProperty("user.home", savedHome);
        savedHome = null;
    }
}
// READY

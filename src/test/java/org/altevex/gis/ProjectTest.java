/*
 * Tests Project without the GUI. Projects are built in code, written with toXml and read back
 * through the file constructor, and the tests also cover shapefile backup and restore, layer
 * deletion and the refusal of bad input. Helpers write small data files into a temporary folder:
 * point shapefiles through GeoTools, and a 2 by 2 ASCII grid. setUp points user.home at a fresh
 * folder, and tearDown restores it and clears the user directory set through AppStarter, so what
 * one test stores under them cannot reach the next.
 */
package org.altevex.gis;

import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapData;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.measure.unit.SI;

import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.SettingsPane;
import org.geotools.data.FeatureStore;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String userHome;
    private File data;

    @Before
    public void setUp() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        data = tmp.newFolder("data");
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
        AppStarter.setUserDir(null);
    }

    /** A point shapefile with n features. */
    private File shape(String name, CoordinateReferenceSystem crs, int n) throws Exception {
        File f = new File(data, name + ".shp");
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName(name);
        tb.setCRS(crs);
        tb.add("the_geom", Point.class);
        ShapefileDataStore st = new ShapefileDataStore(f.toURI().toURL(), false, ShapeMapDataSource.defCharset);
        st.createSchema(tb.buildFeatureType());
        // Each point is added in its own addFeatures call at (5,5); crs may be null, which gives a
        // shapefile without a projection.
        for (int i = 0; i < n; i++) {
            addPoint(st.getFeatureSource());
        }
        return f;
    }

    private static void addPoint(FeatureStore fs) throws Exception {
        SimpleFeatureBuilder b = new SimpleFeatureBuilder((SimpleFeatureType) fs.getSchema());
        b.add(new GeometryFactory().createPoint(new Coordinate(5, 5)));
        fs.addFeatures(new ListFeatureCollection((SimpleFeatureType) fs.getSchema(), Collections.singletonList(b.buildFeature(null))));
    }

    private static int count(File shp) throws Exception {
        // A new store is opened on each call, so the count is what is on disk.
        return new ShapefileDataStore(shp.toURI().toURL(), false, ShapeMapDataSource.defCharset).getFeatureSource().getFeatures().size();
    }

    private File grid() throws Exception {
        File f = new File(data, "depth.asc");
        // A 2 by 2 grid with 10-unit cells from (0,0), with one cell set to the NODATA value; no
        // projection file is written beside it.
        Files.write(f.toPath(), "ncols 2\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -9999\n1 2\n3 -9999\n".getBytes());
        return f;
    }

    private static Vector<String> layerIds(Project p) {
        Vector<String> ids = new Vector<String>();
        MapData md = p.getMapController().getMapData();
        for (int i = 0; i < md.getMapLayerCount(); i++) {
            // Each entry is the layer title and its visibility looked up by layer id, so an
            // untitled layer shows as "null".
            ids.add(md.getMapLayerByIndex(i).getTitle() + "/" + md.isVisible(com.decerns.gislib2.utils.GisUtils.getMapLayerID(md.getMapLayerByIndex(i))));
        }
        return ids;
    }

    @Test
    public void savedProjectOpensWithLayersAltsAndNetDiaConf() throws Exception {
        // The & in the name and the <A> in the title check that markup characters survive writing
        // and reading.
        Project p = new Project("City & Port", "Default project");
        p.setMapController(new MapController(SI.METER));
        p.addMapLayer(new RasterMapDataSource(grid()), null, null);
        p.addMapLayer(new ShapeMapDataSource(shape("pts", null, 2)), null, "Sites <A>");
        // The grid's layer id is its file name.
        p.getMapController().getMapData().setVisible("depth.asc", false);
        p.getSpatialAlts().addAlternative("alt1");
        p.getSpatialAlts().addFeatures("alt1", "pts", new Vector<String>(Arrays.asList("pts.2")));
        p.getNetDiaConf().setSiteLayerID("pts");
        // The model path is relative. Its file is created in the data folder and that folder is
        // added to the search paths, so the reloaded configuration is valid.
        p.getNetDiaConf().setLpsModelPath("city.d2g.d2l");
        new File(data, "city.d2g.d2l").createNewFile();
        SettingsPane.addPath(data.getPath());
        File f = new File(tmp.newFolder("prj"), "city.d2g");
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(p.toXml());
        }

        Project q = new Project(f);
        assertEquals("City & Port", q.getName());
        // Layer order, titles and visibility survive the round trip: first the untitled hidden
        // grid, then the titled visible points.
        assertEquals(Arrays.asList("null/false", "Sites <A>/true"), layerIds(q));
        assertEquals(SI.METER, q.getMapController().getMapData().getMapUnits());
        assertEquals(2, q.getMapDsManager().getDataSourceCount());
        assertEquals(Arrays.asList("pts.2"), q.getSpatialAlts().getAlternativeLayerFids("alt1", "pts"));
        assertTrue(q.isNetDiaConfValid());
        assertEquals("pts", q.getNetDiaConf().getSiteLayerID());
        assertEquals(f, q.getPrjFile());
        // A project read from a file still writes the ATTRS section.
        assertTrue(q.toXml().contains("<ATTRS>"));
    }

    @Test
    public void editIsRolledBackByRestoreAndKeptAfterRemove() throws Exception {
        // a first session: the application's storage folder is made only when it is saved at exit
        AppStarter.setUserDir(new File(tmp.getRoot(), "storage").getPath());
        File shp = shape("pts", null, 1);
        Project p = new Project("P", "D");
        p.addMapLayer(new ShapeMapDataSource(shp), null, null);
        FeatureStore fs = (FeatureStore) p.getMapController().getMapData().getMapLayerByID("pts").getFeatureSource();
        // Two backups are taken, each followed by an added point. Restoring returns to the state
        // of the first backup, 1 feature, not the 2 present at the second.
        p.backupShapeFiles();
        addPoint(fs);
        p.backupShapeFiles();
        addPoint(fs);
        assertEquals(3, count(shp));
        p.getMapController().getMapData().dispose();
        p.restoreBackedupShapeFiles();
        assertEquals(1, count(shp));

        // After removeBackedupShapeFiles there is nothing left to restore, so the added point
        // stays: 2 features.
        p.backupShapeFiles();
        addPoint(fs);
        p.removeBackedupShapeFiles();
        p.restoreBackedupShapeFiles();
        assertEquals(2, count(shp));
    }

    @Test
    public void deleteLayerDropsItsUnusedDataSource() throws Exception {
        Project p = new Project("P", "D");
        p.addMapLayer(new ShapeMapDataSource(shape("pts", null, 1)), null, null);
        p.addMapLayer(new RasterMapDataSource(grid()), null, null);
        // Deleting the only layer that uses the shapefile also drops its data source, leaving only
        // the grid's.
        p.deleteLayer("pts");
        assertEquals(1, p.getMapController().getMapData().getMapLayerCount());
        assertEquals(1, p.getMapDsManager().getDataSourceCount());
        assertNull(p.getMapDsManager().getDataSourceByLid("pts"));
    }

    @Test
    public void layerWithAnotherCrsIsRefused() throws Exception {
        Project p = new Project("P", "D");
        p.addMapLayer(new ShapeMapDataSource(shape("wgs", DefaultGeographicCRS.WGS84, 1)), null, null);
        try {
            // The grid, with no projection file, does not match the WGS84 layer already present.
            // The refusal leaves one layer and one data source.
            p.addMapLayer(new RasterMapDataSource(grid()), null, null);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("CRS"));
        }
        assertEquals(1, p.getMapController().getMapData().getMapLayerCount());
        assertEquals(1, p.getMapDsManager().getDataSourceCount());
    }

    @Test
    public void malformedOrIncompleteFileIsRefused() throws Exception {
        File f = tmp.newFile("bad.d2g");
        Files.write(f.toPath(), "<PROJECT><PRJNAME>x</PRJNAME>".getBytes());
        // A cut-off file fails with a message naming the project file. A complete file whose data
        // source points at a missing shapefile fails with a message naming that shapefile.
        try {
            new Project(f);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("bad.d2g"));
        }
        Files.write(f.toPath(), "<PROJECT><PRJNAME>x</PRJNAME><DATASOURCES><DS><TYPE>10</TYPE><FILEURL>gone.shp</FILEURL></DS></DATASOURCES><MAPLAYERS/></PROJECT>".getBytes());
        try {
            new Project(f);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("gone.shp"));
        }
    }
}

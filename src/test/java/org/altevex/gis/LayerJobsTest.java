/*
 * Tests the layer menu items end to end in a live frame: adding shapefiles, grids and PostGIS
 * tables, the new vector and raster layer wizards, deleting and reordering layers, and the legend
 * panels. Files are made in a temporary folder for each test. The PostGIS tests create a uniquely
 * named table in gisdb on TestData.PG_HOST and drop it afterwards. Wizards are filled through the
 * labels beside their fields and stepped with their buttons, and each message pane is answered as
 * it appears. Many tests load polys first, because later layers must share its CRS or take it.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapData;
import com.decerns.gislib2.utils.GisUtils;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.altevex.gis.ui.layer.leg.LegendPanel;
import org.altevex.gis.ui.prj.PrjPostgisDsPane;
import org.altevex.gis.ui.prj.SettingsPane;
import org.geotools.map.MapLayer;
import org.geotools.referencing.CRS;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeatureType;

/** The layer jobs, run through MainFrame as the user starts them. */
public class LayerJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File polys;
    /**
     * A leading letter plus the nanosecond clock in base 36 gives a valid table name that differs
     * between runs sharing the database.
     */
    private final String table = "t" + Long.toString(System.nanoTime(), 36);

    @Before
    public void setUp() throws Exception {
        f = TestData.frame();
        polys = TestData.polys(tmp.newFolder("data"));
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapData map() {
        return f.getActivePrj().getMapController().getMapData();
    }

    private String active() {
        return f.getActivePrj().getMapController().getActiveLayerName();
    }

    private LegendPanel panel(String lid) {
        // The result is null when no legend panel shows that layer, as after a delete.
        return onEdt(() -> find(f, LegendPanel.class, lp -> lp.equalLayerId(lid)));
    }

    private static Integer epsg(MapLayer layer) throws Exception {
        // A false second argument asks for no full scan, so the result is null unless the CRS is
        // matched directly.
        return CRS.lookupEpsgCode(layer.getFeatureSource().getSchema().getCoordinateReferenceSystem(), false);
    }

    private void twoLayers() throws Exception {
        // polys is added first and depth second; the tests below rely on this order.
        menuFile(f, "layer03", polys);
        menuFile(f, "layer04", TestData.depth(tmp.getRoot()));
    }

    /** Opens "New Database" in the PostGIS pane of the dialog and connects it to the local gisdb. */
    private static void newDatabase(JDialog d) {
        PrjPostgisDsPane pane = onEdt(() -> find(d, PrjPostgisDsPane.class, null));
        click(button(pane, "New Database"));
        // These labels end in a space, unlike the wizard's starred ones, and labelled needs the
        // exact text.
        fill(pane, "Host IP: ", TestData.PG_HOST, "Database: ", "gisdb", "User Name: ", "gis", "Password: ", "gis");
        click(button(pane, "OK"));
    }

    /** Page 1 of a layer wizard: title, then the target file picked through " ... ". */
    private static void pageOne(JDialog d, String title, File target, String chooserTitle) {
        fill(d, "*Layer Title:", title);
        // The button beside the target label opens a file chooser whose title is checked.
        click(labelled(d, "*Layer Data Target:", JButton.class));
        assertEquals(chooserTitle, chooseFile(target));
        click(button(d, "Next >"));
    }

    /** Page 2 of the vector wizard: the layer type (index) and one attribute. */
    private static void pageTwo(JDialog d, int typeIndex, String name, int attrTypeIndex, String size) {
        onEdt(() -> labelled(d, "*Vector Layer Type:", JComboBox.class).setSelectedIndex(typeIndex));
        click(button(d, "Add..."));
        JDialog a = waitDialog("Attribute Params");
        onEdt(() -> labelled(a, "*Attribute Type:", JComboBox.class).setSelectedIndex(attrTypeIndex));
        fill(a, "*Attribute Name:", name, "*Attribute Size:", size);
        click(button(a, "OK"));
    }

    @Test
    public void shapefileAddedWithoutProjectMakesTheDefaultProject() throws Exception {
        // Adding a layer with no project open first creates the default project named Project.
        assertEquals("Add Shape File...", menuFile(f, "layer03", polys));
        Project p = f.getActivePrj();
        assertEquals("Project/Default project - Project - D2M2J-GIS", p.getName() + "/" + p.getDescription() + " - " + f.getTitle());
        assertEquals("polys", active());
        assertNotNull(panel("polys"));
        // The file's folder is remembered among the saved paths, compared by canonical path.
        assertTrue(SettingsPane.loadPaths().contains(polys.getParentFile().getCanonicalPath()));
        assertTrue(f.getMainMenu().getMenuItemByName("layer06").isEnabled());

        menuFile(f, "layer03", TestData.otherCrs(tmp.getRoot()));
        // A layer in another CRS is refused, and both counts below show that nothing of it
        // remains.
        assertEquals("Error adding layer to the project! Details: java.lang.Exception: Project.addMapLayer: CRS of layer"
                + " \"other_crs\" is incorrect! All layers must have the same CRS!", answerOption("OK"));
        assertEquals(1, map().getMapLayerCount());
        assertEquals(1, p.getMapDsManager().getDataSourceCount());
    }

    @Test
    public void refusedFirstLayerLeavesNoProjectAndTheNextOneMakesIt() throws Exception {
        menuFile(f, "layer03", TestData.file(tmp.getRoot(), "x.shp", ""));
        assertTrue(answerOption("OK").startsWith("Error adding layer to the project!"));
        // The refused file leaves no project behind; the next good file creates one as usual.
        assertNull(f.getActivePrj());
        menuFile(f, "layer03", polys);
        assertEquals("Project - D2M2J-GIS", f.getTitle());
        assertEquals("polys", active());
        assertNotNull(panel("polys"));
    }

    @Test
    public void gridJoinsTheProjectAsRasterLayer() throws Exception {
        menuFile(f, "layer03", polys);
        assertEquals("Add Raster File...", menuFile(f, "layer04", TestData.depth(tmp.getRoot())));
        // The grid keeps its extension in its layer id, is expected as type 5 and counts as a
        // second data source.
        assertEquals(5, GisUtils.getMapLayerType(map().getMapLayerByID("depth.asc")));
        assertEquals(2, f.getActivePrj().getMapDsManager().getDataSourceCount());
        assertNotNull(panel("depth.asc"));
    }

    @Test
    public void postgisTableFromANewDatabaseBecomesALayer() throws Exception {
        // One row in a MultiPolygon column in EPSG 32633 gives the layer exactly one feature.
        TestData.sql("CREATE TABLE " + table + " (gid serial PRIMARY KEY, name varchar(20), geom geometry(MultiPolygon, 32633));"
                + "INSERT INTO " + table + " (name, geom) VALUES ('a', 'SRID=32633;MULTIPOLYGON(((500000 6000000,500010 6000000,500010 6000010,500000 6000000)))')");
        try {
            menu(f, "layer05");
            JDialog d = waitDialog("Add PostGIS Layer...");
            // A new connection to gisdb is made inside the dialog before the table is picked from
            // its list.
            newDatabase(d);
            onEdt(() -> labelled(d, "Available Map Layers:", JComboBox.class).setSelectedItem(table));
            click(button(d, "OK"));
            assertEquals(table, active());
            assertEquals(1, map().getMapLayerByID(table).getFeatureSource().getFeatures().size());
            // The connection is kept once, in the frame's global PostGIS manager.
            assertEquals(1, f.getGlobalPostgisDsManager().getDataSourceCount());
            menuFile(f, "layer03", polys);
            // The shapefile joins without a CRS refusal, which shows it shares the table's CRS.
            assertEquals(2, map().getMapLayerCount());
        } finally {
            // The map data is disposed before the DROP so that the layer lets go of the table; the
            // finally block also runs after a failed assertion.
            map().dispose();
            TestData.sql("DROP TABLE " + table);
        }
    }

    @Test
    public void newShapeLayerWizardWritesTheLayerInTheCrsFromPostgisAndLoadsIt() throws Exception {
        menu(f, "layer01");
        JDialog d = waitDialog("New Vector Layer...");
        // The space in the target name becomes an underscore in the written file and in the layer
        // id, as the assertions below expect.
        pageOne(d, "Roads", new File(tmp.getRoot(), "new roads"), "New Shape File...");
        pageTwo(d, 1, "ROAD", 3, "20");
        click(labelled(d, "Coordinate Reference System:", JButton.class));
        JDialog c = waitDialog("Coordinate Reference System");
        // The CRS comes from PostGIS: connect, filter by SRID 32633, apply, and pick the first
        // listed entry.
        click(button(c, "Import from PostGIS..."));
        JDialog w = waitDialog("Import from PostGIS");
        fill(w, "*Host IP:", TestData.PG_HOST, "*Database:", "gisdb", "*User Name:", "gis", "*Password:", "gis");
        click(button(w, "Next >"));
        fill(w, "SRID ( number,range[1-10],list[1,4] ):", "32633");
        click(button(w, "Apply"));
        onEdt(() -> find(w, JList.class, null).setSelectedIndex(0));
        click(button(w, "Finish"));
        click(button(c, "OK"));
        click(button(d, "Finish"));

        // The .prj file, the title, the 20-long ROAD field and EPSG 32633 all come back from the
        // loaded layer, and loading it opened a project.
        assertTrue(new File(tmp.getRoot(), "new_roads.prj").isFile());
        MapLayer layer = map().getMapLayerByID("new_roads");
        assertEquals("Roads", layer.getTitle());
        assertEquals(2, GisUtils.getMapLayerType(layer));
        assertEquals(20, ((SimpleFeatureType) layer.getFeatureSource().getSchema()).getDescriptor("ROAD").getLength());
        assertEquals(Integer.valueOf(32633), epsg(layer));
    }

    @Test
    public void vectorWizardRefusesMissingOrBadInputAndReportsACreationWithoutLoading() throws Exception {
        menu(f, "layer01");
        JDialog d = waitDialog("New Vector Layer...");
        click(labelled(d, "*Layer Data Target:", JButton.class));
        // The hyphen in bad-name is one of the listed forbidden symbols, so the name is refused
        // and not kept as the target.
        chooseFile(new File(tmp.getRoot(), "bad-name"));
        assertEquals("File name is not correct! The following symbols are not allowed: ~ @ # $ % ^ & * ( ) - + = / \\ | > < , !",
                answerOption("OK"));
        click(button(d, "Next >"));
        // Next checks the title before the target.
        assertEquals("Layer title is not set!", answerOption("OK"));
        fill(d, "*Layer Title:", "Pts");
        click(button(d, "Next >"));
        assertEquals("Map layer data source is not set!", answerOption("OK"));
        click(labelled(d, "*Layer Data Target:", JButton.class));
        chooseFile(new File(tmp.getRoot(), "pts"));
        // Switching to the second format entry drops the file chosen for the first, hence the same
        // complaint.
        onEdt(() -> labelled(d, "*Layer Data Format:", JComboBox.class).setSelectedIndex(1));
        click(button(d, "Next >"));
        assertEquals("Map layer data source is not set!", answerOption("OK"));
        onEdt(() -> labelled(d, "*Layer Data Format:", JComboBox.class).setSelectedIndex(0));
        // The dialog's first check box is cleared here; the end of the test expects the layer
        // written but no project opened.
        onEdt(() -> find(d, JCheckBox.class, null).setSelected(false));
        pageOne(d, "Pts", new File(tmp.getRoot(), "pts"), "New Shape File...");
        click(button(d, "Finish"));
        // Finish on page two is refused while no attribute exists.
        assertEquals("No attributes created for the new layer!", answerOption("OK"));
        pageTwo(d, 0, "LABEL", 0, "");
        click(labelled(d, "Coordinate Reference System:", JButton.class));
        JDialog c = waitDialog("Coordinate Reference System");
        click(button(c, "Import from File..."));
        chooseFile(TestData.file(tmp.getRoot(), "bad.prj", "PROJCS[nonsense"));
        assertEquals("Incorrect WKT definition of the coordinate reference system", answerOption("OK"));
        String longWkt = TestData.UTM.replace(",", ",\n" + " ".repeat(40)); // over 1024 characters
        click(button(c, "Import from File..."));
        chooseFile(TestData.file(tmp.getRoot(), "long.prj", longWkt + "\n"));
        // The text area holds the stretched WKT in full, without the final newline the file had.
        assertEquals(longWkt, onEdt(() -> find(c, JTextArea.class, null).getText()));
        click(button(c, "OK"));
        click(button(d, "Finish"));
        // Creation is reported in a message pane and the layer isn't loaded, so there is still no
        // project.
        assertEquals("A new vector layer successfully created!", answerOption("OK"));
        assertNull(f.getActivePrj());
        assertTrue(new File(tmp.getRoot(), "pts.shp").isFile());
    }

    @Test
    public void newPostgisLayerWizardCreatesTheTableInTheMapCrsAndLoadsIt() throws Exception {
        menuFile(f, "layer03", polys);
        try {
            menu(f, "layer01");
            JDialog d = waitDialog("New Vector Layer...");
            fill(d, "*Layer Title:", "Zones");
            // The second format entry makes the target button open a dialog for a new PostGIS
            // table instead of a file chooser.
            onEdt(() -> labelled(d, "*Layer Data Format:", JComboBox.class).setSelectedIndex(1));
            click(labelled(d, "*Layer Data Target:", JButton.class));
            JDialog t = waitDialog("New Postgis Table...");
            newDatabase(t);
            fill(t, "New Table Name:", table);
            click(button(t, "OK"));
            click(button(d, "Next >"));
            // Page two has no CRS button, because the table takes the map's CRS, which is checked
            // below as SRID 32633 in geometry_columns.
            assertNull(labelled(d, "Coordinate Reference System:", JButton.class));
            pageTwo(d, 2, "ZONE", 0, "");
            click(button(d, "Finish"));
            assertEquals(32633, TestData.sql("SELECT srid FROM geometry_columns WHERE f_table_name = ?", table));
            assertEquals("Zones", map().getMapLayerByID(table).getTitle());
            assertEquals(3, GisUtils.getMapLayerType(map().getMapLayerByID(table)));
            assertEquals(1, f.getGlobalPostgisDsManager().getDataSourceCount());
        } finally {
            map().dispose();
            // IF EXISTS is used because the table is missing when the wizard failed before
            // creating it.
            TestData.sql("DROP TABLE IF EXISTS " + table);
        }
    }

    @Test
    public void newRasterLayerWizardChecksTheGridAndJoinsItToTheProject() throws Exception {
        menuFile(f, "layer03", polys);
        menu(f, "layer02");
        JDialog d = waitDialog("New Raster Layer...");
        pageOne(d, "Grid", new File(tmp.getRoot(), "new grid"), "New Esri Grid...");
        click(button(d, "Finish"));
        assertEquals("Number of columns is not set!", answerOption("OK"));
        // A cell size of 0 is refused even with every other field filled; 10 is then accepted.
        fill(d, "*Number of columns:", "4", "*Number of rows:", "3", "*Western (left) x coordinate:", "500000",
                "*Southern (bottom) y coordinate:", "6000000", "*Cell size:", "0");
        click(button(d, "Finish"));
        assertEquals("Cell size is not correct!", answerOption("OK"));
        fill(d, "*Cell size:", "10");
        click(button(d, "Finish"));

        // The header repeats the entered values, and the grid takes the project's EPSG 32633 from
        // polys.
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "new_grid.asc").toPath()))
                .startsWith("ncols 4\nnrows 3\nxllcorner 500000\nyllcorner 6000000\ncellsize 10\n"));
        MapLayer grid = map().getMapLayerByID("new_grid.asc");
        assertNotNull(grid);
        assertEquals("Grid", grid.getTitle());
        assertEquals(Integer.valueOf(32633), epsg(grid));
    }

    @Test
    public void deletingTheLastLayerClosesTheProject() throws Exception {
        twoLayers();
        menu(f, "layer06");
        // The confirmation names the active layer, polys, and Cancel keeps both layers.
        assertEquals("Do you really want to delete map layer \"polys\"?", answerOption("Cancel"));
        assertEquals(2, map().getMapLayerCount());
        menu(f, "layer06");
        answerOption("OK");
        assertEquals(1, map().getMapLayerCount());
        assertNull(panel("polys"));
        onEdt(() -> f.getActivePrj().getMapController().setActiveLayerName("depth.asc"));
        // Deleting the last layer closes the whole project, so the title drops back and layer06 is
        // disabled.
        menu(f, "layer06");
        answerOption("OK");
        assertNull(f.getActivePrj());
        assertEquals("D2M2J-GIS", f.getTitle());
        assertFalse(f.getMainMenu().getMenuItemByName("layer06").isEnabled());
    }

    @Test
    public void layersMoveByMenuWithinTheListAndByDraggingALegend() throws Exception {
        twoLayers();
        menu(f, "layer07");
        assertEquals(0, map().getMapLayerIndex("polys"));
        // With two layers, one step reaches index 1, and the second step can't go past it.
        menu(f, "layer08");
        menu(f, "layer08");
        assertEquals(1, map().getMapLayerIndex("polys"));
        // With polys at index 1, the first legend panel in tree order belongs to depth.asc, so the
        // legends follow index order.
        assertEquals("depth.asc", onEdt(() -> find(f, LegendPanel.class, null).getLayerId()));
        menu(f, "layer07");
        assertEquals(0, map().getMapLayerIndex("polys"));

        LegendPanel dragged = panel("depth.asc");
        DropTarget target = panel("polys").getDropTarget();
        // The drop event is built by hand. Its overrides hand over the dragged legend panel
        // directly, since no native drag is under way, and dropComplete asserts that the drop
        // succeeded.
        onEdt(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(1, 1), 1, 1) {
            public boolean isDataFlavorSupported(DataFlavor df) {
                return dragged.isDataFlavorSupported(df);
            }

            public Transferable getTransferable() {
                return dragged;
            }

            public void acceptDrop(int action) {
            }

            public void dropComplete(boolean ok) {
                assertTrue(ok);
            }
        }));
        // Dropping depth.asc onto the polys legend puts it at index 0, where polys was.
        assertEquals(0, map().getMapLayerIndex("depth.asc"));
    }

    @Test
    public void layerManagerPicksVisibleLayersHidesLayersAndKeepsLegendsFolded() throws Exception {
        twoLayers();
        LegendPanel grid = panel("depth.asc");
        // A single click at (5, 5) on a legend makes its layer active.
        onEdt(() -> grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertEquals("depth.asc", active());
        LegendPanel shapes = panel("polys");
        click(find(shapes, JCheckBox.class, null));
        assertFalse(map().isVisible("polys"));
        // Clicking the legend of the layer just hidden keeps depth.asc active, so a hidden layer
        // isn't made active through its legend.
        onEdt(() -> shapes.dispatchEvent(new MouseEvent(shapes, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertEquals("depth.asc", active());

        // JCheckBox is a JToggleButton, so it has to be excluded to reach the legend's other
        // toggle.
        click(find(grid, JToggleButton.class, b -> !(b instanceof JCheckBox)));
        menu(f, "layer07");
        LegendPanel rebuilt = panel("depth.asc");
        // Moving a layer rebuilds the legend panels; the rebuilt one is expected with that toggle
        // unselected and with the polys check box still cleared.
        assertNotSame(grid, rebuilt);
        assertFalse(find(rebuilt, JToggleButton.class, b -> !(b instanceof JCheckBox)).isSelected());
        assertFalse(find(panel("polys"), JCheckBox.class, null).isSelected());
    }

    @Test
    public void propertiesShowTheActiveLayer() throws Exception {
        twoLayers();
        onEdt(() -> f.getActivePrj().getMapController().setActiveLayerName("depth.asc"));
        menu(f, "layer09");
        JDialog d = waitDialog("Layer Properties");
        JEditorPane page = onEdt(() -> find(d, JEditorPane.class, null));
        // Whitespace runs in the HTML text are collapsed before matching.
        assertTrue(onEdt(() -> page.getDocument().getText(0, page.getDocument().getLength()))
                .replaceAll("\\s+", " ").contains("depth.asc Raster layer (grid)"));
        click(button(d, "OK"));
    }

    @Test
    public void legendEditorRestylesTheActiveLayer() throws Exception {
        menuFile(f, "layer03", polys);
        menu(f, "edit11");
        JDialog d = waitDialog("Edit Map Layer Legend...");
        onEdt(() -> labelled(d, "Opaque:", JSlider.class).setValue(100));
        click(button(d, "OK"));
        // The Opaque slider at 100 becomes the legend's alpha of 100, and the legend type is
        // expected as 3.
        assertEquals(100, map().getMapLayerLegend("polys").getLayerLegend().getAlpha());
        assertEquals(3, map().getMapLayerLegend("polys").getLayerType());
    }
}

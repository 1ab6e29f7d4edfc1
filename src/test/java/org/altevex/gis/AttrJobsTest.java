/*
 * Checks the attribute dialog end to end. Menus open layers and dialogs, and synthetic mouse
 * actions on the map pane pick features. The dialog's table and its tool buttons, found by tool
 * tip, are read and pressed on the event thread. Each test starts with a fresh frame and a
 * temporary folder that holds the polygon shapefile. Edits are checked in the stored data: a
 * shapefile, a PostGIS table or an ASCII grid.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapPane;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.PrjPostgisDsPane;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.filter.FidFilterImpl;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;

/** The attribute jobs and the menu path of the map query, run through the menu, the map canvas and "Map Layer Attributes". */
public class AttrJobsTest {

    private static final String EDIT = "Toggle Edit Mode On/Off", APPLY = "Apply Changes";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File dir, polys;
    /**
     * Set by viewAttrs or by a direct waitDialog; table, tool and rows all search inside it, so it
     * must be set first.
     */
    private JDialog attrs;

    @Before
    public void setUp() throws Exception {
        f = TestData.frame();
        dir = tmp.newFolder("data");
        polys = TestData.polys(dir);
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapController mc() {
        return f.getActivePrj().getMapController();
    }

    private void mouse(double x1, double y1, double x2, double y2) {
        // The arguments are map coordinates of two corners: equal corners make a single click,
        // different ones make a box.
        mapMouse(onEdt(() -> find(f, MapPane.class, null)), x1, y1, x2, y2, 1);
    }

    /** Feature Attributes mode: the dialog, then a click (or box) on the map. */
    private void viewAttrs(double x1, double y1, double x2, double y2) {
        menu(f, "view10");
        // The dialog is awaited before the mouse action, so the click lands after the menu has
        // taken effect.
        attrs = waitDialog("Map Layer Attributes");
        mouse(x1, y1, x2, y2);
    }

    private JTable table() {
        return onEdt(() -> find(attrs, JTable.class, null));
    }

    private AbstractButton tool(String tip) {
        return onEdt(() -> find(attrs, AbstractButton.class, b -> tip.equals(b.getToolTipText())));
    }

    private String rows() {
        JTable t = table();
        // Copies every cell into nested lists and prints them, so one string comparison checks all
        // rows, columns and their order. One row of four cells prints as "[[1, Поле, 1.0, 100]]".
        return onEdt(() -> {
            List<List<Object>> rows = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                List<Object> row = new ArrayList<>();
                for (int c = 0; c < t.getColumnCount(); c++) row.add(t.getValueAt(r, c));
                rows.add(row);
            }
            return rows.toString();
        });
    }

    /** Sets the cell as typed in edit mode. */
    private void edit(int row, int col, String value) {
        // Writes straight to the table through setValueAt, bypassing the cell editor; the tests
        // expect undo, redo and Apply to count it as an edit.
        onEdt(() -> table().setValueAt(value, row, col));
    }

    @Test
    public void featureAttributesModeShowsTheClickedFeaturesAlwaysInViewMode() {
        menuFile(f, "layer03", polys);
        viewAttrs(500050, 6000050, 500050, 6000050);
        // Opening the dialog this way puts the map controller in mode 1.
        assertEquals(1, mc().getMapMode());
        assertEquals("[[1, Поле, 1.0, 100]]", rows());
        assertFalse(tool(APPLY).isEnabled());
        mouse(500120, 6000020, 500180, 6000080);
        assertEquals("[[2, B, 0.25, 2000], [3, B, 0.5, 30]]", rows());
        click(tool(EDIT));
        assertTrue(tool(APPLY).isEnabled());
        // A window-closing event, as from the close box, only hides the dialog; the later menu
        // call brings back the same instance.
        onEdt(() -> attrs.dispatchEvent(new WindowEvent(attrs, WindowEvent.WINDOW_CLOSING)));
        assertFalse(attrs.isVisible());
        menu(f, "tools05");
        assertSame(attrs, waitDialog("Map Layer Attributes"));
        assertEquals("[[2, B, 0.25, 2000], [3, B, 0.5, 30]]", rows());
        // Reopened, the dialog keeps the last rows but is back in view mode: the edit toggle is
        // off and Apply is disabled.
        assertFalse(tool(EDIT).isSelected() || tool(APPLY).isEnabled());
    }

    @Test
    public void selectedFeaturesAttributesListTheSelection() {
        menuFile(f, "layer03", polys);
        menu(f, "view07");
        mouse(500120, 6000020, 500180, 6000080);
        menu(f, "view11");
        attrs = waitDialog("Map Layer Attributes");
        assertEquals("[[2, B, 0.25, 2000], [3, B, 0.5, 30]]", rows());
    }

    @Test
    public void editedCellsAreWrittenToTheDbfOnApplyAfterUndoAndRedo() throws Exception {
        menuFile(f, "layer03", polys);
        viewAttrs(500050, 6000050, 500050, 6000050);
        click(tool(EDIT));
        edit(0, 1, "Big");
        edit(0, 2, "7.5");
        edit(0, 3, "5");
        // Three undos revert all three edits, so the first Apply finds nothing to save.
        for (int i = 0; i < 3; i++) click(tool("Undo"));
        click(tool(APPLY));
        assertEquals("There are no changes to save!", answerOption("OK"));
        // Two redos bring back only the NAME and AREA_HA edits; POP stays 100 in the file, which
        // shows the still-undone third edit is not written.
        click(tool("Redo"));
        click(tool("Redo"));
        click(tool(APPLY));
        assertEquals("Map layer successfully updated!", answerOption("OK"));
        // Reads feature polys.1 straight from the shapefile with the layer's charset, so the check
        // sees what Apply wrote to disk rather than the table.
        SimpleFeature sf = (SimpleFeature) new ShapefileDataStore(polys.toURI().toURL(), false, ShapeMapDataSource.defCharset)
                .getFeatureSource().getFeatures(new FidFilterImpl(List.of("polys.1"))).features().next();
        assertEquals("[Big, 7.5, 100]", List.of(sf.getAttribute("NAME"), sf.getAttribute("AREA_HA"), sf.getAttribute("POP")).toString());
    }

    @Test
    public void editedCellsOfAPostgisLayerAreWrittenToItsTable() throws Exception {
        // Gives a unique name on each run: "a" plus the nano time in base 36, so it starts with a
        // letter and needs no quoting in SQL.
        String table = "a" + Long.toString(System.nanoTime(), 36);
        TestData.sql("CREATE TABLE " + table + " (gid serial PRIMARY KEY, name varchar(20), geom geometry(MultiPolygon, 32633));"
                + "INSERT INTO " + table + " (name, geom) VALUES ('a', 'SRID=32633;MULTIPOLYGON(((500000 6000000,500010 6000000,500010 6000010,500000 6000000)))')");
        try {
            menu(f, "layer05");
            JDialog d = waitDialog("Add PostGIS Layer...");
            PrjPostgisDsPane pane = onEdt(() -> find(d, PrjPostgisDsPane.class, null));
            click(button(pane, "New Database"));
            fill(pane, "Host IP: ", TestData.PG_HOST, "Database: ", "gisdb", "User Name: ", "gis", "Password: ", "gis");
            click(button(pane, "OK"));
            onEdt(() -> labelled(d, "Available Map Layers:", JComboBox.class).setSelectedItem(table));
            click(button(d, "OK"));
            // The click at (500008, 6000002) falls inside the inserted triangle with corners
            // (500000, 6000000), (500010, 6000000) and (500010, 6000010), since its offset 2 up is
            // below its offset 8 across.
            viewAttrs(500008, 6000002, 500008, 6000002);
            click(tool(EDIT));
            edit(0, 0, "b");
            click(tool(APPLY));
            assertEquals("Map layer successfully updated!", answerOption("OK"));
            assertEquals("b", TestData.sql("SELECT name FROM " + table));
        } finally {
            // Runs even when an assertion failed: the open layer's data is disposed, then the
            // table is dropped.
            if (f.getActivePrj() != null) mc().getMapData().dispose();
            TestData.sql("DROP TABLE " + table);
        }
    }

    @Test
    public void editedGridCellsAreWrittenToTheAscFile() throws Exception {
        File asc = TestData.depth(dir);
        menuFile(f, "layer04", asc);
        // The box covers one stretch of the grid, shown as a single row whose column 1 is null and
        // whose column 2 is -3.0.
        viewAttrs(500012, 6000088, 500028, 6000082);
        assertEquals("[[1, null, -3.0]]", rows());
        click(tool(EDIT));
        edit(0, 1, "-3.5");
        // An emptied cell is stored as -9999. In the read-back of grid row 1, cell 1 becomes -3.5
        // and cell 2 becomes -9999, while cells 0 and 3 keep -1 and -4.
        edit(0, 2, "");
        click(tool(APPLY));
        assertEquals("Map layer successfully updated!", answerOption("OK"));
        ArcGridReader r = new ArcGridReader(asc);
        double[] row1 = r.read(null).getRaster().getSamples(0, 1, 4, 1, 0, (double[]) null);
        assertArrayEquals(new double[] {-1, -3.5, -9999, -4}, row1, 0);
    }

    @Test
    public void statisticsCoverTheSelectedColumnOrTheWholeGrid() throws Exception {
        menuFile(f, "layer03", polys);
        menuFile(f, "layer04", TestData.depth(dir));
        viewAttrs(499990, 5999990, 500210, 6000110);
        click(tool("Statistics"));
        onEdt(() -> table().setColumnSelectionInterval(2, 2));
        click(tool("Statistics"));
        // The values are 1.0, 0.25 and 0.5: sum 1.75, mean 0.583, median 0.5. The squared
        // deviations sum to 0.2917, giving s = sqrt(0.2917 / 3) = 0.312 and S = sqrt(0.2917 / 2) =
        // 0.382.
        assertEquals("polys\n\nColumn name is AREA_HA\nColumn data type is Double\nRow count = 3\n\nMin = 0.25, Max = 1.0\nSum = 1.750\n"
                + "Arithmetic mean = 0.583\nStandard deviation: s = 0.312, S = 0.382\nMediane = 0.5\nSkeweness = 0.382\nKurtosis = -1.500\n",
                answerOption("OK"));
        // With the grid as the active layer, the next report covers all 10 by 10 cells instead of
        // a column.
        onEdt(() -> mc().setActiveLayerName("depth.asc"));
        click(tool("Statistics"));
        assertTrue(answerOption("OK").startsWith("depth.asc\n\nColumn count = 10\nRow count = 10\nData type = Double\n\nMin = -17.0, Max = 0.0\nSum = -870.000\n"));
    }

    @Test
    public void mapQueryIsRefusedOnAGridLayer() throws Exception {
        menuFile(f, "layer04", TestData.depth(dir));
        menu(f, "tools03");
        // The query refuses a grid layer, and the exception reaches the message dialog in its
        // toString form.
        assertEquals("java.lang.Exception: Incorrect layer type! Only vector layer may be used for query building!", answerOption("OK"));
    }
}

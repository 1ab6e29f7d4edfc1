/*
 * Tests the geometry editing menu items by clicking them in a live main frame and replaying mouse
 * gestures on the map canvas, then reading the shapefile back from disk to see what was written.
 * Every test starts from a fresh frame with polys loaded through layer03, and most capture
 * features with edit04 before acting on them. Tests that click exact points first call
 * mapUnitPixels so that one pixel is one map unit. The last test checks that a layer taken as a
 * network diagram site layer refuses the same items with messages.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapData;
import com.decerns.gislib2.MapPane;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.altevex.gis.data.ShapeMapDataSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;

/** The geometry editing jobs and the refusals on network-diagram layers, run through the menu and the map canvas. */
public class EditJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File dir, polys;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new frame and a polys file in its own temporary folder, and tearDown
        // releases them again.
        f = TestData.frame();
        dir = tmp.newFolder("data");
        polys = TestData.polys(dir);
        menuFile(f, "layer03", polys);
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapData md() {
        return f.getActivePrj().getMapController().getMapData();
    }

    private MapPane pane() {
        // The canvas is looked up on the event thread on every call, so a test always gets the one
        // now in the frame.
        return onEdt(() -> find(f, MapPane.class, null));
    }

    private void at(double x, double y) {
        // A press and release at the same world point with click count 1 make a single left click.
        mapMouse(pane(), x, y, x, y, 1);
    }

    private boolean enabled(String name) {
        return onEdt(() -> f.getMainMenu().getMenuItemByName(name).isEnabled());
    }

    private void activate(String lid) {
        onEdt(() -> f.getActivePrj().getMapController().setActiveLayerName(lid));
    }

    /** The features of the shapefile as stored, each as "fid geometry attributes...". */
    private static List<String> stored(File shp) throws Exception {
        List<String> out = new ArrayList<>();
        // A new data store opened on the file reads what was written to disk, not the layer held
        // in memory. Each string is the feature id followed by the attribute list, with the
        // geometry first as WKT.
        FeatureIterator it = new ShapefileDataStore(shp.toURI().toURL(), false, ShapeMapDataSource.defCharset).getFeatureSource().getFeatures().features();
        while (it.hasNext()) {
            SimpleFeature sf = (SimpleFeature) it.next();
            out.add(sf.getID() + " " + sf.getAttributes().toString());
        }
        return out;
    }

    @Test
    public void addFeatureModeDigitisesAPolygonIntoTheShapefile() throws Exception {
        // With one unit per pixel, the vertices land on whole coordinates, so the stored ring can
        // be compared as text.
        mapUnitPixels(pane(), 499900, 5999900);
        menu(f, "edit03");
        at(500000, 6000200);
        at(500040, 6000200);
        at(500040, 6000230);
        // Count 2 at the last vertex finishes the polygon; the three single clicks before it
        // placed the vertices.
        mapMouse(pane(), 500040, 6000230, 500040, 6000230, 2);
        List<String> s = stored(polys);
        assertEquals(4, s.size());
        // The ring was clicked east and then north, which is counter-clockwise, and comes back
        // reversed and closed, since shapefiles store outer rings clockwise; the other attributes
        // stay unset.
        assertEquals("polys.4 [MULTIPOLYGON (((500000 6000200, 500040 6000230, 500040 6000200, 500000 6000200))), null, , null, null]", s.get(3));
        // edit01, which the next test uses to undo, becomes available once a feature has been
        // added.
        assertTrue(enabled("edit01"));
    }

    @Test
    public void capturedFeaturesAreDeletedOnConfirmationAndComeBackByUndo() throws Exception {
        menu(f, "edit04");
        // No extent is set here, so the drag corners follow the extent the canvas already fits;
        // the box catches polys.2 and polys.3.
        mapMouse(pane(), 500120, 6000020, 500180, 6000080, 1);
        assertEquals("[polys.2, polys.3]", String.valueOf(md().getFeaturesCapture().getFeatureIds()));
        menu(f, "edit09");
        // Cancel must leave all three features in the file.
        assertEquals("Do you really want to delete captured features?", answerOption("Cancel"));
        assertEquals(3, stored(polys).size());
        menu(f, "edit09");
        answerOption("OK");
        assertEquals(1, stored(polys).size());
        // After deleting, both the capture and edit09 are gone, so a second delete can't start on
        // an empty capture.
        assertFalse(md().featuresCaptureExists() || enabled("edit09"));
        // Undo brings both deleted features back on disk and enables edit02, which deletes them
        // again.
        menu(f, "edit01");
        assertEquals(3, stored(polys).size());
        assertTrue(enabled("edit02"));
        menu(f, "edit02");
        assertEquals(1, stored(polys).size());
    }

    @Test
    public void capturedFeatureMovesWithTheDragUntilTheCaptureIsReleased() throws Exception {
        mapUnitPixels(pane(), 499900, 5999900);
        menu(f, "edit04");
        at(500050, 6000050);
        menu(f, "edit05");
        // A drag from (500050, 6000050) to (500060, 6000070) shifts by (10, 20), so the captured
        // square is expected to start at 500010 6000020.
        mapMouse(pane(), 500050, 6000050, 500060, 6000070, 1);
        assertTrue(stored(polys).get(0).startsWith("polys.1 [MULTIPOLYGON (((500010 6000020, 500010 6000120, 500110 6000120, 500110 6000020, 500010 6000020)))"));
        menu(f, "edit10");
        // edit10 drops the capture and disables the items that need one.
        assertFalse(md().featuresCaptureExists() || enabled("edit06") || enabled("edit10"));
        // The same drag again leaves the ring where it was, because nothing is captured.
        mapMouse(pane(), 500050, 6000050, 500060, 6000070, 1);
        assertTrue(stored(polys).get(0).contains("(((500010 6000020,"));
    }

    @Test
    public void copiedAndCutFeaturesArePastedIntoAnotherLayerOfTheSameType() throws Exception {
        // A second polygon layer with ID and ZONE attributes that receives the pastes; its final
        // contents show that it started empty.
        File zones = TestData.shp(dir, "zones", 3, TestData.UTM, "ID:11,ZONE:14:10");
        menuFile(f, "layer03", zones);
        menuFile(f, "layer03", TestData.lines(dir));
        menu(f, "edit04");
        at(500050, 6000050);
        // This copies polys.1, the feature under (500050, 6000050).
        menu(f, "edit06");
        activate("zones");
        menu(f, "edit08");
        activate("polys");
        // This captures the feature under (500120, 6000020), which edit07 then cuts from the file,
        // leaving two of three.
        at(500120, 6000020);
        menu(f, "edit07");
        assertEquals(2, stored(polys).size());
        activate("lines");
        // A polygon paste into the line layer is refused, with the exception as the message, and
        // writes nothing.
        menu(f, "edit08");
        assertEquals("java.lang.IllegalArgumentException: Copied polygon features can't be pasted into the line layer \"lines\"!", answerOption("OK"));
        activate("zones");
        menu(f, "edit08");
        // zones.1 is the copied square and zones.2 the cut one, so the cut replaced the copy for
        // the later paste and the refused paste added nothing.
        assertEquals("[zones.1 [MULTIPOLYGON (((500000 6000000, 500000 6000100, 500100 6000100, 500100 6000000, 500000 6000000))), 1, ], "
                + "zones.2 [MULTIPOLYGON (((500100 6000000, 500100 6000050, 500150 6000050, 500150 6000000, 500100 6000000))), 2, ]]",
                stored(zones).toString());
    }

    @Test
    public void networkDiagramLayersRefuseFeatureAndAttributeEdits() throws Exception {
        File sites = TestData.shp(dir, "sites", 1, TestData.UTM, "site_name:14:64,site_type:11,lon:13,lat:13",
                new Object[] {"POINT(500050 6000050)", "S1", 1, 15.0, 54.0});
        menuFile(f, "layer03", sites);
        menu(f, "tools07");
        // The sites layer is picked for the network diagram through the popup item of Site
        // Layer...; the option pane that follows is answered OK.
        click(button(waitDialog("Network Diagram"), "Site Layer..."));
        click(waitShowing(JMenuItem.class, m -> "Select Existing Layer...".equals(m.getText())));
        assertEquals("Map Layer: ", answerOption("OK"));
        activate("sites");
        menu(f, "view07");
        menu(f, "edit03");
        assertEquals("Operation disabled! Use network diagram manager to add features!", answerOption("OK"));
        // The refused item must leave the map mode unchanged, expected at 5 here and again after
        // edit05.
        assertEquals(5, f.getActivePrj().getMapController().getMapMode());
        menu(f, "view07");
        menu(f, "edit05");
        assertEquals("Operation disabled! Use network diagram manager to manage features!", answerOption("OK"));
        assertEquals(5, f.getActivePrj().getMapController().getMapMode());
        // Capturing and copying stay allowed; only the paste and the delete, which would change
        // features, are refused.
        menu(f, "edit04");
        at(500050, 6000050);
        menu(f, "edit06");
        menu(f, "edit08");
        assertEquals("Operation disabled! Use network diagram manager to manage features!", answerOption("OK"));
        menu(f, "edit09");
        assertEquals("Operation disabled! Use network diagram manager to delete features!", answerOption("OK"));
        // The refused items left the single site in the file.
        assertEquals(1, stored(sites).size());

        menu(f, "view10");
        JDialog attrs = waitDialog("Map Layer Attributes");
        at(500050, 6000050);
        AbstractButton mode = onEdt(() -> find(attrs, AbstractButton.class, b -> "Toggle Edit Mode On/Off".equals(b.getToolTipText())));
        // The attribute dialog's edit toggle is refused for this layer and springs back
        // unselected.
        click(mode);
        assertEquals("Layer \"sites \" is not editable!", answerOption("OK"));
        assertFalse(mode.isSelected());
    }
}

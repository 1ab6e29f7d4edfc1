/*
 * Exercises the main frame as a user would, driving menus, toolbar buttons, file choosers and
 * dialogs through GuiDriver. It then reads back the active Project, its MapController, the title,
 * the status bar and the menu states. Helpers wrap repeated steps. closePrj and saveVia answer the
 * confirmation or success box and check its wording. addFeature makes an edit that a later close,
 * save or exit must roll back or keep, and count reopens a shapefile to see what is on disk. Every
 * test starts from a fresh frame with the polygon data copied into a temporary folder.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapPane;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.measure.unit.NonSI;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;

import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.ViewToolbar;
import org.altevex.gis.ui.layer.leg.LegendPanel;
import org.altevex.gis.ui.prj.SettingsPane;
import org.altevex.gis.ui.utils.DropDownButton;
import org.altevex.gis.ui.utils.UnitSelector;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shell and the project jobs, run through MainFrame as the user starts them. */
public class ProjectJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File polys;

    @Before
    public void setUp() throws Exception {
        f = TestData.frame();
        polys = TestData.polys(tmp.newFolder("data"));
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    /**
     * Reads the menu on the event dispatch thread; a name the menu does not hold counts as
     * disabled instead of throwing.
     */
    private boolean enabled(String name) {
        return onEdt(() -> {
            JMenuItem mi = f.getMainMenu().getMenuItemByName(name);
            return mi != null && mi.isEnabled();
        });
    }

    private MapController map() {
        return f.getActivePrj().getMapController();
    }

    /** Add Feature mode (which backs the shapefiles up), then a triangle added as a click on the map does. */
    private void addFeature() {
        menu(f, "edit03");
        // The triangle is added straight through MapData on the event dispatch thread, which takes
        // the shapefile on disk from three to four features, as the close, save and exit tests
        // then count.
        onEdt(() -> map().getMapData().addFeature(new Vector<Point2D>(Arrays.asList(new Point2D.Double(500000, 6000200),
                new Point2D.Double(500010, 6000200), new Point2D.Double(500010, 6000210)))));
    }

    private static int count(File shp) throws Exception {
        // Opens a new ShapefileDataStore on each call, so the count reflects the file on disk and
        // not the open project.
        return new ShapefileDataStore(shp.toURI().toURL(), false, ShapeMapDataSource.defCharset).getFeatureSource().getFeatures().size();
    }

    private void closePrj() {
        menu(f, "file03");
        // The question names the active project, so the name is read before OK closes it.
        assertEquals("Do you really want to close project \"" + f.getActivePrj().getName() + "\"?", answerOption("OK"));
    }

    private String saveVia(String item, File target) {
        // menuFile answers the file chooser with the target and returns the chooser's title, which
        // the save tests compare.
        String title = menuFile(f, item, target);
        assertEquals("Project \"" + f.getActivePrj().getName() + "\" saved successfully!", answerOption("OK"));
        return title;
    }

    @Test
    public void startsWithoutProjectInPanModeAndProjectItemsOff() {
        // With no project the title is the bare application name; projects later prefix it with
        // "Name - ".
        assertEquals("D2M2J-GIS", f.getTitle());
        assertNull(f.getActivePrj());
        assertNotNull(find(f.getStatusBar(), JLabel.class, l -> "PAN".equals(l.getText())));
        assertTrue(onEdt(() -> f.getMainMenu().getMenuItemByName("view01").isSelected()));
        // These items stay on without a project, while every name in MENU_STATE_PRJ_CLOSE must be
        // off, as must the file03 and view02 toolbar buttons.
        for (String n : "file01 file02 file07 file08 layer01 layer02 layer03 layer04 layer05 help03 help04".split(" ")) {
            assertTrue(n, enabled(n));
        }
        for (String n : MainMenu.MENU_STATE_PRJ_CLOSE) assertFalse(n, enabled(n));
        assertFalse(f.getPrjToolbar().getButtonByName("file03").isEnabled());
        assertFalse(f.getViewToolbar().getButtonByName("view02").isEnabled());
    }

    @Test
    public void menusFollowTheProjectSelectionCaptureAndEditHistory() {
        menuFile(f, "layer03", polys);
        for (String n : MainMenu.MENU_STATE_PRJ_OPEN) {
            // A name in MENU_STATE_PRJ_OPEN that the menu lacks gives false on both sides, so only
            // the items actually present must be enabled.
            assertEquals(n, onEdt(() -> f.getMainMenu().getMenuItemByName(n) != null), enabled(n));
        }
        assertTrue(f.getPrjToolbar().getButtonByName("layer06").isEnabled());
        // Items tied to selection, capture and edit history stay off right after the layer loads.
        assertFalse(enabled("view08") || enabled("edit06") || enabled("edit01"));

        // Selecting by the expression "ID = 2" turns on the selection items, and view09 clears the
        // selection and turns them off again.
        onEdt(() -> map().selectFeatures("ID = 2"));
        assertTrue(enabled("view08") && enabled("view09") && enabled("view11") && enabled("analysis06"));
        menu(f, "view09");
        assertFalse(enabled("view08") || enabled("analysis06"));

        // Capturing through a 5 by 5 box at (500120,6000010) enables the items that act on
        // captured features.
        onEdt(() -> map().getMapData().captureFeatures(new Rectangle2D.Double(500120, 6000010, 5, 5)));
        assertTrue(enabled("edit06") && enabled("edit07") && enabled("edit09") && enabled("edit10"));
        // edit06 enables edit08, which turns itself off once used. That leaves edit01 on and
        // edit02 off, and using edit01 swaps the two.
        menu(f, "edit06");
        assertTrue(enabled("edit08"));
        menu(f, "edit08");
        assertFalse(enabled("edit08"));
        assertTrue(enabled("edit01") && !enabled("edit02"));
        menu(f, "edit01");
        assertTrue(!enabled("edit01") && enabled("edit02"));

        // Once the project closes, every project item and the layer06 button are off again.
        closePrj();
        for (String n : MainMenu.MENU_STATE_PRJ_CLOSE) assertFalse(n, enabled(n));
        assertFalse(f.getPrjToolbar().getButtonByName("layer06").isEnabled());
    }

    @Test
    public void modeItemsSetTheMapModeStatusAndToolbarButton() {
        menuFile(f, "layer03", polys);
        // Each entry holds the menu item, the expected MapController mode number and the status
        // bar label. PAN comes last because the frame starts in PAN mode, so every entry changes
        // the mode from the one before it.
        String[] modes = {"view10 1 VIEW ATTRS", "view07 2 SELECT", "view02 3 ZOOM IN", "view03 4 ZOOM OUT",
            "analysis01 6 DISTANCE", "edit03 7 ADD", "edit04 8 CAPTURE", "edit05 9 MOVE", "view01 5 PAN"};
        for (String m : modes) {
            // The limit of 3 keeps two-word labels such as "VIEW ATTRS" whole.
            String[] p = m.split(" ", 3);
            menu(f, p[0]);
            assertEquals(m, Integer.parseInt(p[1]), map().getMapMode());
            assertNotNull(m, find(f.getStatusBar(), JLabel.class, l -> p[2].equals(l.getText())));
            // The toolbar button mapped to the menu item must be selected as well.
            assertTrue(m, ViewToolbar.buttonToMenuMap.get(p[0]).isSelected());
        }
    }

    @Test
    public void newProjectDialogMakesTheProjectAndBindsMapAndLayerManager() {
        menu(f, "file01");
        JDialog d = waitDialog("New Project");
        fill(d, "Project Name: ", "Harbour");
        click(button(d, "Add Map Layer"));
        assertEquals("Add Shape File...", chooseFile(polys));
        click(button(d, "OK"));
        Project p = f.getActivePrj();
        // The description defaults to the name, and the added shapefile becomes the active layer.
        assertEquals("Harbour/Harbour/polys", p.getName() + "/" + p.getDescription() + "/" + map().getActiveLayerName());
        assertEquals("Harbour - D2M2J-GIS", f.getTitle());
        // The MapPane is bound to the new project's controller, and the legend gets a panel for
        // the layer.
        assertSame(map(), find(f, MapPane.class, null).getMapController());
        assertNotNull(find(f, LegendPanel.class, lp -> lp.equalLayerId("polys")));
        assertTrue(enabled("file05"));
        // There is no project file until the project is saved.
        assertNull(p.getPrjFile());
    }

    @Test
    public void newProjectNeedsANameLayersAndUnitsForALocalCrs() throws Exception {
        menu(f, "file01");
        JDialog d = waitDialog("New Project");
        // The dialog checks in this order: a name, then at least one layer, then map units for a
        // shapefile without a CRS. Each failure shows a message and leaves the dialog open.
        click(button(d, "OK"));
        assertEquals("Project name is not set!", answerOption("OK"));
        fill(d, "Project Name: ", "Local");
        click(button(d, "OK"));
        assertEquals("No map layers loaded for rendering!", answerOption("OK"));
        click(button(d, "Add Map Layer"));
        chooseFile(TestData.nocrs(tmp.getRoot()));
        click(button(d, "OK"));
        assertEquals("Map units are not set!", answerOption("OK"));
        // Picking feet in the unit selector lets OK through, and the map takes those units.
        onEdt(() -> labelled(d, "Map Units:", UnitSelector.class).setSelectedUnit(NonSI.FOOT));
        click(button(d, "OK"));
        assertEquals(NonSI.FOOT, map().getMapData().getMapUnits());
    }

    @Test
    public void confirmedNewProjectClosesTheOldOneEvenWhenItsDialogIsCancelled() {
        menuFile(f, "layer03", polys);
        Project old = f.getActivePrj();
        menu(f, "file01");
        // Cancelling the confirmation keeps the old project. Confirming closes it before the New
        // Project dialog opens, so cancelling that dialog leaves no project at all.
        assertEquals("Do you really want to close project \"Project\"?", answerOption("Cancel"));
        assertSame(old, f.getActivePrj());
        menu(f, "file01");
        answerOption("OK");
        click(button(waitDialog("New Project"), "Cancel"));
        assertNull(f.getActivePrj());
        assertFalse(enabled("file03"));
        assertEquals("D2M2J-GIS", f.getTitle());
    }

    @Test
    public void confirmedOpenOfAMalformedFileLeavesNoProjectNamedInTheTitle() throws Exception {
        menuFile(f, "layer03", polys);
        menu(f, "file02");
        answerOption("OK");
        // The file holds only "<PROJECT", so reading it fails, and the old project was already
        // closed by the confirmation.
        chooseFile(TestData.file(tmp.getRoot(), "bad.d2g", "<PROJECT"));
        assertTrue(answerOption("OK").startsWith("Error opening project!"));
        assertNull(f.getActivePrj());
        assertEquals("D2M2J-GIS", f.getTitle());
    }

    @Test
    public void projectMadeInTheDialogFromOtherFoldersReopensAfterSave() throws Exception {
        menu(f, "file01");
        JDialog d = waitDialog("New Project");
        fill(d, "Project Name: ", "Harbour");
        click(button(d, "Add Map Layer"));
        chooseFile(polys);
        // The button that follows the DropDownButton in its parent's z-order opens the menu
        // holding "Raster File...".
        click(onEdt(() -> {
            DropDownButton add = find(d, DropDownButton.class, null);
            return (JButton) add.getParent().getComponent(add.getParent().getComponentZOrder(add) + 1);
        }));
        click(waitShowing(JMenuItem.class, mi -> "Raster File...".equals(mi.getText())));
        // The raster comes from its own folder and the project file goes to a third one, yet the
        // reopened project still has both layers.
        chooseFile(TestData.depth(tmp.newFolder("grids")));
        click(button(d, "OK"));
        File d2g = new File(tmp.newFolder("prj"), "harbour.d2g");
        saveVia("file05", d2g);
        closePrj();
        menuFile(f, "file02", d2g);
        assertEquals("Harbour - D2M2J-GIS", f.getTitle());
        assertEquals(2, map().getMapData().getMapLayerCount());
    }

    @Test
    public void openShowsTheProjectWhoseDataIsFoundThroughTheSearchPaths() throws Exception {
        // The project is built and written without the GUI, and its map data is disposed, leaving
        // only the file for the frame to open.
        Project p = new Project("Harbour", "Port");
        p.addMapLayer(new ShapeMapDataSource(polys), null, "Parcels");
        File d2g = new File(tmp.newFolder("prj"), "harbour.d2g");
        try (FileWriter w = new FileWriter(d2g)) {
            w.write(p.toXml());
        }
        p.getMapController().getMapData().dispose();

        assertEquals("Open Project...", menuFile(f, "file02", d2g));
        // The first open fails because no search path holds the data folder. After
        // SettingsPane.addPath the second open succeeds and keeps the layer title and all three
        // features.
        assertEquals("Error opening project! Details: java.lang.Exception: Project - Data file \"polys.shp\" is not found"
                + " in the working folder, the classpath or the resource search paths!", answerOption("OK"));
        assertNull(f.getActivePrj());
        SettingsPane.addPath(polys.getParent());
        menuFile(f, "file02", d2g);
        assertEquals("Harbour - D2M2J-GIS", f.getTitle());
        assertEquals("Parcels", map().getMapData().getMapLayerByID("polys").getTitle());
        assertEquals(3, map().getMapData().getMapLayerByID("polys").getFeatureSource().getFeatures().size());
        assertTrue(enabled("layer09"));
    }

    @Test
    public void closeRollsBackTheEditsAndUnbindsTheProject() throws Exception {
        menuFile(f, "layer03", polys);
        // The edit reaches the disk at once (4 features). Cancelling the close keeps the project,
        // while the confirmed close puts back the three-feature file and unbinds the legend and
        // the pane.
        addFeature();
        assertEquals(4, count(polys));
        menu(f, "file03");
        answerOption("Cancel");
        assertNotNull(f.getActivePrj());
        closePrj();
        assertNull(f.getActivePrj());
        assertEquals("D2M2J-GIS", f.getTitle());
        assertEquals(3, count(polys));
        assertNull(find(f, LegendPanel.class, null));
        assertNull(find(f, MapPane.class, null).getMapController());
    }

    @Test
    public void propertiesRenameTheProjectAndRebuildItsMapFromTheList() throws Exception {
        menuFile(f, "layer03", polys);
        menuFile(f, "layer03", TestData.points(tmp.getRoot()));
        Project p = f.getActivePrj();
        MapController old = map();
        menu(f, "file04");
        JDialog d = waitDialog("Project Properties");
        fill(d, "Project Name: ", "Port");
        // Index 1 is the points layer, added second. Deleting it and pressing OK rebuilds a new
        // MapController holding only polys and drops the points data source.
        onEdt(() -> find(d, JList.class, null).setSelectedIndex(1));
        click(button(d, "Delete"));
        click(button(d, "OK"));
        assertSame(p, f.getActivePrj());
        // A project made by loading a layer carries the description "Default project", which the
        // rename leaves as it is.
        assertEquals("Port/Default project - Port - D2M2J-GIS", p.getName() + "/" + p.getDescription() + " - " + f.getTitle());
        assertNotSame(old, map());
        assertEquals(1, map().getMapData().getMapLayerCount());
        assertEquals(1, p.getMapDsManager().getDataSourceCount());
        assertEquals(3, map().getMapData().getMapLayerByID("polys").getFeatureSource().getFeatures().size());
        assertNull(find(f, LegendPanel.class, lp -> lp.equalLayerId("points")));
    }

    @Test
    public void saveAsksForTheFileWritesItAndCommitsTheEdits() throws Exception {
        menuFile(f, "layer03", polys);
        addFeature();
        File dir = tmp.newFolder("prj");
        // A name without an extension is saved with ".d2g" added. Saving also adds the data folder
        // and then the project folder to the search paths.
        assertEquals("Save Project...", saveVia("file05", new File(dir, "city")));
        File d2g = new File(dir, "city.d2g");
        assertEquals(d2g, f.getActivePrj().getPrjFile());
        assertEquals(Arrays.asList(polys.getParentFile().getCanonicalPath(), dir.getCanonicalPath()), SettingsPane.loadPaths());
        // Reading the file into a separate Project shows that it is complete; that project's map
        // data is disposed before the frame closes its own.
        Project q = new Project(d2g);
        assertEquals("Project", q.getName());
        assertNotNull(q.getMapController().getMapData().getMapLayerByID("polys"));
        q.getMapController().getMapData().dispose();
        closePrj();
        // Four features remain after the close, so saving committed the edit instead of leaving it
        // to be rolled back.
        assertEquals(4, count(polys));
    }

    @Test
    public void saveAsWritesAnotherFileAndCommitsTheEdits() throws Exception {
        menuFile(f, "layer03", polys);
        File dir = tmp.newFolder("prj");
        // With no project file yet, file06 shows the same "Save Project..." chooser as file05.
        // Once a file exists the title becomes "Save Project As...", and the new file becomes the
        // project file.
        assertEquals("Save Project...", saveVia("file06", new File(dir, "city")));
        addFeature();
        assertEquals("Save Project As...", saveVia("file06", new File(dir, "town.d2g")));
        assertEquals(new File(dir, "town.d2g"), f.getActivePrj().getPrjFile());
        assertTrue(new File(dir, "town.d2g").isFile());
        closePrj();
        assertEquals(4, count(polys));
    }

    @Test
    public void settingsEditTheResourceSearchPaths() throws Exception {
        menuFile(f, "layer03", polys);
        File other = tmp.newFolder("other");
        menu(f, "file07");
        JDialog d = waitDialog("Settings");
        JList list = find(d, JList.class, null);
        // The list starts with the folder of the loaded shapefile.
        assertEquals(polys.getParentFile().getCanonicalPath(), onEdt(() -> list.getModel().getElementAt(0)));
        click(button(d, "Add..."));
        assertEquals("Select Path", chooseFile(other));
        // The same folder is added twice, but the final list holds it once after the first entry
        // is deleted, so duplicates are not stored.
        click(button(d, "Add..."));
        chooseFile(other);
        onEdt(() -> list.setSelectedIndex(0));
        click(button(d, "Delete"));
        assertEquals("Do you really want to delete the selected path?", answerOption("OK"));
        click(button(d, "OK"));
        // The edited list is stored on OK and read back by loadPaths.
        assertEquals(Arrays.asList(other.getCanonicalPath()), SettingsPane.loadPaths());
    }

    @Test
    public void exitRollsBackUnsavedEdits() throws Exception {
        menuFile(f, "layer03", polys);
        addFeature();
        // An array so the anonymous listener can set the flag.
        boolean[] closing = {false};
        // the close listener of MainFrame(true) and AppStarter (added before the frame shows), without ending the JVM
        onEdt(() -> {
            WindowListener[] shown = f.getWindowListeners();
            // Removing the listeners and adding them back after the new one registers it ahead of
            // them.
            for (WindowListener l : shown) f.removeWindowListener(l);
            f.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closing[0] = true;
                    // f.close rolls back the unsaved edit, which the count of 3 checks.
                    f.close();
                }
            });
            for (WindowListener l : shown) f.addWindowListener(l);
        });
        // file08 must lead to windowClosing, which sets the flag.
        menu(f, "file08");
        assertTrue(closing[0]);
        assertEquals(3, count(polys));
    }
}

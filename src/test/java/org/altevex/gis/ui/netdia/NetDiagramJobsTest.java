/*
 * Drives the main window end to end through GuiDriver. A depth grid is loaded, the network diagram
 * manager is opened from the Tools menu, site and route layers are made with the wizard, sites are
 * placed by clicking the map, and routes are added by hand or by Auto Routes. Each test gets a
 * fresh MainFrame in setUp, which tearDown disposes. The helpers share the frame f, the manager
 * dialog d and the data folder dir, so openManager or showManager must run before any helper that
 * looks inside d. Results are read back from the manager's site list and tree and from the
 * features of the sites and routes layers.
 */
package org.altevex.gis.ui.netdia;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapPane;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;

import org.altevex.gis.MainFrame;
import org.altevex.gis.TestData;
import org.altevex.gis.ui.layer.leg.LegendPanel;
import org.geotools.feature.FeatureIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/** The network diagram jobs, run from Tools › Network Diagram... over a map of depths. */
public class NetDiagramJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File dir;
    /**
     * Set by openManager or showManager, and null until one of them runs.
     */
    private JDialog d;

    @Before
    public void setUp() throws Exception {
        f = TestData.frame();
        // dir receives the grid and later the saved project and its model file, while newLayer
        // writes its shapefiles to the temporary root.
        dir = tmp.newFolder("data");
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapController mc() {
        return f.getActivePrj().getMapController();
    }

    /**
     * depth.asc (10 x 10 cells of 10 m from 500000, 6000000): -(11..20) by row, and a shallow wall
     * (0, and -4 at its foot) in column 5 down to row 7, so a route from column 1 to column 8 must pass row 8.
     */
    private void openManager() throws Exception {
        // The ASCII grid header gives 10 by 10 cells of 10 map units with the lower-left corner at
        // 500000, 6000000, so the grid spans x 500000 to 500100 and y 6000000 to 6000100.
        StringBuilder s = new StringBuilder("ncols 10\nnrows 10\nxllcorner 500000\nyllcorner 6000000\ncellsize 10\nNODATA_value -9999\n");
        for (int r = 0; r < 10; r++) {
            // Rows are written from the top. Column 5 is 0 in rows 0 to 6 and -4 in row 7. Every
            // other cell of row r is -(r + 11), for example -11 in row 0 and -19 in row 8.
            for (int c = 0; c < 10; c++) s.append(c == 5 && r < 7 ? "0 " : c == 5 && r == 7 ? "-4 " : -(r + 11) + " ");
            s.append('\n');
        }
        // The .prj beside the grid gives it the UTM CRS text from TestData.
        TestData.file(dir, "depth.prj", TestData.UTM);
        menuFile(f, "layer04", TestData.file(dir, "depth.asc", s.toString()));
        menu(f, "tools07");
        d = waitDialog("Network Diagram");
    }

    private static JMenuItem item(String text) {
        // Waits for a showing menu item with exactly this text, such as the entries of the layer
        // buttons' popup menus.
        return waitShowing(JMenuItem.class, m -> text.equals(m.getText()));
    }

    /** "Site Layer..." or "Route Layer..." › New Layer...: page one of the wizard writes name.shp (not in dir, the project's folder). */
    private void newLayer(String button, String name) {
        click(button(d, button));
        click(item("New Layer..."));
        // The wizard's title follows the button: any button text starting with "Site" opens the
        // site wizard.
        JDialog w = waitDialog(button.startsWith("Site") ? "New Site Layer..." : "New Route Layer...");
        fill(w, "*Layer Title:", name);
        click(labelled(w, "*Layer Data Target:", JButton.class));
        // The chooser is answered with a .shp path in the temporary root, named after the layer
        // title.
        chooseFile(new File(tmp.getRoot(), name + ".shp"));
        click(button(w, "Finish"));
    }

    private void layers() throws Exception {
        openManager();
        newLayer("Site Layer...", "sites");
        newLayer("Route Layer...", "routes");
    }

    /** New Site...: type (0 dredge, 1 transfer, 2 disposal) and name, then a click on the map at x, y. */
    private JDialog site(String name, int type, double x, double y) {
        click(button(d, "New Site..."));
        JDialog s = waitDialog("New Site...");
        onEdt(() -> labelled(s, "Site Type: ", JComboBox.class).setSelectedIndex(type));
        fill(s, "Site Name: ", name);
        // A press and release at the same map point, one click. The site is only made if the
        // dialog has accepted the name.
        mapMouse(find(f, MapPane.class, null), x, y, x, y, 1);
        return s;
    }

    private void sites() {
        // With rows counted from the top, D1 is in column 1, row 2 and P1 in column 8, row 2, on
        // either side of the wall in column 5. T1 is in column 1, row 8, below D1.
        site("D1", 0, 500015, 6000075);
        site("T1", 1, 500015, 6000015);
        site("P1", 2, 500085, 6000075);
    }

    private static String rows(JTree t) {
        return onEdt(() -> {
            String s = "";
            // Each row is written as its path depth and label, for example "2:D1" for a child of
            // the root, which is not among the rows, and "3:T1" one level below it.
            for (int i = 0; i < t.getRowCount(); i++) s += t.getPathForRow(i).getPathCount() + ":" + t.getPathForRow(i).getLastPathComponent() + " ";
            return s.trim();
        });
    }

    private JTree tree() {
        return find(d, JTree.class, null);
    }

    private String siteList() {
        return onEdt(() -> String.valueOf(((JList<?>) find(d, JList.class, null)).getModel()));
    }

    /** "attrs... x;y>x;y" (values, first and last vertex) of every feature of the layer. */
    private List<String> features(String lid, String... attrs) throws Exception {
        List<String> out = new ArrayList<>();
        FeatureIterator<SimpleFeature> it = mc().getMapData().getMapLayerByID(lid).getFeatureSource().getFeatures().features();
        while (it.hasNext()) {
            SimpleFeature sf = it.next();
            String s = "";
            for (String a : attrs) s += sf.getAttribute(a) + " ";
            // A site's point has the same first and last coordinate, so a site feature reads
            // x;y>x;y.
            Coordinate[] c = ((Geometry) sf.getDefaultGeometry()).getCoordinates();
            out.add(s + c[0].x + ";" + c[0].y + ">" + c[c.length - 1].x + ";" + c[c.length - 1].y);
        }
        it.close();
        return out;
    }

    private String at(String site) {
        // The manager's lookup also finds D1 when asked for "d1", which
        // clickOnTheMapMakesTheNamedSite relies on.
        return mng().getSiteByName(site).getSiteCoords();
    }

    /** A route feature as features(lid, "from_site", "to_site") gives it. */
    private String route(String from, String to) {
        return from + " " + to + " " + at(from) + ">" + at(to);
    }

    /** Answers the input pane: the choice, then OK. */
    private static void input(Object value) {
        JOptionPane p = waitShowing(JOptionPane.class);
        // The choice is set on the event dispatch thread before OK is pressed, so the pane returns
        // it.
        onEdt(() -> find(p, JComboBox.class, null).setSelectedItem(value));
        click(button(p, "OK"));
    }

    /** New Route Segment...: kind, then the From and To sites picked in the site panes. */
    private void segment(String kind, String from, String to) {
        click(button(d, "New Route Segment..."));
        input(kind);
        for (String s : new String[] {from, to}) {
            // s == from compares references, which picks "From Site" on the first pass because the
            // loop element is the very object passed as from.
            JDialog p = waitDialog(s == from ? "From Site" : "To Site");
            // The site is picked by selecting the manager's own SiteInfo object in the pane's
            // combo box.
            onEdt(() -> find(p, JComboBox.class, null).setSelectedItem(mng().getSiteByName(s)));
            click(button(p, "OK"));
        }
    }

    private NetDiagramMng mng() {
        return f.getNetDiagramMng();
    }

    @Test
    public void managerOpensOnlyWhileSpatialAlternativesIsClosedAndViceVersa() throws Exception {
        menuFile(f, "layer04", TestData.depth(dir));
        menu(f, "tools06");
        JDialog alts = waitDialog("Spatial Alternatives");
        // While the Spatial Alternatives dialog is open, asking for the manager leaves it hidden.
        // The manager opens only after that dialog is disposed.
        menu(f, "tools07");
        assertFalse(mng().isVisible());
        onEdt(() -> alts.dispose());

        menu(f, "tools07");
        d = waitDialog("Network Diagram");
        assertFalse(d.isModal());
        // Before any layers are chosen, the label reads "not set" and the site and route actions
        // are disabled.
        assertNotNull(find(d, JLabel.class, l -> l.getText().equals("Site Layer: not set    Route Layer: not set")));
        assertFalse(button(d, "New Site...").isEnabled());
        assertFalse(button(d, "Auto Routes...").isEnabled());
        // The reverse also holds: while the manager is open, Spatial Alternatives does not show
        // again.
        menu(f, "tools06");
        assertFalse(alts.isVisible());
    }

    @Test
    public void newLayersGetTheSiteAndRouteSchemasAndJoinTheMap() throws Exception {
        openManager();
        click(button(d, "Route Layer..."));
        click(item("Select Existing Layer..."));
        // No line layer has from_site and to_site yet, so the selection is refused with a message
        // instead of a list.
        assertEquals("There are no line layers with attributes: from_site, to_site!", answerOption("OK"));

        newLayer("Site Layer...", "sites");
        newLayer("Route Layer...", "routes");
        assertEquals("sites routes", mng().getSiteLayerID() + " " + mng().getRouteLayerID());
        String schemas = "";
        for (String lid : new String[] {"sites", "routes"}) {
            SimpleFeatureType t = (SimpleFeatureType) mc().getMapData().getMapLayerByID(lid).getFeatureSource().getSchema();
            for (int i = 0; i < t.getAttributeCount(); i++) {
                schemas += t.getDescriptor(i).getLocalName() + ":" + t.getDescriptor(i).getType().getBinding().getSimpleName() + " ";
            }
        }
        // The wizard writes fixed schemas: sites as MultiPoint with name, type, lon and lat, and
        // routes as MultiLineString with the from and to site names.
        assertEquals("the_geom:MultiPoint site_name:String site_type:Integer lon:Double lat:Double "
                + "the_geom:MultiLineString from_site:String to_site:String ", schemas);
        assertEquals(64, ((SimpleFeatureType) mc().getMapData().getMapLayerByID("sites").getFeatureSource().getSchema()).getDescriptor("site_name").getLength());
        assertNotNull(find(d, JLabel.class, l -> l.getText().equals("Site Layer: sites    Route Layer: routes")));
        // Once both layers are set, the layer buttons are disabled and Auto Routes becomes
        // available.
        assertFalse(button(d, "Site Layer...").isEnabled());
        assertTrue(button(d, "Auto Routes...").isEnabled());
    }

    @Test
    public void clickOnTheMapMakesTheNamedSite() throws Exception {
        layers();
        // The active layer is recorded first, because the New Site dialog switches to the sites
        // layer only while it is open.
        String before = mc().getActiveLayerName();
        JDialog s = site("D1", 0, 500015, 6000075);
        assertFalse(s.isDisplayable());
        assertTrue(d.isVisible());
        assertEquals("[D1]", siteList());
        // Selection index 0 is stored as site_type 1, and lon and lat hold the same x and y as the
        // coordinate text.
        assertEquals(Arrays.asList("D1 1 " + at("d1").replace(';', ' ') + " " + at("d1") + ">" + at("d1")),
                features("sites", "site_name", "site_type", "lon", "lat"));
        // The clicked point is kept to within half a map unit of 500015, 6000075.
        assertEquals(500015, mng().getSiteByName("D1").getSiteCoordsAsDouble()[0], 0.5);
        assertEquals(6000075, mng().getSiteByName("D1").getSiteCoordsAsDouble()[1], 0.5);
        // After the site is made, the map is back in mode 5 and the earlier active layer is
        // restored.
        assertEquals(5, mc().getMapMode());
        assertEquals(before, mc().getActiveLayerName());

        click(button(d, "New Site..."));
        JDialog s2 = waitDialog("New Site...");
        // While New Site is open the manager is hidden and sites is the active layer.
        assertFalse(d.isVisible());
        assertEquals("sites", mc().getActiveLayerName());
        fill(s2, "Site Name: ", "P1");
        assertNotNull(find(s2, JLabel.class, l -> l.getText().equals("  Site name is correct!")));
        // A valid new name switches the map to mode 7. A name that repeats D1, even in lower case,
        // sends it back to mode 5.
        assertEquals(7, mc().getMapMode());
        fill(s2, "Site Name: ", "d1");
        assertNotNull(find(s2, JLabel.class, l -> l.getText().equals("  Site with the given name alredy exists!")));
        assertEquals(5, mc().getMapMode());
        fill(s2, "Site Name: ", "");
        assertNotNull(find(s2, JLabel.class, l -> l.getText().equals("  Site name is empty or incorrect!")));
        // With an empty name the click adds nothing, so the layer still has one feature.
        mapMouse(find(f, MapPane.class, null), 500085, 6000075, 500085, 6000075, 1);
        assertEquals(1, features("sites").size());
        // Escape is fired through the root pane's "esc" action, which closes the dialog, shows the
        // manager again and restores the active layer.
        onEdt(() -> s2.getRootPane().getActionMap().get("esc").actionPerformed(null));
        assertTrue(d.isVisible());
        assertEquals(before, mc().getActiveLayerName());
    }

    @Test
    public void segmentsJoinPickedSitesAndDeletingASiteTakesItsRoutes() throws Exception {
        layers();
        sites();
        click(button(d, "New Route Segment..."));
        // A Transfer -> Disposal segment needs a route already ending at the transfer site. None
        // exists yet, so after the From pane the request is refused.
        input("Transfer -> Disposal");
        click(button(waitDialog("From Site"), "OK"));
        assertEquals("No route leads to site \"T1\" yet!", answerOption("OK"));

        click(button(d, "New Route Segment..."));
        input("Dredge -> Transfer");
        JDialog p = waitDialog("From Site");
        // The From pane lists only dredge sites, with D1 first.
        assertEquals("D1", String.valueOf(labelled(p, "Available Dredge Sites: ", JComboBox.class).getSelectedItem()));
        String active = mc().getActiveLayerName();
        // Ticking the check box selects D1's feature sites.1 on the sites layer without changing
        // the active layer. The second click clears the selection again.
        click(find(p, JCheckBox.class, null));
        assertEquals("sites [sites.1] " + active, mc().getSelectionLayerId() + " " + mc().getSelectedFeatureIds() + " " + mc().getActiveLayerName());
        click(find(p, JCheckBox.class, null));
        click(button(p, "OK"));
        click(button(waitDialog("To Site"), "OK"));
        segment("Transfer -> Disposal", "T1", "P1");
        segment("Dredge -> Transfer", "D1", "T1");
        // D1 -> T1 exists already, so adding it again is refused.
        assertEquals("Route segment already exists or closes a loop!", answerOption("OK"));
        // The tree nests the chain D1 > T1 > P1 at depths 2, 3 and 4.
        assertEquals("2:D1 3:T1 4:P1", rows(tree()));
        String icons = "";
        for (int i = 0; i < 3; i++) {
            int row = i;
            // Each node's icon is read from the label the tree's renderer returns. In order, they
            // must name the dredge, transfer and disposal images.
            icons += onEdt(() -> ((JLabel) tree().getCellRenderer().getTreeCellRendererComponent(tree(),
                    tree().getPathForRow(row).getLastPathComponent(), false, true, false, row, false)).getIcon()) + " ";
        }
        assertTrue(icons, icons.matches(".*site_dredge.png .*site_transfer.png .*site_disposal.png "));
        // Route features run from the from-site's point to the to-site's point, in the order the
        // segments were added.
        assertEquals(Arrays.asList(route("D1", "T1"), route("T1", "P1")), features("routes", "from_site", "to_site"));

        click(button(d, "Delete Site..."));
        // With nothing selected in the list, Delete Site only warns.
        assertEquals("There is no selected site to delete!", answerOption("OK"));
        onEdt(() -> find(d, JList.class, null).setSelectedIndex(1));
        click(button(d, "Delete Site..."));
        // Deleting T1 also removes both routes that touch it, which leaves D1 alone in the tree.
        assertEquals("Do you really want to delete site \"T1\" and its routes?", answerOption("OK"));
        assertEquals("[D1, P1]", siteList());
        assertEquals(2, features("sites").size());
        assertEquals(0, features("routes").size());
        assertEquals("2:D1", rows(tree()));
    }

    /** Auto Routes... with the min depth and max distance; returns the pane then shown. */
    private JOptionPane autoRoutes(String min, String max) {
        click(button(d, "Auto Routes..."));
        JDialog a = waitDialog("Auto Routes");
        // The loaded depth grid is preselected as the map of depths.
        assertEquals("depth.asc", labelled(a, "*Map of Depths:", JComboBox.class).getSelectedItem());
        fill(a, "*Min Acceptable Depth (in map units):", min, "Max Acceptable Distance (km):", max);
        click(button(a, "OK"));
        return waitShowing(JOptionPane.class);
    }

    @Test
    public void autoRoutesGoRoundTooShallowCellsWithinTheMaxDistance() throws Exception {
        layers();
        site("D1", 0, 500015, 6000075);
        site("P1", 2, 500085, 6000075);
        // An empty min depth is refused. After the warning the Auto Routes dialog stays open and
        // is cancelled.
        assertEquals("Min acceptable depth is not specified!", autoRoutes("", "").getMessage());
        click(button(waitShowing(JOptionPane.class), "OK"));
        click(button(waitDialog("Auto Routes"), "Cancel"));
        // Column 5 can only be crossed in rows 8 and 9, below y 6000020. A path from D1 at y
        // 6000075 must go down there and back up, over 110 m, which exceeds 0.1 km, so nothing is
        // found.
        assertEquals("No routes found between dredge and disposal sites!", autoRoutes("5", "0.1").getMessage());
        click(button(waitShowing(JOptionPane.class), "OK"));

        JOptionPane q = autoRoutes("5", "0.5");
        assertNotNull(find(q, JLabel.class, l -> "Routes found: 1. Add them to the route layer?".equals(l.getText())));
        assertEquals("1:Routes 2:D1 3:P1", rows(find(q, JTree.class, null)));
        click(button(q, "OK"));
        assertEquals("2:D1 3:P1", rows(tree()));
        assertEquals(Arrays.asList(route("D1", "P1")), features("routes", "from_site", "to_site"));
        // The route's lowest y is 6000015, the centre of row 8: the highest row where column 5 is
        // deep enough to cross.
        assertEquals(6000015, geometries("routes").get(0).getEnvelopeInternal().getMinY(), 1e-6);
    }

    private List<Geometry> geometries(String lid) throws Exception {
        List<Geometry> out = new ArrayList<>();
        FeatureIterator<SimpleFeature> it = mc().getMapData().getMapLayerByID(lid).getFeatureSource().getFeatures().features();
        while (it.hasNext()) out.add((Geometry) it.next().getDefaultGeometry());
        it.close();
        return out;
    }

    /** Sites D1, T1, P1; segments D1 > T1 > P1 and the auto route D1 > P1; saved as dir/net.d2g. */
    private File saved() throws Exception {
        layers();
        sites();
        segment("Dredge -> Transfer", "D1", "T1");
        segment("Transfer -> Disposal", "T1", "P1");
        // An empty max distance is accepted and the single auto route D1 > P1 is added, so routes
        // holds three features.
        click(button(autoRoutes("5", ""), "OK"));
        File prj = new File(dir, "net.d2g");
        // Saving to dir/net.d2g also writes the model file net.d2g.d2l beside it, which the tests
        // then read.
        menuFile(f, "file05", prj);
        assertEquals("Project \"Project\" saved successfully!", answerOption("OK"));
        return prj;
    }

    /** File › Open Project... of the file, closing the open project. */
    private void open(File prj) {
        menu(f, "file02");
        answerOption("OK");
        chooseFile(prj);
    }

    /** A click on the layer's legend in the Layer Manager. */
    private void activate(String lid) {
        LegendPanel lp = onEdt(() -> find(f, LegendPanel.class, l -> l.equalLayerId(lid)));
        // A single click at (5, 5) inside the legend panel makes its layer active.
        onEdt(() -> lp.dispatchEvent(new MouseEvent(lp, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertEquals(lid, mc().getActiveLayerName());
    }

    private void showManager() {
        menu(f, "tools07");
        d = waitDialog("Network Diagram");
    }

    @Test
    public void diagramIsSavedBesideTheProjectAndRestoredOnOpen() throws Exception {
        File prj = saved();
        // The project file names both layers and the model file, the latter by a path relative to
        // the project.
        assertTrue(Files.readString(prj.toPath()).contains(
                "<NETDIACONF><SITES_LID>sites</SITES_LID><ROUTES_LID>routes</ROUTES_LID><LPS_PATH>net.d2g.d2l</LPS_PATH></NETDIACONF>"));
        String lps = Files.readString(new File(dir, "net.d2g.d2l").toPath());
        String links = "", expected = "";
        // Pairs each link's class with the text of its distance element. DOTALL lets a match span
        // line breaks.
        Matcher m = Pattern.compile("<link class=\"org.d2m2.data.(\\w+)\".*?<distance[^>]*>([^<]+)<", Pattern.DOTALL).matcher(lps);
        while (m.find()) links += m.group(1) + " " + String.format("%.4f ", Double.parseDouble(m.group(2)));
        List<Geometry> g = geometries("routes");
        // The second route, T1 > P1, starts at the transfer site and is written as a TransferLink.
        // The others are TransportationLink entries. Each distance is the route's length in km, to
        // four decimals.
        for (int i : new int[] {0, 1, 2}) expected += (i == 1 ? "TransferLink " : "TransportationLink ") + String.format("%.4f ", g.get(i).getLength() / 1000);
        assertEquals(expected, links);
        assertTrue(lps.contains("<site class=\"org.d2m2.data.DisposalSite\"") && lps.contains(">METER</mapUnit>"));

        open(prj);
        showManager();
        // On reopening, the manager rebuilds the sites, their types and the tree from the saved
        // model. The tree now has the direct D1 > P1 route as a second depth-3 row.
        assertEquals("[D1, T1, P1]", siteList());
        assertEquals("Disposal", mng().getSiteByName("P1").getSiteTypeAsStr());
        assertEquals("2:D1 3:T1 4:P1 3:P1", rows(tree()));
        assertEquals(3, features("sites").size());
    }

    @Test
    public void modelIsCheckedOnOpenAndSitesWithoutCoordinatesArePlacedOnTheMap() throws Exception {
        File prj = saved();
        File lps = new File(dir, "net.d2g.d2l");
        String xml = Files.readString(lps.toPath());
        // A truncated model makes opening fail, leaving no project open and only the bare title.
        Files.writeString(lps.toPath(), "<projectModel>");
        open(prj);
        assertEquals("Error opening project! Details: java.lang.IllegalArgumentException: Project model could not be loaded!",
                answerOption("OK"));
        assertNull(f.getActivePrj());
        assertEquals("D2M2J-GIS", f.getTitle());
        // A model in kilometres is refused because the map units are metres.
        Files.writeString(lps.toPath(), xml.replace(">METER<", ">KILOMETER<"));
        menuFile(f, "file02", prj);
        assertEquals("Error opening project! Details: java.lang.IllegalArgumentException: LPS model map units are not equal"
                + " to the GIS map units!", answerOption("OK"));

        // $1 keeps each longitude or latitude opening tag and 0.0 follows it. The sites lose their
        // location and are placed again on open, adding three new features to the three saved
        // ones.
        Files.writeString(lps.toPath(), xml.replaceAll("(<(longitude|latitude)[^>]*>)[^<]*", "$10.0"));
        menuFile(f, "file02", prj);
        showManager();
        assertEquals("2:D1 3:T1 4:P1 3:P1", rows(tree()));
        List<String> feats = features("sites", "site_name");
        assertEquals(6, feats.size());
        for (int i = 0; i < 3; i++) {
            String[] v = feats.get(i + 3).split(" ");
            assertEquals(v[0] + " " + at(v[0]) + ">" + at(v[0]), feats.get(i + 3));
            double[] c = mng().getSiteByName(v[0]).getSiteCoordsAsDouble();
            // Each new point lies inside the grid's extent, x 500000 to 500100 and y 6000000 to
            // 6000100.
            assertTrue(v[1], c[0] > 500000 && c[0] < 500100 && c[1] > 6000000 && c[1] < 6000100);
        }

        // Running layer06 on the active sites layer and confirming unsets the manager's site
        // layer. After saving and reopening, the manager has no sites and the map pane uses the
        // new project's controller.
        activate("sites");
        menu(f, "layer06");
        answerOption("OK");
        assertNull(mng().getSiteLayerID());
        menu(f, "file05");
        answerOption("OK");
        open(prj);
        showManager();
        assertEquals("[]", siteList());
        assertSame(mc(), find(f, MapPane.class, null).getMapController());
    }

    @Test
    public void diagramLayersAreEditedOnlyThroughTheManager() throws Exception {
        layers();
        site("D1", 0, 500015, 6000075);
        MapPane map = find(f, MapPane.class, null);
        for (String lid : new String[] {"routes", "sites"}) {
            activate(lid);
            // Adding features to either diagram layer through the edit menu is refused, leaving
            // the map in mode 5 with view01 selected.
            menu(f, "edit03");
            assertEquals("Operation disabled! Use network diagram manager to add features!", answerOption("OK"));
            assertEquals(5, mc().getMapMode());
            assertTrue(f.getMainMenu().getMenuItemByName("view01").isSelected());
        }
        menu(f, "edit05");
        assertEquals("Operation disabled! Use network diagram manager to manage features!", answerOption("OK"));
        assertEquals(5, mc().getMapMode());
        menu(f, "edit04");
        // A drag over D1 selects it, but deleting or managing it is still refused, so the site
        // survives.
        mapMouse(map, 500010, 6000070, 500020, 6000080, 1);
        menu(f, "edit09");
        assertEquals("Operation disabled! Use network diagram manager to delete features!", answerOption("OK"));
        menu(f, "edit06");
        menu(f, "edit08");
        assertEquals("Operation disabled! Use network diagram manager to manage features!", answerOption("OK"));
        assertEquals(1, features("sites").size());

        menu(f, "view07");
        // After the site is picked on the map and its attribute table opened, edit mode for the
        // sites layer is still refused and the toggle stays off.
        mapMouse(map, 500015, 6000075, 500015, 6000075, 1);
        menu(f, "view11");
        JDialog attrs = waitDialog("Map Layer Attributes");
        click(find(attrs, JToggleButton.class, b -> "Toggle Edit Mode On/Off".equals(b.getToolTipText())));
        assertEquals("Layer \"sites \" is not editable!", answerOption("OK"));
        assertFalse(find(attrs, JToggleButton.class, b -> "Toggle Edit Mode On/Off".equals(b.getToolTipText())).isSelected());
    }
}

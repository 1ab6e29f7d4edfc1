/*
 * Runs the Spatial Alternatives manager inside a full main frame with polys and points loaded, and
 * checks it against the project's SpatialAlts state. The helpers drive the GUI through GuiDriver:
 * activate clicks a layer's legend panel, newAlt answers the name prompt, select walks the
 * dialog's tree by name, and tree renders that tree as sorted text for comparison. The tests cover
 * mutual exclusion with the attributes dialog, unique names, adding and removing features selected
 * on the map, selecting a node's features on the map, and saving and reloading alternatives with
 * the project.
 */
package org.altevex.gis.ui;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapPane;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.altevex.gis.MainFrame;
import org.altevex.gis.SpatialAlts;
import org.altevex.gis.TestData;
import org.altevex.gis.ui.layer.leg.LegendPanel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The spatial alternatives jobs over polys.shp and points.shp, run from Tools › Spatial Alternatives... */
public class SpatialAltsJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File dir;
    private JDialog d;

    @Before
    public void setUp() throws Exception {
        // frame swaps user.home for a fresh folder, so each test starts from default settings;
        // tearDown restores it.
        f = TestData.frame();
        dir = tmp.newFolder("data");
        // Both layers are opened through the layer03 menu action, as a user would open them, which
        // gives the layer ids polys and points.
        menuFile(f, "layer03", TestData.polys(dir));
        menuFile(f, "layer03", TestData.points(dir));
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapController mc() {
        return f.getActivePrj().getMapController();
    }

    private SpatialAlts alts() {
        return f.getActivePrj().getSpatialAlts();
    }

    private void open() {
        menu(f, "tools06");
        d = waitDialog("Spatial Alternatives");
    }

    private void activate(String lid) {
        LegendPanel lp = onEdt(() -> find(f, LegendPanel.class, l -> l.equalLayerId(lid)));
        // A single click at (5, 5) on the legend panel is what makes its layer active.
        onEdt(() -> lp.dispatchEvent(new MouseEvent(lp, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertEquals(lid, mc().getActiveLayerName());
    }

    private void newAlt(String name) {
        click(button(d, "New Alternative..."));
        JOptionPane p = waitShowing(JOptionPane.class);
        type(find(p, JTextField.class, null), name);
        click(button(p, "OK"));
    }

    /** The tree as "alt(layer(fid fid) ...) ...", siblings sorted (fids come in no set order). */
    private String tree() {
        // The root has no text of its own. Its child list comes wrapped in outer parentheses,
        // which the regex strips, and an empty tree gives an empty string.
        return onEdt(() -> dump((TreeNode) find(d, JTree.class, null).getModel().getRoot()).replaceAll("^\\(|\\)$", ""));
    }

    private static String dump(TreeNode n) {
        TreeSet<String> s = new TreeSet<>();
        // Each child renders as its text followed by its own subtree. The TreeSet sorts siblings
        // and would merge two identical ones into one. Example: A1 holding polys with polys.3 and
        // polys.1 gives (A1(polys(polys.1 polys.3))).
        for (int i = 0; i < n.getChildCount(); i++) s.add(n.getChildAt(i) + dump(n.getChildAt(i)));
        return s.isEmpty() ? "" : "(" + String.join(" ", s) + ")";
    }

    /** Selects the tree node at that path of names (alternative, layer, fid). */
    private void select(String... names) {
        onEdt(() -> {
            JTree t = find(d, JTree.class, null);
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) t.getModel().getRoot();
            // A name with no matching child leaves n where it is, so the selection stops at the
            // deepest node that matched.
            for (String name : names) {
                for (int i = 0; i < n.getChildCount(); i++) {
                    if (name.equals(n.getChildAt(i).toString())) {
                        n = (DefaultMutableTreeNode) n.getChildAt(i);
                        break;
                    }
                }
            }
            t.setSelectionPath(new TreePath(n.getPath()));
        });
    }

    private String pressed(String button) {
        click(button(d, button));
        // Returns what answerOption reports for the pane the button opened, which the tests
        // compare with the expected message.
        return answerOption("OK");
    }

    @Test
    public void managerShowsTheProjectsAlternativesAndExcludesTheAttributeDialog() {
        alts().addAlternative("A1");
        alts().addFeatures("A1", "polys", new Vector<>(Arrays.asList("polys.1", "polys.3")));
        menu(f, "tools05");
        JDialog attrs = waitDialog("Map Layer Attributes");
        menu(f, "tools06");
        // While the attributes dialog is open, tools06 must not show the manager.
        assertFalse(onEdt(() -> Arrays.stream(f.getOwnedWindows()).anyMatch(w -> w instanceof SpatialAltsMng && w.isVisible())));
        onEdt(() -> attrs.setVisible(false));

        open();
        assertEquals("A1(polys(polys.1 polys.3))", tree());
        assertNotNull(find(d, JLabel.class, l -> "*Alternatives created here may be saved and restored with the project!".equals(l.getText())));
        menu(f, "tools05");
        // And the reverse: while the manager is open, tools05 leaves the attributes dialog hidden.
        assertFalse(attrs.isVisible());
        // Escape is bound to the esc action on the root pane; calling that action directly hides
        // the dialog.
        onEdt(() -> d.getRootPane().getActionMap().get("esc").actionPerformed(null));
        assertFalse(d.isVisible());
    }

    @Test
    public void alternativesAreMadeWithUniqueNamesAndDeleted() {
        open();
        newAlt("A1");
        newAlt("A2");
        newAlt("A1");
        // The third newAlt uses a name already taken and is refused, so the tree still holds only
        // A1 and A2.
        assertEquals("Could not create a new alternative! Probably its name is not unique!", answerOption("OK"));
        assertEquals("A1 A2", tree());
        assertEquals(Arrays.asList("A1", "A2"), alts().getAlternativeNames());
        // Delete Alternative stays disabled until a node is selected.
        assertFalse(button(d, "Delete Alternative").isEnabled());
        select("A1");
        click(button(d, "Delete Alternative"));
        assertEquals("A2", tree());
        assertEquals(Arrays.asList("A2"), alts().getAlternativeNames());
    }

    @Test
    public void featuresSelectedOnTheActiveLayerAreAddedAndRemoved() {
        activate("polys");
        open();
        newAlt("A1");
        select("A1");
        assertEquals("There are no selected features on the active layer!", pressed("Add Features"));
        menu(f, "view07");
        MapPane map = find(f, MapPane.class, null);
        // The box 500120..500180 x 6000020..6000080 reaches into polys.2 and polys.3 but not into
        // the square, which ends at 500100.
        mapMouse(map, 500120, 6000020, 500180, 6000080, 1);
        activate("points");
        // The selection belongs to polys, so with points active Add Features finds nothing, even
        // though P2 also lies inside the box.
        assertEquals("There are no selected features on the active layer!", pressed("Add Features"));
        activate("polys");
        click(button(d, "Add Features"));
        assertEquals("A1(polys(polys.2 polys.3))", tree());
        // A click at the square's centre replaces the selection with polys.1.
        mapMouse(map, 500050, 6000050, 500050, 6000050, 1);
        select("A1", "polys", "polys.2");
        // With a feature node selected, Add Features still adds into that node's alternative,
        // which gives all three.
        click(button(d, "Add Features"));
        assertEquals("A1(polys(polys.1 polys.2 polys.3))", tree());

        select("A1", "polys", "polys.3");
        click(button(d, "Delete Features"));
        assertEquals("A1(polys(polys.1 polys.2))", tree());
        assertEquals("[polys.1, polys.2]", new TreeSet<>(alts().getAlternativeLayerFids("A1", "polys")).toString());
        select("A1", "polys");
        // Deleting at a layer node removes the whole layer from the alternative.
        click(button(d, "Delete Features"));
        assertEquals("A1", tree());
        assertEquals(Arrays.asList(), alts().getAlternativeLids("A1"));
    }

    @Test
    public void selectOnMapSelectsTheNodesFeaturesOnTheirLayer() {
        alts().addAlternative("A1");
        alts().addFeatures("A1", "polys", new Vector<>(Arrays.asList("polys.2", "polys.3")));
        activate("points");
        open();
        select("A1");
        // An alternative node has no single layer, so Select On Map is disabled there.
        assertFalse(button(d, "Select On Map").isEnabled());
        select("A1", "polys");
        click(button(d, "Select On Map"));
        // The features are selected on their own layer, while the active layer stays points.
        assertEquals("polys [polys.2, polys.3] points", mc().getSelectionLayerId() + " " + new TreeSet<>(mc().getSelectedFeatureIds()) + " " + mc().getActiveLayerName());
        select("A1", "polys", "polys.3");
        click(button(d, "Select On Map"));
        assertEquals("polys [polys.3] points", mc().getSelectionLayerId() + " " + mc().getSelectedFeatureIds() + " " + mc().getActiveLayerName());
    }

    @Test
    public void alternativesAreSavedWithTheProjectAndLoseLayersDeletedOrEdited() throws Exception {
        alts().addAlternative("A1");
        alts().addFeatures("A1", "polys", new Vector<>(Arrays.asList("polys.2")));
        alts().addFeatures("A1", "points", new Vector<>(Arrays.asList("points.1")));
        File prj = new File(dir, "alts.d2g");
        menuFile(f, "file05", prj);
        // Saving shows a pane, which is answered with OK.
        answerOption("OK");
        assertTrue(Files.readString(prj.toPath()).contains("<SPALTS><SPALT><SPALTNAME>A1</SPALTNAME><SPALTLAYERS><SPALTLAYER>"
                + "<LID>polys</LID><FIDS>polys.2</FIDS><ATTRS>"));
        menu(f, "file02");
        // file02 first shows a pane, which is answered with OK, and then opens the chooser for the
        // saved project.
        answerOption("OK");
        chooseFile(prj);
        // The alternative's attribute values are read back with the project: polys.2 has NAME B.
        assertEquals("B", alts().getAltLayerAttrValues("A1", "polys", "NAME").get("polys.2"));
        open();
        assertEquals("A1(points(points.1) polys(polys.2))", tree());

        activate("polys");
        menu(f, "edit04");
        // After edit04, a click at the square's centre, and edit09 confirmed with OK, A1 loses the
        // whole polys layer, even though the click hit polys.1 rather than its member polys.2.
        mapMouse(find(f, MapPane.class, null), 500050, 6000050, 500050, 6000050, 1);
        menu(f, "edit09");
        answerOption("OK");
        assertEquals("A1(points(points.1))", tree());
        activate("points");
        menu(f, "layer06");
        // Deleting points after the confirmation leaves A1 with no layers, while the alternative
        // itself remains.
        assertEquals("Do you really want to delete map layer \"points\"?", answerOption("OK"));
        assertEquals("A1", tree());
        assertEquals(Arrays.asList(), alts().getAlternativeLids("A1"));
    }
}

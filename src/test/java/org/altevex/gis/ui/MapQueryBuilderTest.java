/*
 * Drives MapQueryBuilder over the parcels map by working its buttons and lists directly. It checks
 * that an expression built by clicks selects the right features, and that an empty or malformed
 * expression is reported. It also checks that the constructor refuses a missing map, a map without
 * an active layer, and a raster layer.
 */
package org.altevex.gis.ui;

import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dialog is never shown: its buttons and lists are worked directly. */
public class MapQueryBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept in a field so that close can dispose it even when an assertion fails partway through.
     */
    private MapQueryBuilder dlg;

    @After
    public void close() {
        if (dlg != null) dlg.dispose();
    }

    private void press(String text) {
        // Clicks every button whose text equals text exactly, so padded labels such as " = " must
        // be given with their spaces.
        for (JButton b : find(dlg.getContentPane(), JButton.class)) if (b.getText().equals(text)) b.doClick();
    }

    private static void doubleClick(JList list, int index) {
        Rectangle r = list.getCellBounds(index, index);
        // A synthetic MOUSE_CLICKED event with a click count of 2, placed one pixel inside the
        // cell, stands in for a double click without showing the list.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 2, false));
    }

    @Test
    public void expressionBuiltByClicksSelectsTheMatchingFeatures() throws Exception {
        MapController mc = map(parcels(tmp.getRoot()));
        dlg = new MapQueryBuilder(null, mc);
        List<JList> lists = find(dlg.getContentPane(), JList.class);
        // Index 1 of the attribute list is NAME (ID, NAME, AREA). Selecting it fills the value
        // list with its distinct values, A and B in sorted order, though the rows hold B, A, A.
        lists.get(0).setSelectedIndex(1);
        ListModel values = lists.get(1).getModel();
        assertEquals("2: A B", values.getSize() + ": " + values.getElementAt(0) + " " + values.getElementAt(1));

        doubleClick(lists.get(0), 1);
        press(" = ");
        doubleClick(lists.get(1), 0);
        // Each double click and button press appends a padded piece, which is why there are two
        // spaces between NAME and =.
        assertEquals(" NAME  = 'A'", find(dlg.getContentPane(), JTextArea.class).get(0).getText());
        // No pane means the query ran, and the selection is then the two features named A.
        assertNull(shown(() -> press("Execute")));
        assertEquals("[parcels.2, parcels.3]", String.valueOf(mc.getSelectedFeatureIds()));
    }

    @Test
    public void emptyOrIncorrectExpressionIsReported() throws Exception {
        dlg = new MapQueryBuilder(null, map(parcels(tmp.getRoot())));
        assertEquals("Query expression is not defined!", shown(() -> press("Execute")));
        find(dlg.getContentPane(), JTextArea.class).get(0).setText("AREA >>");
        assertEquals("Incorrect query expression!", shown(() -> press("Execute")));
    }

    private static String refused(MapController mc) {
        try {
            // The dialog is disposed at once, so one that was built successfully does not stay
            // open.
            new MapQueryBuilder(null, mc).dispose();
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void queryNeedsAnActiveVectorLayer() throws Exception {
        assertEquals("Map context is not initialized!", refused(null));
        assertEquals("Active layer is not found!", refused(new MapController()));
        assertEquals("Incorrect layer type! Only vector layer may be used for query building!",
                refused(map(asc(tmp.getRoot()))));
    }
}

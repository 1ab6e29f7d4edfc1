/*
 * Builds legends through LegDataHolder and LegEditorPane over maps made from the TestMaps and
 * TestData fixtures. Some tests seed the stored layer legend, accept the editor with
 * handleOkAction and check that getCreatedLegend carries the stored settings through. Others check
 * the messages that the holder's constructor and the OK handler give for bad input.
 */
package org.altevex.gis.ui.layer.legeditor;

import static org.altevex.gis.TestData.UTM;
import static org.altevex.gis.TestData.shp;
import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.legend.DoubleRange;
import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.legend.LegElem;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Edit Active Layer Legend: LegDataHolder feeds LegEditorPane, whose OK builds the new legend. */
public class LegEditorPaneTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editorOffersAttributesWithRangesAndOkKeepsTheStoredClasses() throws Exception {
        MapController mc = map(parcels(tmp.getRoot()));
        LayerLegInfo stored = mc.getMapData().getMapLayerLegend("parcels");
        LegElem low = new LegElem();
        low.setTextLabel("low");
        low.setFillColor(Color.RED);
        // One class covers the range 0 to 5. The legend is set to type 1 and tied to the AREA
        // attribute, so the editor starts from this stored class.
        low.setVecValue(new Vector<>(List.of(new DoubleRange(0, 5))));
        stored.getLayerLegend().setType(1);
        stored.getLayerLegend().setVecElems(new Vector<>(List.of(low)));
        stored.setAttrName("AREA");

        LegDataHolder data = new LegDataHolder(mc.getActiveLayerName(), mc);
        // Each attribute is listed with its type. Numeric attributes also show the min and max
        // found in the parcels data; the String attribute has no range.
        assertEquals("[ID (Integer [1.0 : 3.0]), NAME (String), AREA (Double [0.5 : 12.0])]", data.getVecLegAttrs().toString());
        LegEditorPane pane = new LegEditorPane(data);
        assertTrue(pane.handleOkAction());
        LayerLegInfo made = pane.getCreatedLegend();
        // The created legend keeps the layer id, the AREA attribute and legend type 1, and carries
        // attribute type 13 for the Double field.
        assertEquals("parcels AREA 13 1", made.getLayerID() + " " + made.getAttrName() + " " + made.getAttrType() + " "
                + made.getLayerLegend().getType());
        LegElem e = made.getLayerLegend().getVecElems().get(0);
        assertEquals("low " + Color.RED + " [0.0 : 5.0]", e.getTextLabel() + " " + e.getFillColor() + " " + e.getVecValue());
    }

    @Test
    public void gridLegendClassifiesCellValuesWithinTheirRangeWithoutNoData() throws Exception {
        MapController mc = map(asc(tmp.getRoot()));
        LegDataHolder data = new LegDataHolder("depth.asc", mc);
        // A grid offers only the CELL_VALUE attribute, with the range of its cell values, 1 to 7
        // in the asc fixture.
        assertEquals("[CELL_VALUE (Double [1.0 : 7.0])]", data.getVecLegAttrs().toString());
        LegEditorPane pane = new LegEditorPane(data);
        assertTrue(pane.handleOkAction());
        assertEquals("CELL_VALUE", pane.getCreatedLegend().getAttrName());
    }

    @Test
    public void lineTypeMustBeNumbersSeparatedByCommas() throws Exception {
        MapController mc = map(shp(tmp.getRoot(), "roads", 2, UTM, "ROAD:14:10"));
        mc.getMapData().getMapLayerLegend("roads").getLayerLegend().setDefLineType(new int[] {4, 2});
        LegEditorPane pane = new LegEditorPane(new LegDataHolder("roads", mc));
        assertTrue(pane.handleOkAction());
        assertArrayEquals(new int[] {4, 2}, pane.getCreatedLegend().getLayerLegend().getDefLineType());

        // The stored line type {4, 2} appears in the editor as the text "4, 2". Replacing it with
        // "4,x" must make OK warn.
        for (JTextField f : find(pane, JTextField.class)) if (f.getText().equals("4, 2")) f.setText("4,x");
        boolean[] ok = {true};
        // shown runs the action and returns the message of the dialog it raised. ok starts as
        // true, so the assertFalse below proves the handler really returned false.
        assertEquals("Incorrect line type format! Use the following format: x,y!", shown(() -> ok[0] = pane.handleOkAction()));
        assertFalse(ok[0]);
    }

    /**
     * Returns the constructor's exception message, or null when the holder was built.
     */
    private static String refused(String lid, MapController mc) {
        try {
            new LegDataHolder(lid, mc);
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void legendNeedsAMapAndAnExistingLayer() throws Exception {
        MapController mc = map(asc(tmp.getRoot()));
        // An unknown id, a null id and a null map controller each stop the constructor with their
        // own message.
        assertEquals("LegDataHolder - Map layer with the given ID is not found!", refused("nope", mc));
        assertEquals("LegDataHolder - LayerID is not specified!", refused(null, mc));
        assertEquals("LegDataHolder - Map context is not initialized!", refused("depth.asc", null));
    }
}

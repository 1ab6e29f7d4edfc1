/*
 * Exercises the selection-based editing of RangeTableModel. Rows are loaded from a vector of
 * RangeElemDC, a call to isCellEditable makes its row the selected one, and setSelRangeElem and
 * removeSelected then act on that row. setTransparency changes the alpha of every element's colour
 * in place.
 */
package org.altevex.gis.ui.layer.legeditor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RangeTableModelTest {

    private final RangeElemDC a = new RangeElemDC(new Color(10, 20, 30), "A", "0 : 1");
    private final RangeElemDC b = new RangeElemDC(Color.BLUE, "B", "1 : 2");

    private RangeTableModel model() {
        RangeTableModel m = new RangeTableModel();
        // The null in the middle is dropped on load, so b ends up at row 1.
        m.setRangeElems(new Vector<RangeElemDC>(Arrays.asList(a, null, b)));
        return m;
    }

    @Test
    public void loadSkipsNullsAndSelectsFirstRow() {
        RangeTableModel m = model();
        assertEquals(Arrays.asList(a, b), m.getRangeElems());
        assertEquals("0 : 1", m.getValueAt(0, 1));
        assertSame(a, m.getSelRangeElem());
        m.setRangeElems(null);
        assertNull(m.getRangeElems());
        assertNull(m.getSelRangeElem());
    }

    @Test
    public void editReplacesTheSelectedRow() {
        RangeTableModel m = model();
        // Asking whether a cell of row 1 is editable also selects row 1, which is the row the
        // following replace acts on.
        m.isCellEditable(1, 0);
        RangeElemDC c = new RangeElemDC(Color.GREEN, "C", "5 : 6");
        m.setSelRangeElem(c);
        assertEquals(Arrays.asList(a, c), m.getRangeElems());
        assertEquals("C", m.getValueAt(1, 2));
    }

    @Test
    public void removeSelectedRemovesOnceUntilNextSelection() {
        RangeTableModel m = model();
        m.isCellEditable(1, 2);
        assertSame(b, m.removeSelected());
        // Removal clears the selection, so a second call returns null until another row is
        // selected.
        assertNull(m.removeSelected());
        assertEquals(Arrays.asList(a), m.getRangeElems());
    }

    @Test
    public void transparencySetsAlphaOfEveryColour() {
        RangeTableModel m = model();
        // The elements' own colour objects are replaced, so a and b are checked directly. The RGB
        // part of a stays 10, 20, 30.
        m.setTransparency(128);
        assertEquals(new Color(10, 20, 30, 128), a.getFillColor());
        assertEquals(128, b.getFillColor().getAlpha());
        try {
            m.setTransparency(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

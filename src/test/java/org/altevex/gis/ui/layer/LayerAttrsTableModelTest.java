/*
 * Tests LayerAttrsTableModel on a small vector layer and a small grid layer. It checks that edits
 * are recorded by key in the column's type, that undo and redo walk the edit history, and that
 * read-only mode refuses changes. It also checks that the numeric arrays used for statistics leave
 * out nulls and the grid's header column.
 */
package org.altevex.gis.ui.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;

import org.junit.Test;

public class LayerAttrsTableModelTest {

    /**
     * Builds the map that initModel reads: one key "lid;Title;ltype;name;typeCode" per column,
     * whose value maps each fid to its value, filled from the pairs after the first two entries.
     * Example: {"POP", 11, "f1", 10} gives "lid;Title;3;POP;11" -> {f1=10}.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Object>> data(String ltype, Object[][] cols) {
        LinkedHashMap<String, LinkedHashMap<String, Object>> data = new LinkedHashMap<>();
        for (Object[] col : cols) {
            LinkedHashMap<String, Object> vals = new LinkedHashMap<>();
            for (int i = 2; i < col.length; i += 2) vals.put((String) col[i], col[i + 1]);
            data.put("lid;Title;" + ltype + ";" + col[0] + ";" + col[1], vals);
        }
        return data;
    }

    /** Vector layer: POP (Integer), NAME (String), AREA (Double); features f1, f2. */
    private static LayerAttrsTableModel vectorModel() {
        LayerAttrsTableModel m = new LayerAttrsTableModel();
        m.initModel(data("3", new Object[][] {
            { "POP", 11, "f1", 10, "f2", 20 },
            { "NAME", 14, "f1", "a", "f2", "b" },
            { "AREA", 13, "f1", 1.5, "f2", null } }));
        // Mode 2 makes the cells editable; readOnlyModeRefusesEdits switches to mode 1.
        m.setModelMode(2);
        return m;
    }

    /** Grid layer: columns 0 and 1, rows 0 and 1 (one no-data cell). */
    private static LayerAttrsTableModel gridModel() {
        LayerAttrsTableModel m = new LayerAttrsTableModel();
        // Layer type 5 with columns named "0" and "1" and rows keyed "0" and "1". The table shows
        // a header column first, so table column c is grid column c - 1.
        m.initModel(data("5", new Object[][] {
            { "0", 13, "0", 1.0, "1", 2.0 },
            { "1", 13, "0", null, "1", 4.0 } }));
        m.setModelMode(2);
        return m;
    }

    @Test
    public void editsAreReportedByFidAndAttributeInTheColumnType() {
        LayerAttrsTableModel m = vectorModel();
        // Row 1, column 0 is f2's POP, so "42" is stored as an Integer because the column is of
        // type 11.
        m.setValueAt("42", 1, 0);
        m.setValueAt("x", 0, 2); // not a Double: ignored
        // A null edit is kept as a real entry, which is why the size is 2 even though get returns
        // null.
        m.setValueAt(null, 0, 1);

        LinkedHashMap<String, Object> upd = m.getUpdatedCellValues();
        assertEquals(2, upd.size());
        assertEquals(Integer.valueOf(42), upd.get("f2;POP"));
        assertNull(upd.get("f1;NAME"));
        assertEquals(Integer.valueOf(42), m.getValueAt(1, 0));
        assertEquals(1.5, m.getValueAt(0, 2));
    }

    @Test
    public void undoAndRedoRestoreValuesAndANewEditDropsTheRedoTail() {
        LayerAttrsTableModel m = vectorModel();
        m.setValueAt("11", 0, 0);
        m.setValueAt("c", 1, 1);

        // undo returns the "row;col" of the cell it restored, newest first; once past the first
        // edit it returns null.
        assertEquals("1;1", m.undo());
        assertEquals("b", m.getValueAt(1, 1));
        assertEquals("0;0", m.undo());
        assertNull(m.undo());
        // With every edit undone there are no updated values, and the model reports null rather
        // than an empty map.
        assertNull(m.getUpdatedCellValues());

        assertEquals("0;0", m.redo());
        assertEquals(Integer.valueOf(11), m.getValueAt(0, 0));
        m.setValueAt("2.5", 0, 2);
        // A new edit after an undo drops the redo tail, so the remaining updates are f1;POP and
        // f1;AREA.
        assertNull(m.redo());
        assertEquals(2, m.getUpdatedCellValues().size());
    }

    @Test
    public void gridEditsAreKeyedByGridRowAndColumnWithoutTheHeader() {
        LayerAttrsTableModel m = gridModel();
        assertFalse(m.isCellEditable(0, 0));
        // Column 0 is the header and ignores edits. Table cell (1, 2) is grid row 1, column 1,
        // stored as a Double under the key "1;1".
        m.setValueAt("7", 0, 0);
        m.setValueAt("9", 1, 2);
        m.setValueAt(null, 0, 1);

        LinkedHashMap<String, Object> upd = m.getUpdatedCellValues();
        assertEquals(2, upd.size());
        assertEquals(Double.valueOf(9), upd.get("1;1"));
        assertNull(upd.get("0;0"));
        // The header cell shows the row key "0".
        assertEquals("0", m.getValueAt(0, 0));
    }

    @Test
    public void readOnlyModeRefusesEdits() {
        LayerAttrsTableModel m = vectorModel();
        m.setModelMode(1);
        // In mode 1, setValueAt is ignored and nothing is recorded.
        m.setValueAt("99", 0, 0);
        assertFalse(m.isCellEditable(0, 0));
        assertEquals(10, m.getValueAt(0, 0));
        assertNull(m.getUpdatedCellValues());
    }

    @Test
    public void statisticsArraysSkipNullsAndTheGridHeader() {
        // AREA drops f2's null, POP's Integers come back as Doubles, and NAME, being text, gives
        // null.
        assertArrayEquals(new Double[] { 1.5 }, vectorModel().getNumericColumnAsArray(2));
        assertArrayEquals(new Double[] { 10.0, 20.0 }, vectorModel().getNumericColumnAsArray(0));
        assertNull(vectorModel().getNumericColumnAsArray(1));
        // All cells of the data columns except the null one: 1.0, 2.0, 4.0.
        assertArrayEquals(new Double[] { 1.0, 2.0, 4.0 }, gridModel().getNumericTableAsArray());
    }
}

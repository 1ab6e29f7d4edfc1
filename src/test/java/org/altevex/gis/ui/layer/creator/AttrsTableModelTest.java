/*
 * Checks how AttrsTableModel turns rows of name, ListElem type and size into a map, kept in row
 * order, from name to {type id, size}. Rows it cannot use are dropped.
 */
package org.altevex.gis.ui.layer.creator;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.altevex.gis.ui.utils.ListElem;
import org.junit.Test;

public class AttrsTableModelTest {

    private static Vector<Object> row(Object... cells) {
        return new Vector<Object>(Arrays.asList(cells));
    }

    @Test
    public void rowsMapToTypeIdAndSizeInOrder() {
        AttrsTableModel m = new AttrsTableModel();
        m.addRow(row("name", new ListElem(14, -1, "String", null), 32));
        m.addRow(row("depth", new ListElem(13, -1, "Real Number", null), null));
        LinkedHashMap<String, int[]> map = m.getRowsAsMap();
        assertEquals(Arrays.asList("name", "depth"), new Vector<String>(map.keySet()));
        assertArrayEquals(new int[] { 14, 32 }, map.get("name"));
        // A null size cell becomes 0 in the map.
        assertArrayEquals(new int[] { 13, 0 }, map.get("depth"));
    }

    @Test
    public void malformedRowsAndBadIndexesAreIgnored() {
        AttrsTableModel m = new AttrsTableModel();
        // This row has only two cells, so like the null row below it is not added. With no rows,
        // the map is null and removing index 0 returns null.
        m.addRow(row("x", new ListElem(11, -1, "Integer", null)));
        m.addRow(null);
        assertEquals(0, m.getRowCount());
        assertNull(m.getRowsAsMap());
        assertNull(m.removeRow(0));
    }
}

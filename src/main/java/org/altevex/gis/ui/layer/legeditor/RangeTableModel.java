/*
 * Table model for legend ranges. Each row is a vector of {RangeElemDC, value string, label}. There
 * is no selection model; a current cell records the last cell JTable asked about through
 * isCellEditable. getSelRangeElem, setSelRangeElem and removeSelected all act on that current row.
 * setRangeElems resets it to (0, 0) and removeSelected resets it to (-1, -1).
 */
package org.altevex.gis.ui.layer.legeditor;

import java.awt.Color;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RangeTableModel extends AbstractTableModel {

    private final String[] COLUMNS_NAME = { "Color", "Value", "Label" };

    private Vector<Vector> rows = null;

    private int curRow = -1, curColumn = -1;


    public RangeTableModel() {
        rows = new Vector<Vector>();
    }


    /**
     * Remembers the asked-about cell as current and always refuses editing, so changes happen only
     * through the model's own methods.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        curRow = rowIndex;
        curColumn = columnIndex;

        return false;
    }


    @Override
    public String getColumnName(int columnIndex) {
        return COLUMNS_NAME[columnIndex];
    }


    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS_NAME.length;
    }


    /**
     * Returns null when there is no current row or it lies out of range; getValueAt bounds-checks
     * for it.
     */
    public RangeElemDC getSelRangeElem() {
        return curRow < 0 ? null : (RangeElemDC)getValueAt(curRow, 0);
    }


    /**
     * Overwrites the current row in place. setValueAt skips nulls, so a null value or label leaves
     * the old cell text. Needs a valid current row first.
     */
    public void setSelRangeElem(RangeElemDC range) {
        if (range != null) {
            setValueAt(range, curRow, 0);
            setValueAt(range.getValue(), curRow, 1);
            setValueAt(range.getLabel(), curRow, 2);

            fireTableDataChanged();
        }
    }


    public void addRangeElem(RangeElemDC range) {
        if (range != null) {
            Vector row = new Vector();
            row.add(range);
            row.add(range.getValue());
            row.add(range.getLabel());

            rows.add(row);

            fireTableDataChanged();
        }
    }


    /**
     * Needs both current coordinates set. After a removal nothing is current until JTable asks
     * about a cell again.
     */
    public RangeElemDC removeSelected() {
        if (curRow >= 0 && curColumn >= 0) {
            RangeElemDC range = (RangeElemDC)getValueAt(curRow, 0);
            if (range != null) {
                rows.remove(curRow);
                isCellEditable(-1, -1);
                fireTableDataChanged();
            }

            return range;
        }

        return null;
    }


    /**
     * Returns null, not an empty vector, when there are no rows.
     */
    public Vector<RangeElemDC> getRangeElems() {
        Vector<RangeElemDC> ranges = null;

        if (rows != null && !rows.isEmpty()) {
            ranges = new Vector<RangeElemDC>();

            for (Vector row : rows) {
                if (row == null) continue;
                ranges.add((RangeElemDC)row.get(0));
            }
        }

        return ranges;
    }


    /**
     * Drops null elements while copying, then makes row 0 current even when no rows remain.
     */
    public void setRangeElems(Vector<RangeElemDC> ranges) {
        rows = new Vector<Vector>();

        if (ranges != null && !ranges.isEmpty()) {
            Vector row = null;

            for (RangeElemDC r : ranges) {
                if (r != null) {
                    row = new Vector();
                    row.add(r);
                    row.add(r.getValue());
                    row.add(r.getLabel());

                    rows.add(row);
                }
            }
        }

        isCellEditable(0, 0);

        fireTableDataChanged();
    }



    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = null;

        if (rowIndex >= 0 && columnIndex >= 0 &&
            rowIndex < rows.size() && columnIndex < COLUMNS_NAME.length) {

            final Vector selRow = rows.get(rowIndex);
            if (selRow != null && !selRow.isEmpty()) {
                value = selRow.get(columnIndex);
            }
        }

        return value;
    }


    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (aValue != null) {
            Vector selRow = rows.get(rowIndex);
            selRow.set(columnIndex, aValue);
        }
    }


    /**
     * Replaces each element's fill color with the same RGB at the given alpha; for example 128
     * turns (255, 0, 0) into (255, 0, 0, 128). The elements are the objects stored in the rows, so
     * the change reaches everyone holding them. No table event fires. Values above 255 are
     * rejected by the Color constructor.
     */
    public void setTransparency(int transparency) {
        if (transparency < 0) {
            throw new IllegalArgumentException("Wrong transparency: " + transparency);
        }

        if (rows != null && !rows.isEmpty()) {
            for (Vector row : rows) {
                if (row == null || row.isEmpty()) continue;

                RangeElemDC elem = (RangeElemDC)row.get(0);

                Color newColor = new Color(elem.getFillColor().getRed(), elem.getFillColor().getGreen(),
                                           elem.getFillColor().getBlue(), transparency);

                elem.setFillColor(newColor);
            }
        }
    }



}

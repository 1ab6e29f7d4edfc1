/*
 * Turns a map of attribute columns into row arrays for a Swing table and records edits as an
 * undo/redo history. initModel splits each column key, gathers all feature ids in first-seen order
 * as row keys, and fills one Object[] per id. setValueAt converts text to the column's type code
 * and appends a CellEdit, and undo and redo write its old or new value back through put.
 * getUpdatedCellValues reads the applied part of the history back as keyed current values; type
 * codes 11 to 13 count as numeric, 15 as boolean and 16 as date.
 */
package org.altevex.gis.ui.layer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import org.altevex.gis.utils.Utils;

/**
 * Table model of LayerAttrsDlg. The input is the map controller's attribute table: one entry per
 * column keyed "lid;title;ltype;attrName;attrTypeCode", mapping feature ids (grid layers: grid
 * row indexes, with the grid column index as attrName) to values. Rows follow the ids in
 * insertion order. Grid layers (type 5) get column 0 as a row header holding the row index.
 * Edits are kept in an undo/redo history; getUpdatedCellValues reports them keyed "id;attrName",
 * i.e. "fid;attrName" for vector layers and "row;col" for grids.
 */
public class LayerAttrsTableModel extends AbstractTableModel {

    /**
     * Layer type code read from the third field of a column key.
     */
    private static final int GRID = 5;
    /**
     * Tried in order; the second pattern matches the text Date.toString produces, which is why
     * Locale.US is used to parse it.
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy" };

    private String layerId = null;
    private String layerTitle = null;
    private int layerType = 0;
    /**
     * Read-only by default; only mode 2 makes cells editable.
     */
    private int modelMode = 1;

    /**
     * rowKeys.get(i) is the id of rows.get(i), and colNames/colTypes index the same columns as
     * each row array.
     */
    private ArrayList<String> rowKeys = new ArrayList<String>();
    private ArrayList<String> colNames = new ArrayList<String>();
    private ArrayList<Integer> colTypes = new ArrayList<Integer>();
    private ArrayList<Object[]> rows = new ArrayList<Object[]>();

    // Edits before historyPos are applied; those after it can be redone.
    private ArrayList<CellEdit> history = new ArrayList<CellEdit>();
    /**
     * Count of applied edits, which is also the index of the next edit redo would apply.
     */
    private int historyPos = 0;

    /**
     * Stores both values so that undo and redo each only need to write one of them.
     */
    private static class CellEdit {
        final int row, col;
        final Object oldVal, newVal;

        CellEdit(int row, int col, Object oldVal, Object newVal) {
            this.row = row;
            this.col = col;
            this.oldVal = oldVal;
            this.newVal = newVal;
        }
    }

    /**
     * Replaces the table with the given attribute data (null or empty = no layer) and drops the
     * edit history.
     */
    public void initModel(LinkedHashMap<String, LinkedHashMap<String, Object>> data) {
        // Everything is reset first, so null or empty input leaves an empty table with type 0.
        layerId = null;
        layerTitle = null;
        layerType = 0;
        rowKeys.clear();
        colNames.clear();
        colTypes.clear();
        rows.clear();
        resetCellUpdatesHistory();

        if (data != null && !data.isEmpty()) {
            // Layer id, title and type come from the first key only; the other keys contribute
            // only their fields 3 and 4.
            String[] head = data.keySet().iterator().next().split(";");
            layerId = head[0];
            layerTitle = head[1];
            layerType = Integer.parseInt(head[2]);
            if (layerType == GRID) {
                colNames.add("Row");
                colTypes.add(14);
            }
            // The ids are the union over all columns. If column A has ids {1,2} and column B has
            // {2,3}, the rows are 1, 2 and 3, and row 3 holds null under A.
            LinkedHashSet<String> ids = new LinkedHashSet<String>();
            for (Map.Entry<String, LinkedHashMap<String, Object>> e : data.entrySet()) {
                String[] f = e.getKey().split(";");
                colNames.add(f[3]);
                colTypes.add(Integer.parseInt(f[4]));
                ids.addAll(e.getValue().keySet());
            }
            rowKeys.addAll(ids);
            for (String id : rowKeys) {
                Object[] row = new Object[colNames.size()];
                int c = 0;
                // The grid row header holds the id string itself.
                if (layerType == GRID) row[c++] = id;
                // Values are filled in data's iteration order, which is the same order in which
                // colNames was filled.
                for (LinkedHashMap<String, Object> column : data.values()) row[c++] = column.get(id);
                rows.add(row);
            }
        }
        // Structure changed rather than data changed, because the columns themselves may differ
        // from the previous layer.
        fireTableStructureChanged();
    }

    public String getLayerId() {
        return layerId;
    }

    public String getLayerTitle() {
        return layerTitle;
    }

    /**
     * @return 1, 2, 3 for vector layers, 5 for grids, 0 when nothing is loaded
     */
    public int getLayerType() {
        return layerType;
    }

    /**
     * @param mode 1 read-only, 2 edit
     */
    public void setModelMode(int mode) {
        modelMode = mode;
    }

    /**
     * Returns the current values of the edited cells keyed "id;attrName" in the order of first
     * edit, or null when no edit is applied.
     */
    public LinkedHashMap<String, Object> getUpdatedCellValues() {
        // Keyed by cell: a cell edited twice, say to 5 and then 7, gives one entry at its
        // first-edit position holding the current value 7.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < historyPos; i++) {
            CellEdit e = history.get(i);
            map.put(rowKeys.get(e.row) + ";" + colNames.get(e.col), rows.get(e.row)[e.col]);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Forgets all edits (the current values become the baseline).
     */
    public void resetCellUpdatesHistory() {
        history.clear();
        historyPos = 0;
    }

    /**
     * @return "row;col" of the restored cell, or null when there is nothing to undo
     */
    public String undo() {
        // Decrementing first selects the last applied edit.
        if (historyPos == 0) return null;
        CellEdit e = history.get(--historyPos);
        return put(e.row, e.col, e.oldVal);
    }

    /**
     * @return "row;col" of the changed cell, or null when there is nothing to redo
     */
    public String redo() {
        if (historyPos == history.size()) return null;
        CellEdit e = history.get(historyPos++);
        return put(e.row, e.col, e.newVal);
    }

    public String getColumnTypeAsStr(int col) {
        return Utils.getDataTypeAsStr(colTypes.get(col));
    }

    /**
     * @return the non-null values of a numeric column, or null for a non-numeric column
     */
    public Double[] getNumericColumnAsArray(int col) {
        if (!isNumeric(col)) return null;
        ArrayList<Double> vals = new ArrayList<Double>();
        addNumbers(vals, col);
        return vals.toArray(new Double[vals.size()]);
    }

    /**
     * @return the non-null values of all numeric data columns (the grid row header excluded)
     */
    public Double[] getNumericTableAsArray() {
        ArrayList<Double> vals = new ArrayList<Double>();
        for (int c = layerType == GRID ? 1 : 0; c < colNames.size(); c++) {
            if (isNumeric(c)) addNumbers(vals, c);
        }
        return vals.toArray(new Double[vals.size()]);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return colNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return colNames.get(col);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Number classes make the row sorter compare numbers rather than text.
        switch (colTypes.get(col)) {
        case 11: return Integer.class;
        case 12: return Long.class;
        case 13: return Double.class;
        default: return Object.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // The grid row header is never editable, in any mode.
        return modelMode == 2 && !(layerType == GRID && col == 0);
    }

    /**
     * Sets a cell in edit mode. null or blank text clears it; other values are converted from
     * their text to the column type, and a value that does not convert leaves the cell as it is.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (!isCellEditable(row, col)) return;
        Object newVal;
        try {
            // null clears the cell without conversion; blank text reaches convert and also becomes
            // null.
            newVal = value == null ? null : convert(value.toString(), colTypes.get(col));
        } catch (Exception ex) {
            // Text that does not convert is ignored without any message.
            return;
        }
        Object oldVal = rows.get(row)[col];
        // An unchanged value adds no undo step; " 5 " and "5" both give Integer 5 in column type
        // 11.
        if (Objects.equals(oldVal, newVal)) return;
        // A new edit discards the redo tail beyond historyPos.
        history.subList(historyPos, history.size()).clear();
        history.add(new CellEdit(row, col, oldVal, newVal));
        historyPos++;
        put(row, col, newVal);
    }

    /**
     * Returns "row;col" so undo and redo can report the cell they wrote.
     */
    private String put(int row, int col, Object val) {
        rows.get(row)[col] = val;
        fireTableCellUpdated(row, col);
        return row + ";" + col;
    }

    private boolean isNumeric(int col) {
        int type = colTypes.get(col);
        return type >= 11 && type <= 13;
    }

    private void addNumbers(ArrayList<Double> vals, int col) {
        for (Object[] row : rows) {
            if (row[col] instanceof Number) {
                double d = ((Number) row[col]).doubleValue();
                // NaN values are left out, along with nulls and non-numbers.
                if (!Double.isNaN(d)) vals.add(d);
            }
        }
    }

    private static Object convert(String s, int type) throws Exception {
        String t = s.trim();
        if (t.isEmpty()) return null;
        switch (type) {
        // "3.5" in an Integer column throws NumberFormatException, which setValueAt catches.
        case 11: return Integer.valueOf(t);
        case 12: return Long.valueOf(t);
        case 13: return Double.valueOf(t);
        case 15:
            // Only true or false in any case is accepted, because Boolean.valueOf would turn any
            // other text into false.
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return Boolean.valueOf(t);
            throw new IllegalArgumentException(s);
        case 16:
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient parsing rejects, for example, month 13 instead of rolling it into
                // the next year.
                fmt.setLenient(false);
                try {
                    return fmt.parse(t);
                } catch (java.text.ParseException ex) {
                    // try the next pattern
                }
            }
            throw new IllegalArgumentException(s);
        // Other types keep the untrimmed original text.
        default: return s;
        }
    }
}

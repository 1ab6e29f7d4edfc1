package org.altevex.gis.ui.layer.creator;

import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.altevex.gis.ui.utils.ListElem;

/**
 * A helper class that contains information about attributes of vector layers.
 * Note. valid row object:
 *
 *       Vector<Object> rowVec = new Vector<Object>();
 *
 *       rowVec.addElement( "a1" );
 *       rowVec.addElement( new ListElem( type,... ) );
 *       rowVec.addElement( new Integer( size ) );
 *
 */
public class AttrsTableModel extends AbstractTableModel {

    /**
     * The column order fixes the row layout: a String name, a ListElem type, then an Integer size.
     */
    private final String COLUMN_NAMES[] = { "Name", "Type", "Size" };

    private Vector<Vector<Object>> rows = new Vector<Vector<Object>>();


    /**
     * Constructor.
     */
    public AttrsTableModel() {

    }


    /**
     * Returns true if the cell at (rowIndex, columnIndex) is editable and return false otherwise.
     *
     * @param rowIndex      row.
     * @param columnIndex   column.
     * @return              true if the cell at (rowIndex, columnIndex) is editable and return false otherwise.
     */
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        // The table is read-only; rows change only through addRow and removeRow.
        return false;
    }


    /**
     * Returns the column title of the column at columnIndex.
     *
     * @param columnIndex   index of column.
     * @return              column title of the column at columnIndex.
     */
    public String getColumnName( int columnIndex ) {
        return COLUMN_NAMES[ columnIndex ];
    }


    /**
     * Returns the number of rows in this model.
     *
     * @return  number of rows in this model.
     */
    public int getRowCount() {
        return rows.size();
    }


    /**
     * Returns the number of columns in this model.
     *
     * @return  number of columns in this model.
     */
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }


    /**
     * Returns the value at (rowIndex, columnIndex).
     *
     * @param rowIndex      row.
     * @param columnIndex   column
     * @return              value at (rowIndex, columnIndex).
     */
    public Object getValueAt( int rowIndex, int columnIndex ) {

        Object value = null;

        if( rowIndex < 0 && columnIndex < 0 && rowIndex > rows.size() && columnIndex > COLUMN_NAMES.length )
            return value;

        Vector selRow = rows.get( rowIndex );

        if( selRow == null || selRow.isEmpty() )
            return value;

        value = selRow.get( columnIndex );

        return value;
    }


    /**
     * Adds a row to the end of the model.
     *
     * @param row           row.
     */
    public void addRow( Vector<Object> row ) {

        // Rows that are null or don't have exactly three cells are dropped silently. This keeps
        // the casts in getRowsAsMap valid.
        if( row == null || row.size() != COLUMN_NAMES.length )
            return;
        
        rows.addElement( row );

        fireTableDataChanged();
    }


    /**
     * Removes a row from the model.
     *
     * @param rowIndex      row to remove.
     * @return              removed row.
     */
    public Vector<Object> removeRow( int rowIndex ) {

        // An out-of-range index returns null without throwing and fires no event.
        if( rowIndex < 0 || rowIndex >= rows.size() )
            return null;

        Vector<Object> removedRow = rows.remove( rowIndex );

        fireTableDataChanged();

        return removedRow;
    }


    /**
     * Returns internal vector of rows as a linked hash map.
     *
     * @return   internal vector of rows as a linked hash map.
     */

    @SuppressWarnings("unchecked")

    public LinkedHashMap<String, int[]> getRowsAsMap() {

        // Returns null, not an empty map, when there are no rows.
        if( rows == null || rows.size() <= 0 )
            return null;

        LinkedHashMap<String, int[]> map = new LinkedHashMap<String, int[]>();

        for( int i = 0; i < this.getRowCount(); i++ ) {

            String name = (String)rows.get( i ).get( 0 );
            ListElem type = (ListElem)rows.get( i ).get( 1 );
            Integer sz = (Integer)rows.get( i ).get( 2 );

            // A null size counts as 0, so an Integer row without a size maps to {11, 0}.
            int size = ( sz == null ? 0 : sz.intValue() );

            // If two rows share a name, the later row's values replace the earlier ones but keep
            // the first row's position in the map.
            map.put( name, new int[]{ type.id, size } );
        }

        if( map.size() <= 0 )
            return null;
        
        return map;
    }
}

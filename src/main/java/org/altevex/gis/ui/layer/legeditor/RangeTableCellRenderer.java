/*
 * Table cell renderer for legend ranges. Column 0 shows a RangeElemDC as a 40x10 color swatch with
 * no text. Column 1 shows a string value wrapped as "[value)", so "0 : 10" appears as "[0 : 10)".
 * Every other cell keeps the default text.
 */
package org.altevex.gis.ui.layer.legeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RangeTableCellRenderer extends DefaultTableCellRenderer {


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
                                                   boolean hasFocus, int row, int column) {

        JLabel labelCell = (JLabel)super.getTableCellRendererComponent(table, value, isSelected,
                                                                       hasFocus, row, column);

        
        // set icon or text of JLabel for a cell
        if (value instanceof RangeElemDC && column == 0) {
            RangeElemDC range = (RangeElemDC)value;

            // Fills the fill color inside a one-pixel black frame on a transparent ARGB image, so
            // translucent fills stay visible as such.
            BufferedImage img = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gdc = img.createGraphics();
            gdc.setPaint(range.getFillColor());
            gdc.fillRect(2, 2, 37, 7);
            gdc.setColor(Color.BLACK);
            gdc.drawRect(1, 1, 38, 8);

            labelCell.setIcon(new ImageIcon(img.getScaledInstance(40, 10, Image.SCALE_DEFAULT)));
            labelCell.setText(null);
        }
        else if (value instanceof String && column == 1) {
            String v = (String)value;
            StringBuffer textBuf = new StringBuffer();
            textBuf.append('[').append(v).append(')');

            labelCell.setIcon(null);
            labelCell.setText(textBuf.toString());
        }
        else {
            // The default renderer hands back the same label for every cell, so an icon left from
            // a column-0 cell must be cleared here.
            labelCell.setIcon(null);
        }

        return labelCell;
    }


}

/*
 * Dialog panel for editing one legend entry: a color swatch, a label field, value fields, and a
 * line describing the attribute. In discrete mode there is one value field; otherwise there are
 * min and max fields with a caption between them. The fields start from the given element if there
 * is one. The dialog host calls handleOkAction to validate, then getRangeElems to build a new
 * element from the field contents. The passed element itself is not modified.
 */
package org.altevex.gis.ui.layer.legeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.altevex.gis.ui.utils.DlgContainerItem;

public class RangeElemEditor extends JPanel implements DlgContainerItem {

    private RangeElemDC rangeElem = null;

    private boolean isDiscreteLeg = false;

    private String attrDescr = "";

    
    /**
     * The one-argument setColor used on it makes the shown color opaque, so the returned element's
     * fill has alpha 255.
     */
    private ColorBox colorEdBox = new ColorBox(Color.WHITE);

    private JTextField txtLabelEd = new JTextField();

    private JTextField txtMinValue = new JTextField();

    private JTextField txtMaxValue = new JTextField();


    private Dimension d_120x21 = new Dimension(120, 21);


    public RangeElemEditor(RangeElemDC rangeElem, boolean isDiscreteLeg, String attrDescr) {
        this.rangeElem = rangeElem;
        this.isDiscreteLeg = isDiscreteLeg;
        this.attrDescr = attrDescr;

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(getColorEd());

        add(Box.createVerticalStrut(10));

        add(getLabelEd());

        add(Box.createVerticalStrut(10));

        add(getRangeEd());

        add(Box.createVerticalStrut(10));

        add(getMapAttrDescr());
    }


    private JPanel getColorEd() {
        JPanel colorEd = new JPanel();
        colorEd.setLayout(new BoxLayout(colorEd, BoxLayout.LINE_AXIS));

        JLabel label = new JLabel("Fill Color:");
        label.setPreferredSize(d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        
        colorEd.add(label);

        Dimension d_50x25 = new Dimension(50, 25);
        colorEdBox.setPreferredSize(d_50x25);
        colorEdBox.setMinimumSize(d_50x25);

        if (rangeElem != null) {
            colorEdBox.setColor(rangeElem.getFillColor());
        }

        colorEd.add(colorEdBox);

        colorEd.add(Box.createHorizontalGlue());

        return colorEd;
    }


    private JPanel getLabelEd() {
        JPanel labelEd = new JPanel(new BorderLayout());

        JLabel label = new JLabel("Label:");
        label.setPreferredSize(d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        
        labelEd.add(label, BorderLayout.WEST);

        txtLabelEd.setPreferredSize(new Dimension(150, 21));
        txtLabelEd.setFont(new Font("Arial", Font.PLAIN, 12));

        if (rangeElem != null) {
            txtLabelEd.setText(rangeElem.getLabel());
        }

        labelEd.add(txtLabelEd, BorderLayout.CENTER);

        return labelEd;
    }


    /**
     * Build order matters for the layout: discrete mode puts the caption before its single field,
     * while range mode puts the caption between min and max so it reads "min (min) value (max)
     * max".
     */
    private JPanel getRangeEd() {
        JPanel rangeEd = new JPanel();
        rangeEd.setLayout(new BoxLayout(rangeEd, BoxLayout.LINE_AXIS));

        Dimension d_85x21 = new Dimension(85, 21);

        String text = "";

        if (isDiscreteLeg) text += " Value: ";
        else text += " (min)  value  (max) ";
        
        JLabel label = new JLabel(text);
        label.setPreferredSize(d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        
        txtMinValue.setPreferredSize(d_85x21);
        txtMinValue.setMinimumSize(d_85x21);
        txtMinValue.setFont(new Font("Arial", Font.PLAIN, 12));
 
        if (isDiscreteLeg) {
            label.setHorizontalAlignment(SwingConstants.LEFT);
            rangeEd.add(label);
            
            if (rangeElem != null) {
                txtMinValue.setText(rangeElem.getValue());
            }
            rangeEd.add(txtMinValue);
        }
        else {
            rangeEd.add(txtMinValue);

            label.setHorizontalAlignment(SwingConstants.CENTER);
            rangeEd.add(label);

            txtMaxValue.setPreferredSize(d_85x21);
            txtMaxValue.setMinimumSize(d_85x21);

            txtMaxValue.setFont(new Font("Arial", Font.PLAIN, 12));

            rangeEd.add(txtMaxValue);


            // The parsed doubles are shown through string concatenation, so a stored "10 : 20"
            // appears as "10.0" and "20.0".
            if (rangeElem != null) {
                double[] range = rangeElem.getRangeValue();
                txtMinValue.setText(range[0] + "");
                txtMaxValue.setText(range[1] + "");
            }
        }

        rangeEd.add(Box.createHorizontalBox());

        return rangeEd;
    }


    private JPanel getMapAttrDescr() {
        JPanel mapAttrDescr = new JPanel(new BorderLayout());

        JLabel label = new JLabel(this.attrDescr);
        label.setPreferredSize(new Dimension(250, 21));

        label.setFont(new Font("Arial", Font.PLAIN, 11));

        mapAttrDescr.add(label);

        return mapAttrDescr;
    }

    public JPanel getContentPane() {
        return this;
    }


    /**
     * Only checks that the value fields are not blank, not that they are numeric. It strips ';'
     * and '?' from the label and writes the cleaned text back into the field, so getRangeElems
     * picks it up afterwards.
     */
    public boolean handleOkAction() {
        String v = txtMinValue.getText();

        if (v == null || v.trim().length() <= 0) {
            return false;
        }

        if (isDiscreteLeg == false) {
            v = txtMaxValue.getText();

            if (v == null || v.trim().length() <= 0) {
                return false;
            }
        }

        String lbl = txtLabelEd.getText();
        if (lbl != null) {
            lbl = lbl.replaceAll(";", "");
            lbl = lbl.replaceAll("[?]", "");

            txtLabelEd.setText(lbl);
        }

        return true;
    }
    

    /**
     * Cancel is never vetoed.
     */
    public boolean handleCancelAction() {
        return true;
    }


    /**
     * Always returns exactly one element. In range mode the value is written as "min : max", the
     * same format RangeElemDC.getRangeValue splits on ':'.
     */
    public Vector<RangeElemDC> getRangeElems() {
        Vector<RangeElemDC> vecElems = new Vector<RangeElemDC>();

        Color fcolor = colorEdBox.getColor();
        String label = txtLabelEd.getText();
        if (isDiscreteLeg == false) {
            String v = txtMinValue.getText().trim() + " : " + txtMaxValue.getText().trim();
            vecElems.addElement(new RangeElemDC(fcolor, label, v));
        }
        else {
            String v = txtMinValue.getText().trim();
            vecElems.addElement(new RangeElemDC(fcolor, label, v));
        }

        return vecElems;
    }


}

/*
 * Builds and validates the second raster wizard page: grid size, lower-left origin, cell size, a
 * fixed no-data value and, when the parent creator asks for one, a CRS. The CRS row is read-only
 * and shows a placeholder until the CrsBuilder dialog returns a WKT, and getCrs turns the
 * placeholder back into null. checkInput parses each required field with a sentinel fallback and
 * stops at the first bad value with a warning. The getters re-parse the text on every call with
 * their own fallbacks.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainerItem;

class PageContentR2 extends JPanel implements WzrdContainerItem {
    
    
    private NewRasterLayerCreator parent=null;
    
    private JTextField txtColNum=new JTextField();
    private JTextField txtRowNum=new JTextField();
    private JTextField txtX=new JTextField();
    private JTextField txtY=new JTextField();
    private JTextField txtCellSize=new JTextField();
    /**
     * Fixed at -9999 and made read-only below, so getNoDataValue returns -9999.
     */
    private JTextField txtEmptyValue=new JTextField("-9999");
    private JTextField txtCRS=new JTextField();    
    
    private int lblWidth=200;
    private int cmpWidth=100;
    private Font arial12p=new Font("Arial", Font.PLAIN, 12);
    
    /**
     * Placeholder shown instead of WKT; it is compared case-insensitively and mapped to null.
     */
    private final String defCrs="<default CRS>";
    

    public PageContentR2(NewRasterLayerCreator parent) {
        
        this.parent=parent;
        
        this.setLayout(new BorderLayout());
        // createPageContent reads parent.isNeedCrs(), so parent must be assigned first and must
        // not be null.
        this.add(createPageContent());
        
    }
    

    private JPanel createPageContent() {
        
        JPanel pane=new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        pane.add(createHeader());
        
        pane.add(Box.createVerticalStrut(20));
        pane.add(UiComponentBuilder.createTitledTextField("*Number of columns:", lblWidth, arial12p, txtColNum,
                cmpWidth, 0));
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("*Number of rows:", lblWidth, arial12p, txtRowNum,
                cmpWidth, 0));
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("*Western (left) x coordinate:", lblWidth, arial12p, txtX,
                cmpWidth, 0));

        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("*Southern (bottom) y coordinate:", lblWidth, arial12p, txtY,
                cmpWidth, 0));
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("*Cell size:", lblWidth, arial12p, txtCellSize,
                cmpWidth, 0));
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("Empty value:", lblWidth, arial12p, txtEmptyValue,
                cmpWidth, 0));
        txtEmptyValue.setEditable(false);
        
        pane.add(Box.createVerticalStrut(10));
        // Without a CRS requirement this row is not added and txtCRS keeps its empty text, so
        // getCrs returns an empty string rather than null.
        if (parent.isNeedCrs()) {
            
            pane.add(createCrsEditor());
            pane.add(Box.createVerticalStrut(10));
            
        }
        
        pane.add(Box.createVerticalGlue());
        
        return pane;
        
    }
    
    
    private JPanel createHeader() {
        
        JPanel pane=new JPanel(new GridLayout(2,1));
        Dimension d_150x21=new Dimension(150, 21);
        
            JLabel label1=new JLabel("Step 2 of 2");
            label1.setPreferredSize(d_150x21);
            label1.setFont(new Font("Arial", Font.BOLD, 12));
            pane.add(label1);

            JLabel label2=new JLabel("Specify parameters which are necessary for raster creation.");
            label2.setPreferredSize(d_150x21);
            label2.setFont(arial12p);        
            pane.add(label2);
            
        return pane;
        
    }
    
    
    private JPanel createCrsEditor() {
        
        JButton btn=new JButton();
        btn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                
                handleBuildCrsAction();
                
            }

        });
        txtCRS.setEditable(false);
        // Starting with the placeholder makes getCrs report null until a CRS is built.
        txtCRS.setText(defCrs);        
        
        return UiComponentBuilder.createTitledTxtFieldWithButton("Coordinate Reference System:", lblWidth, arial12p,
                txtCRS, 250, 1, btn);
        
    }
    
    
    private void handleBuildCrsAction() {
        
        String wkt=txtCRS.getText();
        // The builder receives null instead of the placeholder text.
        if (wkt.equalsIgnoreCase(defCrs)) wkt=null;
        
        CrsBuilder builder=new CrsBuilder(wkt);
        DlgContainer dlg=new DlgContainer("Coordinate Reference System", true, builder);
        UIUtils.dlgToScreenCenter(dlg);
        
        // The field changes only when execute returns true; a null or empty WKT from the builder
        // resets it to the placeholder.
        if (dlg.execute()) {
            
            wkt=builder.getCrsAsWkt();
            if (wkt!=null && wkt.length()>0) {
                
                txtCRS.setText(wkt);
                
            } else {
                
                txtCRS.setText(defCrs);
                
            }
            
        }
        
    }
    
    
    private boolean checkInput() {
        
        // Unparsable input becomes -1 and fails. Zero and negative counts fail too.
        int nc=UIUtils.strToInt(txtColNum.getText(), -1);
        if (nc<=0) {
            
            JOptionPane.showMessageDialog(this, "Number of columns is not set!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        int nr=UIUtils.strToInt(txtRowNum.getText(), -1);
        if (nr<=0) {
            
            JOptionPane.showMessageDialog(this, "Number of rows is not set!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        // Double.MAX_VALUE marks a parse failure, so a typed value equal to it is also refused;
        // any other number, including a negative one, passes.
        double xcoord=UIUtils.strToDouble(txtX.getText(), Double.MAX_VALUE);
        if (xcoord==Double.MAX_VALUE) {
            
            JOptionPane.showMessageDialog(this, "Western (left) x coordinate is not correct!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        double ycoord=UIUtils.strToDouble(txtY.getText(), Double.MAX_VALUE);
        if (ycoord==Double.MAX_VALUE) {
            
            JOptionPane.showMessageDialog(this, "Southern (bottom) y coordinate is not correct!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        // Fallback 0 makes unparsable text fail the same check as a zero or negative size; for
        // example, 0.5 passes, while -1 and abc fail.
        double cellsize=UIUtils.strToDouble(txtCellSize.getText(), 0);
        if (cellsize<=0) {
            
            JOptionPane.showMessageDialog(this, "Cell size is not correct!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        return true;
        
    }
    
    
    public int getColNumber() {
        
        // Gives 0 for unparsable text; after processNext has passed, the parsed count is positive.
        return UIUtils.strToInt(txtColNum.getText(), 0);
        
    }
    
    
    public int getRowNumber() {
        
        return UIUtils.strToInt(txtRowNum.getText(), 0);
        
    }
    
    
    public double get_X() {
        
        // Falls back to Double.MIN_VALUE, the smallest positive double, when the text does not
        // parse.
        return UIUtils.strToDouble(txtX.getText(), Double.MIN_VALUE);
        
    }

    
    public double get_Y() {
        
        return UIUtils.strToDouble(txtY.getText(), Double.MIN_VALUE);
        
    }
    
    
    public double getCellSize() {
        
        return UIUtils.strToDouble(txtCellSize.getText(), 0);
        
    }
    

    public double getNoDataValue() {
        
        return UIUtils.strToDouble(txtEmptyValue.getText(), -9999);
        
    }
    
    
    public String getCrs() {
        
        String wktCrs=txtCRS.getText();
        // The placeholder means no CRS was built.
        if (defCrs.equalsIgnoreCase(wktCrs)) return null;
        
        return wktCrs;        
        
    }
    
    
    @Override
    public JPanel getContentPane() {

        return this;
        
    }


    @Override
    public boolean processNext() {

        // checkInput shows its own warning before this returns false.
        if (!checkInput()) return false;
        
        return true;
        
    }


    @Override
    public boolean processBack() {
            
        // Going back needs no checks and always succeeds, and so does cancelling.
        return true;
        
    }

    
    @Override
    public boolean processCancel() {
        
        return true;
        
    }
    
    
}

/*
 * Builds and validates the first of two wizard pages for a new raster layer: a title, a format
 * picked from two grid types, a target file path and a load-after-creation flag. The path field is
 * read-only and is filled only through its button. That button's handler opens a file chooser for
 * the selected format, checks the chosen file name, replaces spaces with underscores and adds the
 * format's extension. processNext accepts the page only when checkInput finds all three required
 * values set. The getters then expose the field values to the parent creator.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.altevex.gis.ui.utils.LimitedTextField;
import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainerItem;
import org.altevex.gis.utils.Utils;

class PageContentR1 extends JPanel implements WzrdContainerItem {
    
    
    private NewRasterLayerCreator parent=null;
    
    private LimitedTextField txtLayerTitle=new LimitedTextField(16);
    /**
     * Holds ListElem entries whose id picks the file chooser in handleSetDsAction and is returned
     * by getLayerFormat.
     */
    private JComboBox cmbLayerFormat=new JComboBox();
    /**
     * Holds either a path that has passed the name check and space replacement, or nothing at all.
     */
    private JTextField txtLayerDs=new JTextField();
    private JCheckBox chkLoadToContext=new JCheckBox();
    
    /**
     * Shared width for the input component in each row.
     */
    private int cmpWidth=250;
    private Font arial12p=new Font("Arial", Font.PLAIN, 12);
    

    public PageContentR1(NewRasterLayerCreator parent) {
        
        this.parent=parent;
        
        this.setLayout(new BorderLayout());
        // The content sits at NORTH so it keeps its preferred height instead of stretching with
        // the panel.
        this.add(createPageContent(), BorderLayout.NORTH);
        
    }
    

    private JPanel createPageContent() {
        
        JPanel pane=new JPanel();
        // Rows stack top to bottom with fixed gaps, and the trailing glue takes any extra height.
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        pane.add(createHeader());
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(UiComponentBuilder.createTitledTextField("*Layer Title:", 150, arial12p, txtLayerTitle, cmpWidth,
                1));
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(createLayerFormatSelector());
        
        pane.add(Box.createVerticalStrut(10));
        pane.add(createLayerDsSelector());
        
        pane.add(Box.createVerticalStrut(15));
        pane.add(createLoadToContextPane());
        
        pane.add(Box.createVerticalGlue());
        
        return pane;
        
    }
    
    
    private JPanel createHeader() {
        
        // Two equal rows: the step label and the instruction.
        JPanel pane=new JPanel(new GridLayout(2,1));
        Dimension d_150x21=new Dimension(150, 21);
        
            JLabel label1=new JLabel("Step 1 of 2");
            label1.setPreferredSize(d_150x21);
            label1.setFont(new Font("Arial", Font.BOLD, 12));
            pane.add(label1);

            JLabel label2=new JLabel("Specify title, data format and data target for the new layer.");
            label2.setPreferredSize(d_150x21);
            label2.setFont(arial12p);        
            pane.add(label2);
            
        return pane;
        
    }
    
    
    private JPanel createLayerFormatSelector() {
        
        Vector<ListElem> vec=new Vector<ListElem>();
        // Ids 1 and 2 must match the cases in handleSetDsAction. DefaultComboBoxModel selects its
        // first element, so ESRI GRID is the starting format.
        vec.addElement(new ListElem(1, -1, "ESRI GRID", null));
        vec.addElement(new ListElem(2, -1, "Grass Grid", null));
        
        DefaultComboBoxModel model=new DefaultComboBoxModel(vec);
        cmbLayerFormat.setModel(model);
        
        return UiComponentBuilder.createTitledComboBox("*Layer Data Format:", 150, arial12p, cmbLayerFormat,
                cmpWidth, 1);
        
    }
    
    
    private JPanel createLayerDsSelector() {
        
        JButton btn=new JButton();
        btn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                
                handleSetDsAction();
                
            }

        });
        // Users cannot type a path; only handleSetDsAction fills this field.
        txtLayerDs.setEditable(false);
        
        return UiComponentBuilder.createTitledTxtFieldWithButton("*Layer Data Target:",
                150, arial12p, txtLayerDs, cmpWidth, 1, btn);
        
    }
    
    
    private void handleSetDsAction() {
        
        // Null when the combo is empty, and then the button does nothing.
        ListElem selElem=(ListElem)cmbLayerFormat.getSelectedItem();
        if (selElem==null) return;
        
        switch (selElem.id) {
            
            // ESRI grid
            case 1:
                
                String path=getPathToEsriGrid();
                // A null path means no file was chosen or the name was rejected, so the previous
                // target is kept.
                if (path!=null) {
                    
                    txtLayerDs.setText(path);
                    
                }
                
                break;
                
            // Grass grid
            case 2:
                
                String grassPath=getPathToGrassGrid();
                if (grassPath!=null) {
                    
                    txtLayerDs.setText(grassPath);
                    
                }
                
                break;
                
            default:
                
                // Reached for any id other than 1 or 2.
                JOptionPane.showMessageDialog(
                        this,
                        "Selected map layer data source type is not supported!", "Warning", JOptionPane.WARNING_MESSAGE);
                
        }
        
    }
    
    
    private String getPathToEsriGrid() {
        
        try {
            
            // The chooser offers only .asc files.
            String[] ext={"asc"};
            FileFilter ff=UIUtils.getFilterFor(ext, "ASCII Arc Grid (*.asc)");
            Vector<FileFilter> vecff=new Vector<FileFilter>();
            vecff.addElement(ff);
            File file=UIUtils.getPathTo(this, "New Esri Grid...", 2, vecff);
            // Null when no file was chosen.
            if (file==null) return null;            
            
            // Get the name and check it
            int indx=file.getCanonicalPath().lastIndexOf(File.separator);
            // The name is everything after the last separator of the canonical path; for example,
            // /data/my grid gives my grid.
            String name=file.getCanonicalPath().substring(indx+1);
            // A rejected name shows a warning and then throws, and the catch below turns that into
            // a null return.
            if (!Utils.isValidName(name, false, true, false, true, true, true)) {
                
                JOptionPane.showMessageDialog(this,
                        "File name is not correct! The following symbols are not allowed: ~ @ # $ % ^ & * ( ) - + = / \\ | > < , !",
                        "Warning", JOptionPane.WARNING_MESSAGE);
                throw new Exception("File name is not valid!");
                
            }
            
            // Get the name without spaces
            name=name.replaceAll(" ", "_");
            // Example: /data/my grid becomes /data/my_grid, which is then handed on with the asc
            // extension.
            String path=file.getCanonicalPath().substring(0,indx+1)+name;
            
            return Utils.addExtensionToFileName(path, "asc");
            
        } catch (Exception ex) {
            
            // Every failure, including I/O errors from getCanonicalPath, is logged and gives null.
            System.err.println("NewRasterLayerCreator.getPathToEsriGrid - "+ex.toString());
            
        }
        
        return null;
        
    }
    

    private String getPathToGrassGrid() {
        
        // Same steps as getPathToEsriGrid, but with the .grass filter and extension.
        try {
            
            String[] ext={"grass"};
            FileFilter ff=UIUtils.getFilterFor(ext, "ASCII Grass Grid (*.grass)");
            Vector<FileFilter> vecff=new Vector<FileFilter>();
            vecff.addElement(ff);
            File file=UIUtils.getPathTo(this, "New Grass Grid...", 2, vecff);
            if (file==null) return null;            
            
            // Get the name and check it
            int indx=file.getCanonicalPath().lastIndexOf(File.separator);
            String name=file.getCanonicalPath().substring(indx+1);
            if (!Utils.isValidName(name, false, true, false, true, true, true)) {
                
                JOptionPane.showMessageDialog(this,
                        "File name is not correct! The following symbols are not allowed: ~ @ # $ % ^ & * ( ) - + = / \\ | > < , !",
                        "Warning", JOptionPane.WARNING_MESSAGE);
                throw new Exception("File name is not valid!");
                
            }
            
            // Get the name without spaces
            name=name.replaceAll(" ", "_");
            String path=file.getCanonicalPath().substring(0,indx+1)+name;
            
            return Utils.addExtensionToFileName(path, "grass");
            
        } catch (Exception ex) {
            
            System.err.println("NewRasterLayerCreator.getPathToGrassGrid - "+ex.toString());
            
        }
        
        return null;
        
    }
    
    
    private JPanel createLoadToContextPane() {
        
        JPanel pane=new JPanel(new BorderLayout());
        
            chkLoadToContext.setFont(arial12p);
            chkLoadToContext.setPreferredSize(new Dimension(150, 21));
            chkLoadToContext.setText("Load layer to map context after creation");
            // Checked by default, so isLoadToContext is true unless the user clears it.
            chkLoadToContext.setSelected(true);

            pane.add(chkLoadToContext, BorderLayout.CENTER);
        
            
        return pane;
        
    }
    
    
    private boolean checkInput() {
        
        String str=txtLayerTitle.getText();
        // A title of only spaces counts as unset.
        if (str==null || str.trim().length()<=0) {
            
            JOptionPane.showMessageDialog(this, "Layer title is not set!", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        int index=cmbLayerFormat.getSelectedIndex();
        // -1 means no format is selected.
        if (index<0) {
            
            JOptionPane.showMessageDialog(this, "Map layer data format is not set!", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        str=txtLayerDs.getText();
        // Stays empty until the chooser has returned an accepted path.
        if (str==null || str.trim().length()<=0) {
            
            JOptionPane.showMessageDialog(this, "Map layer data source is not set!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
            
        }
        
        return true;
        
    }
    
    
    public String getLayerTitle() {
        
        return txtLayerTitle.getText();
        
    }
    
    
    public int getLayerFormat() {
        
        ListElem elem=(ListElem)cmbLayerFormat.getSelectedItem();
        // Falls back to 1, the ESRI GRID id, when nothing is selected.
        if (elem==null) return 1;
        return elem.id;
        
    }

    
    public String getFileName() {
        
        return txtLayerDs.getText();
        
    }

    
    public boolean isLoadToContext() {
        
        return chkLoadToContext.isSelected();
        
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

/*
 * Builds a modal, fixed-size dialog with a logo on the left and, on the right, a bold title above
 * a column of label/value rows. The constructor binds Escape to an action that disposes the
 * dialog, calls guiInit to assemble the content pane, and only then fixes the size. guiInit calls
 * createInfoRow for each two-column row, and every row reuses the fonts and preferred size held in
 * the fields.
 */
package org.altevex.gis.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.altevex.gis.ui.utils.UIUtils;

public class AboutBox extends JDialog {
/**
 * One shared Dimension instance serves as the preferred size for both labels of every info row.
 */
private Dimension d_100x21 = new Dimension(100, 21);
/**
 * Plain font for the value labels; the bold variant below is for the name labels.
 */
private Font arial12p = new Font("Arial", Font.PLAIN, 12);
private Font arial12b = new Font("Arial", Font.BOLD, 12);
	public AboutBox() {
		// A null owner Frame creates an unowned dialog, and true makes it modal, so
		// setVisible(true) blocks the caller until the dialog closes.
		super((Frame)null, "About", true);
   
    // WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever component inside the dialog holds focus.
    InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);   
    inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");   
    // The key "esc" must match the input map entry above. Instance field initializers run after
    // super() and before this body, so actionESC is already non-null here.
    getRootPane().getActionMap().put("esc", actionESC);    
    guiInit();    
    
    setResizable(false);
    
    // The size is set in pixels rather than packed, so any added rows must still fit within 458 by
    // 193 or they will be clipped.
    setSize(458, 193);    
	}
	
  // closes the dialog on Escape
  Action actionESC = new AbstractAction() {
    // dispose closes the dialog and releases its native resources, which also ends the modal block
    // in the caller.
    public void actionPerformed(ActionEvent evt) {
        dispose();
    }
};	

 private void guiInit() {
	  JPanel contentPane = new JPanel(new BorderLayout());
	  contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	  
	  ImageIcon imgLogo = UIUtils.createImageIcon("/org/altevex/gis/ui/img/D2M2_Logo.png");
	  JLabel lblLogo = new JLabel(imgLogo);
	  lblLogo.setVerticalAlignment(SwingConstants.CENTER);
	  lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
	  contentPane.add(lblLogo, BorderLayout.WEST);
	  
	  JPanel labelsWrapper = new JPanel();
	  // PAGE_AXIS stacks the children top to bottom, and BoxLayout honours each child's maximum
	  // size.
	  labelsWrapper.setLayout(new BoxLayout(labelsWrapper, BoxLayout.PAGE_AXIS));
	  labelsWrapper.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
	  
	  	//label "D2M2-J: GIS Subsystem" 
	  JPanel titleWrapper = new JPanel(new BorderLayout());
	  JLabel lblAppTitle = new JLabel("D2M2-J: GIS Subsystem");
	  lblAppTitle.setFont(new Font("Arial", Font.BOLD, 14));
	  lblAppTitle.setHorizontalAlignment(SwingConstants.LEFT);
	  titleWrapper.add(lblAppTitle, BorderLayout.CENTER);
	  // Capping the title panel at 320 by 21 stops BoxLayout from stretching it to fill the
	  // column.
	  titleWrapper.setMaximumSize(new Dimension(320, 21));
	  labelsWrapper.add(titleWrapper);
	  labelsWrapper.add(Box.createVerticalStrut(10));
	  
	  	//info
	  labelsWrapper.add(createInfoRow(" Product Version:", "1.0.1"));
	  labelsWrapper.add(Box.createVerticalStrut(5));
	  
	  labelsWrapper.add(createInfoRow(" Vendor:", "vendor name"));
	  labelsWrapper.add(Box.createVerticalStrut(5));
	  
	  labelsWrapper.add(createInfoRow(" Homepage:", "url is here"));
	  // The glue takes up any leftover height, which keeps the rows packed toward the top.
	  labelsWrapper.add(Box.createVerticalGlue());
	  
	  contentPane.add(labelsWrapper, BorderLayout.CENTER);
	  
	  setContentPane(contentPane);
  }

 /**
  * GridLayout(1, 2) splits the row into two equal cells: the bold name is left-aligned and the
  * plain value is centred. Both preferred sizes are 100 by 21, so the row prefers 200 by 21.
  */
 private JPanel createInfoRow(String paramName, String paramValue) {
	JPanel pane = new JPanel(new GridLayout(1, 2));
	 
	JLabel lbl1 = new JLabel(paramName);
	lbl1.setFont(arial12b);
	lbl1.setPreferredSize(d_100x21);
	lbl1.setHorizontalAlignment(SwingConstants.LEFT);
	pane.add(lbl1);
	 
	JLabel lbl2 = new JLabel(paramValue);
	lbl2.setFont(arial12p);
	lbl2.setPreferredSize(d_100x21);
	lbl2.setHorizontalAlignment(SwingConstants.CENTER);
	pane.add(lbl2);
	 
	return pane;
}
}

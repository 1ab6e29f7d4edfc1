/*
 * Builds a modal, non-resizable dialog with a logo above a three-tab pane of read-only HTML text:
 * a description, a library list and version notes. The HTML comes from the three string fields.
 * The constructor binds Escape to disposal, assembles the content in guiInit, and then packs, so
 * the window size follows the preferred sizes of the logo and the tabs. Each tab follows the same
 * pattern: a text pane switched to HTML, wrapped in a fixed-height scroll pane, inside a
 * BorderLayout panel.
 */
package org.altevex.gis.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultStyledDocument;

import org.altevex.gis.ui.utils.UIUtils;

public class AboutBox2 extends JDialog {
	/**
	 * Each HTML string carries its own style block, which zeroes the list top and bottom margins
	 * and sets a left margin of 12, plus a font tag. Swing's HTML rendering supports only a subset
	 * of CSS, so richer styling may be ignored.
	 */
	private String strAbout = "<html>" +
   "  <style type='text/css'>UL {margin-top: 0; margin-bottom: 0; margin-left: 12; }</style>" +
   "<font face='tahoma' size = 3>" +
 "The management and disposal of dredged materials is a complex problem with many options " + 
  "and constraints to consider. This process is further complicated by project goals of minimizing " +
  		"costs and environmental impacts while maximizing material throughput and beneficial use that often " +
  		"lead to conflicting conclusions.The D2M2 software model is a management tool that brings " +
  		"transparency, flexibility, and mathematical rigor to an otherwise uncertain and subjective process." +
  		" The redesigned D2M2 software will effectively analyze thousands of combinations of dredging and " +
  		"disposal sites and recommend allocating specific volumes of dredged material between sites to " +
  		"optimize management value under multiple considerations, taking into account sediment type, dredging " +
  		"equipment, transportation paths, storage needs, and material use, among other factors." +
  "</font></html>";
	/**
	 * The library names are rendered as a bulleted list below a one-line lead-in.
	 */
	private String strLibraries = "<html>" +
    "  <style type='text/css'>UL {margin-top: 0; margin-bottom: 0; margin-left: 12; }</style>" +
    "<font face='tahoma' size = 3>" + 
    "D2M2 GIS Module uses the following libraries:<br>" +
    "<ul><li>Better Swing Application Framework</li>" +
    "<li>DockingFrames</li>" +
    "<li>GeoTools</li></ul>" + 
    "</html>"; 
	/**
	 * The version notes are a bold heading line followed by a bulleted list of changes; embedded
	 * quotes are escaped with backslashes.
	 */
	private String strChanges = "<html>" + 
	  "<style type='text/css'>UL {margin-top: 0; margin-bottom: 0; margin-left: 12; }</style>" +  
	  "<font face='tahoma' size = 3>" +
		"<b>Version: 4.01 (D2M2-J Platform-independent Java version with integrated GIS and Decision Support)</b><br/>" +
		"<ul>" +
		"<li>Route distance export from GIS to LPS module is implemented</li>" +
		"<li>Algorithm of searching the minimal possible pathways on the map of depths was improved</li>" +
		"<li>GIS module allows to update data in the \"Selected Feature Attributes\" dialog if features are selected by the Map Query option</li>" +
		"<li>GIS projects can be moved beween different computers (absolute paths were replaced by relative ones)</li>" +
		"<li>Problems with blanks and special symbols in the names were fixed</li>" +
		"<li>Names uniqueness check is implemented for sites</li>" +
		"<li>Delete selected site function has been implemented</li>" +
		"<li>A lot of minor improvements (updated labels, site type choice remembering, features highlighting," +
		    " delete confirmation, hourglass cursor)</li>" +
		"</ul></font></html>";

	
	public AboutBox2() {
		// A null owner gives an unowned dialog, and true makes it modal.
		super((Frame)null, "About", true);
   
    InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);   
    inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");   
    // "esc" must match the input map key; actionESC is a field and is initialised before this body
    // runs.
    getRootPane().getActionMap().put("esc", actionESC);    
    guiInit();    
    
    setResizable(false);
    
    // pack must follow guiInit because it computes the size from the finished content.
    pack();
	}
	
  // closes the dialog on Escape
  Action actionESC = new AbstractAction() {
    public void actionPerformed(ActionEvent evt) {
        dispose();
    }
};	

 private void guiInit() {
	  JPanel contentPane = new JPanel(new BorderLayout());
	  contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	  
	  ImageIcon imgLogo = 
	     UIUtils.createImageIcon("/org/altevex/gis/ui/img/D2M2_GIS.png");
	  JLabel lblLogo = new JLabel(imgLogo);
	  lblLogo.setVerticalAlignment(SwingConstants.CENTER);
	  lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
	  // The logo sits in CENTER and takes any extra space, while the tabs in SOUTH keep their
	  // preferred height.
	  contentPane.add(lblLogo, BorderLayout.CENTER);

	  // The first tab added, About, is selected when the dialog opens.
	  JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
	  
	  JPanel aboutPane = new JPanel(new BorderLayout());
		  // The DefaultStyledDocument passed here is replaced: setContentType installs an HTML
		  // editor kit together with a new document of its own. For that reason setContentType
		  // must come before setText, otherwise the markup appears as literal text.
		  JTextPane aboutText = new JTextPane(new DefaultStyledDocument());
			  // A non-editable text pane still lets the user select and copy the text.
			  aboutText.setEditable(false);
			  aboutText.setContentType("text/html");
			  aboutText.setText(strAbout);
		  JScrollPane scroll1 = new JScrollPane(aboutText);
		  // Height 85 limits the visible text, and longer content scrolls. The tab pane in SOUTH
		  // is stretched to the content width, so the width of 100 rarely decides the layout.
		  scroll1.setPreferredSize(new Dimension(100, 85));
	  aboutPane.add(scroll1, BorderLayout.CENTER);
	  tpane.addTab("About", aboutPane);
	  
	  JPanel libPane = new JPanel(new BorderLayout());
		  JTextPane libText = new JTextPane(new DefaultStyledDocument());
			  libText.setEditable(false);
			  libText.setContentType("text/html");
			  libText.setText(strLibraries);
		  JScrollPane scroll2 = new JScrollPane(libText);
		  scroll2.setPreferredSize(new Dimension(100, 85));
		  libPane.add(scroll2, BorderLayout.CENTER);
	  // The Libraries tab repeats the About tab's structure, with its own scroll pane and panel.
	  tpane.addTab("Libraries", libPane);
	  
	  JPanel changesPane = new JPanel(new BorderLayout());
		  JTextPane changesText = new JTextPane(new DefaultStyledDocument());
			  changesText.setEditable(false);
			  changesText.setContentType("text/html");
			  changesText.setText(strChanges);
		  JScrollPane scroll3 = new JScrollPane(changesText);
		  scroll3.setPreferredSize(new Dimension(100, 85));
	  changesPane.add(scroll3, BorderLayout.CENTER);
	  // The Version tab shows strChanges and follows the same pattern.
	  tpane.addTab("Version", changesPane);
	  
	  // The tabs are placed in SOUTH so they sit below the logo at their preferred height.
	  contentPane.add(tpane, BorderLayout.SOUTH);
	  
	  setContentPane(contentPane);
  }
}

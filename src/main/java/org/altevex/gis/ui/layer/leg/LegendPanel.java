/*
 * Represents one map layer as a row in the layer manager. The row has a title strip holding an
 * expand toggle, a visibility checkbox and the layer title, with the layer's legend image below
 * it. The checkbox sets the layer's visibility in the map data and enables or disables the legend.
 * The toggle shows or hides the legend, resizes the row and reports the new state to the parent
 * pane. A mouse press selects the row, which makes its layer the active one, and starts a drag
 * that transfers the panel itself, so the parent pane can reorder layers.
 */
package org.altevex.gis.ui.layer.leg;

import com.decerns.gislib2.MapController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.TransferHandler;

import org.altevex.gis.MainMenu;
import org.altevex.gis.ui.layer.LayerMngPane;

/**
 * Panel designed to represent a layer in a map manager panel.
 * It contains the layer name and its legend. On left hand side of the panel
 * visibility toggle button and visibility checkbox are located.
 * @see LegendContextPanel
 *
 */
public class LegendPanel extends JPanel implements ActionListener, ItemListener, Transferable {
  
  private LayerMngPane parentContainer = null;
  private MapController mapController = null;
  private LegendContextPanel legend = null; 
  private JToggleButton visToggleButton = null;
  private JPanel visButtonPanel = null;
  private JCheckBox titleCheckBox = null;
  private JLabel titleLabel = null;
  private JPanel titlePanel = null;
  private String layerTitle = null;
  /**
   * This is the wider of the legend image and the title strip. It is fixed in initComponents, so a
   * later setLayerTitle does not change it.
   */
  private int panelWidth = 0;
  private String layerId = null;
  private int layerType = -1;
  private int layerIndex = -1;
  private boolean visible = true;
  private Color background = new Color(209, 220, 233);
  private Color selBackground = new Color(142, 180, 214);
  
  /**
   * When false, a checkbox change updates only the legend, not the map data; setVisibleState
   * clears it for a single change and always sets it back to true.
   */
  private boolean needReloadMap = true;
  
  
  public LegendPanel(LayerMngPane parent, MapController mapController, 
		  			 String layerTitle, String layerId, int layerType, int layerIndex, boolean visible) {
	
	this.parentContainer = parent;
    this.mapController = mapController;
    this.layerTitle = layerTitle;
    this.layerId = layerId;
    this.layerType = layerType;
    this.layerIndex = layerIndex;
    this.visible = visible;
    initComponents();
  }//end constructor
  
  
  private void initComponents() {
    // The toggle starts selected, so the legend is shown at first; the hideLegend icon appears
    // while it is selected.
    visToggleButton = new JToggleButton(new ImageIcon(getClass().getResource("/org/altevex/gis/ui/img/showLegend.png")), true);
    visToggleButton.setSelectedIcon(new ImageIcon(getClass().getResource("/org/altevex/gis/ui/img/hideLegend.png")));
    visToggleButton.setPreferredSize(new Dimension(17,17));
    visToggleButton.setContentAreaFilled(false);
    visToggleButton.setBorderPainted(false);
    visToggleButton.setMargin(new java.awt.Insets(0,0,0,0));
    visToggleButton.addActionListener(this);
    
    // The title panel must be built before the legend: it creates titleCheckBox, whose state
    // decides whether the legend starts enabled, and titleLabel, which the width below uses.
    titlePanel = createTitlePanel();
    legend = new LegendContextPanel(mapController, layerId, titleCheckBox.isSelected());
    
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createLineBorder(Color.BLACK));
    add(titlePanel, BorderLayout.NORTH);
    add(legend, BorderLayout.CENTER);
    addMouseListener(new LegendPanelMouseAdapter());
    
    setTransferHandler(new LegendPanelTransferHandler());
    
    // Example: a legend 120 wide, a checkbox 21, a toggle 17 and a label 60 give max(120,
    // 21+10+17+60=108) = 120.
    panelWidth = 
		Math.max(
			legend.getLegendWidth(), 
			titleCheckBox.getPreferredSize().width + 10 + visToggleButton.getPreferredSize().width + titleLabel.getPreferredSize().width
		);
	
    // 29 pixels are kept for the title strip above the legend, so a legend 40 high gives a row 69
    // high. Only the maximum height is pinned, so the row can still grow wider.
    setPreferredSize(new Dimension(panelWidth, legend.getLegendHeight()+29));
    setMaximumSize(new Dimension(getMaximumSize().width, legend.getLegendHeight()+29));
    
  }//end initComponents
  
  
  private JPanel createTitlePanel() {
	JPanel tp = new JPanel(new java.awt.BorderLayout());
	tp.setBackground(background);
	
    titleLabel = new JLabel(layerTitle);
    titleLabel.setHorizontalAlignment(JLabel.LEFT);
    titleLabel.setFont(new Font("Arial", Font.BOLD, 11));
    titleLabel.setOpaque(false);
    tp.add(titleLabel, BorderLayout.CENTER);
    
    JPanel pp = new JPanel();
    pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
    pp.setOpaque(false);
    
    visButtonPanel = new JPanel();
    visButtonPanel.setOpaque(false);
    visButtonPanel.add(visToggleButton);
    pp.add(visButtonPanel);
    
    titleCheckBox = new JCheckBox("", visible);
    titleCheckBox.setOpaque(false);
    titleCheckBox.addItemListener(this);
    pp.add(titleCheckBox);
    
    tp.add(pp, BorderLayout.WEST);
    return tp;
  }//end createTitlePanel
  
  
  /**
   * Returns true when this row's layer is the site or route layer of the parent frame's network
   * diagram manager. It returns false when there is no parent frame or no layer id.
   */
  private boolean isNetDiaLayer() {
    if (parentContainer.getParentFrame() != null && layerId != null) {
      String siteLid = parentContainer.getParentFrame().getNetDiagramMng().getSiteLayerID();
      String routeLid = parentContainer.getParentFrame().getNetDiagramMng().getRouteLayerID();
      if (layerId.equals(siteLid) || layerId.equals(routeLid)) return true;       
    }
    return false;
  }//end isNetDiaLayer
  
  
  /**
   * After this call, clicks on the checkbox and the toggle no longer reach the map data or the
   * parent pane.
   */
  public void removeListeners() {
	  titleCheckBox.removeItemListener(this);
	  visToggleButton.removeActionListener(this);
  }//end removeListeners
  
  
  /**
   * Only selecting switches the active layer; deselecting just restores the normal colours. If a
   * network diagram layer is selected during such a mode, the pan menu item is clicked first to
   * leave that mode.
   */
  public void setSelected(boolean isSelected) {
    if (isSelected) {
      int mapMode = mapController.getMapMode();
      // map modes 7 and 9 are network diagram editing modes
      if ((mapMode == 7 || mapMode == 9) && isNetDiaLayer()) {
        JMenuItem jmItem = parentContainer.getParentFrame().getMainMenu().getMenuItemByName(MainMenu.VIEW_PAN); 
        jmItem.doClick();
      }

      titlePanel.setBackground(selBackground);
      titleCheckBox.setBackground(selBackground);
      visButtonPanel.setBackground(selBackground);
      mapController.setActiveLayerName(layerId);
    }
    else {
      titlePanel.setBackground(background);
      titleCheckBox.setBackground(background);
      visButtonPanel.setBackground(background);
    }
  }//end setSelected
  
  
  /**
   * Only the toggle is handled here. The height follows the rule in initComponents and shrinks to
   * the 29-pixel title strip when the legend is hidden. The new state is then reported to the
   * parent pane under the layer id.
   */
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == visToggleButton) {
      legend.setVisible( visToggleButton.isSelected() );
      if (legend.isVisible()) {
        setPreferredSize(new Dimension(panelWidth, legend.getLegendHeight()+29));
        setMaximumSize(new Dimension(getMaximumSize().width, legend.getLegendHeight()+29));
      }
      else {
        setPreferredSize(new Dimension(panelWidth,29));
        setMaximumSize(new Dimension(getMaximumSize().width, 29));
      }
	  parentContainer.setExpandedState(layerId, visToggleButton.isSelected());
    }
  }//end actionPerformed
  
  
  /**
   * The legend's enabled state always follows the checkbox; the visible field and the map layer's
   * visibility follow it only while needReloadMap is true.
   */
  public void itemStateChanged(ItemEvent ie) {
    if (ie.getSource() == titleCheckBox) {
      legend.setEnabled( titleCheckBox.isSelected() );
      if (needReloadMap) {
    	  visible = titleCheckBox.isSelected();
    	  mapController.getMapData().setVisible(layerId, visible);
      }
    }
  }//end itemStateChanged
  
  
  /**
   * A null or blank title is ignored, so the label never becomes empty through this method.
   */
  public void setLayerTitle(String title) {
    if (title == null || title.trim().length() <= 0) return; 
    layerTitle = title;
    titleLabel.setText(title);
  }//end setLayerTitle
  
  
  public String getLayerTitle() {
    return layerTitle;
  }//end getLayerTitle
  
  
  public LayerMngPane getParentContainter() {
	  return parentContainer;
  }//end getParentContainer
  
  
  /**
   * Resizes the row the same way as the toggle's action but does not call setExpandedState.
   * setSelected on the button fires no ActionEvent, so actionPerformed does not run here.
   */
  public void setExpanded(boolean expanded) {
	visToggleButton.setSelected(expanded);
    legend.setVisible( visToggleButton.isSelected() );
    if (legend.isVisible()) {
      setPreferredSize(new Dimension(panelWidth, legend.getLegendHeight()+29));
      setMaximumSize(new Dimension(getMaximumSize().width, legend.getLegendHeight()+29));
    }
    else {
      setPreferredSize(new Dimension(panelWidth,29));
      setMaximumSize(new Dimension(getMaximumSize().width, 29));
    }
  }//end setExpanded
  
  
  /**
   * setSelected calls itemStateChanged at once, and only when the state actually changes. Passing
   * false therefore changes the checkbox and legend without writing to the map data or the visible
   * field, and the flag is set back to true right after.
   */
  public void setVisibleState(boolean visible, boolean needReloadMap) {
    this.needReloadMap = needReloadMap;  
	titleCheckBox.setSelected(visible);
    this.needReloadMap = true;
  }//end setVisibleState

  
  public String getLayerId() {
	return layerId;  
  }//end getLayerId
  
  
  /**
   * The match ignores case, and a null id never matches.
   */
  public boolean equalLayerId(String lid) {
	if (lid == null) return false;
	if (layerId.equalsIgnoreCase(lid)) return true;
    return false;
  }//end equalLayerId
  
  //-------- implementation of Transferable ------------------------- 
  
  public DataFlavor[] getTransferDataFlavors() {
	  // Offers the single flavor defined by LayerMngPane, and returns null if getting it throws.
	  try {
		  DataFlavor[] dataFlavors = new DataFlavor[1];
	      dataFlavors[0] = LayerMngPane.getSupportedDataFlavor();
	      return dataFlavors;
	  }
	  catch (Exception ex) {
		  System.err.println("LegendPanel.getTransferDataFlavors - " + ex.toString());
	  }
	  return null;
  }//end getTransferDataFlavors

  
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    try {
    	DataFlavor supportedDataFlavor = LayerMngPane.getSupportedDataFlavor();
        if (!supportedDataFlavor.equals(flavor)) return false;
        return true;
	} catch (Exception ex) {
		  System.err.println("LegendPanel.isDataFlavorSupported - " + ex.toString());
          return false;
	}
  }//end isDataFlavorSupported

    
  /**
   * For the supported flavor a drop target receives this LegendPanel itself; any other flavor
   * gives null instead of UnsupportedFlavorException.
   */
  public Object getTransferData(DataFlavor flavor) 
               throws UnsupportedFlavorException, IOException {
    if (isDataFlavorSupported(flavor))
      return this;
    return null;
  }//end getTransferData
  
  
  //-------------- nested classes -------------------------------------
  
  class LegendPanelMouseAdapter extends MouseAdapter {
    
    /**
     * Nothing happens while the checkbox is cleared, so the mouse cannot select a hidden layer;
     * only single clicks select.
     */
    private void handleMouseClicked(MouseEvent me) {
	  if (!titleCheckBox.isSelected()) return;  
      if (me.getClickCount() == 1) {
        LayerMngPane layerMngPane = ((LegendPanel)me.getSource()).parentContainer;
        layerMngPane.setSelectedLegItem(LegendPanel.this);
      }
    }//end handleMouseClicked
    
    
    public void mouseClicked(MouseEvent me) {
      handleMouseClicked(me);
    }//end mouseClicked
	  
    
    /**
     * Selects the row on press as well, because AWT sends no mouseClicked when the mouse moves
     * between press and release. It then starts a COPY drag through the panel's own transfer
     * handler.
     */
    public void mousePressed(MouseEvent me) {
	  handleMouseClicked(me);
	  JComponent component = (JComponent)me.getSource();
	  TransferHandler transferHandler = component.getTransferHandler();
	  transferHandler.exportAsDrag(component, me, TransferHandler.COPY);
	}//end mousePressed
	
  }//end class LegendPanelMouseAdapter
  
  
}//end class LegendPanel

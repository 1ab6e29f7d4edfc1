/*
 * Draws, at the panel's top-left corner, the legend image that the map controller renders for one
 * layer. It also reports the image size so LegendPanel can size its row. With no image it paints
 * only the background and reports a default of 100 by 25.
 */
package org.altevex.gis.ui.layer.leg;

import com.decerns.gislib2.MapController;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

class LegendContextPanel extends JPanel {
  
  /**
   * This is null when the controller returned no legend image, and the size getters then use their
   * defaults.
   */
  ImageIcon img = null;
  
  
  public LegendContextPanel(MapController mapController, String layerId, boolean isEnabled) {
    BufferedImage bimg = mapController.getRenderedMapLayerLegend(layerId);
    if (bimg != null) 
      img = new ImageIcon(bimg);
    setEnabled(isEnabled);
  }//end constructor
  
  
  @Override
  public void paintComponent(Graphics gdc) {
    super.paintComponent(gdc);
    if (img != null)
      gdc.drawImage(img.getImage(), 0, 0, this); 
  }//end paintComponent
  
  
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }//end setEnabled
  
  
  public int getLegendHeight() {
    if (img != null) 
      return img.getIconHeight();
    return 25;
  }//end getLegendHeight
  
  
  public int getLegendWidth() {
    if (img != null) 
      return img.getIconWidth();
    return 100;
  }//end getLegendWidth
  
  
}//end class LegendContextPanel

/*
 * Lets a LegendPanel be dragged as a COPY, with the panel itself as the transferred data. Any
 * other component offers no action and no transferable.
 */
package org.altevex.gis.ui.layer.leg;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Holds the drag support for a layer legend panel
 * to support changing layer ordering by drag and drop.
 * @see LegendPanel
 * @see org.altevex.gis.ui.layer.LayerMngPane
 *
 */
public class LegendPanelTransferHandler extends TransferHandler implements DragSourceMotionListener {
	

	public LegendPanelTransferHandler() {
		super();
	}//end constructor
	
	
	/**
	 * Drag motion is not tracked, so this method does nothing.
	 */
	public void dragMouseMoved(DragSourceDragEvent dsde) {
	}//end dragMouseMoved
	
	
	public int getSourceActions(JComponent c) {
	  if (c instanceof LegendPanel)
	    return COPY;
	  else
	    return NONE;
	}//end getSourceActions

	
	/**
	 * LegendPanel implements Transferable, so the component is returned as its own transfer data.
	 */
	public Transferable createTransferable(JComponent c) {
	  if (c instanceof LegendPanel) {
	    return (LegendPanel)c;
	  }
	  return null;
	}//end createTransferable


}//end class LegendPanelTransferHandler

/*
 * Builds a vertical navigation toolbar in which every button forwards its click to a main-menu
 * item looked up by the same id, so the toolbar and the menu run the same action. The constructor
 * needs the frame's main menu to exist already, because addButtons asks it for each item. Toggle
 * buttons for modes (pan, zoom in, zoom out, select, view attributes, distance) share one static
 * ButtonGroup, so at most one of them shows as pressed, and are also kept in a static map by id.
 * One-shot actions are plain JButtons outside the group, and getButtonByName finds any of these
 * buttons again by its component name.
 */
package org.altevex.gis.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.altevex.gis.MainFrame;
import org.altevex.gis.ui.utils.UIUtils;

/**
 * Toolbar definition for 'View' (i.e. Navigation) toolbar
 *
 */


@SuppressWarnings("unused")
public class ViewToolbar extends JToolBar {

	/**
	 * Static, so every ViewToolbar instance shares this one group; Swing's ButtonGroup deselects
	 * the other members when one is selected. Only JToggleButtons are ever added, never the
	 * one-shot JButtons.
	 */
	public static ButtonGroup buttonStateGroup = new ButtonGroup(); // Used to keep track of only one active button
	
	/**
	 * Keyed by menu item id, e.g. "view01" to the pan button; it holds only buttons passed to
	 * addButtonToGroup, and a repeated id replaces the earlier entry. Static like the group, so
	 * all instances share it.
	 */
	public static HashMap<String, JToggleButton> buttonToMenuMap = new HashMap<>(); 
	
	/**
	 * Source of the main menu; it must be non-null when addButtons runs, since every button lookup
	 * dereferences it.
	 */
	private MainFrame parentFrame = null;
		
	public ViewToolbar(MainFrame parentFrame) {
		
		super();
		
		// Stored before the two init calls because addButtons reads it.
		this.parentFrame = parentFrame;
		
		initToolbar();
		addButtons();
		
	}
	
	private void initToolbar() {
		
		this.setRollover(true);
		this.setBorderPainted(true);
		this.setFloatable(true);
		// Vertical so the buttons stack in a column; floatable lets the user drag the bar out of
		// its dock.
		this.setOrientation(JToolBar.VERTICAL);
	}
	
	@SuppressWarnings("serial")
	private void addButtons() {
		
		// Used as both the minimum and the maximum size, so each button stays 30 by 30 instead of
		// stretching to the bar's width.
		Dimension d_30x30 = new Dimension(30, 30);
		
		// Pan Map
		final JMenuItem jmiPan = parentFrame.getMainMenu().getMenuItemByName("view01");
		ImageIcon imgPan = UIUtils.createImageIcon("/org/altevex/gis/ui/img/pan.png");
		JToggleButton btnPan = new JToggleButton(imgPan);
		btnPan.setMinimumSize(d_30x30);
		btnPan.setMaximumSize(d_30x30);
		// The component name equals the menu item id it forwards to, so getButtonByName and
		// buttonToMenuMap can be searched with the same key.
		btnPan.setName("view01");
		btnPan.setToolTipText("Pan Map");
		btnPan.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null lookup leaves the button doing nothing rather than throwing; doClick runs
				// the menu item's own listeners, so the map behaviour lives with the menu.
				if (jmiPan != null)
					jmiPan.doClick();		
			}	
		});
		addButtonToGroup("view01", btnPan);
		// Selected after grouping, so the group records pan as its current member; setSelected
		// fires no ActionEvent, so the pan menu item is not clicked here.
		btnPan.setSelected(true); // Map frame opens with 'Pan' selected
		this.add(btnPan);
		
		// Splits pan from the zoom buttons.
		addSeparator();
		
		// Zoom In
		final JMenuItem jmiZoomIn = parentFrame.getMainMenu().getMenuItemByName("view02");
		ImageIcon imgZoomIn = UIUtils.createImageIcon("/org/altevex/gis/ui/img/zoom-in.png");
		JToggleButton btnZoomIn = new JToggleButton(imgZoomIn);
		btnZoomIn.setMinimumSize(d_30x30);
		btnZoomIn.setMaximumSize(d_30x30);
		btnZoomIn.setName("view02");
		btnZoomIn.setToolTipText("Zoom Map In");
		btnZoomIn.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiZoomIn != null)
					jmiZoomIn.doClick();
				
			}
		});
		// Zoom in is a mode, so pressing it releases pan or any other grouped button.
		addButtonToGroup("view02", btnZoomIn);
		this.add(btnZoomIn);		
		
		// Zoom Out
		final JMenuItem jmiZoomOut = parentFrame.getMainMenu().getMenuItemByName("view03");
		ImageIcon imgZoomOut = UIUtils.createImageIcon("/org/altevex/gis/ui/img/zoom-out.png");
		JToggleButton btnZoomOut = new JToggleButton(imgZoomOut);
		btnZoomOut.setMinimumSize(d_30x30);
		btnZoomOut.setMaximumSize(d_30x30);
		btnZoomOut.setName("view03");
		btnZoomOut.setToolTipText("Zoom Map Out");
		btnZoomOut.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiZoomOut != null)
					jmiZoomOut.doClick();
			}
		});
		addButtonToGroup("view03", btnZoomOut);
		this.add(btnZoomOut);
				
		// Zoom To Active Layer
		final JMenuItem jmiZoomToLayer = parentFrame.getMainMenu().getMenuItemByName("view05");
		ImageIcon imgZoomToLayer = UIUtils.createImageIcon("/org/altevex/gis/ui/img/zoom-to-layer.png");
		// A plain JButton kept out of the group: zooming to the layer is a single action and
		// leaves whichever mode button is pressed unchanged.
		JButton btnZoomToLayer = new JButton(imgZoomToLayer);
		btnZoomToLayer.setMinimumSize(d_30x30);
		btnZoomToLayer.setMaximumSize(d_30x30);
		btnZoomToLayer.setName("view05");
		btnZoomToLayer.setToolTipText("Zoom Map To Active Layer Extent");
		btnZoomToLayer.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiZoomToLayer != null)
					jmiZoomToLayer.doClick();				
			}
		});
		this.add(btnZoomToLayer);
		
		// Unzoom
		final JMenuItem jmiUnzoom = parentFrame.getMainMenu().getMenuItemByName("view06");
		ImageIcon imgUnzoom = UIUtils.createImageIcon("/org/altevex/gis/ui/img/unzoom.png");
		JButton btnUnzoom = new JButton(imgUnzoom);
		btnUnzoom.setMinimumSize(d_30x30);
		btnUnzoom.setMaximumSize(d_30x30);
		btnUnzoom.setName("view06");
		btnUnzoom.setToolTipText("Zoom Map To Full Extent");
		btnUnzoom.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiUnzoom != null)
					jmiUnzoom.doClick();				
			}
		});
		this.add(btnUnzoom);
		
		// Splits the zoom buttons from the selection buttons.
		addSeparator();
		
		// Select
		final JMenuItem jmiSelect = parentFrame.getMainMenu().getMenuItemByName("view07");
		ImageIcon imgSelect = UIUtils.createImageIcon("/org/altevex/gis/ui/img/select-features.png");
		JToggleButton btnSelect = new JToggleButton(imgSelect);
		btnSelect.setMinimumSize(d_30x30);
		btnSelect.setMaximumSize(d_30x30);
		btnSelect.setName("view07");
		btnSelect.setToolTipText("Select Features");
		btnSelect.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiSelect != null)
					jmiSelect.doClick();				
			}
		});
		// Select is a mode and joins the same exclusive group.
		addButtonToGroup("view07", btnSelect);
		this.add(btnSelect);
				
		// Zoom To Selected Features
		final JMenuItem jmiZoomToSel = parentFrame.getMainMenu().getMenuItemByName("view08");
		ImageIcon imgZoomToSel = UIUtils.createImageIcon("/org/altevex/gis/ui/img/zoom-to-selection.png");
		// One-shot like zoom to layer, so it is not grouped.
		JButton btnZoomToSel = new JButton(imgZoomToSel);
		btnZoomToSel.setMinimumSize(d_30x30);
		btnZoomToSel.setMaximumSize(d_30x30);
		btnZoomToSel.setName("view08");
		btnZoomToSel.setToolTipText("Zoom Map To Selected Features Extent");
		btnZoomToSel.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiZoomToSel != null)
					jmiZoomToSel.doClick();				
			}
		});
		this.add(btnZoomToSel);
		
		// View Selected Features Attributes
		final JMenuItem jmiViewSelAttrs = parentFrame.getMainMenu().getMenuItemByName("view11");
		ImageIcon imgViewSelAttrs = UIUtils.createImageIcon("/org/altevex/gis/ui/img/view-sel-attributes.png");
		JButton btnViewSelAttrs = new JButton(imgViewSelAttrs);
		btnViewSelAttrs.setMinimumSize(d_30x30);
		btnViewSelAttrs.setMaximumSize(d_30x30);
		btnViewSelAttrs.setName("view11");
		btnViewSelAttrs.setToolTipText("View Selected Features Attributes");
		btnViewSelAttrs.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiViewSelAttrs != null)
					jmiViewSelAttrs.doClick();				
			}
		});
		this.add(btnViewSelAttrs);
		
		// Clear Selection ...
		final JMenuItem jmiClearSel = parentFrame.getMainMenu().getMenuItemByName("view09");
		ImageIcon imgClearSel = UIUtils.createImageIcon("/org/altevex/gis/ui/img/clear-selection.png");
		JButton btnClearSel = new JButton(imgClearSel);
		btnClearSel.setMinimumSize(d_30x30);
		btnClearSel.setMaximumSize(d_30x30);
		btnClearSel.setName("view09");
		btnClearSel.setToolTipText("Clear Selection");
		btnClearSel.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiClearSel != null)
					jmiClearSel.doClick();				
			}
		});
		this.add(btnClearSel);
		
		// Splits the selection buttons from the attribute view.
		addSeparator();
		
		// View Attributes ...
		// Button is of 'State' type, i.e. it remains in the clicked state unless 
		// deselected, Map frame opens with button off
		final JMenuItem jmiViewAttrs = parentFrame.getMainMenu().getMenuItemByName("view10");
		ImageIcon imgViewAttrs = UIUtils.createImageIcon("/org/altevex/gis/ui/img/view-attributes.png");
		JToggleButton btnViewAttrs = new JToggleButton(imgViewAttrs);
		btnViewAttrs.setMinimumSize(d_30x30);
		btnViewAttrs.setMaximumSize(d_30x30);
		btnViewAttrs.setName("view10");
		btnViewAttrs.setToolTipText("View Features Attributes");
		btnViewAttrs.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiViewAttrs != null)
					jmiViewAttrs.doClick();				
			}
		});
		// Grouped with the mode buttons, so pressing it releases whichever mode button was
		// pressed, and pressing a mode button releases it.
		addButtonToGroup("view10", btnViewAttrs);
		// Pan already holds the group's selection, so this only restates that the attribute view
		// starts off.
		btnViewAttrs.setSelected(false); // Map frame opens with 'View Attributes' not selected
		this.add(btnViewAttrs);
		
		addSeparator();
		
		// Distance ...
		final JMenuItem jmiDistance = parentFrame.getMainMenu().getMenuItemByName("analysis01");
		ImageIcon imgDistance = UIUtils.createImageIcon("/org/altevex/gis/ui/img/measure-distance.png");
		JToggleButton btnDistance = new JToggleButton(imgDistance);
		btnDistance.setMinimumSize(d_30x30);
		btnDistance.setMaximumSize(d_30x30);
		btnDistance.setName("analysis01");
		btnDistance.setToolTipText("Measure Distance Along Line or Poly-line");
		btnDistance.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiDistance != null)
					jmiDistance.doClick();				
			}
		});
		// Distance measuring is a mode and joins the same exclusive group.
		addButtonToGroup("analysis01", btnDistance);
		this.add(btnDistance);
		
		// Area, Perimeter ...
		final JMenuItem jmiArea = parentFrame.getMainMenu().getMenuItemByName("analysis06");
		ImageIcon imgArea = UIUtils.createImageIcon("/org/altevex/gis/ui/img/measure-sel-feat.png");
		// Area measurement is a single action, so it stays a plain JButton.
		JButton btnArea = new JButton(imgArea);
		btnArea.setMinimumSize(d_30x30);
		btnArea.setMaximumSize(d_30x30);
		btnArea.setName("analysis06");
		btnArea.setToolTipText("Measure Area, Length and Perimeter");
		btnArea.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jmiArea != null)
					jmiArea.doClick();				
			}
		});
		this.add(btnArea);
		
	}	
	
	/**
	 * Add a button to the button group and register it under the given id.
	 *  
	 */
	public static void addButtonToGroup(String id, JToggleButton btn) {
		
		// The group membership and the map entry are made together, so a toggle button reachable
		// by id is also one of the exclusive buttons.
		buttonStateGroup.add(btn);
		buttonToMenuMap.put(id, btn);
		
	}

	/**
	 * Get a button by Name property... 
	 *  
	 */
	public AbstractButton getButtonByName(String name) {
		
		// A null name returns null early instead of throwing from equalsIgnoreCase below.
		if (name == null) return null;
		
		// Only direct children are scanned; separators and other components fail the instanceof
		// test below.
		int sz = this.getComponentCount();
		
		for (int i = 0; i < sz; i++) {
			
			Component cmp = this.getComponent(i);
			
			if (cmp instanceof JButton || cmp instanceof JToggleButton) {
				
				// Case-insensitive, so "VIEW01" also finds the pan button; a component with no
				// name gives false. The first match in toolbar order wins, e.g. index 0 for
				// "view01".
				if (name.equalsIgnoreCase(cmp.getName())) {
				
					return (AbstractButton) cmp;
				}
			}
		}
		// Reached when nothing matches, e.g. an id such as "view04" that no button uses.
		return null;
	}
}

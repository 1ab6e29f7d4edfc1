/*
 * A floatable horizontal toolbar whose buttons act as shortcuts to items in the main frame's menu.
 * Each button gets the same name string as its menu item, for example "edit01", and clicking it
 * calls doClick on that item, so the menu handlers do all the actual work. The three mode buttons
 * are toggles and are also passed to ViewToolbar.addButtonToGroup under their names.
 * getButtonByName lets other code find a button by that same name. The menu must already exist
 * when this toolbar is constructed, because every menu item is looked up once at that time.
 */
package org.altevex.gis.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.altevex.gis.MainFrame;
import org.altevex.gis.ui.utils.UIUtils;

public class EditToolbar extends JToolBar {
/**
 * Read only during construction, to reach the main menu.
 */
private MainFrame parentFrame = null;
	
	/**
	 * parentFrame and its main menu must be non-null and already populated, because addButtons
	 * dereferences both at once.
	 */
	public EditToolbar(MainFrame parentFrame) {
		super();
		this.parentFrame = parentFrame;
		
		// initToolbar sets the toolbar's appearance before addButtons fills it.
		initToolbar();
		addButtons();
	}

	private void initToolbar() {
		// Rollover makes button borders appear only while the mouse is over them.
		setRollover(true);
		setBorderPainted(true);
		setFloatable(true);
		setOrientation(SwingConstants.HORIZONTAL);
	}
	
	// each button forwards its click to the main menu item of the same name
	private void addButtons() {
		// One Dimension is shared by every button. Setting both minimum and maximum to 30 by 30
		// keeps each button square along the toolbar's box-style layout.
		Dimension d_30x30 = new Dimension(30, 30);
		
		// The menu item is captured once as a final local so the anonymous listener can read it.
		// An item added or replaced in the menu later is not seen, and a null lookup leaves the
		// button doing nothing.
		final JMenuItem jmiUndo = parentFrame.getMainMenu().getMenuItemByName("edit01");
		
		ImageIcon imgUndo = UIUtils.createImageIcon("/org/altevex/gis/ui/img/undo.png");
		JButton btnUndo = new JButton(imgUndo);
		btnUndo.setMinimumSize(d_30x30);
		btnUndo.setMaximumSize(d_30x30);
		// This name must match the menu item name, and getButtonByName searches by it.
		btnUndo.setName("edit01");
		btnUndo.setToolTipText("Undo");
		btnUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick clicks the menu item programmatically, so its own listeners and model
				// decide what happens, just as if the user had chosen it.
				if (jmiUndo != null) jmiUndo.doClick();
			}
		});
		add(btnUndo);
		
		final JMenuItem jmiRedo = parentFrame.getMainMenu().getMenuItemByName("edit02");
		
		ImageIcon imgRedo = UIUtils.createImageIcon("/org/altevex/gis/ui/img/redo.png");
		JButton btnRedo = new JButton(imgRedo);
		btnRedo.setMinimumSize(d_30x30);
		btnRedo.setMaximumSize(d_30x30);
		btnRedo.setName("edit02");
		btnRedo.setToolTipText("Redo");
		btnRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiRedo != null) jmiRedo.doClick();
			}
		});
		add(btnRedo);
		
		addSeparator();
		
		final JMenuItem jmiAddF = parentFrame.getMainMenu().getMenuItemByName("edit03");
		
		ImageIcon imgAddF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/add-features.png");
		// A JToggleButton stays pressed after a click, which suits a drawing mode; the one-shot
		// commands use plain JButtons.
		JToggleButton btnAddF = new JToggleButton(imgAddF);
		btnAddF.setMinimumSize(d_30x30);
		btnAddF.setMaximumSize(d_30x30);
		btnAddF.setName("edit03");
		btnAddF.setToolTipText("Add Features");
		btnAddF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiAddF != null) jmiAddF.doClick();
			}
		});
		// The toggle is registered with ViewToolbar under the same name it carries here.
		ViewToolbar.addButtonToGroup("edit03", btnAddF);
		add(btnAddF);
		
		final JMenuItem jmiCaptureF = parentFrame.getMainMenu().getMenuItemByName("edit04");
		
		ImageIcon imgCaptureF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/capture-features.png");
		JToggleButton btnCaptureF = new JToggleButton(imgCaptureF);
		btnCaptureF.setMinimumSize(d_30x30);
		btnCaptureF.setMaximumSize(d_30x30);
		btnCaptureF.setName("edit04");
		btnCaptureF.setToolTipText("Capture Features");
		btnCaptureF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiCaptureF != null) jmiCaptureF.doClick();
			}
		});
		ViewToolbar.addButtonToGroup("edit04", btnCaptureF);
		add(btnCaptureF);
		
		final JMenuItem jmiMoveF = parentFrame.getMainMenu().getMenuItemByName("edit05");
		
		ImageIcon imgMoveF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/move-feature.png");
		JToggleButton btnMoveF = new JToggleButton(imgMoveF);
		btnMoveF.setMinimumSize(d_30x30);
		btnMoveF.setMaximumSize(d_30x30);
		btnMoveF.setName("edit05");
		btnMoveF.setToolTipText("Move Features");
		btnMoveF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiMoveF != null) jmiMoveF.doClick();
			}
		});
		ViewToolbar.addButtonToGroup("edit05", btnMoveF);
		add(btnMoveF);
		
		addSeparator();
		
		// Button order does not follow name order: Cut uses "edit07" but comes before Copy, which
		// uses "edit06".
		final JMenuItem jmiCutF = parentFrame.getMainMenu().getMenuItemByName("edit07");
		
		ImageIcon imgCutF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/cut-feature.png");
		JButton btnCutF = new JButton(imgCutF);
		btnCutF.setMinimumSize(d_30x30);
		btnCutF.setMaximumSize(d_30x30);
		btnCutF.setName("edit07");
		btnCutF.setToolTipText("Cut Captured Features");
		btnCutF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiCutF != null) jmiCutF.doClick();
			}
		});
		add(btnCutF);
		
		final JMenuItem jmiCopyF = parentFrame.getMainMenu().getMenuItemByName("edit06");
		
		ImageIcon imgCopyF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/copy-feature.png");
		JButton btnCopyF = new JButton(imgCopyF);
		btnCopyF.setMinimumSize(d_30x30);
		btnCopyF.setMaximumSize(d_30x30);
		btnCopyF.setName("edit06");
		btnCopyF.setToolTipText("Copy Captured Features");
		btnCopyF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiCopyF != null) jmiCopyF.doClick();
			}
		});
		add(btnCopyF);
		
		final JMenuItem jmiPasteF = parentFrame.getMainMenu().getMenuItemByName("edit08");
		
		ImageIcon imgPasteF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/paste-feature.png");
		JButton btnPasteF = new JButton(imgPasteF);
		btnPasteF.setMinimumSize(d_30x30);
		btnPasteF.setMaximumSize(d_30x30);
		btnPasteF.setName("edit08");
		btnPasteF.setToolTipText("Paste Features");
		btnPasteF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiPasteF != null) jmiPasteF.doClick();
			}
		});
		add(btnPasteF);
		
		// Delete forwards to "edit09" in the same way as the other command buttons.
		final JMenuItem jmiDeleteF = parentFrame.getMainMenu().getMenuItemByName("edit09");
		
		ImageIcon imgDeleteF = UIUtils.createImageIcon("/org/altevex/gis/ui/img/delete-feature.png");
		JButton btnDeleteF = new JButton(imgDeleteF);
		btnDeleteF.setMinimumSize(d_30x30);
		btnDeleteF.setMaximumSize(d_30x30);
		btnDeleteF.setName("edit09");
		btnDeleteF.setToolTipText("Delete Captured Features");
		btnDeleteF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiDeleteF != null) jmiDeleteF.doClick();
			}
		});
		add(btnDeleteF);
		
		addSeparator();
		
		// The legend button stands alone after the last separator and forwards to "edit11".
		final JMenuItem jmiEditLeg = parentFrame.getMainMenu().getMenuItemByName("edit11");
		
		ImageIcon imgEditLeg = UIUtils.createImageIcon("/org/altevex/gis/ui/img/edit-layer-legend.png");
		JButton btnEditLeg = new JButton(imgEditLeg);
		btnEditLeg.setMinimumSize(d_30x30);
		btnEditLeg.setMaximumSize(d_30x30);
		btnEditLeg.setName("edit11");
		btnEditLeg.setToolTipText("Edit Active Layer Legend");
		btnEditLeg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jmiEditLeg != null) jmiEditLeg.doClick();
			}
		});
		add(btnEditLeg);
		
	}
	
	/**
	 * Scans the direct children in order and returns the first JButton or JToggleButton whose name
	 * matches, ignoring case, so "EDIT03" finds the Add Features toggle. Separators never match. A
	 * child with a null name makes equalsIgnoreCase return false, and a null argument or no match
	 * returns null.
	 */
	public AbstractButton getButtonByName(String name) {
		if (name == null) return null;
		int sz = getComponentCount();
		
		for (int i = 0; i < sz; i++) {
			Component cmp = getComponent(i);
			if ((cmp instanceof JButton || cmp instanceof JToggleButton) && 
							name.equalsIgnoreCase(cmp.getName())) return (AbstractButton)cmp;
		}
		return null;
	}
}

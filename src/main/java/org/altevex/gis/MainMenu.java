/*
 * Builds the application's menu bar of File, Edit, View, Layer, Analysis, Tools and Help menus,
 * where each item hands its action to the owning MainFrame and does nothing more when no frame is
 * set. Every item gets a string id from the constants below as its component name.
 * getMenuItemByName finds items by that id, so updateMenuItemEnabledState can enable or disable a
 * group of ids at once, together with the toolbar button of the same name. Map modes are check-box
 * items that share one ButtonGroup, and each one also selects the matching ViewToolbar toggle so
 * menu and toolbar show the same mode. As an Observer, update reacts to MapController
 * notifications by switching the capture, selection and undo/redo items on or off.
 */
package org.altevex.gis;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import org.altevex.gis.ui.AboutBox2;
import org.altevex.gis.ui.ViewToolbar;
import org.altevex.gis.ui.utils.UIUtils;

public class MainMenu extends JMenuBar implements Observer {
	/**
	 * Ids given to the menu items as component names; the same strings are the keys for toolbar
	 * lookups by name and for ViewToolbar.buttonToMenuMap, so an id must match on both sides.
	 */
	public static final String FILE_NEW_PRJ = "file01";
	public static final String FILE_OPEN_PRJ = "file02";
	public static final String FILE_CLOSE_PRJ = "file03";
	public static final String FILE_PRJ_PROPS = "file04";
	public static final String FILE_SAVE_PRJ = "file05";
	public static final String FILE_SAVE_PRJ_AS = "file06";
	public static final String FILE_SETTINGS = "file07";
	public static final String FILE_EXIT = "file08";

	public static final String EDIT_UNDO = "edit01";
	public static final String EDIT_REDO = "edit02";
	public static final String EDIT_ADD_FEATURE = "edit03";
	public static final String EDIT_CAPTURE_FEATURE = "edit04";
	public static final String EDIT_MOVE_FEATURE = "edit05";
	public static final String EDIT_COPY = "edit06";
	public static final String EDIT_CUT = "edit07";
	public static final String EDIT_PASTE = "edit08";
	public static final String EDIT_DEL_CAPTURED_FEATURE = "edit09";
	public static final String EDIT_RELEASE_CAPTURE = "edit10";
	public static final String EDIT_LAYER_LEG = "edit11";

	public static final String VIEW_PAN = "view01";
	public static final String VIEW_ZOOM_IN = "view02";
	public static final String VIEW_ZOOM_OUT = "view03";
	public static final String VIEW_ZOOM_PREV = "view04";
	public static final String VIEW_ZOOM_TO_LAYER = "view05";
	public static final String VIEW_UNZOOM = "view06";
	public static final String VIEW_SELECT = "view07";
	public static final String VIEW_ZOOM_TO_SEL = "view08";
	public static final String VIEW_CLEAR_SEL = "view09";
	public static final String VIEW_FEATURE_ATTRS = "view10";
	public static final String VIEW_SEL_FEATURE_ATTRS = "view11";
	public static final String VIEW_REFRESH = "view12";

	public static final String LAYER_NEW_VEC = "layer01";
	public static final String LAYER_NEW_RASTER = "layer02";
	public static final String LAYER_ADD_VEC = "layer03";
	public static final String LAYER_ADD_RASTER = "layer04";
	public static final String LAYER_ADD_POSTGIS = "layer05";
	
	public static final String LAYER_DELETE = "layer06";
	public static final String LAYER_MOVE_UP = "layer07";
	public static final String LAYER_MOVE_DOWN = "layer08";
	public static final String LAYER_PROPS = "layer09";

	public static final String ANALYSIS_DISTANCE = "analysis01";
	public static final String ANALYSIS_AREA = "analysis02";
	public static final String ANALYSIS_PERIMETER = "analysis03";
	public static final String ANALYSIS_LENGTH = "analysis04";
	public static final String ANALYSIS_GEOSTAT = "analysis05";
	public static final String ANALYSIS_MEASURE_SELF = "analysis06";

	public static final String TOOLS_RASTERIZATOR = "tools01";
	public static final String TOOLS_RCALC = "tools02";
	public static final String TOOLS_MAP_QUERY = "tools03";
	public static final String TOOLS_SETTINGS = "tools04";
	public static final String TOOLS_ATTRS = "tools05";
	public static final String TOOLS_SPALTS = "tools06";
	public static final String TOOLS_NETDIA = "tools07";

	public static final String HELP_FAQ = "help01";
	public static final String HELP_WWW = "help02";
	public static final String HELP_CONTENT = "help03";
	public static final String HELP_ABOUT = "help04";

	/**
	 * Project commands that need no selection, capture or undo history. Compared with
	 * MENU_STATE_PRJ_CLOSE it leaves out edit01, edit02, edit06 to edit10, view08, view09, view11,
	 * analysis02 to analysis04 and analysis06. analysis05 has no menu item in this class, so
	 * updateMenuItemEnabledState skips it.
	 */
	public static String[] MENU_STATE_PRJ_OPEN = { "file03", "file04", "file05", "file06", "edit03", "edit04", "edit05",
			"edit11", "view01", "view02", "view03", "view04", "view05", "view06", "view07", "view10", "view12",
			"layer06", "layer07", "layer08", "layer09", "analysis01", "analysis05", "tools03", "tools05", "tools01",
			"tools02", "tools06", "tools07" };
	/**
	 * Superset of MENU_STATE_PRJ_OPEN that adds every undo/redo, clipboard, capture and selection
	 * id, so disabling it also turns off items that map events in update had enabled. Ids
	 * analysis02 to analysis05 have no menu item here and are skipped.
	 */
	public static String[] MENU_STATE_PRJ_CLOSE = { "file03", "file04", "file05", "file06", "edit01", "edit02", "edit03",
			"edit04", "edit05", "edit06", "edit07", "edit08", "edit09", "edit10", "edit11", "view01", "view02",
			"view03", "view04", "view05", "view06", "view07", "view08", "view09", "view10", "view11", "view12",
			"layer06", "layer07", "layer08", "layer09", "analysis01", "analysis02", "analysis03", "analysis04",
			"analysis05", "analysis06", "tools03", "tools05", "tools01", "tools02", "tools06", "tools07" };
	/**
	 * Ids whose enabled state follows whether the map has a selection. Only view08, view09, view11
	 * and analysis06 exist as menu items; for the other analysis ids any toolbar button of that
	 * name is also left alone, because the toolbar update runs only after a menu item is found.
	 */
	public static String[] MENU_STATE_SELECT_F = { "view08", "view09", "view11", "analysis02", "analysis04",
			"analysis03", "analysis06" };
	/**
	 * Ids that update enables only while a feature capture exists: copy, cut, delete and release.
	 * Paste is not in this list, so update never changes its state.
	 */
	public static String[] MENU_STATE_CAPTURE = { "edit06", "edit07", "edit09", "edit10" };

	/**
	 * Owning frame that receives every action and answers every state query. Most listeners test
	 * it for null, but updateMenuItemEnabledState uses it without a test.
	 */
	private MainFrame parentFrame = null;

	private Font menuFont = new Font("Sequi", Font.PLAIN, 12);
	private Font menuItemFont = new Font("Sequi", Font.PLAIN, 12);
	private Color menuBgColor = new Color(255, 255, 255);
	/**
	 * Holds all nine mode check-box items (Add, Capture, Move, Pan, Zoom In, Zoom Out, Select,
	 * Feature Attributes, Measure Distance), so selecting one deselects the others.
	 */
	private ButtonGroup menuButtonGroup = new ButtonGroup();

	public MainMenu(MainFrame parent) {
		super();
		parentFrame = parent;
		setBorderPainted(true);
		// Empty border that only adds 2 pixels of space below the bar and paints nothing.
		setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		// Menus appear left to right in the order createMenu adds them.
		createMenu();
	}

	/**
	 * The name becomes the id that getMenuItemByName matches. A positive keyCode becomes a Ctrl
	 * shortcut, e.g. KeyEvent.VK_S gives Ctrl+S for Save Project; callers pass -1 for no shortcut.
	 */
	private void setupMenuItem(JMenuItem mi, String name, int keyCode) {
		mi.setName(name);
		mi.setFont(menuItemFont);
		mi.setBackground(menuBgColor);
		if (keyCode > 0)
			mi.setAccelerator(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_MASK));
	}

	private JMenuItem createMenuItem(String title, String name, int keyCode) {
		JMenuItem mi = new JMenuItem(title);
		setupMenuItem(mi, name, keyCode);
		return mi;
	}

	/**
	 * Check-box variant used for map modes. It starts deselected, and each caller adds it to
	 * menuButtonGroup itself.
	 */
	private JCheckBoxMenuItem createCheckBoxMenuItem(String title, String name, int keyCode) {
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem(title);
		setupMenuItem(mi, name, keyCode);
		mi.setSelected(false);
		return mi;
	}

	/**
	 * True when the id equals the site or the route layer id of the network diagram manager. A
	 * null id or a missing frame gives false, so callers can pass the possibly null result of
	 * getActiveLayerId or getCapturedLayerId straight in.
	 */
	private boolean isNetDiaLayer(String lid) {
		if (parentFrame != null && lid != null) {
			final String siteLid = parentFrame.getNetDiagramMng().getSiteLayerID();
			final String routeLid = parentFrame.getNetDiagramMng().getRouteLayerID();
			if (lid.equals(siteLid) || lid.equals(routeLid))
				return true;
		}
		return false;
	}

	/**
	 * Name of the active layer in the active project's map controller; isNetDiaLayer treats it as
	 * the layer id. Returns null when there is no frame.
	 */
	private String getActiveLayerId() {
		if (parentFrame != null)
			return parentFrame.getActivePrj().getMapController().getActiveLayerName();
		return null;
	}

	/**
	 * Layer id of the current feature capture, or null when nothing is captured. Delete uses it to
	 * block captures taken on a network diagram layer even when another layer is active.
	 */
	private String getCapturedLayerId() {
		if (parentFrame != null) {
			if (parentFrame.getActivePrj().getMapController().getMapData().getFeaturesCapture() == null)
				return null;
			return parentFrame.getActivePrj().getMapController().getMapData().getFeaturesCapture().getLayerId();
		}
		return null;
	}

	/**
	 * Each create method returns a finished JMenu with its listeners already attached.
	 */
	private void createMenu() {
		JMenu mi = null;

		mi = createFileMenu();
		add(mi);
		mi = createEditMenu();
		add(mi);
		mi = createViewMenu();
		add(mi);
		mi = createLayerMenu();
		add(mi);
		mi = createAnalysisMenu();
		add(mi);
		mi = createToolsMenu();
		add(mi);
		mi = createHelpMenu();
		add(mi);
	}

	private JMenu createFileMenu() {
		JMenuItem mi = null;
		JMenu mFile = new JMenu("File");
		mFile.setFont(menuFont);
		mFile.setMnemonic('F');

		mi = createMenuItem("New Project...", FILE_NEW_PRJ, KeyEvent.VK_N);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.newProject();
				}
			}
		});
		mFile.add(mi);
		mi = createMenuItem("Open Project...", FILE_OPEN_PRJ, KeyEvent.VK_O);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.openProject();
				}
			}
		});
		mFile.add(mi);
		mi = createMenuItem("Close Project", FILE_CLOSE_PRJ, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.closeActiveProject();
				}
			}
		});
		mFile.add(mi);
		mFile.addSeparator();

		mi = createMenuItem("Project Properties...", FILE_PRJ_PROPS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.editPrjProps();
				}
			}
		});
		mFile.add(mi);
		mFile.addSeparator();

		mi = createMenuItem("Save Project", FILE_SAVE_PRJ, KeyEvent.VK_S);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.savePrj();
				}
			}
		});
		mFile.add(mi);
		mi = createMenuItem("Save Project As...", FILE_SAVE_PRJ_AS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.savePrjAs();
				}
			}
		});
		mFile.add(mi);
		mFile.addSeparator();

		mi = createMenuItem("Settings...", FILE_SETTINGS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.updateAppSettings();
				}
			}
		});
		mFile.add(mi);

		mFile.addSeparator();

		mi = createMenuItem("Exit", FILE_EXIT, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					// Sends a WINDOW_CLOSING event to the frame's first window listener, so Exit
					// takes the same path as closing the window. This needs at least one
					// registered listener, or the array index throws.
					parentFrame.getWindowListeners()[0].windowClosing(new WindowEvent(parentFrame, WindowEvent.WINDOW_CLOSING));
				} else {
					// With no frame there is no close handler to run, so the JVM stops directly.
					System.exit(0);
				}
			}
		});
		mFile.add(mi);
		return mFile;
	}

	private JMenu createEditMenu() {
		JMenuItem mi = null;
		JMenu mEdit = new JMenu("Edit");
		mEdit.setFont(menuFont);
		mEdit.setMnemonic('E');

		mi = createMenuItem("Undo", EDIT_UNDO, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.undo();
				}
			}
		});
		mEdit.add(mi);
		mi = createMenuItem("Redo", EDIT_REDO, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.redo();
				}
			}
		});
		mEdit.add(mi);
		mEdit.addSeparator();

		mi = createCheckBoxMenuItem("Add Feature", EDIT_ADD_FEATURE, -1);
		mi.setSelected(false);
		// Joining the group makes this item exclusive with the other mode items.
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Network diagram layers are edited only through their manager. By the time this
				// listener runs, the click has already selected Add Feature in the group. Clicking
				// Pan moves the group, the toolbar and the frame mode back to Pan.
				if (isNetDiaLayer(getActiveLayerId())) {
					JOptionPane.showMessageDialog(parentFrame, "Operation disabled! Use network diagram manager to add features!", "Warning", JOptionPane.WARNING_MESSAGE);
					// The lookup runs at click time, after createMenu has added the View menu, so
					// the Pan item is found even though it is built after this menu.
					final JMenuItem jmItem = getMenuItemByName(VIEW_PAN);
					jmItem.doClick();
					return;
				}

				// buttonToMenuMap is keyed by the menu id. When a toolbar toggle exists, it is
				// selected in its own group so toolbar and menu agree; if none exists, only this
				// step is skipped.
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(EDIT_ADD_FEATURE);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setAddNewFeatureModeOn();
			}
		});
		mEdit.add(mi);
		mi = createCheckBoxMenuItem("Capture Feature", EDIT_CAPTURE_FEATURE, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(EDIT_CAPTURE_FEATURE);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);

				if (parentFrame != null)
					parentFrame.setCaptureFeatureModeOn();
			}
		});
		mEdit.add(mi);
		mi = createCheckBoxMenuItem("Move Feature", EDIT_MOVE_FEATURE, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same guard as Add Feature: a warning, then a click on Pan undoes the mode
				// selection the click just made.
				if (isNetDiaLayer(getActiveLayerId())) {
					JOptionPane.showMessageDialog(parentFrame, "Operation disabled! Use network diagram manager to manage features!", "Warning",
							JOptionPane.WARNING_MESSAGE);
					final JMenuItem jmItem = getMenuItemByName(VIEW_PAN);
					jmItem.doClick();
					return;
				}

				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(EDIT_MOVE_FEATURE);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);

				if (parentFrame != null)
					parentFrame.setMoveFeatureModeOn();
			}
		});
		mEdit.add(mi);
		mEdit.addSeparator();
		mi = createMenuItem("Cut Captured Feature", EDIT_CUT, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.cutCapturedFeatures();
				}
			}
		});
		mEdit.add(mi);
		mi = createMenuItem("Copy Captured Feature", EDIT_COPY, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.copyCapturedFeatures();
				}
			}
		});
		mEdit.add(mi);
		mi = createMenuItem("Paste Feature", EDIT_PASTE, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Paste is not a mode item, so after the warning there is no selection to undo and
				// the action just stops.
				if (isNetDiaLayer(getActiveLayerId())) {
					JOptionPane.showMessageDialog(parentFrame, "Operation disabled! Use network diagram manager to manage features!", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				if (parentFrame != null) {
					parentFrame.pasteFeatures();
				}
			}
		});
		mEdit.add(mi);
		mi = createMenuItem("Delete Captured Feature", EDIT_DEL_CAPTURED_FEATURE, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Checks both the active layer and the layer the capture was taken on; if either
				// is a network diagram layer the delete is blocked. With no capture, the second
				// check is false.
				if (isNetDiaLayer(getActiveLayerId()) || isNetDiaLayer(getCapturedLayerId())) {
					JOptionPane.showMessageDialog(parentFrame, "Operation disabled! Use network diagram manager to delete features!", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				if (parentFrame != null) {
					parentFrame.deleteCapturedFeatures();
				}
			}
		});
		mEdit.add(mi);
		mi = createMenuItem("Release Capture", EDIT_RELEASE_CAPTURE, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.releaseCapture();
				}
			}
		});
		mEdit.add(mi);

		mEdit.addSeparator();

		mi = createMenuItem("Active Layer Legend...", EDIT_LAYER_LEG, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null) {
					parentFrame.editActiveLayerLegend();
				}
			}
		});
		mEdit.add(mi);

		return mEdit;
	}

	private JMenu createViewMenu() {
		JMenuItem mi = null;
		JMenu mView = new JMenu("View");
		mView.setFont(menuFont);
		mView.setMnemonic('V');

		mi = createCheckBoxMenuItem("Pan Map", VIEW_PAN, -1);
		// Pan is the starting mode. The group keeps at most one item selected, so all other mode
		// items begin deselected.
		mi.setSelected(true);//default
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(VIEW_PAN);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setPanModeOn();
			}
		});
		mView.add(mi);
		mView.addSeparator();
		mi = createCheckBoxMenuItem("Zoom Map In", VIEW_ZOOM_IN, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(VIEW_ZOOM_IN);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setZoomInModeOn();
			}
		});
		mView.add(mi);

		mi = createCheckBoxMenuItem("Zoom Out", VIEW_ZOOM_OUT, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(VIEW_ZOOM_OUT);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setZoomOutModeOn();
			}
		});
		mView.add(mi);
		// One-shot commands like this one are not in the mode group, so the current mode stays
		// selected after they run.
		mi = createMenuItem("Zoom to Previous Extent", VIEW_ZOOM_PREV, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.zoomMapToPrevState();
			}
		});
		mView.add(mi);
		mi = createMenuItem("Zoom to Active Layer", VIEW_ZOOM_TO_LAYER, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.zoomMapToActiveLayer();
			}
		});
		mView.add(mi);
		mi = createMenuItem("Zoom to Full Extent", VIEW_UNZOOM, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.zoomMapToInitialExtent();
			}
		});
		mView.add(mi);
		mView.addSeparator();
		mi = createCheckBoxMenuItem("Select Features", VIEW_SELECT, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(VIEW_SELECT);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setSelectModeOn();
			}
		});
		mView.add(mi);
		mi = createMenuItem("Zoom to Selection", VIEW_ZOOM_TO_SEL, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.zoomMapToSelection();
			}
		});
		mView.add(mi);
		mi = createMenuItem("Clear Selection", VIEW_CLEAR_SEL, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.clearSelection();
			}
		});
		mView.add(mi);
		mView.addSeparator();
		mi = createCheckBoxMenuItem("Feature Attributes", VIEW_FEATURE_ATTRS, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(VIEW_FEATURE_ATTRS);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null) {
					// Unlike the other mode items, this one also opens the attributes dialog right
					// after switching the mode.
					parentFrame.setViewAttrsModeOn();
					parentFrame.popupLayerAttrsDlg();
				}
			}
		});
		mView.add(mi);

		mi = createMenuItem("Sel Feature Attributes", VIEW_SEL_FEATURE_ATTRS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.viewSelFeaturesAttrs();
			}
		});
		mView.add(mi);

		mView.addSeparator();
		// setupMenuItem always adds the Ctrl mask, so the shortcut is Ctrl+F5, not plain F5.
		mi = createMenuItem("Refresh", VIEW_REFRESH, KeyEvent.VK_F5);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.refreshMap();
			}
		});
		mView.add(mi);

		return mView;
	}

	private JMenu createLayerMenu() {
		JMenuItem mi = null;
		JMenu mLayer = new JMenu("Layer");
		mLayer.setFont(menuFont);
		mLayer.setMnemonic('L');

		mi = createMenuItem("New Vector Layer...", LAYER_NEW_VEC, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.createVectorLayer();
			}
		});
		mLayer.add(mi);

		mi = createMenuItem("New Raster Layer...", LAYER_NEW_RASTER, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.createRasterLayer();
			}
		});
		mLayer.add(mi);

		mLayer.addSeparator();

		mi = createMenuItem("Add Vector Layer...", LAYER_ADD_VEC, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.addVectorLayer();
			}
		});
		mLayer.add(mi);

		mi = createMenuItem("Add Raster Layer...", LAYER_ADD_RASTER, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.addRasterLayer();
			}
		});
		
		mLayer.add(mi);
		
		mi = createMenuItem("Add PostGIS Layer...", LAYER_ADD_POSTGIS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.addPostgisLayer();
			}
		});
		mLayer.add(mi);

		mi = createMenuItem("Delete Layer", LAYER_DELETE, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.deleteActiveLayer();
			}
		});
		mLayer.add(mi);

		mLayer.addSeparator();

		mi = createMenuItem("Move Layer Up", LAYER_MOVE_UP, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.moveActiveLayerUp();
			}
		});
		mLayer.add(mi);

		mi = createMenuItem("Move Layer Down", LAYER_MOVE_DOWN, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.moveActiveLayerDown();
			}
		});
		mLayer.add(mi);
		mLayer.addSeparator();

		mi = createMenuItem("Layer Properties...", LAYER_PROPS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.viewActiveLayerProps();
			}
		});
		mLayer.add(mi);

		return mLayer;
	}

	private JMenu createAnalysisMenu() {
		JMenuItem mi = null;
		JMenu mAnalysis = new JMenu("Analysis");
		mAnalysis.setFont(menuFont);
		mAnalysis.setMnemonic('A');

		mi = createCheckBoxMenuItem("Measure Distance", ANALYSIS_DISTANCE, -1);
		mi.setSelected(false);
		menuButtonGroup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JToggleButton btn = ViewToolbar.buttonToMenuMap.get(ANALYSIS_DISTANCE);
				if (btn != null)
					ViewToolbar.buttonStateGroup.setSelected(btn.getModel(), true);
				if (parentFrame != null)
					parentFrame.setMeasureDistanceModeOn();
			}
		});
		mAnalysis.add(mi);
		mi = createMenuItem("Measure Selected Features...", ANALYSIS_MEASURE_SELF, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.measureSelectedFeatures();
			}
		});
		mAnalysis.add(mi);
		return mAnalysis;
	}

	private JMenu createToolsMenu() {
		JMenuItem mi = null;
		JMenu mTools = new JMenu("Tools");
		mTools.setFont(menuFont);
		mTools.setMnemonic('T');

		// The shortcut is Ctrl+F.
		mi = createMenuItem("Map Query...", TOOLS_MAP_QUERY, KeyEvent.VK_F);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.buildAndExecMapQuery();
			}
		});
		mTools.add(mi);
		mTools.addSeparator();
		// Opens the same dialog as Feature Attributes but does not change the map mode or the mode
		// selection.
		mi = createMenuItem("Attributes Table...", TOOLS_ATTRS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.popupLayerAttrsDlg();
			}
		});
		mTools.add(mi);
		mTools.addSeparator();
		mi = createMenuItem("Spatial Alternatives...", TOOLS_SPALTS, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.popupSpAltsMng();
			}
		});
		mTools.add(mi);
		mTools.addSeparator();
		mi = createMenuItem("Network Diagram...", TOOLS_NETDIA, -1);

		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (parentFrame != null)
					parentFrame.popupNetDiaMng();
			}
		});
		mTools.add(mi);

		return mTools;
	}

	private JMenu createHelpMenu() {
		JMenuItem mi = null;
		JMenu mHelp = new JMenu("Help");
		mHelp.setFont(menuFont);
		mHelp.setMnemonic('H');

		// The shortcut is Ctrl+F1.
		mi = createMenuItem("User's Guide", HELP_CONTENT, KeyEvent.VK_F1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Expects manual.pdf directly in the application directory and opens it with
					// the system's default viewer through Desktop.
					Desktop.getDesktop().open(new File(AppStarter.getAppDir() + File.separatorChar + "manual.pdf"));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "\u0421annot locate manual - " + AppStarter.getAppDir() + File.separatorChar + "manual.pdf");
				}
			}
		});
		mHelp.add(mi);

		mHelp.addSeparator();

		mi = createMenuItem("About...", HELP_ABOUT, -1);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new dialog is built and centred on each click before it is shown.
				AboutBox2 aboutBox = new AboutBox2();
				UIUtils.dlgToScreenCenter(aboutBox);
				aboutBox.setVisible(true);
			}
		});
		mHelp.add(mi);
		return mHelp;
	}

	/**
	 * Linear search over the items placed directly in each top-level menu, comparing ids without
	 * regard to case. Separators are not JMenuItems and are skipped. Returns the first match in
	 * menu order, or null for a null or unknown id.
	 */
	public JMenuItem getMenuItemByName(String name) {
		if (name == null)
			return null;
		final int sz1 = getComponentCount();
		for (int i = 0; i < sz1; ++i) {
			final Component cmp1 = getComponent(i);
			if (cmp1 instanceof JMenu) {
				final JMenu jmenu = (JMenu)cmp1;
				final int sz2 = jmenu.getMenuComponentCount();
				for (int j = 0; j < sz2; ++j) {
					final Component cmp2 = jmenu.getMenuComponent(j);
					if (cmp2 instanceof JMenuItem) {
						final JMenuItem jmitem = (JMenuItem)cmp2;
						if (name.equalsIgnoreCase(jmitem.getName()))
							return jmitem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sets the menu item of each known id to the given state. It then looks for a toolbar button
	 * of the same name in the project, view and edit toolbars, in that order, and updates only the
	 * first one found. A null or empty array does nothing, and an id with no menu item is skipped,
	 * toolbar included.
	 */
	public void updateMenuItemEnabledState(String[] names, boolean state) {
		if (names == null || names.length <= 0)
			return;
		for (int i = 0; i < names.length; ++i) {
			final String name = names[i];
			final JMenuItem mi = getMenuItemByName(name);
			if (mi != null) {
				mi.setEnabled(state);
				AbstractButton btn = parentFrame.getPrjToolbar().getButtonByName(name);
				if (btn != null) {
					btn.setEnabled(state);
				} else {
					btn = parentFrame.getViewToolbar().getButtonByName(name);
					if (btn != null) {
						btn.setEnabled(state);
					} else {
						btn = parentFrame.getEditToolbar().getButtonByName(name);
						if (btn != null)
							btn.setEnabled(state);
					}
				}
			}
		}
	}

	/**
	 * Notifications from anything other than a MapController are ignored. arg is cast to MapEvent
	 * without a check, so a MapController must always pass one. Event types not handled in the
	 * switch leave the menu unchanged.
	 */
	public void update(Observable obj, Object arg) {
		if (!(obj instanceof MapController))
			return;
		final MapController mapController = (MapController)obj;
		final MapEvent mapEvent = (MapEvent)arg;

		switch (mapEvent.getEventType()) {
		case 105:
			// feature capture changed
			{
				// The capture items follow whether any capture exists: capturing a feature enables
				// copy, cut, delete and release, and losing the capture disables them again.
				final boolean featuresCaptureExists = mapController.getMapData().featuresCaptureExists();
				updateMenuItemEnabledState(MENU_STATE_CAPTURE, featuresCaptureExists);
			}
			break;
		// The selection items mirror selectionExists(); true enables view08, view09, view11 and
		// analysis06, and false disables them.
		case 3:
			// selection changed
			if (mapController.selectionExists())
				updateMenuItemEnabledState(MENU_STATE_SELECT_F, true);
			else
				updateMenuItemEnabledState(MENU_STATE_SELECT_F, false);
			break;
		// Each of these codes re-reads both flags from the map data. Undo and Redo each get their
		// own call because the flags can differ, e.g. canUndo false with canRedo true disables
		// Undo and enables Redo.
		case 106:
		case 107:
		case 109:
		case 110:
		// undo/redo availability may have changed
		{
			final boolean canUndo = mapController.getMapData().canUndo();
			final boolean canRedo = mapController.getMapData().canRedo();

			updateMenuItemEnabledState(new String[] {
				EDIT_UNDO
			}, canUndo);
			updateMenuItemEnabledState(new String[] {
				EDIT_REDO
			}, canRedo);
		}
		break;
		} //switch (mapEvent.getEventType())
	} //update()

}

/*
 * A non-modal Swing dialog that shows a map layer's attributes in a table backed by
 * LayerAttrsTableModel, with a toolbar for edit mode, statistics, undo/redo, cut/copy/paste,
 * delete and apply. Data comes in through setTableData, or through update, which reloads from the
 * MapController on a map event of type 4. Cell edits build up as a history inside the model; apply
 * writes them to the layer's data source through LayerEditorUtils, and closing the dialog or
 * receiving an update first asks whether pending edits should be saved. The mode toggle sets which
 * buttons are enabled, the model mode (1 off, 2 on) and the table's selection rules, which differ
 * between layer types 1–3 and type 5 grid layers.
 */
package org.altevex.gis.ui.layer;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapEvent;
import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.LayerEditorUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.altevex.gis.MainFrame;
import org.altevex.gis.Project;
import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.ui.utils.ClipboardManager;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.utils.Utils;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.geotools.map.MapLayer;

public class LayerAttrsDlg extends JDialog implements Observer {
	/**
	 * The owner frame cast to MainFrame; its net diagram manager supplies the site and route layer
	 * ids that cannot be edited here.
	 */
	private MainFrame mainFrame = null;
	/**
	 * Null until setTableData or update supplies a controller, and cleared when update comes from
	 * another Observable; apply refuses to write while it is null.
	 */
	private MapController mapController = null;
	private ClipboardManager clipboardManager = new ClipboardManager();
	/**
	 * Every handler casts this table's model to LayerAttrsTableModel, so setting a model of
	 * another type would break them all.
	 */
	private JTable tblAttrValues = new JTable(new LayerAttrsTableModel());
	/**
	 * Its selected state is read by handleModeChangedAction and setupCellSelectionParams to pick
	 * button states and selection rules.
	 */
	private JToggleButton btnMode = null;
	private JButton btnStat = null;
	private JButton btnUndo = null;
	private JButton btnRedo = null;
	private JButton btnCut = null;
	private JButton btnCopy = null;
	private JButton btnPaste = null;
	private JButton btnDelete = null;
	private JButton btnApply = null;
	private Font arial12p = new Font("Arial", Font.PLAIN, 12);

	public LayerAttrsDlg(Frame owner, String title) {
		// The false argument makes the dialog non-modal, so the main frame stays usable while it
		// is open.
		super(owner, title, false);

		// The owner must be a MainFrame, otherwise this cast throws and the dialog is never built.
		mainFrame = (MainFrame) owner;

		// обработка закрытия диалога
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Together with DO_NOTHING_ON_CLOSE this sends every close attempt through
		// handleWindowCloseAction, which can keep the dialog open.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				handleWindowCloseAction();
			};
		});

		// регистрация действия на нажатие клавиши "ESC"
		InputMap inmap = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child component has focus, including the
		// table.
		inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
		// actionESC is a field initializer, so it is already set when the constructor body reaches
		// this line.
		this.getRootPane().getActionMap().put("esc", actionESC);

		// инициализация графических компонент диалога
		guiInit();

		setResizable(true);
		// pack runs after guiInit so the size comes from the toolbar plus the 200x250 preferred
		// size of the scroll pane.
		pack();
	};

	Action actionESC = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			// реагируем на нажатие клавиши "ESC" в любом компоненте диалога
			handleWindowCloseAction();
		}
	};

	/**
	 * Disposes only when haveToSaveChanges is false; clearing the history first means edits the
	 * user declined are discarded. Answering Yes keeps the dialog open so the user can press
	 * Apply.
	 */
	private void handleWindowCloseAction() {
		if (!haveToSaveChanges()) {
			((LayerAttrsTableModel) tblAttrValues.getModel()).resetCellUpdatesHistory();
			dispose();
		};
	};

	/**
	 * True only when the model reports pending edits (a non-null map) and the user answers Yes;
	 * closing the confirm box counts as No.
	 */
	private boolean haveToSaveChanges() {
		LinkedHashMap<String, Object> map =
			((LayerAttrsTableModel) tblAttrValues.getModel()).getUpdatedCellValues();
		if (map == null) return false;
        int answer = JOptionPane.showConfirmDialog(this,
			"Some table cells were edited! Do you want to save changes?", "Warning",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) return true;
		return false;
	};

	/**
	 * Must run before any handler, since they all use the buttons and table set up here; only the
	 * mode and statistics buttons start enabled.
	 */
	private void guiInit() {
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Used as both minimum and maximum size so the toolbar keeps each button at 30x30.
		Dimension d30x30 = new Dimension(30, 30);

		JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		toolbar.setBorderPainted(false);
		toolbar.setRollover(true);
		toolbar.setOpaque(false);
		toolbar.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

		// кнопка вкл/выкл режима редактирования
		ImageIcon imgMode = UIUtils.createImageIcon("/org/altevex/gis/ui/img/toggle-edit-mode.png");
		btnMode = new JToggleButton(imgMode);
		btnMode.setFont(arial12p);
		btnMode.setMinimumSize(d30x30);
		btnMode.setMaximumSize(d30x30);
		btnMode.setToolTipText("Toggle Edit Mode On/Off");
		// For the net diagram's site and route layers the toggle is pushed back off and the method
		// returns before handleModeChangedAction, so the table and buttons stay as they were.
		btnMode.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// if field/table layer is loaded
				String layerId = ((LayerAttrsTableModel) tblAttrValues.getModel()).getLayerId();
                // A null layer id means no layer is loaded; the check is skipped and the mode
                // still changes.
                if (layerId != null) {
					boolean isSiteLayer = layerId.equals(mainFrame.getNetDiagramMng().getSiteLayerID());
					boolean isRouteLayer = layerId.equals(mainFrame.getNetDiagramMng().getRouteLayerID());
					if (isSiteLayer || isRouteLayer) {
						JOptionPane.showMessageDialog(mainFrame, "Layer \"" + layerId + " \" is not editable!",
							"Info", JOptionPane.INFORMATION_MESSAGE);
						btnMode.setSelected(false);
						return;
					};
                };
				handleModeChangedAction();
			};
		});
		toolbar.add(btnMode);

		toolbar.addSeparator();

		// кнопка посчитать статистику
		ImageIcon imgStat = UIUtils.createImageIcon("/org/altevex/gis/ui/img/statistics.png");
		btnStat = new JButton(imgStat);
		btnStat.setFont(arial12p);
		btnStat.setMinimumSize(d30x30);
		btnStat.setMaximumSize(d30x30);
		btnStat.setToolTipText("Statistics");
		btnStat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleCalcStatAction();
			};
		});
		toolbar.add(btnStat);

		toolbar.addSeparator();

		// кнопка undo
		ImageIcon imgUndo = UIUtils.createImageIcon("/org/altevex/gis/ui/img/undo.png");
		btnUndo = new JButton(imgUndo);
		btnUndo.setFont(arial12p);
		btnUndo.setMinimumSize(d30x30);
		btnUndo.setMaximumSize(d30x30);
		btnUndo.setToolTipText("Undo");
		btnUndo.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleUndoAction();
			};
		});
		// Editing buttons stay disabled until edit mode is switched on by handleModeChangedAction.
		btnUndo.setEnabled(false);
		toolbar.add(btnUndo);

		// кнопка redo
		ImageIcon imgRedo = UIUtils.createImageIcon("/org/altevex/gis/ui/img/redo.png");
		btnRedo = new JButton(imgRedo);
		btnRedo.setFont(arial12p);
		btnRedo.setMinimumSize(d30x30);
		btnRedo.setMaximumSize(d30x30);
		btnRedo.setToolTipText("Redo");
		btnRedo.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleRedoAction();
			};
		});
		btnRedo.setEnabled(false);
		toolbar.add(btnRedo);

		toolbar.addSeparator();

		// кнопка cut
		ImageIcon imgCut = UIUtils.createImageIcon("/org/altevex/gis/ui/img/cut.png");
		btnCut = new JButton(imgCut);
		btnCut.setFont(arial12p);
		btnCut.setMinimumSize(d30x30);
		btnCut.setMaximumSize(d30x30);
		btnCut.setToolTipText("Cut");
		btnCut.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleCutToClipboardAction();
			};
		});
		btnCut.setEnabled(false);
		toolbar.add(btnCut);

		// кнопка copy
		ImageIcon imgCopy = UIUtils.createImageIcon("/org/altevex/gis/ui/img/copy.png");
		btnCopy = new JButton(imgCopy);
		btnCopy.setFont(arial12p);
		btnCopy.setMinimumSize(d30x30);
		btnCopy.setMaximumSize(d30x30);
		btnCopy.setToolTipText("Copy");
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleCopyToClipboardAction();
			};
		});
		btnCopy.setEnabled(false);
		toolbar.add(btnCopy);

		// кнопка paste
		ImageIcon imgPaste = UIUtils.createImageIcon("/org/altevex/gis/ui/img/paste.png");
		btnPaste = new JButton(imgPaste);
		btnPaste.setFont(arial12p);
		btnPaste.setMinimumSize(d30x30);
		btnPaste.setMaximumSize(d30x30);
		btnPaste.setToolTipText("Paste");
		btnPaste.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handlePasteFromClipboardAction();
			};
		});
		btnPaste.setEnabled(false);
		toolbar.add(btnPaste);

		// кнопка delete
		ImageIcon imgDel = UIUtils.createImageIcon("/org/altevex/gis/ui/img/delete.png");
		btnDelete = new JButton(imgDel);
		btnDelete.setFont(arial12p);
		btnDelete.setMinimumSize(d30x30);
		btnDelete.setMaximumSize(d30x30);
		btnDelete.setToolTipText("Delete Selected");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleDeleteSelectionAction();
			};
		});
		btnDelete.setEnabled(false);
		toolbar.add(btnDelete);

		toolbar.addSeparator();

		// кнопка apply changes
		ImageIcon imgApply = UIUtils.createImageIcon("/org/altevex/gis/ui/img/apply.png");
		btnApply = new JButton(imgApply);
		btnApply.setFont(arial12p);
		btnApply.setMinimumSize(d30x30);
		btnApply.setMaximumSize(d30x30);
		btnApply.setToolTipText("Apply Changes");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleApplyChangesAction();
			};
		});
		btnApply.setEnabled(false);
		toolbar.add(btnApply);

		contentPane.add(toolbar, BorderLayout.NORTH);

		// With reordering disabled, view and model column indices stay equal, which
		// handleCalcStatAction relies on.
		tblAttrValues.getTableHeader().setReorderingAllowed(false);
		tblAttrValues.setFont(new Font("Arial", Font.PLAIN, 12));
		// Only an initial setting; setupCellSelectionParams replaces it once data is loaded.
		tblAttrValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns keep their own widths and the scroll pane shows a horizontal scrollbar instead
		// of squeezing them.
		tblAttrValues.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tblAttrValues.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				handleCellSelectionChangedAction();
			}
		});

		JScrollPane scroll = new JScrollPane(tblAttrValues);
		scroll.setPreferredSize(new Dimension(200, 250));
		contentPane.add(scroll, BorderLayout.CENTER);
 
        this.setContentPane(contentPane);
	};

	private void handleCellSelectionChangedAction() {
	};

	/**
	 * Reapplies the selection rules first, then in view mode enables only statistics and sets
	 * model mode 1; in edit mode it does the reverse and sets mode 2. Undo and redo are enabled
	 * even with an empty history; they then just get null from the model and do nothing.
	 */
	private void handleModeChangedAction() {
		// False because the type 5 row header renderer is already installed when data was loaded.
		setupCellSelectionParams(false);

		boolean isSelected = btnMode.isSelected();
		if (!isSelected) {
			btnStat.setEnabled(true);
			btnUndo.setEnabled(false);
			btnRedo.setEnabled(false);
			btnCut.setEnabled(false);
			btnCopy.setEnabled(false);
			btnPaste.setEnabled(false);
			btnDelete.setEnabled(false);
			btnApply.setEnabled(false);
			((LayerAttrsTableModel) tblAttrValues.getModel()).setModelMode(1);
		} else {
			btnStat.setEnabled(false);
			btnUndo.setEnabled(true);
			btnRedo.setEnabled(true);
			btnCut.setEnabled(true);
			btnCopy.setEnabled(true);
			btnPaste.setEnabled(true);
			btnDelete.setEnabled(true);
			btnApply.setEnabled(true);
			((LayerAttrsTableModel) tblAttrValues.getModel()).setModelMode(2);
		};
	};

	private void handleUndoAction() {
		// The model returns the changed cell as "row;col", so "12;3" selects model row 12, column
		// 3. On null there is nothing to undo and the selection stays. The model indices are
		// turned into view indices, as the table may be sorted.
		String key = ((LayerAttrsTableModel) tblAttrValues.getModel()).undo();
		if (key != null) {
			String[] arr = key.split(";");
			int row = Integer.parseInt(arr[0]);
			int col = Integer.parseInt(arr[1]);
			tblAttrValues.changeSelection(tblAttrValues.convertRowIndexToView(row),
				tblAttrValues.convertColumnIndexToView(col), false, false);
		};
	};

	/**
	 * Works like handleUndoAction, taking the "row;col" key from the model's redo and selecting
	 * that cell; null leaves the selection as it is.
	 */
	private void handleRedoAction() {
		String key = ((LayerAttrsTableModel) tblAttrValues.getModel()).redo();
		if (key != null) {
			String[] arr = key.split(";");
			int row = Integer.parseInt(arr[0]);
			int col = Integer.parseInt(arr[1]);
			tblAttrValues.changeSelection(tblAttrValues.convertRowIndexToView(row),
				tblAttrValues.convertColumnIndexToView(col), false, false);
		};
	};

	/**
	 * Builds the same text as handleCopyToClipboardAction, but clears each cell through the model
	 * right after reading it. For a 2x2 selection holding a, b / null, d the clipboard gets
	 * "a\tb\n \td" and all four cells become null.
	 */
	private void handleCutToClipboardAction() {
		int[] selCols = tblAttrValues.getSelectedColumns(); 
		int[] selRows = tblAttrValues.getSelectedRows();
		// An empty selection returns silently, leaving the clipboard unchanged.
		if (selCols == null || selRows == null || selCols.length <= 0 || selRows.length <=0) return;

		String str = "";
		for (int i = 0; i < selRows.length; i++) {
			// Selected rows are view indices; they are converted because the row sorter used for
			// types 1–3 may reorder rows.
			int row = tblAttrValues.convertRowIndexToModel(selRows[i]);
			if (i > 0) str = str + '\n';
			for (int j = 0; j < selCols.length; j++) {
				int col = tblAttrValues.convertColumnIndexToModel(selCols[j]);
				if (j > 0) str = str + '\t';
				Object val = tblAttrValues.getModel().getValueAt(row, col);
				if (val != null) str = str + val.toString();
				else str = str + " ";
				// Clearing comes after the read in the same step, so the text always holds the old
				// value.
				tblAttrValues.getModel().setValueAt(null, row, col);
			};
		};

		// The clipboard is written only once every selected cell has been cleared.
		clipboardManager.setSysClipboardContents(str);
	};

	/**
	 * Writes the selection as rows joined by newlines and cells joined by tabs, with a single
	 * space for null; the table is not changed.
	 */
	private void handleCopyToClipboardAction() {
		int[] selCols = tblAttrValues.getSelectedColumns(); 
		int[] selRows = tblAttrValues.getSelectedRows();
		if (selCols == null || selRows == null || selCols.length <= 0 || selRows.length <=0) return;

		String str = "";
		for (int i = 0; i < selRows.length; i++) {
			int row = tblAttrValues.convertRowIndexToModel(selRows[i]);
			if (i > 0) str = str + '\n';
			for (int j = 0; j < selCols.length; j++) {
				int col = tblAttrValues.convertColumnIndexToModel(selCols[j]);
				if (j > 0) str = str + '\t';
				Object val = tblAttrValues.getModel().getValueAt(row, col);
				if (val != null) str = str + val.toString();
				else str = str + " ";
			};
		};

		clipboardManager.setSysClipboardContents(str);
	};

	/**
	 * Flattens the clipboard into one row-major list, ignoring its row structure, then fills the
	 * selected cells in row-major order. For "1\t2\n3" and a 2x2 selection the cells get "1", "2",
	 * "3", "1", passed to the model as Strings.
	 */
	private void handlePasteFromClipboardAction() {
		int[] selCols = tblAttrValues.getSelectedColumns(); 
		int[] selRows = tblAttrValues.getSelectedRows();
		if (selCols == null || selRows == null || selCols.length <= 0 || selRows.length <=0) return;

		String str = clipboardManager.getSysClipboardContents();
		if (str == null) return;

		ArrayList<String> cellVals = new ArrayList<String>();
		// String.split drops trailing empty parts, but an empty line between others still becomes
		// one empty value: "a\n\nb" gives "a", "" and "b".
		String[] arr1 = str.split("\n");
		for (int i = 0; i < arr1.length; i++) {
			String[] arr2 = arr1[i].split("\t");
			for (int j = 0; j < arr2.length; j++) {
				cellVals.add(arr2[j]);
			};
		};

		// A clipboard of only tabs and line breaks gives no values, so nothing is pasted.
		if (cellVals.size() <= 0) return;

		// clipboard values are repeated cyclically over the selection
		int index = 0;
		for (int i = 0; i < selRows.length; i++) {
			int row = tblAttrValues.convertRowIndexToModel(selRows[i]);
			for (int j = 0; j < selCols.length; j++) {
				int col = tblAttrValues.convertColumnIndexToModel(selCols[j]);
				// Wrapping the index repeats the clipboard values when the selection holds more
				// cells than the clipboard.
				if (index >= cellVals.size()) index = 0;
				tblAttrValues.getModel().setValueAt(cellVals.get(index++), row, col);
			};
		};
	};

	/**
	 * Sets every selected cell to null through the model, going column by column; unlike cut, copy
	 * and paste it warns when nothing is selected.
	 */
	private void handleDeleteSelectionAction() {
		int[] selCols = tblAttrValues.getSelectedColumns(); 
		int[] selRows = tblAttrValues.getSelectedRows();
		if (selCols == null || selRows == null || selCols.length <= 0 || selRows.length <=0) {
			JOptionPane.showMessageDialog(this, "There are no selected cells to clear!", "Warning", JOptionPane.WARNING_MESSAGE);			
			return;
		};

		for (int i = 0; i < selCols.length; i++) {
			int col = tblAttrValues.convertColumnIndexToModel(selCols[i]);
			for (int j = 0; j < selRows.length; j++) {
				int row = tblAttrValues.convertRowIndexToModel(selRows[j]);
				tblAttrValues.getModel().setValueAt(null, row, col);
			};
		};
	};

	/**
	 * Writes the model's pending edits to the layer's data source. On success the history is
	 * cleared and a message shown; on any exception the history is kept, so the user can fix the
	 * cause and apply again.
	 */
	private void handleApplyChangesAction() {
		if (mapController == null) {
			JOptionPane.showMessageDialog(this, "Internal error: map context is not initialized!", "Warning", JOptionPane.WARNING_MESSAGE);			
			((LayerAttrsTableModel) tblAttrValues.getModel()).resetCellUpdatesHistory();
			return;
		};

		String layerId = ((LayerAttrsTableModel) tblAttrValues.getModel()).getLayerId();
		LinkedHashMap<String, Object> mapu =
			((LayerAttrsTableModel) tblAttrValues.getModel()).getUpdatedCellValues();

		// A null map from the model means nothing was edited since the last reset.
		if (mapu == null) {
			JOptionPane.showMessageDialog(this, "There are no changes to save!", "Warning", JOptionPane.WARNING_MESSAGE);			
			return;
		};
	
		// Grid layers (type 5) are rewritten through the coverage reader. Any other type is
		// treated as a DataStore. When no data source is found for the layer, nothing is written:
		// the error is shown and the history kept.
		try {
			MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerId);
			int layerType = GisUtils.getMapLayerType(mapLayer);
			// The parent is the MainFrame owner given to the constructor.
			Project prj = ((MainFrame) this.getParent()).getActivePrj();
			// With no active project the method returns with no message and keeps the history.
			if (prj == null) return;
			MapDataSource mds = prj.getMapDsManager().getDataSourceByLid(layerId);
			if (mds != null) {
				// grid coverage layer
		 		if (layerType == 5) {
					LayerEditorUtils.rewriteGridCoverage((AbstractGridCoverage2DReader) mds.getDataSource(), mapu);
				} else {
					DataStore dataStore = (DataStore) mds.getDataSource();
					LayerEditorUtils.editVectorMapLayerAttrs(dataStore, mapLayer, mapu);
				};
			} else {
				// Thrown into the method's own catch so this case uses the same log and warning
				// path as failures in LayerEditorUtils.
				throw new Exception("Data source of map layer \"" + layerId + "\" is not found!");
			};

			((LayerAttrsTableModel) tblAttrValues.getModel()).resetCellUpdatesHistory();

			JOptionPane.showMessageDialog(this, "Map layer successfully updated!", "Info",
				JOptionPane.INFORMATION_MESSAGE);			
		} catch (Exception ex) {		
			System.err.println("LayerAttrsDlg.handleApplyChangesAction - " + ex.toString());
			JOptionPane.showMessageDialog(this, ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);			
		};
	};

	/**
	 * Builds a text report and shows it in a message box. For types 1–3 it describes the selected
	 * column and takes that column's numbers; for type 5 it describes the whole grid and takes
	 * every cell. Other types show nothing, and a null data array leaves only the header lines.
	 */
	private void handleCalcStatAction() {
		int selColIndex = 0;
		String strStat = "";
		Double[] data = null;

		LayerAttrsTableModel tmodel = (LayerAttrsTableModel) tblAttrValues.getModel();
		int layerType = tmodel.getLayerType();
		switch(layerType) {
		case 1:
		case 2:
		case 3:
			selColIndex = tblAttrValues.getSelectedColumn();
			// With no column selected nothing is shown.
			if (selColIndex < 0) return;

			strStat = strStat + tmodel.getLayerTitle() + '\n' + '\n';
			// The view column index goes straight to the model, which holds because column
			// reordering is disabled in guiInit.
			strStat = strStat + "Column name is " + tmodel.getColumnName(selColIndex) + '\n';
			strStat = strStat + "Column data type is " + tmodel.getColumnTypeAsStr(selColIndex) + '\n';
			strStat = strStat + "Row count = " + tmodel.getRowCount() + '\n';

			data = tmodel.getNumericColumnAsArray(selColIndex);
			break;
		case 5:
			// grid coverage layer
			strStat = strStat + tmodel.getLayerTitle() + '\n' + '\n';
			// Column 0 of a grid layer is the row header, so it is left out of the count, and
			// column 1 gives the data type.
			strStat = strStat + "Column count = " + (tmodel.getColumnCount() - 1) + '\n';
			strStat = strStat + "Row count = " + tmodel.getRowCount() + '\n';
			strStat = strStat + "Data type = " + tmodel.getColumnTypeAsStr(1) + '\n';

			data = tmodel.getNumericTableAsArray();
			break;
		default: return;
		};

		if (data != null) {
			strStat = strStat + '\n';

			// Each line appears only when its helper returns non-null; min, max and median are
			// shown as is, the others through roundValue with 3.
			Double[] dr = Utils.getMinMax(data);
			if (dr != null) strStat = strStat + "Min = " + dr[0] + ", Max = " + dr[1]  + '\n';

			Double sum = Utils.getSum(data);
			if (sum != null) strStat = strStat + "Sum = " +
				com.decerns.gislib2.utils.Utils.roundValue(sum, 3, false) + '\n';

			Double mean = Utils.getMean(data);
			if (mean != null) strStat = strStat + "Arithmetic mean = " +
				com.decerns.gislib2.utils.Utils.roundValue(mean, 3, false) + '\n';

			Double sd = Utils.getStdDev(data);
			Double sd2 = Utils.getStdDev2(data);
			// The standard deviation line needs both results, s from getStdDev and S from
			// getStdDev2.
			if (sd != null && sd2 != null) {
				strStat = strStat + "Standard deviation: s = " +
					 com.decerns.gislib2.utils.Utils.roundValue(sd, 3, false);
				strStat = strStat + ", S = " + com.decerns.gislib2.utils.Utils.roundValue(sd2, 3, false) + '\n';
			};

			Double mediane = Utils.getMediane(data);
			if (mediane != null) strStat = strStat + "Mediane = " + mediane + '\n';

			Double skw = Utils.getSkeweness(data);
			if (skw != null) strStat = strStat + "Skeweness = " +
				com.decerns.gislib2.utils.Utils.roundValue(skw, 3, false) + '\n';

			Double krt = Utils.getKurtosis(data);
			if (krt != null) strStat = strStat + "Kurtosis = " +
				com.decerns.gislib2.utils.Utils.roundValue(krt, 3, false) + '\n';
		};

		JOptionPane.showMessageDialog(this, strStat, "Statistics", JOptionPane.PLAIN_MESSAGE);			
	};

	/**
	 * Rebuilds the model from the controller's attributes within its attribute view area, then
	 * reinstalls the selection rules and the grid row header renderer.
	 */
	private void setTableModel(MapController mapController) {
		((LayerAttrsTableModel) tblAttrValues.getModel()).initModel(
			mapController.getAttrsInArea(mapController.getAttrViewArea()));
		setupCellSelectionParams(true);
	};

	/**
	 * Types 1–3 in view mode select a single column and get an auto-created row sorter; type 5 in
	 * view mode selects single rows and has auto sorting off, so grid rows keep their order. Edit
	 * mode allows multi-interval cell selection for both; other layer types leave the table
	 * untouched.
	 */
	private void setupCellSelectionParams(boolean setupCellRenderer) {
		boolean isSelected = btnMode.isSelected();
		int ltype = ((LayerAttrsTableModel) tblAttrValues.getModel()).getLayerType();
		switch(ltype) {
		case 1:
		case 2:
		case 3:
			if (!isSelected) {
				tblAttrValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				tblAttrValues.setColumnSelectionAllowed(true);
				tblAttrValues.setRowSelectionAllowed(false);
			} else {
				tblAttrValues.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				tblAttrValues.setColumnSelectionAllowed(true);
				tblAttrValues.setRowSelectionAllowed(true);
			};
			tblAttrValues.setAutoCreateRowSorter(true);
			break;
		case 5:
			// grid coverage layer: first column is a row header
			if (setupCellRenderer) {
				DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
				// The header background and centred text make column 0 look like a row header.
				cellRenderer.setBackground(tblAttrValues.getTableHeader().getBackground());
				cellRenderer.setHorizontalAlignment(JLabel.CENTER);
				tblAttrValues.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
			};
			if (!isSelected) {
				tblAttrValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				tblAttrValues.setColumnSelectionAllowed(false);
				tblAttrValues.setRowSelectionAllowed(true);
			} else {
				tblAttrValues.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				tblAttrValues.setColumnSelectionAllowed(true);
				tblAttrValues.setRowSelectionAllowed(true);
			};
			tblAttrValues.setAutoCreateRowSorter(false);
			break;
		default: return;
		};
	};

	/**
	 * Sets the toggle directly and applies the mode, without the site and route layer check done
	 * by the button's listener.
	 */
	public void setEditModeOn(boolean on) {
		btnMode.setSelected(on);
		handleModeChangedAction();
	};

	// init data table with layer attributes
	public void setTableData(MapController mapController, LinkedHashMap<String, LinkedHashMap<String, Object>> data) {
		this.mapController = mapController;
		((LayerAttrsTableModel) tblAttrValues.getModel()).initModel(data);
		setupCellSelectionParams(true);
	};

	/** update observer */
	public void update(Observable obj, Object arg) {
		if (!this.isVisible()) return;
		if (haveToSaveChanges()) return;

		((LayerAttrsTableModel) tblAttrValues.getModel()).resetCellUpdatesHistory();

		// An update from any other Observable clears the controller, so Apply reports an error
		// until a MapController update arrives.
		if (!(obj instanceof MapController)) {
			mapController = null;
			return;
		};

		mapController = (MapController) obj;
		// The argument is cast without a check, so a MapController must always notify with a
		// MapEvent.
		MapEvent mapEvent = (MapEvent) arg;
		// Only event type 4 reloads the table; any other event has by now only reset the edit
		// history.
		switch(mapEvent.getEventType()) {
		case 4:
			String lid = mapController.getActiveLayerName();
			if (lid != null) {
				boolean isSiteLayer = lid.equals(mainFrame.getNetDiagramMng().getSiteLayerID());
				boolean isRouteLayer = lid.equals(mainFrame.getNetDiagramMng().getRouteLayerID());
				if (isSiteLayer || isRouteLayer) {
					// Edit mode is forced off before the reload so a site or route layer opens
					// under view mode selection rules.
					btnMode.setSelected(false);
					handleModeChangedAction();
				};
			};
			setTableModel(mapController);
			break;
		default:
			break;
		};
	};
}

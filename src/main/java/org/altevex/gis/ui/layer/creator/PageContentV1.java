/*
 * Builds the first wizard page for a new vector layer, where the user enters a title, picks a
 * storage format (shapefile or PostGIS table) and chooses a target through a dialog, with an
 * option to load the layer into the map context. The target field is read-only and is filled only
 * by handleSetDsAction. It holds either a shapefile path with spaces changed to underscores, or a
 * semicolon-separated key=value string built by getPostgisConfig. The public getters decode that
 * same text according to the selected format's id. getLayerId takes the file base name or the lid
 * value, while getDataSource and getDataStore open the file or look up the source whose index was
 * written as dsi. processNext only lets the wizard advance when checkInput passes.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;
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

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.MapDataSourceManager;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.PrjPostgisDsPane;
import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.LimitedTextField;
import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainerItem;
import org.altevex.gis.utils.Utils;
import org.geotools.data.DataStore;
import org.geotools.data.shapefile.ShapefileDataStore;

class PageContentV1 extends JPanel implements WzrdContainerItem {
	private NewVecLayerCreator parent = null;
	/**
	 * Built from the caller's data sources; getPostgisConfig calls retainAll on it before taking
	 * the dsi index, and getDataSource and getDataStore resolve that index against this same
	 * manager.
	 */
	private MapDataSourceManager mapDsManager = null;
	private LimitedTextField txtLayerTitle = new LimitedTextField(16);
	private JComboBox cmbLayerFormat = new JComboBox();
	private JTextField txtLayerDs = new JTextField();
	private JCheckBox chkLoadToContext = new JCheckBox();
	private int cmpWidth = 250;
	private Font arial12p = new Font("Arial", Font.PLAIN, 12);
	/**
	 * Read only when createHeader builds the "Step 1 of N" label during construction, so assigning
	 * it afterwards does not change the label.
	 */
	public int numOfSteps = 2;

	public PageContentV1(NewVecLayerCreator parent, Vector<MapDataSource> vecds) {
		this.parent = parent;
		this.mapDsManager = new MapDataSourceManager(vecds);
		this.setLayout(new BorderLayout());
		this.add(createPageContent(), BorderLayout.NORTH);
	}

	/**
	 * Disabling the checkbox leaves its default selected state of true, so isLoadToContext then
	 * still returns true.
	 */
	public PageContentV1(NewVecLayerCreator parent, Vector<MapDataSource> vecds, boolean enableLoadToContext) {
		this.parent = parent;
		this.mapDsManager = new MapDataSourceManager(vecds);
		this.setLayout(new BorderLayout());
		this.add(createPageContent(), BorderLayout.NORTH);
		this.chkLoadToContext.setEnabled(enableLoadToContext);
	}

	private JPanel createPageContent() {
		JPanel pane = new JPanel();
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
		JPanel pane = new JPanel(new GridLayout(2, 1));

		Dimension d_150x21 = new Dimension(150, 21);
		JLabel label1 = new JLabel("Step 1 of " + this.numOfSteps);
		label1.setPreferredSize(d_150x21);
		label1.setFont(new Font("Arial", Font.BOLD, 12));
		pane.add(label1);

		JLabel label2 = new JLabel("Specify title, data format and data target for the new layer.");
		label2.setPreferredSize(d_150x21);
		label2.setFont(arial12p);
		pane.add(label2);
		return pane;
	}

	private JPanel createLayerFormatSelector() {
		Vector<ListElem> vec = new Vector<ListElem>();
		// The first ListElem argument is the id that every switch in this class tests: 1 means
		// shapefile and 2 means PostGIS.
		vec.addElement(new ListElem(1, -1, "Shape File", null));
		vec.addElement(new ListElem(2, -1, "PostGIS Table", null));
		DefaultComboBoxModel model = new DefaultComboBoxModel(vec);
		cmbLayerFormat.setModel(model);
		// A target set for one format is no text for the other, so a format change clears it.
		cmbLayerFormat.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) txtLayerDs.setText(null);
			}
		});

		return UiComponentBuilder.createTitledComboBox("*Layer Data Format:", 150, arial12p, cmbLayerFormat,
				cmpWidth, 1);
	}

	private JPanel createLayerDsSelector() {
		JButton btn = new JButton();
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleSetDsAction();
			}
		});
		// Read-only so that the text only ever comes from the shapefile or PostGIS dialog, in the
		// shape that getLayerId and getParamValue parse.
		txtLayerDs.setEditable(false);
		return UiComponentBuilder.createTitledTxtFieldWithButton("*Layer Data Target:", 150, arial12p, txtLayerDs, cmpWidth,
				1, btn);
	}

	/**
	 * Changing the format clears an earlier target, so the text always belongs to the selected
	 * format.
	 */
	private void handleSetDsAction() {
		ListElem selElem = (ListElem) this.cmbLayerFormat.getSelectedItem();
		if (selElem == null) return;

		switch (selElem.id) {
			// Shapefile datasource
			case 1:
				String path = getPathToShape();
				if (path != null) this.txtLayerDs.setText(path);
				break;
			// Postgis datasource
			case 2:
				String pgconf = getPostgisConfig();
				if (pgconf != null) this.txtLayerDs.setText(pgconf);
				break;
			// All other datasource types are unsupported
			default:
				JOptionPane.showMessageDialog(this, "Selected map layer data source type is not supported!",
						"Warning", JOptionPane.WARNING_MESSAGE);
				break;
		}
	}

	private String getPathToShape() {
		try {
			String[] ext = { "shp" };
			FileFilter ff = UIUtils.getFilterFor(ext, "Shape File (*.shp)");
			Vector<FileFilter> vecff = new Vector<FileFilter>();
			vecff.addElement(ff);

			File shapeFile = UIUtils.getPathTo(this, "New Shape File...", 2, vecff);
			// On cancel, null is returned and handleSetDsAction leaves the earlier target in
			// place.
			if (shapeFile == null)
				return null;

			// indx is the last separator of the canonical path: the name after it is checked and
			// has spaces changed to underscores, and the prefix up to indx + 1 keeps the trailing
			// separator, so /data/my roads.shp, if it passes the check, becomes
			// /data/my_roads.shp.
			int indx = shapeFile.getCanonicalPath().lastIndexOf(File.separator);
			String name = shapeFile.getCanonicalPath().substring(indx + 1);
			if (!Utils.isValidName(name, false, true, false, true, true, true)) {
				JOptionPane.showMessageDialog(this,
						"File name is not correct! The following symbols are not allowed: ~ @ # $ % ^ & * ( ) - + = / \\ | > < , !",
						"Warning", JOptionPane.WARNING_MESSAGE);
				// Thrown only to reach the catch below, which logs the exception and returns null,
				// so after the warning the target stays unchanged.
				throw new Exception("File name is not valid!");
			}

			name = name.replaceAll(" ", "_");
			String path = shapeFile.getCanonicalPath().substring(0, indx + 1) + name;
			return Utils.addExtensionToFileName(path, "shp");
		}
		catch (Exception ex) {
			System.err.println("NewVecLayerCreator.getPathToShape - " + ex.toString());
			return null;
		}
	}

	private String getPostgisConfig() {
		// The pane is seeded with the manager's PostGIS-type sources; the result is read only when
		// execute returns true.
		PrjPostgisDsPane dspane = new PrjPostgisDsPane(mapDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS), 1);
		DlgContainer dlg = new DlgContainer("New Postgis Table...", true, dspane);
		UIUtils.dlgToScreenCenter(dlg);
		if (dlg.execute()) {
			PostgisMapDataSource pgds = dspane.getSelMapDataSource();
			String lid = dspane.getSelMapLayerID();

			// getParamValue parses these pairs back; of them, the getters here read only lid and
			// dsi, for example ...;lid=roads;dsi=0.
			String s = "dbtype=" + pgds.getDbType() + ";";
			s += "host=" + pgds.getHostIp() + ";";
			s += "port=" + pgds.getPort() + ";";
			s += "database=" + pgds.getDbName() + ";";
			s += "schema=" + pgds.getSchema() + ";";
			s += "user=" + pgds.getUser() + ";";
			s += "passwd=" + pgds.getPassword() + ";";
			s += "lid=" + lid;
			// Add dsi param
			try {
				// If this block throws, the string is still returned but without dsi, so
				// getDataSource and getDataStore pass a null value to strToInt with fallback -1.
				mapDsManager.retainAll(dspane.getAvMapDataSources());
				s += ";" + "dsi=" + mapDsManager.getDataSourceIndex(pgds);
			}
			catch (Exception ex) {
				System.err.println("NewVecLayerCreator.getPostgisConfig - " + ex.toString());
			}
			return s;
		}
		else return null;
	}
	
	private JPanel createLoadToContextPane()
	{
		JPanel pane = new JPanel(new BorderLayout());
		this.chkLoadToContext.setFont(arial12p);
		this.chkLoadToContext.setPreferredSize(new Dimension(150, 21));
		this.chkLoadToContext.setText("Load layer to map context after creation");
		this.chkLoadToContext.setSelected(true);
		pane.add(this.chkLoadToContext, BorderLayout.CENTER);
		return pane;
	}

	private boolean checkInput() {
		String str = this.txtLayerTitle.getText();
		// A title made only of whitespace counts as unset.
		if (str == null || str.trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Layer title is not set!", "Warning", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// -1 means no selection; DefaultComboBoxModel selects the first item of a non-empty
		// vector, so with this fixed two-item list it is normally 0 or 1.
		int index = this.cmbLayerFormat.getSelectedIndex();
		if (index < 0) {
			JOptionPane.showMessageDialog(this, "Map layer data format is not set!", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Only checks that some target is present; a format change clears it, so it is one of the
		// selected format.
		str = this.txtLayerDs.getText();
		if (str == null || str.trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Map layer data source is not set!", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Returns null for blank params or key, otherwise the value of the last segment whose text
	 * before the first '=' equals key exactly, since later puts overwrite; for example
	 * "host=h;lid=roads" with key "lid" gives "roads", and a key that is absent gives null.
	 */
	private String getParamValue(String params, String key) {
		if (params == null || params.trim().length() <= 0)
			return null;
		if (key == null || key.trim().length() <= 0)
			return null;

		HashMap<String, String> map = new HashMap<String, String>();
		String[] arr1 = params.split(";");
		for (String s : arr1) {
			// Only the first '=' splits, so an empty value or one holding '=' is kept whole.
			String[] arr2 = s.split("=", 2);
			map.put(arr2[0], arr2.length > 1 ? arr2[1] : "");
		}
		return map.get(key);
	}
	
	public MapDataSourceManager getMapDsManager()
	{
		return this.mapDsManager;
	}

	public String getLayerTitle() {
		return this.txtLayerTitle.getText();
	}

	public String getLayerId() {
		ListElem selElem = (ListElem) this.cmbLayerFormat.getSelectedItem();
		if (selElem == null)
			return null;

		switch (selElem.id) {
			// Shapefile datasource
			case 1:
				// The base name without its last extension: /data/my_roads.shp gives my_roads, and
				// a name with no dot is returned whole.
				File f = new File(this.txtLayerDs.getText());
				String nameex = f.getName();
				int index = nameex.lastIndexOf('.');
				if (index < 0) return nameex;
				else return nameex.substring(0, index);
			// Postgis datasource
			case 2:
				return getParamValue(this.txtLayerDs.getText(), "lid");
			default:
				return null;
		}
	}
	
	/**
	 * Returns the selected format id (1 or 2), or -1 with no selection.
	 */
	public int getDataStoreType()
	{
		ListElem selElem = (ListElem) this.cmbLayerFormat.getSelectedItem();
		if (selElem == null) return -1;
		return selElem.id;
	}

	public MapDataSource getDataSource() throws Exception {
		ListElem selElem = (ListElem) this.cmbLayerFormat.getSelectedItem();
		if (selElem == null)
			return null;

		switch (selElem.id) {
			// Shapefile datasource
			case 1:
				File shapeFile = new File(this.txtLayerDs.getText());
				return new ShapeMapDataSource(shapeFile);
			// Postgis
			case 2:
				int index = UIUtils.strToInt(getParamValue(this.txtLayerDs.getText(), "dsi"), -1);
				return this.mapDsManager.getDataSource(index);
			default:
				return null;
		}
	}

	public DataStore getDataStore() throws Exception {
		ListElem selElem = (ListElem) this.cmbLayerFormat.getSelectedItem();
		if (selElem == null)
			return null;

		switch (selElem.id) {
			// Shapefile datasource
			case 1:
				File shapeFile = new File(this.txtLayerDs.getText());
				// Opens a GeoTools shapefile store on the file's URL without memory-mapped
				// buffers, reading attributes with ShapeMapDataSource.defCharset.
				return new ShapefileDataStore(shapeFile.toURI().toURL(), false, ShapeMapDataSource.defCharset);
			// Postgis
			case 2:
				int index = UIUtils.strToInt(getParamValue(this.txtLayerDs.getText(), "dsi"), -1);
				MapDataSource mds = this.mapDsManager.getDataSource(index);
				if (mds != null)
					return (DataStore) mds.getDataSource();
				else return null;
			default:
				return null;
		}
	}
	
	public boolean isLoadToContext()
	{
		return this.chkLoadToContext.isSelected();
	}

	@Override
	public JPanel getContentPane() {
		return this;
	}

	@Override
	public boolean processNext() {
		if (!checkInput())
			return false;
		else return true;
	}

	@Override
	public boolean processBack() {
		// Nothing on this page needs undoing, so leaving it is always allowed.
		return true;
	}

	@Override
	public boolean processCancel() {
		return true;
	}
}

/*
 * Builds the second wizard page for a new vector layer, where the user picks a geometry type
 * (point, line or polygon), fills an attribute table through an editor dialog and, only when the
 * parent's isNeedCrs is true, sets a CRS as WKT text through a builder dialog. The attributes are
 * kept in AttrsTableModel, and getLayerAttrs hands them out as a LinkedHashMap from getRowsAsMap.
 * getLayerType returns the chosen combo item's id, and getCrs maps the placeholder text back to
 * null. processNext refuses to advance while the table has no rows.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainerItem;

class PageContentV2 extends JPanel implements WzrdContainerItem
{
	private NewVecLayerCreator parent = null;
	private JComboBox cmbVectorType = new JComboBox();
	private AttrsTableModel tblAttrsModel = new AttrsTableModel();
	private JTable tblAttrs = new JTable(tblAttrsModel);
	private JTextField txtCRS = new JTextField();
	private int lblWidth = 150;
	private int cmpWidth = 100;
	private Font arial12p = new Font("Arial", Font.PLAIN, 12);
	/**
	 * Placeholder shown instead of a CRS. handleBuildCrsAction and getCrs compare it
	 * case-insensitively.
	 */
	private final String defCrs = "<default CRS>";
	/**
	 * Read only while createHeader builds the "Step 2 of N" label during construction.
	 */
	public int numOfSteps = 2;
	
	public PageContentV2(NewVecLayerCreator parent)
	{
		// Must be set before createPageContent runs, because that method calls parent.isNeedCrs().
		this.parent = parent;
		this.setLayout(new BorderLayout());
		this.add(createPageContent(), BorderLayout.NORTH);
	}
	
	private JPanel createPageContent()
	{
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		pane.add(createHeader());
		pane.add(Box.createVerticalStrut(15));
		pane.add(createVecTypeSelector());
		pane.add(Box.createVerticalStrut(10));
		pane.add(createAttributesPane());
		pane.add(Box.createVerticalStrut(10));
		// Without the editor, txtCRS is never set and keeps an empty text, so getCrs then returns
		// an empty string instead of null.
		if (parent.isNeedCrs())
		{
			pane.add(createCrsEditor());
			pane.add(Box.createVerticalStrut(10));
		}
		pane.add(Box.createVerticalGlue());
		
		return pane;
	}
	
	private JPanel createHeader()
	{
		JPanel pane = new JPanel(new GridLayout(2, 1));
		
		Dimension d_150x21 = new Dimension(150, 21);
		JLabel label1 = new JLabel("Step 2 of " + this.numOfSteps);
		label1.setPreferredSize(d_150x21);
		label1.setFont(new Font("Arial", Font.BOLD, 12));
		pane.add(label1);
		
		JLabel label2 = new JLabel("Specify vector layer type, attributes meta data and CRS.");
		label2.setPreferredSize(d_150x21);
		label2.setFont(arial12p);
		pane.add(label2);
		
		return pane;
	}
	
	private JPanel createVecTypeSelector()
	{
		Vector<ListElem> vecTypes = new Vector<ListElem>();
		// The ids 1, 2 and 3 are what getLayerType returns for point, line and polygon.
		vecTypes.addElement(new ListElem(1, -1, "Point Layer", null));
		vecTypes.addElement(new ListElem(2, -1, "Line Layer", null));
		vecTypes.addElement(new ListElem(3, -1, "Polygon Layer", null));
		DefaultComboBoxModel cmbModel = new DefaultComboBoxModel(vecTypes);
		cmbVectorType.setModel(cmbModel);
		
		return UiComponentBuilder.createTitledComboBox("*Vector Layer Type:", lblWidth, 
				arial12p, cmbVectorType, cmpWidth, 0);
	}
	
	private JPanel createAttributesPane()
	{
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		pane.add(UiComponentBuilder.createTxtLabel("*Attributes:", lblWidth, arial12p));
		
		this.tblAttrs.getTableHeader().setFont(arial12p);
		this.tblAttrs.getTableHeader().setReorderingAllowed(false);
		this.tblAttrs.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns 0 to 2 must exist in AttrsTableModel when this runs; they hold the name, type
		// and size that handleAddAttrAction adds in each row.
		this.tblAttrs.getColumnModel().getColumn(0).setPreferredWidth(100);
		this.tblAttrs.getColumnModel().getColumn(1).setPreferredWidth(75);
		this.tblAttrs.getColumnModel().getColumn(2).setPreferredWidth(75);
		
		JScrollPane scroll = new JScrollPane(this.tblAttrs);
		scroll.setPreferredSize(new Dimension(250, 150));
		pane.add(scroll);
		
		Dimension d_85x21 = new Dimension(85, 21);
		JPanel btns = new JPanel();
		btns.setLayout(new BoxLayout(btns, BoxLayout.LINE_AXIS));
		btns.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		btns.add(Box.createHorizontalGlue());
		JButton btnAdd = new JButton("Add...");
		btnAdd.setFont(arial12p);
		btnAdd.setPreferredSize(d_85x21);
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleAddAttrAction();
			}});
		btns.add(btnAdd);
		btns.add(Box.createHorizontalStrut(3));
		JButton btnRemove = new JButton("Delete");
		btnRemove.setFont(arial12p);
		btnRemove.setPreferredSize(d_85x21);
		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleDelSelAttrAction();
			}});
		btns.add(btnRemove);
		pane.add(btns);
		
		return pane;
	}
	
	private void handleAddAttrAction()
	{
		AttrEditorPane attrEditorPane = new AttrEditorPane();
		DlgContainer dlg = new DlgContainer("Attribute Params", true, attrEditorPane);
		UIUtils.dlgToScreenCenter(dlg);
		if (dlg.execute())
		{
			// The order name, type, size must match the table's columns, since addRow fills them
			// by position.
			Vector<Object> vec = new Vector<Object>();
			vec.addElement(attrEditorPane.getAttrName());
			vec.addElement(attrEditorPane.getAttrType());
			vec.addElement(attrEditorPane.getAttrSize());
			this.tblAttrsModel.addRow(vec);
		}
	}
	
	private void handleDelSelAttrAction()
	{
		// With no selected row nothing happens; the row is read again after the confirmation and
		// checked before it is removed.
		if (this.tblAttrs.getSelectedRow() < 0) return;
		
		int answer = JOptionPane.showConfirmDialog(this, "Do you really want to remove selected row?", "Info", 
				JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
		{
			int selRow = this.tblAttrs.getSelectedRow();
			if (selRow >= 0) this.tblAttrsModel.removeRow(selRow);
		}
	}
	
	private JPanel createCrsEditor()
	{
		JButton btn = new JButton();
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleBuildCrsAction();
			}});
		this.txtCRS.setEditable(false);
		this.txtCRS.setText(this.defCrs);
		return UiComponentBuilder.createTitledTxtFieldWithButton("Coordinate Reference System:", 
				lblWidth, arial12p, this.txtCRS, 250, 1, btn);
	}
	
	private void handleBuildCrsAction()
	{
		String wkt = this.txtCRS.getText();
		// The placeholder becomes null so the builder starts with no CRS; any other text is passed
		// in as WKT to edit.
		if (wkt.equalsIgnoreCase(this.defCrs)) wkt = null;
		CrsBuilder builder = new CrsBuilder(wkt);
		DlgContainer dlg = new DlgContainer("Coordinate Reference System", true, builder);
		UIUtils.dlgToScreenCenter(dlg);
		if (dlg.execute())
		{
			wkt = builder.getCrsAsWkt();
			// A null or empty result restores the placeholder, so getCrs then yields null.
			if (wkt != null && wkt.length() > 0) this.txtCRS.setText(wkt);
			else this.txtCRS.setText(this.defCrs);
		}
	}
	
	public int getLayerType()
	{
		ListElem elem = (ListElem) this.cmbVectorType.getSelectedItem();
		// 0 when nothing is selected, otherwise the type id 1 to 3.
		if (elem == null) return 0;
		else return elem.id;
	}
	
	public LinkedHashMap<String, int[]> getLayerAttrs()
	{
		return this.tblAttrsModel.getRowsAsMap();
	}
	
	public String getCrs()
	{
		String wktCrs = this.txtCRS.getText();
		if (this.defCrs.equalsIgnoreCase(wktCrs)) return null;
		else return wktCrs;
	}
	
	@Override
	public JPanel getContentPane()
	{
		return this;
	}
	
	@Override
	public boolean processNext()
	{
		// Only the row count is checked; the names, types and sizes are taken as the editor
		// returned them.
		if (this.tblAttrsModel.getRowCount() <= 0)
		{
			JOptionPane.showMessageDialog(this, "No attributes created for the new layer!", "Warning", 
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else return true;
	}

	@Override
	public boolean processBack() 
	{
		// Leaving is always allowed; the table rows and CRS text stay as they were.
		return true;
	}

	@Override
	public boolean processCancel() 
	{
		return true;
	}
}

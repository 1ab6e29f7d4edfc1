/*
 * A dialog pane for choosing a PostGIS data source and then either an existing layer of it or a
 * name for a new table, depending on the mode given at construction. The data source combo box is
 * the shared state: its selection drives the read-only connection fields and the layer list
 * through handleItemStateChangedAction. New Database or Edit Params unlocks the fields, disables
 * the combo and swaps the toolbar to OK and Cancel. OK builds a new data source and appends it to
 * the combo or puts it in place of the selected entry, while Cancel reloads the fields from the
 * selection. The host dialog calls handleOkAction to validate, then reads the results through the
 * getters.
 */
package org.altevex.gis.ui.prj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToolBar;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.LimitedTextField;
import org.altevex.gis.ui.utils.UiComponentBuilder;

public class PrjPostgisDsPane extends JPanel implements DlgContainerItem {
    private int                     mode = 0;                       // mode == 0 -> for only selecting layer, mode == 1 - for only creating new layer
    private JComboBox               cmbDataSource = new JComboBox();
    private LimitedTextField        txtHostIp = new LimitedTextField(15);
    private LimitedTextField        txtPort = new LimitedTextField(5);
    private LimitedTextField        txtDatabase = new LimitedTextField(32);
    private LimitedTextField        txtSchema = new LimitedTextField(32);
    private LimitedTextField        txtUserName = new LimitedTextField(32);
    private JPasswordField          txtPassword = new JPasswordField();
    private JButton                 btnAddMode = null;
    private JButton                 btnEditMode = null;
    private JButton                 btnOk = null;
    private JButton                 btnCancel = null;
    private JComboBox               cmbLayer = new JComboBox();
    private LimitedTextField        txtNewLayerName = new LimitedTextField(16);
    /**
     * Pixel width of the title labels in the outer rows; cmpWidth is the width of the layer combo
     * or new table name field beside them.
     */
    private int                     titleWidth = 150;
    private int                     cmpWidth = 250;
    private Font                    tahoma12b = new Font("Tahoma", Font.BOLD, 12);
    private Font                    tahoma12p = new Font("Tahoma", Font.PLAIN, 12);
    private int                     curMode = -1;                   // -1 -> none, 0 - creating new data source, 1 - editing existing data source

    public PrjPostgisDsPane(Vector<MapDataSource> vecds) {
        guiInit();
        DefaultComboBoxModel cmbModel = new DefaultComboBoxModel();
        if (vecds != null) {
            for (int i = 0; i < vecds.size(); i++) {
                // Every element must be a PostgisMapDataSource; any other MapDataSource type makes
                // this cast throw a ClassCastException out of the constructor.
                PostgisMapDataSource ds = (PostgisMapDataSource)vecds.get(i);
                cmbModel.addElement(ds);
            }
        }
        cmbDataSource.setModel(cmbModel);
        // A DefaultComboBoxModel selects its first added element, so this call fills the fields
        // and layer list for that first source, or the defaults when the vector is null or empty.
        handleItemStateChangedAction();
    }

    public PrjPostgisDsPane(Vector<MapDataSource> vecds, int mode) {
        // mode is stored before guiInit because guiInit reads it to choose between the layer combo
        // and the new table name field; the one-argument constructor leaves it at 0, the
        // layer-selection layout.
        this.mode = mode;
        guiInit();
        DefaultComboBoxModel cmbModel = new DefaultComboBoxModel();
        if (vecds != null) {
            for (int i = 0; i < vecds.size(); i++) {
                PostgisMapDataSource ds = (PostgisMapDataSource)vecds.get(i);
                cmbModel.addElement(ds);
            }
        }
        cmbDataSource.setModel(cmbModel);
        handleItemStateChangedAction();
    }

    private void guiInit() {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(UiComponentBuilder.createTitledComboBox("Available Databases:", titleWidth, tahoma12p, cmbDataSource, 350, 1));
        // Swing sends an item event both for the deselected and for the newly selected entry, so
        // the handler can run twice per change; each run rebuilds only from the current selection,
        // so the result is the same.
        cmbDataSource.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                handleItemStateChangedAction();
            }
        });
        add(Box.createVerticalStrut(10));

        add(createDsConfPane());
        add(Box.createVerticalStrut(10));

        // A mode above 1 adds neither component, leaving only the data source part.
        if (mode <= 0) {
            add(UiComponentBuilder.createTitledComboBox("Available Map Layers:", titleWidth, tahoma12p, cmbLayer, cmpWidth, 1));
        }
        else if (mode == 1) {
            add(UiComponentBuilder.createTitledTextField("New Table Name:", titleWidth, tahoma12p, txtNewLayerName, cmpWidth, 1));
        }
        add(Box.createVerticalStrut(10));
    }

    private JPanel createDsConfPane() {
        int tw = 100;
        int cw = 200;
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        pane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 1, 1, Color.DARK_GRAY),
            BorderFactory.createEmptyBorder(0, 10, 0, 10)
        ));

        pane.add(UiComponentBuilder.createTitledTextField("Host IP: ", tw, tahoma12p, txtHostIp, cw, 0));
        // Defaults shown until a source is selected; every field starts disabled and is unlocked
        // only by New Database or Edit Params.
        txtHostIp.setText("127.0.0.1");
        txtHostIp.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        pane.add(UiComponentBuilder.createTitledTextField("Port: ", tw, tahoma12p, txtPort, cw, 0));
        txtPort.setText("5432");
        txtPort.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        pane.add(UiComponentBuilder.createTitledTextField("Database: ", tw, tahoma12p, txtDatabase, cw, 0));
        txtDatabase.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        pane.add(UiComponentBuilder.createTitledTextField("Schema: ", tw, tahoma12p, txtSchema, cw, 0));
        txtSchema.setText("public");
        txtSchema.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        pane.add(UiComponentBuilder.createTitledTextField("User Name: ", tw, tahoma12p, txtUserName, cw, 0));
        txtUserName.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        pane.add(UiComponentBuilder.createTitledTextField("Password: ", tw, tahoma12p, txtPassword, cw, 0));
        txtPassword.setEnabled(false);
        pane.add(Box.createVerticalStrut(10));

        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(false);
        toolbar.setRollover(true);
        toolbar.setOpaque(false);
        toolbar.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        Dimension d_80x21 = new Dimension(80, 21);

        btnAddMode = new JButton("New Database");
        btnAddMode.setFont(tahoma12p);
        btnAddMode.setPreferredSize(d_80x21);
        btnAddMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleAddModeAction();
            }
        });
        toolbar.add(btnAddMode);

        btnEditMode = new JButton("Edit Params");
        btnEditMode.setFont(tahoma12p);
        btnEditMode.setPreferredSize(d_80x21);
        btnEditMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleEditModeAction();
            }
        });
        toolbar.add(btnEditMode);

        btnOk = new JButton("OK");
        btnOk.setFont(tahoma12p);
        btnOk.setPreferredSize(d_80x21);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleSubmitChangesAction();
            }
        });
        // OK and Cancel start hidden; updateButtonsState swaps them with the two mode buttons when
        // an add or edit begins and ends.
        btnOk.setVisible(false);
        toolbar.add(btnOk);

        btnCancel = new JButton("Cancel");
        btnCancel.setFont(tahoma12p);
        btnCancel.setPreferredSize(d_80x21);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleCancelChangesAction();
            }
        });
        btnCancel.setVisible(false);
        toolbar.add(btnCancel);

        pane.add(toolbar);        
        return pane;
    }

    /**
     * Refreshes everything that depends on the selected data source: the connection fields first,
     * then a fresh layer model in layer mode, or a cleared table name in mode 1.
     */
    private void handleItemStateChangedAction() {
        updatePostgisDsParams();

        if (mode <= 0) {
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            PostgisMapDataSource ds = (PostgisMapDataSource)cmbDataSource.getSelectedItem();
            if (ds != null) {
                // Layer ids come from the selected data source object; with no selection the layer
                // combo gets an empty model, so handleOkAction returns false.
                Vector<String> vecLayers = ds.getDataSourceLayerIds();
                for (int i = 0; i < vecLayers.size(); i++) {
                    model.addElement(vecLayers.get(i));
                }
            }
            cmbLayer.setModel(model);
        }
        else if (mode == 1) {
            txtNewLayerName.setText(null);
        }
    }

    /**
     * Disabling the combo keeps its item listener from overwriting the typed values with another
     * source's parameters; the fields are reset to the same defaults used for an empty selection.
     */
    private void handleAddModeAction() {
        cmbDataSource.setEnabled(false);

        txtHostIp.setText("127.0.0.1");
        txtHostIp.setEnabled(true);
        txtPort.setText("5432");
        txtPort.setEnabled(true);
        txtDatabase.setText(null);
        txtDatabase.setEnabled(true);
        txtSchema.setText("public");
        txtSchema.setEnabled(true);
        txtUserName.setText(null);
        txtUserName.setEnabled(true);
        txtPassword.setText(null);
        txtPassword.setEnabled(true);

        curMode = 0;
        updateButtonsState(curMode);
    }

    /**
     * Unlike an add, the current values are kept for editing; with nothing selected the call does
     * nothing and the buttons stay as they are.
     */
    private void handleEditModeAction() {
        if (cmbDataSource.getSelectedIndex() < 0) {
            return;
        }

        cmbDataSource.setEnabled(false);

        txtHostIp.setEnabled(true);
        txtPort.setEnabled(true);
        txtDatabase.setEnabled(true);
        txtSchema.setEnabled(true);
        txtUserName.setEnabled(true);
        txtPassword.setEnabled(true);

        curMode = 1;
        updateButtonsState(curMode);
    }

    /**
     * Builds a new data source from the field text instead of changing the selected one;
     * afterwards it reselects the new entry, reloads its layers and locks the fields again.
     */
    private void handleSubmitChangesAction() {
        try {
            String ip = txtHostIp.getText();
            // An empty or non-numeric port throws NumberFormatException; the catch shows a warning
            // before curMode is reset, so the fields stay editable for correction and nothing is
            // added.
            int port = Integer.parseInt(txtPort.getText());
            String db = txtDatabase.getText();
            String schema = txtSchema.getText();
            String user = txtUserName.getText();
            String passwd = new String(txtPassword.getPassword());

            PostgisMapDataSource ds = new PostgisMapDataSource("postgis", ip, port, db, schema, user, passwd);

            int index = -1;
            if (curMode == 0) {
                ((DefaultComboBoxModel)cmbDataSource.getModel()).addElement(ds);
                // The appended entry is last, so for a combo that had 2 entries the new index is
                // 2.
                index = cmbDataSource.getItemCount()-1;
            }
            else if (curMode == 1) {
                // Removing and reinserting at the same index keeps list order: editing entry 1 of
                // 3 removes it (2 left) and inserts the new object back at 1. Removing the
                // selected entry moves the selection, so the index is selected again below.
                index = cmbDataSource.getSelectedIndex();
                ((DefaultComboBoxModel)cmbDataSource.getModel()).removeElementAt(index);
                ((DefaultComboBoxModel)cmbDataSource.getModel()).insertElementAt(ds, index);
            }

            curMode = -1;
            updateButtonsState(curMode);
            cmbDataSource.setSelectedIndex(index);
            // The listener may already have refreshed on the reselection; this direct call makes
            // the refresh happen whether or not an item event fired.
            handleItemStateChangedAction();

            setPostgisDsParamsState(false);
            cmbDataSource.setEnabled(true);
        }
        catch(Exception ex) {
            System.err.println("PrjPostgisDsPane.handleSubmitChangesAction - "+ex.toString());
            JOptionPane.showMessageDialog(this, "Error creating a new data source! Details: "+ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Discards the typed values by reloading the fields from the selected source, which the
     * disabled combo kept unchanged during the edit.
     */
    private void handleCancelChangesAction() {
        setPostgisDsParamsState(false);

        curMode = -1;
        updatePostgisDsParams();
        updateButtonsState(curMode);

        cmbDataSource.setEnabled(true);
    }

    /**
     * Copies the selected source's connection parameters into the fields, or the defaults when
     * nothing is selected, as with an empty list; the enabled state of the fields is left as it
     * is.
     */
    private void updatePostgisDsParams() {
        PostgisMapDataSource ds = (PostgisMapDataSource)cmbDataSource.getSelectedItem();
        if (ds != null) {
            txtHostIp.setText(ds.getHostIp());
            txtPort.setText(""+ds.getPort());
            txtDatabase.setText(ds.getDbName());
            txtSchema.setText(ds.getSchema());
            txtUserName.setText(ds.getUser());
            // The stored password is put into the password field, so Edit Params starts from it.
            txtPassword.setText(ds.getPassword());
        }
        else {
            txtHostIp.setText("127.0.0.1");
            txtPort.setText("5432");
            txtDatabase.setText(null);
            txtSchema.setText("public");
            txtUserName.setText(null);
            txtPassword.setText(null);
        }        
    }

    private void setPostgisDsParamsState(boolean enabled) {
        txtHostIp.setEnabled(enabled);
        txtPort.setEnabled(enabled);
        txtDatabase.setEnabled(enabled);
        txtSchema.setEnabled(enabled);
        txtUserName.setEnabled(enabled);
        txtPassword.setEnabled(enabled);
    }

    /**
     * The argument is curMode, not the mode field it shadows: -1 shows New Database and Edit
     * Params, 0 or 1 shows OK and Cancel.
     */
    private void updateButtonsState(int mode) {
        if (mode < 0) {
            btnAddMode.setVisible(true);
            btnEditMode.setVisible(true);
            btnOk.setVisible(false);
            btnCancel.setVisible(false);
        }
        else {
            btnAddMode.setVisible(false);
            btnEditMode.setVisible(false);
            btnOk.setVisible(true);
            btnCancel.setVisible(true);
        }
    }

    public JPanel getContentPane() {
        return this;
    }

    /**
     * A data source must be selected, plus a chosen layer in layer mode or a non-blank table name
     * in mode 1; any other mode needs only the data source. An add or edit still in progress does
     * not affect the result.
     */
    public boolean handleOkAction() {
        if (cmbDataSource.getSelectedIndex() < 0) {
            return false;
        }

        if (mode <= 0) {
            if (cmbLayer.getSelectedIndex() < 0) {
                return false;
            }
        }
        else if (mode == 1) {
            String str = txtNewLayerName.getText();
            // A name of only spaces, such as "  ", trims to length 0 and is rejected.
            if (str == null || str.trim().length() <= 0) {
                return false;
            }
        }
        return true;
    }

    public boolean handleCancelAction() {
        return true;
    }

    /**
     * Returns a new vector of every combo entry, including sources added or replaced in this pane,
     * so the caller sees the edited list.
     */
    public Vector<MapDataSource> getAvMapDataSources() {
        DefaultComboBoxModel model = (DefaultComboBoxModel)cmbDataSource.getModel();
        Vector<MapDataSource> vec = new Vector<MapDataSource>();
        for (int i = 0; i < model.getSize(); i++) {
            vec.addElement((PostgisMapDataSource)model.getElementAt(i));
        }
        return vec;
    }

    public PostgisMapDataSource getSelMapDataSource() {
        return (PostgisMapDataSource)cmbDataSource.getSelectedItem();
    }

    /**
     * The table name is returned as typed, without the trim used in handleOkAction, so surrounding
     * spaces are kept; modes other than 0 or 1 give null.
     */
    public String getSelMapLayerID() {
        if (mode <= 0) {
            return (String)cmbLayer.getSelectedItem();
        }
        else if (mode == 1) {
            return txtNewLayerName.getText();
        }
        return null;
    }

}

package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.MapController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.UiComponentBuilder;

/**
 *  Choose a site from the list box
 */

public class SelectSitePane extends JPanel implements DlgContainerItem {
    /*
     *  Flag indicating to select a site on the map
     *  We are trying to save this value between instances of the SelectSitePane class
     */
    protected static boolean SELECT_ON_MAP = false;
    private NetDiagramMng parent = null;
    private JComboBox cmbSites = new JComboBox();      //  All available objects

    private JCheckBox chkSelOnMap = new JCheckBox("Select Site On Map", false);

    private Font arial12p = new Font("Arial", Font.PLAIN, 12);

    /**
     * Creates the panel. Note that for each site type, ie dredging, disposal,
     * transfer, etc a seperate SelectSitePane needs to be created
     * @param type only sites of this type are offered
     */
    public SelectSitePane(NetDiagramMng parent, int type) {
        super();
        
        this.parent = parent;
        setLayout(new BorderLayout());

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.PAGE_AXIS));

        String title = "Available " + SiteInfo.getSiteTypeAsStr(type) + " Sites: ";

        //  Site Combobox
        cmbSites.setModel(this.createSiteModel(parent.getAvSites(), type));
        // One combo change delivers a DESELECTED and a SELECTED event; both read the current
        // selection, so the same site is selected twice.
        cmbSites.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (chkSelOnMap.isSelected()) {
                    selectSiteOnMap();
                }
            }
        });
        JPanel cmbPane = UiComponentBuilder.createTitledComboBox(title, 100, arial12p, cmbSites, 250, 1);
        wrapper.add(cmbPane);

        //  Select On Map checkBox
        JPanel chkPane = new JPanel(new BorderLayout());
        chkPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));
        chkSelOnMap.setFont(arial12p);
        chkSelOnMap.setPreferredSize(new Dimension(250, 21));
        // An ItemListener fires only when the box is checked or unchecked, not on rollover, press
        // or arm.
        chkSelOnMap.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // The flag is static, so the last choice made in any pane becomes the starting
                // state of the next pane created.
                SELECT_ON_MAP = chkSelOnMap.isSelected();
                if (chkSelOnMap.isSelected()) {
                    selectSiteOnMap();
                }
            }
        });
        // The listener is registered first, so restoring a stored true fires it and highlights the
        // initially selected site on the map at once.
        chkSelOnMap.setSelected(SELECT_ON_MAP);
        chkPane.add(chkSelOnMap, BorderLayout.CENTER);
        wrapper.add(chkPane);

        add(wrapper, BorderLayout.NORTH);
    }

    /**
     *  Filter all sites with given type only
     */
    private DefaultComboBoxModel createSiteModel(Vector<SiteInfo> vecSites, int type) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // A null site vector yields an empty combo, so handleOkAction will refuse OK.
        if (vecSites == null) {
            return model;
        }

        for (SiteInfo si : vecSites) {
            if (si.getSiteType() == type) {
                model.addElement(si);
            }
        }
        return model;
    }

    //  Select a feature corresponding to the selected site (We get the layer id as a part of the site object)
    private void selectSiteOnMap() {
        SiteInfo si = (SiteInfo) cmbSites.getSelectedItem();
        // The combo is empty when no site of this type exists.
        if (si == null) {
            return;
        }
        String lid = si.getLayerId();
        String fid = si.getFeatureId();

        Vector<String> fids = new Vector<String>();
        fids.addElement(fid);

        MapController mapController = parent.getParentFrame().getActivePrj().getMapController();
        // The current active layer is saved first so it can be restored once the site's feature
        // has been selected.
        String oldActiveLid = mapController.getActiveLayerName();
        // switch active layer name to the layer which contains our target feature
        mapController.setActiveLayerName(lid);
        // select feature
        mapController.selectFeatures(fids);
        // switch back to old active layer name
        mapController.setActiveLayerName(oldActiveLid);
    }
    /*
     *  Interface DlgContainerItem method
     */

    public JPanel getContentPane() {
        return this;
    }

    /*
     *  Interface DlgContainerItem method
     *  Return false if no selected site
     */
    @Override
    public boolean handleOkAction() {
        SiteInfo si = (SiteInfo) cmbSites.getSelectedItem();
        // OK is refused while nothing is selected, so getSelectedSite is non-null after a
        // successful OK.
        if (si == null) {
            return false;
        }
        
        return true;
    }

    /*
     *  Interface DlgContainerItem method
     */
    @Override
    public boolean handleCancelAction() {
        return true;
    }

    //  Get selected site
    public SiteInfo getSelectedSite() {
        return (SiteInfo) cmbSites.getSelectedItem();
    }
}

package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.routing.rastr.RastrRouteBuilder;
import com.decerns.gislib2.utils.GisUtils;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.geotools.map.MapLayer;

/**
 * <p>
 * Title: AutoGenRoutesPane
 * </p>
 * <p>
 * Description: This class is needed to provide the following functionality:
 * <br>&nbsp;&nbsp;- getting of list of sites which could be connected in 
 * accordance with the available depth
 * <br>&nbsp;&nbsp;- building of proposed routes between dredge sites and 
 * disposal sites
 * </p>
 */
public class AutoGenRoutesPane extends JPanel implements DlgContainerItem {
    private NetDiagramMng parent = null;
    
    /**
     * Lists only the ids of layers with type 5, the same test that mapOfDepthsFound uses, so the
     * combo has an entry whenever that method returns true.
     */
    private JComboBox cmbDepthMap = new JComboBox();
    private JTextField txtMinDepth = new JTextField();
    private JTextField txtMaxDist = new JTextField();
    
    private Vector<Vector<Point2D>> vecAvRoutes = null; //theoretical (all connected) 
                      //network of available (theoretical, from dredge sites
                      //to disposal sites) routes (is updated on Ok action)
    private HashMap<Point2D, SiteInfo> mapCoordToSite = null; //information about sites which are presented in 
    //available for routing sites
    
    private Font arial12p = new Font("Arial", Font.PLAIN, 12);
    
    /**
     * Public constructor. Builds the UI of window dialog. 
     */
    public AutoGenRoutesPane(NetDiagramMng parent) {
        // Must be set before createMapComboModel runs below, because that method reads parent.
        this.parent = parent;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        cmbDepthMap.setModel(createMapComboModel());
        add(UiComponentBuilder.createTitledComboBox("*Map of Depths:", 
                    200, arial12p, cmbDepthMap, 250, 1));
        add(Box.createVerticalStrut(10));
        add(UiComponentBuilder.createTitledTextField("*Min Acceptable Depth (in map units):", 
                    200, arial12p, txtMinDepth, 250, 1));
        add(Box.createVerticalStrut(10));
        add(UiComponentBuilder.createTitledTextField("Max Acceptable Distance (km):", 
                    200, arial12p, txtMaxDist, 250, 1));
        add(Box.createVerticalStrut(5));
    }
    
    /**
     * Creates proper for the combo box model (by selecting grid layers only)
     * @return Proper for the combo box model
     */
    private DefaultComboBoxModel createMapComboModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Only the map controller is checked for null; the frame and active project must already
        // exist when this pane is built.
        MapController mapController = parent.getParentFrame().getActivePrj().getMapController();
        if(mapController == null) {
            return model;
        }
        
        int sz = mapController.getMapData().getMapLayerCount();
        for(int i = 0; i < sz; i++) {
            MapLayer mapLayer = mapController.getMapData().getMapLayerByIndex(i);
            // Keep this type test identical to the one in mapOfDepthsFound.
            if(GisUtils.getMapLayerType(mapLayer) == 5) {
                String layerID = GisUtils.getMapLayerID(mapLayer);
                model.addElement(layerID);
            }
        }
        return model;
    }
    
    /**
     * Filters the input routes by the given max distance (removes routes which
     * are longer than given distance)
     * @param routes Routes which are to be tested
     * @param dist Max distance level (in km)
     * @return Routes which are suitable by given distance limit
     */
    private Vector<Vector<Point2D>> getRoutesWithinGivenDistance(Vector<Vector<Point2D>> routes, 
            double dist) {
        if(routes == null) {
            return null;
        }
        // A zero or negative limit means no limit, and the same vector is returned.
        if(dist <= 0.0) {
            return routes;
        }
        
        // Routes are removed from the given vector in place. The index advances only when nothing
        // was removed, because remove shifts the next route into the current slot.
        int index = 0;
        while(index < routes.size()) {
            Vector<Point2D> route = routes.get(index);
            double d = parent.getParentFrame().getActivePrj().getMapController().
                    computeDistance(route);
            // The km entry is scaled by 1000 before comparing with computeDistance, so 2.5 km
            // gives a limit of 2500.
            if(d > dist * 1000) {
                routes.remove(index);
                continue;
            }
            index++;
        }
        // An empty result comes back as null, the same as having no routes.
        if(routes.size() <= 0) {
            return null;
        }
        return routes;
    }
    
    /**
     * From given sites (provided by parent) builds matrix of routes and gets 
     * least cost paths from available dredge sites to available disposal sites
     * (using appropriate seamless map of depths/elevations)
     * @return The matrix (vector of points) of available routes
     */
    private Vector<Vector<Point2D>> getAcceptableRoutes() {
        if(parent == null) {
            return null;
        }

        Vector<SiteInfo> sites = parent.getAvSites();
        if(sites == null || sites.size() <= 0) {
            return null; 
        }
        
        // Rebuilt on every call, so getSiteByLocation answers only for the last computation.
        // Points compare by value, so a second site at the same coordinates replaces the first.
        mapCoordToSite = new HashMap<Point2D, SiteInfo>();
        Vector<Point2D> source = new Vector<Point2D>();
        Vector<Point2D> destination = new Vector<Point2D>();
        for(SiteInfo si : sites) {
            int type = si.getSiteType();
            double[] coords = si.getSiteCoordsAsDouble();
            // Sites without coordinates are left out of routing.
            if(coords == null) {
                continue;
            }
            Point2D ptx = null;
            // Only types 1 and 3 take part; any other site type is ignored.
            switch(type) {
                case SiteInfo.SITE_DREDGE: { // dredge site
                    ptx = new Point2D.Double(coords[0], coords[1]);
                    source.addElement(ptx);
                    mapCoordToSite.put(ptx, si);
                    break;
                }
                case SiteInfo.SITE_DISPOSAL: { // disposal site
                    ptx = new Point2D.Double(coords[0], coords[1]);
                    destination.addElement(ptx);
                    mapCoordToSite.put(ptx, si);
                    break;
                }
            }
        }
        // Routing needs at least one site on each side.
        if(source.size() <= 0 || destination.size() <= 0) {
            return null;
        }
        
        try {
            String lid = getSelLayerID();
            RastrRouteBuilder rbuilder = new RastrRouteBuilder(parent.getParentFrame().getActivePrj().
                    getMapController().getMapData().getMapLayerByID(lid));
            // An unparsable depth reaches the builder as 0.
            rbuilder.setMinCellValue(getMinAcceptableDepth());
            Vector<Vector<Point2D>> routes = rbuilder.calcRouteVertexes(source, destination);
            double dist = getMaxAcceptableDist();
            // Written as a negation so that NaN, which Double.parseDouble accepts, also means no
            // distance limit.
            if(!(dist > 0.0)) {
                return routes;
            }
            return getRoutesWithinGivenDistance(routes, dist);
        } catch(Exception ex) {
            System.err.println("AutoGenRoutesPane.getAcceptableRoutes - " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error generating routes! Details: " + ex.toString(),
                        "Error", JOptionPane.WARNING_MESSAGE);
        }
        
        return null;
    }

    /**
     * Will be called by the dialog container returning this panel
     * @return This panel
     */
    @Override
    public JPanel getContentPane() {
        return this;
    }

    /**
     * Will be called by the dialog container to perform all required actions on 
     * confirming by user of the results of choosing and inputting of all 
     * necessary values 
     * @return True if user inputted and/or selected all necessary values; 
     * false - otherwise
     */
    @Override
    public boolean handleOkAction() {
        String lid = (String)cmbDepthMap.getSelectedItem();
        if(lid == null) {
            JOptionPane.showMessageDialog(this, "Map of depths is not selected!", 
                        "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        // Only the presence of text is checked. A non-numeric value passes here and is later read
        // as 0.
        String str = txtMinDepth.getText();
        if(str == null || str.trim().length() <= 0) {
            JOptionPane.showMessageDialog(this, "Min acceptable depth is not specified!", 
                        "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Ok succeeds even when no routes are found; vecAvRoutes is then null.
        vecAvRoutes = getAcceptableRoutes();
        return true;
    }
    

    /**
     * Will be called by the dialog container to perform all required actions on 
     * canceling operation by user 
     * @return Always true
     */
    @Override
    public boolean handleCancelAction() {
        return true;
    }
    
    //****************************** USEFUL METHODS ****************************
    public String getSelLayerID() {
        return (String)cmbDepthMap.getSelectedItem();
    }
    
    public double getMinAcceptableDepth() {
        try {
            // An empty or unparsable field gives 0, which getAcceptableRoutes treats as its
            // default.
            return Double.parseDouble(txtMinDepth.getText());
        } catch(Exception ex) {
            return 0;
        }
    }

    public double getMaxAcceptableDist() {
        try {
            return Double.parseDouble(txtMaxDist.getText());
        } catch(Exception ex) {
            return 0;
        }
    }

    /**
     * Has effect after the ok action of this pane has been handled
     * @return The available routes (if any) or null
     */
    public Vector<Vector<Point2D>> getAvRoutes() {
        return vecAvRoutes;
    }

    /**
     * Returns copies of the available routes with the order of their vertexes 
     * reversed (the last will be the first)
     * @return Vector of reversed routes or null
     */
    public Vector<Vector<Point2D>> getAvRoutesReversed() {
        // An empty result is reported as null, not as an empty vector.
        if(vecAvRoutes == null || vecAvRoutes.size() <= 0) {
            return null;
        }
        Vector<Vector<Point2D>> vec = new Vector<Vector<Point2D>>();
        for(int i = 0; i < vecAvRoutes.size(); i++) {
            // The route vectors are new, but the point objects are shared with vecAvRoutes.
            Vector<Point2D> newRoute = new Vector<Point2D>();
            Vector<Point2D> route = vecAvRoutes.get(i);
            for(int j = route.size() - 1; j >= 0; j--) {
                newRoute.addElement(route.get(j));
            }
            vec.addElement(newRoute);
        }
        return vec;
    }

    /**
     * Gets a site which has the given coordinates from the source site model
     * @param coord Coordinates being queried
     * @return SiteInfo instance or null
     */
    public SiteInfo getSiteByLocation(Point2D coord) {
        if(mapCoordToSite == null) {
            return null;
        }
        return mapCoordToSite.get(coord);
    }

    /**
     * Converts route table to tree
     * @param routes Route table
     * @return Routes represented as tree
     */
    public DefaultMutableTreeNode convertRoutesToTree(Vector<Vector<Point2D>> routes) {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Routes");
        
        if(routes != null) {
            LinkedHashMap<SiteInfo, Vector<SiteInfo>> map = new LinkedHashMap<SiteInfo, Vector<SiteInfo>>();
            for(Vector<Point2D> route : routes) {
                // Roles come from vertex position, not from the site type. A route passed in the
                // other direction puts its disposal site at the top level. An empty route throws
                // here.
                SiteInfo dredgeSite = getSiteByLocation(route.get(route.size() - 1));
                SiteInfo disposalSite = getSiteByLocation(route.get(0));
                // End points must equal a recorded site coordinate exactly, or the route is
                // dropped.
                if(dredgeSite == null || disposalSite == null) {
                    continue;
                }
                Vector<SiteInfo> vec = map.get(dredgeSite);
                if(vec == null) {
                    vec = new Vector<SiteInfo>();
                }
                // Two routes between the same pair of sites add the disposal site twice.
                vec.addElement(disposalSite);
                map.put(dredgeSite, vec);
            }

            // No matching routes leaves only the bare root.
            if(map.size() <= 0) {
                return rootNode;
            }

            Iterator<SiteInfo> itr = map.keySet().iterator();
            while(itr.hasNext()) {
                SiteInfo dredgeSite = itr.next();
                DefaultMutableTreeNode dredgeNode = new DefaultMutableTreeNode(dredgeSite);

                //gets disposal sites (related to dredge site)
                Vector<SiteInfo> vecsi = map.get(dredgeSite);                
                for(SiteInfo si : vecsi) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(si);
                    dredgeNode.add(node);
                }
                rootNode.add(dredgeNode);
            }

        }
        return rootNode;
    }
    
    /**
     * Checks if there is at least one map of depths (grid) in the given map 
     * controller
     * @param mapController MapController
     * @return True if map of depths is found; false - otherwise
     */
    public static boolean mapOfDepthsFound(MapController mapController) {
        if(mapController == null) {
            return false;
        }

        int sz = mapController.getMapData().getMapLayerCount();
        for(int i = 0; i < sz; i++) {
            MapLayer mapLayer = mapController.getMapData().getMapLayerByIndex(i);
            if(GisUtils.getMapLayerType(mapLayer) == 5) {
                return true;
            }
        }
        return false;
    }
    
}

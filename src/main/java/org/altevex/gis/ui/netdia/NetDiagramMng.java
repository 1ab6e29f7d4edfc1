/*
 * Maintains a network diagram of dredging sites and route segments for the active project, shown
 * in a modeless dialog that listens to map events. Two layer ids tie it to the map: the site layer
 * supplies the SiteInfo list (vecSites), and the route layer supplies segments. Those segments are
 * rebuilt into a JTree where a site appears under every node of each site that leads to it. Sites
 * and routes come either from the layers themselves (setLayer) or from an LPS model file
 * (initNetDiaMng), and saveLpsModelToFile writes vecSites and the tree back through
 * LpsModelExplorer. Every edit goes to the tree first and reaches a layer only if the tree accepts
 * it; refreshViews then redraws the list, tree, label and button states from the shared fields.
 */
package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapEvent;
import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.altevex.gis.MainFrame;
import org.altevex.gis.Project;
import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.MapDataSourceManager;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.layer.creator.NewVecLayerCreator;
import org.altevex.gis.ui.prj.SettingsPane;
import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.WzrdContainer;
import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Network Diagram manager: the site and route layers of a project, its sites and the route tree
 * (root "Routes", dredge sites at the top, each node's children are the sites its segments lead to).
 * Sites and routes are saved to and loaded from the LPS model (*.d2l) beside the project file.
 */
public class NetDiagramMng extends JDialog implements Observer {

    // Attributes after the geometry, in the order the feature builders of the helpers write them
    private static final String[] SITE_ATTRS = {SiteInfo.SITE_NAME, SiteInfo.SITE_TYPE, SiteInfo.SITE_LON,
            SiteInfo.SITE_LAT};
    /**
     * Field names of the route schema; index 0 holds the source site name and index 1 the target,
     * as read in readRoutesFromLayer and deleteRoutesOf.
     */
    private static final String[] ROUTE_ATTRS = {"from_site", "to_site"};
    /**
     * The index of the chosen entry sets the site types in handleNewRouteSegment: an index below 2
     * means a dredge source and an even index a transfer target, so index 3 gives transfer to
     * disposal.
     */
    private static final String[] SEGMENT_TYPES = {"Dredge -> Transfer", "Dredge -> Disposal",
            "Transfer -> Transfer", "Transfer -> Disposal"};

    /**
     * Gives access to the active project, whose map controller holds every layer looked up here.
     */
    private MainFrame parentFrame = null;
    /**
     * Id of the site layer in the map data; while null, the site buttons are disabled and the Site
     * Layer button can choose one.
     */
    private String siteLayerID = null;
    /**
     * Id of the route layer; while null, no route segment can be added or read.
     */
    private String routeLayerID = null;
    // Keeps the loaded LPS model, so that its other data survive a save
    private LpsModelExplorer lpsExplorer = null;
    // null while there is no site layer
    private Vector<SiteInfo> vecSites = null;
    /**
     * Hidden root of the route tree whose children are the dredge site nodes. clearRoutes and
     * initNetDiaMng replace this object, so code must read the field each time rather than keep an
     * old node.
     */
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Routes");
    private DefaultTreeModel routeTreeModel = new DefaultTreeModel(rootNode);
    private JTree routeTree = new JTree(routeTreeModel);
    /**
     * Mirrors vecSites; refreshViews rebuilds it, and addSite appends to both.
     */
    private DefaultListModel<SiteInfo> siteListModel = new DefaultListModel<SiteInfo>();
    private JList<SiteInfo> siteList = new JList<SiteInfo>(siteListModel);
    private JLabel lblLayers = new JLabel();
    /**
     * Declared before the buttons because their initializers call createButton, which reads this
     * font; declared below them, it would still be null there.
     */
    private Font arial12p = new Font("Arial", Font.PLAIN, 12);
    /**
     * The pressed button is passed on as the event source so the popup menu can open just below
     * it.
     */
    private JButton btnSiteLayer = createButton("Site Layer...", e -> showLayerMenu((JButton) e.getSource(), true));
    private JButton btnRouteLayer = createButton("Route Layer...", e -> showLayerMenu((JButton) e.getSource(), false));
    private JButton btnNewSite = createButton("New Site...", e -> handleNewSite());
    private JButton btnDelSite = createButton("Delete Site...", e -> handleDeleteSite());
    private JButton btnNewRoute = createButton("New Route Segment...", e -> handleNewRouteSegment());
    private JButton btnAutoRoutes = createButton("Auto Routes...", e -> handleAutoRoutes());

    public NetDiagramMng(MainFrame parent, String title) {
        // The false flag makes the dialog modeless, so it does not block its owner frame.
        super(parent, title, false);
        parentFrame = parent;

        // Escape anywhere in the window closes the dialog; actionESC is already set here because
        // field initializers run before the constructor body.
        InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
        getRootPane().getActionMap().put("esc", actionESC);

        guiInit();
        // Run once with no layers, so only the two layer buttons start enabled.
        refreshViews();
        setResizable(true);
        pack();
    }

    Action actionESC = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // dispose only releases the window; the fields keep their state, so the diagram is
            // still there when the dialog is shown again.
            NetDiagramMng.this.dispose();
        }
    };

    private void guiInit() {
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel layersPane = new JPanel();
        layersPane.setLayout(new BoxLayout(layersPane, BoxLayout.LINE_AXIS));
        layersPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        layersPane.add(btnSiteLayer);
        layersPane.add(Box.createHorizontalStrut(2));
        layersPane.add(btnRouteLayer);
        contentPane.add(layersPane, BorderLayout.NORTH);

        siteList.setFont(arial12p);
        siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        siteList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
                                                          boolean focus) {
                // Every element of the list model is a SiteInfo, so the cast holds; each row shows
                // the name followed by the type in brackets.
                SiteInfo si = (SiteInfo) value;
                return super.getListCellRendererComponent(list, si.getSiteName() + " [" + si.getSiteTypeAsStr()
                        + "]", index, sel, focus);
            }
        });
        routeTree.setEditable(false);
        // The root only gathers the dredge sites, so it is hidden and handles are drawn for the
        // top level instead.
        routeTree.setRootVisible(false);
        routeTree.setShowsRootHandles(true);
        routeTree.setFont(arial12p);
        routeTree.setCellRenderer(new RouteTreeCellRenderer());
        // One row of two equal columns with a 5 pixel gap: sites on the left, routes on the right.
        JPanel viewsPane = new JPanel(new GridLayout(1, 2, 5, 0));
        viewsPane.add(createTitledScroll("Sites", siteList));
        viewsPane.add(createTitledScroll("Routes", routeTree));
        contentPane.add(viewsPane, BorderLayout.CENTER);

        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.PAGE_AXIS));
        btnPane.setBorder(BorderFactory.createEmptyBorder(7, 5, 0, 0));
        for (JButton btn : new JButton[] {btnNewSite, btnDelSite, btnNewRoute, btnAutoRoutes}) {
            btnPane.add(btn);
            btnPane.add(Box.createVerticalStrut(2));
        }
        contentPane.add(btnPane, BorderLayout.EAST);

        lblLayers.setFont(arial12p);
        lblLayers.setForeground(Color.DARK_GRAY);
        lblLayers.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        contentPane.add(lblLayers, BorderLayout.SOUTH);

        setContentPane(contentPane);
    }

    private JButton createButton(String text, ActionListener listener) {
        // Using the same 170 by 25 size as preferred, minimum and maximum keeps BoxLayout from
        // stretching the buttons.
        Dimension d_170x25 = new Dimension(170, 25);
        JButton btn = new JButton(text);
        btn.setFont(arial12p);
        btn.setPreferredSize(d_170x25);
        btn.setMinimumSize(d_170x25);
        btn.setMaximumSize(d_170x25);
        btn.addActionListener(listener);
        return btn;
    }

    private JScrollPane createTitledScroll(String title, JComponent view) {
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(BorderFactory.createTitledBorder(title));
        scroll.setPreferredSize(new Dimension(220, 200));
        return scroll;
    }

    /**
     * Shows the sites, the route tree (all expanded), the layer ids and sets the buttons: a layer
     * can be set only while there is none, sites need the site layer, routes need both layers.
     */
    private void refreshViews() {
        // The list is rebuilt from scratch, so it always shows vecSites in its current order, or
        // nothing while vecSites is null.
        siteListModel.clear();
        if (vecSites != null) {
            for (SiteInfo si : vecSites) {
                siteListModel.addElement(si);
            }
        }
        // reload tells the view that the whole structure may have changed, because the helpers
        // edit the nodes directly without firing model events.
        routeTreeModel.reload();
        // getRowCount grows as rows expand, so this loop also reaches the children revealed by
        // earlier iterations and ends with every level open.
        for (int i = 0; i < routeTree.getRowCount(); i++) {
            routeTree.expandRow(i);
        }
        lblLayers.setText("Site Layer: " + (siteLayerID == null ? "not set" : siteLayerID) + "    Route Layer: "
                + (routeLayerID == null ? "not set" : routeLayerID));
        btnSiteLayer.setEnabled(siteLayerID == null);
        btnRouteLayer.setEnabled(routeLayerID == null);
        btnNewSite.setEnabled(siteLayerID != null);
        btnDelSite.setEnabled(siteLayerID != null);
        btnNewRoute.setEnabled(siteLayerID != null && routeLayerID != null);
        btnAutoRoutes.setEnabled(siteLayerID != null && routeLayerID != null);
    }

    private void showWarning(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    private MapLayer getMapLayer(String lid) {
        Project prj = parentFrame.getActivePrj();
        // Without a project or an id there is nothing to look up; callers treat null as a missing
        // layer.
        if (prj == null || lid == null) {
            return null;
        }
        return prj.getMapController().getMapData().getMapLayerByID(lid);
    }

    private void refreshMap() {
        if (parentFrame.getActivePrj() != null) {
            parentFrame.getActivePrj().getMapController().refreshMap();
        }
    }

    /**
     * Reads all features of a layer into memory; an unknown layer gives an empty vector.
     */
    private Vector<SimpleFeature> getFeatures(String lid) {
        Vector<SimpleFeature> vec = new Vector<SimpleFeature>();
        MapLayer mapLayer = getMapLayer(lid);
        if (mapLayer == null) {
            return vec;
        }
        FeatureIterator fitr = null;
        try {
            fitr = mapLayer.getFeatureSource().getFeatures().features();
            while (fitr.hasNext()) {
                vec.addElement((SimpleFeature) fitr.next());
            }
        } catch (Exception ex) {
            System.err.println("NetDiagramMng.getFeatures - " + ex.toString());
        } finally {
            // The iterator holds resources of the feature source and is closed even after an
            // error.
            if (fitr != null) {
                fitr.close();
            }
        }
        return vec;
    }

    private static String getAttr(SimpleFeature f, String name) {
        Object value = f.getAttribute(name);
        // Values come back as trimmed strings; a missing attribute gives null, which callers treat
        // as no match.
        return value == null ? null : value.toString().trim();
    }

    /**
     * Site layer features by the (first) point of their geometry.
     */
    private LinkedHashMap<Point2D, SimpleFeature> getSiteFeatures() {
        // Keeps the layer order. Two features on the same point share a key, and the later one
        // replaces the earlier feature while keeping the first one's position.
        LinkedHashMap<Point2D, SimpleFeature> map = new LinkedHashMap<Point2D, SimpleFeature>();
        for (SimpleFeature f : getFeatures(siteLayerID)) {
            Geometry geom = (Geometry) f.getDefaultGeometry();
            // getCoordinate gives the first coordinate, or null for an empty geometry; features
            // without one are left out.
            Coordinate c = geom == null ? null : geom.getCoordinate();
            if (c != null) {
                map.put(new Point2D.Double(c.x, c.y), f);
            }
        }
        return map;
    }

    /**
     * Feature ids may change after edits: sites get them again by their coordinates.
     * @return the sites without a feature in the site layer
     */
    private Vector<SiteInfo> matchSiteFids() {
        // vecSites must not be null here; both callers make sure it is set.
        LinkedHashMap<Point2D, SimpleFeature> map = getSiteFeatures();
        Vector<SiteInfo> unmatched = new Vector<SiteInfo>();
        for (SiteInfo si : vecSites) {
            // Point2D.Double equality compares exact x and y values, so a site's coordinates must
            // equal the feature point exactly to match.
            SimpleFeature f = map.get(si.getSiteCoordsAsPoint2D());
            si.setLayerId(siteLayerID);
            // A site with no feature gets a null feature id rather than keeping its old one.
            si.setFeatureId(f == null ? null : f.getID());
            if (f == null) {
                unmatched.addElement(si);
            }
        }
        return unmatched;
    }

    private Vector<SiteInfo> readSitesFromLayer() {
        Vector<SiteInfo> vec = new Vector<SiteInfo>();
        for (Map.Entry<Point2D, SimpleFeature> e : getSiteFeatures().entrySet()) {
            SimpleFeature f = e.getValue();
            String name = getAttr(f, SiteInfo.SITE_NAME);
            // Features without a name cannot be referenced by route segments, which name their
            // sites, so they are skipped.
            if (name == null || name.length() <= 0) {
                continue;
            }
            SiteInfo si = new SiteInfo();
            si.setSiteName(name);
            // A missing or non-numeric type falls back to SITE_UNKNOWN.
            si.setSiteType(UIUtils.strToInt(getAttr(f, SiteInfo.SITE_TYPE), SiteInfo.SITE_UNKNOWN));
            // Coordinates are stored as the text x;y; for example, point (12.5, 40.0) becomes
            // "12.5;40.0".
            si.setSiteCoords("" + e.getKey().getX() + ";" + e.getKey().getY());
            si.setLayerId(siteLayerID);
            si.setFeatureId(f.getID());
            vec.addElement(si);
        }
        return vec;
    }

    /**
     * Adds the route layer's segments to the route tree. A segment from a transfer site waits until
     * a segment leading to that site has been added.
     */
    private void readRoutesFromLayer() {
        // Nothing happens until both the sites and the route layer are known, so whichever layer
        // is set second fills the tree.
        if (vecSites == null || routeLayerID == null) {
            return;
        }
        Vector<SimpleFeature> pending = getFeatures(routeLayerID);
        // Makes passes over the pending features until a pass handles none. Every pass that
        // continues has removed at least one feature, so the loop ends after at most as many
        // passes as there are features.
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<SimpleFeature> itr = pending.iterator(); itr.hasNext();) {
                SimpleFeature f = itr.next();
                SiteInfo from = getSiteByName(getAttr(f, ROUTE_ATTRS[0]));
                SiteInfo to = getSiteByName(getAttr(f, ROUTE_ATTRS[1]));
                // Example: with segments T->P and D->T, pass one defers T->P because T has no node
                // yet and adds D->T; pass two finds the T node and adds T->P. Features whose
                // transfer site never gets a node stay pending and are not added.
                if (from != null && to != null && from.getSiteType() != SiteInfo.SITE_DREDGE
                        && findNodes(from).isEmpty()) {
                    continue;
                }
                // A segment naming an unknown site is removed without being added; if
                // addRouteToTree refuses a segment, it is still removed from the pending list.
                if (from != null && to != null) {
                    addRouteToTree(from, to);
                }
                itr.remove();
                progress = true;
            }
        }
    }

    /**
     * Compares user objects by identity, so only the SiteInfo instances held in vecSites match,
     * not equal copies.
     */
    private Vector<DefaultMutableTreeNode> findNodes(SiteInfo si) {
        Vector<DefaultMutableTreeNode> vec = new Vector<DefaultMutableTreeNode>();
        // Breadth-first order lists nodes nearest the top first, so index 0 in addRouteToTree is
        // the shallowest node of the site.
        Enumeration<TreeNode> en = rootNode.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (node.getUserObject() == si) {
                vec.addElement(node);
            }
        }
        return vec;
    }

    /**
     * Deep copy of the nodes that shares their SiteInfo objects; a node cannot have two parents,
     * so a site reached by several routes needs its own nodes under each.
     */
    private DefaultMutableTreeNode copySubtree(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode copy = new DefaultMutableTreeNode(node.getUserObject());
        for (int i = 0; i < node.getChildCount(); i++) {
            copy.add(copySubtree((DefaultMutableTreeNode) node.getChildAt(i)));
        }
        return copy;
    }

    /**
     * Adds the segment under every node of the source site; a dredge site without a node gets a
     * top-level one. Segments run from a dredge or transfer site to a transfer or disposal site
     * (the link types of the LPS model) and must not close a loop.
     * @return false when nothing was added
     */
    private boolean addRouteToTree(SiteInfo from, SiteInfo to) {
        int fromType = from.getSiteType();
        int toType = to.getSiteType();
        // Only dredge or transfer sources and transfer or disposal targets pass; a transfer to
        // dredge pair, for example, returns false without touching the tree.
        if ((fromType != SiteInfo.SITE_DREDGE && fromType != SiteInfo.SITE_TRANSFER)
                || (toType != SiteInfo.SITE_TRANSFER && toType != SiteInfo.SITE_DISPOSAL)) {
            return false;
        }
        Vector<DefaultMutableTreeNode> parents = findNodes(from);
        DefaultMutableTreeNode newNode = null;
        // A dredge site starts routes, so its first segment creates its top node; a transfer site
        // without a node has no incoming route and gets nothing.
        if (parents.isEmpty() && fromType == SiteInfo.SITE_DREDGE) {
            newNode = new DefaultMutableTreeNode(from);
            rootNode.add(newNode);
            parents.addElement(newNode);
        }
        // A site already in the tree brings its onward segments along
        Vector<DefaultMutableTreeNode> toNodes = findNodes(to);
        boolean added = false;
        for (DefaultMutableTreeNode parent : parents) {
            // The target is looked for on the path from the root to the parent so that no loop is
            // closed, and among the parent's children so that the same segment is not added twice
            // under one parent.
            boolean skip = Arrays.asList(parent.getUserObjectPath()).contains(to);
            for (int i = 0; !skip && i < parent.getChildCount(); i++) {
                skip = ((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject() == to;
            }
            if (!skip) {
                // The first, shallowest node of the target is copied, so the new subtree carries
                // what the target already leads to.
                parent.add(toNodes.isEmpty() ? new DefaultMutableTreeNode(to) : copySubtree(toNodes.get(0)));
                added = true;
            }
        }
        // A dredge node created above but left without children is removed again, so a rejected
        // call leaves the tree as it was.
        if (!added && newNode != null) {
            rootNode.remove(newNode);
        }
        return added;
    }

    /**
     * Segments of the route tree as "from;to" site names (site names hold no ';').
     */
    private HashSet<String> getTreeSegments() {
        HashSet<String> set = new HashSet<String>();
        Enumeration<TreeNode> en = rootNode.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            // Nodes directly under the root have no source site and give no segment; the text of
            // each pair comes from the user objects' toString.
            if (parent != null && parent != rootNode) {
                set.add(parent.getUserObject() + ";" + node.getUserObject());
            }
        }
        return set;
    }

    /**
     * Takes the site out of the route tree (with the segments below it) and deletes the route
     * layer features of the segments no longer in the tree.
     */
    private void deleteRoutesOf(SiteInfo si) {
        // The segments are collected before and after the removal, and only those that vanished
        // are deleted from the layer, because a segment still present under another branch must
        // keep its feature. Example: with D1->T->P and D2->T->P, deleting D1 removes D1->T but
        // keeps T->P.
        HashSet<String> segments = getTreeSegments();
        for (DefaultMutableTreeNode node : findNodes(si)) {
            node.removeFromParent();
        }
        segments.removeAll(getTreeSegments());
        Vector<String> fids = new Vector<String>();
        for (SimpleFeature f : getFeatures(routeLayerID)) {
            // The key is built from the two route attributes in the same form as in
            // getTreeSegments.
            if (segments.contains(getAttr(f, ROUTE_ATTRS[0]) + ";" + getAttr(f, ROUTE_ATTRS[1]))) {
                fids.addElement(f.getID());
            }
        }
        try {
            if (fids.size() > 0) {
                // Nothing is written when no feature matches; an editing error is only logged, and
                // the tree stays changed.
                LayerEditorUtils.deleteFeatures(getMapLayer(routeLayerID), fids);
            }
        } catch (Exception ex) {
            System.err.println("NetDiagramMng.deleteRoutesOf - " + ex.toString());
        }
    }

    private void clearRoutes() {
        // A new root object is used instead of removing children; setRoot makes the tree model and
        // the view use it.
        rootNode = new DefaultMutableTreeNode("Routes");
        routeTreeModel.setRoot(rootNode);
    }

    private void setLayer(boolean site, String lid) {
        if (site) {
            siteLayerID = lid;
            // Choosing a site layer rebuilds the site list from its features, replacing any
            // earlier SiteInfo objects.
            vecSites = readSitesFromLayer();
        } else {
            routeLayerID = lid;
        }
        readRoutesFromLayer();
        refreshViews();
    }

    private void showLayerMenu(JButton btn, final boolean site) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item = new JMenuItem("New Layer...");
        item.setFont(arial12p);
        item.addActionListener(e -> handleNewLayer(site));
        popup.add(item);
        item = new JMenuItem("Select Existing Layer...");
        item.setFont(arial12p);
        item.addActionListener(e -> handleSelectLayer(site));
        popup.add(item);
        // Opens just below the button that was pressed.
        popup.show(btn, 0, btn.getHeight());
    }

    /**
     * Creates the layer with the fixed site or route schema (wizard page one only) and loads it
     * into the map.
     */
    private void handleNewLayer(boolean site) {
        Project prj = parentFrame.getActivePrj();
        if (prj == null) {
            return;
        }
        MapDataSourceManager globalDsManager = parentFrame.getGlobalPostgisDsManager();
        // The layer creator gets the PostGIS data source of the global manager and shows only its
        // brief wizard pages.
        NewVecLayerCreator creator = new NewVecLayerCreator(globalDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS), false);
        WzrdContainer dlg = new WzrdContainer(site ? "New Site Layer..." : "New Route Layer...", true,
                creator.createWzrdPagesBrief(false));
        UIUtils.dlgToScreenCenter(dlg);
        if (!dlg.execute()) {
            return;
        }
        try {
            // Keeps in the global manager only the data sources the creator still offers after the
            // wizard.
            globalDsManager.retainAll(creator.getAvPostgisDataSources());
            CoordinateReferenceSystem crs = prj.getMapController().getMapData().getCoordinateReferenceSystem();
            // A local CRS gives null, so the layer is created without a CRS text; otherwise the
            // map CRS is passed as WKT.
            String wktCrs = GisUtils.isLocalCRS(crs) ? null : crs.toWKT();
            boolean res = site ? creator.createSiteLayer(wktCrs) : creator.createRouteLayer(wktCrs);
            if (!res) {
                showWarning("New layer creation failed!");
                return;
            }
            MapDataSource mds = creator.getLayerDataSource();
            String lid = creator.getLayerId();
            // Only a PostGIS layer passes its id to the project; other sources pass null.
            prj.addMapLayer(mds, (mds instanceof PostgisMapDataSource) ? lid : null, creator.getLayerTitle());
            // As MainFrame does for the files it loads: the reopened project finds the file there
            if (mds instanceof ShapeMapDataSource) {
                SettingsPane.addPath(((ShapeMapDataSource) mds).getShapeFile().getCanonicalFile().getParent());
            }
            prj.getMapController().setInitialGeoRect(null);
            // Makes the new, still empty layer the diagram's site or route layer and refreshes the
            // views.
            setLayer(site, lid);
        } catch (Exception ex) {
            // Any failure after the wizard is logged and reported; the layer ids stay as they were
            // unless setLayer already ran.
            System.err.println("NetDiagramMng.handleNewLayer - " + ex.toString());
            showWarning("Error loading new layer to the map!");
        }
    }

    /**
     * Offers the point (site) or line (route) layers of the map whose attributes follow the geometry
     * in the order of the site or route schema; the sites and routes they hold are read.
     */
    private void handleSelectLayer(boolean site) {
        Project prj = parentFrame.getActivePrj();
        if (prj == null) {
            return;
        }
        String[] attrs = site ? SITE_ATTRS : ROUTE_ATTRS;
        Vector<String> lids = new Vector<String>();
        int sz = prj.getMapController().getMapData().getMapLayerCount();
        for (int i = 0; i < sz; i++) {
            MapLayer mapLayer = prj.getMapController().getMapData().getMapLayerByIndex(i);
            String lid = GisUtils.getMapLayerID(mapLayer);
            // Type 1 is asked for sites and type 2 for routes; layers already used as the site or
            // route layer are left out.
            boolean fits = GisUtils.getMapLayerType(mapLayer) == (site ? 1 : 2) && !lid.equals(siteLayerID)
                    && !lid.equals(routeLayerID);
            for (int j = 0; fits && j < attrs.length; j++) {
                // Index 0 of the schema is the geometry, so attribute j must sit at j + 1: for
                // sites, name at 1, type at 2, longitude at 3 and latitude at 4. A missing
                // attribute gives -1 and fails the test.
                fits = mapLayer.getFeatureSource().getSchema().indexOf(attrs[j]) == j + 1;
            }
            if (fits) {
                lids.addElement(lid);
            }
        }
        if (lids.isEmpty()) {
            showWarning("There are no " + (site ? "point" : "line") + " layers with attributes: "
                    + String.join(", ", attrs) + "!");
            return;
        }
        // The first fitting layer is preselected; cancelling returns null and nothing changes.
        Object lid = JOptionPane.showInputDialog(this, "Map Layer: ", site ? "Site Layer" : "Route Layer",
                JOptionPane.QUESTION_MESSAGE, null, lids.toArray(), lids.get(0));
        if (lid != null) {
            setLayer(site, (String) lid);
        }
    }

    private void handleNewSite() {
        // Also returns when the site layer id points to a layer that is no longer in the map.
        if (parentFrame.getActivePrj() == null || getMapLayer(siteLayerID) == null) {
            return;
        }
        NewSiteDlg dlg = new NewSiteDlg(this);
        UIUtils.dlgToScreenCenter(dlg);
        dlg.setVisible(true);
    }

    private void handleDeleteSite() {
        SiteInfo si = siteList.getSelectedValue();
        if (si == null) {
            showWarning("There is no selected site to delete!");
            return;
        }
        int answer = JOptionPane.showConfirmDialog(this, "Do you really want to delete site \"" + si.getSiteName()
                + "\" and its routes?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The helper gets the site layer, the shared vecSites and the site's index; an
            // IllegalArgumentException carries a message meant for the user.
            new DeleteSiteHelper(getMapLayer(siteLayerID), vecSites).deleteSite(vecSites.indexOf(si));
        } catch (IllegalArgumentException ex) {
            showWarning(ex.getMessage());
            return;
        }
        // Success is judged by whether the site has left vecSites, so the route cleanup below runs
        // only once the site is really gone.
        if (vecSites.contains(si)) {
            showWarning("Could not delete selected site!");
            return;
        }
        // Routes are removed only after the site, so the tree never loses segments of a site that
        // stays.
        deleteRoutesOf(si);
        refreshViews();
        refreshMap();
    }

    /**
     * Lets the user pick a site of the given type; null when cancelled or there is none.
     */
    private SiteInfo selectSite(String title, int type) {
        boolean found = false;
        // Checked first so the selection dialog never opens with nothing to choose.
        for (int i = 0; !found && i < vecSites.size(); i++) {
            found = vecSites.get(i).getSiteType() == type;
        }
        if (!found) {
            showWarning("There are no available " + SiteInfo.getSiteTypeAsStr(type) + " sites!");
            return null;
        }
        SelectSitePane pane = new SelectSitePane(this, type);
        DlgContainer dlg = new DlgContainer(title, true, pane);
        UIUtils.dlgToScreenCenter(dlg);
        return dlg.execute() ? pane.getSelectedSite() : null;
    }

    private void handleNewRouteSegment() {
        Object kind = JOptionPane.showInputDialog(this, "Route Segment: ", "New Route Segment",
                JOptionPane.QUESTION_MESSAGE, null, SEGMENT_TYPES, SEGMENT_TYPES[0]);
        if (kind == null) {
            return;
        }
        // Index of the chosen text in SEGMENT_TYPES, from 0 to 3.
        int k = Arrays.asList(SEGMENT_TYPES).indexOf(kind);
        SiteInfo from = selectSite("From Site", k < 2 ? SiteInfo.SITE_DREDGE : SiteInfo.SITE_TRANSFER);
        if (from == null) {
            return;
        }
        // A transfer source must already have a node, that is, a route leading to it, because
        // addRouteToTree hangs new segments only under existing nodes of a transfer site.
        if (from.getSiteType() != SiteInfo.SITE_DREDGE && findNodes(from).isEmpty()) {
            showWarning("No route leads to site \"" + from.getSiteName() + "\" yet!");
            return;
        }
        SiteInfo to = selectSite("To Site", k % 2 == 0 ? SiteInfo.SITE_TRANSFER : SiteInfo.SITE_DISPOSAL);
        if (to == null) {
            return;
        }
        // The tree is changed first; the layer gets a feature only when the tree accepted the
        // segment.
        if (!addRouteToTree(from, to)) {
            showWarning("Route segment already exists or closes a loop!");
            return;
        }
        Vector<RouteSegment> segments = new Vector<RouteSegment>();
        segments.addElement(new RouteSegment(from, to));
        RouteSegment.addRouteSegmentsToLayer(getMapLayer(routeLayerID), segments);
        refreshViews();
        refreshMap();
    }

    /**
     * Routes over a map of depths from dredge to disposal sites; the user confirms the found routes,
     * which then go to the route layer (from the dredge site) and to the route tree.
     */
    private void handleAutoRoutes() {
        Project prj = parentFrame.getActivePrj();
        if (prj == null) {
            return;
        }
        // The routing needs a depth grid, which is checked before the pane is built.
        if (!AutoGenRoutesPane.mapOfDepthsFound(prj.getMapController())) {
            showWarning("There is no map of depths (grid layer) in the project!");
            return;
        }
        AutoGenRoutesPane pane = new AutoGenRoutesPane(this);
        DlgContainer dlg = new DlgContainer("Auto Routes", true, pane);
        UIUtils.dlgToScreenCenter(dlg);
        if (!dlg.execute()) {
            return;
        }
        // The routes run from the disposal site to the dredge site
        Vector<Vector<Point2D>> routes = pane.getAvRoutesReversed();
        // null means no route was found.
        if (routes == null) {
            JOptionPane.showMessageDialog(this, "No routes found between dredge and disposal sites!", "Info",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The preview tree is built from the routes in their unreversed order.
        JTree preview = new JTree(pane.convertRoutesToTree(pane.getAvRoutes()));
        preview.setCellRenderer(new RouteTreeCellRenderer());
        for (int i = 0; i < preview.getRowCount(); i++) {
            preview.expandRow(i);
        }
        Object[] msg = {"Routes found: " + routes.size() + ". Add them to the route layer?",
                createTitledScroll("Routes", preview)};
        // Nothing is written until the user confirms the preview.
        if (JOptionPane.showConfirmDialog(this, msg, "Auto Routes", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        MapLayer routeLayer = getMapLayer(routeLayerID);
        // Each route goes to the layer only when both end points resolve to sites and
        // addRouteToTree accepts the pair, so the layer gets no segment the tree refused.
        for (Vector<Point2D> route : routes) {
            SiteInfo from = pane.getSiteByLocation(route.firstElement());
            SiteInfo to = pane.getSiteByLocation(route.lastElement());
            if (from != null && to != null && addRouteToTree(from, to)) {
                RouteSegment.addComplexRouteToLayer(routeLayer, route, from.getSiteName(), to.getSiteName());
            }
        }
        refreshViews();
        refreshMap();
    }

    public MainFrame getParentFrame() {
        return parentFrame;
    }

    public String getSiteLayerID() {
        return siteLayerID;
    }

    public String getRouteLayerID() {
        return routeLayerID;
    }

    /**
     * Loads the sites and routes of the LPS model. Sites are matched with the site layer's features
     * by their coordinates; sites without a feature (e.g. from a model without coordinates) are
     * added to the layer.
     */
    public void initNetDiaMng(String siteLid, String routeLid, File lpsModelFile) throws Exception {
        // reset also hides the dialog and drops any earlier model, so a skipped or failed load
        // leaves an empty diagram.
        reset();
        // The site layer was deleted after the diagram had been saved (a later save keeps the old
        // NETDIACONF): the project opens without a diagram
        if (getMapLayer(siteLid) == null) {
            return;
        }
        try {
            // The explorer reads the model file and is kept for later saves.
            lpsExplorer = new LpsModelExplorer(this, lpsModelFile);
            siteLayerID = siteLid;
            // A missing route layer is accepted: the sites still load, and routes can be added
            // once a route layer is chosen.
            routeLayerID = getMapLayer(routeLid) == null ? null : routeLid;
            vecSites = lpsExplorer.getSitesFromModel();
            // A model without sites gives an empty list rather than null, which matchSiteFids
            // requires.
            if (vecSites == null) {
                vecSites = new Vector<SiteInfo>();
            }
            Vector<SiteInfo> unmatched = matchSiteFids();
            if (unmatched.size() > 0) {
                // Unmatched sites are written to the site layer, so every listed site gets a
                // feature.
                lpsExplorer.addSitesToLayer(getMapLayer(siteLid), unmatched);
            }
            // The tree comes from the model, not from the route layer; its root replaces the one
            // reset created.
            rootNode = lpsExplorer.getRoutesFromModel();
            routeTreeModel.setRoot(rootNode);
            refreshViews();
        } catch (Exception ex) {
            // On any error, the half-loaded state is dropped before the exception reaches the
            // caller.
            reset();
            throw ex;
        }
    }

    public void saveLpsModelToFile(File f) throws Exception {
        if (lpsExplorer == null) {
            // Without a loaded model, an explorer is created from this manager alone.
            lpsExplorer = new LpsModelExplorer(this);
        }
        // vecSites may be null here when no site layer is set.
        lpsExplorer.saveNetDiaToProjectModel(f, vecSites, rootNode);
    }

    /**
     * Forgets the layers, sites, routes and the loaded model, and hides the dialog (the project
     * is closed).
     */
    public void reset() {
        siteLayerID = null;
        routeLayerID = null;
        lpsExplorer = null;
        vecSites = null;
        clearRoutes();
        refreshViews();
        setVisible(false);
    }

    public Vector<SiteInfo> getAvSites() {
        // Returns the shared vector itself; it is null while no site layer is set.
        return vecSites;
    }

    /**
     * Site names are compared ignoring case.
     */
    public SiteInfo getSiteByName(String name) {
        if (vecSites == null || name == null) {
            return null;
        }
        for (SiteInfo si : vecSites) {
            // The first site with a matching name wins; for example, "dock a" finds a site named
            // "Dock A".
            if (name.equalsIgnoreCase(si.getSiteName())) {
                return si;
            }
        }
        return null;
    }

    public void addSite(SiteInfo si) {
        // Starts a new list so sites can be added before any were loaded.
        if (vecSites == null) {
            vecSites = new Vector<SiteInfo>();
        }
        vecSites.addElement(si);
        // The list model is updated directly instead of through refreshViews, so the tree is left
        // as it is, and the new site is selected and scrolled into view.
        siteListModel.addElement(si);
        siteList.setSelectedValue(si, true);
    }

    public void update(Observable observable, Object arg) {
        // Only map controller events are handled, and their argument is then taken to be a
        // MapEvent.
        if (!(observable instanceof MapController)) {
            return;
        }
        MapEvent mapEvent = (MapEvent) arg;
        switch (mapEvent.getEventType()) {
            // A layer was removed: its part of the diagram goes (routes are between sites)
            case 101:
                // The event description holds the id of the removed layer.
                String lid = mapEvent.getEventDescr();
                if (lid == null) {
                    return;
                }
                if (lid.equals(siteLayerID)) {
                    // Losing the site layer also drops the sites; losing either layer clears the
                    // whole route tree below.
                    siteLayerID = null;
                    vecSites = null;
                } else if (lid.equals(routeLayerID)) {
                    routeLayerID = null;
                } else {
                    return;
                }
                clearRoutes();
                refreshViews();
                break;
            // The feature ids of layer "lid" are no longer valid
            case 108:
                HashMap<String, String> params = mapEvent.getEventParamsAsMap();
                // Sites are matched again by coordinates only when the event names the current
                // site layer; the list of unmatched sites is not used here.
                if (params != null && vecSites != null && siteLayerID != null
                        && siteLayerID.equals(params.get("lid"))) {
                    matchSiteFids();
                }
                break;
            default:
                break;
        }
    }
}

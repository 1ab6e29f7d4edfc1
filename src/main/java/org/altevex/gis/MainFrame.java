package org.altevex.gis;

import bibliothek.gui.DockController;
import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.layout.PredefinedDockSituation;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.support.lookandfeel.ComponentCollector;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.gui.dock.util.Priority;
import bibliothek.gui.dock.util.color.ColorManager;

import com.decerns.gislib2.MapPane;
import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.utils.GisUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.SplashScreen;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.MapDataSourceManager;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.EditToolbar;
import org.altevex.gis.ui.MapQueryBuilder;
import org.altevex.gis.ui.PrjToolbar;
import org.altevex.gis.ui.SpatialAltsMng;
import org.altevex.gis.ui.StatusBar;
import org.altevex.gis.ui.ViewToolbar;
import org.altevex.gis.ui.layer.LayerAttrsDlg;
import org.altevex.gis.ui.layer.LayerMngPane;
import org.altevex.gis.ui.layer.LayerPropsPane;
import org.altevex.gis.ui.layer.creator.NewRasterLayerCreator;
import org.altevex.gis.ui.layer.creator.NewVecLayerCreator;
import org.altevex.gis.ui.layer.legeditor.LegDataHolder;
import org.altevex.gis.ui.layer.legeditor.LegEditorPane;
import org.altevex.gis.ui.netdia.NetDiagramMng;
import org.altevex.gis.ui.prj.PrjConfigPane;
import org.altevex.gis.ui.prj.PrjPostgisDsPane;
import org.altevex.gis.ui.prj.SettingsPane;
import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.WzrdContainer;
import org.altevex.gis.utils.Utils;
import org.geotools.map.MapLayer;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Application main frame.
 */
public class MainFrame extends JFrame implements ComponentCollector {
    /**
     * Null while no project is open. Most actions return early in that case.
     */
    private Project activePrj = null;
    private MainMenu mainMenu = null;
    private MapPane mapPane = new MapPane();
    private LayerMngPane layerMngPane = new LayerMngPane(this);
    private LayerAttrsDlg layerAttrsDlg = new LayerAttrsDlg(this, "Map Layer Attributes");
    private SpatialAltsMng spatialAltsMng = new SpatialAltsMng(this, "Spatial Alternatives");
    private NetDiagramMng netDiagramMng = new NetDiagramMng(this, "Network Diagram");
    /**
     * Shared by all projects. It supplies the data sources offered in the new-project,
     * layer-creation and add-PostGIS dialogs.
     */
    private MapDataSourceManager globalPostgisDsManager = new MapDataSourceManager();
    //Pan mode
    private int curMapMode = 5;
    private StatusBar statusBar = new StatusBar();
    private PrjToolbar prjToolbar = null;
    private ViewToolbar viewToolbar = null;
    private EditToolbar editToolbar = null;
    /**
     * When true, close() ends the JVM after releasing data and restoring backups.
     */
    private boolean terminateAfterClose = false;
    //Defines which stations are used by this application
    private SplitDockStation splitDockStation = null;
    //Defines the situation to be loaded at startup
    private PredefinedDockSituation dockSituation = null;
    //The dockables that are managed by this application
    private Dockable mapPaneDockable = new DefaultDockable(mapPane, "Map Viewer");
    private Dockable layerMngPaneDockable = new DefaultDockable(layerMngPane, "Layer Manager");

    /**
     * Constructor to create an instance of MainFrame.
     * @param terminateAfterClose
     * This flag is used to indicate, should the frame terminate the application
     * JVM when it closes (if true) or not (if false).
     */
    public MainFrame(boolean terminateAfterClose) {
        super("D2M2J-GIS");
        this.terminateAfterClose = terminateAfterClose;
        // The close listener is installed only when the JVM is to end on close. Otherwise closing
        // the window runs none of the cleanup in close().
        if (terminateAfterClose) {
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    //Try to close the main frame
                    MainFrame.this.close();
                }});
        }
        // The splash is fetched before the UI is built, so it stays visible while guiInit2 runs.
        // It is null when no splash was configured, hence the check before closing.
        SplashScreen splash = SplashScreen.getSplashScreen();
        // guiInit2 creates mainMenu and the toolbars. It must run before the menu state update
        // below, which dereferences mainMenu.
        guiInit2();
        // No project exists yet, so this only stores pan mode and shows it in the status bar. The
        // cursor is set once a project exists.
        setCurMapMode(5);
        mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_CLOSE, false);
        if (splash != null) {splash.close();}
    }

    private void guiInit() {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        mainMenu = new MainMenu(this);
        setJMenuBar(mainMenu);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(7);
        splitPane.setResizeWeight(0.8);
        splitPane.setOneTouchExpandable(true);
        splitPane.setLeftComponent(mapPane);
        splitPane.setRightComponent(layerMngPane);
        contentPane.add(splitPane, BorderLayout.CENTER);
        UIUtils.dlgToScreenCenter(layerAttrsDlg);
        UIUtils.dlgToScreenCenter(spatialAltsMng);
        UIUtils.dlgToScreenCenter(netDiagramMng);
        setContentPane(contentPane);
    }

    private void guiInit2() {
        JPanel contentPane = new JPanel(new BorderLayout());
        mainMenu = new MainMenu(this);
        setJMenuBar(mainMenu);
        JPanel wrapper = new JPanel(new BorderLayout());
        //Add toolbars
        prjToolbar = new PrjToolbar(this);
        wrapper.add(prjToolbar, BorderLayout.NORTH);
        viewToolbar = new ViewToolbar(this);
        wrapper.add(viewToolbar, BorderLayout.WEST);
        editToolbar = new EditToolbar(this);
        wrapper.add(editToolbar, BorderLayout.SOUTH);
        //Add map viewer and layer manager panels
        DockController dockController = new DockController();
        dockController.setRootWindow(this);
        //Prepaire root station
        splitDockStation = new SplitDockStation();
        // "root" is also the key in dockSituation and in getDockStations. All three must stay
        // equal so a layout refers to the same station.
        splitDockStation.setName("root");
        dockController.add(splitDockStation);
        //Add initial set of dockables
        SplitDockGrid splitDockGrid = new SplitDockGrid();
        // Grid sizes are proportions, not pixels. The map viewer gets 400 of 550 width units
        // (about 73%) and the layer manager 150 (about 27%), both at full height.
        splitDockGrid.addDockable(0, 0, 400, 350, mapPaneDockable);
        splitDockGrid.addDockable(400, 0, 150, 350, layerMngPaneDockable);
        splitDockStation.dropTree(splitDockGrid.toTree());
        IconManager iconManager = dockController.getIcons();
        // getResource returns null for a missing image, and ImageIcon then fails. Each image must
        // be on the classpath or frame construction aborts.
        iconManager.setIconClient("close",
                new ImageIcon(this.getClass().getResource("/org/altevex/gis/ui/img/closeDock.png")));
        iconManager.setIconClient("split.maximize",
                new ImageIcon(this.getClass().getResource("/org/altevex/gis/ui/img/maximizeDock.png")));
        iconManager.setIconClient("split.normalize",
                new ImageIcon(this.getClass().getResource("/org/altevex/gis/ui/img/normalizeDock.png")));
        ColorManager colorManager = dockController.getColors();
        // CLIENT priority overrides the theme colours. Both gradient ends get the same colour, so
        // titles are flat: dark blue when active, light grey when inactive.
        colorManager.put(Priority.CLIENT, "title.active.right", new Color(57, 105, 138));
        colorManager.put(Priority.CLIENT, "title.active.left", new Color(57, 105, 138));
        colorManager.put(Priority.CLIENT, "title.inactive.right", new Color(237, 239, 242));
        colorManager.put(Priority.CLIENT, "title.inactive.left", new Color(237, 239, 242));
        dockSituation = new PredefinedDockSituation();
        // These keys identify the station and the dockables in layouts read or written through
        // this situation. Renaming one leaves layouts written under the old key unmatched.
        dockSituation.put("root", splitDockStation);
        dockSituation.put("mapViewer", mapPaneDockable);
        dockSituation.put("layerManager", layerMngPaneDockable);
        // The dock station fills the area left between the project toolbar (top), view toolbar
        // (left) and edit toolbar (bottom).
        wrapper.add(splitDockStation, BorderLayout.CENTER);
        contentPane.add(wrapper, BorderLayout.CENTER);
        //Add status bar
        contentPane.add(statusBar, BorderLayout.SOUTH);
        UIUtils.dlgToScreenCenter(layerAttrsDlg);
        UIUtils.dlgToScreenCenter(spatialAltsMng);
        UIUtils.dlgToScreenCenter(netDiagramMng);
        setContentPane(contentPane);
    }

    /**
     * The mode is always stored and shown in the status bar, even with no project open. A project
     * created later picks it up through setCurMapMode(curMapMode). Modes are 1 view attributes, 2
     * select, 3 zoom in, 4 zoom out, 5 pan, 6 measure, 7 add feature, 8 capture and 9 move. Values
     * outside 1 to 9 get the default cursor.
     */
    private void setCurMapMode(int mode) {
        curMapMode = mode;
        statusBar.displayMapState(mode);
        if (activePrj != null) {
            activePrj.getMapController().setMapMode(mode);
            //Editing modes (7, 8, 9) back up shape files before changes
            switch (mode) {
                case 1:
                    mapPane.setCursor(Cursor.getDefaultCursor());
                    break;
                case 2:
                    mapPane.setCursor(Cursor.getDefaultCursor());
                    break;
                case 3:
                    mapPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    break;
                case 4:
                    mapPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    break;
                case 5:
                    mapPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    break;
                case 6:
                    mapPane.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    break;
                case 7:
                    // The backup is taken on every entry into modes 7 to 9, including re-selecting
                    // the mode that is already active.
                    activePrj.backupShapeFiles();
                    mapPane.setCursor(Cursor.getDefaultCursor());
                    break;
                case 8:
                    activePrj.backupShapeFiles();
                    mapPane.setCursor(Cursor.getDefaultCursor());
                    break;
                case 9:
                    activePrj.backupShapeFiles();
                    mapPane.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    break;
                default:
                    mapPane.setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * The network diagram file name is the project path plus ".d2l". For example, "/data/city.d2g"
     * gives "/data/city.d2g.d2l". The stored model path is only "city.d2g.d2l", and the
     * recent-paths entry is "/data". One indx serves both substrings, because the appended suffix
     * holds no separator.
     */
    private void savePrjToFile(File file) throws Exception {
        FileWriter fw = new FileWriter(file);
        String path = file.getCanonicalPath() + ".d2l";
        int indx = path.lastIndexOf(File.separator);
        // A failed diagram save is reported only as false. The project file is then still written,
        // but the stored site layer, route layer and model path keep their previous values.
        boolean res = saveNetDiaToFile(path);
        if (res) {
            activePrj.getNetDiaConf().setSiteLayerID(netDiagramMng.getSiteLayerID());
            activePrj.getNetDiaConf().setRouteLayerID(netDiagramMng.getRouteLayerID());
            activePrj.getNetDiaConf().setLpsModelPath(path.substring(indx + 1));
        }
        fw.write(activePrj.toXml());
        fw.close();
        SettingsPane.addPath(file.getCanonicalPath().substring(0, indx));
    }

    /**
     * Any exception while writing the model is turned into false.
     */
    private boolean saveNetDiaToFile(String path) {
        try {
            File file = new File(path);
            netDiagramMng.saveLpsModelToFile(file);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null project is ignored.
     */
    private void closeProject(Project prj) {
        if (prj == null) {return;}
        try {
            // PostGIS data sources are kept in the project's manager and all others are removed.
            // When there are none of that type, or the result is null, everything is removed.
            Vector<MapDataSource> vecds = prj.getMapDsManager().getDataSourceByType(MapDataSource.DS_POSTGIS);
            if (vecds != null && vecds.size() > 0) {
                prj.getMapDsManager().retainAll(vecds);
            } else {
                prj.getMapDsManager().removeAll();
            }
            prj.getMapController().getMapData().dispose();
            // Shape files are restored from their backups on close. savePrj and savePrjAs delete the
            // backups after a successful save, so only edits made since the last save are rolled
            // back.
            prj.restoreBackedupShapeFiles();
            // This only clears the parameter. Callers set activePrj to null themselves.
            prj = null;
            layerMngPane.setMapController(null);
            mapPane.setMapController(null);
            netDiagramMng.reset();
            mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_CLOSE, false);
        } catch(Exception ex) {System.err.println("MainFrame.closeProject: " + ex.toString());}
    }

    /**
     * Returns null when no project is open, the map has no CRS, or the CRS is local. The layer
     * creators receive that null.
     */
    private String getMapCrsAsWkt() {
        String wktCrs = null;
        if (activePrj != null) {
            CoordinateReferenceSystem crs = activePrj.getMapController().getMapData().getCoordinateReferenceSystem();
            if (crs != null && !GisUtils.isLocalCRS(crs)) {
                wktCrs = crs.toWKT();
            }
        }
        return wktCrs;
    }

    /**
     * Binds the project's map controller to both panes. It then registers the dialogs and the menu
     * as observers, so they follow map changes.
     */
    private void initActivePrj() throws Exception {
        layerMngPane.setMapController(activePrj.getMapController());
        mapPane.setMapController(activePrj.getMapController());
        activePrj.getMapController().addObserver(layerAttrsDlg); //add layer attributes editor as an observer
        activePrj.getMapController().addObserver(spatialAltsMng); //add spatial alternatives manager as an observer
        activePrj.getMapController().addObserver(netDiagramMng); //add network diagram manager as an observer
        activePrj.getMapController().addObserver(mainMenu); //add main menu as an observer
    }

    private void addVectorLayerToMapContext(File shapeFile, String title) throws Exception {
        if (shapeFile == null) {
            throw new Exception("Vector file is not specified (empty or null)!");
        }
        boolean needInitialization = false;
        // The first layer added without a project creates a default one. It becomes the active
        // project, and initActivePrj and the mode are applied, only after the layer is in, so a
        // refused first layer leaves no project open.
        Project prj = activePrj;
        if (prj == null) {
            prj = new Project("Project", "Default project");
            needInitialization = true;
        }
        ShapeMapDataSource shpds = new ShapeMapDataSource(shapeFile);
        prj.addMapLayer(shpds, null, title);
        activePrj = prj;
        // The observers are attached only for a newly created project. An existing project already
        // has them.
        if (needInitialization) {
            initActivePrj();
            setCurMapMode(curMapMode);
        }
        // Clears the stored initial extent after the layer set changes.
        mapPane.getMapController().setInitialGeoRect(null);
        updateFrameTitle(activePrj.getName());
        // The file's parent directory is recorded in the settings paths. For example,
        // "/data/roads.shp" gives "/data".
        int indx = shapeFile.getCanonicalPath().lastIndexOf(File.separator);
        SettingsPane.addPath(shapeFile.getCanonicalPath().substring(0, indx));
    }

    private void addRasterLayerToMapContext(File rasterFile, String title) throws Exception {
        if (rasterFile == null) {
            throw new Exception("Raster file is not specified (empty or null)!");
        }
        boolean needInitialization = false;
        // Same lazy project creation as for vector layers.
        Project prj = activePrj;
        if (prj == null) {
            prj = new Project("Project", "Default project");
            needInitialization = true;
        }
        RasterMapDataSource rds = new RasterMapDataSource(rasterFile);
        prj.addMapLayer(rds, null, title);
        activePrj = prj;
        if (needInitialization) {
            initActivePrj();
            setCurMapMode(curMapMode);
        }
        mapPane.getMapController().setInitialGeoRect(null);
        updateFrameTitle(activePrj.getName());
        int indx = rasterFile.getCanonicalPath().lastIndexOf(File.separator);
        SettingsPane.addPath(rasterFile.getCanonicalPath().substring(0, indx));
    }

    private void addPostgisLayerToMapContext(MapDataSource dataSource, String layerId, String title) throws Exception {
        if (dataSource == null) {
            throw new Exception("Layer data source is not specified (empty or null)!");
        }
        // A layer id that is null, empty or only whitespace is rejected before any project is
        // created.
        if (layerId == null || layerId.trim().length() <= 0) {
            throw new Exception("Layer ID is not specified!");
        }
        boolean needInitialization = false;
        Project prj = activePrj;
        if (prj == null) {
            prj = new Project("Project", "Default project");
            needInitialization = true;
        }
        prj.addMapLayer(dataSource, layerId, title);
        activePrj = prj;
        // Keeps the global data sources in step with the project's PostGIS sources after the new
        // layer is added.
        globalPostgisDsManager.retainAll(activePrj.getMapDsManager().getDataSourceByType(MapDataSource.DS_POSTGIS));
        if (needInitialization) {
            initActivePrj();
            setCurMapMode(curMapMode);
        }
        mapPane.getMapController().setInitialGeoRect(null);
        updateFrameTitle(activePrj.getName());
    }

    /**
     * Return a reference to the application main menu.
     * @return
     * A reference (of type MainMenu) to the application main menu.
     */
    public MainMenu getMainMenu() {
        return mainMenu;
    }

    /**
     * Return a reference to the 'application status bar'.
     * @return
     * A reference (of type StatusBar) to the 'application status bar'.
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Return docking situation.
     * @return
     * Docking situation that was set for this main frame.
     */
    public PredefinedDockSituation getDockSituation() {
        return dockSituation;
    }

    /**
     * Return stations list.
     * @return
     * Stations as map of type String-DockStation.
     */
    public Map<String, DockStation> getDockStations() {
        Map<String, DockStation> map = new HashMap<String, DockStation>();
        map.put("root", splitDockStation);
        return map;
    }

    /**
     * Return a reference to network diagram manager.
     * @return
     * A reference to network diagram manager.
     */
    public NetDiagramMng getNetDiagramMng() {
        return netDiagramMng;
    }

    //****************************************
    //Application actions
    //****************************************

    /**
     * Actions (and sequence of them) for creating a new project.
     */
    public void newProject() {
        if (activePrj != null) {
            int answer = JOptionPane.showConfirmDialog(this, "Do you really want to close project \"" + activePrj.getName() + "\"?", "Warning", JOptionPane.OK_CANCEL_OPTION);
            // With OK_CANCEL_OPTION, OK returns OK_OPTION, which equals YES_OPTION. Cancel and
            // closing the dialog both abort, and the current project stays open.
            if (answer != JOptionPane.YES_OPTION) {return;}
            closeProject(activePrj);
            activePrj = null;
            updateFrameTitle(null);
        }
        //Show new project dialog
        PrjConfigPane prjConfigPane = new PrjConfigPane(globalPostgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS));
        DlgContainer dlg = new DlgContainer("New Project", true, prjConfigPane);
        UIUtils.dlgToScreenCenter(dlg);
        // If the dialog is cancelled, no project is open afterwards, because the previous one was
        // already closed above.
        if (dlg.execute() == true) { //yes, user has clicked on OK or Apply button
            activePrj = prjConfigPane.getProject();
            try {
                globalPostgisDsManager.retainAll(prjConfigPane.getAvPostgisDataSources());
                //Init active project in the application
                initActivePrj();
                setCurMapMode(curMapMode);
                updateFrameTitle(activePrj.getName());
                mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
            } catch(Exception ex) {
                System.err.println("MainFrame.newProject - " + ex.toString());
                JOptionPane.showMessageDialog(this, "Error creating a new project (internal error)!", "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Actions (and sequence of them) for opening a project.
     */
    public void openProject() {
        if (activePrj != null) {
            int answer = JOptionPane.showConfirmDialog(this, "Do you really want to close project \"" + activePrj.getName() + "\"?", "Warning", JOptionPane.OK_CANCEL_OPTION);
            if (answer != JOptionPane.YES_OPTION) {return;}
            closeProject(activePrj);
            activePrj = null;
            updateFrameTitle(null);
        }
        Vector<FileFilter> vecff = new Vector<FileFilter>();
        String[] prjExt = {"d2g"};
        vecff.addElement(UIUtils.getFilterFor(prjExt, "D2M2J-GIS Project (*.d2g)"));
        File f = UIUtils.getPathTo(this, "Open Project...", 1, vecff);
        if (f == null) {return;}
        // The wait cursor is restored in finally, on success, failure and the early return alike.
        Cursor oldCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            //While opening project
            //load network diagram settings
            activePrj = new Project(f);
            if (activePrj.isNetDiaConfValid()) {
                // This is the counterpart of savePrjToFile: the diagram model is read from the
                // project path with ".d2l" appended. It is only read when the project says its
                // diagram configuration is valid.
                File netdiaf = new File(f.getAbsolutePath() + ".d2l");
                String siteLid = activePrj.getNetDiaConf().getSiteLayerID();
                String routeLid = activePrj.getNetDiaConf().getRouteLayerID();
                netDiagramMng.initNetDiaMng(siteLid, routeLid, netdiaf);
            }
            // The global list is first emptied and then filled with the opened project's PostGIS
            // sources, so sources from an earlier project do not linger.
            globalPostgisDsManager.removeAll();
            globalPostgisDsManager.retainAll(activePrj.getMapDsManager().getDataSourceByType(MapDataSource.DS_POSTGIS));
            //Init active project in the application
            initActivePrj();
            setCurMapMode(curMapMode);
            updateFrameTitle(activePrj.getName());
            mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
        } catch(Exception ex) {
            System.err.println("MainFrame.openProject - " + ex.toString());
            // A project that failed to load is closed, so none is left half open.
            closeProject(activePrj);
            activePrj = null;
            JOptionPane.showMessageDialog(this, "Error opening project! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            this.setCursor(oldCursor);
        }
    }

    /**
     * Close active project.
     */
    public void closeActiveProject() {
        if (activePrj == null) {return;}
        int answer = JOptionPane.showConfirmDialog(this, "Do you really want to close project \"" + activePrj.getName() + "\"?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.YES_OPTION) {return;}
        closeProject(activePrj);
        activePrj = null;
        updateFrameTitle(null);
    }

    /**
     * Edit active project properties.
     */
    public void editPrjProps() {
        if (activePrj == null) {return;}
        try {
            PrjConfigPane prjConfigPane = new PrjConfigPane(globalPostgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS));
            prjConfigPane.setProject(activePrj);
            DlgContainer dlg = new DlgContainer("Project Properties", true, prjConfigPane);
            UIUtils.dlgToScreenCenter(dlg);
            if (dlg.execute() == true) { //yes, user has clicked on OK or Apply button
                activePrj = prjConfigPane.getProject();
                globalPostgisDsManager.retainAll(prjConfigPane.getAvPostgisDataSources());
                //Init active project in the application (refresh content of active project configuration)
                initActivePrj();
                setCurMapMode(curMapMode);
                updateFrameTitle(activePrj.getName());
            }
        } catch(Exception ex) {System.err.println("MainFrame.editPrjProps: " + ex.toString());}
    }

    /**
     * Save active project to an appropriate file.
     */
    public void savePrj() {
        if (activePrj == null) {return;}
        try {
            File f = activePrj.getPrjFile();
            if (f == null) {
                Vector<FileFilter> vecff = new Vector<FileFilter>();
                String[] prjExt = {"d2g"};
                vecff.addElement(UIUtils.getFilterFor(prjExt, "D2M2J-GIS Project (*.d2g)"));
                f = UIUtils.getPathTo(this, "Save Project...", 2, vecff);
                if (f == null) {return;}
                // Makes sure the chosen name ends in ".d2g" before the file is created in the
                // chosen directory.
                String name = Utils.addExtensionToFileName(f.getName(), "d2g");
                f = new File(f.getParentFile(), name);
            }
            //Save the project
            savePrjToFile(f);
            activePrj.setPrjFile(f);
            // Backups are dropped only after the file is written. If the save fails, a later close
            // still restores the pre-edit shape files.
            activePrj.removeBackedupShapeFiles();
            JOptionPane.showMessageDialog(this, "Project \"" + activePrj.getName() + "\" saved successfully!", "Info", JOptionPane.INFORMATION_MESSAGE);
        } catch(Exception ex) {
            System.err.println("MainFrame.savePrj: " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error occured during project saving! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Save active project to file with new name and location.
     */
    public void savePrjAs() {
        if (activePrj == null) {return;}
        // A project never saved has no file yet, so "Save As" falls back to the plain save dialog.
        if (activePrj.getPrjFile() == null) {
            savePrj();
            return;
        }
        try {
            Vector<FileFilter> vecff = new Vector<FileFilter>();
            String[] prjExt = {"d2g"};
            vecff.addElement(UIUtils.getFilterFor(prjExt, "D2M2J-GIS Project (*.d2g)"));
            File f = UIUtils.getPathTo(this, "Save Project As...", 2, vecff);
            if (f == null) {return;}
            String name = Utils.addExtensionToFileName(f.getName(), "d2g");
            f = new File(f.getParentFile(), name);
            //Save the project
            savePrjToFile(f);
            activePrj.setPrjFile(f);
            // As in savePrj, the saved edits are committed by dropping the backups.
            activePrj.removeBackedupShapeFiles();
            JOptionPane.showMessageDialog(this, "Project \"" + activePrj.getName() + "\" saved successfully!", "Info", JOptionPane.INFORMATION_MESSAGE);
        } catch(Exception ex) {
            System.err.println("MainFrame.savePrjAs: " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error occured during project saving! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Update application settings.
     */
    public void updateAppSettings() {
        SettingsPane spane = new SettingsPane();
        DlgContainer dlg = new DlgContainer("Settings", true, spane);
        UIUtils.dlgToScreenCenter(dlg);
        if (dlg.execute() == true) { //yes, user has clicked on OK or Apply button
        }
    }

    /**
     * Do actions (and sequence of them) when user chooses Exit application menu
     * entry.
     */
    public void close() {
        // Global data sources are released whether or not a project is open.
        globalPostgisDsManager.removeAll();
        if (activePrj != null) {
            if (activePrj.getMapController() != null && activePrj.getMapController().getMapData() != null) {
                activePrj.getMapController().getMapData().dispose(); //release opened datastore(s)
            }
            // Unsaved shape file edits are rolled back on exit by restoring the backups, after the
            // map data has been disposed.
            activePrj.restoreBackedupShapeFiles();
        }
        if (terminateAfterClose == true) {
            System.exit(0);
        }
    }

    /**
     * Do actions (and sequence of them) when user chooses Undo features edit
     * operation entry.
     */
    public void undo() {
        if (activePrj != null) {
            activePrj.getMapController().getMapData().undoEdit();
        }
    }

    /**
     * Do actions (and sequence of them) when user chooses Do features edit
     * operation entry.
     */
    public void redo() {
        if (activePrj != null) {
            activePrj.getMapController().getMapData().redoEdit();
        }
    }

    /**
     * Enabling add new vector feature to an editable shape file mode.
     */
    public void setAddNewFeatureModeOn() {
        setCurMapMode(7);
    }

    /**
     * Enabling 'selected features capture' mode.
     */
    public void setCaptureFeatureModeOn() {
        setCurMapMode(8);
    }

    /**
     * Enabling move captured features mode.
     */
    public void setMoveFeatureModeOn() {
        setCurMapMode(9);
    }

    /**
     * Copy captured feature(s) from an active layer.
     */
    public void copyCapturedFeatures() {
        if (activePrj == null) {return;}
        try {
            activePrj.getMapController().getMapData().copyCapturedFeatures();
            mainMenu.updateMenuItemEnabledState(new String[]{MainMenu.EDIT_PASTE}, true);
        } catch(Exception ex) {
            System.err.println("MainFrame.copyCapturedFeatures - " + ex.toString());
            JOptionPane.showMessageDialog(this, ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Cut captured feature(s) from an active layer.
     */
    public void cutCapturedFeatures() {
        if (activePrj == null) {return;}
        try {
            activePrj.getMapController().getMapData().cutCapturedFeatures();
            mainMenu.updateMenuItemEnabledState(new String[]{MainMenu.EDIT_PASTE}, true);
        } catch(Exception ex) {
            System.err.println("MainFrame.cutCapturedFeatures - " + ex.toString());
            JOptionPane.showMessageDialog(this, ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Paste feature(s) stored in clipboard to an active layer.
     */
    public void pasteFeatures() {
        if (activePrj == null) {return;}
        //Store modification of shape files in case of possible undo command
        activePrj.backupShapeFiles();
        try {
            String layerId = activePrj.getMapController().getActiveLayerName();
            activePrj.getMapController().getMapData().pasteFeatures(layerId);
            // EDIT_PASTE is enabled after copy or cut and disabled after a paste, so one copied set
            // can be pasted once.
            mainMenu.updateMenuItemEnabledState(new String[]{MainMenu.EDIT_PASTE}, false);
        } catch(Exception ex) {
            System.err.println("MainFrame.pasteCapturedFeatures - " + ex.toString());
            JOptionPane.showMessageDialog(this, ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Delete captured feature(s) from an active layer.
     */
    public void deleteCapturedFeatures() {
        if (activePrj == null) {return;}
        // Deleting needs an existing capture in vertex capture state. Otherwise the method returns
        // without asking.
        if (activePrj.getMapController().getMapData().getFeaturesCapture() == null) {return;}
        if (activePrj.getMapController().getMapData().getFeaturesCapture().isCaptureVertex() == false) {return;}
        int answer = JOptionPane.showConfirmDialog(this, "Do you really want to delete captured features?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.YES_OPTION) {return;}
        activePrj.getMapController().getMapData().deleteCapturedFeaturesFromStorage();
    }

    /**
     * Release captured feature(s) from an active layer.
     */
    public void releaseCapture() {
        if (activePrj != null) {
            activePrj.getMapController().getMapData().releaseFeaturesCapture();
        }
    }

    /**
     * Edit active layer legend.
     */
    public void editActiveLayerLegend() {
        if (activePrj == null) {return;}
        try {
            String layerID = activePrj.getMapController().getActiveLayerName();
            LegDataHolder dataHolder = new LegDataHolder(layerID, activePrj.getMapController());
            LegEditorPane legEditorPane = new LegEditorPane(dataHolder);
            DlgContainer dlg = new DlgContainer("Edit Map Layer Legend...", true, legEditorPane);
            UIUtils.dlgToScreenCenter(dlg);
            if (dlg.execute() == true) { //yes, user has clicked on OK or Apply button
                LayerLegInfo llinfo = legEditorPane.getCreatedLegend();
                if (llinfo != null) {
                    activePrj.getMapController().getMapData().setMapLayerLegend(layerID, llinfo);
                }
            }
        } catch(Exception ex) {
            System.err.println("MainFrame.editActiveLayerLegend - " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error editing active layer legend! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Enabling pan mode.
     */
    public void setPanModeOn() {
        setCurMapMode(5);
    }

    /**
     * Enabling zoom in mode.
     */
    public void setZoomInModeOn() {
        setCurMapMode(3);
    }

    /**
     * Enabling zoom out mode.
     */
    public void setZoomOutModeOn() {
        setCurMapMode(4);
    }

    /**
     * Zoom map to previous state.
     */
    public void zoomMapToPrevState() {
        if (activePrj != null) {
            activePrj.getMapController().zoomMapPrev();
        }
    }

    /**
     * Zoom map to active layer. The active layer here means that map layer that
     * at the moment is 'active' or 'highlighted' in the map layer manager tree.
     */
    public void zoomMapToActiveLayer() {
        if (activePrj != null) {
            String activeLayerID = activePrj.getMapController().getActiveLayerName();
            activePrj.getMapController().zoomMapToLayer(activeLayerID);
        }
    }

    /**
     * Zoom map to initial extent (i.e. to the extent that the map viewer was
     * having on opening/creating it).
     */
    public void zoomMapToInitialExtent() {
        if (activePrj != null) {
            activePrj.getMapController().unzoomMap();
        }
    }

    /**
     * Enabling selection mode.
     */
    public void setSelectModeOn() {
        setCurMapMode(2);
    }

    /**
     * Zoom map to selection (i.e. zoom to extent of selected feature(s)).
     */
    public void zoomMapToSelection() {
        if (activePrj != null) {
            activePrj.getMapController().zoomMapToSelection();
        }
    }

    /**
     * Clear a selection set of features on all map layer(s) at once.
     */
    public void clearSelection() {
        if (activePrj != null) {
            activePrj.getMapController().clearSelection();
        }
    }

    /**
     * Enabling mode to view attributes of selected feature(s).
     */
    public void setViewAttrsModeOn() {
        setCurMapMode(1);
    }

    /**
     * View attributes of selected feature(s).
     */
    public void viewSelFeaturesAttrs() {
        if (activePrj != null) {
            layerAttrsDlg.setTableData(activePrj.getMapController(), activePrj.getMapController().getAttrsInSelection());
            popupLayerAttrsDlg();
        }
    }

    /**
     * Refresh map viewer content.
     */
    public void refreshMap() {
        if (activePrj != null) {
            activePrj.getMapController().refreshMap();
        }
    }

    /**
     * Actions (and sequence of them) for creating a new vector layer.
     */
    public void createVectorLayer() {
        // A CRS is asked for only when no project exists. Otherwise the map's CRS from
        // getMapCrsAsWkt is passed to the creator.
        boolean needCrs = true;
        if (activePrj != null) {needCrs = false;}
        NewVecLayerCreator creator = new NewVecLayerCreator(globalPostgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS), needCrs);
        WzrdContainer dlg = new WzrdContainer("New Vector Layer...", true, creator.createWzrdPages());
        UIUtils.dlgToScreenCenter(dlg);
        if (dlg.execute() == true) {
            try {
                globalPostgisDsManager.retainAll(creator.getAvPostgisDataSources());
                String wktCrs = getMapCrsAsWkt();
                if (creator.createVectorLayer(wktCrs) == true) {
                    if (creator.isLoadToContext() == true) { //yes, user wants to load a created layer to the current map context
                        try {
                            String title = creator.getLayerTitle();
                            MapDataSource mds = creator.getLayerDataSource();
                            // Only shape and PostGIS data sources are loaded into the map. A
                            // created layer of any other source type is kept but not loaded, and
                            // no message is shown.
                            if (mds instanceof ShapeMapDataSource) {
                                addVectorLayerToMapContext(((ShapeMapDataSource)mds).getShapeFile(), title);
                                mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
                            } else if (mds instanceof PostgisMapDataSource) {
                                addPostgisLayerToMapContext(mds, creator.getLayerId(), title);
                                mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
                            }
                        } catch(Exception ex) {
                            System.err.println("MainFrame.createVectorLayer - " + ex.toString());
                            JOptionPane.showMessageDialog(this, "Error loading vector layer to context!", "Warning", JOptionPane.WARNING_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, "A new vector layer successfully created!", "Message", JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "New vector layer creation failed!", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            } catch(Exception ex) {System.err.println("MainFrame.createVectorLayer - " + ex.toString());}
        }
    }

    /**
     * Actions (and sequence of them) for creating a new raster layer.
     */
    public void createRasterLayer() {
        boolean needCrs = true;
        if (activePrj != null) {needCrs = false;}
        NewRasterLayerCreator creator = new NewRasterLayerCreator(needCrs);
        WzrdContainer dlg = new WzrdContainer("New Raster Layer...", true, creator.createWzrdPages());
        UIUtils.dlgToScreenCenter(dlg);
        if (dlg.execute() == true) {
            String wktCrs = getMapCrsAsWkt();
            // On creation failure the method returns right away, so nothing is loaded.
            if (creator.createArcgridLayer(wktCrs) == false) {
                JOptionPane.showMessageDialog(this, "New raster layer creation failed!", "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (creator.isLoadToContext() == true) { //yes, user wants to load a created layer to the current map context
                try {
                    String title = creator.getLayerTitle();
                    addRasterLayerToMapContext(creator.getLayerFile(), title);
                    mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
                } catch(Exception ex) {
                    System.err.println("MainFrame.createRasterLayer - " + ex.toString());
                    JOptionPane.showMessageDialog(this, "Error loading raster layer to context!", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "A new raster layer successfully created!", "Message", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Add vector layer to an active map context (current project).
     */
    public void addVectorLayer() {
        Cursor oldCursor = this.getCursor();
        try {
            String[] ext = {"shp"};
            FileFilter ff = UIUtils.getFilterFor(ext, "Shape File (*.shp)");
            Vector<FileFilter> vecff = new Vector<FileFilter>();
            vecff.addElement(ff);
            File shapeFile = UIUtils.getPathTo(this, "Add Shape File...", 1, vecff);
            if (shapeFile == null) {return;}
            // The wait cursor is set only after a file was chosen. The finally block also runs on
            // cancel and restores the cursor captured before the dialog.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            //Add vector layer to the current active map context
            addVectorLayerToMapContext(shapeFile, null);
            mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
        } catch (Exception ex) {
            System.err.println("MainFrame.addVectorLayer: " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error adding layer to the project! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        } finally {
            this.setCursor(oldCursor);
        }
    }

    /**
     * Add raster layer to an active map context (current project).
     */
    public void addRasterLayer() {
        Cursor oldCursor = this.getCursor();
        try {
            Vector<FileFilter> vecff = new Vector<FileFilter>();
            String[] ext1 = {"asc", "arx"};
            vecff.addElement(UIUtils.getFilterFor(ext1, "ASCII Arc GRID File (*.asc)"));
            String[] ext2 = {"grass"};
            vecff.addElement(UIUtils.getFilterFor(ext2, "ASCII Grass GRID File (*.grass)"));
            String[] ext3 = {"jpg", "jpeg", "gif", "tiff", "png"};
            vecff.addElement(UIUtils.getFilterFor(ext3, "World Image File (*.jpg, *.jpeg, *.gif, *.tiff, *.png)"));
            String[] ext4 = {"gtiff"};
            vecff.addElement(UIUtils.getFilterFor(ext4, "Geo Tiff File (*.gtiff)"));
            File rasterFile = UIUtils.getPathTo(this, "Add Raster File...", 1, vecff);
            if (rasterFile == null) {return;}
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            //Add raster layer to the current active map context
            addRasterLayerToMapContext(rasterFile, null);
            mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
        } catch (Exception ex) {
            System.err.println("MainFrame.addRasterLayer: " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error adding layer to the project! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        } finally {
            this.setCursor(oldCursor);
        }
    }

    /**
     * Add PostGIS layer to active map context.
     */
    public void addPostgisLayer() {
        Cursor oldCursor = this.getCursor();
        try {
            //Show PostGIS data sources configuration pane
            PrjPostgisDsPane dsPane = new PrjPostgisDsPane(globalPostgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS));
            DlgContainer dlg = new DlgContainer("Add PostGIS Layer...", true, dsPane);
            UIUtils.dlgToScreenCenter(dlg);
            if (dlg.execute() == true) { //yes, user has clicked on OK button
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                //Add PostGIS layer to the current active map context
                addPostgisLayerToMapContext(dsPane.getSelMapDataSource(), dsPane.getSelMapLayerID(), null);
                mainMenu.updateMenuItemEnabledState(MainMenu.MENU_STATE_PRJ_OPEN, true);
            }
        } catch (Exception ex) {
            System.err.println("MainFrame.addPostgisLayer - " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error adding layer to the project! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        } finally {
            this.setCursor(oldCursor);
        }
    }

    /**
     * Delete an active map layer from current project.
     */
    public void deleteActiveLayer() {
        if (activePrj == null) {return;}
        String al = activePrj.getMapController().getActiveLayerName();
        if (al == null || al.trim().length() <= 0) {return;}
        int answer = JOptionPane.showConfirmDialog(this, "Do you really want to delete map layer \"" + al + "\"?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.YES_OPTION) {return;}
        try {
            activePrj.deleteLayer(al);
            // Deleting the last layer closes the whole project and resets the title, instead of
            // leaving an empty project open.
            if (activePrj.getMapController().getMapData().getMapLayerCount() <= 0) {
                closeProject(activePrj);
                activePrj = null;
                updateFrameTitle(null);
            } else {
                mapPane.getMapController().setInitialGeoRect(null);
            }
        } catch(Exception ex) {
            System.err.println("MainFrame.deleteActiveLayer - " + ex.toString());
            JOptionPane.showMessageDialog(this, "Error removing layer from the project! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Move active layer up in canvas (map viewer) layers order.
     */
    public void moveActiveLayerUp() {
        if (activePrj == null) {return;}
        String lname = activePrj.getMapController().getActiveLayerName();
        if (lname == null || lname.trim().length() <= 0) {return;}
        int sourcePos = activePrj.getMapController().getMapData().getMapLayerIndex(lname);
        // Index 0 is already the first position. Any index at or below zero stops here, so
        // moveMapLayer never gets sourcePos - 1 below zero.
        if (sourcePos <= 0) {return;}
        activePrj.getMapController().getMapData().moveMapLayer(sourcePos, sourcePos - 1);
    }

    /**
     * Move active layer down in canvas (map viewer) layers order.
     */
    public void moveActiveLayerDown() {
        if (activePrj == null) {return;}
        String lname = activePrj.getMapController().getActiveLayerName();
        if (lname == null || lname.trim().length() <= 0) {return;}
        int sourcePos = activePrj.getMapController().getMapData().getMapLayerIndex(lname);
        // The last index is count - 1. For example, with 3 layers, index 2 cannot move further
        // down.
        if (sourcePos >= activePrj.getMapController().getMapData().getMapLayerCount() - 1) {return;}
        activePrj.getMapController().getMapData().moveMapLayer(sourcePos, sourcePos + 1);
    }

    /**
     * View properties (data-source, properties, etc.) of an active map layer.
     */
    public void viewActiveLayerProps() {
        if (activePrj == null) {return;}
        String layerName = activePrj.getMapController().getActiveLayerName();
        // Both lookups use the active layer's name as the id.
        MapDataSource mds = activePrj.getMapDsManager().getDataSourceByLid(layerName);
        MapLayer mapLayer = activePrj.getMapController().getMapData().getMapLayerByID(layerName);
        LayerPropsPane lpropsPane = new LayerPropsPane(mds, mapLayer);
        DlgContainer dlg = new DlgContainer("Layer Properties", true, lpropsPane);
        UIUtils.dlgToScreenCenter(dlg);
        dlg.execute();
    }

    /**
     * Enable measure lengths mode.
     */
    public void setMeasureDistanceModeOn() {
        setCurMapMode(6);
    }

    /**
     * Measure selected features.
     */
    public void measureSelectedFeatures() {
        if (activePrj == null) {return;}
        double area = activePrj.getMapController().computeSelPolygonsArea();
        double pl = activePrj.getMapController().computeSelGeomPerimeterLength();
        // Both values are rounded to 2 decimals and labelled in square metres and metres.
        String message = "Selected features area is \n" +
                    com.decerns.gislib2.utils.Utils.roundValue(area, 2, false) + " sq.m" + "\n\n" +
                    "Selected features perimeter/length is \n" +
                    com.decerns.gislib2.utils.Utils.roundValue(pl, 2, false) + " m" + "\n\n";
        JOptionPane.showMessageDialog(this, message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Build and execute map query.
     */
    public void buildAndExecMapQuery() {
        if (activePrj == null) {return;}
        try {
            MapQueryBuilder qbuilder = new MapQueryBuilder(this, activePrj.getMapController());
            UIUtils.dlgToScreenCenter(qbuilder);
            qbuilder.execute();
        } catch (Exception ex) {
            System.err.println("MainFrame.buildAndExecMapQuery - " + ex.toString());
            JOptionPane.showMessageDialog(this, ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Activate (i.e. show) layer's attributes editor window (dialog).
     */
    public void popupLayerAttrsDlg() {
        if (activePrj == null) {return;}
        //Also check should we deny to show attributes editor
        //for example when spatial alternatives manager window (dialog) is visible
        if (spatialAltsMng.isVisible() == true) {return;}
        boolean visible = layerAttrsDlg.isVisible();
        if (visible == false) {
            // The editor always opens in view mode, not edit mode.
            layerAttrsDlg.setEditModeOn(false);
            layerAttrsDlg.setVisible(true);
        }
    }

    /**
     * Activating spatial alternatives manager.
     */
    public void popupSpAltsMng() {
        if (activePrj == null) {return;}
        //Also check should we deny to show settings dialog
        if (layerAttrsDlg.isVisible() == true) {return;}
        if (netDiagramMng.isVisible() == true) {return;}
        boolean visible = spatialAltsMng.isVisible();
        if (visible == false) {
            // init runs only when the manager is being shown, not when it is already visible.
            spatialAltsMng.init();
            spatialAltsMng.setVisible(true);
        }
    }

    /**
     * Activating network diagram manager.
     */
    public void popupNetDiaMng() {
        if (activePrj == null) {return;}
        //Also check should we deny to show settings dialog
        if (spatialAltsMng.isVisible() == true) {return;}
        boolean visible = netDiagramMng.isVisible();
        if (visible == false) {
            netDiagramMng.setVisible(true);
        }
    }

    /**
     * Set new title for main frame.
     * @param txt
     * New title to set for the main frame.
     */
    public void updateFrameTitle(String txt) {
        String title = "";
        // Blank or null text gives "D2M2J-GIS". For example, "Project" gives "Project -
        // D2M2J-GIS".
        if (txt != null && txt.trim().length() > 0) {
            title += txt + " - ";
        }
        title += "D2M2J-GIS";
        setTitle(title);
    }

    public MapDataSourceManager getGlobalPostgisDsManager() {
        return globalPostgisDsManager;
    }

    public Project getActivePrj() {
        return activePrj;
    }

    public PrjToolbar getPrjToolbar() {
        return prjToolbar;
    }

    public ViewToolbar getViewToolbar() {
        return viewToolbar;
    }

    public EditToolbar getEditToolbar() {
        return editToolbar;
    }

    public Collection<Component> listComponents() {
        throw new UnsupportedOperationException("Method \"listComponents\" is not supported yet.");
    }

    /**
     * Main method for this class, in case it being used as an application.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        try {
            //Use Nimbus look&feel if it is installed
            for (UIManager.LookAndFeelInfo info: UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {System.err.println("MainFrame.main - " + ex.toString());}
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainFrame mainFrame = new MainFrame(true);
                ImageIcon imgAppIcon = UIUtils.createImageIcon("/org/altevex/gis/ui/img/logoicon_16x16.png");
                mainFrame.setIconImage(imgAppIcon.getImage());
                // pack runs before the sizes are set, so the first layout uses the components' own
                // preferred sizes. The 800x600 minimum then applies to later resizing.
                mainFrame.pack();
                mainFrame.setMinimumSize(new Dimension(800, 600));
                mainFrame.setPreferredSize(new Dimension(800, 600));
                mainFrame.setVisible(true);
            }
        });
    }
}

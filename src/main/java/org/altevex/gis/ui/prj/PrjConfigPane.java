/*
 * Builds the Swing form used to create or edit a map project: name, description, creation date, an
 * ordered list of map layers taken from shape files, PostGIS tables or raster files, and the map
 * CRS and units derived from those layers. Layers go into a LayerListModel through a drop-down
 * button, and the first layer added to an empty list refreshes the CRS and unit controls, tracked
 * by crsNeedUpdate. When the hosting dialog's OK action runs, handleOkAction validates the fields
 * and either builds a new Project or updates the one loaded earlier with setProject. A separate
 * manager keeps the PostGIS sources known to the pane; the PostGIS dialog is offered these sources
 * and the manager is then pruned to the ones the dialog still holds.
 */
package org.altevex.gis.ui.prj;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.altevex.gis.Project;
import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.MapDataSourceManager;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.DropDownButton;
import org.altevex.gis.ui.utils.LimitedTextField;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.UnitSelector;
import org.geotools.map.MapLayer;

/**
 * The pane for map project creation/modification.
 *
 */
public class PrjConfigPane extends JPanel implements DlgContainerItem 
{
  /**
   * Project name; every insert or removal in it is copied into the description field while
   * autoRepeatName is true.
   */
  private LimitedTextField txtPrjName = new LimitedTextField(16);
  private LimitedTextField txtPrjDescr = new LimitedTextField(64);
  private JTextField txtCreationDate = new JTextField();
  private JList lstMapLayers = new JList();
  private JTextArea txtMapCRS = new JTextArea("Local CRS (Coordinate Reference System)");
  private UnitSelector cmbUnitSelector = new UnitSelector();
  private int titleWidth = 150;
  private int cmpWidth = 250;
  private Font tahoma12b = new Font("Tahoma", Font.BOLD, 12);
  private Font tahoma12p = new Font("Tahoma", Font.PLAIN, 12);
  /**
   * Set to false only by setProject, so a loaded project's own description is not overwritten when
   * its name is filled in or edited later.
   */
  private boolean autoRepeatName = true;  //Automatically repeat name in description
  /**
   * PostGIS sources known to this pane. The constructor seeds it, the PostGIS dialog is offered
   * its contents and it is pruned afterwards, setProject prunes it, and handleOkAction adds its
   * sources to the set kept when editing.
   */
  private MapDataSourceManager postgisDsManager = new MapDataSourceManager();
  /**
   * True while the layer list is empty, both at start and after a delete empties it. The next
   * successful add refreshes the CRS and unit controls and clears the flag, so later adds leave
   * the CRS display as it is.
   */
  private boolean crsNeedUpdate = true;
  /**
   * Null until OK creates a project or setProject supplies one; handleOkAction uses it to choose
   * between creating and updating.
   */
  private Project project = null;
  
  
  /**
   * Constructor for empty (new) project.
   */
  public PrjConfigPane() 
  {
    guiInit();
  }
  
  /**
   *  Constructor with existing PostGIS data sources (one of their data layer 
  * will be used in the project).
  * @param vecDs - the vector of PostgisMapDataSource objects.
  */
  public PrjConfigPane(Vector<MapDataSource> vecDs) 
  {
    // A null vector is accepted and simply adds no sources.
    if (vecDs != null)
    {
      for (MapDataSource ds : vecDs)
      {
        try
        {
          // A source the manager rejects is dropped without notice, and the pane is still built.
          this.postgisDsManager.addDataSource(ds);
        } catch (Exception ex)
        {
         //Ignore
        }        
        
      }
    }
     guiInit();
  }

  /**
   * Initializes GUI
   */
  private void guiInit() 
  {
    this.setLayout(new BorderLayout());
    this.add(createMainPrjSettingsPane());
    //The handler to repeat Name in Description
    txtPrjName.getDocument().addDocumentListener(new DocumentListener() 
    {
      @Override
      public void insertUpdate(DocumentEvent e) 
      {
        // insertUpdate and removeUpdate both copy the whole name text, so the description mirrors
        // the name after each keystroke or deletion, and any direct edit to the description is
        // lost on the next name change.
        if (autoRepeatName)
        {
          txtPrjDescr.setText(txtPrjName.getText());
        }
      }

      @Override
      public void removeUpdate(DocumentEvent e) 
      {
        if (autoRepeatName)
        {
          txtPrjDescr.setText(txtPrjName.getText());
        }
      }

      // Attribute changes do not alter the text, so nothing is copied here.
      @Override
      public void changedUpdate(DocumentEvent e) 
      {
      }
    });    
  }
  
  
  /**
   * Creates main project settings content pane.
   * @return Project settings pane.
   */
  private JPanel createMainPrjSettingsPane() 
  {
    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));

    // General settings
    mainPane.add(Box.createVerticalStrut(10));
    mainPane.add(UiComponentBuilder.createGroupHeader("General Settings",
            titleWidth, tahoma12b));
    mainPane.add(Box.createVerticalStrut(15));
    mainPane.add(UiComponentBuilder.createTitledTextField("Project Name: ", titleWidth,
            tahoma12p, txtPrjName, cmpWidth, 0));
    mainPane.add(Box.createVerticalStrut(10));
    mainPane.add(UiComponentBuilder.createTitledTextField("Project Description: ", titleWidth,
            tahoma12p, txtPrjDescr, cmpWidth, 0));
    mainPane.add(Box.createVerticalStrut(10));
    mainPane.add(UiComponentBuilder.createTitledTextField("Date of Creation:", 
            titleWidth, tahoma12p, txtCreationDate, cmpWidth, 0));
    // A new project shows today's date in read-only form; setProject replaces it with the
    // project's stored creation date.
    txtCreationDate.setText(UIUtils.getCurrentDateTime("yyyy-MM-dd"));
    txtCreationDate.setEditable(false);
        
    // Map settings
    mainPane.add(Box.createVerticalStrut(15));
    mainPane.add(UiComponentBuilder.createGroupHeader("Map Settings", titleWidth, tahoma12b));
    mainPane.add(Box.createVerticalStrut(15));
    mainPane.add(createMapLayerSelector());
    // Every handler casts the list model to LayerListModel, so the model must remain that type;
    // setProject swaps in a new instance.
    lstMapLayers.setModel(new LayerListModel());
    mainPane.add(Box.createVerticalStrut(10));
    mainPane.add(UiComponentBuilder.createTitledTextArea("Map CRS (Coordinate Reference System): ", 
            titleWidth, tahoma12p, txtMapCRS, cmpWidth, 50, 1));
    txtMapCRS.setEditable(false);
    mainPane.add(Box.createVerticalStrut(10));
    mainPane.add(UiComponentBuilder.createTitledComboBox("Map Units:", titleWidth, tahoma12p,
            cmbUnitSelector, cmpWidth, 0));
 
    // Units start at meters and stay disabled until a layer supplies a CRS;
    // updateCrsComponentsState enables the selector only for a local CRS.
    cmbUnitSelector.setSelectedUnit(SI.METER);
    cmbUnitSelector.setEnabled(false);
 
    mainPane.add(Box.createVerticalStrut(10));

    return mainPane;
  }
  
  /**
   * Creates map layer selection component.
   * @return map layer selector.
   */
  private JPanel createMapLayerSelector()
  {
    //Map layer selector panel
    JPanel selector = new JPanel(new BorderLayout());
    
    //Caption label
    JLabel label  = new JLabel("Selected Map Layers:");
    label.setFont(tahoma12p);
    label.setPreferredSize(new Dimension(150, 21));
    
    selector.add(label, BorderLayout.NORTH);
    
   //Layer list
    lstMapLayers.setFont(new Font("Arial", Font.PLAIN, 12));
    // Single selection lets removeSelItemFromList work with the one index returned by
    // getSelectedIndex.
    lstMapLayers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scroll = new  JScrollPane(lstMapLayers);
    scroll.setPreferredSize(new Dimension(400, 100));
    selector.add(scroll);
    
    JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
    toolbar.setFloatable(false);
    toolbar.setBorderPainted(false);
    toolbar.setRollover(true);
    toolbar.setOpaque(false);
    toolbar.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
    //Add button
    JPopupMenu jpm = new JPopupMenu();
    JMenuItem jmiShape = new JMenuItem("Shape File (*.shp)...");
    jmiShape.setFont(tahoma12p);
    jmiShape.addActionListener(new ActionListener() 
    {
       @Override
       public void actionPerformed(ActionEvent e) 
       {
         handleAddLayer_Shape();
       }
     });
    jpm.add(jmiShape); 
    //PostGIS
    JMenuItem jmiPostgis = new JMenuItem("PostGIS Table...");
    jmiPostgis.setFont(tahoma12p);
    jmiPostgis.addActionListener(new ActionListener() 
    {
       @Override
       public void actionPerformed(ActionEvent e) 
       {
         handleAddLayer_Postgis();
       }
     });
    jpm.add(jmiPostgis); 
    
    //Raster
    JMenuItem jmiRaster = new JMenuItem("Raster File...");
    jmiRaster.setFont(tahoma12p);
    jmiRaster.addActionListener(new ActionListener() 
    {
       @Override
       public void actionPerformed(ActionEvent e) 
       {
         handleAddLayer_Raster();
       }
     });
    jpm.add(jmiRaster); 
    
    ImageIcon imgArrow = UIUtils.createImageIcon("ui/img/arr_down.png");
    // The arrow opens the three-item menu, while a click on the button body (listener below) adds
    // a shape file, the same as the first menu item.
    DropDownButton btnAdd = new DropDownButton("Add Map Layer", imgArrow, jpm);
    btnAdd.setFont(tahoma12p);
    btnAdd.setPreferredSize(new Dimension(150, 21));
    btnAdd.setHorizontalAlignment(SwingConstants.LEFT);
    btnAdd.setBorderPainted(true);
    btnAdd.addActionListener(new ActionListener() 
    {    
      @Override
      public void actionPerformed(ActionEvent e) 
      {
          handleAddLayer_Shape();
      }
    });
    
    btnAdd.addToToolBar(toolbar);
    
    toolbar.addSeparator(new Dimension(4, 3));
    
    //Delete button
    JButton btnDelete = new JButton("Delete");
    btnDelete.setFont(tahoma12p);
    btnDelete.setPreferredSize(new Dimension(80, 21));
    btnDelete.setBorderPainted(true);
    btnDelete.addActionListener(new ActionListener() 
    {    
      @Override
      public void actionPerformed(ActionEvent e) 
      {
          removeSelItemFromList();
      }
    });
        
    toolbar.add(btnDelete);
    
    selector.add(toolbar, BorderLayout.SOUTH);
        
    return selector;
  }
  
  /**
   * Handles event of the add layer action from Shape file
   */
  private void handleAddLayer_Shape()
  {
    String ext[] = {"shp"};
    FileFilter ff = UIUtils.getFilterFor(ext, "Shape File (*.shp)");
    Vector<FileFilter> vecff = new Vector<FileFilter>();
    vecff.addElement(ff);
    // A null file means the chooser returned nothing, and nothing is added.
    File shapeFile = UIUtils.getPathTo(this, "Add Shape File...", 
            1, vecff); 
    
    if (shapeFile != null)
    {  
      try
      {
         //Trying to add layer to the list...
         ShapeMapDataSource ds = new ShapeMapDataSource(shapeFile); 
         ((LayerListModel)lstMapLayers.getModel()).addShapeItem(ds);
         // Runs only after the layer is in the list and records the shape file's canonical parent
         // folder with SettingsPane.
         SettingsPane.addPath(shapeFile.getCanonicalFile().getParent());
         // Only the first layer added to an empty list defines the displayed CRS; layers added
         // later do not change it.
         if (crsNeedUpdate)
         {
           updateCrsComponentsState();
           crsNeedUpdate = false;
         }
      } catch (Exception ex)
      {
         // If the data source cannot be built or added, the failure is logged and shown as a
         // warning.
         System.err.println("PrjConfigPane.handleAddLayer_Shape - " + ex.toString());
         JOptionPane.showMessageDialog(this, 
                 "Error adding layer to the list! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
      }
    
    }
  }
  
  /**
   * Handles event of the add layer action from PostGIS table
   */
  private void handleAddLayer_Postgis()
  {
    // The dialog is offered the PostGIS sources already known to this pane.
    PrjPostgisDsPane dsPane = new PrjPostgisDsPane(this.postgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS));
    DlgContainer dlg = new DlgContainer("Add PostGIS Layer...", true, dsPane);
    UIUtils.dlgToScreenCenter(dlg);
    // The selected source and layer ID are read only when execute reports that the dialog was
    // confirmed.
    if (dlg.execute())
    {
      try
      {
        // The layer ID is passed along because one PostGIS source can supply several tables.
        PostgisMapDataSource ds = dsPane.getSelMapDataSource();
        ((LayerListModel)lstMapLayers.getModel()).addPostgisItem(ds, dsPane.getSelMapLayerID());
        if (crsNeedUpdate)
         {
           updateCrsComponentsState();
           crsNeedUpdate = false;
         }
        // Pruning happens only after the layer is added, so an exception above leaves the manager
        // unchanged.
        this.postgisDsManager.retainAll(dsPane.getAvMapDataSources());//Keep only data sources available in the dialog.
      } catch (Exception ex)
      {
         System.err.println("PrjConfigPane.handleAddLayer_Postgis - " + ex.toString());
         JOptionPane.showMessageDialog(this, 
                 "Error adding layer to the list! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
      }   
    }
  }
  
  /**
   * Handles event of the add layer action from Raster file
   */
  private void handleAddLayer_Raster()
  {
    Vector<FileFilter> vecff = new Vector<FileFilter>();
    String ext1[] = {"asc", "arx"};
    vecff.addElement(UIUtils.getFilterFor(ext1, "ASCII Arc GRID File (*.asc)"));
    String ext2[] = {"grass"};
    vecff.addElement(UIUtils.getFilterFor(ext2, "ASCII Grass GRID File (*.grass)"));
    String ext3[] = {"jpg", "jpeg", "gif", "tiff", "png"};
    vecff.addElement(UIUtils.getFilterFor(ext3, "World Image File (*.jpg, *.jpeg, *.gif, *.tiff, *.png)"));
    String ext4[] = {"gtiff"};
    vecff.addElement(UIUtils.getFilterFor(ext4, "Geo Tiff File (*.gtiff)"));
    // Four filters are offered; the chosen file is wrapped in a RasterMapDataSource whatever its
    // format.
    File rasterFile = UIUtils.getPathTo(this, "Add Raster File...", 
            1, vecff); 
    
    if (rasterFile != null)
    {  
      try
      {
         //Trying to add layer to the list...
         RasterMapDataSource ds = new RasterMapDataSource(rasterFile); 
         ((LayerListModel)lstMapLayers.getModel()).addRasterItem(ds);
         SettingsPane.addPath(rasterFile.getCanonicalFile().getParent());
         if (crsNeedUpdate)
         {
           updateCrsComponentsState();
           crsNeedUpdate = false;
         }
      } catch (Exception ex)
      {
         System.err.println("PrjConfigPane.handleAddLayer_Raster - " + ex.toString());
         JOptionPane.showMessageDialog(this, 
                 "Error adding layer to the list! Details: " + ex.toString(), "Error", JOptionPane.WARNING_MESSAGE);
      }
    
    }
  }
  
  /**
   * Removes selected item from the list.
   */
  private void removeSelItemFromList()
  {
    // getSelectedIndex returns -1 when nothing is selected, and then nothing is removed.
    int selIndex = lstMapLayers.getSelectedIndex();
    if (selIndex < 0)
    {
      return;
    }
    LayerListModel listModel = (LayerListModel)lstMapLayers.getModel();
    listModel.removeItem(selIndex);
    //Restore selection near the removed item
    int sz = listModel.getSize();
    // Emptying the list only re-arms crsNeedUpdate; the CRS text and unit selection stay as they
    // were until the next add.
    if (sz <= 0)
    {
      crsNeedUpdate = true;
    } else
      if (selIndex < sz)
      {
        // The selection stays near the removed row. For example, with 3 layers and index 0
        // removed, sz is 2 and index 0 now selects the former second layer; with index 2 removed,
        // 2 is not less than 2, so sz - 1 = 1 is selected.
        lstMapLayers.setSelectedIndex(selIndex);
      } else
      {
        lstMapLayers.setSelectedIndex(sz - 1);
      }
  }
  
 
  /**
   * Updates components state using the data sources already loaded.
   */
  private void updateCrsComponentsState()
  {
    LayerListModel listModel  =  (LayerListModel)lstMapLayers.getModel();
    // The CRS text is whatever WKT the model reports for its layers.
    String wkt = listModel.getCRSAsWkt(); 
    this.txtMapCRS.setText(wkt);
    if (listModel.isLocalCRS())
    {
      cmbUnitSelector.setEnabled(true);
      // For a local CRS the selector is enabled and cleared, so getSelectedUnit returns null and
      // handleOkAction refuses OK until the user picks a unit.
      cmbUnitSelector.setSelectedIndex(-1);
    } else
    {
      cmbUnitSelector.setEnabled(false);
      // For a defined CRS the units come from the model and the user cannot change them.
      cmbUnitSelector.setSelectedUnit(listModel.getMapUnits());
    }
  }
  
  /**
   * Creates and fills up MapController using data stored in the LayerListModel.
   * @param lmodel - the LayerListModel to get data from.
   * @return MapController object.
   */
  private MapController createMapController(LayerListModel lmodel)
  {
    // The selected unit is used only for a local CRS; otherwise the no-argument constructor is
    // used.
    Unit mapUnits = cmbUnitSelector.getSelectedUnit();
    MapController mapController = null;
    if (lmodel.isLocalCRS())
    {
      mapController = new MapController(mapUnits);
    } else
    {
      mapController = new MapController();
    }
    int sz = lmodel.getSize();
    for (int i = 0; i < sz; i++)
    {
      MapLayer mapLayer = lmodel.getMapLayerAt(i);
      // A layer that fails to add is logged and skipped, and the controller is still returned with
      // the remaining layers.
      try
      {
        mapController.getMapData().addMapLayer(mapLayer);
      } catch (Exception ex)
      {
        System.err.println("PrjConfigPane.createMapController: Error adding map layer \"" 
                + GisUtils.getMapLayerID(mapLayer) + "\" to context! Details: " + ex.toString());
      }
    }
    // sz counts list rows, so the first layer is made active whenever the list is not empty, even
    // if that layer failed to add.
    if (sz > 0)
    {
      mapController.setActiveLayerName(0);
    }
    return mapController;
  }
  
  /**
   * Creates MapDataSourceManager holding the distinct data sources
   * of the layers in the LayerListModel.
   * @param lmodel - the LayerListModel to get data from.
   * @return the MapDataSourceManager object.
   */
  private MapDataSourceManager createMapDsManager(LayerListModel lmodel)
  {
    MapDataSourceManager mng = new MapDataSourceManager();
    int sz = lmodel.getSize();
    for (int i = 0; i < sz; i++)
    {
      MapDataSource ds = lmodel.getMapDataSourceAt(i);
      try
      {
        // Sources are de-duplicated, so for example two tables from one PostGIS source produce a
        // single entry in the manager.
        int index = mng.getDataSourceIndex(ds);
        if (index < 0)
        {
           mng.addDataSource(ds);
        }
      } catch (Exception ex)
      {
        System.err.println("PrjConfigPane.createMapDsManager: " + ex.toString());
      }
    }
    return mng;
  }
  
  

  @Override
  public JPanel getContentPane() 
  {
    // The pane itself is the dialog content.
    return this;
  }

  @Override
  public boolean handleOkAction() 
  {
    // The name is passed through getXmlFormattedText before it is checked. Checks run in order:
    // name, description, layers, units. The first one that fails shows a warning and returns
    // false.
    String prjName = Utils.getXmlFormattedText(txtPrjName.getText());
    if (prjName == null || prjName.trim().length() <= 0)
    {
      JOptionPane.showMessageDialog(this, "Project name is not set!",
              "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    String prjDescr = Utils.getXmlFormattedText(txtPrjDescr.getText());
    if (prjDescr == null || prjDescr.trim().length() <= 0)
    {
      JOptionPane.showMessageDialog(this, "Project description is not set!",
              "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    LayerListModel lmodel = (LayerListModel)lstMapLayers.getModel();
    
    if (lmodel.getSize() <= 0)
    {
      JOptionPane.showMessageDialog(this, "No map layers loaded for rendering!",
              "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    // Null occurs when the CRS is local and no unit has been chosen yet.
    if (cmbUnitSelector.getSelectedUnit() == null)
    {
      JOptionPane.showMessageDialog(this, "Map units are not set!",
              "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    //Creating project and adding map layers 
    try
    {
      if (this.project == null)
      {
        this.project = new Project(prjName, prjDescr);
        this.project.setMapController(this.createMapController(lmodel));
        this.project.setMapDsManager(this.createMapDsManager(lmodel));
      } else
      {
        this.project.setName(prjName);
        this.project.setDescription(prjDescr);
        MapController mc = this.project.getMapController();
        if (mc != null)
        {
          // The old map data is disposed before a replacement controller is built from the list
          // model's layers.
          mc.getMapData().dispose();
        }
        this.project.setMapController(this.createMapController(lmodel));
        
        MapDataSourceManager mng = this.project.getMapDsManager();
        Vector<MapDataSource> vecds = this.postgisDsManager.getAllDataSources(); 
        if (vecds == null)
        {
          // A null result is replaced by an empty vector so addAll below can run.
          vecds = new Vector<MapDataSource>();
        }
        vecds.addAll(this.createMapDsManager(lmodel).getAllDataSources());
        // The kept set is the pane's PostGIS sources plus the sources of the current layers. The
        // project's existing manager keeps only those, so the sources of removed layers drop out.
        mng.retainAll(vecds);
        this.project.setMapDsManager(mng);
      }
      return true;
    } catch (Exception ex)
    {
    
      // Any exception while building or updating the project is logged, shown as a warning, and OK
      // is refused.
      System.err.println("PrjConfigPane.handleOkAction - " + ex.toString());
      JOptionPane.showMessageDialog(this, "Error creating project (internal error)!", "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
  }

  @Override
  public boolean handleCancelAction() 
  {
    // Cancel is always allowed and changes nothing.
    return true;
  }
  
  public Project getProject()
  {
    // Null until OK succeeds or setProject has run.
    return this.project;
  }
  
  /**
   * Loads from the Project objects all necessary data to editing data and shows them in GUI.
   * @param project - Project object to edit.
   */
  public void setProject(Project project)throws Exception
  {
    // A null or invalid project is rejected before any field is changed.
    if (project == null || (!project.isValid()))
    {
      throw new Exception("PrjConfigPane.setProject: Project is not correct!");
    }
    // Turned off before the name is set so the name listener cannot overwrite the project's
    // description; it stays off for the pane's lifetime.
    this.autoRepeatName = false;
    this.txtPrjName.setText(project.getName());
    this.txtPrjDescr.setText(project.getDescription());
    this.txtCreationDate.setText(UIUtils.getDateTime("yyyy-MM-dd", project.getCreationDate()));
    //Map data source manager
    MapDataSourceManager mng = project.getMapDsManager();
    //Map layer list
    LayerListModel lmodel = new LayerListModel();
    MapController mc = project.getMapController();
 
    String lid;
    int index;
    MapDataSource ds;
    // Map layers are read in map-data order and each is matched to its source by layer ID. Layers
    // with no matching source, or whose type is not handled below, are skipped, so the list can
    // hold fewer rows than the map.
    for (int i = 0; i < mc.getMapData().getMapLayerCount(); i++)
    {
      lid = GisUtils.getMapLayerID(mc.getMapData().getMapLayerByIndex(i));
      index = mng.getDataSourceIndexByLid(lid);
      if (index >= 0)
      {
        ds = mng.getDataSource(index);
        switch (ds.getType())
        {
          case MapDataSource.DS_POSTGIS:
              lmodel.addPostgisItem((PostgisMapDataSource)ds,  lid);
              break;
          case MapDataSource.DS_SHAPE:
              lmodel.addShapeItem((ShapeMapDataSource)ds);
              break;
          // Arc grid, world image and GeoTIFF sources all become raster list items.
          case MapDataSource.DS_ARCGRID:
          case MapDataSource.DS_WORLDIMAGE:
          case MapDataSource.DS_GEOTIFF:   
            lmodel.addRasterItem((RasterMapDataSource)ds);
            break;
          default:
            break;
        }
      }
    }
    // The new model replaces the old one before the CRS refresh below reads from it.
    lstMapLayers.setModel(lmodel);
    // Keeps only the PostGIS sources present in the project, the same type this method casts
    // to PostgisMapDataSource.
    this.postgisDsManager.retainAll(project.getMapDsManager().getDataSourceByType(MapDataSource.DS_POSTGIS));
    updateCrsComponentsState();
    // Overrides whatever updateCrsComponentsState chose, including the cleared selection for a
    // local CRS, with the units stored in the project's map data.
    this.cmbUnitSelector.setSelectedUnit(project.getMapController().getMapData().getMapUnits());
    // The CRS now comes from the loaded project, so later adds do not refresh it until a delete
    // empties the list.
    this.crsNeedUpdate = false;
    // The project is stored only after loading succeeds, so a later OK updates this instance
    // instead of creating a new one.
    this.project = project;
  }
 
 /**
  * Returns all PostgisMapDataSource objects configured in the dialog.
  * @return Vector of PostgisMapDataSource objects.
  */
 public Vector<MapDataSource> getAvPostgisDataSources()
 {
   // Returns the PostGIS sources left after any pruning by the dialog or by setProject.
   return this.postgisDsManager.getDataSourceByType(MapDataSource.DS_POSTGIS);
 }
}

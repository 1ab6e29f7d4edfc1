/*
 * Runs a non-modal dialog that takes a new site's name and type and then waits for a click on the
 * map to place it as a point. The constructor registers the dialog as an observer of the active
 * project's map controller, switches the map to the site layer and mode 5, and hides the parent
 * manager window. As the name is typed, the map mode toggles between 5 and 7 according to whether
 * the name is valid and unused. When the controller reports event 106, the clicked feature's
 * attributes are written and a SiteInfo is handed to the parent. The close box, Escape and a
 * successful placement each restore the saved layer and mode, stop observing the controller, and
 * show the parent again.
 */
package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapEvent;
import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.LayerEditorUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.utils.Utils;
import org.geotools.data.DataStore;
import org.geotools.map.MapLayer;

public class NewSiteDlg extends JDialog implements Observer
{
  /**
   * Static and non-final, so it is shared by all instances: the item listener stores the last
   * chosen type here and the next dialog opens with it preselected.
   */
  protected static int SITE_TYPE_INDEX = 0;

  private NetDiagramMng parent = null;
  private JTextField txtSiteName = new JTextField();
  private JLabel lblSiteName = new JLabel("  Empty site name is not allowed!");
  private JComboBox cmbSiteType = new JComboBox();
   private JTextField txtCoordinates = new JTextField();
  /**
   * Together with oldActiveLayerID, the value -1 or null marks "not yet saved", so changeMapMode
   * records the map's original state only on its first call and not on later calls triggered by
   * typing.
   */
  private int oldMapState = -1;
  private String oldActiveLayerID = null;

  public NewSiteDlg(NetDiagramMng parent)
  {
    // The false flag makes the dialog non-modal, so the user can still click the map while it is
    // open.
    super(parent, "New Site...", false);
    this.parent = parent;
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        super.windowClosing(e);
        restoreMapState();

        NewSiteDlg.this.parent.setVisible(true);
      }
    });
    // Escape is bound for the whole focused window, so it triggers actionESC whichever field has
    // focus.
    InputMap inmap = getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW);
    inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
    getRootPane().getActionMap().put("esc", actionESC);

    guiInit();
    parent.getParentFrame().getActivePrj().getMapController().addObserver(this);
    // This first call saves the map's prior active layer and mode before they are replaced.
    changeMapMode(5);
    parent.setVisible(false);
    setResizable(false);
    pack();
  }

  /**
   * Performs the same steps as closeDialog: restore the map state and observer registration, show
   * the parent, then dispose.
   */
  Action actionESC = new AbstractAction()
  {
    public void actionPerformed(ActionEvent evt)
    {
      restoreMapState();
      NewSiteDlg.this.parent.setVisible(true);
      NewSiteDlg.this.dispose();
    }
  };

  private void guiInit()
  {
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    Font arial_12p = new Font("Arial", Font.PLAIN, 12);
    // All three document callbacks revalidate the name, so the map mode and hint label follow
    // every edit.
    txtSiteName.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        handleSiteNameChangingAction(e);
      }

      public void removeUpdate(DocumentEvent e)
      {
        handleSiteNameChangingAction(e);
      }

      public void changedUpdate(DocumentEvent e)
      {
        handleSiteNameChangingAction(e);
      }
    });
    JPanel siteNamePane = UiComponentBuilder.createTitledTextField("Site Name: ", 125, arial_12p, txtSiteName,
            250, 1);
    contentPane.add(siteNamePane);
    // Hint label
    JPanel snLblWrapper = new JPanel(new BorderLayout());
    lblSiteName.setFont(new Font("Arial", Font.PLAIN, 10));
    lblSiteName.setForeground(Color.RED);
    snLblWrapper.add(lblSiteName, BorderLayout.CENTER);
    contentPane.add(snLblWrapper);
    // Add separator
    contentPane.add(Box.createVerticalStrut(10));
    cmbSiteType.setModel(createSiteTypeModel());
    // Restores the type chosen in a previous dialog; the listener below keeps this index within 0
    // to 2.
    cmbSiteType.setSelectedIndex(SITE_TYPE_INDEX);
    cmbSiteType.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        int selIndex = cmbSiteType.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected; clamping it to 0 keeps the stored
        // index usable by setSelectedIndex.
        if( selIndex < 0 )
          selIndex = 0;
        NewSiteDlg.SITE_TYPE_INDEX = selIndex;
      }
    });
    JPanel siteTypePane = UiComponentBuilder.createTitledComboBox("Site Type: ", 125, arial_12p,
            cmbSiteType, 250, 1);
    contentPane.add(siteTypePane);
    // Add separator
    contentPane.add(Box.createVerticalStrut(10));
    JPanel siteCoordsPane = UiComponentBuilder.createTitledTextField("Site Coordinates: ", 125, arial_12p,
            txtCoordinates, 250, 1);
    contentPane.add(siteCoordsPane);
    // Hint label
    JPanel wrapper = new JPanel(new BorderLayout());
    JLabel label = new JLabel("  *Click on the map to create site (as point)");
    label.setFont(new Font("Arial", Font.PLAIN, 10));
    wrapper.add(label, BorderLayout.CENTER);
    contentPane.add(wrapper);
    // Add separator
    contentPane.add(Box.createVerticalStrut(10));

    setContentPane(contentPane);
  }

  /**
   * Picks one of three states: a name rejected by Utils.isValidName gives mode 5 with a red hint;
   * a valid name with no existing site of that name and a selected type gives mode 7 with a grey
   * hint; anything else gives mode 5 with a red hint.
   */
  private void handleSiteNameChangingAction(DocumentEvent e)
  {
    String siteName = txtSiteName.getText();
    int selIndex = cmbSiteType.getSelectedIndex();
    if( !Utils.isValidName(siteName, false, true, false, false, true, false) )
    {
      changeMapMode(5);
      lblSiteName.setForeground(Color.RED);
      lblSiteName.setText("  Site name is empty or incorrect!");
    }
    else if( parent.getSiteByName(siteName) == null && selIndex >= 0 )
    {
      changeMapMode(7);
      lblSiteName.setForeground(Color.DARK_GRAY);
      lblSiteName.setText("  Site name is correct!");
    }
    else
    {
      changeMapMode(5);
      lblSiteName.setForeground(Color.RED);
      lblSiteName.setText("  Site with the given name alredy exists!");
    }
  }

  /**
   * The element order defines the meaning of SITE_TYPE_INDEX (0 dredge, 1 transfer, 2 disposal),
   * and each element's id is the SiteInfo constant later stored as site_type.
   */
  private DefaultComboBoxModel createSiteTypeModel()
  {
    ListElem[] elems = new ListElem[3];
    elems[0] = new ListElem(SiteInfo.SITE_DREDGE, -1, "Dredge Site", null);
    elems[1] = new ListElem(SiteInfo.SITE_TRANSFER, -1, "Transfer Site", null);
    elems[2] = new ListElem(SiteInfo.SITE_DISPOSAL, -1, "Disposal Site", null);
    return new DefaultComboBoxModel(elems);
  }

  private boolean checkUserInput()
  {
    // Validate site name
    String str = txtSiteName.getText();
    if( str == null || str.trim().length() <= 0 )
    {
      JOptionPane.showMessageDialog(this, "Site name is empty!", "Warning", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // Validate site type
    ListElem elem = (ListElem) cmbSiteType.getSelectedItem();
    if( elem == null )
    {
      JOptionPane.showMessageDialog(this, "Site type is unknown!", "Warning", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // Validate site coordinates
    str = txtCoordinates.getText();
    // Requires at least three non-blank characters, so the shortest "x;y" form, such as "1;2",
    // passes.
    if( str == null || str.trim().length() < 3 )
    {
      JOptionPane.showMessageDialog(this, "Site coordinates are not set!", "Warning", JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }

  private void closeDialog()
  {
    restoreMapState();
    parent.setVisible(true);
    dispose();
  }

  /**
   * Does nothing if there is no parent. The restriction flag is cleared only while the layer and
   * mode are changed, and is set back to true before the method returns.
   */
  private void changeMapMode(int mapMode)
  {
    if( parent == null )
      return;
    // Remember the previous active layer and map mode once, then switch to the site layer
    parent.getParentFrame().getActivePrj().getMapController().setRestrictMapStateChanging(false);
    if( oldActiveLayerID == null )
      oldActiveLayerID = parent.getParentFrame().getActivePrj().getMapController().getActiveLayerName();
    parent.getParentFrame().getActivePrj().getMapController().setActiveLayerName(parent.getSiteLayerID());

    if( oldMapState == -1 )
      oldMapState = parent.getParentFrame().getActivePrj().getMapController().getMapMode();
    parent.getParentFrame().getActivePrj().getMapController().setMapMode(mapMode);

    parent.getParentFrame().getActivePrj().getMapController().setRestrictMapStateChanging(true);
  }

  /**
   * Puts back the layer and mode saved by the first changeMapMode call and unregisters the
   * observer, so no further map events reach this dialog; the restriction flag stays false.
   */
  private void restoreMapState()
  {
    parent.getParentFrame().getActivePrj().getMapController().setRestrictMapStateChanging(false);
    parent.getParentFrame().getActivePrj().getMapController().setActiveLayerName(oldActiveLayerID);
    parent.getParentFrame().getActivePrj().getMapController().setMapMode(oldMapState);
    parent.getParentFrame().getActivePrj().getMapController().deleteObserver(this);
  }

  /**
   * Reads the layer ID ("lid") and feature IDs ("fids") from the event, takes the first point's
   * coordinates and the first feature ID, writes the site attributes to that feature, and builds
   * the matching SiteInfo. Returns null when there are no parameters or coordinates, or when
   * anything throws, in which case the error is logged to stderr.
   */
  private SiteInfo handleAddSiteAction(MapEvent mapEvent, MapController mapController)
  {
    try
    {
      HashMap<String, String> params = mapEvent.getEventParamsAsMap();
      if( params == null )
        return null;

      // Get MapLayer
      String lid = params.get("lid");
      MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);

      String fids = params.get("fids");
      Vector<String> vecFids = Utils.convertStrToVec(fids);
      // Get site coordinates
      Vector<Point2D> vecCoords = GisUtils.getPointFeatureCoords(mapLayer, vecFids);
      if( vecCoords == null || vecCoords.size() <= 0 )
      {
        // Clearing the field tells the user that no point was captured.
        txtCoordinates.setText(null);
        return null;
      }
      Point2D ptx = vecCoords.get(0);
      // Use first FID
      String fid = vecFids.get(0);

      // Update feature attributes
      LinkedHashMap<String, Object> mapu = new LinkedHashMap<String, Object>();

      // Each key has the form "<fid>;<column>"; for example, fid "12" gives "12;site_name".
      // Longitude is stored from X and latitude from Y.
      mapu.put("" + fid + ";" + "site_name", txtSiteName.getText());
      mapu.put("" + fid + ";" + "site_type", ((ListElem) cmbSiteType.getSelectedItem()).id);
      mapu.put("" + fid + ";" + "lon", ptx.getX());
      mapu.put("" + fid + ";" + "lat", ptx.getY());
      LayerEditorUtils.editVectorMapLayerAttrs( (DataStore) mapLayer.getFeatureSource().getDataStore(), mapLayer, mapu);

      // Shown as "x;y", the same format passed to setSiteCoords below.
      txtCoordinates.setText("" + ptx.getX() + ";" + ptx.getY());

      SiteInfo si = new SiteInfo();
      si.setSiteName(txtSiteName.getText());
      si.setSiteType(((ListElem) cmbSiteType.getSelectedItem()).id);
      si.setSiteCoords("" + ptx.getX() + ";" + ptx.getY());
      si.setLayerId(lid);
      si.setFeatureId(fid);

      return si;
    }
    catch( Exception ex )
    {
      System.err.println("NewSiteDlg.handleAddSiteAction - " + ex.toString());
    }

    return null;
  }

  /**
   * Ignores notifications that do not come from a MapController and acts only on event type 106.
   */
  public void update(Observable obj, Object arg)
  {
    if( !(obj instanceof MapController) )
      return;

    MapController mapController = (MapController) obj;
    MapEvent mapEvent = (MapEvent) arg;
    switch( mapEvent.getEventType() )
    {
      case 106:
        SiteInfo si = handleAddSiteAction(mapEvent, mapController);
        // On failure, the coordinates are cleared and the dialog stays open so the user can click
        // again.
        if( si == null )
        {
          txtCoordinates.setText(null);
          return;
        }
        parent.addSite(si);
        // closeDialog also unregisters this observer, so a site is added only once per dialog.
        closeDialog();
        break;
    }
  }
}

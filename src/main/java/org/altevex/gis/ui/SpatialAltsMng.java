/*
 * Shows the spatial alternatives of the main frame's active project in a non-modal dialog as a
 * tree three levels deep: alternative names, then layer ids, then feature ids. Each button handler
 * reads the single tree selection and calls the project's SpatialAlts model first. It changes the
 * tree model only when that call reports success, so the tree follows the model. init() rebuilds
 * the whole tree from the model, and update() calls it after certain map controller events remove
 * a layer from the alternatives. Selection changes enable or disable buttons by the depth of the
 * selected node.
 */
package org.altevex.gis.ui;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.altevex.gis.MainFrame;
import org.altevex.gis.Project;
import org.altevex.gis.SpatialAlts;

/**
 * <p>Title: SpatialAltsMng</p>
 * <p>Description: <br>
 *    Spatial Alternatives Manager for a Project.
 *  </p>
 *
 */

public class SpatialAltsMng extends JDialog 
       implements Observer
{
  /**
   * Node depths as returned by DefaultMutableTreeNode.getLevel(). The root is hidden, so visible
   * rows start at depth 1. For example, a feature id under a layer under an alternative has level
   * 3.
   */
  public static final int LVL_ROOT         = 0;
  public static final int LVL_ALTERNATIVES = 1;
  public static final int LVL_LAYERS       = 2;
  public static final int LVL_SITES        = 3;

  /**
   * Each handler looks up the active project through this frame at click time, so actions work on
   * whichever project is active then.
   */
  private MainFrame parentFrame                           = null;
  /**
   * Hidden root whose direct children are the alternative nodes; init() clears and refills it.
   */
  private DefaultMutableTreeNode rootNode                 = 
          new DefaultMutableTreeNode( "Alternatives" );
  private DefaultTreeModel altTreeModel                   =
          new DefaultTreeModel( rootNode );
  private JTree altTree                                   = 
          new JTree( altTreeModel );
  /**
   * Created by createAltsMngPane and createFeaturesMngPane during guiInit.
   * handleTreeSelectionChanged dereferences them, so they must exist before any selection can
   * occur.
   */
  private JButton btnNewAlt                               = null;
  private JButton btnDelAlt                               = null;
  private JButton btnAddF                                 = null;
  private JButton btnDelF                                 = null;
  private JButton btnShowF                                = null;
  private Font arial12p                                   = 
          new Font( "Arial", Font.PLAIN, 12 );

  /**
   * The dialog is non-modal (false) and starts with an empty tree; init() must be called to fill
   * it from the active project.
   */
  public SpatialAltsMng( MainFrame parent, String title )
  {
    super( parent, title, false );
    parentFrame = parent;

    // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has focus.
    InputMap inmap = getRootPane().getInputMap(
                     JComponent.WHEN_IN_FOCUSED_WINDOW );
    inmap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "esc" );
    getRootPane().getActionMap().put( "esc", actionESC );

    guiInit();
    this.setResizable( true );
    this.pack();
  }

  /**
   * Instance field initializers run after super() but before the rest of the constructor body, so
   * this action is already set when the constructor puts it into the action map.
   */
  Action actionESC = new AbstractAction()
  {
    public void actionPerformed( ActionEvent evt )
    {
      SpatialAltsMng.this.dispose();
    }
  };

  private void guiInit()
  {
    JPanel contentPane = new JPanel( new BorderLayout() );
    contentPane.setBorder( BorderFactory.createEmptyBorder( 
                           10, 10, 10, 10 ) );
    // Single selection lets every handler treat getLastSelectedPathComponent as the one node to
    // act on.
    altTree.setEditable( false );
    altTree.setRootVisible( false );
    altTree.setFont( arial12p );
    altTree.setCellRenderer( null );
    altTree.getSelectionModel().setSelectionMode( 
      TreeSelectionModel.SINGLE_TREE_SELECTION );
    altTree.addTreeSelectionListener( new TreeSelectionListener()
    {
      public void valueChanged( TreeSelectionEvent e )
      {
        handleTreeSelectionChanged();
      }
    } );

    JScrollPane scroll = new JScrollPane( altTree );
    scroll.setPreferredSize( new Dimension( 300, 150 ) );
    contentPane.add( scroll, "Center" );
    contentPane.add( createAltsMngPane(), "North" );
    contentPane.add( createFeaturesMngPane(), "East" );
    contentPane.add( createNote(), "South" );

    this.setContentPane( contentPane );
  }

  /**
   * Maps the depth of the selected node to button states. An alternative enables Delete
   * Alternative and Add Features. A layer or feature node enables the three feature buttons; Add
   * still works there because getAltNodeFor climbs to the alternative. No selection or any other
   * depth disables all four buttons. New Alternative is never changed here and stays enabled.
   */
  private void handleTreeSelectionChanged()
  {
    DefaultMutableTreeNode selNode = 
      (DefaultMutableTreeNode)altTree.getLastSelectedPathComponent();

    if( selNode != null )
    {
      switch( selNode.getLevel() )
      {
        case LVL_ALTERNATIVES:

          btnDelAlt.setEnabled( true );
          btnAddF.setEnabled( true );

          btnDelF.setEnabled( false );
          btnShowF.setEnabled( false );
          break;

        case LVL_LAYERS:

          btnDelAlt.setEnabled( false );

          btnAddF.setEnabled( true );
          btnDelF.setEnabled( true );
          btnShowF.setEnabled( true );
          break;

        case LVL_SITES:

          btnDelAlt.setEnabled( false );

          btnAddF.setEnabled( true );
          btnDelF.setEnabled( true );
          btnShowF.setEnabled( true );
          break;

        default:

          btnDelAlt.setEnabled( false );

          btnAddF.setEnabled( false );
          btnDelF.setEnabled( false );
          btnShowF.setEnabled( false );
          break;
      }
    }
    else
    {
      btnDelAlt.setEnabled( false );

      btnAddF.setEnabled( false );
      btnDelF.setEnabled( false );
      btnShowF.setEnabled( false );
    }
  }

  private JPanel createAltsMngPane()
  {
    JPanel pane = new JPanel();
    pane.setLayout( new BoxLayout( pane, BoxLayout.LINE_AXIS ) );
    pane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) );
    Dimension d_125x25 = new Dimension( 125, 25 );

    btnNewAlt = new JButton( "New Alternative..." );
    btnNewAlt.setFont( arial12p );
    btnNewAlt.setPreferredSize( d_125x25 );
    btnNewAlt.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        handleNewSpAlt();
      }
    } );
    pane.add( btnNewAlt );
    pane.add( Box.createHorizontalStrut( 2 ) );

    btnDelAlt = new JButton( "Delete Alternative" );
    btnDelAlt.setFont( arial12p );
    btnDelAlt.setPreferredSize( d_125x25 );
    btnDelAlt.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        handleDelSpAlt();
      }
    } );
    // Stays disabled until an alternative-level node is selected.
    btnDelAlt.setEnabled( false );
    pane.add( btnDelAlt );

    return pane;
  }

  /**
   * A cancelled dialog (null) or a name that is only whitespace is ignored, but a valid name is
   * passed on untrimmed, exactly as typed. If the model rejects the name, a warning is shown and
   * the tree is left unchanged. On success a new node is appended after the existing alternatives.
   */
  private void handleNewSpAlt()
  {
    String altName = JOptionPane.showInputDialog( this, "Alternative Name: ",
                     "New Alternative", JOptionPane.QUESTION_MESSAGE );

    if( altName == null || altName.trim().length() <= 0 )
    {
      return;
    }

    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    boolean res = prj.getSpatialAlts().addAlternative( altName );

    if( !res )
    {
      String msg = "Could not create a new alternative! Probably its name is not unique!";
      JOptionPane.showMessageDialog( this, msg, "Warning", JOptionPane.WARNING_MESSAGE );
      return;
    }

    DefaultMutableTreeNode node = new DefaultMutableTreeNode( altName );
    altTreeModel.insertNodeInto( node, rootNode, rootNode.getChildCount() );
    altTree.scrollPathToVisible( new TreePath( node.getPath() ) );
  }

  /**
   * Only an alternative-level node can be deleted. The model is asked first; the tree node and its
   * whole subtree are removed only on success.
   */
  private void handleDelSpAlt()
  {
    DefaultMutableTreeNode selNode = 
      (DefaultMutableTreeNode)altTree.getLastSelectedPathComponent();

    if( (selNode == null) || (selNode.getLevel() != LVL_ALTERNATIVES) )
    {
      String msg = "There is no selected alternative to delete!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    // The node's user object is the alternative name, which serves as the model's key.
    String altName = selNode.getUserObject().toString();
    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    boolean res = prj.getSpatialAlts().deleteAlternative( altName );

    if( !res )
    {
      String msg = "Could not delete selected alternative!";
      JOptionPane.showMessageDialog( this, msg, "Warning", JOptionPane.WARNING_MESSAGE );
      return;
    }

    altTreeModel.removeNodeFromParent( selNode );
  }

  /**
   * BoxLayout on the page axis stretches children up to their maximum size. Setting both minimum
   * and maximum to 125x25 keeps every button the same fixed size.
   */
  private JPanel createFeaturesMngPane()
  {
    JPanel pane = new JPanel();
    pane.setLayout( new BoxLayout( pane, BoxLayout.PAGE_AXIS ) );
    pane.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
    Dimension d_125x25 = new Dimension( 125, 25 );

    btnAddF = new JButton( "Add Features" );
    btnAddF.setFont( arial12p );
    btnAddF.setMinimumSize( d_125x25 );
    btnAddF.setMaximumSize( d_125x25 );
    btnAddF.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        handleAddFeatures();
      }
    } );
    btnAddF.setEnabled( false );
    pane.add( btnAddF );
    pane.add( Box.createVerticalStrut( 2 ) );

    btnDelF = new JButton( "Delete Features" );
    btnDelF.setFont( arial12p );
    btnDelF.setMinimumSize( d_125x25 );
    btnDelF.setMaximumSize( d_125x25 );
    btnDelF.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        handleDeleteFeatures();
      }
    } );
    btnDelF.setEnabled( false );
    pane.add( btnDelF );
    pane.add( Box.createVerticalStrut( 2 ) );

    btnShowF = new JButton( "Select On Map" );
    btnShowF.setFont( arial12p );
    btnShowF.setMinimumSize( d_125x25 );
    btnShowF.setMaximumSize( d_125x25 );
    btnShowF.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        handleShowOnMap();
      }
    } );
    btnShowF.setEnabled( false );
    pane.add( btnShowF );

    return pane;
  }

  /**
   * Resolves the owning alternative from a node at any depth. Features are taken only when the
   * map's selection layer matches the active layer. After a successful add, the alternative's
   * children are dropped and rebuilt from the model rather than merged, so the subtree shows
   * exactly what the model now holds.
   */
  private void handleAddFeatures()
  {
    String msg = null;
    DefaultMutableTreeNode selNode = 
        (DefaultMutableTreeNode)altTree.getLastSelectedPathComponent();

    DefaultMutableTreeNode altNode = getAltNodeFor( selNode );

    if( altNode == null )
    {
      msg = "There is no selected alternative to add features!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    String altName = altNode.getUserObject().toString();
    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    String layerId = prj.getMapController().getActiveLayerName();
    String selLayerId = prj.getMapController().getSelectionLayerId();

    // The comparison ignores case. For example, active layer "Roads" with selection layer "roads"
    // is accepted, while a selection on "Rivers" clears layerId and produces the warning below.
    if( (selLayerId == null) || !selLayerId.equalsIgnoreCase( layerId ) )
    {
      layerId = null;
    }

    Vector<String> fids = prj.getMapController().getSelectedFeatureIds();

    if( (layerId == null) || (fids == null) )
    {
      msg = "There are no selected features on the active layer!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    boolean res = prj.getSpatialAlts().addFeatures( altName, layerId, fids );

    if( !res )
    {
      msg = "Could not add features to the selected spatial alternative!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    altNode.removeAllChildren();
    // removeAllChildren bypasses the tree model's events, so reload is needed for the JTree to see
    // the change.
    altTreeModel.reload( rootNode );

    LinkedHashMap<String, Vector<String>> map =
            prj.getSpatialAlts().getAlternativeByName( altName );

    addLayerFidsToTree( altNode, map );

    // Scrolls to the last layer node of the rebuilt alternative.
    altTree.scrollPathToVisible( 
        new TreePath( 
          ((DefaultMutableTreeNode)altNode.getLastChild()).getPath() ) 
    );
  }

  /**
   * Climbs to the alternative node: level 1 returns the node itself, level 2 its parent, level 3
   * its grandparent. A null node or the root (level 0) gives null, which callers report as having
   * no alternative.
   */
  private DefaultMutableTreeNode getAltNodeFor( DefaultMutableTreeNode node )
  {
    if( node == null )
    {
      return null;
    }

    switch( node.getLevel() )
    {
      case LVL_ALTERNATIVES:
        return node;

      case LVL_LAYERS:
        return (DefaultMutableTreeNode)node.getParent();

      case LVL_SITES:
        return (DefaultMutableTreeNode)node.getParent().getParent();

      default:
        return null;
    }
  }

  /**
   * A layer node passes null as the id list; a feature node passes a one-element vector with its
   * id. An alternative-level node leaves res false, so the warning appears. On success only the
   * selected node is removed from the tree.
   */
  private void handleDeleteFeatures()
  {
    String msg = null;

    DefaultMutableTreeNode selNode = 
      (DefaultMutableTreeNode)altTree.getLastSelectedPathComponent();

    DefaultMutableTreeNode altNode = getAltNodeFor( selNode );

    if( altNode == null )
    {
      msg = "There are no selected features to delete!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    String altName = altNode.getUserObject().toString();
    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    String layerId = null;
    boolean res = false;

    switch( selNode.getLevel() )
    {
      case LVL_LAYERS:
        
        layerId = selNode.getUserObject().toString();
        res = prj.getSpatialAlts().deleteFeatures( altName, layerId, null );
        break;

      case LVL_SITES:
        
        layerId = ((DefaultMutableTreeNode)selNode.getParent()).getUserObject().toString();

        Vector<String> fids = new Vector<String>();
        fids.addElement( selNode.getUserObject().toString() );
        res = prj.getSpatialAlts().deleteFeatures( altName, layerId, fids );
        break;

      default:
        break;
    }

    if( !res )
    {
      msg = "Could not delete features from the selected spatial alternative!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    altTreeModel.removeNodeFromParent( selNode );
  }

  /**
   * Collects feature ids from a layer node (all its children) or from a single feature node. An
   * alternative-level node yields no ids and returns silently.
   */
  private void handleShowOnMap()
  {
    String msg = null;

    DefaultMutableTreeNode selNode = 
      (DefaultMutableTreeNode)altTree.getLastSelectedPathComponent();

    if( selNode == null )
    {
      msg = "There are no selected features to select on map!";
      JOptionPane.showMessageDialog( this, msg, "Warning", 
                                     JOptionPane.WARNING_MESSAGE );
      return;
    }

    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    String activeLayerId = null;
    Vector<String> fids  = new Vector<String>();
    int sz = 0;
    DefaultMutableTreeNode featureNode = null;

    switch( selNode.getLevel() )
    {
      case LVL_LAYERS:
        
        activeLayerId = selNode.getUserObject().toString();
        sz = selNode.getChildCount();

        for( int i = 0; i < sz; i++ )
        {
          featureNode = (DefaultMutableTreeNode)selNode.getChildAt( i );
          fids.addElement( featureNode.getUserObject().toString() );
        }
        break;

      case LVL_SITES:

        activeLayerId = ((DefaultMutableTreeNode)selNode.getParent()).getUserObject().toString();
        fids.addElement( selNode.getUserObject().toString() );
        break;

      default:
        break;
    }

    if( fids.size() <= 0 )
    {
      return;
    }

    // The order matters. The node's layer is made active so that selectFeatures applies to it, and
    // then the layer that was active before is restored.
    String oldActiveLayerId = prj.getMapController().getActiveLayerName();
    prj.getMapController().setActiveLayerName( activeLayerId );
    prj.getMapController().selectFeatures( fids );
    prj.getMapController().setActiveLayerName( oldActiveLayerId );
  }

  private JPanel createNote()
  {
    JPanel pane = new JPanel( new BorderLayout() );
    pane.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 0 ) );
    JLabel label = new JLabel();
    label.setText( "*Alternatives created here may be saved and restored with the project!" );
    label.setFont( new Font( "Arial", Font.PLAIN, 12 ) );
    label.setForeground( Color.DARK_GRAY );
    pane.add( label, "Center" );

    return pane;
  }

  /**
   * A null name is skipped. Otherwise the alternative is appended at the end and its layers are
   * added beneath it.
   */
  private void addSpAltToTree( String altName,
               LinkedHashMap<String, Vector<String>> mapLayerFids )
  {
    if( altName == null )
    {
      return;
    }

    DefaultMutableTreeNode altNode = new DefaultMutableTreeNode( altName );
    altTreeModel.insertNodeInto( altNode, rootNode, rootNode.getChildCount() );
    altTree.scrollPathToVisible( new TreePath( altNode.getPath() ) );
    addLayerFidsToTree( altNode, mapLayerFids );
  }

  /**
   * Walks the map in LinkedHashMap insertion order. Layers whose id list is null or empty get no
   * node, so every layer node created here has at least one feature child. For example,
   * {"L1":[a,b],"L2":[]} produces L1 with children a and b, and nothing for L2.
   */
  private void addLayerFidsToTree( DefaultMutableTreeNode altNode, 
              LinkedHashMap<String, Vector<String>> mapLayerFids )
  {
    if( (altNode == null) || (mapLayerFids == null) || 
        (mapLayerFids.size() <= 0) )
    {
      return;
    }

    Iterator<String> itr = mapLayerFids.keySet().iterator();
    String lid           = null;
    Vector<String> fids  = null;

    while( itr.hasNext() )
    {
      lid  = itr.next();
      fids = mapLayerFids.get( lid );

      if( (fids != null) && (fids.size() > 0) )
      {
        DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode( lid );
        altTreeModel.insertNodeInto( layerNode, altNode, altNode.getChildCount() );

        for( int i = 0; i < fids.size(); i++ )
        {
          DefaultMutableTreeNode fnode = 
                new DefaultMutableTreeNode( fids.get( i ) );
          altTreeModel.insertNodeInto( fnode, layerNode, layerNode.getChildCount() );
        }
      }
    }
  }

  /**
   * Always clears the tree first. Each guard below then returns early, leaving the tree empty when
   * there is no frame, project, model or list of names.
   */
  public void init()
  {
    rootNode.removeAllChildren();
    altTreeModel.reload( rootNode );

    if( parentFrame == null )
    {
      return;
    }

    if( parentFrame.getActivePrj() == null )
    {
      return;
    }

    SpatialAlts model = parentFrame.getActivePrj().getSpatialAlts();

    if( model == null )
    {
      return;
    }

    Vector<String> vecAlts = model.getAlternativeNames();

    if( vecAlts == null )
    {
      return;
    }

    String altName = null;
    LinkedHashMap<String, Vector<String>> mapLayerFids = null;

    for( int i = 0; i < vecAlts.size(); i++ )
    {
      altName = vecAlts.get( i );
      mapLayerFids = model.getAlternativeByName( altName );
      addSpAltToTree( altName, mapLayerFids );
    }
  }

  /**
   * Ignores notifications from anything other than a MapController. For the two event types
   * handled, the layer is removed from every alternative and the tree is rebuilt. One type carries
   * the layer id in its description, the other in the "lid" parameter.
   */
  public void update( Observable observable, Object arg )
  {
    if( !(observable instanceof MapController) )
    {
      return;
    }

    Project prj = parentFrame.getActivePrj();

    if( prj == null )
    {
      return;
    }

    // A MapController notification is expected to carry a MapEvent; any other argument type would
    // throw ClassCastException here.
    MapEvent mapEvent = (MapEvent)arg;
    String layerId = null;

    switch( mapEvent.getEventType() )
    {
      case 101:

        layerId = mapEvent.getEventDescr();
        prj.getSpatialAlts().deleteLayerFromSpAlts( layerId );
        init(); // Refresh the spatial alternatives tree...
        break;

      case 108:

        HashMap<String, String> params = 
                mapEvent.getEventParamsAsMap();
  
        if( params == null )
        {
          // Without parameters no layer id is known, so nothing is removed and the tree is left as
          // it is.
          return;
        }

        layerId = params.get( "lid" );
        prj.getSpatialAlts().deleteLayerFromSpAlts( layerId );
        init(); // Refresh the spatial alternatives tree...
        break;

      default:
        break;
    }
  }
}

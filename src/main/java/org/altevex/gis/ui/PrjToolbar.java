/*
 * Builds a floating horizontal Swing toolbar of icon buttons that stand in for entries of the main
 * frame's menu. Each button looks up a menu item by a name key and, when pressed, fires that item
 * with doClick, so the menu's own listeners do the actual work. The constructor stores the frame,
 * sets the toolbar's look, then adds the buttons, so the frame's main menu must already be built
 * by then. Each button carries the same name as its menu item, which getButtonByName later uses to
 * find it among the toolbar's children.
 */
package org.altevex.gis.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.altevex.gis.MainFrame;
import org.altevex.gis.ui.utils.UIUtils;

public class PrjToolbar extends JToolBar
{

  /**
   * Frame whose main menu supplies the items that every button forwards to; it is read only while
   * addButtons runs during construction.
   */
  private MainFrame parentFrame = null;

  public PrjToolbar(MainFrame parentFrame)
  {
    this.parentFrame = parentFrame;

    initToolbar();
    // Must run after parentFrame is assigned, because addButtons calls getMainMenu on it for every
    // button.
    addButtons();
  }

  private void initToolbar()
  {
    setRollover(true);
    setBorderPainted(true);
    setFloatable(true);
    setOrientation(SwingConstants.HORIZONTAL);
  }

  private void addButtons()
  {
    // One size object is shared by all buttons; giving each button the same minimum and maximum of
    // 30x30 stops the toolbar's layout from stretching or squeezing them.
    Dimension d_30x30 = new Dimension(30,30);

    // New Project
    final JMenuItem jmiNewPrj = parentFrame.getMainMenu()
          .getMenuItemByName("file01");
    ImageIcon imgNewPrj = UIUtils.createImageIcon
        ("/org/altevex/gis/ui/img/new-project.png");
    // The menu item was looked up once, above, and captured as final so the anonymous listener can
    // reach it; if the lookup found nothing, the button is still added but does nothing when
    // pressed.
    JButton btnNewPrj = new JButton(imgNewPrj);
    btnNewPrj.setMinimumSize(d_30x30);
    btnNewPrj.setMaximumSize(d_30x30);
    // The button name equals the menu key, so getButtonByName("file01") returns this button; the
    // keys do not follow toolbar order, since Save uses file05 and sits before Close with file03.
    btnNewPrj.setName("file01");
    btnNewPrj.setToolTipText("New Project...");
    btnNewPrj.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // doClick runs the menu item's action listeners as if the user had picked it from the
          // menu, so the toolbar and the menu share one code path.
          if(jmiNewPrj!=null) jmiNewPrj.doClick();
        }
      });
    add(btnNewPrj);

    // Open Existing Project
    final JMenuItem jmiOpenPrj = parentFrame.getMainMenu()
          .getMenuItemByName("file02");
    ImageIcon imgOpenPrj = UIUtils.createImageIcon
        ("/org/altevex/gis/ui/img/open-project.png");
    JButton btnOpenPrj = new JButton(imgOpenPrj);
    btnOpenPrj.setMinimumSize(d_30x30);
    btnOpenPrj.setMaximumSize(d_30x30);
    btnOpenPrj.setName("file02");
    btnOpenPrj.setToolTipText("Open Project...");
    btnOpenPrj.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiOpenPrj!=null) jmiOpenPrj.doClick();
        }
      });
    add(btnOpenPrj);

    // Save Project
    final JMenuItem jmiSavePrj = parentFrame.getMainMenu()
          .getMenuItemByName("file05");
    ImageIcon imgSavePrj = UIUtils.createImageIcon
        ("/org/altevex/gis/ui/img/save.png");
    JButton btnSavePrj = new JButton(imgSavePrj);
    btnSavePrj.setMinimumSize(d_30x30);
    btnSavePrj.setMaximumSize(d_30x30);
    btnSavePrj.setName("file05");
    btnSavePrj.setToolTipText("Save Project");
    btnSavePrj.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiSavePrj!=null) jmiSavePrj.doClick();
        }
      });
    add(btnSavePrj);

    // Close Project
    final JMenuItem jmiClosePrj = parentFrame.getMainMenu()
          .getMenuItemByName("file03");
    ImageIcon imgClosePrj = UIUtils.createImageIcon
        ("/org/altevex/gis/ui/img/close-project.png");
    JButton btnClosePrj = new JButton(imgClosePrj);
    btnClosePrj.setMinimumSize(d_30x30);
    btnClosePrj.setMaximumSize(d_30x30);
    btnClosePrj.setName("file03");
    btnClosePrj.setToolTipText("Close Project");
    btnClosePrj.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiClosePrj!=null) jmiClosePrj.doClick();
        }
      });
    add(btnClosePrj);

    // Separators are components too, so getButtonByName must filter by type when it scans the
    // children.
    addSeparator();

    // Add Raster Layer
    final JMenuItem jmiAddRaster = parentFrame.getMainMenu()
          .getMenuItemByName("layer04");
    ImageIcon imgAddRaster = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/add-raster-layer.png");
    JButton btnAddRaster = new JButton(imgAddRaster);
    btnAddRaster.setMinimumSize(d_30x30);
    btnAddRaster.setMaximumSize(d_30x30);
    // Raster uses layer04 and vector uses layer03, so the keys do not follow toolbar order here
    // either.
    btnAddRaster.setName("layer04");
    btnAddRaster.setToolTipText("Add Raster Layer...");
    btnAddRaster.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiAddRaster!=null) jmiAddRaster.doClick();
        }
      });
    add(btnAddRaster);

    // Add Vector Layer (Shape File)
    final JMenuItem jmiAddVector = parentFrame.getMainMenu()
          .getMenuItemByName("layer03");
    ImageIcon imgAddVector = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/add-vector-layer.png");
    JButton btnAddVector = new JButton(imgAddVector);
    btnAddVector.setMinimumSize(d_30x30);
    btnAddVector.setMaximumSize(d_30x30);
    btnAddVector.setName("layer03");
    btnAddVector.setToolTipText("Add Vector Layer (Shape File)...");
    btnAddVector.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiAddVector!=null) jmiAddVector.doClick();
        }
      });
    add(btnAddVector);

    // Add Vector Layer (Postgis Table)
    final JMenuItem jmiAddPostgis = parentFrame.getMainMenu()
          .getMenuItemByName("layer05");
    ImageIcon imgAddPostgis = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/add-postgis-layer.png");
    JButton btnAddPostgis = new JButton(imgAddPostgis);
    btnAddPostgis.setMinimumSize(d_30x30);
    btnAddPostgis.setMaximumSize(d_30x30);
    btnAddPostgis.setName("layer05");
    btnAddPostgis.setToolTipText("Add Vector Layer (Postgis Table)...");
    btnAddPostgis.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiAddPostgis!=null) jmiAddPostgis.doClick();
        }
      });
    add(btnAddPostgis);

    // Delete Active Layer
    final JMenuItem jmiDelLayer = parentFrame.getMainMenu()
          .getMenuItemByName("layer06");
    ImageIcon imgDelLayer = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/delete-layer.png");
    JButton btnDelLayer = new JButton(imgDelLayer);
    btnDelLayer.setMinimumSize(d_30x30);
    btnDelLayer.setMaximumSize(d_30x30);
    btnDelLayer.setName("layer06");
    btnDelLayer.setToolTipText("Delete Active Layer");
    btnDelLayer.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiDelLayer!=null) jmiDelLayer.doClick();
        }
      });
    add(btnDelLayer);

    // Starts the tools group, holding query and attribute table buttons.
    addSeparator();

    // Map Query
    final JMenuItem jmiMapQuery = parentFrame.getMainMenu()
          .getMenuItemByName("tools03");
    ImageIcon imgMapQuery = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/map-query.png");
    JButton btnMapQuery = new JButton(imgMapQuery);
    btnMapQuery.setMinimumSize(d_30x30);
    btnMapQuery.setMaximumSize(d_30x30);
    btnMapQuery.setName("tools03");
    btnMapQuery.setToolTipText("Build Map Query...");
    btnMapQuery.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if(jmiMapQuery!=null) jmiMapQuery.doClick();
        }
      });
    add(btnMapQuery);

    // Attribute Table
    final JMenuItem jmiAttrsTbl = parentFrame.getMainMenu()
          .getMenuItemByName("tools05");
    ImageIcon imgAttrsTbl = UIUtils.createImageIcon
    ("/org/altevex/gis/ui/img/attribute-table.png");
    JButton btnAttrsTbl = new JButton(imgAttrsTbl);
    btnAttrsTbl.setMinimumSize(d_30x30);
    btnAttrsTbl.setMaximumSize(d_30x30);
    btnAttrsTbl.setName("tools05");
    btnAttrsTbl.setToolTipText("Active Layer Attributes Table...");
    btnAttrsTbl.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The button acts on whatever the menu item does for the active layer; the toolbar keeps
          // no layer state itself.
          if(jmiAttrsTbl!=null) jmiAttrsTbl.doClick();
        }
      });
    add(btnAttrsTbl);
  }

  /**
   * Scans the toolbar's children in add order and returns the first JButton or JToggleButton whose
   * name matches, ignoring case; for example "FILE05" returns the Save button. This class adds
   * only JButtons, but toggle buttons added by other code are matched too.
   */
  public AbstractButton getButtonByName(String name)
  {
    // name is the receiver of equalsIgnoreCase below, so a null name must be turned away here.
    if(name==null) return null;

    int sz = getComponentCount();
    for(int i=0;i<sz; i++)
    {
      Component cmp = getComponent(i);
      // Separators and any other non-button children are skipped.
      if(cmp instanceof JButton || cmp instanceof JToggleButton)
      {
        // Unnamed buttons have a null name, and equalsIgnoreCase(null) is false, so they are
        // passed over without error.
        if(name.equalsIgnoreCase(cmp.getName()))
          return (AbstractButton)cmp;
      }
    }

    // Reached when no button carries the name, for instance when the key was mistyped.
    return null;
  }

}

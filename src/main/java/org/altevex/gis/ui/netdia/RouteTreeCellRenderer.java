/*
 * Renders route-tree nodes with the default tree look, but replaces the icon with a site-type
 * image when a node's user object is a SiteInfo. Each renderer instance loads the three images
 * once and reuses them for every cell.
 */
package org.altevex.gis.ui.netdia;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.altevex.gis.ui.utils.UIUtils;

public class RouteTreeCellRenderer extends DefaultTreeCellRenderer
{
  private ImageIcon imgDredge = UIUtils.createImageIcon("/org/altevex/gis/ui/img/site_dredge.png");
  private ImageIcon imgTransfer = UIUtils.createImageIcon("/org/altevex/gis/ui/img/site_transfer.png");
  private ImageIcon imgDisposal = UIUtils.createImageIcon("/org/altevex/gis/ui/img/site_disposal.png");

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                          boolean leaf, int row, boolean hasFocus)
    {
    // The superclass sets the text, colours and default icon first; the code below only overrides
    // the icon.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    if(value instanceof DefaultMutableTreeNode)
    {
      DefaultMutableTreeNode  node = (DefaultMutableTreeNode)value;
      Object obj = node.getUserObject();
      if( !(obj instanceof SiteInfo) )
        return this;
      SiteInfo si = (SiteInfo)obj;
      // Site types: 1 - dredge, 2 - transfer, 3 - disposal
      switch( si.getSiteType() )
      {
        case SiteInfo.SITE_DREDGE:
          setIcon(imgDredge);
          break;
        case SiteInfo.SITE_TRANSFER:
          setIcon(imgTransfer);
          break;
        case SiteInfo.SITE_DISPOSAL:
          setIcon(imgDisposal);
          break;
      }
    }
    return this;
  }
}

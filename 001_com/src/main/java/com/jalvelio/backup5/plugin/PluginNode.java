package com.jalvelio.backup5.plugin;

import com.renterex.gui.BackupTreeNode;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import net.n3.nanoxml.IXMLElement;

/**
 * Node a plugin adds to the backup tree. AbstractPluginNode writes each child under its
 * getXMLTagName and, when reading back, matches children by their name attribute.
 */
public interface PluginNode extends BackupTreeNode
{
  public String getPluginName();

  /**
   * Ident used in xml and profiles for this node / node type
   * @return the ident of the node
   */
  public String getPluginId();

  /**
   * Handles serialization of the node and its child nodes to xml. Every plugin is
   * responsible for storing and restoring selected information.
   * @param pluginmanagerchild_ the element to write to
   */

  public void toXML(IXMLElement pluginmanagerchild_);

  /**
   * Provide icon to be used in the backup tree.
   */
  public ImageIcon getIcon();

  /**
   * Provide a component that contains the details of the node.
   * @return the detail component
   */
  public JComponent getDetailPanel();

  /**
   * Called to check out for updates.
   */
  public void updateNode();

  /**
   * Updates the given popup menu for this node.
   *
   * @param mPopup the popup menu
   */
  public void updatePopup(JPopupMenu mPopup);

}

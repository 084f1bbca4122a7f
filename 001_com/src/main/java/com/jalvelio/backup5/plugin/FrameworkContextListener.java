package com.jalvelio.backup5.plugin;

import com.renterex.fileutils.index.IndexingException;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * All callbacks run while FrameworkContext holds the context listener lock, so they must not add
 * or remove context listeners themselves.
 */
public interface FrameworkContextListener
{
  /**
   * Any events relating to the Framework itself (the GUI that surrounds the plugins).
   * @param ev the context event
   */
  public void contextEvent(ContextEvent ev);

  /**
   * Throwing here stops delivery to the remaining listeners in firePluginAddFilesEvent.
   */
  public void pluginAddFiles(ContextEvent evt_, PluginNode n_) throws
      IndexingException;

  /**
   * Called when a restore popup menu should be filled for the given tree node.
   * @param node_ the selected tree node
   * @param popup_ the JPopupMenu to be filled with content
   */
  public void pluginUpdateRestorePopup(DefaultMutableTreeNode node_,
                                       JPopupMenu popup_);

}

package com.jalvelio.backup5.plugin;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Plugin that receives its FrameworkContext at init and maps plugin paths to real files for backup
 * and for restore.
 */
public interface Plugin2 extends Plugin
{

  /**
   * Initializes the plugin.
   * @param mcontext_ The FrameworkContext for this plugin.
   * @throws PluginException if the method is unable to initialize the plugin.
   */
  public void init(FrameworkContext mcontext_) throws PluginException;

  /**
   * Returns the file for the given plugin path.
   */
  public PluginFile getFile(String plugin_path, String homedir);

  /*
   * Specifies if the given resource should be kept in the backup.
   */
  public boolean keepResourceInBackup(String reference);

  /**
   * Returns the restore file for the given plugin path.
   */
  public PluginFile getRestoreFile(String plugin_path, String to_path);

  /**
   * Returns the restore tree entry for the given name and tree child.
   */
  public PluginRestoreNode handleRestoreNode(String name,
                                             DefaultMutableTreeNode child,
                                             String user_prefix);
}

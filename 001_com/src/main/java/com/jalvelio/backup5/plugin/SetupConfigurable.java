package com.jalvelio.backup5.plugin;

import java.awt.Dialog;

import javax.swing.JDialog;

/**
 * A plugin which implements the SetupConfigurable interface provides its
 * own configuration dialog which may be shown from within the Setup screen.
 */
public interface SetupConfigurable
{
  /**
   * Returns the name of the plugin
   * @return the name of the plugin
   */
  public String getPluginName();

  /**
   * Get the dialog to be displayed from within the Setup dialog
   * @param parent_ the parent dialog
   * @return the dialog to be displayed from within the Setup dialog
   */
  public JDialog getSetupDialog(Dialog parent_);

  /**
   * If setup has changed in the mean time and needs to be repersisted.
   * @return true or false
   */
  public boolean isModified();

  /**
   * Resets the modified state.
   */
  public void reset();

}

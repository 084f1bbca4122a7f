package com.renterex.gui;

import com.jalvelio.guiutil.DefaultWizardIterator;
import com.jalvelio.guiutil.WizardDialog;
import com.renterex.shared.BackupUtils;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;

/** 
 * Base class for setup wizards built from an iterator and a wizard dialog.
 */
public abstract class AbstractSetupWizard {

  /**  The iterator to use in the wizard dialog. */
  protected DefaultWizardIterator iterator;

  /**  A reference to the dialog, saved to retrieve status after execution. */
  protected WizardDialog dialog;

  protected String dbpassword;


  protected JFrame owner;

  /**
   * Loaded when the wizard object is created, before any setter or init runs.
   */
  protected ResourceBundle resource = BackupUtils.getLbMessages();
  protected GUISettings settings;

  protected List pluginList;

  public void setOwner(JFrame owner)
  {
      this.owner = owner;
  }

  public void setDBPassword(String dbpassword) {
      this.dbpassword = dbpassword;
  }

  /**
   * Sets the settings attribute of the AbstractSetupWizard object
   *
   * @param settings The new settings value
   */
  public void setSettings(GUISettings settings) {
    this.settings = settings;
  }


  /**  Sets up the iterator and the wizard dialog. */
  public void init() {
    // Order matters. setupWizard builds the dialog around the iterator that setupIterator has just
    // created.
    setupIterator();
    setupWizard();
  }

  /**
  *   Set up the iterator that will be used to navigate the fore-ordained route.
  */
  protected abstract void setupIterator();

 

  /** Instantiate the wizard dialog. */
  protected abstract void setupWizard();

  /**
   * Gets the WizardDialog
   *
   * @return The WizardDialog Object
   */

  public WizardDialog getWizardDialog() {
    // This is null until init has run and setupWizard has assigned it.
    return dialog;
  }

  
  /**
   * Sets the List of plugins
   *
   * @param pluginList The plugin list
   */
  public void setPluginList(List pluginList) {
    this.pluginList = pluginList;
  }
}

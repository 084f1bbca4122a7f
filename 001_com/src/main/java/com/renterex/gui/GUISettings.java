/*
 * Serializable holder for main-window bounds and state, look-and-feel class name, help-pane
 * visibility and search-dialog size.
 */
package com.renterex.gui;

import com.renterex.fileutils.BackupCoreFactory;

import java.awt.Dimension;
import java.io.Serializable;

public class GUISettings implements Serializable {
  static final long serialVersionUID = 8526559729986612234L;

  int mainx, mainy, mainh, mainw;
  int extendedState;
  /**
   * Field initializers do not run on deserialization, so a stored value is kept.
   */
  String lnf = BackupCoreFactory.getDefaults().getString("LOOK_AND_FEEL", "javax.swing.plaf.metal.MetalLookAndFeel");
  boolean showhelppane = false;
  Dimension searchDialogSize;

  GUISettings() {
  }
}

package com.renterex.gui;

import com.jalvelio.backup5.settings.SkippedBackupWarningSetting;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.options.OptionControlRegistrar;
import com.renterex.gui.options.controls.OptionControlAdapter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Edits the warning shown when scheduled backups were skipped, one of the
 * SkippedBackupWarningSetting values, stored under "scheduler.displaywarning" and
 * "scheduler.dayswarning".
 */
public class SkippedBackupsPanel extends JPanel
{
  private JComboBox warningCombo;

  public SkippedBackupsPanel(UserSettings settings)
  {
    super(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1;

    // The values show their localized text through toString.
    warningCombo = new JComboBox(SkippedBackupWarningSetting.values());
    warningCombo.setSelectedItem(SkippedBackupWarningSetting.getCurrentSetting(settings));
    this.add(warningCombo, gbc);
  }

  public void registerOptionControls(OptionControlRegistrar registrar)
  {
    // One control holds both settings, so it is registered under each key.
    registrar.registerOptionControl("scheduler.displaywarning", new OptionControlAdapter(warningCombo));
    registrar.registerOptionControl("scheduler.dayswarning", new OptionControlAdapter(warningCombo));
  }

  public void saveToUserSettings(UserSettings settings)
  {
    ((SkippedBackupWarningSetting) warningCombo.getSelectedItem()).saveAsCurrentSetting(settings);
  }
}

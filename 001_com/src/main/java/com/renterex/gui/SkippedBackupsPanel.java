package com.renterex.gui;

import com.renterex.fileutils.UserSettings;
import com.renterex.gui.options.OptionControlRegistrar;

import javax.swing.JPanel;

// SKELETON: to be written for real (issue 3).
public class SkippedBackupsPanel extends JPanel {
    public SkippedBackupsPanel(UserSettings settings) {}
    public void registerOptionControls(OptionControlRegistrar registrar) {}
    public void saveToUserSettings(UserSettings settings) {}
}

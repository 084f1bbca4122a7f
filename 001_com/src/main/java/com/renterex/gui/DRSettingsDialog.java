package com.renterex.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

// SKELETON: to be written for real (issue 3).
public class DRSettingsDialog extends JDialog {
    public DRSettingsDialog(JFrame owner) {
        super(owner, true);
    }
}

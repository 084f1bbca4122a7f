package com.renterex.gui;

import com.jalvelio.guiutil.WizardDialog;

import java.util.List;

import javax.swing.JFrame;

// SKELETON: to be written for real (issue 3).
public class SetupWizardFactory {
    public static WizardDialog getWizardDialog(JFrame owner, GUISettings settings, List pluginList) {
        throw new UnsupportedOperationException("SKELETON: to be written for real (issue 3).");
    }
}

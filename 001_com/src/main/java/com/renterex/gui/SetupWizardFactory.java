package com.renterex.gui;

import com.jalvelio.guiutil.WizardDialog;

import java.util.List;

import javax.swing.JFrame;

/**
 * Builds the account setup wizard, run on first start, from Tools > Account and when the backups
 * are opened before an account is set up.
 */
public class SetupWizardFactory {
    /**
     * @return the wizard dialog, not yet shown. After it closes, getWizardData("registeredStatus")
     *         is "true" or "false" unless the wizard was cancelled.
     */
    public static WizardDialog getWizardDialog(JFrame owner, GUISettings settings, List pluginList) {
        AbstractSetupWizard wizard = new SetupWizard();
        wizard.setOwner(owner);
        wizard.setSettings(settings);
        wizard.setPluginList(pluginList);
        wizard.init();
        return wizard.getWizardDialog();
    }
}

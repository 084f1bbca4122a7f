package com.renterex.gui;

import com.jalvelio.backup5.plugin.SetupConfigurable;
import com.jalvelio.guiutil.DefaultWizardIterator;
import com.jalvelio.guiutil.WizardDialog;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The account setup wizard: account type, new account or reconnect details, connection,
 * working folders, schedule and plug-ins, then the account is created or verified on the server.
 * <p>
 * The steps read their starting data from the wizard data: "connectionProperties" (a copy of
 * the account settings, stored by CreateAcountStep on success), "defaultsProperties",
 * "userSettings" and "programSettings".
 */
public class SetupWizard extends AbstractSetupWizard {

  private UserSettings userSettings;

  private AppDefaults defaults;

  /** Seeds the wizard data and adds the first step, which the wizard dialog needs to be built. */
  protected void setupIterator() {
    iterator = new SetupIterator();

    Properties connectionProperties = new Properties();
    BackupUtils.copyInto(BackupCoreFactory.getAccountSettings(), connectionProperties);
    defaults = BackupCoreFactory.getDefaults();
    userSettings = BackupCoreFactory.getUserSettings();

    iterator.setWizardData("connectionProperties", connectionProperties);
    iterator.setWizardData("defaultsProperties", defaults);
    iterator.setWizardData("userSettings", userSettings);
    iterator.setWizardData("programSettings", settings);

    iterator.addStep(new UserTypePanel(iterator));
  }

  /** Builds the dialog, then adds the steps that take it as their owner, in route order. */
  protected void setupWizard() {
    dialog = new WizardDialog(owner, iterator);
    dialog.setTitle(resource.getString("B_5_NAME"));

    iterator.addStep(new NewAccountInfoStep(iterator));
    // The extra account fields exist only when the defaults name them.
    if (defaults.getString("CUSTOM_FIELDS") != null) {
      iterator.addStep(new AdditionalInfoStep(iterator));
    }
    iterator.addStep(new ReconnectAccountInfoStep(iterator));
    iterator.addStep(new ConnectionTypePanel(dialog, iterator));
    iterator.addStep(new DialupPanel(iterator));
    iterator.addStep(new DiskUsageStep(dialog, iterator));
    iterator.addStep(new BackupScheduleStep(userSettings));

    List setupConfigs = new ArrayList();
    if (pluginList != null) {
      for (Iterator i = pluginList.iterator(); i.hasNext();) {
        Object plugin = i.next();
        if (plugin instanceof SetupConfigurable) {
          setupConfigs.add(plugin);
        }
      }
    }
    if (!setupConfigs.isEmpty()) {
      iterator.addStep(new PluginSetupStep(dialog, setupConfigs, iterator));
    }

    iterator.addStep(new CreateAcountStep(dialog, iterator));
    iterator.addStep(new FinalSetupStep(iterator));

    dialog.setSize(640, 480);
  }

  /**
   * Follows the route the wizard data sets: "newUser" picks the new account steps or the
   * reconnect step, and "dialupConnection" the dial-up step. The final step is reached only when
   * the account step succeeds and moves there itself; Next on the account step sends the request
   * again.
   */
  private static class SetupIterator extends DefaultWizardIterator {

    public void nextStep() {
      if (getCurrentStep() instanceof CreateAcountStep) {
        return;
      }
      super.nextStep();
      while (isSkipped(getCurrentStep())) {
        super.nextStep();
      }
    }

    public void prevStep() {
      super.prevStep();
      while (isSkipped(getCurrentStep())) {
        super.prevStep();
      }
    }

    private boolean isSkipped(WizardStep step) {
      String name = step.getName();
      boolean newUser = getProperties().getBoolean("newUser", true);

      if (name.equals("NewUserStep") || name.equals("AdditionalInfoStep")) {
        return !newUser;
      }
      if (name.equals("ReconnectStep")) {
        return newUser;
      }
      if (name.equals("DialupStep")) {
        return !getProperties().getBoolean("dialupConnection", false);
      }
      return false;
    }
  }
}

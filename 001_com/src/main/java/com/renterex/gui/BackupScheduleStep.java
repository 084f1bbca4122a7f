/*
 * Builds the wizard step where the user sets the backup schedule, made of three panels that the
 * constructor creates from one shared UserSettings object. initPanel stacks them in a single
 * column with an empty filler below. isComplete writes each panel's values back into that same
 * settings object before reporting the step as done.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardStep;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This is the daily backup parameters wizard step
 */
public class BackupScheduleStep
extends WizardStep
{
  private SchedulePanel simpleSchedPanel;
  
  private AdvancedSchedulePanel advancedSchedPanel;
  
  private SkippedBackupsPanel warningPanel;
  
  /**
   * One bundle shared by all instances, used for the step title, the description and the panel
   * border captions.
   */
  private static ResourceBundle messages = BackupUtils.getLbMessages();
  
  private UserSettings userSettings;
  
  
  public BackupScheduleStep(UserSettings newUserSettings) {
    super();
    
    userSettings = newUserSettings;
    stepTitle = messages.getString("W_S_Schedule_Step");
    stepDescription = messages.getString("W_S_Schedule_Step_Desc");
    stepName = "ScheduleStep";
    
    // The panels must exist before initPanel runs, because initPanel only places them and adds
    // their borders.
    simpleSchedPanel = new SchedulePanel(userSettings);
    advancedSchedPanel = new AdvancedSchedulePanel(userSettings);
    warningPanel = new SkippedBackupsPanel(userSettings);
  }
  
  
  public JComponent getDefaultFocusComponent() {
    // Relies on the first child of the simple panel being a JComponent; that child gets focus when
    // the step opens.
    return (JComponent)simpleSchedPanel.getComponent(0);
  }
  
  
  public String getHelp() {
    return "help/wizard/schedule.html";
  }
  
  
  public JComponent getLastInputComponent() {
    // The last child of the advanced panel counts as the step's last input, so that panel must
    // hold at least one component.
    return (JComponent)advancedSchedPanel.getComponent((advancedSchedPanel.getComponentCount()-1));
  }
        
  
  public boolean isComplete() {
    //---- Retrieve the selected times
    simpleSchedPanel.saveToUserSettings(userSettings);
    // Saving is a side effect of the completeness check, and the result is always true, so this
    // step never holds the wizard back.
    advancedSchedPanel.saveToUserSettings(userSettings);
    warningPanel.saveToUserSettings(userSettings);

    return true;
  }
  
  
  protected void initPanel() {
    panel = new JPanel(new GridBagLayout());
    
    GridBagConstraints c2 = new GridBagConstraints();
    c2.weightx = 1.0;
    c2.weighty = 0.0;
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.anchor = GridBagConstraints.NORTHWEST;
    // REMAINDER closes the row after each add, so every panel added with c2 sits on its own row in
    // one column.
    c2.gridwidth = GridBagConstraints.REMAINDER;
    
    simpleSchedPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("B_S_P_Daily_Auto_Bakups")));
    panel.add(simpleSchedPanel, c2);
    
    // Weighty stays at 0, so the schedule panels keep their preferred heights and spare height
    // goes only to the filler.
    c2.weighty = 0.0;
    advancedSchedPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("B_S_P_Advanced_Schedule")));
    panel.add(advancedSchedPanel, c2);
    panel.add(warningPanel, c2);
    
    //---- Invisible widget to consume remaining vertical space
    c2.weighty = 1.0;
    c2.fill = GridBagConstraints.BOTH;
    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.gridheight = GridBagConstraints.REMAINDER;
    // With weighty 1.0 this filler takes all spare height, which keeps the panels packed at
    // the top.
    panel.add(Box.createVerticalBox(), c2);
  }
}

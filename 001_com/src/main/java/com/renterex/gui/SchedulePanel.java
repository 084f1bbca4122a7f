/*
 * Swing panel for choosing between no automatic backup and a daily backup at a chosen hour, with a
 * sun or moon icon for that hour. The constructor reads "scheduler.active" (default true) and
 * "scheduler.time" (default 19) from UserSettings, loadFromUserSettings applies them again later,
 * and saveToUserSettings writes both back. Selecting the no-schedule button turns off the hour
 * controls through itemStateChanged, and LockDown checks can disable parts of the panel.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.Spinner;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.options.OptionControlRegistrar;
import com.renterex.gui.options.controls.OptionControlAdapter;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ImageCache;
import com.renterex.shared.Time;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SchedulePanel extends JPanel implements ItemListener
                                                   ,ActionListener
                                                   ,ChangeListener
{
  private JLabel imageLabel;
  private JLabel timeLabel;
  private JLabel hoursLabel;
  private Spinner hourSpinner;
  private JRadioButton everydayButton;
  private JRadioButton noScheduleButton;
  private ResourceBundle messages = BackupUtils.getLbMessages();
  private JPanel timesPanel;
  /**
   * Package-visible so ScheduleDialog can start and stop it; each tick calls actionPerformed on
   * this panel.
   */
  Timer timer;

  public SchedulePanel(UserSettings settings)
  {
    super(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1;
    gbc.weighty = 0;

    ButtonGroup group = new ButtonGroup();
    
    noScheduleButton = new JRadioButton(messages.getString("SCHED_No_automatic_backups"));
    // The item listener is added before the settings below are applied. Selecting this button from
    // settings therefore fires itemStateChanged and greys out the hour controls during
    // construction.
    noScheduleButton.addItemListener(this);
    group.add(noScheduleButton);
    
    everydayButton = new JRadioButton(messages.getString("SCHED_Backup_automatically_everyday"));
    group.add(everydayButton);
    
    this.add(noScheduleButton, gbc);
    this.add(everydayButton, gbc);

    // Both buttons share one ButtonGroup, so selecting everydayButton deselects noScheduleButton.
    // Setting it false when scheduling is inactive leaves the group unchanged, which is why
    // noScheduleButton is also set explicitly further down.
    everydayButton.setSelected(settings.getBoolean("scheduler.active", true));

    GridBagConstraints gbc2 = new GridBagConstraints();
    gbc2.anchor = GridBagConstraints.WEST;
    gbc2.insets = new Insets(5, 0, 0, 0);

    timesPanel = new JPanel(new GridBagLayout());

    timeLabel = new JLabel(messages.getString("SCHED_Backup_time"));
    timesPanel.add(timeLabel, gbc2);
    timesPanel.add(Box.createHorizontalStrut(10), gbc2);
    // Built with 0 and 23, the hour range that SchedulerHandler compares against
    // Calendar.HOUR_OF_DAY.
    hourSpinner = new Spinner(0, 23);
    timesPanel.add(hourSpinner, gbc2);
    hoursLabel = new JLabel(" H00");
    gbc2.weightx = 1;
    gbc2.anchor = GridBagConstraints.WEST;
    timesPanel.add(hoursLabel, gbc2);
    hourSpinner.setValue(settings.getInt("scheduler.time", 19));

    imageLabel = new JLabel();
    // Picks the first icon; stateChanged repeats the same Time.isDay test whenever the hour
    // changes.
    if (Time.isDay(hourSpinner.getValue()))
    {
        imageLabel.setIcon(ImageCache.getIcon(ImageCache.SUN));
    }
    else
    {
        imageLabel.setIcon(ImageCache.getIcon(ImageCache.MOON));
    }

    gbc2.gridwidth = GridBagConstraints.REMAINDER;
    gbc2.insets = new Insets(0, 5, 0, 0);
    timesPanel.add(imageLabel, gbc2);
                             
    gbc.gridwidth = 1;
    gbc.weightx = 0.4;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(2, 22, 10, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    this.add(timesPanel, gbc);
    
    if (settings.getBoolean("scheduler.active", true))
    {
      noScheduleButton.setSelected(false);
    }
    else
    {
      noScheduleButton.setSelected(true);
    }
    
    timer = new Timer(1000, this);
    timer.setRepeats(true);
    
    // When "cancelbackup" is locked, the user cannot switch to no schedule. A "scheduler" lock
    // also disables both buttons, the spinner and timesPanel.
    if (LockDown.isLocked("cancelbackup"))
    {
      noScheduleButton.setEnabled(false);
    }
    
    if (LockDown.isLocked("scheduler"))
    {
      timesPanel.setEnabled(false);
      everydayButton.setEnabled(false);
      noScheduleButton.setEnabled(false);
      hourSpinner.setEnabled(false);
    }
    
    // Added last, so the setValue call above does not trigger stateChanged during construction.
    hourSpinner.addChangeListener(this);
  }
  
  public void registerOptionControls(OptionControlRegistrar optionControlRegistry)
  {
    // Both radio buttons are registered under the same "scheduler.active" key, because together
    // they represent that one boolean.
    optionControlRegistry.registerOptionControl("scheduler.time", new OptionControlAdapter(hourSpinner));
    optionControlRegistry.registerOptionControl("scheduler.active", new OptionControlAdapter(noScheduleButton));
    optionControlRegistry.registerOptionControl("scheduler.active", new OptionControlAdapter(everydayButton));
  }

  /*
   * 
   * ChangeListener
   *
   */

  public void stateChanged(ChangeEvent e)
  {
    if (Time.isDay(hourSpinner.getValue()))
    {
        imageLabel.setIcon(ImageCache.getIcon(ImageCache.SUN));
    }
    else
    {
        imageLabel.setIcon(ImageCache.getIcon(ImageCache.MOON));
    }
  }
  
  /*
   * 
   * ActionListener
   *
   */

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == timer)
    {
      return;
    }
  }

  /**
   * Applies stored settings to the existing controls. Unlike during construction, the spinner
   * listener is attached by now, so the icon follows the loaded hour.
   */
  public void loadFromUserSettings(UserSettings settings)
  {
    boolean active = settings.getBoolean("scheduler.active", true);
    everydayButton.setSelected(active);
    hourSpinner.setValue(settings.getInt("scheduler.time", 19));
    
    if (active)
    {
      noScheduleButton.setSelected(false);
    }
    else
    {
      noScheduleButton.setSelected(true);
    }    
  }
  
  public void saveToUserSettings(UserSettings settings)
  {
    // Only noScheduleButton is checked; any other state, including neither button selected, saves
    // the schedule as active.
    if (noScheduleButton.isSelected())
    {
      settings.setBoolean("scheduler.active", false);
    }
    else
    {
      settings.setBoolean("scheduler.active", true);
    }
    
    // The hour is saved even when scheduling is off, so turning scheduling back on restores the
    // last chosen time.
    settings.setInt("scheduler.time", hourSpinner.getValue());
  }
  
  /**
   * Turns the hour controls and their labels on or off together; only itemStateChanged calls it.
   */
  private void setTimeBoxState(boolean what)
  {
    imageLabel.setEnabled(what);
    hourSpinner.setEnabled(what);
    timeLabel.setEnabled(what);
    hoursLabel.setEnabled(what);
    hourSpinner.setEnabled(what);
  }
  
  /**
   * Fires when this button is selected and when it is deselected, so switching to the daily option
   * turns the time controls back on.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (noScheduleButton.isSelected())
    {
      setTimeBoxState(false);
    }
    else
    {
      setTimeBoxState(true);
    }  
  }
}

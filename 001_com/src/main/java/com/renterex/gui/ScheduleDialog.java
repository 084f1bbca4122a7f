/*
 * Modal dialog that puts a SchedulePanel above an OK/Cancel/Help button row and tells the caller
 * whether the user confirmed. The constructor builds the content, then packs the dialog and
 * centres it on the owner. OK writes the panel's choices into the shared user settings and clears
 * the cancelled flag. OK and Cancel both stop the panel's timer and dispose of the dialog.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ScheduleDialog extends JDialog implements ActionListener
{
  private SchedulePanel schedulePanel;
  private ResourceBundle messages;
  /**
   * Starts true, so any way of closing other than OK reads as cancelled to callers of isCancelled.
   */
  private boolean cancelled = true;
  private static final boolean DEBUG = false;
  private JFrame owner;
  private HelpFrame help;

  public ScheduleDialog(JFrame owner)
  {
    super(owner);
    this.owner = owner;
    this.messages = BackupUtils.getLbMessages();
    this.setTitle(messages.getString("SCHED_D_TITLE"));
    this.setModal(true);
    this.initDialog();
    this.pack();
    this.setLocationRelativeTo(owner);
  }

  private void initDialog()
  {
    JPanel contentPane;
    ButtonPanel bp;

    contentPane = new JPanel(new BorderLayout());
    contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    UserSettings preferences = BackupCoreFactory.getUserSettings();
    schedulePanel = new SchedulePanel(preferences);
    schedulePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
        .createEtchedBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    // The panel's timer is started here and stopped in closeDialog, so these two calls pair up
    // over the dialog's lifetime.
    schedulePanel.timer.start();
    contentPane.add(schedulePanel, BorderLayout.CENTER);

    bp = new ButtonPanel();
    // Registers this dialog as the listener for the three buttons, whose action commands
    // actionPerformed matches by string.
    bp.createOkCancelHelp(this);
    contentPane.add(bp, BorderLayout.SOUTH);
    this.setContentPane(contentPane);
  }
  
  public boolean isCancelled()
  {
    return cancelled;
  }

  protected void closeDialog()
  {
    schedulePanel.timer.stop();
    this.setVisible(false);
    this.dispose();
  }

  public void actionPerformed(ActionEvent e)
  {
    String action = e.getActionCommand();

    if (action.equals("OK_ACTION"))
    {
      // Settings are saved before the flag flips and the dialog closes, so a caller that sees
      // isCancelled return false finds them already stored.
      schedulePanel.saveToUserSettings(BackupCoreFactory.getUserSettings());
        cancelled = false;
        closeDialog();
    }
    else if (action.equals("HELP_ACTION"))
    {
      // The help frame is built once and then reused; later clicks only show it again if it is
      // hidden.
      if (help == null)
      {
        help = new HelpFrame(this, messages);
        help.setLink("help/schedule.html");
        help.setVisible(true);
        repaint();
      }
      else if (!help.isVisible())
      {
        help.setVisible(true);
      }
    }
    else if (action.equals("CANCEL_ACTION"))
    {
      closeDialog();
    }
  }

  protected void finalize() throws Throwable
  {
  }
}

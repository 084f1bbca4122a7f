/*
 * Shows a modal yes/no dialog with a countdown label and records which of three outcomes ended it.
 * A TNETimer started during construction calls actionPerformed on each tick. Each tick lowers
 * timecnt and posts a label update to the event thread, which closes the dialog with TIMEOUT once
 * the count reaches zero. The Yes and No buttons go through the same actionPerformed and close
 * with OK or CANCEL. Every path ends in closeDialog, which stops the timer before hiding and
 * disposing, and callers read the outcome through getAction once the modal dialog returns.
 */
package com.renterex.gui;

import com.renterex.guinative.Win32Util;
import com.renterex.shared.BackupUtils;
import com.dorrerex.util.TNETimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A countdown dialog for the disconnection from the internet.
 * If neither confirmed nor cancelled by the end of the countdown a
 * DisconnectDialog.TIMEOUT status is set. If confirmed the
 * DisconnectDialog.OK status is set, if cancelled the
 * DisconnectDialog.CANCEL status is set.
 */
public class DisconnectDialog extends JDialog implements ActionListener
{
 /** The cancel status. */
 public static final int CANCEL = 0;
 /** The ok status. */
 public static final int OK = 1;
 /** The timeout status. */
 public static final int TIMEOUT = 2;

 private ResourceBundle messages = BackupUtils.getLbMessages();

 private JLabel timeLabel;
 private int action;
 private JButton cancelbt;
 private JButton okbutton;

 private RenteRex lb;

 /**
  * Repeating timer that drives the countdown; it is stopped only in closeDialog.
  */
 private TNETimer wd;
 /**
  * Ticks left before the timeout; lowered by one on each timer event.
  */
 private int timecnt;

  public DisconnectDialog(JDialog owner, int timecnt)
  {
      super(owner, true);
      setTitle(messages.getString("D_D_TITLE"));
      // The owner's title, not this dialog's, is captured for the window-opened handler.
      init(owner, timecnt, owner.getTitle());
  }

  public DisconnectDialog(JFrame owner, int timecnt)
  {
      super(owner, true);
      setTitle(messages.getString("D_D_TITLE"));
      init(owner, timecnt, owner.getTitle());
  }

  private void init(final Component owner, int timecnt, final String title)
  {
      addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent we)
            {
                // On Windows the owner's title and the code 14 are passed to Win32Util when the
                // dialog opens; elsewhere the dialog is only brought to the front.
                if(BackupUtils.win32)
                    Win32Util.sendProgressMessage(title, 14);
                else
                   toFront();
            }
        });

      this.timecnt = timecnt;
      initComponents();
      pack();
      // OK is the starting result; a button handler or the timeout overwrites it before the dialog
      // closes.
      action = OK;
      // The window close button does nothing, so the dialog can end only through Yes, No or the
      // countdown.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      setLocationRelativeTo(owner);
      // The timer starts here, before the caller shows the dialog, so the countdown runs from
      // construction rather than from display.
      wd = new TNETimer(10, this);
      wd.setRepeats(true);
      wd.start();

  }

  /**
   * Returns the last action from the dialog.
   * @return the action: CANCEL, OK or TIMEOUT.
   */
  public int getAction()
  {
      return action;
  }

  public void actionPerformed(ActionEvent ae)
  {
      // Countdown
      if(ae.getSource() instanceof TNETimer)
      {
         timecnt --;
         // The count is copied into a final local so the posted task shows this tick's value; with
         // timecnt 3, ticks post 2, 1 and 0, and the third tick closes with TIMEOUT.
         final int count = timecnt;
         SwingUtilities.invokeLater(new Runnable()
         {
             public void run()
             {
                 timeLabel.setText(messages.getString("D_D_Automatic_disconnect_in") + count);
                 if(count == 0)
                 {
                     action = TIMEOUT;
                     closeDialog();
                 }
             }
         });

      }
      else
      {
        String command = ae.getActionCommand();

        if (command == null)
            return;

        if (command.equals("Ok"))
        {
            action = OK;
            closeDialog();
            return;
        }

        if (command.equals("Cancel"))
        {
            action = CANCEL;
            closeDialog();
            return;
        }
      }
  }


  private void initComponents()
  {
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    JPanel b = new JPanel(new FlowLayout());
    okbutton = new JButton(messages.getString("Yes"));
    okbutton.setActionCommand("Ok");
    okbutton.addActionListener(this);
    b.add(okbutton);
    cancelbt = new JButton(messages.getString("No"));
    cancelbt.addActionListener(this);
    cancelbt.setActionCommand("Cancel");
    b.add(cancelbt);

    // Center explain text
    JLabel explainLabel = new JLabel(messages.getString("D_D_disconnect_now"));
    // North part: the countdown
    timeLabel = new JLabel(messages.getString("D_D_Automatic_disconnect_in") + timecnt);

    p.add(explainLabel, BorderLayout.CENTER);
    p.add(timeLabel, BorderLayout.NORTH);
    p.add(b, BorderLayout.SOUTH);
    setContentPane(p);
  }

  /**
   * Callers set action before calling this; stopping the timer first keeps later ticks from
   * posting updates to a disposed dialog.
   */
  private void closeDialog()
  {
      wd.stopTimer();
      setVisible(false);
      dispose();
  }
}

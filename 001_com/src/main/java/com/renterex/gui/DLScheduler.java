/*
 * Scheduler handler that, when a scheduled backup is due, shows the main window and fires its
 * backup action. doBackup returns early if the handler is disabled or the connection file does not
 * exist. Otherwise it queues BackupDialogThread on the Swing event thread. That runnable refreshes
 * the display settings, restores the window state and sends an ActionEvent whose id is 2 when
 * Time.isDay(backupHour) holds and 1 otherwise.
 */
package com.renterex.gui;

import com.renterex.shared.Files;
import com.renterex.shared.Time;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DLScheduler extends SchedulerHandler {
	RenteRex mainWindow;

	public DLScheduler (RenteRex mw, boolean isApplet, boolean test)
	{
		super(isApplet, test);
		mainWindow = mw;
	}

	protected void doBackup()
	{
		if (disabled)
			return;

		if (!Files.getFile(Files.CONNECTION_FILE).exists())
			return;

                SwingUtilities.invokeLater(new BackupDialogThread());
	}

        
        class BackupDialogThread implements Runnable {
            public void run() {
		
                // Need to adjust the GUI settings as they might have changed while LB
                // has been running
                mainWindow.adjustDisplayProperties();
                // ok now set up the window positions.
                mainWindow.setExtendedState(mainWindow.lbsettings.extendedState);
                mainWindow.setVisible(true);

                int id = 1;
                if (Time.isDay(backupHour))
                        id = 2;

                ActionEvent e =
                        new ActionEvent(DLScheduler.this, id, "scheduled backup");

                mainWindow.backupAction.actionPerformed(e);
            }      
        }
      
}

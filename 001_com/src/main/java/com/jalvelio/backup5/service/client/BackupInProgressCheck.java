package com.jalvelio.backup5.service.client;

import com.jalvelio.backup5.service.Service;
import com.jalvelio.backup5.service.ServiceTask;
import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Polls the service for a running backup and fires the action when a backup
 * starts or ends
 */
public class BackupInProgressCheck implements Runnable {

	private static Logger log = Logger.getLogger(BackupInProgressCheck.class);
	/** Action to load with source and event to indicate RPC backup */
	private AbstractAction action;
	/** True if the service is checked only once */
	private boolean runOnce = true;
	/** Indicates whether remote backup is running */
	private boolean backupInProgress = false;

	/**
	 * Create a single service check
	 * @param action - action to run on backup started event
	 */
	public BackupInProgressCheck(AbstractAction action) {
		this(action, true);
	}

	/**
	 * Create a service check
	 * @param action - action to run on backup started event
	 * @param runOnce - if true the service is checked once, otherwise every second
	 */
	public
	BackupInProgressCheck(AbstractAction action, boolean runOnce) {
		this.action = action;
		this.runOnce = runOnce;
	}

	public void run() {
		UserSettings s = BackupCoreFactory.getUserSettings();

		String serviceAddress = s.getString("service.address", "127.0.0.1");
		int servicePort = s.getInt("service.port", Service.DEFAULT_SE_PORT);
		// The connection is kept across polls and dropped after an IOException, so the next poll
		// reconnects.
		ClientComms c = null;
		try {
			boolean backupStarted;
			boolean backupEnded;
			do {
				backupStarted = false;
				backupEnded = false;
				try {
					if (c == null)
						c = new ClientComms(serviceAddress, servicePort);
					// BACKUP_TASK means a backup is running. "backupdetected" fires on every poll
					// while the id stays BACKUP_TASK, but "backupended" fires only once, on the
					// first poll after that.
					if (c.getTaskId() == ServiceTask.BACKUP_TASK) {
						log.debug("backupInProgress = true");
						backupInProgress = true;
						backupStarted = true;
					} else if (backupInProgress) {
						log.debug("backupEnded = true");
						log.debug("backupInProgress = false");
						backupEnded = true;
						backupInProgress = false;
					}
				} catch (java.io.IOException ioe) {
					log.debug(ioe);
					// A failed poll leaves backupInProgress unchanged, so a lost connection never
					// fires "backupended".
					IoUtils.close(c);
					c = null;
				}

				if (backupStarted) {
					log.debug("Triggering backup dialog");
					try {
						Runnable r = new Runnable() {
							public void run() {
								action.actionPerformed(new ActionEvent(this, 0, "backupdetected"));
							}
						};
						// The action always runs on the Swing event thread.
						SwingUtilities.invokeLater(r);
					} catch (Exception e) {
						log.error(e);
					}
				} else if (backupEnded) {
					log.debug("Triggering backup ended");
					try {
						Runnable r = new Runnable() {
							public void run() {
								action.actionPerformed(new ActionEvent(this, 0, "backupended"));
							}
						};
						SwingUtilities.invokeLater(r);
					} catch (Exception e) {
						log.error(e);
					}
				}
				// In single-check mode the method returns after one poll, and the finally block
				// closes any open connection.
				if (runOnce)
					return;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only logged, and polling goes on.
					log.error("BackupInProgressCheck thread interrupted", e);
				}
			} while (true);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}
}

/*
 * Runs a backup inside the service over a ClientComms link and relays its progress to the local
 * logger and to whoever polls the progress getters. doTask connects using the address and port
 * from user settings, shuts down the index model, sends the backup command, then polls every 200
 * ms while the task id reads BACKUP_TASK, logging each new progress message by index and
 * refreshing the transaction state. The getters query the same comms object while connected, and
 * ClientComms methods are synchronized, so their calls are serialised with doTask's polling. On an
 * IO error a getter disconnects, stores the comms error as the message and clears connected, after
 * which getters return 0 or that message.
 */
package com.jalvelio.backup5.service.client;

import com.jalvelio.backup5.service.Service;
import com.jalvelio.backup5.service.ServiceTask;
import com.jalvelio.guiutil.CompoundTask;
import com.jalvelio.locale.AppLocale;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.index.IndexingException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ResourceBundle;

/**
 * <p>Remotely launch a backup through the service</p>
 */
public class ServiceBackupTask implements CompoundTask {

	private static final String commsErr = "Error communicating with service";
	private Logger logger;
	private SelectionFileSet selectionSet;
	private ClientComms comms;
	private int transactionState = NO_TRANSACTION;
	private String currentMessage = "";
	/**
	 * Volatile because doTask sets it on the task thread while the getters, possibly on other
	 * threads, read it and clear it on failure.
	 */
	private volatile boolean connected = false;
	private ResourceBundle rez = AppLocale.getCurrent().getLogRes();
	/**
	 * Captured at the start of doTask so the poll loop tests the interrupt status of the thread
	 * actually running the backup.
	 */
	private Thread currentThread;

	/**
	 * Create a backup task to control a program to make an online Backup
	 * @param logger - logger to write to
	 * @param selectionSet - file selection set to backup
	 */
	public ServiceBackupTask(Logger logger, SelectionFileSet selectionSet) {
		this.selectionSet = selectionSet;
		this.logger = logger;
	}

	/**
	 * Return the current task description, more specific than message
	 */
	public String currentTaskDescription() {
		if (connected) {
			try {
				return comms.getCurrentMessage();
			} catch (java.io.IOException ioe) {
				// Checked again so that a caller that loses a race with another failing getter
				// does not disconnect a second time.
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}
				connected = false;
			}
		}
		// With no connection this is the last stored text: empty before doTask, "Service not
		// running" after a failed connect, or the comms error after an IO failure.
		return currentMessage;
	}

	/**
	 * Display a full detail progress bar
	 */
	public boolean displayCurrentProgress() {
		return true;
	}

	/**
	 * The current maximum progress value used when displaying the current task
	 */
	public int currentMax() {
		if (connected) {
			try {
				return comms.getCurrentMax();
			} catch (java.io.IOException ioe) {
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}
				connected = false;
			}
		}
		return 0;
	}

	/**
	 * The current progress value of the current task description
	 */
	public int currentValue() {
		if (connected) {
			try {
				return comms.getCurrentVal();
			} catch (java.io.IOException ioe) {
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}

				connected = false;
			}
		}
		return 0;
	}

	/**
	 * Get the current overall progress value
	 */
	public int getValue() {
		if (connected) {
			try {
				return comms.getProgressVal();
			} catch (java.io.IOException ioe) {
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}

				connected = false;
			}
		}
		return 0;
	}

	/**
	 * Overall progress maximum value
	 */
	public int getMaximum() {
		if (connected) {
			try {
				return comms.getProgressMax();
			} catch (java.io.IOException ioe) {
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}

				connected = false;
			}
		}
		return 0;
	}

	/**
	 * Get a short description
	 */
	public String getMessage() {
		if (connected) {
			try {
				return comms.getCurrentProcess();
			} catch (java.io.IOException ioe) {
				if (connected) {
					comms.disconnect();
					currentMessage = commsErr;
				}

				connected = false;
			}
		}
		return currentMessage;
	}

	/**
	 * Perform the task
	 */
	public void doTask() {
		currentThread = Thread.currentThread();
		try {
			logger.prlog(rez.getString("S_B_T_Connecting_to_service"));
			UserSettings s = BackupCoreFactory.getUserSettings();
			String serviceAddress = s.getString("service.address", "127.0.0.1");
			int servicePort = s.getInt("service.port", Service.DEFAULT_SE_PORT);
			// If the socket or the handshake fails, connected stays false, so every getter keeps
			// returning 0 or the stored message.
			comms = new ClientComms(serviceAddress, servicePort);
			connected = true;
		} catch (java.io.IOException ioe) {
			logger.prlogErr(rez.getString("S_B_T_Service_not_running"));
			logger.logError(rez.getString("S_B_T_Service_connection_failed") + " " + ioe.getMessage());
			currentMessage = "Service not running";
			return;
		}

		try {
			logger.prlog(rez.getString("S_B_T_Starting_backup"));

			try {
				// A failed index shutdown is only printed; the backup command is still sent.
				BackupCoreFactory.getIndexModel().shutdown();
			} catch (IndexingException ie) {
				ie.printStackTrace();
			}
			comms.backupNow();
			transactionState = comms.getTransactionState();
			// Index of the next progress message to fetch; the service numbers its messages from
			// 0.
			int i = 0;
			// task id 1 means a backup is running
			while (comms.getTaskId() == ServiceTask.BACKUP_TASK && !currentThread.isInterrupted()) {
				transactionState = comms.getTransactionState();
				int c = comms.getProgressMessageCount();
				// Fetches only the messages added since the last poll: with a count of 5 and i at
				// 3, indices 3 and 4 are logged and i ends at 5.
				while (c > i) {
					transactionState = comms.getTransactionState();
					logMessageInContext(comms.getProgressMessage(i++));
				}
				Thread.sleep(200);
			}
			// The loop also stops on interrupt, so this rethrow sends control to the cancel
			// handler instead of the final drain.
			if (currentThread.isInterrupted())
				throw new InterruptedException();
			// Drains messages the service added between the last poll and the end of the backup
			// task.
			int c = comms.getProgressMessageCount();
			transactionState = comms.getTransactionState();
			while (c > i) {
				transactionState = comms.getTransactionState();
				logMessageInContext(comms.getProgressMessage(i++));
			}
		} catch (InterruptedIOException ije) {
			// A SocketTimeoutException is also an InterruptedIOException, so a read timeout only
			// records the comms error, while other interrupted IO asks the service to cancel.
			if (ije instanceof SocketTimeoutException) {
				currentMessage = commsErr;
			} else {
				try {
					comms.cancelProcess();
				} catch (java.io.IOException ioe) {
					logger.prlog(rez.getString("S_B_T_Could_not_cancel_backup"));
				}
			}
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			logger.prlog("Backup command failed");
			logger.logError("Backup command failed: " + ioe.getMessage());
			currentMessage = commsErr;
			connected = false;
			transactionState = NO_TRANSACTION;
			// Returns early here, so the shared reset at the end of the method runs only for the
			// other outcomes.
			comms.disconnect();
			return;
		} catch (InterruptedException ine) {
			try {
				comms.cancelProcess();
			} catch (java.io.IOException ioe) {
				logger.prlog(rez.getString("S_B_T_Could_not_cancel_backup"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after normal completion, a timeout, a cancel attempt or an unexpected exception,
		// so later getters stop querying the closed link.
		transactionState = NO_TRANSACTION;
		connected = false;
		comms.disconnect();
	}

	/**
	 * Strips a two-character prefix to pick the log level: "W:disk busy" logs "disk busy" as a
	 * warning, "E:" as an error, "M:" as normal; any other line is logged unchanged.
	 */
	private void logMessageInContext(String line) {
		if (line.startsWith("M:")) {
			logger.prlog(line.substring(2));
		} else if (line.startsWith("E:")) {
			logger.prlogErr(line.substring(2));
		} else if (line.startsWith("W:")) {
			logger.prlogWarn(line.substring(2));
		} else {
			logger.prlog(line);
		}
	}

	/**
	 * Returns current transaction state
	 */
	public int getTransactionState() {
		return transactionState;
	}

	/**
	 * Always reports success
	 */
	public boolean wasSuccessful() {
		return true;
	}
}

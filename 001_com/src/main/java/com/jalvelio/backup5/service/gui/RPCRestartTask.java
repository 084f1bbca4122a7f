/*
 * Stops, starts or restarts the service's remote management server through a single ClientComms
 * link, raising the inherited progress value from 0 to 3 as steps finish. doTask connects with the
 * address and port from user settings, sends the stop command for STOP or RESTART, then waits
 * three seconds and sends the start command for START or RESTART, requiring an "OK" reply. Each
 * failure path logs, disconnects and returns with successful still false.
 */
package com.jalvelio.backup5.service.gui;

import com.jalvelio.backup5.service.Service;
import com.jalvelio.backup5.service.client.ClientComms;
import com.jalvelio.guiutil.AbstractCompoundTask;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.UserSettings;

import java.io.IOException;

public class RPCRestartTask extends AbstractCompoundTask {

	public static final int START = 0;
	public static final int STOP = 1;
	public static final int RESTART = 2;
	private Logger logger;
	private int command;
	private boolean successful = false;

	/**
	 * @param logger - logger to write to
	 * @param command - START, STOP or RESTART
	 */
	public RPCRestartTask(Logger logger, int command) {
		displayCurrentProgress = false;
		// Three progress steps: connect sets value to 1, the stop stage to 2 and the start stage
		// to 3, even when a stage is skipped for the chosen command.
		maximum = 3;
		value = 0;
		this.logger = logger;
		this.command = command;
	}

	@Override
	public boolean wasSuccessful() {
		return successful;
	}

	/*
	Connect to the service
		If stopping or restarting stop the management service
		If restarting or starting start the management service
		Exit
	*/
	public void doTask() {
		ClientComms comms;
		try {
			logger.prlog("Connecting to service");
			UserSettings s = BackupCoreFactory.getUserSettings();
			String serviceAddress = s.getString("service.address", "127.0.0.1");
			int servicePort = s.getInt("service.port", Service.DEFAULT_SE_PORT);
			comms = new ClientComms(serviceAddress, servicePort);
		} catch (java.io.IOException ioe) {
			logger.prlog("Service connection failed, the service is not running");
			logger.logError("Service connection failed: " + ioe.getMessage());
			message = "Service not running";
			return;
		}
		value = 1;

		if (command == RESTART || command == STOP) {
			try {
				logger.prlog("Stopping management service");
				comms.stopRPCServer();
				logger.prlog("Management service stopped");
			} catch (java.io.IOException ioe) {
				logger.prlog("Could not stop remote management service");
				logger.logError("Service command failed: " + ioe.getMessage());
				message = "Failed";
				comms.disconnect();
				return;
			}
		}
		value = 2;

		if (command == RESTART || command == START) {
			try {
				// The three-second pause applies to START as well as RESTART; an interrupt during
				// it ends the task with the message "Interrupted".
				Thread.sleep(3000);
				logger.prlog("Starting management service");
				String s = comms.startRPCServer();
				// The reply line must be exactly "OK"; any other text, including a null reply, is
				// logged as the error and the task ends unsuccessful.
				if (!"OK".equals(s)) {
					logger.prlogErr("Could not start management service:" + s);
					comms.disconnect();
					return;
				}
				logger.prlog("Started remote management service");
			} catch (java.io.IOException ioe) {
				logger.prlog("Could not start remote management service");
				logger.logError("Service command failed: " + ioe.getMessage());
				message = "Failed";
				comms.disconnect();
				return;
			} catch (java.lang.InterruptedException e) {
				message = "Interrupted";
				comms.disconnect();
				return;
			}
		}
		value = 3;
		// The only place success is set, so any early return leaves wasSuccessful false.
		successful = true;
		comms.disconnect();
	}

}

/*
 * Runs one numbered command against a backup client on its own thread: it opens the connection,
 * stops if interrupted, resets the watchdog, dispatches the command and closes the connection in a
 * finally block. Failures are recorded on the client through setError rather than thrown, so the
 * caller learns the outcome from the client after the thread ends. Messages go both to the log
 * file and to the user-facing log through the logger.
 */
package org.renterex.lbp;

import com.renterex.fileutils.Logger;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.util.ResourceBundle;

/**
* ClientThread class - runs a single command of the backup client
*
* 
*/
public class ClientThread extends Thread
{
	private AbstractBackupClient client;

	/** logger **/
	private Logger logger;

	/** command for the server - integer number **/
	private int command;

	/** commands supported by the server **/
	public static final byte BACKUP_COMMAND			= 0;
	public static final byte VERIFY_USER_COMMAND	= 1;
	public static final byte NEW_GROUPUSER_COMMAND	= 2;
	public static final byte RESTORE_DATE_COMMAND	= 3;
	public static final byte GET_ARC_DIR_COMMAND 	= 5;
	public static final byte GET_ARC_FILES_COMMAND 	= 6;
	public static final byte PASSWORD_CHANGE_COMMAND 	= 7;
	public static final byte SEARCH_COMMAND 	= 8;
	public static final byte KEY_CHANGE_COMMAND 	= 9;
	public static final byte NS_CHECK_COMMAND 	= 10;
	public static final byte NOTIFY_FAILED_BACKUP 	= 11;
	public static final byte PUSH_RESTORE 	= 12;
	public static final byte SPEED_TEST 	= 13;


	/**
	 * Localized log texts fetched once per thread in the constructor.
	 */
	ResourceBundle logmessages;

	private static final boolean DEBUG = false;

	public ClientThread(AbstractBackupClient client, Logger logger, int command) 
	{
		this.client = client;
		this.command = command;
		this.logger = logger;
		logmessages = BackupUtils.getLogMessages();
	}

	@Override
	public void run()
	{
		try
		{
			try
			{
				// A failed open returns at once, but the finally block below still calls close.
				client.open();
			} catch (TransferException te)
			{
				return;
			}

			// Checks whether the thread was interrupted while opening, recording INTERRUPTED and
			// stopping the watchdog before any command runs.
			if (isInterrupted())
			{
				client.setError(AbstractBackupClient.INTERRUPTED);
				client.stopWatchDog();
				return;
			}

			client.resetWatchDog();
			switch (command)
			{
				case BACKUP_COMMAND:
					client.doBackup(Files.getFile(Files.BACKUP_DIR)); // output file
					break;
				case VERIFY_USER_COMMAND:
					client.verifyUser();
					break;
				case NEW_GROUPUSER_COMMAND:
					client.createNewUser();
					break;
				case RESTORE_DATE_COMMAND:
					client.doRestoreDateList();
					break;
				case GET_ARC_DIR_COMMAND:
					client.doGetArcDir();
					break;
				case GET_ARC_FILES_COMMAND:
					client.doGetArcFiles();
					break;
				case PASSWORD_CHANGE_COMMAND:
					client.changePassword();
					break;
				case SEARCH_COMMAND:
					client.doFileSearch();
					break;
				case KEY_CHANGE_COMMAND:
					client.changeKey();
					break;
				case NS_CHECK_COMMAND:
					client.doNSCheck();
					break;
				case NOTIFY_FAILED_BACKUP:
					client.doNotifyFailedBackup();
					break;
				case PUSH_RESTORE:
					client.doPushRestore();
					break;
				case SPEED_TEST:
					client.doSpeedTest();
					break;
				// Codes not listed above, such as 4, are logged and recorded as -29.
				default:
					logger.prlogErr(logmessages.getString("C_T_Illegal_argument"));
					client.setError(-29); // illegal command id
			}
		}catch(OutOfMemoryError e)
		{
			// OutOfMemoryError is caught ahead of Throwable so it gets its own fixed message and
			// no stack trace is printed.
			client.setError(-3); // unrecoverable error
			String msg = logmessages.getString("C_T_Unrecoverable_error") + " " + "Out of memory";
			logger.logError(msg);
			logger.prlogErr(msg);
		} catch(Throwable e)
		{
			// SeedGenerator/ interrupt errors - treat as user error
			String errMsg = e.getMessage();
			// Errors whose message mentions SeedGenerator are recorded as interruptions, not as
			// failures, and skip the stack trace.
			if (errMsg != null && errMsg.indexOf("SeedGenerator") > -1)
			{
				logger.logError(AbstractBackupClient.INTERRUPTED_STR);
				logger.prlogErr(AbstractBackupClient.INTERRUPTED_STR);
				client.setError(AbstractBackupClient.INTERRUPTED);
				return;
			}

			client.setError(-3); // unrecoverable error
			String msg;
			// A null message gets only the generic text in the log file.
			if (errMsg != null) // maybe generic exception
			{
				msg = logmessages.getString("C_T_Unrecoverable_error") + " " + e.getMessage();
				logger.logError(msg);
			}else
			{
				logger.logError(logmessages.getString("C_T_Unrecoverable_error"));
			}
			
			// The user-facing log always receives the same generic message whatever the cause.
			logger.prlogErr(logmessages.getString("C_T_Unable_to_process_command"));
			e.printStackTrace();
		} finally // must close the connection
		{
			// Runs on every path, including the early returns above.
			client.close();
		}

	}


}

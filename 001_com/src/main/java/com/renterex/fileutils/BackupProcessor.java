/*
 * Runs one backup job on its own thread. The setters supply collaborators, then init() checks that
 * the required ones are present and fills defaults, and only then may the thread be started. run()
 * opens a fresh index model and calls doBackupCommand. That method checks directories and disk
 * space, optionally checks in with the server, and either resumes a saved stats snapshot or builds
 * a new backup set. It then transfers the set or writes it to a local directory, updates the local
 * cache and logs a summary. The outcome travels through the shared error field, where 0 means
 * success, and segmented backups repeat the loop while segmentedStatsSummary accumulates totals.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.util.IoUtils;
import com.jalvelio.vss.BackupComponents;
import com.renterex.dialup.DialupConnectionListener;
import com.renterex.dialup.DialupEvent;
import com.renterex.dialup.DialupException;
import com.renterex.dialup.DialupManager;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.index.ErrorListIterator;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ArchiveDatesRequest;
import org.renterex.lbp.ArchiveDirRequest;
import org.renterex.lbp.BackupRequest;
import org.renterex.lbp.ClientCallback;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.FailedBackupRequest;
import org.renterex.lbp.LbpRequest;
import org.renterex.lbp.NSCheckRequest;
import org.renterex.lbp.event.LBPEventListener;

/**
 * 
 * Implementation of Backup. You must provide account settings, logger, progress
 * bar callback.
 * 
 */
public class BackupProcessor extends Thread implements BackupConstants,
		DialupConnectionListener {
	/**
	 * Log4j logger; within this class it is used only for the extra limit diagnostics in
	 * logLimitWarningsOrErrors and for debug output in updateLocalCopy, while all user-facing
	 * output goes through the injected logger.
	 */
	public org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(BackupProcessor.class);
	/**
	 * Key prefixes that applyNSProfile matches in server profile properties; for an inclusion key
	 * such as FILTERS.INC.Docs, the filter name is the text after the prefix and its separator,
	 * here Docs.
	 */
	public static final String FILTERS_INC_PREFIX = "FILTERS.INC";
	public static final String FILTERS_FILEDATE_PREFIX = "FILTERS.FILEDATE";
	public static final String FILTERS_EXC_PREFIX = "FILTERS.EXC";
	public static final String FILTERS_SELECTION_PREFIX = "FILTERS.SELECTION";
	public static final String FILTERS_PREFIX = "FILTERS";
	public static final String SCHEDULER_PREFIX = "SCHEDULER";
	public static final String SCHEDULER_TIME_PREFIX = "SCHEDULER.TIME";
	
	/**
	 * Estimated transfer average in bytes/second.
	 */
	final static int TX_AVERAGE = 1500;
	/**
	 * Listeners added through addBackupListener; the finally block of run() unregisters each one
	 * from the factory so they stop receiving events once this thread ends.
	 */
	private List listenerList;
	/**
	 * In transfer() each entry is added to the backup client before the run and removed
	 * afterwards.
	 */
	private List lbpListenerList;
	/**
	 * Seconds of successful transfers, summed over every transfer() call that the client reports
	 * as OK.
	 */
	private int totaltime;
	/**
	 * Stays -1 until a transfer copies the client's limit into it.
	 */
	private int backupLimit = -1;
	/**
	 * Compressed size reported by the backup creator; calcTransferDate turns it into an estimated
	 * transfer time.
	 */
	private long compressedBackupSize;
	/**
	 * Created fresh in run() and shut down in its finally block; processSelection, rebuildIdx and
	 * updateLocalCopy all work on this instance.
	 */
	private IndexModel model;
	/**
	 * Set by processSelection from the file collector, or replaced by a near-empty instance in
	 * resumeBackupSet; logBackupSummary reads its counts and exclusion lists.
	 */
	private IndexModel.SelectionStats selStats;
	private UserSettings userSettings;
	private Date txStartTime;
	private Date startDate = new Date();
	/**
	 * Subtracted from the time since construction when logBackupSummary reports the total backup
	 * time.
	 */
	private long waitTime;
	/**
	 * Selects the path in run(): BACKUP, SCHEDULED_BACKUP and DAY_BACKUP start a backup, and any
	 * other value does nothing.
	 */
	private int command;
	/**
	 * 0 means success; other values come from the BackupConstants codes, from server or client
	 * replies, or from the negative codes assigned in this class.
	 */
	private int error;
	private int seclevel;
	private ResourceBundle logmessages;
	private BackupCallback backupCallback;
	private ClientCallback commsCallback;
	private Logger logger;
	private ProgressIndicator progressBar;
	private ProgressIndicator currentProgress;
	private FileCollector fileCollector;
	private Properties con;
	private boolean backupNow;
	private boolean dialuperror;
	private String cachepassword = "";
	/**
	 * Passed to the backup client in transfer().
	 */
	private boolean retrieveNewVersion = true;
	/**
	 * Set once a successful transfer reports the client's verRestart flag; it is never cleared
	 * afterwards.
	 */
	private boolean verRestart;
	/**
	 * Set only by init(); run() returns at once while it is false.
	 */
	private boolean initialized = false;
	private DateFormat longformat;
	/**
	 * Produces weekday, day, full month name, year and 12-hour time with AM/PM marker for the
	 * start and transfer log lines.
	 */
	private DateFormat friendlyLogformat = new SimpleDateFormat("EEE, d MMMMM yyyy h:mm:ss a");
	private static final boolean DEBUG = false;
	private SelectionFileSet selectionSet;
	private BackupStats backupStats;
	/**
	 * Created when the first segment leaves files skipped; checkForSegmented adds each segment's
	 * figures to it, and doBackupCommand swaps it in for the overall summary.
	 */
	private BackupStats segmentedStatsSummary;
	private BackupAnalysis backupAnalysis;
	/**
	 * Target directory of the backup set, chosen in checkWriteAccess and replaced for each later
	 * segment of a disk backup.
	 */
	private File backupDir;
	/**
	 * Last non-blank daily message from any server reply; run() logs it once after the command
	 * finishes.
	 */
	private String daylyMsg;
	/**
	 * Shared bag handed to the backup creator and cache updater; it holds "logger", "model" and
	 * "stats", and run() destroys any VSS components found in it.
	 */
	private BackupContext backupContext = new BackupContext();
	/**
	 * Set by processSelection; updateLocalCopy saves it to or restores it from mandrs.tmp and sets
	 * it back to null when done.
	 */
	private List mandatoryFiles;
	/**
	 * True only when both dr.backup and dr.disk.backup are set. The set is then written to a
	 * timestamped local directory instead of being transferred, and after a run with error 0 the
	 * flags are cleared and the account is disabled.
	 */
	private boolean backupToDisk;
	
	/**
	 * Package-private and only reads settings from the factory; backupStats is created here so
	 * getBackupStats never returns null, even before run.
	 */
	BackupProcessor() {
		logmessages = BackupUtils.getLogMessages();
		listenerList = Collections.synchronizedList(new ArrayList());
		lbpListenerList = Collections.synchronizedList(new ArrayList());

		userSettings = BackupCoreFactory.getUserSettings();
		backupToDisk = userSettings.getBoolean("dr.backup", false) && userSettings.getBoolean("dr.disk.backup", false);
		con = BackupCoreFactory.getAccountSettings();
		backupStats = new BackupStats();

	}

	/**
	 * The same context instance is passed to the backup creator and the cache updater, so objects
	 * placed in it here reach both.
	 */
	public BackupContext getBackupContext() {
		return backupContext;
	}
	
	public void setFileCollector(FileCollector fileCollector) {
		this.fileCollector = fileCollector;
	}

	void setSecurityLevel(int seclevel) {
		this.seclevel = seclevel;
	}

	void setCommand(int command) {
		this.command = command;
	}

	void setSelectionSet(SelectionFileSet selectionSet) {
		this.selectionSet = selectionSet;
	}

	public void setCommsCallback(ClientCallback commsCallback) {
		this.commsCallback = commsCallback;
	}
	
        /**
         * Registers with the factory-wide registry, not with lbpListenerList.
         */
        public void addLBPEventListener(LBPEventListener lis) {
        	BackupCoreFactory.addLBPEventListener(lis);
        }
        
        public void removeLBPEventListener(LBPEventListener lis) {
        	BackupCoreFactory.removeLBPEventListener(lis);
        }
        

	/**
	 * Replaces the account properties read in the constructor; the "lan" property decides whether
	 * OpenConnection and CloseConnection use the dial-up manager.
	 */
	void setAccount(Properties con) {
		this.con = con;
	}

	void setLongDateFormat(DateFormat longformat) {
		this.longformat = longformat;
	}

	public void setProgressBar(ProgressIndicator progressBar) {
		this.progressBar = progressBar;
	}
	public void setCurrentProgress(ProgressIndicator currentProgress) {
		this.currentProgress = currentProgress;
	}

	/**
	 * Also stores the logger in the context under "logger", so it must be set before the creator
	 * and updater are built from that context.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;	
		this.backupContext.setObject("logger", logger);
	}

	public Logger getLogger() {
		return logger;
	}
	public void setBackupCallback(BackupCallback backupCallback) {
		this.backupCallback = backupCallback;
	}

	public void setCachePassword(String cachepassword) {
		this.cachepassword = cachepassword;
	}

	public void setBackupNow(boolean backupNow) {
		this.backupNow = backupNow;
	}

	public void setRetrieveNewVersion(boolean retrieveNewVersion) {
		this.retrieveNewVersion = retrieveNewVersion;
	}


	/**
	 * Kept in both places: the factory delivers the events, and the local list lets run()
	 * unregister the listener when the thread ends.
	 */
	public void addBackupListener(BackupListener listener) {
		listenerList.add(listener);
		BackupCoreFactory.addBackupListener(listener);
	}

	public void removeBackupListener(BackupListener listener) {
		listenerList.remove(listener);
		BackupCoreFactory.removeBackupListener(listener);
	}

	/**
	 * Delegates to the factory, so every listener registered there, including those from other
	 * processors, receives the event.
	 */
	protected void fireProgressEvent(BackupEvent evt) {
		BackupCoreFactory.fireProgressEvent(evt);
	}

	// /////////////////
	// getters
	// ////////////////

	public boolean getVerRestart() {
		return verRestart;
	}

	/**
	 * Set in transfer() when opening the dial-up connection throws DialupException.
	 */
	public boolean hasDialupErrorOccured() {
		return dialuperror;
	}

	public int getBackupLimit() {
		return backupLimit;
	}

	public int getTotalTime() {
		return totaltime;
	}

	public Date getTransferStartDate() {
		return txStartTime;
	}

	public int getError() {
		return error;
	}

	public BackupStats getBackupStats() {
		return backupStats;
	}

	/**
	 * Throws NullPointerException naming the first missing collaborator among callback, comms
	 * callback, logger, account and selection set; a missing file collector or date format is
	 * filled from defaults instead.
	 */
	public void init() {
		if (backupCallback == null) {
			throw new NullPointerException("backup callback is null");
		}
		if (commsCallback == null) {
			throw new NullPointerException("comms callback is null");
		}
		if (logger == null) {
			throw new NullPointerException("logger is null");
		}
		if (con == null) {
			throw new NullPointerException("account is null");
		}
		if (selectionSet == null) {
			throw new NullPointerException("selection root is null");
		}
		if (fileCollector == null) {
			fileCollector = BackupCoreFactory.getFileCollectorInstance();
		}

		if (longformat == null) {
			longformat = BackupUtils.getLongDateFormat();
		}
		initialized = true;
	}


	/**
	 * Exits at once when init() has not run; otherwise the finally block always shuts down the
	 * model, destroys any VSS components, fires THREAD_EXIT and unregisters this processor's
	 * listeners.
	 */
	public void run() {
		if (!initialized) {
			System.out.println("Backup processor not initialized");
			return;
		}
		try {
			// An interrupt during this short pause ends the thread with INTERRUPTED before any
			// index model is opened, so the finally block below is not reached.
			sleep(50);
		} catch (InterruptedException e) {
			error = INTERRUPTED;
			fireProgressEvent(new BackupEvent(this, BackupEvent.THREAD_EXIT));
			return;
		}
		try {		    
		        // A new index model is started for each run and then fetched, so the finally block
		        // shuts down the instance this run used.
		        BackupCoreFactory.startNewIndexModel();
			model = BackupCoreFactory.getIndexModel();
			// Thread priority comes from backup.priority and defaults to NORM_PRIORITY.
			setPriority(userSettings.getInt("backup.priority", Thread.NORM_PRIORITY));
			
			// Manual backups pass false; scheduled and day backups pass true, which bars resuming
			// a failed set and adds the scheduled-transfer log line.
			switch (command) {
				case BACKUP:
					doBackupCommand(false);
					break;
				case SCHEDULED_BACKUP:
				case DAY_BACKUP:
					doBackupCommand(true);
					break;
				default:
					break;
			}
			// Logged once here, whichever of preBackupCheck, isSizeOk, notifyFailure or transfer
			// stored it last.
			if (daylyMsg != null) {
				logger.prlog(daylyMsg);
			}
			// check if we should turn this account off
			if (backupToDisk && (error == 0)) {
				// After a successful disk backup the three dr flags are cleared and saved first,
				// then a separately initialized client disables the account; a failure there is
				// only logged and error stays 0.
				userSettings.setBoolean("dr.disk.backup", false);
				userSettings.setBoolean("dr.backup", false);
				userSettings.setBoolean("dr.backup.rebuildidx", false);
				try {
					BackupCoreFactory.saveUserSettings();
				} catch (IOException e) {
					logger.logError("Failed to save user settings", e);
				}
				try {
					AbstractBackupClient client = BackupCoreFactory.getBackupClient();
					client.setLogger(logger);
					client.setRetrieveNewVersion(false);
					client.init();
					client.open();
					client.disableAccount();
					BackupCoreFactory.saveUserSettings();
				} catch (Exception e) {
					logger.logError("Failed to disable account", e);
				}
			} 
		} catch (java.lang.OutOfMemoryError e) {
			// Out-of-memory is caught before the general Throwable so it gets the OUT_OF_MEMORY
			// code; any dial-up connection is then dropped and failures of that drop are ignored.
			logger.prlogErr(logmessages.getString("B_P_Out_Memory_Error"));
			logger.logError(logmessages.getString("B_P_Out_Memory_Error"));
			error = AbstractBackupClient.OUT_OF_MEMORY;
			try {
				DialupManager.getInstance().disconnectNow();
			} catch (Throwable e1) {
			}
		} catch (Throwable e) {
			// Any other failure sets error to -50, drops the dial-up connection and logs the stack
			// trace.
			logger.prlogErr(logmessages.getString("B_P_Unable_to_recover_from_exception_in_backup_process")
							+ " " + e.getMessage());
			error = -50;
			try {
				DialupManager.getInstance().disconnectNow();
			} catch (Throwable e2) {
			}
			logger.logError(logmessages.getString("B_P_Unable_to_recover_from_exception_in_backup_process"),e);
		} finally {
			if (model != null) {
				try {
					model.shutdown();
				} catch (IndexingException e) {
					logger.logWarning("Unable to shut down index database: " + e.getMessage());
				}
			}
			BackupComponents vss;
			// VSS components are present only if a component stored them in the context under
			// VSS_COMPS.
			if ((vss = (BackupComponents)backupContext.getObject(BackupContext.VSS_COMPS)) != null) {
				vss.Destroy();
			}
			fireProgressEvent(new BackupEvent(this, BackupEvent.THREAD_EXIT));
			// Listeners are unregistered from the factory only after THREAD_EXIT is fired, so they
			// still receive that event; they remain in listenerList.
			for (Iterator iter = listenerList.iterator(); iter.hasNext();) {
				BackupListener listener = (BackupListener) iter.next();
				BackupCoreFactory.removeBackupListener(listener);
			}
		}
	}

	/**
	 * Resumes from the stats.obj snapshot that doBackupCommand saves after building a set that
	 * needs transfer. changeDetected is forced true and the selection size is taken from the saved
	 * compressed total. On a load failure the exception is stored in ret.problem, which makes
	 * doBackupCommand fall back to processSelection.
	 */
	private IndexModel.ProcessingStats resumeBackupSet() throws InterruptedException {
		logger.logInfo("Retrying failed backup set");
		IndexModel.ProcessingStats ret = new IndexModel.ProcessingStats();
		ret.backupAnalysis = this.backupAnalysis;
                // assume there are changes
                ret.changeDetected = true;
                selStats = new IndexModel.SelectionStats();
                try {
                        this.backupStats = (BackupStats) BackupUtils.loadObject(new File(Files.getStateDir(), "stats.obj"));
                        backupStats.backupStart = System.currentTimeMillis();
                        selStats.backupSize = this.backupStats.totalBackupSize;
                } catch (Exception e2) {
                        String msg = "Could not resume backup";
                        logger.logError(msg, e2);
                        logger.prlogErr(msg);
                        ret.problem = e2;
                        backupAnalysis.addException("error.could.not.resume.backup");
                }
		// Called for its side effect only: an over-limit selection sets error to -25, which later
		// stops the transfer in doBackupCommand.
		isSizeOk();
		return ret;
	}
	
	/**
	 * Compares the selection in bytes with backup.account.limit in megabytes (default 0). Example:
	 * limit 100 and hard limit 120 give 104,857,600 and 125,829,120 bytes; a 110 MB selection
	 * returns true, a 130 MB one sends an NS check with the size, keeps its daily message, sets
	 * error to -25 and returns false.
	 */
	private boolean isSizeOk() throws InterruptedException {
		int acctLimit = userSettings.getInt("backup.account.limit", 0);
		// The limit is widened to long before multiplying so large limits do not overflow int;
		// with the default 0, any non-empty selection goes on to the hard-limit test.
		if (backupStats.totalSelection > ((long)acctLimit * 1048576)) {
			String hardLimit;
			if ((hardLimit = userSettings.getString("backup.account.hard.limit", null)) != null) {
				// The hard limit is parsed as a float, so fractional megabyte values are accepted;
				// a non-numeric value throws NumberFormatException.
				float limit = Float.parseFloat(hardLimit);
				if (backupStats.totalSelection <= (limit * 1048576)) {
					return true;
				}
			}
			SimpleLbpCommand lbp = new SimpleLbpCommand(ClientThread.NS_CHECK_COMMAND, null);
			LbpRequest request = new NSCheckRequest(backupStats.totalSelection);
			lbp.setRequest(request);
			lbp.setLogger(logger);
			lbp.doCommand();
	        retrieveDailyMessage(request.getUserInfoProperties());
			// The NS check reply is not inspected; the call only reports the size and picks up a
			// daily message, and the result is -25 either way.
			error = -25;
			return false;
		}
		return true;
	}
	
	/**
	 * Applies server profile keys. FILTERS.INC.name edits named inclusion filters, FILTERS.EXC and
	 * FILTERS.FILEDATE go into the lockdown settings, and SCHEDULER.ACTIVE and SCHEDULER.TIME go
	 * into user settings. Keys that match none of these are ignored. Each changed category is
	 * persisted once after the loop, not per key.
	 */
	private void applyNSProfile(Properties profileSettings) {
		FilterManagerLocal filterManager = fileCollector.getFilterManager();
		Enumeration enume = profileSettings.keys();
		String key;
		Properties lockDownSettings;
		try {
			// A missing or unreadable lockdown file starts from empty properties, so saving later
			// writes only the keys set here.
			lockDownSettings = BackupUtils.loadProperties(Files.getFile(Files.LOCKDOWN_FILE));
		} catch (IOException e) {
			lockDownSettings = new Properties();
		}
		boolean isIncFilterChanged = false;
		boolean isSchedulerChanged = false;
		boolean isExcFilterChanged = false;
		while (enume.hasMoreElements()) {
			key = (String) enume.nextElement();
			if (key.startsWith(FILTERS_PREFIX)) {
				
				if (key.startsWith(FILTERS_INC_PREFIX)) {
					isIncFilterChanged = true;
					String filterName = key.substring(FILTERS_INC_PREFIX.length() + 1);
					String filterSpec = (String)profileSettings.get(key);
					logger.logDebug("Applying profiled filter " + filterName + "=" + filterSpec);
					// A blank spec removes the named filter; a non-blank spec replaces the
					// filter's definition only if Filter.isValidFilterSpec accepts it, otherwise
					// it is logged and skipped.
					if (filterSpec.trim().length() != 0  && !Filter.isValidFilterSpec(filterSpec)) {
						logger.logWarning("Invalid dynamic profile filter " + filterName + " spec: " + filterSpec);
					} else {
						if (filterSpec.trim().length() == 0) {
							filterManager.removeFilter(filterManager.getFilter(filterName));
						} else {
							filterManager.getFilter(filterName).setDefinition((String)profileSettings.get(key));
						}
					}
				} else if (key.startsWith(FILTERS_EXC_PREFIX)) {
					isExcFilterChanged = true;
					String filterSpec = (String)profileSettings.get(key);
					logger.logDebug("Applying profiled exclusion filter " + filterSpec);
					// The exclusion spec is validated the same way, and a blank spec is stored as
					// the "filetypes" entry unchanged.
					if (filterSpec.trim().length() != 0 && !Filter.isValidFilterSpec(filterSpec)) {
						logger.logWarning("Invalid dynamic profile exclusion filter spec: " + filterSpec);
					} else {
						lockDownSettings.put("filetypes", filterSpec);
					}
				} else if (key.startsWith(FILTERS_FILEDATE_PREFIX)) {
					// The file-date value is stored as "excludedate" without validation.
					isExcFilterChanged = true;
					lockDownSettings.put("excludedate", 
							(String)profileSettings.get(key));
				} else if (key.startsWith(FILTERS_SELECTION_PREFIX)) {
					
				}
				
			} else if (key.startsWith(SCHEDULER_PREFIX)) {
				// Any SCHEDULER key marks settings for saving, but only ACTIVE and TIME change
				// values; ACTIVE is true only for a case-insensitive "true".
				isSchedulerChanged = true;
				if (key.equals("SCHEDULER.ACTIVE")) {
					if (((String)profileSettings.get(key)).toLowerCase().equals("true")) {
						userSettings.setBoolean("scheduler.active", true);
					} else {
						userSettings.setBoolean("scheduler.active", false);
					}
				} else if (key.equals("SCHEDULER.TIME")) {
					userSettings.setString("scheduler.time", (String)profileSettings.get(key));
				}
			}
		}
		if (isSchedulerChanged) {
			saveUserSettings();
		}
		// The lockdown file is saved before the exclusion filter is reloaded, so the reload sees
		// the new values.
		if (isExcFilterChanged) {
			try {
				BackupUtils.saveLockdownSettings(lockDownSettings);
				filterManager.reloadExclusionsFilter();
			} catch (IOException e1) {
				String msg = "Failed to save profile update settings";
				logger.logError(msg, e1);
				logger.prlog(msg);
			}			
		}
		if (isIncFilterChanged) {
			try {
				filterManager.save();
			} catch (IOException e) {
				String msg = "Failed to save profile settings";
				logger.logError(msg, e);
				logger.prlog(msg);
			}
		}
	}
	
	/**
	 * Failure is logged as fatal and sets error to GENERAL_ERROR instead of throwing, so callers
	 * carry on and the error decides the outcome later.
	 */
	private void saveUserSettings() {
		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			String msg = "Failed to save settings";
			logger.logFatal(msg, e);
			logger.prlog(msg);
			error = AbstractBackupClient.GENERAL_ERROR;
		}		
	}
	
	/**
	 * Checks in with the server (size -1) and retries failed calls. Success stores Limit and
	 * HardLimit (null when absent), a non-blank slave name server, applies the profile, resets
	 * error to 0 and returns true. Retries stop on interrupt, an error of -6 or lower, or after
	 * backup.max_retry attempts (default 3).
	 */
	private boolean preBackupCheck() throws InterruptedException {
		NSCheckRequest request = new NSCheckRequest(-1);
		SimpleLbpCommand lbp = new SimpleLbpCommand(ClientThread.NS_CHECK_COMMAND, null);
		lbp.setRequest(request);
		lbp.setLogger(logger);
		int attempt = 1;
        // Retry delay in milliseconds, default 60000; the resuming message shows it in seconds,
        // e.g. 60.
        int msecs = userSettings.getInt("connection.retries.delay",
                                        60000, 3000,  600000);
        MessageFormat msgFormat = new MessageFormat("");
		msgFormat.applyPattern(logmessages.getString("B_P_RESUMING_TEMPLATE"));
        int secs = msecs / 1000;
        Object[] args = {new Integer(secs)};
		String msg = msgFormat.format(args);
		
		while (true) {
			lbp.doCommand();
			Properties props = request.getUserInfoProperties();
	        retrieveDailyMessage(props);
	        
			if (lbp.getError() == 0) {
				// might have changed limit
		        String limit = props.getProperty("Limit");
		        String hardLimit = props.getProperty("HardLimit");
		        userSettings.setString("backup.account.limit", limit);
		        userSettings.setString("backup.account.hard.limit", hardLimit);
		        String slaveNs = props.getProperty("SlaveNameServerIP", null);
		        if (slaveNs != null && slaveNs.trim().length() > 0) {
		        	userSettings.setString("connection.slave_ns", slaveNs);
		        }
		        applyNSProfile(props);
		        error = 0;
		        return true;
			} else {
				error = lbp.getError();
			}
			// With max_retry 3 and a repeated error of -2, the command runs three times with two
			// sleeps between them before returning false.
			if (isInterrupted() || error <= -6 || attempt >= userSettings.getInt("backup.max_retry", 3)) { 
				return false;
			}
			logger.prlog(msg);
			// An interrupt during this sleep propagates as InterruptedException to
			// doBackupCommand, which treats it as a user interrupt.
			Thread.sleep(msecs);
			attempt++;
		}
	}
	
	/**
	 * Reports the failed backup with its analysis to the server, except after WRONG_PASSWORD. The
	 * logger level is raised to INFO for the duration and restored in finally. Retries follow the
	 * same rules as preBackupCheck, but an interrupt during the wait simply returns.
	 */
	private void notifyFailure() throws InterruptedException {
		if (error == AbstractBackupClient.WRONG_PASSWORD) {
			return;
		}
        Level saveLevel = logger.getLogLevel();
        try {
        	logger.setLogLevel(Level.INFO);
        	FailedBackupRequest request = new FailedBackupRequest(backupAnalysis);
        	SimpleLbpCommand lbp = new SimpleLbpCommand(ClientThread.NOTIFY_FAILED_BACKUP, null);
    		lbp.setRequest(request);
    		lbp.setLogger(logger);
    		int attempt = 1;
            int msecs = userSettings.getInt("connection.retries.delay",
                                            60000, 3000,  600000);
    		MessageFormat msgFormat = new MessageFormat("");
    		msgFormat.applyPattern(logmessages.getString("B_P_RESUMING_TEMPLATE"));
            int secs = msecs / 1000;
            Object[] args = {new Integer(secs)};
    		String msg = msgFormat.format(args);
    		while (true) {
    			lbp.doCommand();
                retrieveDailyMessage(request.getUserInfoProperties());
    			if (lbp.getError() == 0) {
    				return;
    			} else {
    				// A failed notification overwrites error with the notification's own code.
    				error = lbp.getError();
    			}
    			if (isInterrupted() || error <= -6 || attempt >= userSettings.getInt("backup.max_retry", 3)) { 
    				return;
    			}
                try {
                	logger.prlog(msg);
                    Thread.sleep(msecs);
                    attempt++;
                } catch (InterruptedException e) {
                	return;
                }
            }
        } finally {
        	logger.setLogLevel(saveLevel);
        }
	}

	/**
	 * Picks the backup directory and creates it and the cache directory, then tests write access
	 * to the backup, cache and install directories in that order. The first failure is logged and
	 * returns false, and doBackupCommand turns that into IO_ERROR.
	 */
	private boolean checkWriteAccess() {
		
		if (!backupToDisk) {
			backupDir = Files.getFile(Files.BACKUP_DIR);
		} else {
			// In disk mode each run gets a new subfolder of dr.disk.backup.path named with 14
			// digits of UTC time, year through seconds.
			String dr = userSettings.getString("dr.disk.backup.path");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date time = now.getTime();
			sdf.setCalendar(now);
			String sTime = sdf.format(time); 
			backupDir = new File(dr, sTime);
		}
		// The result of mkdirs is not checked here; the write-access tests below catch a directory
		// that could not be created.
		backupDir.mkdirs();
		File cacheDir = Files.getFile(Files.CACHE_DIR);
		cacheDir.mkdirs();
		File simpleBackupDir = Files.getInstallDir();
		
		if (!IoUtils.checkWriteAccessForDir(backupDir)) {
			logger.prlog("Write access required to " + backupDir);
			logger.logError("Write access required to " + backupDir);
			return false;
		}
		if (!IoUtils.checkWriteAccessForDir(cacheDir)) {
			logger.prlog("Write access required to " + cacheDir);
			logger.logError("Write access required to " + cacheDir);
			return false;
		}
		if (!IoUtils.checkWriteAccessForDir(simpleBackupDir)) {
			logger.prlog("Write access required to " + simpleBackupDir);
			logger.logError("Write access required to " + simpleBackupDir);
			return false;
		}
		return true;
	}
	
	/**
	 * Fetches archive dates and, if any exist, uses the first entry of the first row to request
	 * that archive's directory. When the reply is a String, the index is rebuilt from it. Returns
	 * true whenever the dates call succeeded, including no archives or a failed directory call,
	 * and false with error set otherwise.
	 */
	private boolean rebuildIdx() {
		SimpleLbpCommand lbp = new SimpleLbpCommand(ClientThread.RESTORE_DATE_COMMAND, null);
		lbp.setRequest(new ArchiveDatesRequest(null));
		lbp.setLogger(logger);
		lbp.setProgress(currentProgress);
		lbp.doTask();
		if (lbp.getError() == 0 && ((long[][])lbp.getResponse())[0].length > 0) {
			long[][] dates = (long[][])lbp.getResponse();
			Date latestArchive = new Date(dates[0][0]);
			SimpleLbpCommand lbp2 = new SimpleLbpCommand(ClientThread.GET_ARC_DIR_COMMAND, null);
			lbp2.setRequest(new ArchiveDirRequest(latestArchive, null));
			lbp2.setLogger(logger);
			lbp2.setProgress(currentProgress);
			lbp2.doTask();
			if (lbp2.getError() == 0) {
				Object response = lbp2.getResponse();
				if (response instanceof String) {
					String shortName = (String)response;
					model.rebuildIndex(shortName);
				}
			}
			return true;
		} else if (lbp.getError() == 0){
			return true;
		} else {
			error = lbp.getError();
			return false;
		}
	}
	
	/**
	 * Drives one backup, or a sequence of segments when segmented looping is on. Setup failures,
	 * the pre-backup check, disk space and set creation can all end it early with a failure
	 * notice. Otherwise the set is transferred or written to disk, resume markers are cleared on
	 * success, and statistics and summary are logged.
	 */
	private void doBackupCommand(boolean takingInitialArchive) {
		backupAnalysis = new BackupAnalysis();
		logBackupStarted(takingInitialArchive);
		
		// On Windows the backup privilege is requested; failure only logs a warning and the backup
		// goes on.
		if (BackupUtils.win32) {
			try {
				BackupApi.setPrivilege("SeBackupPrivilege", true);
			} catch (Exception e) {
				logger.logWarning("Failed to assert backup privileges");
			}
		}
		if (!checkWriteAccess()) {
			error = IO_ERROR;
			return;
		}
		// The index rebuild runs only for disk backups flagged dr.backup.rebuildidx; a failed
		// rebuild returns with the error rebuildIdx stored.
		if (backupToDisk && userSettings.getBoolean("dr.backup.rebuildidx", false) && !rebuildIdx()) {
			return;
		}
		while (true) {
            boolean skipBackupCreation = false;
            IndexModel.ProcessingStats processingStats = null;
            try {                   
            	// Read with the same default as the check below, so the log names what happens.
            	if (!userSettings.getBoolean("backup.disable.prebackup.check", true)) {
                	// When the setting is false, the check below still runs if profiling is used,
                	// and the override message says so; without profiling it is skipped and the
                	// disabled message is logged.
                	if (userSettings.isProfilingUsed()) {
                		logger.logInfo(logmessages.getString("B_P_Prebackup_check_override"));
                		logger.prlog(logmessages.getString("B_P_Prebackup_check_override"));
                	} else {
                		logger.logInfo(logmessages.getString("B_P_Prebackup_check_disabled"));
                		logger.prlog(logmessages.getString("B_P_Prebackup_check_disabled"));
                	}
            	}
            	// The check runs when backup.disable.prebackup.check is true, its default, or
            	// profiling is used; a failed check keeps the error preBackupCheck stored.
            	if ((userSettings.getBoolean("backup.disable.prebackup.check", true)
            			|| userSettings.isProfilingUsed()) && !preBackupCheck()) {
					logger.prlogErr(logmessages.getString("B_P_Prebackup_check_failed"));
					skipBackupCreation = true;
				}
                // Disk space is checked even after a failed pre-check, and a shortage overwrites
                // error with IO_ERROR.
                if (!this.ensureSufficientDiskSpace(backupAnalysis)) {
                	error = IO_ERROR;
        			skipBackupCreation = true;
                }
                if (!skipBackupCreation) {
		            // Resuming needs the retry flag, a recorded creation timestamp and a manual
		            // backup, the same test logBackupStarted uses to choose its message.
		            if (userSettings.getBoolean("backup.retry.failed", false) 
		                            && userSettings.getString("backup.last.created", null) != null
                    && !takingInitialArchive) {
		                processingStats = resumeBackupSet();
		            }
		            // Resume markers are cleared and saved before a fresh set is built, so no
		            // later run resumes unless the new set is recorded below.
		            if (processingStats == null || processingStats.problem != null) {
		                // no outstanding problematic flags, continue normally as usual
		                userSettings.setString("backup.last.created", null);
		                userSettings.remove("backup.retry.failed");
		                saveUserSettings();
		                processingStats = processSelection();
		                // Any error left by processSelection, such as -25 from isSizeOk, skips the
		                // transfer even without a stored problem.
		                if (processingStats.problem != null || error != 0) {
		                    skipBackupCreation = true;
		                } else if (processingStats.isTransferNeeded()) {
		                    // need to save backup created timestamp
		                    userSettings.setString("backup.last.created",
		                            Long.toString(new Date().getTime()));
		                    try {
		                        BackupCoreFactory.saveUserSettings();
		                        BackupUtils.saveObject(backupStats, new File(Files.getStateDir(), "stats.obj"));    
		                    } catch (IOException io) {
		                    	String msg = "Failed to save backup state";
		                    	logger.logFatal(msg, io);
		                        logger.prlog(msg);
		                        error = AbstractBackupClient.GENERAL_ERROR;
		                        skipBackupCreation = true;
		                    }
		                }
		            }                    
                }
                // The early-exit path translates the error, logs limit messages and notifies the
                // server, but writes no summary.
                if (skipBackupCreation) {
                	backupAnalysis.translateError(error);
                	logLimitWarningsOrErrors();
                	notifyFailure();
                	return;
                }
            } catch (InterruptedException sx) {
                logger.prlogErr(logmessages.getString("Interrupted_by_user"));
                logger.logError(logmessages.getString("Interrupted_by_user"));
                error = INTERRUPTED;
            	return;
			}
            System.gc();
            this.yield();

            // backup.always.connect forces a transfer even when the set reports nothing to send.
            boolean alwaysTransmit = userSettings.getBoolean("backup.always.connect", false);
            if ((!processingStats.isTransferNeeded() && !alwaysTransmit) 
                            || error != 0 || processingStats.problem != null) {
                checkAndLogProcessingStatus(processingStats);
            } else {      
                if (takingInitialArchive) {                    
                    // doScheduledWait as shown returns true, so this does not return early.
                    if (!doScheduledWait()) {
                        return;
                    }
                }
                if (isInterrupted()) {
                    error = INTERRUPTED;
                    logger.prlogErr(logmessages.getString("Interrupted_by_user"));
                    logger.logError(logmessages.getString("Interrupted_by_user"));
                    return;
                }
                if (takingInitialArchive) {
                    logger.logInfo(friendlyLogformat.format(new Date()) +
                            logmessages.getString("B_P_Scheduled_transfer_started"));
                }
                if (backupToDisk) {
                	// Disk mode writes the cache directly with server command 0; a failure becomes
                	// CACHE_ERROR.
                	if (!updateLocalCopy(0)) {
                		error = CACHE_ERROR;
                	}                	
                } else {
                	doTransfer();
                }
                // A successful transfer clears the resume markers so the next run builds a fresh
                // set.
                if (error == 0) {
                    userSettings.setString("backup.last.created", null);
                    userSettings.remove("backup.retry.failed");
                    saveUserSettings();
                }

            }
            // Transfer errors also reach the server; an interrupt while notifying is only logged,
            // and statistics are still updated.
            if (error != 0 || processingStats.problem != null) {
                // notify server of failed backup
                try {
                	backupAnalysis.translateError(error);
                	notifyFailure();
        		} catch (InterruptedException e) {
        			logger.prlogErr(logmessages.getString("Interrupted_by_user"));
        			logger.logError(logmessages.getString("Interrupted_by_user"));
        		}
            }
            updateStatisticsTimes(processingStats);
            logLimitWarningsOrErrors();
            if (error == 0) {
            	// segmentedBackup is passed as the synced flag, so segments get a per-segment
            	// summary and a normal backup the full one.
            	logBackupSummary(backupStats.segmentedBackup);
            } 
            // Looping needs both segmented settings and a run that actually produced segments.
            // When no files remain skipped, the accumulated summary replaces backupStats for the
            // final overall report. Otherwise disk mode moves to a new timestamped directory and
            // the loop builds the next segment.
            if (userSettings.getBoolean("backup.segmented.loop", false)
                            && userSettings.getBoolean("backup.segmented_backup", false)
                            && backupStats.segmentedBackup) {
                // no skipped files left - log the overall summary
                if (backupStats.skippedDueToSegmented == 0) {
                    backupStats = segmentedStatsSummary;
                    logBackupSummary(false);
                    return;
                } else {
                    logger.logInfo(logmessages.getString("B_P_Next_part_of_segmented_backup"));
                    logger.prlog(logmessages.getString("B_P_Next_part_of_segmented_backup"));
                    if (backupToDisk) {
                    	String dr = userSettings.getString("dr.disk.backup.path");
            			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            			Date time = now.getTime();
            			sdf.setCalendar(now);
            			String sTime = sdf.format(time); 
            			backupDir = new File(dr, sTime);
            			backupDir.mkdirs();
                    }
                }
            } else {
            	return;
            }
        }
	}

	/**
	 * With no problem, no change and no error, the last-backup index file is touched to record the
	 * check time. Otherwise, unless interrupted, an error is logged, and error becomes 1 if it was
	 * still 0 so the run does not look successful.
	 */
	private void checkAndLogProcessingStatus(IndexModel.ProcessingStats processingStats) {
		if (processingStats.problem == null && !processingStats.isChanged() && error == 0) {
		    // no changes, do not do the backup step
		    logger.logInfo(logmessages.getString("B_P_No_files_changed_or_added"));
		    Files.getFile(Files.LAST_BACKUP_IDX).setLastModified(System.currentTimeMillis());
		    progressBar.setString("");
		} else if (!isInterrupted()) {
			String msg = logmessages.getString("B_P_Error_creating_backup_file");
		    logger.prlogErr(msg);
		    logger.logError(msg);
		    if (error == 0) {
		    	error = 1;
		    }
		}
	}

	/**
	 * Runs transfer() and retries only negative codes above -6. With backup.max_retry 3, attempt
	 * may take 0 and 1, giving two retries and three transfers. Each wait fires WAIT_RETRY and
	 * sleeps one second at a time so an interrupt is seen quickly. The last result becomes error.
	 */
	private void doTransfer() {
		int res = transfer();
		int attempt = 0;
		MessageFormat msgFormat = new MessageFormat("");
		msgFormat.applyPattern(logmessages.getString("B_P_RESUMING_TEMPLATE"));
        int secs = userSettings.getInt("connection.retries.delay",
	                60000, 3000, 
	                600000) / 1000;
        Object[] args = { new Integer(secs) };
		String msg = msgFormat.format(args);
		while (!isInterrupted() && res < 0 && attempt < userSettings.getInt("backup.max_retry", 3) - 1 && res > -6) {
			fireProgressEvent(new BackupEvent(this, BackupEvent.WAIT_RETRY));
			attempt++;
			logger.prlog(msg);
			logger.logFine(msg);
			int txWaitCount = 0;
			try {
				while (!isInterrupted() && txWaitCount++ < secs) {
					sleep(1000);
				}
			} catch (InterruptedException e) {
				break;
			}
			if (!isInterrupted()) {
	            res = transfer();
			}
		}
		error = res;
		
	}
	
	private boolean doScheduledWait() {
        return true;
	}
	
	/**
	 * Chooses a random time before 06:00. Hours remaining are (24 − hour) + 6 after 18:00, else 6
	 * − hour clamped to 0: hour 20 gives 10, hour 3 gives 3, hour 10 gives 0. The estimated
	 * transfer minutes, compressed bytes / (1500 × 60), are subtracted. For 10 hours and 9,000,000
	 * bytes that is 600 − 100 = 500 minutes, and the result is a uniform random offset within
	 * them.
	 */
	private Date calcTransferDate() {
		Calendar cal = Calendar.getInstance();
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		int diff = 0;
		if (hr > 18) {
			diff = (24 - hr) + 6; 
		} else {
			diff = 6 - hr; 
		}
		if (diff < 0) {
			diff = 0;
		}
		
		int waitTimeMinutes = (int)(diff*60 - compressedBackupSize / (TX_AVERAGE * 60));
		if (waitTimeMinutes < 0) {
			waitTimeMinutes = 0;
		}
		double seconds = Math.random() * waitTimeMinutes * 60;
		return new Date((long)(cal.getTime().getTime() + seconds*1000));
	}
	
	/**
	 * Builds the file selection, adds mandatory files, logs the total and checks the account
	 * limit. It then runs the backup creator and copies its counts and sizes into backupStats.
	 * Collection or creation failures are returned as stats.problem rather than thrown; an
	 * over-limit selection returns with no problem but error -25.
	 */
	private IndexModel.ProcessingStats processSelection() throws InterruptedException {
		IndexModel.ProcessingStats stats = new IndexModel.ProcessingStats();
		
        stats.backupAnalysis = backupAnalysis;
        backupStats.backupAnalysis = backupAnalysis;
        backupStats.backupCreateStart = System.currentTimeMillis();
		fireProgressEvent(new BackupEvent(this, BackupEvent.BACKUP_START));
		
		model.setLogger(logger);
		model.setProgress(currentProgress);
		logger.prlog(logmessages.getString("B_P_Building_selection_list"));
		fileCollector.setLogger(logger);
		fileCollector.setBackupDir(backupDir);
		
		try {
	        selStats = fileCollector.getFileCollection(model);
		} catch (Exception e) {
			logger.logError(logmessages.getString("B_P_Could_Not_Create_Backup")
								+ " " + e.getMessage(), e);
		    logger.prlogErr(logmessages.getString("B_P_Could_Not_Create_Backup")
								+ " " + e.getMessage());
		    stats.problem = e;
		    backupAnalysis.addException("error.could.not.create.backup");
            return stats;
		}
		MessageFormat sizeMsg = null;
		mandatoryFiles = fileCollector.getMandatoryFileList();
		// Mandatory files from the collector are counted as files and their sizes added, so they
		// share the limit check with the selection.
		if (mandatoryFiles.size() > 0) {
			String mandatoryFile;
			for (int i = 0; i < mandatoryFiles.size(); i++) {
				mandatoryFile = (String)mandatoryFiles.get(i);
				selStats.fileCount++;
				selStats.backupSize+= fileCollector.getBackupSize(mandatoryFile);
			}
		}
		backupStats.totalSelection = selStats.backupSize;
		backupStats.totalFilesFolders = selStats.fileCount + selStats.dirCount;
		sizeMsg = new MessageFormat("");
		// The singular template is used when the selection total is exactly 1.
		if (selStats.total() == 1) {
			sizeMsg.applyPattern(logmessages.getString("B_P_TOTAL_SELECTION_TEMPLATE_SINGLE"));
		} else {
			sizeMsg.applyPattern(logmessages.getString("B_P_TOTAL_SELECTION_TEMPLATE"));
		}
		Object[] sizeargs = { BackupUtils.dispKb(selStats.backupSize),
				new Integer(selStats.total())};
		String szMsg = sizeMsg.format(sizeargs);
	    logger.prlog(szMsg);
	    logger.logFine(szMsg);
	    logger.flush();
	    progressBar.setMaximum(selStats.total());
	    if (!isSizeOk()) {
			return stats;
		}
	    System.gc();
	    Thread.sleep(50);

	    // The creator reads the model and this stats object from the context, so they must be
	    // stored before it is obtained.
	    backupContext.setObject("model", model);
	    backupContext.setObject("stats", stats);
	    
	    fireProgressEvent(new BackupEvent(this, BackupEvent.COMPRESSION_AND_PATCHING));
	    
		BackupCreator bc;
		// do backup
		try {
		        bc = BackupCoreFactory.getBackupCreatorInstance(backupContext);
			bc.setProgressBar(progressBar);
			bc.setPartProgress(currentProgress);
			bc.setCallback(this.backupCallback);
			// Segmenting follows backup.segmented_backup, with backup.segment_limit defaulting to
			// 10.
			bc.setSegmented(userSettings.getBoolean("backup.segmented_backup", false));
			bc.setSegmentSize(userSettings.getInt("backup.segment_limit", 10));
			bc.setMandatoryFiles(mandatoryFiles);
			bc.setBackupDir(backupDir);
			bc.setBackupToDisk(backupToDisk);
			// The creator's result replaces stats; the fields below copy its counts and sizes into
			// backupStats for the summary and the server request.
			stats = bc.doBackup();
			backupStats.backupCreateEnd = System.currentTimeMillis();
			compressedBackupSize = bc.getCompressedBackupSize();
			backupStats.newFiles = stats.addedDirsCount + stats.addedFilesCount;
			backupStats.removedFiles = stats.removedFilesCount + stats.removedDirsCount;
			backupStats.removedUncompressed = stats.removedUncompressedSize;
			backupStats.patchedFiles = stats.patchedFilesCount;
			backupStats.skippedFiles = stats.skippedFilesCount;
			backupStats.skippedDueToSegmented = stats.skippedDueToSegmented;
			backupStats.totalBackupSize = bc.getCompressedBackupSize();
			backupStats.patchedCompressed = stats.patchedCompressedSize;
			backupStats.patchedUncompressed = stats.patchedUncompressedSize;
			backupStats.patchedNewUncompressed = stats.patchedNewUncompressed;
			backupStats.newCompressed = stats.newCompressedSize;
			backupStats.newUncompressed = stats.newUncompressedSize;
			backupStats.indexFileSize = stats.indexFileSize;
			backupStats.patchedIndexFileSize = stats.patchedIndexFileSize;
			backupStats.backupAnalysis = stats.getBackupAnalysis();
			bc = null;
			// Runs after the copy so segment totals are added from this set's figures.
			checkForSegmented();
		} catch (BackupException e) {
			stats.problem = e;
            backupAnalysis.addException("error.could.not.create.backup");
            return stats;
		} catch (IOException e) {
			logger.logError(logmessages.getString("B_P_Could_Not_Create_Backup")
					+ " " + e.getMessage());
    		logger.prlogErr(logmessages.getString("B_P_Could_Not_Create_Backup")
    					+ " " + e.getMessage());
    		stats.problem = e;
    		backupAnalysis.addException("error.could.not.create.backup");
                return stats;
		}

		fireProgressEvent(new BackupEvent(this, BackupEvent.BACKUP_END));
	
	    fireProgressEvent(new BackupEvent(this, BackupEvent.USING_CURRENT_PROGRESS_STOP));
		return stats;
	}
	
	/**
	 * Checks the backup, cache, log and state directories in that order. The first one without
	 * room logs a message, adds its own analysis key and returns false without checking the rest.
	 */
	private boolean ensureSufficientDiskSpace(BackupAnalysis analysis) {
		if (!BackupCoreFactory.canStillWriteToDisk(backupDir)) {
			logger.logError(logmessages.getString("B_P_Insufficient_space_on_temp_dir"));
			logger.prlogErr(logmessages.getString("B_P_Insufficient_space_on_temp_dir"));
                    analysis.addException("error.insufficient.temp.space");
			return false;
		}
		if (!BackupCoreFactory.canStillWriteToDisk(Files.getFile(Files.CACHE_DIR))) {
			logger.logError(logmessages.getString("B_P_Insufficient_space_on_cache_dir"));
			logger.prlogErr(logmessages.getString("B_P_Insufficient_space_on_cache_dir"));
                	analysis.addException("error.insufficient.cache.space");
			return false;
		}
		if (!BackupCoreFactory.canStillWriteToDisk(Files.getFile(Files.LOG_DIR))) {
			logger.logError(logmessages.getString("B_P_Insufficient_space_on_log_dir"));
			logger.prlogErr(logmessages.getString("B_P_Insufficient_space_on_log_dir"));
                    analysis.addException("error.insufficient.logs.space");
			return false;
		}
                if (!BackupCoreFactory.canStillWriteToDisk(Files.getStateDir())) {
                        logger.logError(logmessages.getString("B_P_Insufficient_space_on_working_dir"));
                        logger.prlogErr(logmessages.getString("B_P_Insufficient_space_on_working_dir"));
                        analysis.addException("error.insufficient.local.space");
                        return false;
                }	
		return true;
	}
	
	/**
	 * Starts segment tracking when a set leaves files skipped: it increments segmentNumber,
	 * creates the summary and seeds totals from this set. Later segments only increment both
	 * numbers. A non-segmented set with no skips returns before the summary is touched, which may
	 * still be null. Example: 40 then 25 new files give 65.
	 */
	private void checkForSegmented() {
		if (!backupStats.segmentedBackup) {
			if (backupStats.skippedDueToSegmented > 0) {
				backupStats.segmentedBackup = true;
				backupStats.segmentNumber += 1;
				this.segmentedStatsSummary = new BackupStats();
				segmentedStatsSummary.segmentedBackup = true;
				segmentedStatsSummary.segmentNumber += 1;
				segmentedStatsSummary.totalBackupSize = 0;
				segmentedStatsSummary.totalFilesFolders = backupStats.totalFilesFolders;
				segmentedStatsSummary.totalSelection = backupStats.totalSelection;
				segmentedStatsSummary.backupAnalysis = backupStats.backupAnalysis;
			} else {
				return;
			}
		} else {
			backupStats.segmentNumber += 1;
			segmentedStatsSummary.segmentNumber += 1;
		}
		
		segmentedStatsSummary.newFiles += backupStats.newFiles;
		segmentedStatsSummary.removedFiles += backupStats.removedFiles;
		segmentedStatsSummary.removedUncompressed += backupStats.removedUncompressed;
		segmentedStatsSummary.patchedFiles += backupStats.patchedFiles;
		segmentedStatsSummary.totalBackupSize += backupStats.totalBackupSize;
		segmentedStatsSummary.patchedCompressed += backupStats.patchedCompressed;
		segmentedStatsSummary.patchedUncompressed += backupStats.patchedUncompressed;
		segmentedStatsSummary.patchedNewUncompressed += backupStats.patchedNewUncompressed;
		segmentedStatsSummary.newCompressed += backupStats.newCompressed;
		segmentedStatsSummary.newUncompressed += backupStats.newUncompressed;
		segmentedStatsSummary.indexFileSize += backupStats.indexFileSize;
		// Skipped files are replaced, not summed, so the summary shows the count from the latest
		// segment.
		segmentedStatsSummary.skippedFiles = backupStats.skippedFiles;
	}
	
	/**
	 * Create time is end minus start, and transfer time is end minus start plus the processing
	 * stats' txTime. For segmented runs both are added to the summary, so this must run once per
	 * segment.
	 */
	private void updateStatisticsTimes(IndexModel.ProcessingStats processingStats) {
		backupStats.backupCreateTotal = backupStats.backupCreateEnd - backupStats.backupCreateStart;
		backupStats.backupTransferTotal = backupStats.backupTransferEnd - backupStats.backupTransferStart;
		backupStats.backupTransferTotal += processingStats.txTime;
		if (backupStats.segmentedBackup) {
			segmentedStatsSummary.backupCreateTotal += backupStats.backupCreateTotal;
			segmentedStatsSummary.backupTransferTotal += backupStats.backupTransferTotal;
		}		
	}
	
	/**
	 * Limit messages use the soft limit in bytes and the overshoot. Error -25 always gives the
	 * over-limit error. Otherwise a selection over the soft limit but within the hard limit gives
	 * a warning: limit 100 MB, hard limit 120, selection 110 MB reports 10 MB over. Beyond the
	 * hard limit, or without one, gives an error plus log4j diagnostics.
	 */
	private void logLimitWarningsOrErrors() {
		long acctLimit = (long)userSettings.getInt("backup.account.limit", 0) * 1048576l;
		if (error == -25) {
			Object[] args = new Object[]{BackupUtils.dispKb(acctLimit),
							BackupUtils.dispKb(backupStats.totalSelection - acctLimit)};
			MessageFormat errMsg = new MessageFormat("");
	        errMsg.applyPattern(logmessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"));
	        String msg = errMsg.format(args);
		   	logger.prlogErr(msg);
		   	logger.logError(msg);
		} else if (backupStats.totalSelection > acctLimit) {
			String hardLimit = userSettings.getString("backup.account.hard.limit", null);
			if (hardLimit != null) {
				float limit = Float.parseFloat(hardLimit);
				if (backupStats.totalSelection <= (limit*1048576)) {
					MessageFormat warnMsg = new MessageFormat("");
					Object[] args = new Object[]{BackupUtils.dispKb(acctLimit),
									BackupUtils.dispKb(backupStats.totalSelection - acctLimit)};
	                warnMsg.applyPattern(logmessages.getString("A_B_C_Backup_hardlimit_warning_TEMPLATE"));
	                String msg = warnMsg.format(args);
	                logger.prlogWarn(msg);
	                logger.logWarning(msg);
				} else {
					Object[] args = new Object[]{BackupUtils.dispKb(acctLimit),
									BackupUtils.dispKb(backupStats.totalSelection - acctLimit)};
					MessageFormat errMsg = new MessageFormat("");
					errMsg.applyPattern(logmessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"));
					String msg = errMsg.format(args);
				   	logger.prlogErr(msg);
				   	logger.logError(msg);
                    log.error("Backup was not flagged as overlimit but totalSelection was greater than hardlimit");
                    log.error("Soft limit: " + acctLimit + "; hardlimit: " + limit + "; totalSelection" + backupStats.totalSelection);
				}
            } else {
                    Object[] args = new Object[]{BackupUtils.dispKb(acctLimit),
                                    BackupUtils.dispKb(backupStats.totalSelection - acctLimit)};
                    MessageFormat errMsg = new MessageFormat("");
                    errMsg.applyPattern(logmessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"));
                    String msg = errMsg.format(args);
                    logger.prlogErr(msg);
                    logger.logError(msg);
                    
                    log.error("totalSelection was greater than softlimit but hardlimit was null");
                    log.error("Soft limit: " + acctLimit + "; totalSelection" + backupStats.totalSelection);
			}
			
		}
	}
	
	/**
	 * Blocking call to tranfer data
	 * 
	 * @return error code, 0 if transfer was successful
	 */
	private int transfer() {
		// Opens the connection, builds and initializes a backup client and runs it on a
		// ClientThread while watching for interrupts. It then stores limits and flags from the
		// server reply, detaches the client and, on success, processes the error list and updates
		// the local cache. Returns the code that doTransfer stores in error.
		progressBar.setValue(0);
		txStartTime = new Date();
		try {
			OpenConnection();
		} catch (DialupException e) {
			// A dial-up failure sets dialuperror and returns that exception's error code.
			logger.prlogErr(logmessages.getString("B_P_Connection_error") + ":" + e.getMessage());
			dialuperror = true;
			logger.logError(e.getMessage());
			CloseConnection();
			return e.getErrorcode();
		} catch (InterruptedException e) {
			logger.logError(e.getMessage());
			CloseConnection();
			return INTERRUPTED;
		}
		txStartTime = new Date();
		// do an extra check - since some connections do not drop
		if (isInterrupted()) {
			CloseConnection();
			return INTERRUPTED;
		}
	
		AbstractBackupClient client = null;
		try {
                        client = BackupCoreFactory.getBackupClient();
		} catch (Exception e) {
			String msg = logmessages.getString("B_P_Could_Not_Initialize_Communications_Implementation");
			logger.prlogErr(msg);
			logger.prlogErr(logmessages.getString("B_P_Please_Contact_Your_Administrator"));
			logger.logError(msg + ": " + e.getMessage());
			CloseConnection();
			// A client that cannot be obtained yields -8.
			return -8;
		}
        
        LbpRequest request = new BackupRequest(null, backupStats);
        
		try {
			client.setCallback(commsCallback);
        	for (Iterator iter = this.lbpListenerList.iterator(); iter.hasNext();) {
        		LBPEventListener lis = (LBPEventListener) iter.next();
        		client.addLBPEventListener(lis);
        	}
			client.setConnectionProperties(con);
			client.setProgressIndicator(progressBar);
			client.setPartProgress(currentProgress);
			client.setLogger(logger);
			client.setRequest(request);
			client.setRetrieveNewVersion(retrieveNewVersion);
			client.init();
		} catch (Exception e) {
			// On an init failure the client's own error code is returned.
			int clientError = client.getError();
			logger.prlogErr(logmessages.getString("B_P_Invalid_connection_settings"));
			logger.logError(logmessages.getString("B_P_Invalid_connection_settings"),e);
			CloseConnection();
			return clientError;
		}

		// ////////////////////////
		// dump the data
		// //////////////////////
		txStartTime = new Date();
		this.backupStats.backupTransferStart = txStartTime.getTime();
		fireProgressEvent(new BackupEvent(this, BackupEvent.TRANSFER_START));
		logger.logFine(logmessages.getString("B_P_Starting_data_transfer")
				+ " "
				+ friendlyLogformat
						.format(txStartTime));

		// Polls every 300 ms while the client thread lives and the client has not timed out. On
		// interrupt the client thread is interrupted and given up to 5 s to finish. wdogerror
		// becomes INTERRUPTED only if that wait is itself interrupted; otherwise the client's
		// error is used.
		int wdogerror = 0;
		ClientThread cthread = new ClientThread(client, logger,
				ClientThread.BACKUP_COMMAND);
		cthread.start();
		while (cthread.isAlive() && client.getError() != AbstractBackupClient.TIMEOUT_ERROR) {
			if (isInterrupted()) {
				cthread.interrupt();
				try {
					cthread.join(5000);
				} catch (InterruptedException e) {
					wdogerror = INTERRUPTED;
				}
				break;
			} else {
				try {
					sleep(300);
				} catch (InterruptedException e) {
					try {
						cthread.interrupt();
						cthread.join(5000);
					} catch (InterruptedException v) {
						wdogerror = INTERRUPTED;
					}
					break;
				}
			}
		}
		// The server's limits are stored only when they differ from the current settings, and
		// saved once; a failed save only warns.
		Properties retval = request.getUserInfoProperties();
		if (retval != null) {
	        String limit = retval.getProperty("Limit");
	        String hardLimit = retval.getProperty("HardLimit");
	        boolean savePrefs = false;
	        if (limit != null) {
	        	if (!this.userSettings.getString("backup.account.limit", "").equals(limit)) {
			        userSettings.setString("backup.account.limit", limit);
			        savePrefs = true;
	        	}
	        }
	        if (hardLimit != null) {
	        	if (!this.userSettings.getString("backup.account.hard.limit", "").equals(hardLimit)) {
			        userSettings.setString("backup.account.hard.limit", hardLimit);
			        savePrefs = true;
	        	}
	        }
	        if (savePrefs) {
				try {
					BackupCoreFactory.saveUserSettings();
				} catch (IOException e5) {
					if (logger.isDebugEnabled()) {
						e5.printStackTrace();
					}
					logger.prlogWarn("Unable to save new account limit");
					logger.logWarning("Unable to save new account limit"); 
				}				
	        }
	        
	        // Mere presence of FullIndexFileSent makes logBackupSummary count the full index size
	        // as sent.
	        String fullIndexSent = retval.getProperty("FullIndexFileSent");
	        if (fullIndexSent != null) {
	        	this.backupStats.fullIndexWasSent = true;
	        }
	        
		}	
		// The client's callbacks, logger and progress bars are detached and its watchdog stopped
		// before TRANSFER_STOP, so late client activity cannot reach this processor's objects.
		retval = null;
		client.setRequest(null);
		client.setLogger(null);
		client.setCallback(null);
		client.setPartProgress(null);
		client.setProgressIndicator(null);
		client.setPasswordRequestor(null);
		client.stopWatchDog();		
		fireProgressEvent(new BackupEvent(this, BackupEvent.TRANSFER_STOP));
		
		if (wdogerror == 0) {
			wdogerror = client.getError();
		}
		backupLimit = client.getBackupLimit();
		CloseConnection();
		Date endDate = new Date();
		this.backupStats.backupTransferEnd = endDate.getTime();
        
		String dailyMsg = client.getDailyMsg();
		if (dailyMsg != null && !dailyMsg.equals(""))
		    this.daylyMsg = dailyMsg;
		
		if (client.isBackupTransferOk()) {
			// Elapsed seconds split into minutes and seconds: 125 s gives 2 min 5 s.
			int passed = (int) ((endDate.getTime() - txStartTime.getTime()) / 1000);

			totaltime += passed;
			int seconds = passed;
			int minutes = seconds / 60;
			seconds -= minutes * 60;

			logger.logFine(logmessages.getString("B_P_Data_transfer_completed")
							+ " "
							+ friendlyLogformat
									.format(endDate));
			MessageFormat compMsg = new MessageFormat("");
			compMsg
					.applyPattern(logmessages.getString("B_P_Data_Transfer_Completed_TEMPLATE"));
			Object[] compargs = { new Integer(minutes), new Integer(seconds) };
			String msg = compMsg.format(compargs);
			logger.prlog(msg);
			logger.logInfo(logmessages.getString("B_P_Backup_was_successful"));
			// PATCH_ERROR counts as recoverable: the server's error list is processed and the code
			// reset to 0 before the cache update.
			if (wdogerror == AbstractBackupClient.PATCH_ERROR) {
				// need to process the error list from server
				handleErrorList((HashFile)client.getResponse());
				wdogerror = 0;
				
			}
			// The cache update gets the server's command, so the server can request a cache
			// delete; a failed update becomes CACHE_ERROR.
			if (!updateLocalCopy(client.getServercommand())) {
				wdogerror = CACHE_ERROR;
			}
			if (client.verRestart) {
				verRestart = true;
			}
		} 
		
		for (Iterator iter = this.lbpListenerList.iterator(); iter.hasNext();) {
    		LBPEventListener lis = (LBPEventListener) iter.next();
    		client.removeLBPEventListener(lis);
    	}

		client = null;
		return wdogerror;
	}
	
	/**
	 * Walks the index model's error list in a single transaction and removes each listed file from
	 * the backup list with a warning. Hashes with no matching file are logged and skipped. It
	 * works on its own model reference from the factory; the iterator and then that model are
	 * closed in finally blocks, and any exception is logged rather than thrown.
	 */
	private void handleErrorList(HashFile file) {
		logger.prlog("Processing error list");
		logger.logFine("Processing error list");
		logger.flush();
		String msg = logmessages.getString("B_P_not_processed_on_server_full_backup");
		IndexModel model = null;
		String fileName = null;
		try {
			try {
				model = BackupCoreFactory.getIndexModel();
				model.openNewIndex();
				ErrorListIterator it = null;
				try {
					it = model.getErrorListIterator();
					model.beginTransaction();
					while (it.hasNext()) {
						it.next();
						try {
							fileName = model.getFileByNameHash(it.getHash());
							if (fileName == null) {
							    logger.logError(logmessages.getString("B_P_File_Hash_In_Error_List_Was_Not_Found_In_This_Backup")
							            + " " + it.getHash());
							    continue;
							}
						} catch (IndexingException e) {
						    logger.logError(logmessages.getString("B_P_File_Hash_In_Error_List_Was_Not_Found_In_This_Backup")
					                + " " + it.getHash());
						    continue;
						}
						logger.logWarning(fileName + " " + msg);
						model.deleteFromBackupList(it.getHash());
					}
					model.endTransaction();
				} finally {
					if (it != null) {
						it.close();
					}
				}
			} finally {
				if (model != null) {
					model.close();
				}
			}
			logger.logFine("Processed error list");
			logger.flush();
		} catch (Exception e) {
			logger.logError("Failed to process error list:" + e.getMessage());
		}
	}

	/**
	 * Updates the local cache after a backup. A DELETE_CACHE command deletes the cache first and
	 * continues even if that fails. The cache updater then runs with the mandatory files, the
	 * index state is advanced, and the new index file is renamed over OLD_INDEX. Any exception
	 * makes it return false; CACHE_UPDATE_STOP is fired either way.
	 */
	private boolean updateLocalCopy(int servercommand) {
		fireProgressEvent(new BackupEvent(this, BackupEvent.CACHE_UPDATE_START));
		boolean cacheDeleted = false;
		if (servercommand == AbstractBackupClient.DELETE_CACHE) {
			logger.prlog(logmessages.getString("B_P_Deleting_cache"));
			logger.logFine(logmessages.getString("B_P_Delete_cache_command_issued"));
			try {
				model.deleteCache(logger);
				cacheDeleted = true;
			} catch (IndexingException e5) {
				logger.prlogErr("Unable to delete cache: " + e5.getMessage());
				logger.logError("Unable to delete cache: " + e5.getMessage());
			} 
		}
		boolean fileOK = true;
		try {
			fireProgressEvent(new BackupEvent(this, BackupEvent.USING_CURRENT_PROGRESS_START));
		    logger.prlog(logmessages.getString("B_P_Updating_local_cache"));
		    
	        CacheUpdater dl = new CacheUpdater(backupContext, progressBar, currentProgress, backupCallback, null, null);
			
			File mandrs = new File(Files.getInstallDir(), "mandrs.tmp");
			// Without a list from processSelection, as after a resumed set, the list is read back
			// from mandrs.tmp. If that fails it is rebuilt from the mandatory.file settings. A
			// list that is present is written there for such later runs.
			if (this.mandatoryFiles == null) {
				try {
					FileInputStream in = new FileInputStream(mandrs);
					ObjectInputStream ois = new ObjectInputStream(in);

					mandatoryFiles = (List)ois.readObject();
					ois.close();
				} catch (Exception e) {
					mandatoryFiles = compileMandatoryFileList();
					e.printStackTrace();
				}
			} else {
				try {
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(mandrs));
					oos.writeObject(mandatoryFiles);
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			dl.setMandatoryFilesList(mandatoryFiles);
			dl.setBackupStatistics(backupStats);
			// Temporary files are kept for disk backups, since there they are the backup itself.
			dl.setDeleteTempFiles(!backupToDisk);
			dl.setBackupDir(this.backupDir);
			dl.updateCache();
			
			fireProgressEvent(new BackupEvent(this, BackupEvent.USING_CURRENT_PROGRESS_STOP));		
		
			model.setState4();
			Files.getFile(Files.OLD_INDEX).delete();
			File sf = new File(Files.getFileName(26) + ".z");
			// A failed rename only logs a warning and still counts as success.
			boolean succ = sf.renameTo(Files.getFile(Files.OLD_INDEX));
			if (!succ) {
				logger.logWarning(logmessages.getString("B_P_Failed_to_rename_index_file"));
			}
			logger.logFine(logmessages.getString("B_P_Backup_done"));
			mandatoryFiles.clear();
			mandatoryFiles = null;
		} catch (Exception e) {			
        	if (log.isDebugEnabled()) {
        		log.debug(e);
        	}
			fileOK = false;
			logger.logError(logmessages.getString("B_P_Unable_to_update_local_copy_aborted"), e);
		}
		fireProgressEvent(new BackupEvent(this, BackupEvent.CACHE_UPDATE_STOP));
		return fileOK;
	}

	/**
	 * The resume message uses the same conditions as the resume test in doBackupCommand, and
	 * manual backups are told apart by command. The time shown is startDate, the processor's
	 * construction time, not the time of this call.
	 */
	private void logBackupStarted(boolean takingInitialArchive) {
		Date start = new Date();
		this.backupStats.backupStart = start.getTime();
		String msg = logmessages.getString("B_P_backup_started");
		String mode;
        if (userSettings.getString("backup.last.created", null) != null
                        && userSettings.getBoolean("backup.retry.failed", false)
        		&& !takingInitialArchive) {
            mode = logmessages.getString("B_P_Previous_backup_resumed");
        } else if (command == BACKUP) {
            mode = logmessages.getString("B_P_Manual_backup_started");
        } else {
        	mode = logmessages.getString("B_P_Scheduled_backup_started");
        }
        String shadowCopy = BackupUtils.getBackupApiEnabledStr();
		logger.logInfo(friendlyLogformat.format(startDate) 
				+ " -" + RenteRexGlobals.APPVERSION
				+ "-" + RenteRexGlobals.BUILD + shadowCopy + " : " + mode );
					logger.logInfo("OS: " + System.getProperty("os.name") + "," + System.getProperty("os.version") + "," + System.getProperty("os.arch"));
					logger.logDebug("VM: " + System.getProperty("java.vendor") + "," + System.getProperty("java.version"));	
	}
	
	/**
	 * Logs selection, index, file, size and timing totals and saves the selection size as
	 * backup.size. With synced true it writes a per-segment header, leaves backupEnd unset and
	 * skips the disk-usage part. An overall segmented summary gets its own header with the segment
	 * count.
	 */
	private void logBackupSummary(boolean synced) {
		if (!synced) {
			backupStats.backupEnd = System.currentTimeMillis();
		}
		MessageFormat fileMsg = new MessageFormat("");
		Object[] fileargs = null;
		String szMsg = null;
		if (synced) {
			fileMsg.applyPattern(logmessages.getString("B_P_Segment_summary_header"));
			fileargs = new Object[] { new Integer(backupStats.segmentNumber) };
			szMsg = fileMsg.format(fileargs);
			logger.log(Level.ALWAYS, szMsg);
			logger.prlog(szMsg);
		} else  if (backupStats.segmentedBackup) {
			logger.log(Level.ALWAYS, logmessages.getString("B_P_Segment_overall_summary_header"));
			logger.prlog(logmessages.getString("B_P_Segment_overall_summary_header"));
			
			fileMsg.applyPattern(logmessages.getString("B_P_Segmented_total"));
			fileargs = new Object[] { new Integer(backupStats.segmentNumber) };
			szMsg = fileMsg.format(fileargs);
			logger.log(Level.ALWAYS, szMsg);
			logger.prlog(szMsg);
		} else {
			logger.log(Level.ALWAYS, logmessages.getString("B_P_Backup_summary_header"));
			logger.prlog(logmessages.getString("B_P_Backup_summary_header"));
		}
		if (selStats.fileCount == 1) {
			fileMsg.applyPattern(logmessages.getString("B_P_TOTAL_SELECTION_TEMPLATE_SINGLE"));
		} else {
			fileMsg.applyPattern(logmessages.getString("B_P_TOTAL_SELECTION_TEMPLATE"));
		}
		fileargs = new Object[] { BackupUtils.dispKbAsMinimum(backupStats.totalSelection),
				new Integer(backupStats.totalFilesFolders) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		fileMsg.applyPattern(logmessages.getString("B_P_Index_file_TEMPLATE"));
		fileargs = new Object[] { BackupUtils
				.dispKbAsMinimum(backupStats.indexFileSize) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		if (backupStats.patchedIndexFileSize > 0) {
			fileMsg.applyPattern(logmessages.getString("B_P_Patched_index_file_TEMPLATE"));
			fileargs = new Object[] { BackupUtils
					.dispKbAsMinimum(backupStats.patchedIndexFileSize) };
			szMsg = fileMsg.format(fileargs);
			logger.prlog(szMsg);
			logger.log(Level.ALWAYS, szMsg);
		}
		fileMsg.applyPattern(logmessages.getString("B_P_New_files_TEMPLATE"));
		fileargs = new Object[] { new Long(backupStats.newFiles),
				BackupUtils.dispKbAsMinimum(backupStats.newUncompressed),
				BackupUtils.dispKbAsMinimum(backupStats.newCompressed)};
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		fileMsg.applyPattern(logmessages.getString("B_P_Removed_files_TEMPLATE"));
		fileargs = new Object[] { new Long(backupStats.removedFiles),
				BackupUtils.dispKbAsMinimum(backupStats.removedUncompressed)};
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		fileMsg.applyPattern(logmessages.getString("B_P_Patched_files_TEMPLATE"));
		fileargs = new Object[] { new Long(backupStats.patchedFiles),
				BackupUtils.dispKbAsMinimum(backupStats.patchedUncompressed),
				BackupUtils.dispKbAsMinimum(backupStats.patchedCompressed),
				BackupUtils.dispKbAsMinimum(backupStats.patchedNewUncompressed)};
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		fileMsg.applyPattern(logmessages.getString("B_P_Skipped_files_TEMPLATE"));
		fileargs = new Object[] { new Integer(backupStats.skippedFiles) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		if (backupStats.skippedDueToSegmented > 0) {
			fileMsg.applyPattern(logmessages.getString("B_P_Skipped_files_segmented_TEMPLATE"));
			int segmentSize = userSettings.getInt("backup.segment_limit", 10);
			fileargs = new Object[] { new Integer(segmentSize), new Integer(backupStats.skippedDueToSegmented) };
			szMsg = fileMsg.format(fileargs);
			logger.prlog(szMsg);
			logger.log(Level.ALWAYS, szMsg);
		}
		fileMsg.applyPattern(logmessages
				.getString("B_P_Total_backup_size_TEMPLATE"));
		fileargs = new Object[] { BackupUtils.dispKbAsMinimum(backupStats.totalBackupSize) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		userSettings.setString("backup.size", String.valueOf(backupStats.totalSelection));
		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e5) {
		    logger.logError("Failed to save settings", e5);
		}
		
		fileMsg.applyPattern(logmessages.getString("B_P_Backup_prepared_in_TEMPLATE"));
		int ttime = (int)backupStats.backupCreateTotal/1000;
		fileargs = new Object[] { BackupUtils.dispTimeDecodedSTD(ttime) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);

		fileMsg.applyPattern(logmessages.getString("B_P_Data_transmitted_TEMPLATE"));
		ttime = (int)backupStats.backupTransferTotal/1000;
		
		// Bytes sent are the backup size plus the patched index size if non-zero, else the full
		// index size, and always the full index size when the server reported it sent. Example:
		// 2,000,000 + 50,000 bytes over 100 s gives 20,500 per second; with 0 s the speed stays 0.
		String speed = BackupUtils.dispKbAsMinimum(0L);
		long sendBytes = backupStats.patchedIndexFileSize > 0 ? backupStats.patchedIndexFileSize : backupStats.indexFileSize;
		if (backupStats.fullIndexWasSent) {
			sendBytes = backupStats.indexFileSize;
		}
		if (ttime > 0) {
			speed = BackupUtils.dispKbAsMinimum((int)((float)(backupStats.totalBackupSize + sendBytes)/(float)ttime));
		}
		fileargs = new Object[] { BackupUtils
				.dispKbAsMinimum(backupStats.totalBackupSize + sendBytes),
				BackupUtils.dispTimeExact(ttime), speed
				 };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		
		fileMsg.applyPattern(logmessages.getString("B_P_Total_backup_time_TEMPLATE"));
		// Total time runs from construction, minus waitTime.
		ttime = (int)((System.currentTimeMillis() - (waitTime + this.startDate.getTime())) / 1000);
		fileargs = new Object[] { BackupUtils.dispTimeExact(ttime) };
		szMsg = fileMsg.format(fileargs);
		logger.prlog(szMsg);
		logger.log(Level.ALWAYS, szMsg);
		// Disk usage is reported only on Windows or where the Linux natives are available, and
		// never in a per-segment summary.
		if ((!BackupUtils.win32 && !LinuxFileNatives.isAvailable()) || synced) {
			return;
		}
		try {
			String tempDir = Files.getFile(Files.CACHE_DIR).getAbsolutePath();
			boolean differentDrives = IoUtils.onDifferentDrives(tempDir, Files.getFile(Files.BACKUP_DIR).getAbsolutePath());
			long free;
			long total;
			if (BackupUtils.win32) {
				free = BackupApi.getFreeDiskSpace(tempDir);
				total = BackupApi.getTotalDiskSpace(tempDir);
			} else {
				StatFsStruct fs = LinuxFileNatives.statfs(tempDir);
				free = fs.getFreeDiskSpaceAvailable();
				total = fs.getTotalDiskSpace();
			}
			// if on different drives - we might have problems with disk space
			if (differentDrives) {
				logger.log(Level.WARN, logmessages.getString("B_P_Different_drives_warning"));
				logger.prlogWarn(logmessages.getString("B_P_Different_drives_warning"));
			}

			fileMsg.applyPattern(logmessages.getString("B_P_Disk_usage_TEMPLATE"));
			fileargs = new Object[] {
					getDrive(tempDir),
					String.valueOf(BackupUtils.asPercentage(total - free, total)), 
					BackupUtils.dispKb(total - free), BackupUtils.dispKb(total),
					BackupUtils.dispKb(free) };
			szMsg = fileMsg.format(fileargs);
			logger.prlog(szMsg);
			logger.log(Level.ALWAYS, szMsg);		
			fileMsg.applyPattern(logmessages
					.getString("B_P_Cache_dir_using_TEMPLATE"));
			int cache = BackupUtils.asPercentage(backupStats.cacheSize, total);
			Object[] errargs = null;
			Object[] errargs2 = null;
			String cval;
			String cval2;
			// Percentages below 1 are shown as "< 1" so small caches do not show as 0.
			if (cache < 1) {
				cval = "< 1";
				cval2 = "< 1";
			} else {
				cval = String.valueOf(cache);
				cval2 = String.valueOf(cache);
			}
			errargs = new Object[] {
					BackupUtils.dispKb(backupStats.cacheSize), cval };
			szMsg = fileMsg.format(errargs);
			logger.log(Level.ALWAYS, szMsg);

			errargs2 = new Object[] {
					BackupUtils.dispKb(backupStats.cacheSize), cval2 };
			szMsg = fileMsg.format(errargs2);
			logger.prlog(szMsg);
			fileMsg.applyPattern(logmessages
					.getString("B_P_Temp_dir_using_TEMPLATE"));
			int temp = BackupUtils.asPercentage(backupStats.tempSize, total);
			String tempval;
			String tempval2;
			if (temp < 1) {
				tempval = "< 1";
				tempval2 = "< 1";
			} else {
				tempval = String.valueOf(temp);
				tempval2 = String.valueOf(temp);
			}
			errargs = new Object[] {
					BackupUtils.dispKb(backupStats.tempSize),
					tempval};
			szMsg = fileMsg.format(errargs);
			logger.log(Level.ALWAYS, szMsg);
			errargs2 = new Object[] {
					BackupUtils.dispKb(backupStats.tempSize),
					tempval2};
			szMsg = fileMsg.format(errargs2);
			logger.prlog(szMsg);
			StringBuffer excludedText = new StringBuffer();
			// Excluded files and folders are each logged as one comma-separated line, and only
			// when the selection has such a list.
			if (selStats.relativeExcludedFiles != null) {
				for (int i = 0; i < selStats.relativeExcludedFiles.length; i++) {
					if (excludedText.length() > 0) {
						excludedText.append(", ");
					} 
					excludedText.append(selStats.relativeExcludedFiles[i]);
				}
				logger.log(Level.ALWAYS, "Excluded files: " + excludedText.toString());
			}
			excludedText.setLength(0);
			if (selStats.relativeExcludedDirs != null) {
				for (int i = 0; i < selStats.relativeExcludedDirs.length; i++) {
					if (excludedText.length() > 0) {
						excludedText.append(", ");
					}
					excludedText.append(selStats.relativeExcludedDirs[i]);
				}
				logger.log(Level.ALWAYS, "Excluded folders: " + excludedText.toString());
			}
		} catch(Exception e5) {
			e5.printStackTrace();
		}
	}
	
	/**
	 * Empty off Windows, so the disk-usage message has no drive label there.
	 */
	private String getDrive(String tempDir) {
		if (!BackupUtils.win32) {
			return "";
		}
		return logmessages.getString("B_P_Drive") + " "
				+ BackupUtils.getVolume(tempDir);
	}

	/**
	 * Null or blank messages are ignored, so an earlier message is kept; otherwise the trimmed
	 * text replaces it.
	 */
	private void retrieveDailyMessage(Properties props) {
	    if (props == null) {
	        return;
	    }
        String dailyMsg = props.getProperty("DailyMessage");
        if (dailyMsg == null || dailyMsg.trim().equals("")) {
            return;
        }
        this.daylyMsg = dailyMsg.trim();
	}
	
	/**
	 * Fires CLOSING_CONNECTION, then does nothing for LAN accounts. For dial-up it leaves a
	 * connection open when isConnectedAndNotGrabbed is false. Otherwise it calls disconnect and,
	 * if still connected and the callback agrees, disconnectNow.
	 */
	protected void CloseConnection() {
		fireProgressEvent(new BackupEvent(this, BackupEvent.CLOSING_CONNECTION));
		if (con.getProperty("lan", "").equals("on"))
			return;

		DialupManager dm = DialupManager.getInstance();
		if (dm.isConnected()) {
			// if we didn't start the conection we should not stop it either
			if (!dm.isConnectedAndNotGrabbed()) {
				logger.logInfo("Leaving shared dialup connection open");
				return;
			}
			dm.disconnect();
		    if (dm.isConnected() && backupCallback.shouldCloseConnection()) {
		        logger.logInfo(logmessages.getString("Hanging_up"));
		        logger.prlog(logmessages.getString("Hanging_up"));
		        dm.disconnectNow();
		    }
		}

	}
	
	/**
	 * Here a missing lan property counts as "on", so no dial-up is attempted; CloseConnection
	 * defaults it to empty and goes on to the dial-up manager.
	 */
	protected void OpenConnection() throws DialupException, InterruptedException {
		fireProgressEvent(new BackupEvent(this, BackupEvent.OPENING_CONNECTION));
			if (con.getProperty("lan", "on").equals("on"))
			return;
		logger.logFine(logmessages.getString("B_P_Opening_dialup_connection"));

		// This processor is passed as the listener, so connection progress arrives in
		// dialupStatusChange.
		DialupManager.getInstance().connect(this);
		
	}
	
	/**
	 * Each dial-up event message goes to both the progress log and the fine-level log.
	 */
	public void dialupStatusChange(DialupEvent evt) {		
		logger.prlog(evt.getEventMessage());
		logger.logFine(evt.getEventMessage());
	}
	
	/**
	 * Reads mandatory.file.1, mandatory.file.2 and so on until the first missing key, so a gap
	 * ends the list: with 1, 2 and 4 set, two entries are returned. Null settings give an empty
	 * list.
	 */
	protected List compileMandatoryFileList() {
		String filePath;
        List entries = new ArrayList();
		if (userSettings == null) {
			return entries;
		}
		int i = -1;
		do {
			i++;
			filePath = userSettings.getString("mandatory.file." + (i + 1));
			if (filePath == null) {
				break;
			}
			entries.add(filePath);
		} while (true);
		return entries;
	}
}

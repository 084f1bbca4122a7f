/*
 * Restores backed-up files in one of two modes. Pull mode takes a map of backup dates to selected
 * files, and push mode is driven by a date and folder filters sent to the server. doCommand logs
 * the start, asks for the Windows restore privilege, creates the temporary restore directory and
 * then runs doPullRestore or doPushRestore. Pull mode first serves files from the local cache and
 * from leftovers in the temporary directory, queues the rest in a HashFile and fetches them with
 * retries. It then decompresses or moves the received files to their destination and restores
 * directories last. The shared fields error, skipped, skipall and eoptions.overwrite, plus the
 * progress counters, carry state across these steps.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.os.mac.MacBackupOutputStream;
import com.jalvelio.backup5.os.mac.Util;
import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.backup5.os.win32.BackupOutputStream;
import com.jalvelio.backup5.os.win32.EncryptedFileOutputStream;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;
import com.renterex.shared.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ArchiveFilesRequest;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.PasswordRequestor;
import org.renterex.lbp.PushRestoreRequest;

public class RestoreCommand extends SimpleLbpCommand
{
	/**
	 * Maps each backup Date to a List of SearchData, plus a "directories" key holding
	 * IndexRowEntry objects; doPullRestore removes that key before the date loop, because
	 * restoreFromLocalfiles casts every key to Date.
	 */
	private Map 				restoreFiles;
	/**
	 * Read for the keys "date", "dirs", "incFiles" and "excFiles"; only the push constructor sets
	 * it, and doCommand treats a null value together with an empty restoreFiles as nothing to
	 * restore.
	 */
	private Hashtable 			pushOptions;
	private boolean 			pushRestore = false;
	
	/**
	 * When true, neither pull nor push runs the extractReceived pass after the transfer, and
	 * addFilesToHashFile checks the destination for existing files instead of the temporary
	 * directory.
	 */
	private boolean 			restoreDirect = false;
	private ExtractOptions 		eoptions;
	/**
	 * Single 8 KiB buffer reused by every copyStreams call, so copies in one command must not
	 * overlap.
	 */
	private byte[] 				buf = new byte[1024*8];
	private	RestoreFileCallback callback;
	/**
	 * Set by a SKIP_ALL answer; from then on checkOverwrite declines every existing file without
	 * asking the callback again.
	 */
	private boolean 			skipall = false;
	/**
	 * True when extractpath is empty, meaning files go back to their original locations;
	 * restoreDirectories also uses it to decide on renaming and metadata.
	 */
	private boolean				original = false;
	private static final boolean DEBUG = false;
	/**
	 * Milliseconds slept between transfer attempts; divided by 1000 for the wait message, so 60000
	 * is shown as 60 seconds.
	 */
	private int connectionDelay;
	/**
	 * Set whenever a file is skipped; while true, neither restore path logs success or sets error
	 * to 0.
	 */
	private boolean skipped = false;
	/**
	 * Temporary directory where retrieved entries are named by their hex name hash, with a ".ztmp"
	 * suffix when the entry is still compressed.
	 */
	private File				restoreTmp;
	/**
	 * Makes getRestoreOutputStream write backup API entries through the Win32 streams, and makes
	 * uncompressed files get copied rather than renamed.
	 */
	private boolean				useBackupApi = false;
	private FrameworkContext	context;
	
	/**
	 * Pull-mode constructor; restoreFiles must follow the layout described on that field.
	 */
	public RestoreCommand(
			ExtractOptions options, 
			Map restoreFiles,
			RestoreFileCallback callback,
			PasswordRequestor passCallback)
	{
		super(ClientThread.GET_ARC_FILES_COMMAND, passCallback);
		// init runs before the fields are assigned, so its settings and context are in place for
		// doCommand.
		init();
		this.eoptions = options;
		this.callback = callback;
		this.restoreFiles = restoreFiles;
	}
	
	/**
	 * <p>Constructor for use in pushRestore</p>
	 */
	public RestoreCommand(
			ExtractOptions options,
			RestoreFileCallback callback,
			PasswordRequestor passCallback,
			Hashtable pushOptions)
	{
		super(ClientThread.GET_ARC_FILES_COMMAND, passCallback);
		init();
		this.eoptions = options;
		this.callback = callback;
		this.pushOptions = pushOptions;
		this.pushRestore = true;
	}
	
	/**
	 * Reads the connection delay, the direct-restore and backup API switches, and the plugin
	 * context from the shared user settings.
	 */
	private void init()
	{
	    UserSettings us = BackupCoreFactory.getUserSettings();
	    connectionDelay = us.getInt("connection.retries.delay", 60000, 3000, 600000);
		restoreDirect = us.getBoolean("restore.hot.decompress", false);
		useBackupApi = us.getBoolean("backup.enable.backupapi", false);
		// Starts as a failure; only the success branches of the restore paths set error to 0.
		error = -1;
		context = BackupCoreFactory.getContext();
	}
	
	public ExtractOptions getOptions()
	{
		return eoptions;
	}
	
	/**
	 * Entry point. Returns early with a message when there is nothing to restore; otherwise fires
	 * RESTORE_START and RESTORE_END around whichever restore mode applies.
	 */
	public void doCommand() throws InterruptedException
	{
		String baStr = BackupUtils.getBackupApiEnabledStr();
		
		
		DateFormat format = BackupUtils.getLongDateFormat();
		
		logger.logInfo(format.format(new Date()) + " -"+ RenteRexGlobals.APPVERSION+ "-"+ RenteRexGlobals.BUILD + baStr + " : " +
    			messages.getString("PR_D_Beginning_restore"));
		
		
		// if list of restore files is null or empty and pushOptions is null
		// then there are no files to restore
		// pushOptions is null if its not pushRestore
		if ((restoreFiles == null || restoreFiles.size() == 0) && pushOptions == null)
		{
			logger.prlog(messages.getString("No_files_selected"));
			logger.logInfo(messages.getString("No_files_selected"));
			return;
		}
		
		BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_START));
		
		// acquire privileges to restore any file
		if (BackupUtils.win32)
		{
			try
			{
				// A failure here is only logged as a warning, and the restore continues without
				// the privilege.
				BackupApi.setPrivilege("SeRestorePrivilege", true);
			}
			catch (Exception ex)
			{
				String warning = messages.getString("R_C_Failed_acquire_privileges")+":" + ex.getMessage();
				logger.logWarning(warning);
				logger.prlogWarn(warning);
			}
		}
		
		// An empty extractpath selects restore to original locations; this must be decided before
		// any extraction or directory step reads original.
		if (eoptions.extractpath.equals(""))
			original = true;
		
		// create the temporary restore directory
		restoreTmp = Files.getFile(Files.RESTORE_DIR);
		// The mkdirs result is not checked; the directory must exist before the requests are
		// built, because both request types receive restoreTmp as their target.
		restoreTmp.mkdirs();
		MessageFormat mf = new MessageFormat("");
		if (restoreDirect)
		{
			mf.applyPattern(messages.getString("PR_D_Restoring_direct"));
			String message = mf.format(new Object[]{restoreTmp.getAbsolutePath()});
			logger.logInfo(message);
			logger.prlog(message);
		}
		else 
		{
			mf.applyPattern(messages.getString("PR_D_Temporary_storage_TEMPLATE"));
			String message = mf.format(new Object[]{restoreTmp.getAbsolutePath()});
			logger.logInfo(message);
			logger.prlog(message);
		}
			
		
		
		// pushRestore is set only by the push constructor, so the constructor used picks the mode.
		if (!pushRestore)
			doPullRestore();
		else 
			doPushRestore();
		BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_END));
		
	}
	
	private void doPullRestore() throws InterruptedException
	{
		// Kept aside so directories are restored after file contents; writing files into a
		// directory afterwards would change its modified time again.
		ArrayList directories = (ArrayList) restoreFiles.get("directories");
		restoreFiles.remove("directories");
		
		// hash file is the combined hash files, each entry containing a date and all the linked entries with this date
		HashFile hf = new HashFile();
		try
		{
			// Fills hf with everything the cache and leftover temporary files could not supply; a
			// directory-creation failure aborts the restore with error -1.
			restoreFromLocalfiles(hf);
		}
		catch (CreateDirFailedException ex)
		{
			String warning = messages.getString("R_C_Unable_to_restore") + " : " + ex.getMessage();
			logger.prlogErr(warning);
			error = -1;
			return;
		}
		
		// restoreFiles is released here, so calling doCommand again on this object reports that no
		// files are selected.
		restoreFiles.clear();
		restoreFiles = null;
		
		// if the hash file is empty then there are no files to be restored
		// there can still be directories to be restored
		if (hf.size() == 0)
		{
			// Nothing needs downloading, but directories may still need restoring or their
			// metadata may still need applying.
			if (directories != null)
				restoreDirectories(directories);
			if (skipped)
			{
				String message = messages.getString("PR_D_files_skipped_during_restore");
				logger.prlogWarn(message);
				logger.logWarning(message);
			}
			else
			{
				String msg = messages.getString("PR_D_Successfully_completed_restore");
				logger.prlog(msg); 
				logger.logInfo(msg);
				error = 0;
			}
			return;
		}
		
		// The request carries the queued entries and writes retrieved data into restoreTmp.
		ArchiveFilesRequest request = new 
			ArchiveFilesRequest(
				hf,
				restoreTmp,
				requestor);
		request.setExtractOptions(eoptions);
		
		// retrieve the files from the server
		boolean completed = restoreFromServer(request);
		
		if (!restoreDirect)
		{
			// process files that were received
			// decompress and place them in the destination directory
			if (extractReceived(request.getNumRetrievedEntries(), request.getRetrievedFilesIterator()) > 0)
			{
				skipped = true;
			}
		}
	
		// restore the directories after extracting the contents
		// this is done so the modified date of these directories will not be altered
		if (directories != null)
			restoreDirectories(directories);
	
		// Entries still in the error list after the last attempt are listed one per line in the
		// log.
		if (request.getNumErrorEntries() > 0)
		{
			Iterator iterator = request.getErrorFilesIterator();
			// log the files that weren't restored
			logger.logWarning(messages.getString("R_C_Following_files_not_restored"));
			while (iterator.hasNext())
			{
				ExtHashEntry entry = (ExtHashEntry)iterator.next();
				logger.logWarning(entry.getFdata().getAbsoluteFileName());
			}
		}
		
		if (skipped)
		{
			String message = messages.getString("PR_D_files_skipped_during_restore");
			logger.prlogWarn(message);
			logger.logWarning(message);
		}
		else if (completed && request.getNumErrorEntries() == 0 && hf.size() == 0)
		{
			// Success needs the last transfer to have returned 0, no error entries left and an
			// empty hash file; otherwise error stays -1 without a success message.
			logger.prlog(messages.getString("PR_D_Successfully_completed_restore")); 
			logger.logInfo(messages.getString("PR_D_Successfully_completed_restore"));
			error = 0;
		}
		
		// Resets the progress counter shared with the per-file steps.
		value = 0;
		
	}
	
	/**
	 * Push mode: the server chooses the files from the date and the filters, so there is no local
	 * cache or leftover step and no directory pass.
	 */
	private void doPushRestore() throws InterruptedException
	{
		// Must run before the transfer so the folder and filter lists go out with the request.
		attachClientProperties();
		PushRestoreRequest request = 
			new PushRestoreRequest(
					(Date)pushOptions.get("date"),
					restoreTmp,
					requestor);
		request.setExtractOptions(eoptions);
		boolean completed = pushRestoreFromServer(request);
		
		if (!restoreDirect)
		{
			// process files that were received
			// decompress and place them in the destination directory
			if (extractReceived(request.getNumRetrievedEntries(), request.getRetrievedFilesIterator()) > 0)
			{
				skipped = true;
			}
		}
	
		if (request.getNumErrorEntries() > 0)
		{
			Iterator iterator = request.getErrorFilesIterator();
			// log the files that weren't restored
			logger.logWarning(messages.getString("R_C_Following_files_not_restored"));
			while (iterator.hasNext())
			{
				ExtHashEntry entry = (ExtHashEntry)iterator.next();
				logger.logWarning(entry.getFdata().getAbsoluteFileName());
			}
		}
		
		if (skipped)
		{
			String message = messages.getString("PR_D_files_skipped_during_restore");
			logger.prlogWarn(message);
			logger.logWarning(message);
		}
		else if (completed && request.getNumErrorEntries() == 0)
		{
			logger.prlog(messages.getString("PR_D_Successfully_completed_restore")); 
			logger.logInfo(messages.getString("PR_D_Successfully_completed_restore"));
			error = 0;
		}
		
		value = 0;
	}
	
	/**
	 * Each list is passed through StringUtils.escapeQuotes before it is attached; the lists are
	 * read from pushOptions as they are, without a null check here.
	 */
	private void attachClientProperties()
	{
		addClientProperty("dirs", StringUtils.escapeQuotes((List)pushOptions.get("dirs")));
		addClientProperty("incFiles", StringUtils.escapeQuotes((List)pushOptions.get("incFiles")));
		addClientProperty("excFiles", StringUtils.escapeQuotes((List)pushOptions.get("excFiles")));
	}
	
	/**
	 * Restores directory entries. When restoring to a different path without recursion, none are
	 * restored; otherwise the extract path is created first as the parent.
	 */
	private void restoreDirectories(ArrayList directories)
	{
		File outputDir = null;
		
		if (!original && !eoptions.recurse)
			return;
		else if (!original)
		{
			outputDir = new File(eoptions.extractpath);
			outputDir.mkdirs();
		}
		
		String message = messages.getString("PR_D_Restoring_directories");
		logger.logFine(message);
		logger.prlog(message);
		
		for (int i = 0; i < directories.size(); i++)
		{
			IndexRowEntry file = (IndexRowEntry)directories.get(i);
			File dir;
			String filename;
			// A plugin path is mapped through its plugin to a real file path; entries whose plugin
			// id is not found in the context are skipped.
			if (PluginUtil.isPluginPath(file.getName()))
			{
				String[] parts = PluginUtil.splitPluginPath(file.getName());
				Plugin2 plugin = (Plugin2)context.getPluginById(parts[0]);
				if (plugin == null)
					continue;
				else
					filename = plugin.getRestoreFile(parts[1], file.getName()).getPath();
			}
			else
				filename = file.getName();
			
			// Colons become underscores under the extract path, so "C:\data" becomes the subfolder
			// "C_\data" of outputDir and no drive prefix appears inside another path.
			if (!original)
				dir = new File(outputDir, filename.replace(':', '_'));
			else
				dir = new File(filename);
			
			// Missing directories are created only when restoreEmptyFolders is set; directories
			// that already exist are kept and can still receive metadata.
			if (!dir.exists())
			{
				if (!eoptions.restoreEmptyFolders)
					continue;
				else
					dir.mkdirs();
			}
		
			// Permissions and attributes are written back only when restoring to original
			// locations.
			if (original && eoptions.restorePermissions)
				setMetaInfo(dir.getAbsolutePath(), file, logger);
			
			message = messages.getString("PR_D_Created_directory") +" "+ dir.getAbsolutePath();
			logger.logFine(message);
		}
	}
	
	
	/**
	 * Repeats the pull transfer up to max_retry times. Codes of -6 or lower are treated as
	 * connection failures and are retried after sleeping connectionDelay. When a pass returns 0
	 * but reports failed entries, those entries are moved back into the hash file and retried at
	 * once. For example, with max_retry 5, a first pass returning 0 with 2 errors requeues them,
	 * and a second pass returning 0 with no errors breaks out and returns true.
	 */
	private boolean restoreFromServer(ArchiveFilesRequest request) throws InterruptedException
	{
		int num_trys = 0;
		
		int max_retry = BackupCoreFactory.getUserSettings().getInt("backup.max_retry", 5);
	    
	    BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_TRANSFER_START));
		// This local error shadows the field, so the command's error field is not changed by the
		// transfer codes.
		int error;
		do
		{
			error = transfer(ClientThread.GET_ARC_FILES_COMMAND, request);
			
			// the transfer succeeded or failed for a reason other than the connection
			if (error == 0 || error > -6)
			{
				// resubmit the failed entries for restore if not over the max_retry
				if (num_trys < max_retry && request.getNumErrorEntries() > 0)
				{
					// After a non-zero code, failed entries are requeued only once the hash file
					// has been drained, so entries are not queued while earlier ones are still
					// waiting.
					if (error == 0 || request.getHashFile().size() == 0)
					{
						HashFile hf = request.getHashFile();
						Iterator itr = request.getErrorFilesIterator();
						while (itr.hasNext())
						{
							ExtHashEntry entry = (ExtHashEntry)itr.next();
							hf.addEntry(entry);
							// Removing each entry from the error list as it is requeued keeps it
							// from being both retried and reported as failed.
							itr.remove();
						}
						logger.prlog(messages.getString("R_C_Retrying_failed_entries"));
						logger.logInfo(messages.getString("R_C_Retrying_failed_entries"));
					}
				}
				else if (error == 0)
					break;
			}
		
			num_trys++;
			
			// No wait follows a pass that returned 0, so a requeue retry runs immediately; the
			// message counts attempts from 1, for example "2 of 5".
			if (num_trys < max_retry && error != 0)
			{
				MessageFormat mf = new MessageFormat("");
				mf.applyPattern(messages.getString("R_C_Waiting_X_Seconds_Before_Resuming_TEMPLATE"));
				Object[] args = new Object[]{new Integer(connectionDelay/1000)};
				logger.prlog(mf.format(args));
				logger.logFine(mf.format(args));
				
				Thread.sleep(connectionDelay);
				mf = new MessageFormat("");
				mf.applyPattern(messages.getString("R_C_Trying_To_Resume_TEMPLATE"));
				Object[] args1 = new Object[]{new Integer(num_trys+1), new Integer(max_retry)};
				logger.prlog(mf.format(args1));
				logger.logFine(mf.format(args1));
			}
			
		}
		while (num_trys < max_retry);
		
		BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_TRANSFER_END));

		return (error == 0);
	}
	
	/**
	 * Push transfer with the same delay and attempt limit, but without requeuing failed entries;
	 * it stops early on success or on the file-not-found or access-denied code.
	 */
	private boolean pushRestoreFromServer(PushRestoreRequest request) throws InterruptedException
	{
		int num_trys = 0;
		
		int max_retry = BackupCoreFactory.getUserSettings().getInt("backup.max_retry", 5);
	    
	    BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_TRANSFER_START));
		int error;
		do
		{
			error = transfer(ClientThread.PUSH_RESTORE, request);
			
			// stop on success or on error code -20
			if (error == 0 || error == AbstractBackupClient.FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR)
				break;
			
			num_trys++;
			
			if (num_trys < max_retry && error != 0)
			{
				MessageFormat mf = new MessageFormat("");
				mf.applyPattern(messages.getString("R_C_Waiting_X_Seconds_Before_Resuming_TEMPLATE"));
				Object[] args = new Object[]{new Integer(connectionDelay/1000)};
				logger.prlog(mf.format(args));
				logger.logFine(mf.format(args));
				
				Thread.sleep(connectionDelay);
				mf = new MessageFormat("");
				mf.applyPattern(messages.getString("R_C_Trying_To_Resume_TEMPLATE"));
				Object[] args1 = new Object[]{new Integer(num_trys+1), new Integer(max_retry)};
				logger.prlog(mf.format(args1));
				logger.logFine(mf.format(args1));
			}
			
		}
		while (num_trys < max_retry);
		
		BackupCoreFactory.fireProgressEvent(new BackupEvent(this, BackupEvent.RESTORE_TRANSFER_END));

		return (error == 0);
	}
	
	/**
	 * Walks each backup date, moves cacheable files to cacheList and queues the rest. Cached files
	 * that could not be extracted stay in cacheList and are queued under Date(0), so the server
	 * supplies them instead.
	 */
	private void restoreFromLocalfiles(HashFile hf) throws InterruptedException, CreateDirFailedException
	{
		
		List cacheList = new ArrayList();
		// A count of zero disables the cache lookup entirely.
		int cacheEnabled = FileCache.getInstance().getNumCacheEntries();
		
		Iterator keySet = restoreFiles.keySet().iterator();
		while (keySet.hasNext())
		{
			Date d = (Date)keySet.next();
			
			List restoreList = (List)restoreFiles.get(d);
			
			// check to see if any of the files being restored are in the cache
			if (cacheEnabled > 0 && d.getTime() == 0)
			{
				getCachedFiles(restoreList, cacheList);
			}
			
			addFilesToHashFile(hf, restoreList, d, restoreTmp);
		}
		
		if (cacheList.size() > 0)
		{
			extractFromCache(cacheList);
			if (cacheList.size() > 0)
				addFilesToHashFile(hf, cacheList, new Date(0), restoreTmp);
		}
		
		// cacheList is a local list, so clearing it here affects nothing outside this method.
		cacheList.clear();
	}
	
	/**
	 * Moves every entry found in the cache out of restoreList into cacheList, changing the
	 * caller's list in place.
	 */
	private void getCachedFiles(List restoreList, List cacheList) throws InterruptedException
	{
		logger.prlog(messages.getString("R_C_Searching_for_files_in_cache"));
		logger.logFine(messages.getString("R_C_Searching_for_files_in_cache"));
		
		FileCache cache = FileCache.getInstance();
		
		for (int i=0; i < restoreList.size(); i++) 
		{
			if (currentThread.isInterrupted())
				throw new InterruptedException();
			
			// determine whether the file is in the cache
			// if so, add to cachelist and remove from list of files to be restored
			SearchData fdata = (SearchData)restoreList.get(i);
			if (cache.inCache( fdata.getIndexRowEntry()))
			{
				cacheList.add(fdata);
				restoreList.remove(i);
				// Stepping i back after a removal keeps the element that shifted into slot i from
				// being skipped.
				i--;
			}
			
		}
	}
	
	/**
	 * Queues each file of one backup date as an ExtHashEntry, unless it can be satisfied locally
	 * or must be skipped. maximum is set to the list size for progress reporting.
	 */
	private void addFilesToHashFile(
			HashFile ht, List restoreList, Date d, File restoreTmp) throws InterruptedException, CreateDirFailedException
	{
		long dateMillis = d.getTime();
		
		maximum = restoreList.size();
		
		logger.prlog(messages.getString("R_C_Building_restore_list"));
		logger.logFine(messages.getString("R_C_Building_restore_list"));
		
		MessageFormat mf = new MessageFormat(messages.getString("R_C_Skipped_TEMPLATE"));
		
		Iterator itr = restoreList.iterator();
		// iterate over all the files in that backup set
		while(itr.hasNext())
		{
			 if (currentThread.isInterrupted())
				 throw new InterruptedException();
			 
			long size = 0;
			
			SearchData fdata = (SearchData)itr.next();
			
			// if restore direct is not selected, a file already retrieved into the
			// temporary directory is extracted from there instead of being downloaded again
			//
			// if restore direct is selected and overwrite is off, files that
			// already exist on the destination are skipped
			if (!restoreDirect)
			{
				// the file may already exist in the temporary directory
				String stringHash = new String(fdata.getIndexRowEntry().getHexNameHash());
				// compressed records which leftover was found. A ".ztmp" file is the compressed form and
				// gets decompressed; a file named only by the hash is used as is.
				boolean compressed = true;
				// A ".ztmp" leftover is preferred; otherwise the bare hash name is tried as an
				// uncompressed leftover.
				File f = new File(restoreTmp, stringHash + ".ztmp");
				if (!f.exists())
				{
					f = new File(restoreTmp, stringHash);
					compressed = false;
				}
					
				// A leftover is reused only when its modified time equals the backup time of the
				// entry.
				if (f.exists() && f.lastModified() == fdata.time)
				{
					size  = f.length();
					// a compressed file is compared against the compressed size,
					// otherwise against the original size
					if (compressed && size == fdata.getIndexRowEntry().getCompressedSize() || size == fdata.size)
					{
						try
						{
							// if extracting succeeds then dont add to hashfile
							extractReceivedFile(f, fdata, compressed);
							// After a successful local extraction, continue skips queuing the
							// file.
							continue;
						}
						catch (IOException ex)
						{
							// A failed reuse only logs a warning and falls through, so the file is
							// queued and downloaded again with size set to the leftover's length.
							MessageFormat localMf = new MessageFormat(messages.getString("R_C_Previous_restore_retry_failed"));
							logger.logWarning(
									localMf.format(new Object[]{fdata.getAbsoluteFileName()}));
						}
					}
				}
			}
			else if (!eoptions.overwrite)
			{
				// if its restore direct and already exists and overwrite is turned off
				// then skip adding this file to hash file
				File f = BackupUtils.getRestoreToFile(fdata, eoptions);
				
				// Marking skipped here prevents the success message at the end of the restore.
				if (f.exists())
				{
					logger.logWarning(mf.format(new Object[]{f.getAbsolutePath()}));
					skipped = true;
					continue;
				}
			}
			
			
			// size stays 0 unless a leftover file with a matching time was found.
			ExtHashEntry entry = new ExtHashEntry(fdata, fdata.getIndexRowEntry().getNameHash(), size, dateMillis);
			ht.addEntry(entry);
		}
	}
	
	/**
	 * Decides whether an existing destination file may be replaced. skipall is checked first, then
	 * the overwrite option, and only then is the callback asked. OVERWRITE_ALL turns
	 * eoptions.overwrite on for every later file, and any unknown answer throws a
	 * RuntimeException.
	 */
	private boolean checkOverwrite(File file, Fdata fdata)
	{
		if (skipall)
			return false;
		
		if (eoptions.overwrite)
			return true;
		else
		{
			int ret = callback.fileExists(file, fdata);
			switch (ret)
			{
				case RestoreFileCallback.OVERWRITE: 
					return true;
				case RestoreFileCallback.SKIP: 
					logger.prlog(messages.getString("R_C_Skipped")+ " " + file.getAbsolutePath());
					logger.logFine(messages.getString("R_C_Skipped") + " "+file.getAbsolutePath());
					return false;
				case RestoreFileCallback.OVERWRITE_ALL: 
					eoptions.overwrite = true; 
					return true;
				case RestoreFileCallback.SKIP_ALL:
					skipall = true;
					return false;
				default:
					throw new RuntimeException("invalid value returned from file exists:" + ret);
			}
		}
	}
	
	/**
	 * Writes each cached entry to its destination by decompressing the cache stream. Successful
	 * entries are removed from cacheList; failed entries and entries whose overwrite was declined
	 * stay in it for the caller.
	 */
	private void extractFromCache(List cacheList) throws InterruptedException
	{
		logger.prlog(messages.getString("PR_D_Extracting_from_local_cache"));
		logger.logFine(messages.getString("PR_D_Extracting_from_local_cache"));
		
		if (original)
		{
			logger.prlog(messages.getString("PR_D_Extracting_files_to_original_locations"));
			logger.logFine(messages.getString("PR_D_Extracting_files_to_original_locations"));
		}
		else
		{
			logger.prlog(messages.getString("PR_D_Extracting_files_to") + " " + eoptions.extractpath);
			logger.logFine(messages.getString("PR_D_Extracting_files_to") + " " + eoptions.extractpath);
		}
		
		FileCache cache = FileCache.getInstance();
		File restoreTo = null;
		
		Iterator iterator = cacheList.iterator();
		while (iterator.hasNext())
		{
			if (currentThread.isInterrupted())
				throw new InterruptedException();
			
			SearchData entry = (SearchData)iterator.next();
			OutputStream out;
			
			// init out
			try
			{
				restoreTo = BackupUtils.getRestoreToFile(entry, eoptions);
				if (restoreTo.exists())
					if (!checkOverwrite(restoreTo, entry))
						continue;
				// The existing file is deleted before a new output stream is opened on it.
				restoreTo.delete();
				
				out = new BufferedOutputStream(getRestoreOutputStream(restoreTo, entry.getIndexRowEntry()));
			}
			catch (CreateDirFailedException ex)
			{
				logger.logWarning(messages.getString("R_C_Failed_create_dir") + ": "+ ex.getFailedDir().getAbsolutePath());
				// When the callback returns false, the whole restore is abandoned through an
				// InterruptedException; when it returns true, only this file is skipped.
				if (!callback.createDirFail(ex.getFailedDir()))
					throw new InterruptedException();
				continue;
			}
			catch (IOException ex)
			{
				logger.logWarning(messages.getString("R_C_Failed_create_file") + ": "+ ex.getMessage());
				if (!callback.createFileFail(restoreTo))
					throw new InterruptedException();
				continue;
			}
				
			// init in
			ZFileInputStream in;
			try
			{
				in = new ZFileInputStream(
						new BufferedInputStream(
								cache.getInputStream(entry.getIndexRowEntry())));
			}
			catch (IOException ex)
			{
				// The already opened output is closed so the destination file handle is not left
				// open.
				try
				{
					out.close();
				}
				catch (IOException ex1)
				{
					//ignore
				}
				
				MessageFormat mf = new MessageFormat(messages.getString("R_C_File_restore_from_cache_failed"));
				logger.logWarning(
						mf.format(new Object[]{
								entry.getAbsoluteFileName()}));
				continue;
			}
				
			try
			{
				copyStreams(out, in, entry);
			}
			catch (IOException ex)
			{
				MessageFormat mf = new MessageFormat(messages.getString("R_C_File_restore_from_cache_failed"));
				logger.logWarning(
						mf.format(new Object[]{
								entry.getAbsoluteFileName()}));
				continue;
			}
				
			// A date of -1 or less means no modified time is applied.
			if (entry.getDate() > -1)
				restoreTo.setLastModified(entry.getDate());
			
			if (eoptions.restorePermissions)
				setMetaInfo(restoreTo.getAbsolutePath(), entry.getIndexRowEntry(), logger);
			
			iterator.remove();
			logger.logFine(messages.getString("PR_D_Restored_a_file") + " " + restoreTo.getAbsolutePath());
		}
        
        logger.prlog(messages.getString("PR_D_extracted_files_from_cache"));
        logger.logFine(messages.getString("PR_D_extracted_files_from_cache"));
	}
	
	/**
	 * Copies one stream to another while updating progress in KiB; for example, a 20480-byte file
	 * sets currentMax to 20, and currentValue reaches 8 after 8192 bytes. A size of 0 skips
	 * reading, leaving an empty file. Both streams are closed in every case.
	 */
	private void copyStreams(OutputStream out, InputStream is, Fdata fdata) throws IOException, InterruptedException
	{
		long t = 0;
		
		message = messages.getString("PR_D_Copying_transferred_files");
		currentMsg = fdata.getAbsoluteFileName();
		currentMax = (int)(fdata.size/1024);
		
		try
		{
			if (fdata.size > 0)
			{
				int read;
				while ((read = is.read(buf)) > -1)
				{
					if (currentThread.isInterrupted())
					{
						// On interrupt the loop stops so the finally block can close both streams
						// before the InterruptedException below is thrown.
						break;
					}
					out.write(buf, 0, read);
					t+=read;
					currentValue = (int)(t/1024);
				}
			}
		}
		finally
		{
			out.close();
			is.close();
		}
		if (currentThread.isInterrupted())
		{
			throw new InterruptedException();
		}
		currentValue = currentMax;
		message = "";
		currentMsg = "";
	}
	
	/**
	 * Restores one leftover temporary file found by addFilesToHashFile. A compressed archive is
	 * decompressed to the destination and then deleted; an uncompressed one is renamed, or copied
	 * through moveFile. value counts each processed file, including declined ones.
	 */
	private void extractReceivedFile(File archive, SearchData entry, boolean compressed) throws InterruptedException, IOException
	{
		File restoreTo = null;
		try
		{
			restoreTo = BackupUtils.getRestoreToFile(entry, eoptions);
		}
		catch (CreateDirFailedException ex)
		{
			logger.logWarning(messages.getString("R_C_Failed_create_dir") +": "+ ex.getFailedDir().getAbsolutePath());
			if (!callback.createDirFail(ex.getFailedDir()))
				throw new InterruptedException();
			// A directory failure that the callback accepts counts as processed and skips the file
			// without throwing.
			value++;
			return;
		}
		
		if (restoreTo != null && restoreTo.exists())
		{
			if (!checkOverwrite(restoreTo, entry))
			{
				value++;
				return;
			}
			restoreTo.delete();
		}
		
		if (compressed)
		{
			// the archive is compressed and has to be decompressed to the destination
			InputStream zfis = null;
			OutputStream restoreOutputStream = null;
			
			try
			{
				zfis = new ZFileInputStream(new BufferedInputStream(new FileInputStream(archive)));
			}
			catch (IOException ex)
			{
				if (!callback.createFileFail(restoreTo))
					throw new InterruptedException();
				// An archive that cannot be opened is deleted before the IOException is rethrown,
				// so it is not picked up again as a leftover.
				archive.delete();
				throw ex;
			}
			
			try
			{
				restoreOutputStream = getRestoreOutputStream(restoreTo, entry.getIndexRowEntry());
			}
			catch (IOException ex)
			{
				try {zfis.close();} catch (IOException ex2){}
				String message = messages.getString("R_C_Failed_create_file_on_dest") + 
						":" + ex.getMessage();
				logger.logWarning(message);
				
				if (!callback.createFileFail(restoreTo))
					throw new InterruptedException();
				
				throw ex;
			}
			
			try
			{
				copyStreams(
						restoreOutputStream,
						zfis,
						entry);
			}
			catch (IOException ex)
			{
				if (!callback.createFileFail(restoreTo))
					throw new InterruptedException();
				
				throw ex;
			}
			
			archive.delete();
		}
		else
		{
			// an uncompressed archive is renamed to the destination, or copied if renaming is not possible
			if (BackupUtils.mac || useBackupApi || !archive.renameTo(restoreTo))
			{
				if (!moveFile(archive, restoreTo, entry))
					throw new IOException(messages.getString("R_C_Failed_restore_file") + ": " + restoreTo.getAbsolutePath());
			}
		}
		
		value++;
		
		if (entry.getDate() > -1)
			restoreTo.setLastModified(entry.getDate());
		
		
		if (eoptions.restorePermissions)
			setMetaInfo(
					restoreTo.getAbsolutePath(),
					entry.getIndexRowEntry(),
					logger);
		
		logger.logFine(messages.getString("PR_D_Restored_a_file")+" "+ restoreTo.getAbsolutePath());
	}
	
	/**
	 * Moves every retrieved entry from restoreTmp to its destination and returns how many were
	 * skipped or failed. Entries without a temporary file are reported through mf and counted. The
	 * local counter shadows the skipped field; the callers set the field when the result is above
	 * 0.
	 */
	private int extractReceived(int maximum, Iterator iterator) throws InterruptedException
	{
		int skipped = 0;
		value = 0;
		currentValue = 0;
		this.maximum = maximum;
		
		if (original)
		{
			logger.prlog(messages.getString("PR_D_Extracting_files_to_original_locations"));
			logger.logFine(messages.getString("PR_D_Extracting_files_to_original_locations"));
		}
		else
		{
			logger.prlog(messages.getString("PR_D_Extracting_files_to") + " " + eoptions.extractpath);
			logger.logFine(messages.getString("PR_D_Extracting_files_to") + " " + eoptions.extractpath);
		}
		
		MessageFormat mf = new MessageFormat(messages.getString("R_C_Newer_Version_Of_TEMPLATE"));
		MessageFormat mf1 = new MessageFormat(messages.getString("R_C_Skipped_TEMPLATE"));
		
		while (iterator.hasNext())
		{
			
			if (currentThread.isInterrupted())
				throw new InterruptedException();
			
			ExtHashEntry entry = (ExtHashEntry)iterator.next();
			
			File restoreTo = null;
			try
			{
				restoreTo = BackupUtils.getRestoreToFile(entry.getFdata(), eoptions);
			}
			catch (CreateDirFailedException ex)
			{
				logger.logWarning(messages.getString("R_C_Failed_create_dir") +": "+ ex.getFailedDir().getAbsolutePath());
				if (!callback.createDirFail(ex.getFailedDir()))
					throw new InterruptedException();
				continue;
			}
			
			String stringHash = new String(entry.getHexHash());
			boolean compressed = true;
			File f = new File(restoreTmp, stringHash + ".ztmp");
			if (!f.exists())
			{
				f = new File(restoreTmp, stringHash);
				compressed = false;
				if (!f.exists())
				{
					// Neither the compressed nor the uncompressed form exists, so nothing is
					// written for this entry.
					Object[] args = new Object[]{restoreTo.getAbsolutePath()};
					logger.prlogWarn(mf.format(args));
					logger.logWarning(mf.format(args));
					skipped++;
					value++;
					continue;
				}
			}
			
				
			if (restoreTo.exists())
			{
				if (!checkOverwrite(restoreTo, entry.getFdata()))
				{
					value++;
					skipped++;
					// The skip warning is logged only while overwrite is off; after an
					// OVERWRITE_ALL answer, only skipall can lead here.
					if (!eoptions.overwrite)
						logger.logWarning(mf1.format(new Object[]{restoreTo.getAbsolutePath()}));
					
					continue;
				}
				restoreTo.delete();
			}
			
			if (compressed)
			{
				OutputStream fos = null;
				ZFileInputStream zfis = null;
				
				try
				{
					fos = getRestoreOutputStream(restoreTo, ((SearchData)entry.getFdata()).getIndexRowEntry());
					zfis = new ZFileInputStream(new BufferedInputStream(new FileInputStream(f)));
				}
				catch (IOException ex1)
				{
					String message = messages.getString("R_C_Failed_restore_file") + ": "+ ex1.getMessage(); 
					logger.logWarning(message);
					
					value++;
					skipped++;
					
					try
					{
						// fos is null when getRestoreOutputStream itself threw; the resulting
						// exception is absorbed by the broad catch.
						fos.close(); 
					}
					catch (Exception ex2){}
					
					if (!callback.createFileFail(restoreTo))
						throw new InterruptedException();
					continue;
				}
				try
				{
					copyStreams(fos, zfis, entry.getFdata());
				}
				catch (IOException ex)
				{
					if (!callback.createFileFail(restoreTo))
						throw new InterruptedException();
					skipped++;
					value++;
					continue;
				}
				// The compressed temporary file is removed only after a successful copy; on
				// failure it stays in restoreTmp.
				f.delete();
			}
			else if (BackupUtils.mac || useBackupApi || !f.renameTo(restoreTo))
			{
				// the file could not be renamed, so it is copied instead
				if (!moveFile(f, restoreTo, entry.getFdata()))
				{
					skipped++;
					value++;
					continue;
				}
			}
			
			value++;
			
			if (entry.getFdata().getDate() > -1)
				restoreTo.setLastModified(entry.getFdata().getDate());
			
			if (eoptions.restorePermissions)
				setMetaInfo(
						restoreTo.getAbsolutePath(),
						((SearchData) entry.getFdata()).getIndexRowEntry(),
						logger);
			
			logger.logFine(messages.getString("PR_D_Restored_a_file")+" "+ restoreTo.getAbsolutePath());
			
			// In push mode, each restored file is also shown in the progress log, not just the
			// fine log.
			if (pushRestore)
				logger.prlog(messages.getString("PR_D_Restored_a_file")+" "+ restoreTo.getAbsolutePath());
		}
		
		// Resets the progress counters so later steps start from zero.
		currentValue = 0;
		value = 0;
		
		return skipped;
	}
	
	/**
	 * Copies the retrieved file through the platform output stream and deletes the source only
	 * when the copy succeeds. It returns false on a failed open or copy, and throws
	 * InterruptedException when the callback declines to continue.
	 */
	private boolean moveFile(File f, File restoreTo, Fdata entry) throws InterruptedException
	{
		OutputStream fos = null;
		FileInputStream fis = null;
		
		try
		{
			fos = getRestoreOutputStream(restoreTo, ((SearchData)entry).getIndexRowEntry());
		}
		catch (IOException ex1)
		{
			if (!callback.createFileFail(restoreTo))
				throw new InterruptedException();
			return false;
		}
		
		try
		{
			fis = new FileInputStream(f);
		}
		catch (IOException ex)
		{
			logger.prlogErr(messages.getString("R_C_Failed_open_retrieved_file") + ":" + ex.getMessage());
			logger.logError(messages.getString("R_C_Failed_open_retrieved_file") + ":" + ex.getMessage());
			try {fos.close();} catch (Exception ex1){} // close the output stream
			return false;
		}
		
		try
		{
			copyStreams(
					fos,
					fis,
					entry);
		}
		catch (IOException ex)
		{
			return false;
		}
		
		f.delete();
		return true;
	}
	
	private OutputStream getRestoreOutputStream(File restoreTo, IndexRowEntry entry) throws IOException
	{
		return getRestoreOutputStream(useBackupApi, restoreTo, entry);
	}
	
	/**
	 * Chooses the destination stream. With the backup API on, backup API entries get the
	 * encrypted-file or backup stream and other entries a plain file stream. Without it, macOS
	 * gets MacBackupOutputStream and every other system a plain FileOutputStream.
	 */
	public static OutputStream getRestoreOutputStream(boolean useBackupApi, File restoreTo, IndexRowEntry entry) throws IOException
	{
		if (useBackupApi)
		{
			if (entry.isBackupApiEntry())
			{
				if (entry.isEncryptedEntry())
				{
					return new EncryptedFileOutputStream(restoreTo);
				}
				else
				{
					return new BackupOutputStream(restoreTo);
				}
			}
			else
			{
				return new FileOutputStream(restoreTo);
			}
		}
		else if (BackupUtils.mac)
			return new MacBackupOutputStream(restoreTo);
		else
			return new FileOutputStream(restoreTo);
	}
	
	/**
	 * Applies the extra bytes of an index entry, whose first byte tags the layout. Security data
	 * from index 1 onward goes to the Windows descriptor call or to LinuxFileNatives. Attribute
	 * layouts hold a big-endian int at bytes 1 to 4 and are applied only on Windows, and the
	 * directory backup layout adds backup stream bytes from index 5.
	 */
	public static void setMetaInfo(String restoredFileName, IndexRowEntry fdata, Logger logger)
	{
		byte[] b = fdata.getExtra();
		if (b == null)
			return;
		// security descriptor / metadata
		if (b[0] == IndexRowEntry.EXTRA_TYPE_SECURITY)
		{
			try
			{
				if (BackupUtils.win32)
					BackupApi.writeSecurityDescriptor(restoredFileName, b, 1, b.length-1);
				else if (LinuxFileNatives.isAvailable())
				{
					if (BackupUtils.mac)
					{
						// restores the mac file type and creator stored in the last 8 bytes
						if (b.length > 16)
						{
							ByteBuffer macData = ByteBuffer.wrap(b);
							// For a 40-byte array the position becomes 32, so the two ints are
							// read from bytes 32 to 35 and 36 to 39.
							macData.position(b.length- 8);
							Util.setFileTypeAndCreator(restoredFileName, macData.getInt(), macData.getInt());
						}
					}
					// Runs on Macs too after the type and creator step, writing the full payload
					// after the tag byte.
					LinuxFileNatives.writeMetadata(restoredFileName, b, 1, b.length-1);
				}
			}
			catch (IOException ex)
			{
				String warningMessage = new MessageFormat(BackupUtils.getLogMessages().getString("R_C_Failed_restore_security_descript")).format(new Object[]{fdata.getName(), ex.getMessage()});
				logger.prlogWarn(warningMessage);
				logger.logWarning(warningMessage);
			}
		}
		// file attributes only
		else if (b[0] == IndexRowEntry.EXTRA_TYPE_ATTRIBUTES)
		{
			try
			{
				if (BackupUtils.win32)
				{
					ByteBuffer wrappedB = ByteBuffer.wrap(b);
					int attributes = wrappedB.getInt(1);
					BackupApi.SetFileAttributes(restoredFileName, attributes);
				}
			}
			catch (IOException ex)
			{
				String warningMessage = new MessageFormat(BackupUtils.getLogMessages().getString("R_C_Failed_restore_file_attributes")).format(new Object[]{fdata.getName(), ex.getMessage()});
				logger.prlogWarn(warningMessage);
				logger.logWarning(warningMessage);
			}
		
		}
		// file attributes followed by backup stream data
		else if (b[0] == IndexRowEntry.EXTRA_TYPE_DIRBACKUP)
		{
			try
			{
				if (BackupUtils.win32)
				{
					ByteBuffer wrappedB = ByteBuffer.wrap(b);
					int attributes = wrappedB.getInt(1);
					BackupOutputStream bos = new BackupOutputStream(restoredFileName, true);
					try
					{
						// The bytes after the tag and the 4-byte attribute int go into the backup
						// stream before the attributes are set, so the attributes are the last
						// thing applied.
						bos.write(b, 5, b.length-5);
					}
					finally
					{
						bos.close();
					}
					BackupApi.SetFileAttributes(restoredFileName, attributes);
				}
			}
			catch (IOException ex)
			{
				String warningMessage = new MessageFormat(BackupUtils.getLogMessages().getString("R_C_Failed_restore_file_attributes")).format(new Object[]{fdata.getName(), ex.getMessage()});
				logger.prlogWarn(warningMessage);
				logger.logWarning(warningMessage);
			}
		}
	}
}

package com.renterex.shared;

import com.jalvelio.locale.AppLocale;
import com.renterex.fileutils.BackupCoreFactory;

import java.io.File;

/**
**
**   Files.java
**   Provides central access to repeatedly used filenames across backupset
**
**/
public class Files
{
	public static final int FILE_COUNT=41;
	/**
	 * Each constant is an index into the files array below. Positions 6 to 8, 14 to 18 and 27 have
	 * names but no constant.
	 */
	public static final int DENIED_FILE = 0;
	public static final int RESTORE_DIR = 1;
	public static final int SCHEDULE_FILE = 2;
	public static final int CONNECTION_FILE = 3;
	public static final int DEFAULTS_FILE = 4;
	public static final int PLUGIN_DIR = 5;
	public static final int FILTERS_FILE = 9;
	public static final int LB_SETTINGS_FILE = 10;
	public static final int DEFAULT_SET_FILE = 11;
	public static final int LAST_BACKUP_IDX = 12;
	public static final int LOG_DIR = 13;
	public static final int UPDATE_FILE = 19;
	public static final int TRUST_STORE = 20;
	public static final int CRL_FILE = 21; 		// certificate revocation list 
	public static final int FILTER_SETUP_FILE = 22; 		// filters.txt
	public static final int CACHE_DIR = 23;
	public static final int CACHE_IDX_FILE = 24;
	public static final int BACKUP_DIR = 25;
	public static final int BACKUP_IDX_FILE = 26;
	public static final int CERT_DB_DIR = 28;
	public static final int LOCKDOWN_FILE = 29;
	public static final int PROFILED_LOCKDOWN_FILE = 30;
	public static final int CMP_CFG_FILE = 31;
	public static final int CMP_CA_CERT = 32;
	public static final int USER_SETTINGS_FILE = 33;
	public static final int USER_PROFILE_SETTINGS_FILE = 34;
	public static final int OLD_SET_FILE = 35;
	public static final int INDEX_TEMP_ADDED_LIST = 36;
	public static final int INDEX_TEMP_REST_LIST = 37;
	public static final int INDEX_TEMP_CHANGED_LIST = 38;
	public static final int INDEX_TEMP_REMOVED_LIST = 39;
	public static final int OLD_INDEX_DATABASE = 40;
	public static final int NEW_INDEX_DATABASE = 41;
	public static final int PATCHED_INDEX = 42;
	public static final int OLD_INDEX = 43;
	public static final int EXCLUSIONS_FILE = 44;
	public static final int DB_DIR = 45;
	public static final int HEALTH_REPORT_TEMPLATE = 46;
	/**
	 * Entry n is the name for constant n, so inserting or removing an entry shifts every later
	 * constant. For example, EXCLUSIONS_FILE, 44, picks exclusions.xml, the 45th entry.
	 */
	private static final String[] files =
	{
		"system.properties",// cfg
		"restoreTemp",		// folder
		"schedule.properties",// cfg
		"connection.properties",// cfg
		"defaults.properties",// cfg
		"plugins",			// folder
		"localcopy.bak",
		"dateslist.tmp",
		"filelist.tmp",
		"filters.properties",// cfg
		"backupgui.properties",// cfg
		"backupset.xml",
		"lastbackup.idx",
		"logs",				// folder controlled via config
		"localcopy.tmp",
		"temp",				// folder
		"patcherrors.tmp",
		"arclist.tmp",
		"rcvfile.tmp",
		"newver.zlib",
		"keystore",			// trust store
		"crl.pem",			// certificate revocation list
		"filters.txt",		// filter list
		"cache",			// main cache directory
		"cache.idx",		// cache index
		"toBackup",			// backup dir
		"backup.idx",
		"sentlist.obj",
		"db",				// certificate database directory
		"system2.properties",// cfg
		"p_system2.properties",// cfg
		"cmp.properties",	// cfg
		"cmpcacert.der",	// certificate
		"a5backup.properties",// cfg
		"p_a5backup.properties",// cfg
		"backupset",
		"added.temp",
		"rest.temp",
		"changed.temp",
		"removed.temp",
		"backuplist.db",
		"newbackuplist.db",
		"patched.idx",
		"oldidx.idx",
		"exclusions.xml",
		"",
		"healthchecktemplate.html"
	};
	/**
	 * Each is set at most once. Later setter calls are ignored.
	 */
	private static File installDir,stateDir;
	/**
	 * setInstallDir() 					sets base installation directory,
	 * getInstallDir() 					base installation directory,
	 * getStateDir()					base state directory,
	 * getFileName(int fileconst) 	gets a filename as specified above.
	 * <b>Will NOT error check the name in any way at this point!!</b>
	 */
	public static void setInstallDir(File f)
	{
		// Only the first call takes effect, and only if getInstallDir or getFile has not already
		// taken the default from the app.installdir property.
		if(Files.installDir==null)Files.installDir=f;
	}
	public static File getInstallDir()
	{
		if(Files.installDir==null) Files.installDir=new File(RenteRexGlobals.getProperty("app.installdir"));
        return Files.installDir;
	}
	public static File getStateDir()
	{
        // Null until setStateDir is called or getFile has run. After getFile runs it falls back to
        // the install directory.
        return Files.stateDir;
	}
	public static void setStateDir(File f)
	{
		if(stateDir==null) Files.stateDir=f;
	}
	public static String getFileName(int index)
	{
		return getFile(index).getAbsolutePath();
	}
	public static File getFile(int index)
	{
		// Falls back to the app.installdir property when nothing has set the install directory.
		if(Files.installDir==null) Files.installDir=new File(RenteRexGlobals.getProperty("app.installdir"));
		if(stateDir==null) stateDir=installDir;
		// The directory cases below check a user setting first. When that setting is present, its
		// value is the whole path and the install directory is not used.
		if (index == CACHE_DIR)
		{
			final String dir=BackupCoreFactory.getUserSettings().getString("backup.cache.dir",null);
			if ( null != dir)
				return new File(dir);		// user settings override system default
			return new File(getInstallDir(), files[index] );	// user setting not set so return system default
		}
		else if ( index == LOG_DIR )
		{
			final String dir=BackupCoreFactory.getUserSettings().getString("log.dir",null);
			if ( null != dir)
				return new File(dir);		// user settings override system default
			return new File(getInstallDir(), files[index] );	// user setting not set so return system default
		}
		else if ( index == DB_DIR )
		{
			final String dir=BackupCoreFactory.getUserSettings().getString("db.dir",null);
			if ( null != dir)
				return new File(dir);		// user settings override system default
			// With no db.dir setting, the database directory is the install directory itself. The
			// array entry for DB_DIR is never read.
			return getInstallDir();	// user setting not set so return system default
		}
		else if ( index == BACKUP_DIR )
		{
			final String dir=BackupCoreFactory.getUserSettings().getString("backup.tobackup.dir",null);
			if ( null != dir)
				return new File(dir);		// user settings override system default
			return new File(getInstallDir(), files[index] );	// user setting not set so return system default
		}
		else if ( index == RESTORE_DIR )
		{
			// Restore temp files go in a restoreTemp folder inside the backup.tobackup.dir
			// directory, so restore and backup follow the same override.
			final String dir=BackupCoreFactory.getUserSettings().getString("backup.tobackup.dir",null);
			if ( null != dir)
			{
				final File dirObj=new File(dir);		// user settings override system default
				return new File(dirObj, files[index] );
			}
			return new File(getInstallDir(), files[index] );	// user setting not set so return system default
		}
		else if ( (index == OLD_INDEX_DATABASE) || (index == NEW_INDEX_DATABASE) )
		{
			// Both index databases follow DB_DIR. With no db.dir setting they sit directly in the
			// install directory.
			return new File(getFile(DB_DIR),files[index]);
		}
		else if (index == HEALTH_REPORT_TEMPLATE)
			return AppLocale.getCurrent().getHealthCheckTemplateFile();
		// All other indices resolve against the install directory, never the state directory. An
		// index below 0 or above 46 throws ArrayIndexOutOfBoundsException.
		return new File(getInstallDir(), files[index] );
	}
}

/*
 * Keeps string key/value settings backed by a user file and an optional profiled file. The
 * constructor loads the profiled file first and hands it to a SupersedableProperties as its
 * overruling layer. It then loads the user file, or seeds defaults when there is none. Typed
 * getters and setters all go through one PropertiesWrapper built over that same object. The layer
 * is switched on or off from the stored profiling flag. assignProfiledSettings replaces the layer
 * at runtime, and save writes the user properties and then either writes or deletes the profiled
 * file.
 */
package com.renterex.fileutils;

import com.jalvelio.util.SupersedableProperties;
import com.renterex.shared.BackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class UserSettings {

	/**
	 * Always read with a default of true, so profiling counts as on unless the key is stored as
	 * false.
	 */
	private static final String PROFILING_ON_BOOL = "profiling.on";

	public static final String ALLOW_SERVER_SETTINGS_CHANGE_BOOL = "server.settings.changeable";

	// logging options
	public static final String LOG_FLUSH = "log.flush";

	public static final String LOG_INCLUDE_DATE = "log.includedate";

	public static final String LOG_LEVEL = "log.level";

	public static final String LOG_DIR_STR = "log.dir";

	public static final String LOG_DELETE_OLD = "log.deleteold";

	public static final String LOG_DELETE_OLD_DAYS = "log.deleteold.days";

	public static final String LOG_VERBOSE_BOOL = "log.verbose";

	public static final String RPC_USER_NAME_STR = "service.rpc-server.user";

	public static final String RPC_PASSWD_STR = "service.rpc-server.pass";

	public static final String RPC_START_SERVER_BOOL = "service.rpc-server.start";

	public static final String RPC_SERVER_PORT_INT = "service.rpc-server.port";

	public static final String RPC_SERVER_BIND_ALL_BOOL = "service.rpc-server.bindall";

	public static final String RPC_SERVER_BIND_ADDR_STR = "service.rpc-server.address";

	public static final String RPC_SERVER_LOCALHOST_PORT_INT = "service.rpc-server.localhost.port";

	public static final String BACKUP_ACCOUNT_HARD_LIMIT = "backup.account.hard.limit";

	public static final String BACKUP_ACCOUNT_LIMIT = "backup.account.limit";

	public static final String BACKUP_SIZE = "backup.size";

	public static final String RPC_ALLOW_SP_ACCESS = "service.rpc-server.allowspaccess";

	public static final String RPC_ALLOW_CUSTOM_ACCESS = "service.rpc-server.allowcustomaccess";


	public static final String DB_DIR_STR = "db.dir";

	public static final String BACKUP_IO_DELAY_INT = "backup.io.delay";

	public static final String BACKUP_CACHE_DIR_STR = "backup.cache.dir";

	public static final String BACKUP_TOBACKUP_DIR_STR = "backup.tobackup.dir";

	public static final String RESTORE_DEFAULT_PATH_STR = "restore.default.path";

	public static final String RESTORE_COMPRESSION_BOOL = "restore.compression";

	public static final String RESTORE_HOT_DECOMPRESS_BOOL = "restore.hot.decompress";

	public static final String BACKUP_ALWAYS_CONNECT_BOOL = "backup.always.connect";

	public static final String BACKUP_TESTFILE_SIZE_INT = "backup.testfile.size";

	public static final String BACKUP_MAX_RETRY_INT = "backup.max_retry";

	public static final String BACKUP_CACHE_TIME_INT = "backup.cache_time";

	public static final String BACKUP_LAST_CACHE_CLEANUP_LONG = "backup.cache.cleanup_date";

	public static final String BACKUP_ENABLE_VSS_BOOL = "backup.enable.vss";

	public static final String BACKUP_ENABLE_BACKUPAPI_BOOL = "backup.enable.backupapi";

	public static final String BACKUP_PERFORM_PREBACKUP_CHECK_BOOL = "backup.disable.prebackup.check";

	public static final String BACKUP_PRIORITY_INT = "backup.priority";

	public static final String BACKUP_FINISH_COMPRESSION_BOOL = "backup.finish.compression";

	public static final String BACKUP_LAST_CREATE_DATE = "backup.last.created";

	public static final String BACKUP_FREESPACE_THRESHOLD_INT = "backup.freespace.threshold";

	public static final String BACKUP_SEGMENT_LIMIT_INT = "backup.segment_limit";

	public static final String BACKUP_SEGMENTED_BOOL = "backup.segmented_backup";

	public static final String BACKUP_SEGMENTED_LOOP_BOOL = "backup.segmented.loop";

	public static final String BACKUP_RESUME_PROMPT_TIMEOUT_INT = "backup.resume.prompt.timeout";

	public static final String BACKUP_RETRY_FAILED_BOOL = "backup.retry.failed";


	public static final String BACKUP_MEMORY_LAST_FREE = "backup.memory.last.free";

	public static final String BACKUP_MEMORY_LAST_FREE_EVENTID = "backup.memory.last.eventid";

	public static final String BACKUP_MEMORY_LAST_TOTAL = "backup.memory.last.total";

	public static final String BACKUP_MEMORY_LAST_TOTAL_EVENTID = "backup.memory.last.total.eventid";

	public static final String BACKUP_MEMORY_LAST_MAX = "backup.memory.last.max";

	public static final String BACKUP_MEMORY_MIN_FREE = "backup.memory.max.free";

	public static final String BACKUP_MEMORY_MIN_FREE_EVENTID = "backup.memory.max.free.eventid";

	public static final String BACKUP_MEMORY_MAX_TOTAL = "backup.memory.max.total";

	public static final String BACKUP_MEMORY_MAX_TOTAL_EVENTID = "backup.memory.max.total.eventid";

	public static final String BACKUP_MEMORY_MAX_MAX = "backup.memory.max.max";

	// connection options
	public static final String CONNECTION_TX_LIMIT_BOOL = "connection.tx.limit.on";

	public static final String CONNECTION_TX_LIMIT_INT = "connection.tx.limit";

	public static final String CONNECTION_RX_LIMIT_INT = "connection.rx.limit";

	public static final String CONNECTION_DISABLE_SSL_ENCRYPTION_BOOL = "connection.disable.ssl.encryption";

	public static final String CONNECTION_SPEEDTEST_TIMESPAN_INT = "connection.speedtest.timespan";

	public static final String CONNECTION_SLAVE_NS_STR = "connection.slave_ns";

	public static final String CONNECTION_USE_PROXY_BOOL = "connection.use_proxy";

	public static final String CONNECTION_USE_DEFAULT_PROXY_BOOL = "connection.use_default_proxy";

	public static final String CONNECTION_USE_HTTP_PROXY_BOOL = "connection.use_http_proxy";

	public static final String CONNECTION_USE_SOCKS_PROXY_BOOL = "connection.use_socks_proxy";

	public static final String CONNECTION_HTTP_PROXY_STR = "connection.http_proxy";

	public static final String CONNECTION_HTTP_PROXY_PASS_STR = "connection.http_proxy_pass";


	public static final String CONNECTION_USE_HTTP_AUTH_BOOL = "connection.use_http_auth";

	public static final String CONNECTION_USE_SOCKS5_AUTH_BOOL = "connection.use_socks5_auth";

	public static final String CONNECTION_HTTP_PROXY_USER_STR = "connection.http_proxy_user";

	public static final String CONNECTION_SOCKS_PROXY_STR = "connection.socks_proxy";

	public static final String CONNECTION_SOCKS_PROXY_USER_STR = "connection.socks_proxy_user";

	public static final String CONNECTION_SOCKS_PROXY_PASS_STR = "connection.socks_proxy_pass";

	public static final String CONNECTION_SOCKET_TIMEOUT = "connection.timeout";

	public static final String CONNECTION_RETRIES_DELAY = "connection.retries.delay";


	// patch options
	public static final String BACKUP_NO_COMPRESSION_FILTER_STR = "backup.nocompression.filter";

	public static final String BACKUP_NO_COMPRESSION_FILTER_ON_BOOL = "backup.nocompression.filter.on";

	public static final String BACKUP_FILTERS_FORCE_INITIAL_BOOL = "backup.filters.force_initial";

	public static final String BACKUP_EXCLUSION_FILTERS_SPEC_STR = "backup.exclusion.filters.spec";

	public static final String PATCH_ENABLE_DELTA_BLOCKING_BOOL = "patch.enable.delta.blocking";

	public static final String PATCH_NO_CACHE_ALGO_START_INT = "patch.nocache_algo_start";

	public static final String PATCH_NO_CACHE_ALGO_BLOCK_SIZE_INT = "patch.nocache_algo.blocksize";

	public static final String PATCH_ABORT_BAD_BOOL = "patch.abort_bad";

	public static final String PATCH_BAD_MATCH_THRESHOLD_INT = "patch.bad_match_threshold";

	public static final String PATCH_BAD_BLOCK_THRESHOLD_INT = "patch.bad_block_threshold";

	public static final String PATCH_DELTA_FILE_SIZE_BOOL = "patch.delta.file.size.on";

	public static final String PATCH_DELTA_FILE_EXT_BOOL = "patch.delta.file.ext.on";

	public static final String PATCH_DELTA_FILE_EXT_STR = "patch.delta.file.ext.str";

	public static final String PATCH_DELTA_COND_OR_BOOL = "patch.delta.cond.or";

	// security options
	public static final String SECURITY_LAST_LEVEL_INT = "security.last_level";

	// locale options
	public static final String LOCALE_LANG_CODE = "locale.lang.code";



//scheduler options
	public static final String SCHEDULER_SETTINGS = "scheduler.";

	public static final String SCHEDULER_DISPLAY_WARNING_BOOL = "scheduler.displaywarning";

	public static final String SCHEDULER_TIME_INT = "scheduler.time";

	public static final String SCHEDULER_DAYS_WARNING_INT = "scheduler.dayswarning";

	public static final String SCHEDULER_IS_ACTIVE_BOOLEAN = "scheduler.active";

	public static final String SCHEDULER_ADVANCED_SCHEDULE_BOOL = "scheduler.advancedschedule";


//plugin options
	public static final String PLUGINS_ENABLED_UID_BOOL = "plugins.enabled.uid.";


//disaster recovery options
	public static final String DR_BACKUP_BOOL = "dr.backup";

	public static final String DR_SERVER_BACKUP_BOOL = "dr.server.backup";

	public static final String DR_SERVER_BACKUP_USE_PROXY = "dr.server.backup.use.proxy";

	public static final String DR_SERVER_ADDRESS_STR = "dr.server.backup.address";

	public static final String DR_SERVER_PORT_INT = "dr.server.backup.port";

	public static final String DR_DISK_BACKUP_BOOL = "dr.disk.backup";

	public static final String DR_DISK_BACKUP_PATH_STR = "dr.disk.backup.path";

	public static final String DR_SERVER_RESTORE_BOOL = "dr.server.restore";

	public static final String DR_SERVER_RESTORE_USE_PROXY = "dr.server.restore.use.proxy";

	public static final String DR_SERVER_RECOVER_ADDRESS_STR = "dr.server.recover.address";

	public static final String DR_SERVER_RECOVER_PORT_INT = "dr.server.recover.port";

	public static final String DR_BACKUP_REBUILD_IDX_BOOL = "dr.backup.rebuildidx";

	public static final String SECURITY_SSL_CIPHER_STR = "security.ssl.cipher";

	public static final String SECURITY_SSL_NO_ENCRYPTION_CIPHER_STR = "security.ssl.no.encryption.cipher";

	/**
	 * Stays null when no profiled file was found and none has been assigned; save treats null as
	 * "nothing profiled" and deletes the profiled file.
	 */
	private Properties profiledProperties = null;

	/**
	 * Holds the loaded user values with the profiled set as its overruling layer; getProperties
	 * hands out this live object, so edits made through it skip the wrapper.
	 */
	private SupersedableProperties properties;

	/**
	 * Created only after loading finishes, and every typed getter and setter goes through it.
	 */
	private PropertiesWrapper wrapper;

	/**
	 * Package-private; throws IOException when either file exists but cannot be read, for example
	 * a user path that names a directory.
	 */
	UserSettings(final File userPath, final File profiledPath) throws IOException {
		// isFile rejects both a missing path and a directory, leaving profiledProperties null so
		// the layered object is built with a null overruling set.
		if (profiledPath.isFile()) {
			profiledProperties = new Properties();

			InputStream in = new FileInputStream(profiledPath);

			// The finally block closes the stream even when load throws on malformed input.
			try {
				profiledProperties.load(in);
			} finally {
				in.close();
			}
		}

		// Must come after the profiled load, because the overruling set is passed in at
		// construction.
		properties = new SupersedableProperties(profiledProperties);

		if (userPath.exists()) {
			InputStream in = new FileInputStream(userPath);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} else {
			// Defaults are seeded only when no user file exists; an existing file that lacks these
			// keys gets none of them. Values are stored as strings, so getInt(BACKUP_PRIORITY_INT,
			// x) later parses "4" back to 4.
			properties.setProperty(BACKUP_MAX_RETRY_INT, "4");
			properties.setProperty(BACKUP_CACHE_TIME_INT, "14");
			properties.setProperty(BACKUP_PRIORITY_INT, "4");
			properties.setProperty(BACKUP_SEGMENT_LIMIT_INT, "10");
			properties.setProperty(SECURITY_LAST_LEVEL_INT, "0");
			properties.setProperty(BACKUP_SEGMENTED_BOOL, "false");
			properties.setProperty(CONNECTION_USE_DEFAULT_PROXY_BOOL, "true");
		}
		// Built before the next line, which reads through it via getBoolean.
		wrapper = new PropertiesWrapper(properties);
		// A fresh install has no stored flag, so the default true enables the profiled layer from
		// the start.
		properties.setEnabled(getBoolean(PROFILING_ON_BOOL, true));
	}

	public final boolean getBoolean(final String key, final boolean defaultValue) {
		return wrapper.getBoolean(key, defaultValue);
	}

	public final int getInt(final String key, final int defaultValue) {
		return wrapper.getInt(key, defaultValue);
	}

	/**
	 * Reads with the default, then clamps, so a missing key's default is clamped too. Example: min
	 * 1, max 10, stored "25" gives 10; stored "0" gives 1. The low bound is checked first, so when
	 * minValue > maxValue any value below minValue returns minValue.
	 */
	public final int getInt(final String key, final int defaultvalue, final int minValue, final int maxValue) {
		int retVal = wrapper.getInt(key, defaultvalue);
		if (retVal < minValue)
			retVal = minValue;
		else if (retVal > maxValue)
			retVal = maxValue;
		return retVal;
	}

	public final long getLong(final String key, final long defaultValue) {
		return wrapper.getLong(key, defaultValue);
	}

	/**
	 * Returns the live object, not a copy.
	 */
	public Properties getProperties() {
		return properties;
	}

	public final String getString(final String key) {
		return wrapper.getString(key);
	}

	public final String getString(final String key, final String defaultVal) {
		return wrapper.getString(key, defaultVal);
	}

	/**
	 * Asks the layered properties whether the key's value comes from the profiled set.
	 */
	public boolean isProfiled(final String key) {
		return properties.isOverrided(key);
	}

	/**
	 * Uses the same default of true as the constructor, so both agree when the key was never
	 * stored.
	 */
	public boolean isProfilingUsed() {
		return getBoolean(PROFILING_ON_BOOL, true);
	}

	public String remove(final String key) {
		return wrapper.remove(key);
	}

	public final void setBoolean(final String key, final boolean value) {
		wrapper.setBoolean(key, value);
	}

	public final void setInt(final String key, final int value) {
		wrapper.setInt(key, value);
	}

	public final void setLong(final String key, final long theLong) {
		wrapper.setLong(key, theLong);
	}

	/**
	 * Stores the flag as a user setting and then switches the layer, keeping what save writes in
	 * line with the in-memory state.
	 */
	public void setProfilingUsed(final boolean profiling) {
		setBoolean(PROFILING_ON_BOOL, profiling);
		properties.setEnabled(profiling);
	}

	/**
	 * Fills a fresh Properties from the given set with BackupUtils.copyInto and installs it as the
	 * overruling layer. It also keeps it in profiledProperties, so the next save writes this set.
	 * This is the only synchronized method here.
	 */
	public synchronized void assignProfiledSettings(final Properties profiled) {
		Properties newProfiles = new Properties();
		BackupUtils.copyInto(profiled, newProfiles);
		properties.setOverrulingProperties(newProfiles);
		profiledProperties = newProfiles;
	}

	public final void setString(final String key, final String value) {
		wrapper.setString(key, value);
	}

	/**
	 * Writes the user file first, so a failure there throws before the profiled path is touched.
	 */
	void save(final File userPath, final File profiledPath) throws IOException {

		OutputStream out = new FileOutputStream(userPath);
		try {
			// Properties.store writes the given header comment and a timestamp comment before the
			// entries.
			properties.store(out, "[usersettings]");
			out.flush();
		} finally {
			out.close();
		}

		// Opening a FileOutputStream creates or truncates the profiled file before the branch
		// below decides between writing and deleting.
		out = new FileOutputStream(profiledPath);
		try {
			// Profiled entries are written only while profiling is on and there are some. Otherwise
			// delete is called on the profiled file.
			if (isProfilingUsed() && profiledProperties != null)
				profiledProperties.store(out, "[usersettings]");
			else
				profiledPath.delete();
			out.flush();
		} finally {
			out.close();
		}
	}
}

package com.jalvelio.backup5.service;

import java.util.Properties;

/**
 * class implements HealthCheckResults as java.util.Property class. this class
 * exists mainly to group and describe the property names used for
 * health check results
 */
public class HealthCheckResults extends Properties {

	/** last total memory value determined during health check **/
	public static final String MEMORY_LAST_TOTAL = "memory.last.total";

	/** last free memory value determined during health check **/
	public static final String MEMORY_LAST_FREE = "memory.last.free";

	/** last max memory value determined during health check **/
	public static final String MEMORY_LAST_MAX = "memory.last.max";

	/** maximum total memory value determined during health check **/
	public static final String MEMORY_MAX_TOTAL = "memory.max.total";

	/** minimum free memory value determined during health check **/
	public static final String MEMORY_MIN_FREE = "memory.min.free";

	/** maximum max memory value determined during health check **/
	public static final String MEMORY_MAX_MAX = "memory.max.max";

	/** start of health check in ms since epoche **/
	public static final String HEALTH_CHECK_START_TIMESTAMP = "health.check.start.timestamp";

	/** end of health check in ms since epoche **/
	public static final String HEALTH_CHECK_END_TIMESTAMP = "health.check.end.timestamp";

	/** java dateformat mask to be used in order to convert timestamps **/
	public static final String HEALTH_CHECK_TIMESTAMP_MASK = "health.check.timestamp.mask";

	/** duration of health check in ms **/
	public static final String HEALTH_CHECK_DURATION = "health.check.duration";

	/** backup data size in kB **/
	public static final String DATA_TOTAL_SIZE = "data.total.size";

	/** backup data file count **/
	public static final String DATA_NUM_FILES = "data.num.files";

	/** backup data directory count **/
	public static final String DATA_NUM_DIRS = "data.num.dirs";

	/** backup data overall entry count **/
	public static final String DATA_NUM_FILES_AND_DIRS = "data.num.files.and.dirs";

	/** mandatory data file count **/
	public static final String DATA_MANDATORY_FILES_COUNT = "data.mandatory.files.count";

	/** mandatory data size in kB **/
	public static final String DATA_MANDATORY_FILES_SIZE = "data.mandatory.files.size";

	/**
	 * start of disk usage properties block. Properties are set as regular
	 * properties and a disk usage table.
	 * the regular property names consist of the disk usage prefix and the
	 * drive name followed by '.free.space' or '.total.space'.
	 */
	public static final String DISK_USAGE_PREFIX = "disk.usage.";

	/** see disk.usage.prefix for details on free space suffix **/
	public static final String DISK_USAGE_FREE_SPACE_SUFFIX = ".free.space";

	/** see disk.usage.prefix for details on total space suffix **/
	public static final String DISK_USAGE_TOTAL_SPACE_SUFFIX = ".total.space";

	/** disk usage table **/
	public static final String DISK_USAGE_TABLE = "disk.usage.table";

	/**
	 * start of speed properties block. in case of speed error, all other
	 * values are set to 0.
	 */
	public static final String SPEED_ERROR = "speed.error";

	/** block size used for speed test in bytes **/
	public static final String SPEED_BLOCK_SIZE = "speed.block.size";

	/** overall bytes sent or received during test **/
	public static final String SPEED_BYTES_SENT = "speed.bytes.sent";

	/** total time taken in ms during test
	 **/
	public static final String SPEED_TOTAL_TIME = "speed.total.time";

	/** estimate kb per second **/
	public static final String SPEED_ESTIMATE_PER_SEC = "speed.estimate.per.sec";

	/**start of service rights check section. access values are true or false**/
	public static final String SERVICE_DISPLAY_NAME = "service.display.name";
	/**
	 * Keys here are flat strings, and the dots are only a naming convention, so a block is found
	 * by key prefix. Disk keys are built from parts: drive C gives disk.usage.C.free.space. A scan
	 * for the disk.usage. prefix also matches disk.usage.table.
	 */
	public static final String SERVICE_SHORT_NAME = "service.short.name";
	public static final String SERVICE_ACCOUNT_NAME = "service.account.name";
	/**
	 * When written with store(), backslashes in a path are escaped, and load() restores them.
	 */
	public static final String SERVICE_INSTALL_PATH = "service.install.path";
	/**
	 * Access flags hold the text true or false. A flag that was never set reads back as null from
	 * getProperty. Boolean.valueOf maps null and any other text to false, so check that the key is
	 * present first when absence matters.
	 */
	public static final String SERVICE_CACHE_ACCESS = "service.cache.access";
	public static final String SERVICE_TEMP_ACCESS = "service.temp.access";
	public static final String SERVICE_LOGS_ACCESS = "service.logs.access";
	public static final String SERVICE_DB_ACCESS = "service.db.access";
}

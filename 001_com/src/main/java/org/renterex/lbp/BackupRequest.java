package org.renterex.lbp;

import com.renterex.fileutils.BackupStats;
import com.renterex.fileutils.index.IndexFile;

/**
* queues a backup request.
*
* 
*/
public class BackupRequest extends LbpRequest
{
	/** the index file of the backup **/
	private IndexFile indexFile;

	/** contains stats about the backup **/
	private BackupStats stats;

	/**
	 * No password requestor is passed; only the index file and stats are kept.
	 */
	public BackupRequest(IndexFile indexFile, BackupStats stats)
	{
		this.indexFile = indexFile;
		this.stats = stats;
	}

	public BackupStats getBackupStats() { return stats; }

	public IndexFile getIndexFile() { return indexFile; }

	public int getRequestGroupID() { return BACKUP_REQUEST; }
}

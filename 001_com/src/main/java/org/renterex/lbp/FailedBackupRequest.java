package org.renterex.lbp;

import com.renterex.fileutils.BackupAnalysis;

/**
* called when client attempts to do backup, but fails due to some error.
*
* 
*/
public class FailedBackupRequest extends LbpRequest
{
	/** contains analysis about this backup  */
	private BackupAnalysis analysis;
	public FailedBackupRequest(BackupAnalysis analysis)
	{
		// No GUI owner exists here, so the owner is null. The requestor itself is null when none
		// is registered.
		super(ClientFactory.getPasswordRequestor(null));
		this.analysis = analysis;
	}

	public int getRequestGroupID()
	{
		return ClientThread.NOTIFY_FAILED_BACKUP;
	}

	public BackupAnalysis getAnalysis() { return analysis; }
}

/*
 * Extends the restore request with a restore date and resume state, namely the last index entry
 * and a resume position, which callers set and read back. It reports the push-restore request
 * group.
 */
package org.renterex.lbp;

import com.renterex.fileutils.index.IndexRowEntry;

import java.io.File;
import java.util.Date;

public class PushRestoreRequest extends RestoreRequest{
	private Date restoreDate;
	private IndexRowEntry lastEntry;
	/**
	 * Stays zero until setLastResumePos is called.
	 */
	private long lastResumePos;

	public PushRestoreRequest(Date restoreDate, File restoreDir, PasswordRequestor pwRequestor)
	{
		super(restoreDir, pwRequestor);
		this.restoreDate = restoreDate;
	}

	public void setRestoreDate(Date restoreDate) {
		this.restoreDate = restoreDate;
	}

	public Date getRestoreDate() {
		return restoreDate;
	}

	public File getRestoreDir() {
		return restoreDir;
	}
	
	public int getRequestGroupID() {
		return LbpRequest.PUSH_RESTORE_REQUEST;
	}
	
	public IndexRowEntry getLastEntry() {
		return lastEntry;
	}
	
	public void setLastEntry(IndexRowEntry l) {
		lastEntry = l;
	}
	
	public long getLastResumePos() {
		return lastResumePos;
	}
	
	public void setLastResumePos(long l) {
		lastResumePos = l;
	}
}

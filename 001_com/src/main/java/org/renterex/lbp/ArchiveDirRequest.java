package org.renterex.lbp;

import java.util.Date;

/**
* request to get entries from the archive for a given date.
*
* 
*/
public class ArchiveDirRequest extends LbpRequest
{
	/** the archive directory date **/
	private Date dirDate;

	/**
	 * The date selects which archive directory is listed; it is stored as given.
	 */
	public ArchiveDirRequest(Date date, PasswordRequestor passReq) {
		super(passReq);
		dirDate = date;
	}

	public Date getDirDate() { return dirDate; }

	public int getRequestGroupID() { return RESTORE_REQUEST; }
}

package org.renterex.lbp;

/**
* @see ArchiveDirRequest
*
* 
*/
public class ArchiveDatesRequest extends LbpRequest
{
	public ArchiveDatesRequest(PasswordRequestor passReq)
	{
		passwordRequestor = passReq;
	}

	/**
	 * Shares the restore request group with the archive directory and file requests.
	 */
	public int getRequestGroupID()
	{
		return RESTORE_REQUEST;
	}
}

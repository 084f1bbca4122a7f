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
	 * Shares group 1 with the archive directory and file requests.
	 */
	public int getRequestGroupID()
	{
		return 1;
	}
}

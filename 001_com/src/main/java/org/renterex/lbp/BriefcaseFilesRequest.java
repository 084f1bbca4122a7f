package org.renterex.lbp;

import com.renterex.fileutils.HashFile;

import java.io.File;

/**
* request from the briefcase the inclusive files from the hashFile.
*
* 
*/
public class BriefcaseFilesRequest extends ArchiveFilesRequest
{
	public BriefcaseFilesRequest(HashFile hashFile, File destDir, PasswordRequestor passReq)
	{
		super(hashFile, destDir, passReq);
	}

	/**
	 * Carries the same data as an archive files request; only the briefcase request group sets it apart.
	 */
	@Override public int getRequestGroupID() { return BRIEFCASE_REQUEST; }
}

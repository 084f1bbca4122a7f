package org.renterex.lbp;

import com.renterex.fileutils.HashFile;

import java.io.File;

/**
* request from the archive the inclusive files from the hashFile
*
* 
*/
public class ArchiveFilesRequest extends RestoreRequest
{
	/** the hash file listing the requested files **/
	private HashFile hashFile;

	/**
	 * destDir goes to RestoreRequest. The hash file names which archived files to fetch and can be
	 * replaced through setHashFile.
	 */
	public ArchiveFilesRequest(HashFile hashFile, File destDir, PasswordRequestor passReq) {
		super(destDir, passReq);
		this.hashFile = hashFile;
	}

	public HashFile getHashFile() { return hashFile; }

	public void setHashFile(HashFile hashFile)
	{
		this.hashFile = hashFile;
	}

	public int getRequestGroupID() { return RESTORE_REQUEST; }
}

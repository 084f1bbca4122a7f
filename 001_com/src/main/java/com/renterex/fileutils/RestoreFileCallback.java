package com.renterex.fileutils;

import java.io.File;

public interface RestoreFileCallback
{
	public static final int OVERWRITE = 0;
	public static final int SKIP = 1;
	public static final int OVERWRITE_ALL = 2;
	public static final int SKIP_ALL = 3;

	
	/**@param newfd - the intended File extraction target*/
	public boolean createFileFail(File newfd);

	/**@param newd - the intended Directory File extraction target*/
	public boolean createDirFail(File newd);

	/**@param newfd - the intended File extraction target
		@param bkfd - the FileData in the currently opened backup segment which is intended to be written as the new file.*/
	public int fileExists(File newfd, Fdata bkfd);
}

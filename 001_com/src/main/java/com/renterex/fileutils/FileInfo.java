package com.renterex.fileutils;

import java.io.File;

/**
 * Attributes of one file or dir entry; links and locked entries can be told apart.
 */
public interface FileInfo {
	public boolean isDirectory();

	/**
	 * Tells if the referred object is a link to an object (eg. unix like symlink)
	 * @return boolean
	 */
	public boolean isLink();
	public String getFileName();
	public String getPath();
	public File getFile();
	public long getFileSize();
	/**
	 * Is this resource hidden
	 * @return boolean
	 */
	public boolean isHidden();
	/**
	 * Is this resource locked or otherwise unaccessible (is applicable) as normal file to be simply read or written to.
	 * @return boolean
	 */
	public boolean isLocked();
}

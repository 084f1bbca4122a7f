package com.renterex.fileutils;

/**
 * Link and hidden status are not detected. Both are always reported false.
 */
public class NativeWin32File extends FileInfoImp {

	public NativeWin32File(String parentDirname) {
		super(parentDirname);
	}

	/**
	 * Returns true if the file is a Link
	 */
	public boolean isLink() {
		return false;
	}

	/**
	 * Returns true if the file is Hidden
	 */
	public boolean isHidden() {
		return false;
	}

}

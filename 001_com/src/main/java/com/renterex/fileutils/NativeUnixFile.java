/*
 * Treats names starting with '.' as hidden; an empty filename makes isHidden throw.
 */
package com.renterex.fileutils;

public class NativeUnixFile extends FileInfoImp {
	protected boolean link;

	public NativeUnixFile(String parentDirname) {
		super(parentDirname);
	}

	public boolean isLink() {
		return link;
	}

	public boolean isHidden() {
		return filename.charAt(0) == '.';
	}
}

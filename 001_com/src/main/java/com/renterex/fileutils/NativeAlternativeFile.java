/*
 * Adapts a java.io.File to FileInfoImp, as JavaDirIterator uses it. Root entries always count as
 * directories and use their full path as both name and path.
 */
package com.renterex.fileutils;

import java.io.File;

public class NativeAlternativeFile extends FileInfoImp {
	private boolean isRoot;

	public NativeAlternativeFile(File f, boolean isRoot, String dirname) {
		super(dirname);
		this.file = f;
		this.isRoot = isRoot;
	}

	public boolean isLink() {
		return false;
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public boolean isDirectory() {
		return isRoot || file.isDirectory();
	}

	@Override
	public String getFileName() {
		return isRoot ? file.getPath() : file.getName();
	}

	@Override
	public String getPath() {
		// Non-root paths join parentDirname and the name with no separator added, so parentDirname
		// must already end with one.
		return isRoot ? file.getPath() : parentDirname + file.getName();
	}

	@Override
	public long getFileSize() {
		return file.length();
	}

	void setFile(File f) {
		file = f;
	}
}

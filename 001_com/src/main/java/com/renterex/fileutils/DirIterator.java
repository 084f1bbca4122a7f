/*
 * Walks directory entries: check hasMoreFiles before each nextFile, then close.
 */
package com.renterex.fileutils;

public interface DirIterator
	{
	public FileInfo nextFile();

	public boolean hasMoreFiles();

	public void close();
	}

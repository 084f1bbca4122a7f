/*
 * Callbacks for an indexing pass, covering a newly added file name, removed directories or files,
 * changed entries and entries left in place (resting). Each callback returns an int and may throw
 * IndexingException.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexingException;

import java.io.IOException;

public interface IndexingListener {

	public abstract int added(String fullname)
			throws IndexingException;

	public abstract int removedDir(String dirname, String dirId)
			throws IndexingException;

	public abstract int removedFile(IndexRowEntry current, String dirId)
			throws IndexingException;

	public abstract int changed(IndexRowEntry current, String dirId)
			throws IndexingException;

	public abstract int restingDir(IndexRowEntry current)
			throws IndexingException, IOException;

	public abstract int restingFile(IndexRowEntry current,
			String dirId) throws IndexingException;

}

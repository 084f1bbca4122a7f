/*
 * Declares per-entry handlers for added, resting, changed and removed files and for removed and
 * resting directories; all but restingDir take a directory id as a string.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexingException;

import java.io.IOException;

public interface FileHandler {
	/**
	 * added takes a plain filename, while the other file handlers take an IndexRowEntry.
	 */
	int added(String filename,String dirId) throws BackupException, IOException,IndexingException,InterruptedException;
	void restingFile(IndexRowEntry file,String dirId) throws IndexingException,IOException,BackupException,InterruptedException;
	void changed(IndexRowEntry file,String dirId) throws BackupException, IOException,IndexingException,InterruptedException;
	void removedFile(IndexRowEntry file,String dirId) throws IndexingException,IOException;
	int removedDir(String filename,String givenDirId) throws IndexingException,IOException;
	int restingDir(IndexRowEntry file) throws IndexingException,IOException;
}

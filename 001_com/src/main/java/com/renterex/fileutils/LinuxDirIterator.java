package com.renterex.fileutils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Keeps one entry of lookahead: nextFile returns the stored entry and then fetches the following
 * one.
 */
class LinuxDirIterator implements DirIterator {
    private long handle;
    private NativeUnixFile nextfile, prevfile, currentfile;
    private boolean morefiles;
    private String filter;
    private String dir;

    public LinuxDirIterator(String dir, String filter) throws FileNotFoundException, IOException {
	this.filter = filter;
	this.dir = dir;
	handle = 0;

	NativeUnixFile nuf = new NativeUnixFile(this.dir);
	handle = LinuxFileNatives.nativeFindFirstFile(dir, nuf, filter);
	// If the first entry is '.' or '..' then discard it and fetch another

	if (nuf.getFileName().equals(".") || nuf.getFileName().equals("..")) {
	    try {
		nuf = LinuxFileNatives.nativeFindNextFile(handle, this.dir, nuf, filter);
	    } catch (IOException ex) {
		// Frees the native handle before rethrowing so that a failed constructor does not leak it.
		close();
		throw ex;
	    }
	}
	if (nuf != null) {
	    nextfile = nuf;
	    morefiles = true;
	}
    }

    public FileInfo nextFile() {
	prevfile = nextfile;
	if (morefiles) {
	    currentfile = new NativeUnixFile(dir);
	    try {
		currentfile = LinuxFileNatives.nativeFindNextFile(handle, dir, currentfile, filter);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    // A null result from the native call marks the end of the listing.
	    if (currentfile == null) {
		morefiles = false;
	    }
	    nextfile = currentfile;
	    return prevfile;
	}
	throw new NoSuchElementException();
    }

    public boolean hasMoreFiles() {
	return morefiles;
    }

    public void close() {
	if (handle != 0) {
	    LinuxFileNatives.nativeFindClose(handle);
	}
	// Resetting the handle makes close safe to call more than once.
	handle = 0;
    }

    protected void finalize() {
	// Releases the native handle if close was never called.
	close();
    }
}

/*
 * Walks a directory listing, or the file system roots, taken once when the iterator is built, and
 * hands out each entry as a NativeAlternativeFile. index always points at the next entry to
 * return. construct starts it at -1, and incIndex moves it past names that fail the wildcard
 * filter and, for the roots listing, past drives that BackupUtils.isBackupDrive rejects. With
 * reuseItem, one wrapper object is refilled on every nextFile call, so a caller must copy what it
 * needs before calling again.
 */
package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.NoSuchElementException;

class JavaDirIterator implements DirIterator {
    private File[] files;
    private String dirPath;
    private int index;
    private boolean morefiles;
    private boolean closed;
    private boolean reuseItem = false;
    private NativeAlternativeFile currentItem = null;
    private String filter = null;
    private boolean isRootIterator;

    public JavaDirIterator(String dir, String filter, boolean reuseItem) throws FileNotFoundException {
	this.isRootIterator = false;
	// A lone '*' is treated as no filter, so every entry is returned without calling inFilter.
	if (filter != null && filter.equals("*")) {
	    filter = null;
	}
	this.filter = filter;
	dirPath = dir;
	File f = new File(dir);
	files = f.listFiles();
	// listFiles gives null when the path is not a directory or on an I/O error, and that is
	// reported as FileNotFoundException rather than as an empty iteration.
	if (files == null) {
	    throw new FileNotFoundException("Either the string '" + dir + "' does not represent a directory " + "or there has been an IOException");
	}
	construct(reuseItem);
    }

    public JavaDirIterator(boolean reuseItem) throws FileNotFoundException {
	isRootIterator = true;
	filter = null;
	dirPath = "Parent of Roots e.g. My Computer";
	files = File.listRoots();
	construct(reuseItem);
    }

    private void construct(boolean reuseItem) {
	this.reuseItem = reuseItem;
	morefiles = false;
	index = -1;
	incIndex();
	// The shared wrapper is created only when there is an entry to return; on an empty listing
	// nextFile throws before it would use it.
	if (reuseItem && hasMoreFiles()) {
	    currentItem = new NativeAlternativeFile(null, isRootIterator, dirPath);
	}
    }

    public FileInfo nextFile() {
	if (hasMoreFiles()) {
	    if (reuseItem) {
		currentItem.setFile(files[index]);
	    } else {
		currentItem = new NativeAlternativeFile(files[index], isRootIterator, dirPath);
	    }
	    // Advancing right after each return keeps index on the next match, so hasMoreFiles is only
	    // a bounds check.
	    incIndex();
	    return currentItem;
	}
	throw new NoSuchElementException();
    }

    public boolean hasMoreFiles() {
	if (files == null) {
	    return false;
	}
	return (index < files.length);
    }

    private void incIndex() {
	index++;

	if (filter != null) {
	    for (; index < files.length; index++) {
		if (inFilter(files[index])) {
		    break;
		}
	    }
	}

	// If root get backup roots only
	if (isRootIterator) {
	    while (index < files.length && !BackupUtils.isBackupDrive(files[index].getPath())) {
		index++;
	    }
	}
    }

    public void close() {
	closed = true;
    }

    /**
     * Only the first '*' counts, and text before it is ignored. "*.txt" matches names ending in
     * ".txt". "*abc*" matches names containing "abc". The name and the filter are both lowercased,
     * and a filter without '*' matches nothing.
     */
    private final boolean inFilter(File f) {
	String fn = f.getName().toLowerCase();
	// Trace: for "*.txt" this gives 1 and len is 4; the last char is not '*', so the pattern is
	// substring(1,5), ".txt". For "*abc*" the pattern is substring(1,4), "abc".
	int f_star_inx = filter.indexOf('*') + 1;
	int len = filter.length() - 1;

	if (f_star_inx <= 0) {
	    return false;
	} else {
	    if (filter.charAt(len) == '*') { // ends with '*': match text between the stars
		String pattern = filter.substring(f_star_inx, len).toLowerCase();
		if (fn.indexOf(pattern) >= 0) {
		    return true;
		}
	    } else { // no trailing '*': match the name's suffix
		String pattern = filter.substring(f_star_inx, len + 1).toLowerCase();
		if (fn.endsWith(pattern)) {
		    return true;
		}
	    }
	}
	return false;
    }
}

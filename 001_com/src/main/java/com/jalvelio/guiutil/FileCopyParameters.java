/*
 * Holds the settings for one folder copy in mutable fields: source and destination folders,
 * whether to recurse, an extension list and a child-folder prefix. The constructor sets all five,
 * and each setter can replace one later.
 */
package com.jalvelio.guiutil;

import java.io.File;

/**
 * Simple data class for use with iotasks
 * 
 */
public class FileCopyParameters {
	private File from;
	private File to;
	/**
	 * The only constructor always overwrites this false default with its argument.
	 */
	private boolean recurse=false;
	/**
	 * Stored and returned as the same array reference, so later edits to the caller's array show
	 * through getExts.
	 */
	private String[] exts;
	private String childFolderStart;
	
	public FileCopyParameters(File from_, File to_, boolean recurse_,
							  String[] exts_, String childFolderStart_){
		from = from_;
		to = to_;
		recurse = recurse_;
		exts = exts_;
		childFolderStart = childFolderStart_;
	}

	public File getFrom() {
		return from;
	}
	public File getTo() {
		return to;
	}
	public String[] getExts() {
		return exts;
	}
	public boolean isRecursive() {
		return recurse;
	}
	public String getChildFolderStart() {
		return childFolderStart;
	}
	public void setFrom(File from) {
		this.from = from;
	}
	public void setTo(File to) {
		this.to = to;
	}
	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}
	public void setExts(String[] exts) {
		this.exts = exts;
	}
	public void setChildFolderStart(String childFolderStart) {
		this.childFolderStart = childFolderStart;
	}
}

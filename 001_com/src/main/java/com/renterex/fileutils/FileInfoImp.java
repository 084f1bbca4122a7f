/*
 * Partial FileInfo base whose subclasses fill in the name, size and directory flag; the path is
 * the parent folder string joined to the name with no separator added, so the parent string is
 * expected to end with one. Instances order by file name.
 */
package com.renterex.fileutils;

import java.io.File;

public abstract class FileInfoImp implements FileInfo,Comparable {
	protected String filename,parentDirname;
	protected boolean directory;
	protected long filesize,fileattrib;
	protected File file=null;
	
	public String getFileName() {return this.filename;}
	public boolean isDirectory(){return this.directory;}
	public long getFileSize(){return this.filesize;}
	public boolean isLocked() {return false;}
	public String getPath(){
		return this.parentDirname+this.filename;
	}
	public File getFile(){
		// Created once on first use and cached for later calls.
		if(this.file==null) this.file=new File(this.getPath());
		return this.file;
	}
	
	protected FileInfoImp(String parentFolder) {
		this.parentDirname=parentFolder;
	}
	public int compareTo(Object obj) {		
		return this.getFileName().compareTo(((FileInfo)obj).getFileName());
	}

}

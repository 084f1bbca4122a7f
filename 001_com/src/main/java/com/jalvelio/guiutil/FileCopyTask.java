package com.jalvelio.guiutil;

import com.jalvelio.util.IoUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Copies the files of one folder into another, keeping counts for a
 * progress display.
 * 
 * The task is one-shot, you need to instantiate it again if you need to run the
 * task again.
 */
public class FileCopyTask implements Task{
	protected FileCopyParameters params;
	protected FileFilter filter;
	protected String currentFilename="";
	protected int currentValue=0;
	protected int max=0;
	protected boolean success=true;
	protected boolean done=false;
	
	// Must have properties set
	public FileCopyTask(FileCopyParameters params){
		this.params = params;
	}
	
	/**
	 * Must run before doTask. It requires both paths to be existing directories and builds the
	 * filter. With null or empty exts the filter stays null, so every file is counted and copied.
	 */
	public void configure() throws NullPointerException, 
							FileNotFoundException, IllegalArgumentException {
		if(params.getFrom()==null){
			throw new NullPointerException("from");
		}
		if(params.getTo()==null){
			throw new NullPointerException("to");
		}
		
		if(!params.getFrom().exists()){
			throw new FileNotFoundException(params.getFrom().getAbsolutePath());
		}
		
		if(!params.getTo().exists()){
			throw new FileNotFoundException(params.getTo().getAbsolutePath());
		}
		
		if(!params.getFrom().isDirectory()){
			throw new IllegalArgumentException(params.getFrom().getAbsolutePath());
		}
		
		if(!params.getTo().isDirectory()){
			throw new IllegalArgumentException(params.getTo().getAbsolutePath());
		}
		
		// just create the file filter
		if(params.getExts()!=null && params.getExts().length>0){
			filter = new FileFilter(){
				public boolean accept(File f){
					if(f.isDirectory()){
						return false;
					}
					
					// The path is lowercased but the entries are not, so "FILE.TXT" matches ".txt"
					// and never ".TXT".
					String fpath = f.getAbsolutePath().toLowerCase();
					String[] tmpexts = params.getExts();
					
					for (int i = 0; i < params.getExts().length; i++) {
						if(fpath.endsWith(tmpexts[i])){
							return true;
						}	
					}
					
					return false;
				}
			};
		}
	}
	
	/**
	 * Does the items before the copy task procedure. 
	 * By default returns true. Return false from it if you want to stop
	 * the main copy task procedure from running.
	 * @return true if you want to go ahead with the copy, false to exit
	 */
	public boolean beforeCopy(){
		//get a count of all the items we're going to copy so this can be
		//used with the progress monitor
		IoUtils.FileCallback counter = new IoUtils.FileCallback(){
			public boolean handleFile(File f){
				// max is never reset, so a second call would double the count; this is one reason
				// the task is one-shot.
				max++;
				return true;
			}
		};
		// Uses the same filter and recursion flag as copyDirectory below, so max is taken over the
		// same selection of files the copy works on.
		IoUtils.eachFile(params.getFrom(), counter, params.isRecursive(), 
				filter);
		return true;
	}
	
	public void doTask(){
		//do the dry run in a separate method so subclasses can
		//get the count before the recursive copy has started
		if (!beforeCopy())
			return ;
		
		//wrap our instance of the counter method, because it only
		//needs calling for each for the files being copied
		IoUtils.FileCallback counter = new IoUtils.FileCallback(){
			public boolean handleFile(File f){
				// Updated once per copied file; getValue and getMessage expose these values for
				// the progress display.
				currentFilename = f.getAbsolutePath();
				currentValue++;
				return true;
			}
		};
		
		//copy the dir tree
		try {
			IoUtils.copyDirectory(
				params.getFrom(), params.getTo(), 
				filter,
				params.isRecursive(), 
				counter);
			success = true;
		} catch (IOException e) {
			// On failure done stays false and afterCopy is never called.
			success = false;
			e.printStackTrace();
			// exit this method
			return;
		}
		
		// run any other code
		if (!afterCopy())
			return;
		
		// set the done flag
		done = true;
	}
	
	/**
	 * Does post-copy work. Intended to be overridden and return false to abort
	 * the rest of the task (done will not be set to true).
	 */
	public boolean afterCopy() {
		return true;
	}

	/**
	 * @return Returns the filter.
	 */
	public FileFilter getFilter() {
		return this.filter;
	}

	/**
	 * @return Returns the params.
	 */
	public FileCopyParameters getParams() {
		return this.params;
	}

	/**
	 * @return Returns the max.
	 */
	public int getMaximum() {
		return this.max;
	}

	/**
	 * @return Returns the current filename.
	 */
	public String getMessage() {
		return this.currentFilename;
	}
	/**
	 * @return Returns the current value.
	 */
	public int getValue() {
		return this.currentValue;
	}
	
	/**
	 * @return Returns the done.
	 */
	public boolean isDone() {
		return this.done;
	}
	
	public boolean isSuccess(){
		return this.success;
	}
}

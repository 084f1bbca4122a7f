/*
 * A File that keeps the absolute path it was given and a reference to that path. It caches each
 * fork size after the first successful native query.
 */
package com.jalvelio.backup5.os.mac;

import java.io.File;
import java.io.IOException;

public class MacFile extends File{
	private String absfname;
	private long dfSize = -1;
	private long rfSize = -1;
	FSRef fsRef;

	public MacFile(String absPath) {
		super(absPath);
		this.absfname = absPath;
		fsRef = new FSRef(absPath);
	}

	public String getAbsolutePath(){
		return absfname;
	}

	public long getResourceForkSize(){
		// -1 means "not yet known". A failed query leaves it at -1, and -1 is returned.
		if(rfSize == -1){
			try{
				rfSize = MacFileSystem.FSGetForkSize(fsRef.getRef(), false);
			}catch(IOException ioe){
			}
		}
		return rfSize;
	}

	public long getDataForkSize(){
		if(dfSize == -1){
			try{
				dfSize = MacFileSystem.FSGetForkSize(fsRef.getRef(), true);
			}catch(IOException ioe){
			}
		}
		return dfSize;
	}

	public long getTotalLength(){
		// The length of the stream MacBackupInputStream produces for this file: both forks plus
		// the 47-byte header.
		return getDataForkSize() + getResourceForkSize() + MacBackupInputStream.HEADERLEN;
	}
}

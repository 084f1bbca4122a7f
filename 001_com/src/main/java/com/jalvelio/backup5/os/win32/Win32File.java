package com.jalvelio.backup5.os.win32;

import java.io.File;
import java.io.IOException;

/**
 * Win32File enables to get extra information about the file and should
 * be used instead of java.io.File when accessing system files. One case
 * like that is when opening a file for read to backup it. If the file is
 * encrypted, then is should probably be backed up in an encrypted form but
 * the current user might not have rights to do so, if encrypted by another
 * user. Thus without knowing about the encryption and not access the file
 * in encrypted form, we will not be able to read any data from the file.
 */

public class Win32File extends File {
	/**
	 * -1 means the attributes have not been fetched yet. A failed GetFileAttributes also leaves
	 * -1, so the fetch is retried on each call. isEncrypted and isDirectory both return false
	 * in that case.
	 */
	private int attrib = -1;
    private String absfname;
    
	public Win32File(String absfname) {
		super(absfname);
		this.absfname = absfname;
	}
	/**
	 * Returns the path exactly as given to the constructor, without resolving it.
	 */
	public String getAbsolutePath() {
		return this.absfname;
	}
	final int getAttributes() {
		if (attrib==-1) {
			try {
				attrib = BackupApi.GetFileAttributes(absfname);
			}
			catch(IOException e) {}
		}
		return attrib;
	}
	public boolean isEncrypted() {
		int a = getAttributes();
		if (a != -1 && (a & BackupApi.FILE_ATTRIBUTE_ENCRYPTED) !=0) 
			return true;
		return false;
	}
	@Override
	public boolean isDirectory() {
		int a = getAttributes();
		if (a != -1 && (a & BackupApi.FILE_ATTRIBUTE_DIRECTORY) !=0) 
			return true;
		return false;
	}
	@Override
	public boolean canRead() {
		return true;
	}
}

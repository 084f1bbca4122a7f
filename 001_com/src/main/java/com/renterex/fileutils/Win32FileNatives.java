/*
 * Java bindings to native Windows file calls: directory enumeration by find handle,
 * change-notification handles, drive-type queries and file moves. The DRIVE_ constants use the
 * Win32 GetDriveType return values, and the MOVEFILE_ constants use the Win32 MoveFileEx flags.
 * Handles are passed around as longs: a find handle comes from nativeFindFirstFile, is advanced
 * with nativeFindNextFile and must be released with nativeFindClose.
 */
package com.renterex.fileutils;

import java.io.IOException;

public class Win32FileNatives{

	public static final int DRIVE_UNKNOWN=0;
	public static final int DRIVE_NO_ROOT_DIR=1;
	public static final int DRIVE_REMOVABLE=2;
	public static final int DRIVE_FIXED=3;
	public static final int DRIVE_REMOTE=4;
	public static final int DRIVE_CDROM=5;
	public static final int DRIVE_RAMDISK=6;


	/**
	 * WinDirIterator treats a returned handle of 0 as failure and otherwise keeps the handle until
	 * it calls nativeFindClose.
	 */
	protected static native long nativeFindFirstFile(String dd,NativeWin32File ff);

	/**
	 * WinDirIterator reads a null return as the end of the listing.
	 */
	protected static native NativeWin32File nativeFindNextFile(long handle,NativeWin32File currentfile);

	protected static native void nativeFindClose(long handle);

	protected static native boolean nativeFindNextChangeNotification(long handle);

	protected static native boolean nativeFindCloseChangeNotification(long notificationHandle);

	protected static native long nativeWaitForSingleObject(long notificationHandle,long timeout);

	/**
	 * Unlike the static nativeDriveType, this instance wrapper rejects null before the native
	 * call.
	 */
	public int getDriveType(final String rootName) {
		if(rootName==null)throw new NullPointerException();
		return nativeDriveType(rootName);
	}

	public static native int nativeDriveType(String pathName);

	/**
	 * Only fixed drives (3) and remote drives (4) count; removable, CD-ROM, RAM disk, unknown and
	 * no-root results all give false.
	 */
	public static boolean isBackupDrive(final String path) {
		switch(nativeDriveType(path)){
		case Win32FileNatives.DRIVE_FIXED: return true;
		case Win32FileNatives.DRIVE_REMOTE: return true;
		default: return false;
		}
	}

	//flags  options that affect the moving of a file.
	public static final int MOVEFILE_REPLACE_EXISTING=1;
	public static final int MOVEFILE_COPY_ALLOWED=2;
	public static final int MOVEFILE_DELAY_UNTIL_REBOOT=4;
	public static final int MOVEFILE_WRITE_THROUGH=8;


	/**
	 * Only the source name is null-checked here. Flags are combined with bitwise OR, e.g.
	 * MOVEFILE_REPLACE_EXISTING | MOVEFILE_WRITE_THROUGH is 9.
	 */
	public static void MoveFileEx(final String existingFileName,final String newFileName, final int flags) throws IOException {
		if(existingFileName==null) throw new NullPointerException();
		MoveFileEx0(existingFileName,newFileName,flags);
	}

	private static native void MoveFileEx0(final String existingFileName,final String newFileName, final int flags) throws IOException;

	protected static native long nativeFindFirstChangeNotification(String dir,boolean watchSubtree,long changesToWatchFor);


}

package com.jalvelio.backup5.os.win32;

import com.jalvelio.util.ErrorCodeException;
import com.renterex.dialup.JRas;

import java.io.IOException;

/**
 * Static entry points into native Win32 backup, security, attribute and raw encrypted-file calls.
 * The static initializer runs init() once, before any of them can be used.
 */
public class BackupApi {
	/**
	 * Access-mask bits for the desiredAccess argument of CreateFile. Combine them with bitwise OR,
	 * as BackupOutputStream does.
	 */
	public static final int READ_CONTROL =         0x00020000;
	public static final int WRITE_DAC =            0x00040000;
	public static final int WRITE_OWNER =          0x00080000;
	/**
	 * 0x80000000 does not fit in a positive int, so GENERIC_READ is negative in Java. Use it only
	 * with bit operations, never in signed comparisons.
	 */
	public static final int GENERIC_READ =         0x80000000;
	public static final int GENERIC_WRITE =        0x40000000;
	public static final int ACCESS_SYSTEM_SECURITY =0x01000000;
	
	/**
	 * Values for the creationDisp argument of CreateFile. These are plain values, not bit flags.
	 */
	public static final int CREATE_ALWAYS =                2;
	public static final int OPEN_EXISTING =                3;
	public static final int FILE_FLAG_BACKUP_SEMANTICS =0x02000000;
	/**
	 * Bits to test against the result of GetFileAttributes.
	 */
	public static final int FILE_ATTRIBUTE_ENCRYPTED =     0x00004000;
	public static final int FILE_ATTRIBUTE_COMPRESSED =    0x00000800;
	public static final int FILE_ATTRIBUTE_DIRECTORY =     0x00000010;
	
	/**
	 * EncryptedFileInputStream opens with mode 0 and EncryptedFileOutputStream with mode 1, which
	 * match these values.
	 */
	public static final int CREATE_FOR_EXPORT =             0x0;
	public static final int CREATE_FOR_IMPORT =             0x1;
	public static final int CREATE_FOR_DIR    =             0x2;
	public static final int OVERWRITE_HIDDEN  =             0x4;
	/*
	 * The String constants for required Privileges/Rights.
	 */
	public static final String SE_BACKUP_NAME=				"SeBackupPrivilege";
	public static final String SE_RESTORE_NAME=             "SeRestorePrivilege";
	public static final String SE_SECURITY_NAME=            "SeSecurityPrivilege";
	public static final String SE_TAKE_OWNERSHIP_NAME=      "SeTakeOwnershipPrivilege";
	public static final String SE_SHUTDOWN_NAME=            "SeShutdownPrivilege";

	static {
		JRas.isAvailable();
		init();
	}

	public static native long CreateFile(String fileName, 	// file name
										int desiredAccess, 	// access mode
										int shareMode, 		// share mode
										long securityAttr,	// security
										int creationDisp, 	// how to create
										int flags,			// file attributes
										long templateFile	// handle to template file		
										) throws java.io.IOException;

	/**
	 * context is a one-element array that carries state between calls on the same handle. After
	 * the first call the streams treat a nonzero context[0] as a read in progress, and callers
	 * treat a return of 0 as end of data.
	 */
	public static native int BackupRead(int[] context,			// read context
										long hFile,				// handle to file
										byte[] lpBytes,			// data buffer
										int offset,				// offset into buffer
										int numBytesToRead,		// count of data to read
										boolean abort,			// abort read  
										boolean processSecurity // require security processing
										) throws java.io.IOException;
	
	public static native int BackupWrite(int[] context,			// write context
										 long hFile,			// handle to file
										 byte[] lpBytes,		// data buffer
										 int offset,			// offset into buffer
										 int numBytesToWrite,	// count of data to write
										 boolean abort,			// abort write  
										 boolean processSecurity// require security processing
										) throws java.io.IOException;

	public static native void CloseHandle(long hObject) throws java.io.IOException;

	public static native int readSecurityDescriptor(String fileName, //filename of file with ACL,
											        byte[] buf,      //buffer to contain sec desc
											        int bsize // size of the buffer
												   ) throws ErrorCodeException, NullPointerException, java.io.IOException;
	
	public static native void writeSecurityDescriptor(String fileName,byte buf[],int bsize, int flags)
		throws java.io.IOException;

	public static native void setPrivilege(String priv, boolean flag) throws Exception;
	public static native long getFreeDiskSpace(String driveRoot) throws Exception;
	public static native long getTotalDiskSpace(String driveRoot) throws Exception;
	public static native int GetFileAttributes(String fileName) throws IOException;
	public static native void SetFileAttributes(String fileName, int atr) throws IOException;
	public static native long OpenEncryptedFileRaw(String fileName,int mode) throws IOException;
	public static native int ReadEncryptedFileRaw(EncryptedFileCallback cb,long context, byte buf[]);
	// returns ERROR code, 0 for success
	public static native int WriteEncryptedFileRaw(EncryptedFileCallback cb,long context, byte buf[]);
	// returns ERROR code, 0 for success
	public static native void CloseEncryptedFileRaw(long context);
	private static native void init();
}

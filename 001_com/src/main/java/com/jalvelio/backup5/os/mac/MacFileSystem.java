/*
 * Declares native entry points for file metadata and fork access. They are keyed by integer
 * references from FSRef or by fork numbers from FSpOpenRF. The static block calls JRas.isAvailable
 * and then the native init once, when the class is first used.
 */
package com.jalvelio.backup5.os.mac;

import com.renterex.dialup.JRas;

import java.io.IOException;

public class MacFileSystem {
	/**
	 * Permission codes for FSpOpenRF; the fork streams use the read code and the write code.
	 */
	static final int FS_CUR_PERM = 0x00;
	static final int FS_RD_PERM = 0x01;
	static final int FS_WR_PERM = 0x02;
	static final int FS_RDWR_PERM = 0x03;

	static {
		JRas.isAvailable();
		init();
	}

	private static native void init();
	static native long getFileCreatorAndType(int ref) throws IOException;
	static native void setFileCreatorAndType(int ref, long creatorAndType) throws IOException;
	static native int getFinderFlags(int ref) throws IOException;
	static native void setFinderFlags(int ref, int flags) throws IOException;
	static native int FSpOpenRF(int ref, int permission) throws IOException;
	static native void FSCloseFork(int refNum);
	static native long FSGetForkSize(int refNum, boolean dataFork);
	static native int FSReadFork(int refNum, byte[] buf, int start, int len);
	static native int FSWriteFork(int refNum, byte[] buf, int start, int len);
}

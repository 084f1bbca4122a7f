package com.jalvelio.vss;

import com.renterex.shared.BackupUtils;

/**
 * Constructs objects arround the VSS native interfaces.
 *
 */
public class VSSFactory {
	
	static {
		boolean vssavailable = false;
		if(BackupUtils.win32) {
			try {
				String x64 = "";
				String arch = System.getProperty("os.arch");
				// Any architecture name containing "64" picks the 64-bit library, for example
				// "amd64" loads "vssjni64".
				if(arch.indexOf("64")>-1)
					x64 = "64";
				
				String os = System.getProperty("os.name").toLowerCase();
				if(os.indexOf("xp")>-1)
					System.loadLibrary("vssjnixp" + x64);	
				else if(os.indexOf("2000")>-1)
					vssavailable = false;
				else
					System.loadLibrary("vssjni" + x64);
				init();
				vssavailable  = true;
			}
			catch(UnsatisfiedLinkError ule) {
				vssavailable = false;
			}
		}
		available = vssavailable;
	}
	
	// no initializer: it would run after the static block and reset the value
	private static boolean available;
	
	/**returns true if VSS is actually available, loaded the native library
	 * 
	 * @return true if the native library was loaded and initialized
	 */
	public static boolean isAvailable() {
		return available;
	}
	
	/**Returns the IVssBackupComponents interface that is needed to perform a Vss backup.
	 * Caller of this method is responsible for calling BackupComponents#Destroy, the underlying interface
	 * use malloc.
	 * 
	 * @return new BackupComponents instance
	 */
	public static BackupComponents getBackupComponents(){
		// Call only when isAvailable() is true; otherwise the native method is not linked and
		// throws UnsatisfiedLinkError.
		final BackupComponents backupcomp = getBackupComponents0(); 
		return backupcomp;
	}
	
	private native static void init();
	private native static BackupComponents getBackupComponents0();
	/**
	 * Package-private; VssBase.Destroy uses it to release a wrapper's interface.
	 */
	static native void delete_CUnknown(long ptr);
}

/*
 * Exposes a few native system calls: restoring the registry from a file, stopping a named service,
 * and reading the product type and a computer name. The two wrappers reject a null argument with
 * NullPointerException before calling their native method.
 */
package com.jalvelio.backup5.os.win32;

import com.renterex.dialup.JRas;

public class Util {
    /**
     * Product-type codes to compare with the byte returned by GetProductType.
     */
    public static final int VER_NT_DOMAIN_CONTROLLER = 2;
    public static final int VER_NT_SERVER = 3;
    public static final int VER_NT_WORKSTATION = 1;
    
	static {
		JRas.isAvailable();
		init();
	}
	public static void RegDBRestore(String sourceFile)
		throws Exception{
		if(sourceFile==null) throw new NullPointerException();
		RegDBRestoreN(sourceFile);
	}
	private static native void RegDBRestoreN(String sourceFile)	throws Exception;
	public static void StopService(String serviceName)
		throws Exception{
		if(serviceName==null) throw new NullPointerException();
		StopServiceN(serviceName);
	}
	private static native void StopServiceN(String serviceName)	throws Exception;
	public static native byte GetProductType() throws Exception;
	public static native String GetComputerNameEx(int idx)
		throws Exception;
	private static native void init();
}

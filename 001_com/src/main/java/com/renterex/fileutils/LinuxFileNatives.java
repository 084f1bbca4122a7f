/*
 * Declares native file functions for Linux: a link test, directory listing, metadata read and
 * write, and statfs. A static initializer records once whether these functions can be used.
 * NativeFile checks isAvailable before it calls nativeisLink.
 */
package com.renterex.fileutils;

import com.renterex.dialup.JRas;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LinuxFileNatives {
    private static boolean available;

    static {
	available = false;
	// Any Throwable from JRas.isAvailable() or init, such as an UnsatisfiedLinkError when the
	// library cannot be bound, is swallowed and leaves available false.
	try {
	    JRas.isAvailable();
	    init();
	    available = true;
	} catch (Throwable ex) {
	    // do nothing
	}
    }

    /**
     * Returns <code>true</code> or <code>false</code> depending on whether the native file functions are available.
     * @return <code>true</code> or <code>false</code>
     */
    public static boolean isAvailable() {
	return available;
    }

    // ------------------------    
    // Section: native methods

    static native boolean nativeisLink(String fullname);

    /**
     * The long returned here has the same type as the handle parameter that nativeFindNextFile and
     * nativeFindClose take.
     */
    static native long nativeFindFirstFile(String dir, NativeUnixFile nuf, String filter) throws FileNotFoundException;

    static native NativeUnixFile nativeFindNextFile(long handle, String dir, NativeUnixFile nuf, String filter)
	    throws IOException;

    static native void nativeFindClose(long handle);

    public static native int readMetadata(String fileName, byte[] data, int room) throws IOException;

    public static native void writeMetadata(String fileName, byte[] data, int startIndex, int dataLength)
	    throws IOException;

    public static native StatFsStruct statfs(String dirName) throws IOException;

    private static native void init();
    // End Section
    //----------------------
}

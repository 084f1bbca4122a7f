/*
 * Gives Java code registry operations on RegKey and RegValue objects by checking arguments and
 * passing each key's native handle to a private native method. Keys come from the HKLM and HKU
 * roots or from RegOpenKeyEx and RegCreateKeyEx, which also build a backslash-joined path name.
 * RegCloseKey zeroes the handle, after which every method that checks ptr throws
 * NullPointerException for that key. Value reads fill a RegValue the caller supplies instead of
 * returning a new one.
 */
package com.jalvelio.backup5.os.win32;

import com.renterex.dialup.JRas;

import java.io.File;

public class RegistryApi {
	static {
		// Runs once at class load, so init() has completed before any native method of this class
		// can be called.
		JRas.isAvailable();
		init();
	}

	public static void RegLoadKey(RegKey parentKey,String hiveName, File fileName)
		throws Exception {
			// A closed key (ptr 0) or a null argument is reported as NullPointerException before
			// the native call.
			if(parentKey.ptr==0 || hiveName==null || fileName==null)
				throw new NullPointerException();
			// The hive file is passed as an absolute path, so a relative File is resolved against
			// the JVM's working directory here.
			RegLoadKey(parentKey.ptr,hiveName,fileName.getAbsolutePath());
	}
	private static native void RegLoadKey(long parentKey,String hiveName, String filePath)
		throws Exception;
	public static void RegUnLoadKey(RegKey parentKey,String hiveName)
		throws Exception {
			if(parentKey.ptr==0 || hiveName==null)
				throw new NullPointerException();
			RegUnLoadKey(parentKey.ptr,hiveName);
	}
	private static native void RegUnLoadKey(long parentKey,String hiveName)
		throws Exception;

	public static void RegFlushKey(RegKey parentKey)
		throws Exception {
		if(parentKey.ptr==0)
			throw new NullPointerException();
		RegFlushKey(parentKey.ptr);
	}
	private static native void RegFlushKey(long parentKey)
		throws Exception;

	public static RegKey RegOpenKeyEx(RegKey key, String subkey)
			throws Exception {
		RegKey k = new RegKey();
		k.ptr = RegOpenKeyEx(key.ptr, subkey, 0, 0x10f003f);
		// The name is built from the parent's: opening SOFTWARE under HKEY_LOCAL_MACHINE gives
		// HKEY_LOCAL_MACHINE\SOFTWARE, and the backslash is added only when the parent name lacks
		// one.
		k.name = key.name;
		if(!k.name.endsWith("\\")) k.name+="\\";
		k.name+=subkey;
		return k;
	}
	private static native long RegOpenKeyEx(long ptr, String subkey, int opts, int sam)
			throws Exception;

	public static RegKey RegCreateKeyEx(RegKey key, String subkey) throws Exception {
		// The native call constructs the RegKey, so its handle and its created-or-opened
		// disposition come from there; only the path name is set here.
		RegKey k = RegCreateKeyEx(key.ptr, subkey, 0x4, 0xf003f);
		k.name = key.name;
		if(!k.name.endsWith("\\")) k.name+="\\";
		k.name+=subkey;
		return k;
	}

	private static native RegKey RegCreateKeyEx(long ptr, String subkey, int opts, int sam)
			throws Exception;

	public static void RegCloseKey(RegKey key) throws Exception {
		if(key.ptr!=0) {
			// Zeroing ptr turns a second close into a no-op and stops RegKey.finalize from closing
			// the handle again.
			RegCloseKey(key.ptr);
			key.ptr=0;
		}
	}
	private static native void RegCloseKey(long key) throws Exception;
	
	public static boolean RegEnumValue(RegKey key, int idx, RegValue value)
		throws Exception {
			if(key.ptr==0 || value==null)
				throw new NullPointerException();
			// Fills the caller's RegValue in place for the entry at idx and returns the native
			// boolean unchanged.
			return RegEnumValueW(key.ptr,idx,value);
	}
	private static native boolean RegEnumValueW(long key, int idx, RegValue value)
		throws Exception;
	public static String RegEnumKeyEx(RegKey key, int idx) throws Exception {
		if(key.ptr==0)
			throw new NullPointerException();
		// Returns the subkey name at idx straight from the native call.
		return RegEnumKeyExW(key.ptr,idx);
	}
	private static native String RegEnumKeyExW(long key, int idx) throws Exception;
	public static void RegReplaceKey(RegKey key,String subKey,File newFile,File oldFile)
		throws Exception {
			if(key.ptr==0 || newFile==null || oldFile==null)
				throw new NullPointerException();
			RegReplaceKey(key.ptr,subKey,newFile.getAbsolutePath(),oldFile.getAbsolutePath());
	}
	private static native void RegReplaceKey(long key,String subKey,String newFile,String oldFile) throws Exception;
	public static void RegGetValue(RegKey key, String valueName, RegValue value)
			throws Exception {
		if(key.ptr==0 || valueName==null || value==null)
			throw new NullPointerException();
		RegGetValue(key.ptr,valueName,value);
	}

	private static native void RegGetValue(long key, String valueName, RegValue value)
			throws Exception;
	public static void RegSetValueEx(RegKey key, RegValue value)
			throws Exception {
		if(key.ptr==0 || value==null)
			throw new NullPointerException();
		RegSetValueExW(key.ptr,  value);
	}

	private static native void RegSetValueExW(long key, RegValue value)
			throws Exception;
	public static void RegDeleteKey(RegKey key,String subKey) throws Exception {
		if(key.ptr==0 || subKey==null)
			throw new NullPointerException();
		RegDeleteKey(key.ptr,subKey);
	}
	public static void RegDeleteKey(RegKey key) throws Exception {
		RegDeleteKey(key,"");
	}
	private static native void RegDeleteKey(long key,String subKey) throws Exception;
	public static void RegCopyValue(RegKey srcKey, String valueName, RegKey destKey)
			throws Exception {
		if(srcKey.ptr==0 || destKey.ptr==0 || valueName==null)
			throw new NullPointerException();
		// Both keys must be open; the value named valueName is copied from srcKey's handle to
		// destKey's handle.
		RegCopyValue(srcKey.ptr,valueName,destKey.ptr);
	}
	private static native void RegCopyValue(long srcKey, String valueName,long destKey)
		throws Exception;
	public static void RegCopyKeySecurity(RegKey srcKey,RegKey destKey) throws Exception {
		if(srcKey.ptr==0 || destKey.ptr==0)
			throw new NullPointerException();
		RegCopyKeySecurity(srcKey.ptr,destKey.ptr);
	}
	private static native void RegCopyKeySecurity(long srcKey,long destKey) throws Exception;
	private static native void init();
}

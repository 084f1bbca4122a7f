/*
 * Wraps a registry key handle used by RegistryApi. The public constructor builds the two
 * predefined roots with fixed handles and names, while the package-private constructors build
 * opened keys whose handle and disposition RegistryApi supplies. finalize closes a handle only
 * when it is nonzero and is not one of the roots.
 */
package com.jalvelio.backup5.os.win32;

public class RegKey {
	public static final int HKLM_TYPE = 0;
	public static final int HKU_TYPE = 1;
	public static final int HKOPEN_TYPE = 2;

	private static final long HKLM_HANDLE = 0x80000002;
	private static final long HKU_HANDLE  = 0x80000003;

	public static final int DISPOSITION_UNDEFINED=0;
	public static final int DISPOSITION_KEY_CREATED = 1;
	public static final int DISPOSITION_KEY_OPENED = 2;
	
	int type;
	String name;
	int disposition;
	/**
	 * Native handle; 0 means closed or never opened, and RegistryApi rejects such a key with
	 * NullPointerException.
	 */
	long ptr;
	public static RegKey HKLM = new RegKey(HKLM_TYPE);
	public static RegKey HKU = new RegKey(HKU_TYPE);

	public RegKey(int type) {
		this.type = type;
		switch (type) {
		case HKLM_TYPE:
			this.ptr = HKLM_HANDLE;
			this.name="HKEY_LOCAL_MACHINE";
			break;
		case HKU_TYPE:
			this.ptr = HKU_HANDLE;
			this.name="HKEY_USERS";
			break;
		default:
			throw new RuntimeException("Invalid registry key type");
		}
	}
	RegKey() {
		this.type = HKOPEN_TYPE;
	}
	RegKey(long ptr, int disposition) {
		this.type = HKOPEN_TYPE;
		this.ptr=ptr;
		this.disposition=disposition;
	}
	public String getName() {
		return name;
	}
	public int getDisposition() {
		return this.disposition;
	}
	public String toString() {
		String name = this.name;
		if(name!=null)
			return name;
		return super.toString();
	}
	@Override
	protected void finalize() throws Throwable {
		// The root handles are skipped, so garbage-collecting HKLM or HKU never closes them.
		if(ptr!=0 && ptr!=HKLM_HANDLE && ptr!=HKU_HANDLE) {
			RegistryApi.RegCloseKey(this);
		}
		super.finalize();
	}
}//class

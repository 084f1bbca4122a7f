/*
 * Holds one registry value's name, type and data, which RegistryApi fills in or reads. The getters
 * return the fields as stored, with no check against type and no conversion, so a caller picks the
 * getter that matches getType.
 */
package com.jalvelio.backup5.os.win32;

public class RegValue {
	public static final int REG_SZ = 1;
	public static final int REG_EXPAND_SZ = 2;
	public static final int REG_BINARY = 3;
	public static final int REG_DWORD = 4;
	public static final int REG_MULTI_SZ=7;

	int type;
	String name;
	String stringValue;
	int dwordVal;
	String[] stringArray;
	byte[] byteArray;

	public RegValue() {}

	public RegValue(String name, int type, String stringValue) {
		this.name = name;
		this.type = type;
		this.stringValue = stringValue;
	}

	public int getType() {
		return this.type;
	}
	public String getStringValue() {
		return this.stringValue;
	}

	public String[] getStringArray() {
		return this.stringArray;
	}

	public byte[] getByteArray() {
		return this.byteArray;
	}

	public int getIntValue() {
		return this.dwordVal;
	}

	public String getName() {
		return this.name;
	}
	
	/**
	 * Maps a type code to its name; REG_DWORD comes back as DWORD and an unlisted code such as 11
	 * as Unknown:11.
	 */
	public static final String getTypeDescription(int typeId) {
		switch (typeId) {
		case REG_SZ:
			return "REG_SZ";
		case REG_EXPAND_SZ:
			return "REG_EXPAND_SZ";
		case REG_BINARY:
			return "REG_BINARY";
		case REG_DWORD:
			return "DWORD";
		case REG_MULTI_SZ:
			return "REG_MULTI_SZ";
		default:
			return "Unknown"+":"+typeId;
		}
	}
	public String toString() {
		// For name Path and type 2 this gives Path:type=REG_EXPAND_SZ.
		return getName()+":type="+RegValue.getTypeDescription(this.type);
	}

}// class

/*
 * Tests whether a path is a link. It asks LinuxFileNatives only on Linux with the natives
 * available and answers false everywhere else.
 */
package com.renterex.fileutils;

import com.renterex.dialup.JRas;
import com.renterex.shared.BackupUtils;

import java.io.File;

public class NativeFile {

	static boolean win32;
	static boolean linux386;

	static {
		JRas.isAvailable();
		win32 = BackupUtils.win32;
		linux386 = BackupUtils.linux;
	}

	public static boolean isLink(File file) {
		return isLink(file.getAbsolutePath());
	}

	public static boolean isLink(String fileName) {
		if (linux386 && LinuxFileNatives.isAvailable()) {
			return LinuxFileNatives.nativeisLink(fileName);
		}
		return false;
	}

}

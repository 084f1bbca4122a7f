/*
 * Answers whether a named setting is locked, using a properties file whose keys are the constants
 * below. It also compares a digest of that file with a Base64 HASH value from the defaults. A
 * mismatch marks the file as tampered, which locks every setting. Each query first checks the
 * modification times of both files and reloads when either has changed.
 */
package com.renterex.gui;

import com.jalvelio.net.Base64;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Allows a quick way to check if a component should be displayed or not.
 */
public class LockDown {
	private static final boolean DEBUG = false;
	
	
	private static Properties ld;
	/**
	 * Stays true only until the first reload, which the static initializer runs when the class
	 * loads.
	 */
	private static boolean tampered = true;
	private static long ldDate;
	private static long defDate;
	public static final String ADV_OPTION_SETTING = "option";
	public static final String ADV_SCHED_SETTING = "advsched";
	public static final String CANCEL_BACKUP_SETTING = "cancelbackup";
	public static final String CONNECTION_TYPE_SETTING = "connection";
	public static final String FILE_SETTING = "file";
	public static final String FILTER_SETTING = "filter";
	public static final String FOLDER_SETTING = "folder";
	public static final String PASSWORD_CHANGE_SETTING = "password";
	public static final String SETUP_WIZARD_SETTING = "setup";
	public static final String DELETE_CACHE_SETTING = "cache";
	public static final String SCHEDULER_SETTING = "scheduler";
	public static final String SECURITY_SETTING = "security";
	
	static {
		reload();
	}
	
	
	private LockDown() {
	}
	
	
	/**
	 * Check to see if the lockdown file has been updated. If so, the file is
	 * reloaded
	 */
	public static boolean checkChange() {
		if (Files.getFile(Files.LOCKDOWN_FILE).lastModified() == ldDate &&
			Files.getFile(Files.DEFAULTS_FILE).lastModified() == defDate) {
			return false;
		}
		else {
			reload();			
			ldDate = Files.getFile(Files.LOCKDOWN_FILE).lastModified();
			defDate = Files.getFile(Files.DEFAULTS_FILE).lastModified();
			return true;
		}
	}
	
	
	private static void reload() {
		// If loading fails, the exception is ignored and this empty set remains, so every key
		// reads as unlocked unless the file is marked tampered.
		ld = new Properties();
		
		try {
			ld = BackupUtils.loadProperties(Files.getFile(Files.LOCKDOWN_FILE));
		} catch (Exception e) {
		}
		
		ldDate = Files.getFile(Files.LOCKDOWN_FILE).lastModified();
		
		String h = BackupCoreFactory.getDefaults().getString("HASH");
		
		// With no HASH in the defaults, the check is skipped and nothing counts as tampered. With
		// a HASH present, a missing or unreadable lockdown file counts as tampered.
		if (h == null) {
			tampered = false;
		}
		else {
			tampered = !compareHash(h, Files.getFile(Files.LOCKDOWN_FILE));
		}
		
		defDate = Files.getFile(Files.DEFAULTS_FILE).lastModified();
	}
	
	
	public static final boolean isTampered() {
		checkChange();
		return tampered;
	}
	
	
	/**
	 * @param name
	 *            the name of the property key specified in this class
	 */
	public static final boolean isLocked(String name) {
		checkChange();
		
		if (tampered)
			return true;
		
		// Only the value "on", in any letter case, locks a setting; an absent key or any other
		// value, such as "off", leaves it unlocked.
		if (ld.getProperty(name) != null &&
			ld.getProperty(name).equalsIgnoreCase("on")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	private static boolean compareHash(String h, File f) {
		MessageDigest u;
		
		try {
			u = BackupUtils.generateMessageDigest(f);
		} catch (FileNotFoundException fnfe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
		
		// MessageDigest.isEqual compares the finished digest byte for byte with the decoded HASH.
		return MessageDigest.isEqual(u.digest(), Base64.decode(h.getBytes()));
	}
	
	
}

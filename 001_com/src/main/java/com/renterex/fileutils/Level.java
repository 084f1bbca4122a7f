/*
 * Defines named logging levels, each with a numeric value. Every instance is registered in two
 * static maps so that a level can be looked up by name or by number. Constructing a level whose
 * name or value is already registered throws IllegalArgumentException.
 */
package com.renterex.fileutils;

import java.util.HashMap;
import java.util.Map;

public class Level {
	private int logLevel;
	private String symbolicName;
	/**
	 * The maps are declared before the constants so that they exist when the constants'
	 * constructors register themselves. Moving them below would cause a NullPointerException
	 * during class initialization.
	 */
	public static final Map levelNames = new HashMap();
	public static final Map levelValues = new HashMap();
	public static Level ALL = new Level(Integer.MIN_VALUE, "ALL");
	public static Level DEBUG = new Level(100, "DEBUG");
	public static Level FINE = new Level(200, "FINE");
	public static Level INFO = new Level(300, "INFO");
	public static Level WARN = new Level(400, "WARN");
	public static Level ERROR = new Level(500, "ERROR");
	public static Level FATAL = new Level(1000, "FATAL");
	public static Level ALWAYS = new Level(10000, "ALWAYS");
	public static Level OFF = new Level(Integer.MAX_VALUE, "OFF");
	/**
	 * Lists the built-in levels except ALWAYS.
	 */
	public static Level[] RESERVED_LEVELS = { Level.ALL, Level.DEBUG, Level.FINE,
			Level.INFO, Level.WARN, Level.ERROR, Level.FATAL, Level.OFF };

	public Level(int logLevel, String symbolicName) {
		super();
		if (levelNames.containsKey(symbolicName))
			throw new IllegalArgumentException("Duplicate symbolic name");
		if (levelValues.containsKey(new Integer(logLevel)))
			throw new IllegalArgumentException("Duplicate logging level");
		this.logLevel = logLevel;
		this.symbolicName = symbolicName;
		levelNames.put(symbolicName, this);
		levelValues.put(new Integer(logLevel), this);

	}

	/**
	 * @return Returns the logLevel.
	 */
	public int getLogLevel() {
		return logLevel;
	}

	/**
	 * @param logLevel
	 *            The logLevel to set.
	 */
	public void setLogLevel(int logLevel) {
		// The maps keep the value and name given at construction, so lookups after these setters
		// still use the old keys.
		this.logLevel = logLevel;
	}

	/**
	 * @return Returns the symbolicName.
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * @param symbolicName
	 *            The symbolicName to set.
	 */
	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}
	
	public static Level getLevel(String name) {
		// Returns null for a name that was never registered.
		return (Level) levelNames.get(name);
	}

	public static Level getLevel(int logLevel) {
		return (Level) levelValues.get(new Integer(logLevel));
	}
}

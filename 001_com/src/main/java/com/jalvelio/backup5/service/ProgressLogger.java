/*
 * Implements the Logger interface by keeping only progress output: each prlog, prlogErr and
 * prlogWarn message is appended to a caller-supplied Vector, and the level-based log methods,
 * flush and setLogLevel discard their input.
 */
package com.jalvelio.backup5.service;

import com.renterex.fileutils.Level;
import com.renterex.fileutils.Logger;

import java.util.Vector;

public class ProgressLogger implements Logger
{
	private Vector list;

	public ProgressLogger(Vector list)
	{
		// The caller's Vector is kept as passed, so the caller sees each appended message
		// directly.
		this.list = list;
	}

	public void log(Level level, String msg) {}
	public void log(Level level, String msg, Throwable t) {}
	public void logDebug(String msg) {}
	public void logFine(String msg) {}
	public void logInfo(String msg) {}
	public void logMessage(String msg) {}
	public void logWarning(String msg) {}
	public void logError(String msg) {}
	public void logError(String msg, Throwable t) {}
	public void logFatal(String msg) {}
	public void logFatal(String msg, Throwable t) {}

	public void prlog(String msg)
	{list.add(msg);}

	public void prlogErr(String msg)
	{list.add(msg);}

	public void prlogWarn(String msg)
	{list.add(msg);}

	public void flush() {}
	public void setLogLevel(Level level) {}
	/**
	 * Reports every level as enabled, so callers that test a level first still reach their log
	 * calls.
	 */
	public Level getLogLevel() {return Level.ALL;}

	public boolean isDebugEnabled() {return true;}
	public boolean isFineEnabled() {return true;}
	public boolean isInfoEnabled() {return true;}
	public boolean isWarnEnabled() {return true;}
	public boolean isErrorEnabled() {return true;}
	public boolean isFatalEnabled() {return true;}
}

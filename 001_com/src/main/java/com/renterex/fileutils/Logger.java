package com.renterex.fileutils;

/**
 * Logs messages filtered by Level. The isXxxEnabled checks let callers skip building a message
 * that the current level would drop.
 */
public interface Logger {

    /**
     * Log a message object with the {@link Level#DEBUG DEBUG} level.
     * @param msg the message object to log.  
     */
    public void logDebug(String msg);

    public void logFine(String msg);

    public void logInfo(String msg);
    
    public void logMessage(String msg);

    public void logWarning(String msg);

    public void logError(String msg);

    public void logError(String msg, Throwable t);

    public void logFatal(String msg);

    public void logFatal(String msg, Throwable t);

    public void prlog(String msg);

    public void prlogErr(String msg);

    public void prlogWarn(String msg);

    /**
         * Sets the output level for the Logger. 
         * @param level The new level.
         */
    public void setLogLevel(Level level);

    /**
         * Gets the output level of the Logger.
         * @return The current level.
         */
    public Level getLogLevel();

    public boolean isDebugEnabled();
    public boolean isFineEnabled();
    public boolean isInfoEnabled();
    public boolean isWarnEnabled();
    public boolean isErrorEnabled();
    public boolean isFatalEnabled();

    /**
     * Levels compare by their numeric logLevel, from ALL (lowest) to OFF (highest).
     */
    public void log(Level level, String msg);
    public void log(Level level, String msg, Throwable t);
	public void flush();
}

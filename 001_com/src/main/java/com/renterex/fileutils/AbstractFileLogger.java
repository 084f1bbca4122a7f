/*
 * Filters log calls by comparing numeric Level values and forwards those that pass to a UserLog,
 * dropping everything when that UserLog is null. A call passes when the current level's number is
 * no greater than the call's, so lowering logLevel lets more through. Debug, fine, info and
 * message calls go to UserLog.logMessage, warnings to logWarning, and error, fatal and the
 * three-argument log all go to logError.
 */
package com.renterex.fileutils;

public abstract class AbstractFileLogger implements Logger{

    /**
     * Default threshold; setLogLevel replaces it at any time and every later call uses the new
     * value.
     */
    protected Level logLevel= Level.FINE;
    protected UserLog userLog;

    public AbstractFileLogger(UserLog userLog){
        this.userLog= userLog;
    }

    public void log(Level level, String msg) {
        if( logLevel.getLogLevel() <= level.getLogLevel() ){
            if( userLog!=null )
                userLog.logMessage(msg);
        }
    }

    /**
     * Unlike the two-argument form, a passing call goes to logError whatever its level, so a FINE
     * call with a Throwable is still written as an error.
     */
    public void log(Level level, String msg, Throwable t) {
        if( logLevel.getLogLevel() <= level.getLogLevel() ){
            if( userLog!=null )
                userLog.logError(msg, t);
        }
    }

    public void logDebug(String msg) {
        if( isDebugEnabled() && userLog!=null )
            userLog.logMessage(msg);
    }

    public void logFine(String msg) {
        if( isFineEnabled() && userLog!=null )
            userLog.logMessage(msg);
    }

    public void logInfo(String msg) {
        if( isInfoEnabled() && userLog!=null )
            userLog.logMessage(msg);
    }

    public void logMessage(String msg) {
        logInfo(msg);
    }

    public void logWarning(String msg) {
        if( isWarnEnabled() && userLog!=null )
            userLog.logWarning(msg);
    }

    public void logError(String msg) {
        logError(msg, null);
    }

    public void logError(String msg, Throwable t) {
        if( isErrorEnabled() && userLog!=null )
            userLog.logError(msg, t);
    }

    public void logFatal(String msg) {
        logFatal(msg, null);
    }

    /**
     * Fatal messages share UserLog.logError with errors; only the threshold check differs.
     */
    public void logFatal(String msg, Throwable t) {
        if( isFatalEnabled() && userLog!=null )
            userLog.logError(msg, t);
    }

    public void flush() {
        if( userLog!=null )
            userLog.flush();
    }

    public boolean isDebugEnabled() {
        return logLevel.getLogLevel()<=Level.DEBUG.getLogLevel();
    }

    public boolean isFineEnabled() {
        return logLevel.getLogLevel()<=Level.FINE.getLogLevel();
    }

    public boolean isInfoEnabled() {
        return logLevel.getLogLevel()<=Level.INFO.getLogLevel();
    }

    public boolean isWarnEnabled() {
        return logLevel.getLogLevel()<=Level.WARN.getLogLevel();
    }

    public boolean isErrorEnabled() {
        return logLevel.getLogLevel()<=Level.ERROR.getLogLevel();
    }

    public boolean isFatalEnabled() {
        return logLevel.getLogLevel()<=Level.FATAL.getLogLevel();
    }

    public void setLogLevel(Level level) {
        logLevel= level;
    }

    public Level getLogLevel() {
        return logLevel;
    }
}

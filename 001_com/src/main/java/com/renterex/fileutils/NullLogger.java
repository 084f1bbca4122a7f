/*
 * A Logger that drops everything: each log, prlog and flush method does nothing, setLogLevel
 * ignores its argument, and each is-enabled check returns false.
 */
package com.renterex.fileutils;

public class NullLogger implements Logger
{
	public void log(Level p, String msg){}
	public void log(Level p, String msg, Throwable t){}
	public void logDebug(String msg){}
	public void logFine(String msg){}
	public void logInfo(String msg){}
	public void logMessage(String msg){}
	public void logWarning(String msg){}
	public void logError(String msg){}
	public void logError(String msg, Throwable t){}
	public void logFatal(String msg){}
	public void logFatal(String msg, Throwable t){}
	public void prlog(String msg){}    
	public void prlogErr(String msg){}
	public void prlogWarn(String msg){}   
    public void flush(){}

	/**
	 * INFO is returned although isInfoEnabled is false, so a caller comparing levels and one
	 * asking the is-enabled methods can decide differently.
	 */
	public Level getLogLevel(){return(Level.INFO);}
	public boolean isDebugEnabled(){return(false);}
	public boolean isFineEnabled(){return(false);}
	public boolean isInfoEnabled(){return(false);}
	public boolean isWarnEnabled(){return(false);}
	public boolean isErrorEnabled(){return(false);}
	public boolean isFatalEnabled(){return(false);}

	public void setLogLevel(Level p){};
}

/*
 * Writes tagged, timestamped lines to a UTF-8 file in the log directory, and deletes old log files
 * by age. Each log method fills the shared buffer under the object lock and hands the line to
 * writeln, which appends a CRLF. Once close has succeeded, any later line is silently dropped.
 * Error lines are flushed at once; other lines are flushed only when the log.flush setting is on.
 */
package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserLog 
{
	private static final boolean DEBUG=false;
	
	//Suffixes of log files
	public static final String BACKUP_LOG_SUFFIX=".log";
	public static final String RESTORE_LOG_SUFFIX=".rlog";
	public static final String HEALTH_CHECK_SUFFIX=".hlog";
	
	public static final String  ERROR_TAG=BackupUtils.getLogMessages().getString("L_Error");
	public static final String  MESSAGE_TAG=BackupUtils.getLogMessages().getString("L_Message");
	public static final String  WARNING_TAG=BackupUtils.getLogMessages().getString("L_Warning");
	
	private Writer fw;
	private boolean closed;
	private StringBuffer sbuf;
	private DateFormat timestampformat;
	private boolean flushOnLog=false;
	
	/**
	 * The file name is the date formatted as yyyyMMddHHmmss, which is 14 digits, followed by the
	 * suffix, for example ".log". Opening the stream creates the file at once.
	 */
	public UserLog(Date date, String suffix) throws IOException
	{
		SimpleDateFormat formatter	= new SimpleDateFormat ("yyyyMMddHHmmss");
	    this.sbuf=new StringBuffer();	
		// 13: log directory
		File dir=Files.getFile(Files.LOG_DIR);
		// The directory must exist before the FileOutputStream is opened; otherwise opening the
		// file fails with an IOException.
		dir.mkdirs();
		String logfilename=formatter.format(date);
		//Always write the logfiles in UTF-8
		fw=new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(dir, logfilename+suffix))), "UTF-8");
		closed=false;
		UserSettings us=BackupCoreFactory.getUserSettings();
		try
		{
		   // The pattern key depends on log.includedate. A missing key or an invalid pattern falls
		   // to the catch below.
		   String logmask=BackupUtils.getLbMessages().getString(us.getBoolean("log.includedate" , false) ? "log_date_time_format" : "log_time_format");
		   timestampformat=new SimpleDateFormat(logmask);
			
		}
		catch (Exception ex)
		{
			timestampformat=DateFormat.getTimeInstance(DateFormat.MEDIUM);
		}
		flushOnLog=us.getBoolean("log.flush" , false);
	}
	
	public static void deleteOlderThan(int days) throws IOException
	{
		// Milliseconds in one day: 24*60*60*1000.
		long daysinmills=86400000;
		// The "*.*log" mask matches all three suffixes defined above.
		DirIterator dit=DirIteratorFactory.createIterator(Files.getFile(Files.LOG_DIR).getAbsolutePath(),"*.*log",false);    	
    	File f=null;
    	
    	while (dit.hasMoreFiles())
    	{
    		f=dit.nextFile().getFile();
    		if (f.isFile())
    		{
    			// The age is compared in fractional days. With days=30, a file 30.5 days old is
    			// deleted, but one exactly 30 days old is kept.
    			Date dte=new Date(f.lastModified());
    			//compare days
    			if ((double)((new Date()).getTime()-dte.getTime())/(double)daysinmills>days) f.delete();
    		}
    	}
	}
	
	public void close()
	{
		// If flush or close throws, closed stays false, so a later call tries again.
		if (!closed)
		{
		   try
		   {
			  fw.flush();   
			  fw.close();
			  closed=true;
		   }
		   catch (IOException ex)
		   {}  
		}	
	}
	
	
	public synchronized void flush()
	{
		   try
		   {
			  fw.flush();   
		   }
		   catch (IOException ex)
		   {}  
	}
		
	
	public final void logError(String text)
	{
		logError(text,null);
	}

	public final synchronized void logError(String text , Throwable cause )
	{
		// The buffer is shared by all three log methods, so it must be reset and filled while
		// holding the lock to keep lines from mixing.
		sbuf.setLength(0);
		sbuf.append(ERROR_TAG);
		sbuf.append(" ");
		sbuf.append(timestampformat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(text);
		writeln(sbuf.toString());
		if (cause!=null){
			// When this system property is set, the stack trace goes to the log4j "errorlog"
			// logger; otherwise it is printed to stderr.
			if(System.getProperty("a5bp.service") != null)
			{
				//running as a service
				org.apache.log4j.Logger errorlog =org.apache.log4j.Logger.getLogger("errorlog");
				errorlog.error(text,cause);
			}
			else
			{
				cause.printStackTrace();
			}
		}
		try
		{
		  // Errors are flushed whatever flushOnLog says.
		  if (!closed) fw.flush();
		}	
		catch (IOException iox){}
	}


	public final synchronized void logMessage(String text)
	{
		sbuf.setLength(0);
		sbuf.append(MESSAGE_TAG);
		sbuf.append(" ");
		sbuf.append(timestampformat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(text);
		writeln(sbuf.toString());
	}
	
	public final synchronized void logWarning(String text)
	{
		sbuf.setLength(0);
		sbuf.append(WARNING_TAG);
		sbuf.append(" ");
		sbuf.append(timestampformat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(text);
		writeln(sbuf.toString());
	}
	
	private final void writeln(String str)
	{
     
     // Write failures are swallowed, so logging never throws to the caller.
     if (closed) return;
     try
     {
        fw.write(str);
        fw.write("\r\n");
        if (flushOnLog)
        {
          fw.flush();	
        }
     }
     catch (IOException ex){}
	}

	/**
	 * Closes the file as a last resort if the owner never called close.
	 */
	protected void finalize() throws Throwable 
	{
		close();
		super.finalize();
	}
}

package com.renterex.fileutils;

import com.jalvelio.guiutil.CompoundTask;
import com.renterex.dialup.DialupConnectionListener;
import com.renterex.dialup.DialupEvent;
import com.renterex.dialup.DialupException;
import com.renterex.dialup.DialupManager;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.LbpRequest;
import org.renterex.lbp.PasswordRequestor;
import org.renterex.lbp.event.LBPEventListener;

/**
 * Runs one LBP command as a compound task. It dials first unless the account is set to LAN, and
 * its getters report the client's progress. The error code is the client's, -12 after an
 * interruption, or -50 after any other throwable.
 */
public class SimpleLbpCommand implements CompoundTask, DialupConnectionListener
{
 protected Logger logger;
 protected ResourceBundle messages;
 protected int value;
 protected int maximum;
 protected int currentMax;
 protected int currentValue;
 protected String currentMsg="";
 protected String message="";
 protected Thread currentThread;
 protected Object response;
 protected LbpRequest request;
 protected  PasswordRequestor requestor;
 
 private Properties con;
 private Properties clientProperties;
 private boolean dialuperror=false;
 private LBPEventListener listener;
 
 private ProgressIndicator progressBar;
 private ProgressIndicator currentProgress;
 private int command;
 protected int error;
 
 private static final boolean DEBUG=false;
 
public SimpleLbpCommand(int command,PasswordRequestor requestor) 
{
	con=BackupCoreFactory.getAccountSettings();
	
	this.command=command;
	messages=BackupUtils.getLogMessages();
	// The default indicators write into this object's fields, so getValue, getMessage and the
	// current* getters follow the client. After setProgress or setCurrentProgress replaces one,
	// the matching getters stop changing.
	progressBar=new ProgressIndicaterProxy();
	currentProgress=new CurrentProgressIndicaterProxy();
	this.requestor=requestor;
}

public final void doTask()
{
	// setLogger must be called before doTask, because both handlers and transfer use the logger.
	try
	{
		currentThread=Thread.currentThread();
		doCommand();
	}
	catch (InterruptedException intre)
	{
		logger.prlog(messages.getString("Transfer_interrupted"));
		logger.logError(messages.getString("Transfer_interrupted"));
		// Reached when transfer rethrows. If the interrupt came while polling, transfer has not
		// closed the link, so it is closed here.
		error=AbstractBackupClient.INTERRUPTED;
		CloseConnection(false);
	}
	catch (Throwable t)
	{
		t.printStackTrace();
		logger.prlog(messages.getString("unrecoverable_error")+t.getMessage());
		logger.logError(messages.getString("unrecoverable_error"),t);
		error=-50;
		// Any other failure hangs up at once. Errors from the hang-up are ignored so that -50
		// stands.
		try
		{
			DialupManager.getInstance().disconnectNow();
		}
		catch (Throwable tx){}
	}
	message=" ";

}

/**
 * Subclasses may override this. The request comes from setRequest; if none was set, null is passed
 * to the client.
 */
protected void doCommand() throws InterruptedException 
{
  error=transfer(command,request);
}


public int getError()
{
	return error;	
}
/**
 * Returns true if a dialupError occurred.
 * @return  True if a dialup error occurred.
 */
public boolean dialupError()
{
	return dialuperror;
}

public void setLogger(Logger logger)
{
	this.logger=logger;
}
public Logger getLogger()
{
	return logger;	
}
public void setProgress(ProgressIndicator progressBar)
{
		this.progressBar=progressBar;	
}
public void setCurrentProgress(ProgressIndicator currentProgress)
{
		this.currentProgress=currentProgress;	
}
public void setRequest(LbpRequest request)
{
    this.request=request;	
}

/**
 * Get the LBP command.
 * @return  The LBP command.
 */
public int getCommand()
{
	return command;
}
public Object getResponse()
{
	return response;	
}
public void setLBPEventListener(LBPEventListener listener)
{
 this.listener=listener;	
}
public void setConnectionProperties(Properties con)
{
	this.con=con;	
}

private void OpenConnection() throws DialupException, InterruptedException
{
   // A missing "lan" property counts as LAN, so dialling happens only when it is present and not
   // "on".
   if (con.getProperty("lan","on").equals("on"))
   {
   	 return;//no need for a dial-up connection
   }
   logger.logFine(messages.getString("Opening_dialup_connection"));
   DialupManager.getInstance().connect(this);
   
}	

public void dialupStatusChange(DialupEvent de)
{
	logger.prlog(de.getEventMessage());
	logger.logFine(de.getEventMessage());
	
}
/**
 * Closing the dialup connection.
 * @param cancelled  True if the call was abnormal. False generally means ok.
 */
private void CloseConnection(boolean cancelled)
{
	// The hang-up is skipped when "lan" is "on" or no "dial" entry is set.
	if (con.getProperty("lan","").equals("on"))
	{
       return;	
	}
	if (con.getProperty("dial","").equals(""))
	{
	  return;
	} 
	if (cancelled)
	{
		logger.prlog(messages.getString("Hanging_up"));
		DialupManager.getInstance().disconnectNow();
		logger.prlog(messages.getString("Disconnected"));
	}
	else DialupManager.getInstance().disconnect();
	
}	

/**
 * Returns the client's error code, the dial-up exception's code, or -8 when no client can be
 * created. Every early return closes the connection. An interrupt while dialling hangs up and is
 * rethrown.
 */
protected int transfer(int command,LbpRequest req) throws InterruptedException
{
		
		
		try
		{
			OpenConnection();
		}
		catch (DialupException de)
		{
			logger.prlog(messages.getString("S_C_Connection_Error")+de.getMessage());
			dialuperror=true;
			logger.logError(de.getMessage());
			CloseConnection(true);
			return de.getErrorcode();
		}
		catch (InterruptedException de)
		{	
			logger.logError( de.getMessage());
			CloseConnection(true);
			throw de;
		}
		
                AbstractBackupClient client=null;
                try
                {
                   client=BackupCoreFactory.getBackupClient();    
                }
                catch (Exception ex)
                {
                    String err=messages.getString("S_C_Could_Not_Initialize_Communications_Implementation");
                    logger.prlogErr(err);
                    logger.prlogErr(messages.getString("B_P_Please_Contact_Your_Administrator"));
                    logger.logError(err+": "+ex.getMessage());
                    CloseConnection(true);
                    return -8;
                }
		try
		{
                    if (listener!=null) client.addLBPEventListener(listener);
                                    
                	client.setConnectionProperties(con);
                	client.setProgressIndicator(progressBar);
                	client.setPartProgress(currentProgress);
                	client.setLogger(logger);
                	
                	
                	client.setRetrieveNewVersion(false);
                	client.setRequest(req);
                	
                	client.init();
			
		}
		catch (Exception e)
		{
			// Returns whatever code the client recorded before init failed.
			int errcode=client.getError();
			logger.prlogErr(messages.getString("Invalid_connection_settings"));
			logger.logError(messages.getString("Invalid_connection_settings"));
			CloseConnection(true);
			return errcode;
		}
	
		// Client properties are applied after init, one setProperty call per key.
		if (clientProperties!=null)
		{
			Enumeration en=clientProperties.propertyNames();
			String key=null;
			String val=null;
			while(en.hasMoreElements())
			{
				key=(String)en.nextElement();
				val=clientProperties.getProperty(key);
				client.setProperty(key,val);
			}
		}
	    ClientThread thr=new ClientThread(client,logger,command);
	    
	    
	    // The command runs on its own thread. This thread polls every 300 ms so it can notice an
	    // interrupt and pass it on.
	    thr.start();	
	    while (thr.isAlive()&&client.getError()!=AbstractBackupClient.TIMEOUT_ERROR)
		{
		  try 
		  {
			  Thread.sleep(300);
		  } 
		  catch (InterruptedException e) 
		  {
		      // The client thread is interrupted and given up to 5 seconds to stop. An interrupt
		      // during that wait is swallowed so the original one is rethrown.
		      thr.interrupt();
			  try 
			  {
			      if (thr.isAlive()) thr.join(5000); // throws InterruptedException
			  }
			  catch (InterruptedException ie) {}
		      throw e;
		  }
	    }
	    currentMsg="";
		// The loop also ends when the client reports -4, even if its thread is still alive, so the
		// code and response are read at that point.
		int errorcode=client.getError();
		response=client.getResponse();
		CloseConnection(false);
		
		return errorcode;		
}
public int getMaximum()
{
	return maximum;	
}

public String getMessage()
{
	return message;	
}

public int getValue()
{
	return value;	
}

public int currentMax()
{
	return currentMax;	
}

public String currentTaskDescription()
{
	return currentMsg;	
}

public int currentValue()
{
	return currentValue;	
}

public boolean displayCurrentProgress()
{
	return true;	
}
public int getTransactionState()
{
	return 0;	
}
/**
 * Returns true if the command was successful.
 * @return  True if the command was successful.
 */
public boolean wasSuccessful()
{
	return true;	
}

/**
 * Feeds overall progress into the fields read by getMaximum, getMessage and getValue.
 */
private final class ProgressIndicaterProxy implements ProgressIndicator
{
      
	/**
	 * Set the maximum value of the progress indicator.
	 * @param max  The maximum value.
	 */
	public void setMaximum(int max)
	{
		SimpleLbpCommand.this.maximum=max;	
	}

	/**
	 * Set the minimum value of the progress indicator. Ignored.
	 * @param nin  The minimum value.
	 */
	public void setMinimum(int nin)
	{
			
	}
	
	/**
	 * Set the message shown on the progress indicator.
	 * @param string  The message to be shown.
	 */
	public void setString(String string)
	{
			SimpleLbpCommand.this.message=string;
		
	}

	/**
	 * Set the current value of the progress indicator.
	 * @param value  The current value.
	 */
	public void setValue(int value)
	{
       SimpleLbpCommand.this.value=value;
		
		
	}

}

/**
 * Feeds part progress into the fields read by currentMax, currentTaskDescription and currentValue.
 */
private final class CurrentProgressIndicaterProxy implements ProgressIndicator
{
      
	/**
	 * Set the maximum value of the progress indicator.
	 * @param max  The maximum value.
	 */
	public void setMaximum(int max)
	{
		SimpleLbpCommand.this.currentMax=max;	
	}

	/**
	 * Set the minimum value of the progress indicator. Ignored.
	 * @param nin  The minimum value.
	 */
	public void setMinimum(int nin)
	{
			
	}
	
	/**
	 * Set the message shown on the progress indicator.
	 * @param string  The message to be shown.
	 */
	public void setString(String string)
	{
			SimpleLbpCommand.this.currentMsg=string;
		
	}

	/**
	 * Set the current value of the progress indicator.
	 * @param value  The current value.
	 */
	public void setValue(int value)
	{
       SimpleLbpCommand.this.currentValue=value;
		
		
	}

}	

/**
 * Specifies client properties for server validation.
 * @param name  The name of the property.
 * @param propertyvalue  The value of the property.
 * @return  The old value, null if it didn't exist.
 */
public String addClientProperty(String name, String propertyvalue)
{
	// Created on first use. The stored entries are copied to the client on every transfer.
	if (clientProperties==null) clientProperties=new Properties();
	return (String)clientProperties.setProperty(name,propertyvalue);
}	

/**
 * Removes a client property for server validation.
 * @param name  The name of the property.
 * @return  The previous value, or null if the property does not exist.
 */
public String removeClientProperty(String name)
{
	if (clientProperties==null) return null;
	return (String)clientProperties.remove(name);
}

/**
 * Gets a previously set client property.
 * @param name  The client property for which to get the value.
 * @return  Null if the property does not exist, or the value of the property.
 */
public String getClientProperty(String name)
{
	if (clientProperties==null) return null;
	return clientProperties.getProperty(name);
}
}

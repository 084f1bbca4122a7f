/*
 * Polls a remote service over XML-RPC and mirrors its progress into the inherited task fields
 * until the service reports a task id of 0. Each pass reads the status table and copies overall
 * and sub-task progress. It then fetches log lines not yet seen, by index, writes them to the
 * logger, and sleeps 300 ms. At the end it asks for the last error to set successful or errorMsg.
 * Interrupting the thread sends a cancel to the service and sets the interrupted flag; XML-RPC or
 * I/O failures end polling with the exception text as the message.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.AbstractCompoundTask;
import com.renterex.fileutils.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcProgressMonitorTask extends AbstractCompoundTask {
    private XmlRpcClient client;
    /**
     * Index of the next remote log message; it carries over between polls, so each message is
     * fetched once.
     */
    private int lastLogMessage = 0;
    private Logger logger;
    private boolean successful = false;
    private boolean interrupted = false;
    private String errorMsg;

    public XmlRpcProgressMonitorTask(XmlRpcClient client, Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    public void doTask() {
        try {
            Vector emptyVector = new Vector();
            boolean keepPolling = true;
            while (keepPolling) {
                Hashtable h = (Hashtable) client.execute("service.getServiceStatusBean", emptyVector);
                Integer taskMaximum = (Integer) h.get("taskMaximum");
                Integer taskCurrentPos = (Integer) h.get("taskCurrentPos");
                String _message = (String) h.get("message");
                String _submessage = (String) h.get("submessage");
                Integer subTaskMaximum = (Integer) h.get("subTaskMaximum");
                Integer subTaskCurrentPos = (Integer) h.get("subTaskCurrentPos");
                Integer taskID = (Integer) h.get("taskID");
                Integer _messageCount = (Integer) h.get("messageCount");
                Boolean _displayCurrentProgress = (Boolean) h.get("displayCurrentProgress");

                // Checked before the fields are updated, so a cancel goes out without showing
                // newer progress.
                if (Thread.currentThread().isInterrupted()) {
                    interrupted();
                    return;
                }

                this.maximum = taskMaximum.intValue();
                this.value = taskCurrentPos.intValue();
                this.message = _message;

                this.currentMax = subTaskMaximum.intValue();
                this.currentValue = subTaskCurrentPos.intValue();
                this.currentDesc = _submessage;
                this.displayCurrentProgress = _displayCurrentProgress.booleanValue();

                // Fetches by zero-based index; with lastLogMessage 3 and messageCount 5 it asks
                // for 3 and 4 and stops at 5.
                while (lastLogMessage < _messageCount.intValue()) {
                    // Cleared first so each call passes exactly one argument, the message index.
                    emptyVector.clear();
                    emptyVector.addElement(new Integer(lastLogMessage));
                    String msg = (String) client.execute("service.getMessage", emptyVector);
                    logMessageInContext(msg);
                    lastLogMessage++;
                    if (Thread.currentThread().isInterrupted()) {
                        interrupted();
                        break;
                    }
                }

                // Set when the log loop was cut short; polling then stops without the completion
                // check.
                if (interrupted) {
                    return;
                }

                if (taskID == 0) {
                    // Drops the message index left by the log loop, so getLastError gets no
                    // arguments.
                    emptyVector.clear();
                    Hashtable h2 = (Hashtable) client.execute("service.getLastError", emptyVector);
                    Integer code = (Integer) h2.get("code");
                    if (code.intValue() == 0) {
                        this.message = "Completed";
                        successful = true;
                    } else {
                        Hashtable ht = (Hashtable) h2.get("summary");
                        Vector errors = (Vector) ht.get("errors");
                        // With no listed error, the generic text becomes both the shown message
                        // and errorMsg.
                        if (errors == null || errors.isEmpty()) {
                            this.message = "Failed, inspect log files";
                            this.errorMsg = message;
                        } else {
                            this.message = (String) errors.lastElement();
                            this.errorMsg = (String) errors.lastElement();
                        }
                    }
                    keepPolling = false;
                } else {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        // An interrupt during the sleep also cancels the remote task and ends
                        // polling.
                        interrupted();
                        break;
                    }
                }
            }
        } catch (XmlRpcException xre) {
            // successful stays false, and the exception text replaces the progress message.
            this.message = xre.getMessage();
            xre.printStackTrace();
        } catch (IOException ioe) {
            this.message = ioe.getMessage();
            ioe.printStackTrace();
        }
    }
    
    /**
     * The flag is set only if the cancel call returns normally.
     */
    private void interrupted() throws IOException, XmlRpcException {
        Vector emptyVector = new Vector();
        client.execute("service.cancelTask", emptyVector);
        interrupted = true;
    }  
    
    /**
     * Routes by a two-character prefix (M: info, E: error, W: warning) and strips it, so E:disk
     * full logs disk full as an error; other text is logged whole as info.
     */
    private void logMessageInContext(String inMsg) {
        if (inMsg.startsWith("M:")) {
            String msg = inMsg.substring(2);   
            logger.prlog(msg);
            logger.logInfo(msg);
        }
        else if (inMsg.startsWith("E:")) {
            String msg = inMsg.substring(2);  
            logger.prlogErr(msg);        
            logger.logError(msg);
        }
        else if (inMsg.startsWith("W:")) {
            String msg = inMsg.substring(2);
            logger.prlogWarn(msg);
            logger.logWarning(msg);
        }
        else {
            logger.prlog(inMsg);
            logger.logInfo(inMsg);
        }
    }
    
    public boolean isSuccessful() {
        return this.successful;
    }    
    
    public boolean isInterrupted() {
        return this.interrupted;
    }    
    
    /**
     * Null unless the remote task ended with a non-zero error code.
     */
    public String getErrorMessage() {
        return this.errorMsg;
    }  
      
}

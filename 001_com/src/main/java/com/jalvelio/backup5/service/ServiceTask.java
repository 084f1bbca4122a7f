/*
 * Base for service tasks, adding a task type id, an error code and a progress log of message lines
 * on top of AbstractCompoundTask.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.guiutil.AbstractCompoundTask;

import java.util.Vector;

public abstract class ServiceTask
    extends AbstractCompoundTask {
    
	/**
	 * Codes stored in taskId, used to tell the task types apart.
	 */
	public static final int IDLE_TASK          = 0;
	public static final int BACKUP_TASK        = 1;
	public static final int RESTORE_TASK       = 2;
	public static final int HEALTH_CHECK_TASK  = 3;
	protected int taskId;
	
	/**
	 * Package-private, so code in this package appends the lines that clients read by index.
	 */
	Vector progressLog = new Vector();
    
    protected int errorCode = 0;
    
	public int getErrorCode() {
		return errorCode;
	}

	public int getTaskId() {
        return taskId;
    }
    
    public void cancel() {}
	
    Vector getProgressLog() {
        return progressLog;
    }

    public String getProgressLogMessage(int i)
    {
        // An index at or past the end gives "" instead of throwing.
        if (i>=progressLog.size()) return "";
        return (String) progressLog.get(i);
    }
    
    public int getProgressLogMsgCount()
    {
        return progressLog.size();
    }

} // ServiceTask

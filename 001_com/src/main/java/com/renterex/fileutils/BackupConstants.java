/*
 * Shared backup-mode bytes, negative error codes, event name strings and size constants; interface
 * fields are implicitly public static final.
 */
package com.renterex.fileutils;

public interface BackupConstants{
    public final byte BACKUP            = 0;
    public final byte SCHEDULED_BACKUP  = 1;   
    public final byte DAY_BACKUP        = 2;
    
    public final int INTERRUPTED        = -12;
    public final int IO_ERROR           = -33;
    public final int CACHE_ERROR        = -29;

    public final String BACKUP_DETECTED     = "backupdetected";
    public final String BACKUP_ENDED        = "backupended";
    public final String BACKUP_NOW          = "backupnow";
    
    public final int MB_50              = 50; 
    /**
     * 1024*1024 is computed as int, giving 1,048,576, then widened to long.
     */
    public final long ONE_MEG           = 1024*1024;
}

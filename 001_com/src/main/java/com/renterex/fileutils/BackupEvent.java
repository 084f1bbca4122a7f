package com.renterex.fileutils;

import java.util.EventObject;

/**
 * <p>Description: Backup Events. These are used to fire supply information back to an observer.</p>
 */

public class BackupEvent extends EventObject{

    /**
     * Each entry's index must equal its constant's value, so a new constant needs its name
     * appended here in the same position.
     */
    private static final String eventNames[] = {

        "BE_THREAD_EXIT",
        "BE_BACKUP_START",
        "BE_BACKUP_END",
        "BE_TIME_WAIT_START",
        "BE_TIME_WAIT_STOP",
        "BE_TRANSFER_START",
        "BE_TRANSFER_STOP",
        "BE_CACHE_UPDATE_STOP",
        "BE_CACHE_UPDATE_START",
        "BE_USING_CURRENT_PROGRESS_START",
        "BE_USING_CURRENT_PROGRESS_STOP",
        "BE_OPENING_CONNECTION",
        "BE_CLOSING_CONNECTION",
        "BE_WAIT_RETRY",
        "BE_EPILOGUE",
        "BE_COMPRESSION_AND_PATCHING",
        "BE_RESTORE_START",
        "BE_RESTORE_TRANSFER_START",
        "BE_RESTORE_TRANSFER_END",
        "BE_RESTORE_END",
    };

    /** Backup Thread is exiting, can be normal or disorderly.*/
    public static final int THREAD_EXIT = 0;
    /** Backup is about to start.*/
    public static final int BACKUP_START = 1;
    /** Backup has completed or failed.*/
    public static final int BACKUP_END = 2;
    /** Backup thread is about to wait to commence.*/
    public static final int TIME_WAIT_START = 3;
    /** Backup thread has stopped waiting and is about to run.*/
    public static final int TIME_WAIT_STOP = 4;
    /** Backup thread is about to start transferring data.*/
    public static final int TRANSFER_START = 5;
    /** Backup thread has completed transferring data.*/
    public static final int TRANSFER_STOP = 6;
    /** Backup thread has stopped updating the index cache.*/
    public static final int CACHE_UPDATE_STOP = 7;
    /** Backup thread is starting updating the index cache from the current open index.*/
    public static final int CACHE_UPDATE_START = 8;
    /** Backup thread is starting using the current open index.*/
    public static final int USING_CURRENT_PROGRESS_START = 9;
    /** Backup thread has completed using the current open index.*/
    public static final int USING_CURRENT_PROGRESS_STOP = 10;
    /** Backup thread is opening a connection to the destination of the archive.*/
    public static final int OPENING_CONNECTION = 11;
    /** Backup thread is closing the connection to the destination of the archive.*/
    public static final int CLOSING_CONNECTION = 12;
    /** Backup thread is waiting before retrying a transfer.*/
    public static final int WAIT_RETRY = 13;
    /** Backup thread is completing, letting interested parties know.*/
    public static final int EPILOGUE = 14;

    public static final int COMPRESSION_AND_PATCHING = 15;

    public static final int RESTORE_START = 16;
    public static final int RESTORE_TRANSFER_START = 17;
    public static final int RESTORE_TRANSFER_END = 18;
    public static final int RESTORE_END = 19;


    protected int id;

    public BackupEvent (Object source, int id) {
        super(source);
        this.id = id;
    }

    /** Gets the ID of the event, which is one of predefined constants of this class.*/
    public int getId() {
        return id;
    }

    /**
     * For example nameFor(13) gives "BE_WAIT_RETRY"; a negative or too large code gives
     * "BE_Unknown".
     */
    public static String nameFor(int code) {
        if (code > -1 && code < eventNames.length) {
            return eventNames[code];
        }
        return "BE_Unknown";
    }

}

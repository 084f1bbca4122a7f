package com.renterex.fileutils;

/**
 * <p>Description: An exception for when a file exceeds the maximum allowed file size.</p>
 */
public class BackupMaxExceededException extends Exception {

    /**
     * Carries only a message, with no cause attached.
     */
    public BackupMaxExceededException(String message) {
        super(message);
    }

}

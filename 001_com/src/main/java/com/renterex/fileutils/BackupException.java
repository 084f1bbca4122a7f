package com.renterex.fileutils;

/**
 * <p>Description: An exception thrown when a backup doesent complete successfully</p>
 */
public class BackupException extends Exception {

    private Throwable cause;

    /**
     * Constructs a <code>BackupException</code> instance without a message.
     */
    public BackupException() {
        super();
    }

    /**
     * Constructs a <code>BackupException</code> instance with a specified message.
     *
     * @param message The message to be given.
     */
    public BackupException(String message)
    {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
       super(message, cause);
    }
}

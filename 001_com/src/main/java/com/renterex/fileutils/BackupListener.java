/*
 * Receives backup progress events, which BackupCoreFactory.fireProgressEvent dispatches to each
 * registered listener.
 */
package com.renterex.fileutils;

public interface BackupListener {
    public void progressEvent(BackupEvent ev);
}

/*
 * IOException that carries the directory that could not be created, so a handler can report it
 * through getFailedDir.
 */
package com.renterex.fileutils;

import java.io.File;
import java.io.IOException;

public class CreateDirFailedException extends IOException {

    File failedDir;

    public CreateDirFailedException(File dir) {
        failedDir = dir;
    }

    public CreateDirFailedException(String message,File dir) {
        super(message);
        failedDir = dir;
    }

    public File getFailedDir() {
        return failedDir;
    }
}

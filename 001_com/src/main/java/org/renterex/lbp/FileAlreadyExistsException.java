package org.renterex.lbp;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a received file would overwrite a file that already exists.
 */
public class FileAlreadyExistsException extends IOException {

    private File file;

    public FileAlreadyExistsException(File file) {
        super("File already exists: " + file);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

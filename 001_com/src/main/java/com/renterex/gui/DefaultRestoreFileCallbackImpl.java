package com.renterex.gui;

import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.RestoreFileCallback;

import java.io.File;

// SKELETON: to be written for real (issue 3).
public class DefaultRestoreFileCallbackImpl implements RestoreFileCallback {
    public DefaultRestoreFileCallbackImpl(ProgressDialog parent, Logger logger) {}
    public boolean createFileFail(File newfd) { return false; }
    public boolean createDirFail(File newd) { return false; }
    public int fileExists(File newfd, Fdata bkfd) { return SKIP; }
}

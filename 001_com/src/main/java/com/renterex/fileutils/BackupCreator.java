/*
 * Contract for the component that runs a backup: callers set progress indicators, callback,
 * segmenting, mandatory files, stats, destination and context, then call doBackup, which returns
 * processing stats or throws. BackupCoreFactory supplies DefaultBackupCreator or a reflectively
 * loaded implementation.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexModel;
import com.renterex.gui.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface BackupCreator {

    public void setProgressBar(ProgressIndicator progress);

    public void setPartProgress(ProgressIndicator progress);

    public void setCallback(BackupCallback callback);

    public void setSegmented(boolean segmented);

    public void setSegmentSize(int segmentSize);

    public void setMandatoryFiles(List mandatory);

    public void setProcessingStats(IndexModel.ProcessingStats stats);

    public IndexModel.ProcessingStats doBackup() throws InterruptedException, BackupException, IOException;

    public long getCompressedBackupSize();

    public void setBackupDir(File value);

    public void setBackupToDisk(boolean value);

    public void setBackupContext(BackupContext context);

    public BackupContext getBackupContext();
}

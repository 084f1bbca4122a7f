package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.gui.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.util.List;

// SKELETON: to be written for real (issue 3).
public class DefaultBackupCreator implements BackupCreator {

    protected boolean backupToDisk;
    protected Logger logger;
    protected IndexModel.ProcessingStats procStats;
    private BackupContext context;

    public DefaultBackupCreator(IndexModel index, Logger logger, SelectionFileSet selectionSet, IndexModel.ProcessingStats procStats) {
        this.logger = logger;
        this.procStats = procStats;
    }

    protected IndexingCallback getIndexingCallback() {
        return new IndexingCallback();
    }

    public class IndexingCallback {
        protected void cleanup() {
        }

        protected void fileAdded(IndexRowEntry e) {
        }
    }

    public void setProgressBar(ProgressIndicator progress) {}
    public void setPartProgress(ProgressIndicator progress) {}
    public void setCallback(BackupCallback callback) {}
    public void setSegmented(boolean segmented) {}
    public void setSegmentSize(int segmentSize) {}
    public void setMandatoryFiles(List mandatory) {}
    public void setProcessingStats(IndexModel.ProcessingStats stats) { procStats = stats; }
    public IndexModel.ProcessingStats doBackup() throws InterruptedException, BackupException, IOException {
        throw new UnsupportedOperationException("SKELETON: to be written for real (issue 3).");
    }
    public long getCompressedBackupSize() { return 0; }
    public void setBackupDir(File value) {}
    public void setBackupToDisk(boolean value) { backupToDisk = value; }
    public void setBackupContext(BackupContext context) { this.context = context; }
    public BackupContext getBackupContext() { return context; }
}

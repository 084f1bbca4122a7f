package com.renterex.fileutils;

import java.io.Serializable;

/**
 * <p>Description: Statistics on a backup. This object is used to supply one or
 * more interested parties with statistics on a backup.</p>
 */
public class BackupStats
    implements Serializable {

    /** The total size of the selection.*/
    public long totalSelection;
    /** The total no. of files and folders in a full backup.*/
    public int totalFilesFolders;
    /** The total size of the backup after completion.*/
    public long totalBackupSize;
    /** The no. of files backed up for the first time.*/
    public int newFiles;
    /** The size of the files backed up for the first time, uncompressed.*/
    public long newUncompressed;
    /** The size of the files backed up for the first time, compressed.*/
    public long newCompressed;
    /** The no. of files that have been removed from the selection.*/
    public int removedFiles;
    /** The size of the files that have been removed from the selection, uncompressed.*/
    public long removedUncompressed;
    /** The no. of files that have been backed up via a patch/diff.*/
    public int patchedFiles;
    /** The size of the files patched, compressed.*/
    public long patchedCompressed;
    /** The size of the files patched, uncompressed.*/
    public long patchedUncompressed;
    /** The size of the files patched, newly backed up.*/
    public long patchedNewUncompressed;
    /** The number of files skipped from the backup.*/
    public int skippedFiles;
    /** The number of files skipped due to the backup been segmented.*/
    public int skippedDueToSegmented;
    /** The backup analysis, rechecks of files and folders.*/
    public BackupAnalysis backupAnalysis;

    /** The backup starting time.*/
    public long backupCreateStart;
    /** The backup end time.*/
    public long backupCreateEnd;
    /** The backup total time.*/
    public long backupCreateTotal;

    /** The backup starting time.*/
    public long backupTransferStart;
    /** The backup end time.*/
    public long backupTransferEnd;
    /** The backup total time.*/
    public long backupTransferTotal;

    /** The size in bytes of the files transmitted.*/
    public long transmitSize;
    /** The size in bytes of the current index file.*/
    public long indexFileSize;
    /** The size in bytes of the patched index file.*/
    public long patchedIndexFileSize;

    public long backupStart;
    public long backupEnd;

    public long cacheSize;
    public long tempSize;


    /**
     * Defaults describe an unsegmented backup: segment 0, with no full index sent. No
     * serialVersionUID is declared, so adding or removing fields changes the serialized form.
     */
    public boolean segmentedBackup = false;
    public int segmentNumber = 0;
    public boolean fullIndexWasSent = false;

}

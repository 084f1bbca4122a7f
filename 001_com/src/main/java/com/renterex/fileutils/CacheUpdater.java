/*
 * Applies the results of a finished backup run to the local cache. For each row in the backup
 * index it decides whether the file's cached copy or footprint is kept, refreshed or dropped,
 * using the DiffStrategy time window and the mandatory-file list. New files are moved in from the
 * hashed backup subdirectories. Changed files get their patch applied to the cached version
 * through applyPatch, or are copied whole from a VSS snapshot. Deleted files only have their
 * cached size counted or their entry removed. Afterwards a cache-age sweep runs at most once a
 * month and temporary files in the backup directory are cleared; backupFile and cacheFileTemp are
 * fields shared between updateCache and applyPatch for the current row.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.diff.DiffAlgorithm;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.IoUtils;
import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.index.BackupListIterator;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* Moves the results of a backup from the backup directory into the cache
and removes expired entries from the cache */

class CacheUpdater {

    /* file system info */
    private File cacheDir;
    private File backupDir;
    private File backupFile;
    private File cacheFile;
    private File cacheFileTemp;
    private List deletionList;
    private ResourceBundle messages;
    /**
     * Names that must stay cached whatever their age. updateCache sorts this list in place and
     * dereferences it without a null check, so it must be set before that call.
     */
    private List mandatoryFiles;
    /**
     * Receives the cacheSize and tempSize totals. It must be set before updateCache, which adds to
     * it without a null check.
     */
    private BackupStats stats;
    private ProgressIndicator progressBar;
    private ProgressIndicator currentProgress;
    private BackupContext backupContext;
    private FrameworkContext frameworkContext;
    /**
     * Keys are lowercased three-character volume prefixes such as "c:\" and values are the
     * snapshot path for that volume. It is only read when the context reports a usable snapshot.
     */
    private Map vssVolMap;

    private long cacheSize = -1;

    /*storage */
    private FileCache fileCache;

    /*index*/
    private IndexFile indexFile;

    /* crypto */
    private SecretKeySpec keySpec;
    /**
     * Created on the first decryption and reused; it is re-initialised with each file's own IV.
     */
    private Cipher cipher;
    /**
     * Holds the 8-byte IV read from the head of each encrypted backup file; 8 bytes is the
     * Blowfish block size.
     */
    private byte[] ivbuf = new byte[8];

    /* patch */
    private PatchApply patch;

    /* callback given by caller*/
    private BackupCallback callback;

    /* control flags */
    private boolean normalBackup = true;

    /**
     * Copy buffer for the snapshot path of applyPatch, reused for every file.
     */
    private byte[] iobuf = new byte[8196];

    private Logger logger;

    private final static boolean DEBUG = false;

    /**
     * The backup and cache directories come from Files. The backup directory can be replaced with
     * setBackupDir, but only before updateCache runs.
     */
    public CacheUpdater(BackupContext backupContext, ProgressIndicator progressBar,
            ProgressIndicator currentProgress, BackupCallback callback, IndexFile indexFile, List deletionList) {
        this.backupContext = backupContext;
        frameworkContext = BackupCoreFactory.getContext();
        logger = (Logger) backupContext.getObject("logger");
        vssVolMap = (Map) backupContext.getObject(BackupContext.VSS_VOL_MAP);
        this.progressBar = progressBar;
        this.currentProgress = currentProgress;
        this.callback = callback;
        this.indexFile = indexFile;
        this.deletionList = deletionList;
        messages = BackupUtils.getLogMessages();
        backupDir = Files.getFile(Files.BACKUP_DIR);
        fileCache = FileCache.getInstance();
        cacheDir = Files.getFile(Files.CACHE_DIR);
        patch = new PatchApply(currentProgress);

        /* setup backup progressindicator */
        currentProgress.setValue(0);
    }

    public void setBackupDir(File bdir) {
        backupDir = bdir;
    }

    public void setCacheSize(long size) {
        cacheSize = size;
    }

    public void setMandatoryFilesList(List mandatoryFiles) {
        this.mandatoryFiles = mandatoryFiles;
    }

    public void setBackupStatistics(BackupStats stats) {
        this.stats = stats;
    }

    /**
     * When false, files in the backup directory are kept, applyPatch reads patch files through
     * Blowfish decryption, files in the hash subdirectories survive temp cleanup, and the monthly
     * cache sweep is skipped.
     */
    public void setDeleteTempFiles(boolean b) {
        normalBackup = b;
    }

    /**
     * Updates the cache directory with the entries of the backup list
     * and cleans up expired and temporary files.
     */
    public void updateCache() throws IOException, IndexingException {
        // A DiffStrategy's reference time is fixed when it is constructed, so every row and the
        // orphan sweep in this run are judged against the same instant.
        DiffStrategy cacheRules = BackupCoreFactory.getDiffStrategy();

        /*
         * setup cache dir if needed
         */
        if (!cacheDir.exists()) {
            setupCache();
        }

        logger.logInfo(messages.getString("C_U_Updating_cache_in") + " " + cacheDir.getAbsolutePath());
        logger.flush();

        /* set when an entry could not be updated; processing continues
        and the problem is reported at the end */
        boolean cacheError = false;

        /* row counter for progress */
        int i = 0;

        // binarySearch below needs a sorted list. It returns a negative value when the name is
        // absent, hence the <= -1 tests.
        Collections.sort(mandatoryFiles);

        /* working buffers */
        byte[] digest = new byte[16];
        IndexRowEntry iRow;
        String localNameHash;
        IndexModel indexModel = BackupCoreFactory.getIndexModel();
        try {

            /* open index */
            indexModel.openNewIndex();
            int rowCount = indexModel.getBackupListFileCount();

            // A count of -1 means the index cannot report its row count.
            if (rowCount != -1) {
                progressBar.setMaximum(rowCount);
            } else {
                /* show percentage*/
                progressBar.setMaximum(100);
            }

            progressBar.setValue(0);
            progressBar.setString("");
            /* retrieve an index iterator */
            BackupListIterator bli = indexModel.getBackupListIterator();
            try {

                // One row object is reused for the whole loop, and each field is overwritten from
                // the iterator before it is read.
                iRow = new IndexRowEntry((byte) 2);

                /* loop through index list of files */
                while (bli.hasNext()) {
                    i++;
                    progressBar.setValue(i);
                    bli.next();
                    iRow.type = bli.getType();
                    iRow.setName(PathUtils.decodeString(bli.getName()));
                    // The hex name hash is converted into the shared 16-byte digest buffer, while
                    // the hex form itself names the backup and cache files.
                    HexConvert.HexToBin(bli.getNameHash().getBytes(), digest);
                    iRow.setNameHash(digest);
                    /* We use the local hash number as cache name*/
                    localNameHash = bli.getNameHash();
                    // Index dates are epoch seconds; for example, 1000 becomes 1,000,000 ms, the
                    // unit that inCacheRule compares.
                    iRow.setDate(bli.getDate() * 1000L);
                    iRow.setResultSize(bli.getResultSize());
                    iRow.setUncompressedSize(bli.getUncompressedSize());

                    // The algorithm decides the storage form. One that requires a cache keeps a
                    // full copy in FileCache; any other keeps only a .fpf footprint file.
                    DiffAlgorithm algo = cacheRules.getAlgorithmForFile(iRow.getName(), iRow.getFileSize());

                    switch (iRow.getType()) {
                        /*
                        Steps to update cache
                        -check if the entry is still needed in cache, either because it is within the cache time or it is mandatory
                        -if not needed it is removed from cache
                        -otherwise the backed up file or footprint file is moved into cache,
                         or for changed files the patch is applied to the cached version
                         */

                        case IndexRowEntry.TYPE_FULL:
                            /* new file: move it into cache or drop the cached version */
                            File backupSubDir = new File(backupDir, localNameHash.substring(0, 2));
                            // Backup output lives in a subdirectory named after the first two hash
                            // characters; for example, hash "a3f0..." is read from
                            // backupDir/a3/a3f0....
                            backupFile = new File(backupSubDir, localNameHash);

                            // && binds tighter than ||, so a row enters this branch when it is
                            // outside the window and not mandatory, or when it is encrypted. An
                            // encrypted row is therefore never copied into the cache, and an
                            // encrypted row still inside the window is left untouched.
                            if (!cacheRules.inCacheRule(iRow.getDate()) && Collections.binarySearch(mandatoryFiles, iRow.getName()) <= -1 || iRow.isEncryptedEntry()) {
                                if (!cacheRules.inCacheRule(iRow.getDate())) {
                                    /* remove */
                                    if (algo.getRequireCache()) {
                                        fileCache.remove(iRow);
                                    } else {
                                        File fptemp = new File(cacheDir, localNameHash + ".fpf");
                                        fptemp.delete();
                                    }
                                }
                            } else {
                                /* in cache rule or mandatory file */
                                if (algo.getRequireCache()) {
                                    try {
                                        /* copy into cache */
                                        stats.cacheSize += backupFile.length();
                                        fileCache.updateEntry(localNameHash, backupFile,
                                                !normalBackup);
                                    } catch (IOException e) {
                                        /* remember the error and continue */
                                        cacheError = true;

                                        logger.logWarning(messages.getString("C_U_Could_Not_Move_Backup_File_To_Cache") + " " + iRow.getName() + ", " + messages.getString("C_U_Reason") + " " + e.getMessage());
                                    }
                                } else {
                                    /* we just move the footprint file to the cache dir and
                                    that is it */
                                    File fpFile = new File(backupSubDir, localNameHash + ".fpf");
                                    File cdsFile = new File(cacheDir, localNameHash + ".fpf");
                                    // The old footprint is deleted first because File.renameTo is
                                    // not guaranteed to replace an existing target.
                                    cdsFile.delete();
                                    stats.cacheSize += fpFile.length();
                                    if (!fpFile.renameTo(cdsFile)) {
                                        logger.logWarning("Failed to move footprint file "
                                                + fpFile + " to cache directory " + cacheDir);
                                    }
                                }
                            }

                            // This runs whichever branch was taken above, so rows that were not
                            // cached still have their backup copy removed.
                            if (normalBackup) {
                                backupFile.delete();
                            }
                            break;
                        // Changed file. Unlike TYPE_FULL, the encrypted flag is not checked here.
                        case IndexRowEntry.TYPE_PATCH:

                            /* find current version in BACKUP directory */
                            backupSubDir = new File(backupDir, localNameHash.substring(0, 2));
                            // applyPatch reads this field rather than a parameter, so it must be
                            // assigned before the call below.
                            backupFile = new File(backupSubDir, localNameHash);
                            if (!cacheRules.inCacheRule(iRow.getDate()) && Collections.binarySearch(mandatoryFiles, iRow.getName()) <= -1) {
                                /* remove */
                                if (algo.getRequireCache()) {
                                    fileCache.remove(iRow);
                                } else {
                                    File fptemp = new File(cacheDir, localNameHash + ".fpf");
                                    fptemp.delete();
                                }
                            } else {
                                if (algo.getRequireCache()) {
                                    try {
                                        // Any exception is caught, not only IOException. A bad
                                        // patch therefore sets cacheError and the loop moves on to
                                        // the next row.
                                        applyPatch(iRow, localNameHash);
                                    } catch (Exception e) {
                                        /* error while patching */
                                        logger.logWarning(messages.getString("C_U_Could_Not_Apply_Patch_To_File") + " " + iRow.getName() + ": " + e.getMessage());
                                        logger.logWarning(messages.getString("C_U_Flagged_File_For_Full_Backup"));
                                        cacheError = true;
                                        // applyPatch sets cacheFileTemp as its first step, so here
                                        // it names this row's partial .tmp file.
                                        cacheFileTemp.delete();
                                    }
                                } else {
                                    /* we just move the footprint file to the cache dir and
                                    that is it */
                                    File fpFile = new File(backupSubDir, localNameHash + ".fpf");
                                    File cdsFile = new File(cacheDir, localNameHash + ".fpf");
                                    cdsFile.delete();
                                    stats.cacheSize += fpFile.length();
                                    if (!fpFile.renameTo(cdsFile)) {
                                        logger.logWarning("Failed to move footprint file "
                                                + fpFile + " to cache directory " + cacheDir);
                                    }
                                }
                            }

                            if (normalBackup) {
                                backupFile.delete();
                            }
                            break;
                        case IndexRowEntry.TYPE_REST:

                            /* deleted file: count its cached version or remove it */
                            if (cacheRules.inCacheRule(iRow.getDate())) {
                                /* relevant for caching - see if there is a cached version */
                                File existFile = null;

                                if (algo.getRequireCache()) {
                                    // Entries in an encrypted cache use the .enc suffix; plain
                                    // ones use .cache.
                                    if (FileCache.isEncrypted()) {
                                        existFile = new File(cacheDir, localNameHash + ".enc");
                                    } else {
                                        existFile = new File(cacheDir, localNameHash + ".cache");
                                    }
                                } else {
                                    existFile = new File(cacheDir, localNameHash + ".fpf");
                                }
                                stats.cacheSize += existFile.length();
                            } else {
                                /* remove cached version if such exists in cache dir */
                                if (algo.getRequireCache()) {
                                    fileCache.remove(iRow);
                                } else {
                                    File fptemp = new File(cacheDir, localNameHash + ".fpf");
                                    fptemp.delete();
                                }
                            }
                            break;
                        // TYPE_DIR rows are skipped without any cache change.
                        case IndexRowEntry.TYPE_DIR:
                            break;
                        default:
                            System.out.println("Invalid entry type:" + iRow.getType());
                    }/*end switch */
                }
            } finally {
                bli.close();
            }
        } finally {
            indexModel.close();
        }

        /* Clean up cache */
        String delMsg = messages.getString("C_U_Cleaning_up_cache");
        logger.prlog(delMsg);
        logger.logFine(delMsg);
        logger.flush();

        UserSettings us = BackupCoreFactory.getUserSettings();
        // A value of -1 means no sweep has ever been recorded.
        long cleanupDate = us.getLong("backup.cache.cleanup_date", -1);

        /* remove expired files from cache at most once a month */
        Date date = new Date(cleanupDate);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);

        // cal is now minus one month. The sweep runs when the last one is older than that, so a
        // sweep 40 days ago triggers another and one 20 days ago does not.
        if ((cleanupDate == -1 || cal.getTime().after(date)) && normalBackup) {
            cleanupOrphans(cacheRules);
            us.setLong("backup.cache.cleanup_date", (new Date()).getTime());
        }

        /* cleanup all temp files */
        cleanupTempFiles();

        if (cacheError) {
            logger.prlogWarn(messages.getString("C_U_Some_Entries_Could_Not_Be_Updated_In_Cache"));
            logger.prlogWarn(messages.getString("C_U_See_Log_For_Details"));
        }
    }

    /**
     * Clean up temp DIFF and FPF files from backup directory
     */
    private void cleanupTempFiles() {
        try {
            String delMsg = messages.getString("C_U_Cleaning_up_temporary_files");
            logger.prlog(delMsg);
            logger.logFine(delMsg);
            logger.flush();

            final String s = messages.getString("C_U_Deleting") + " ";

            IoUtils.eachFile(backupDir,
                    new IoUtils.FileCallback() {

                        @Override
                        public boolean handleFile(File file) {

                            // Two-character names are the hash subdirectories. File.delete removes
                            // a directory only when it is already empty.
                            if (file.getName().length() == 2) {
                                /* remove whole directory */
                                currentProgress.setString(s + file.getAbsolutePath());
                                file.delete();
                            } else if (file.getParentFile().getName().length() == 2) {
                                /* delete sub-dir file */
                                if (normalBackup) {
                                    file.delete();
                                }
                            } else {
                                // Files lying directly in the backup directory are kept and
                                // counted as temporary space.
                                stats.tempSize += file.length();
                            }
                            return true;
                        }
                    });

        } catch (Exception e) {
            // A failure stops the walk but is only logged, so updateCache still finishes.
            logger.prlogWarn(messages.getString("C_U_Temporary_file_cleanup_failed") + " " + e.getMessage());
        }

    }

    private void cleanupOrphans(final DiffStrategy cacheRules) {
        String msg = "Doing monthly cache cleanup";

        logger.prlog(msg);
        logger.logInfo(msg);
        logger.flush();

        try {
            IoUtils.eachFile(cacheDir, new IoUtils.FileCallback() {

                @Override
                public boolean handleFile(File file) {
                    // This sweep judges age by file modification time, not by index dates. With a
                    // cache time of -1 every file is inside the window and nothing is deleted.
                    if (!cacheRules.inCacheRule(file.lastModified())) {
                        currentProgress.setString(messages.getString("C_U_Deleting") + " " + file.getName());
                        file.delete();
                    }
                    return true;
                }

            });
        } catch (Exception e) {
            logger.prlogWarn("Cleaning up old files in cache failed " + e.getMessage());
        }
    }

    private CipherInputStream getCipherInputStream(File backupFile) throws IOException {
        /* the file starts with the IV, followed by the encrypted data */
        InputStream hin = new FileInputStream(backupFile);
        try {
            DataInputStream din = new DataInputStream(hin);

            // DataInputStream does no buffering of its own. After the IV is read, hin sits exactly
            // at the first encrypted byte, so the cipher stream can wrap hin directly.
            din.readFully(ivbuf, 0, 8);

            // The key and cipher are built once and reused; only the IV changes from file to file.
            if (keySpec == null) {
                keySpec = new SecretKeySpec(BackupCoreFactory.getAccountSettings().getProperty("skey").getBytes(),
                        "Blowfish");
                cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            }
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivbuf, 0, 8));
        } catch (Exception e) {
            /* close stream but ignore problems */
            try {
                hin.close();
            } catch (Exception e2) {
                //ignore
            }
            // The file is closed before rethrowing so a failed init leaves no open stream. The
            // cause survives only as message text.
            throw new IOException("cipher init failed: " + e.getMessage());
        }

        /* return cipher stream */
        return new CipherInputStream(hin, cipher);
    }

    /**
     * Patch files are read as plain data on a normal backup and decrypted otherwise.
     */
    private InputStream getFileInputStream(File backupFile) throws IOException {
        if (normalBackup) {
            return new FileInputStream(backupFile);
        }
        return getCipherInputStream(backupFile);
    }

    private void applyPatch(IndexRowEntry iRow, String localNameHash) throws IOException {

        cacheFileTemp = new File(cacheDir, localNameHash + ".tmp");

        // With a usable snapshot, the current file is copied whole from the snapshot instead of
        // applying a patch.
        if (backupContext.getBoolean("vss.snapshot.ok", false)) {
            /* read the source file from the VSS snapshot */

            String relativePath = iRow.getName();
            File vssFile;

            /* check if it is a plugin file */
            if (iRow.getName().startsWith("PLUGIN:")) {
                // A PLUGIN: name is resolved by its plugin to a real file, whose path then goes
                // through the volume mapping.
                String[] pluginData = PluginUtil.splitPluginPath(iRow.getName());
                Plugin2 plugin = (Plugin2) frameworkContext.getPluginById(pluginData[0]);
                vssFile = plugin.getFile(pluginData[1], iRow.getName());
                relativePath = vssFile.getPath();
            }

            /* map the volume to its snapshot */
            String vssMappedName = (String) vssVolMap.get(relativePath.substring(0, 3).toLowerCase());
            if (vssMappedName == null) {
                vssFile = new File(relativePath);
            } else {
                vssFile = new File(vssMappedName + '\\' + relativePath.substring(2));
            }

            InputStream in = new BufferedInputStream(new FileInputStream(vssFile));
            try {
                ZFileOutputStream os = new ZFileOutputStream(
                        new BufferedOutputStream(new FileOutputStream(cacheFileTemp)));
                try {
                    /* copy the source file into the temporary cache file */
                    IoUtils.copyStream(in, os, iobuf);
                } finally {
                    os.close();
                }
            } finally {
                in.close();
            }

        } else {

            // The patch is read from backupFile, which updateCache set for this row, and the base
            // is the current cached copy. try-with-resources closes all three streams even when
            // patching throws.
            try (ZFileInputStream patchIn = new ZFileInputStream(new BufferedInputStream(getFileInputStream(backupFile)));
                    ZFileInputStream cachedIn = new ZFileInputStream(
                            new BufferedInputStream(fileCache.getInputStream(iRow)));
                    ZFileOutputStream tempCache = new ZFileOutputStream(
                            new BufferedOutputStream(new FileOutputStream(cacheFileTemp)))) {
                patch.applyPatch(patchIn, cachedIn, tempCache);
            }

        }

        /* All went fine.. Now we update cache */
        stats.cacheSize += cacheFileTemp.length();
        fileCache.updateEntry(iRow, cacheFileTemp);

        if (normalBackup) {
            backupFile.delete();
        }

        // Resets the per-file progress bar that PatchApply received in the constructor.
        currentProgress.setValue(0);
    }

    private void setupCache() throws IOException {
        String msg = messages.getString("C_U_Cache_Dir_Does_Not_Exist_Creating_New_Cache");
        logger.logWarning(msg);
        logger.prlogWarn(msg);
        // mkdirs returns false on failure, which becomes an IOException that aborts updateCache
        // before any row is processed.
        if (!cacheDir.mkdirs()) {
            msg = messages.getString("C_U_Could_Not_Create_Cache_Directory") + " " + cacheDir.getAbsolutePath();
            logger.logError(msg);
            throw new IOException("Could not create directory");
        }
    }
}

package com.renterex.fileutils;

import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.diff.DiffAlgorithm;
import com.jalvelio.diff.NoCacheAlgorithm;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.index.IndexFileWriter;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates a backup set. The selection is compared with the last backup index; the new index goes
 * to the new index database and to backup.idx.z, and the content of each new or changed file goes
 * to the backup dir as &lt;first 2 hex digits of the name hash&gt;/&lt;name hash&gt;: a ZFile of
 * the whole file (type 0), or a ZFile of a patch against the cached previous version (type 1).
 * In a backup to disk these files are Blowfish encrypted with the account key, as CacheUpdater
 * reads them back.
 */
public class DefaultBackupCreator implements BackupCreator {

    private static final int MB = 1024 * 1024;

    protected boolean backupToDisk;
    protected Logger logger;
    protected IndexModel.ProcessingStats procStats;

    private IndexModel model;
    private BackupContext context;
    private ProgressIndicator progress;
    private ProgressIndicator partProgress;
    private BackupCallback callback;
    private boolean segmented;
    private int segmentSize;
    private List mandatory = new ArrayList();
    private File backupDir = Files.getFile(Files.BACKUP_DIR);
    private long compressedBackupSize;

    private DiffStrategy diffStrategy;
    private FileCache fileCache;
    private Filter noCompression;
    private Patch patcher;
    private MessageDigest md5;
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private SecureRandom random;
    private byte[] iobuf = new byte[8192];
    private byte[] metaBuf = new byte[8192];

    public DefaultBackupCreator(IndexModel index, Logger logger, SelectionFileSet selectionSet, IndexModel.ProcessingStats procStats) {
        this.model = index;
        this.logger = logger;
        this.procStats = procStats;
    }

    protected IndexingCallback getIndexingCallback() {
        return new IndexingCallback();
    }

    public void setProgressBar(ProgressIndicator progress) {
        this.progress = progress;
    }

    public void setPartProgress(ProgressIndicator progress) {
        this.partProgress = progress;
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    public void setSegmented(boolean segmented) {
        this.segmented = segmented;
    }

    /**
     * In MB of created backup files; once they reach it, further new and changed files are left
     * for the next segment.
     */
    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    /**
     * Mandatory files are not in the selection; each is put into every backup set, outside the
     * segment limit.
     */
    public void setMandatoryFiles(List mandatory) {
        this.mandatory = new ArrayList();
        if (mandatory != null) {
            this.mandatory.addAll(mandatory);
        }
        Collections.sort(this.mandatory);
    }

    public void setProcessingStats(IndexModel.ProcessingStats stats) {
        procStats = stats;
    }

    public long getCompressedBackupSize() {
        return compressedBackupSize;
    }

    public void setBackupDir(File value) {
        backupDir = value;
    }

    public void setBackupToDisk(boolean value) {
        backupToDisk = value;
    }

    public void setBackupContext(BackupContext context) {
        this.context = context;
    }

    public BackupContext getBackupContext() {
        return context;
    }

    public IndexModel.ProcessingStats doBackup() throws InterruptedException, BackupException, IOException {
        UserSettings us = BackupCoreFactory.getUserSettings();
        diffStrategy = BackupCoreFactory.getDiffStrategy();
        fileCache = FileCache.getInstance();
        noCompression = null;
        if (us.getBoolean("backup.nocompression.filter.on", true)) {
            noCompression = new Filter("nocompression", us.getString("backup.nocompression.filter", "*.zip;*.cab;*.gz;*.bz2;*.rpm;*.jpg"), null);
        }
        try {
            md5 = MessageDigest.getInstance("MD5");
            if (backupToDisk) {
                keySpec = new SecretKeySpec(BackupCoreFactory.getAccountSettings().getProperty("skey").getBytes(), "Blowfish");
                cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
                random = SecureRandom.getInstance("SHA1PRNG");
            }
        } catch (Exception e) {
            throw new BackupException("cipher setup failed: " + e.getMessage(), e);
        }
        compressedBackupSize = 0;
        backupDir.mkdirs();
        // a patched index left from an earlier run must not be sent for this one
        Files.getFile(Files.PATCHED_INDEX).delete();
        File indexFile = new File(Files.getFileName(26) + ".z");

        IndexFileWriter idxWriter = new IndexFileWriter();
        IndexingCallback handler = getIndexingCallback();
        try {
            model.setState2();
            idxWriter.open(indexFile);
            model.setIndexFileWriter(idxWriter);
            model.beginTransaction();
            model.calculateDifferences(handler);
            handler.addMandatoryFiles();
            model.endTransaction();
        } catch (IndexingException e) {
            logger.logError("Could not write the new backup index: " + e.getMessage(), e);
            throw new BackupException("Could not write the new backup index", e);
        } finally {
            handler.cleanup();
            idxWriter.close();
            model.close();
        }
        procStats.indexFileSize = indexFile.length();
        writeIndexPatch(indexFile);
        progress.setValue(procStats.checkProgress());
        return procStats;
    }

    /**
     * If the index of the last transferred backup is kept, the new index is also given as a patch
     * against it (patched.idx, a ZFile of a Patch of the uncompressed indexes); patch.size and
     * patch.hash give the length and MD5 of the uncompressed new index, for the server to check.
     */
    private void writeIndexPatch(File indexFile) throws IOException, InterruptedException {
        File oldIndex = Files.getFile(Files.OLD_INDEX);
        File patchFile = Files.getFile(Files.PATCHED_INDEX);
        if (!oldIndex.exists()) {
            return;
        }
        md5.reset();
        InputStream newIn = new DigestInputStream(new ZFileInputStream(new BufferedInputStream(new FileInputStream(indexFile))), md5);
        InputStream oldIn = new ZFileInputStream(new BufferedInputStream(new FileInputStream(oldIndex)));
        ZFileOutputStream out = new ZFileOutputStream(new BufferedOutputStream(new FileOutputStream(patchFile)));
        boolean useless = false;
        try {
            getPatcher().extract(newIn, oldIn, out, -1);
        } catch (UselessPatchException e) {
            useless = true;
        } finally {
            out.close();
            newIn.close();
            oldIn.close();
        }
        if (useless || patchFile.length() >= indexFile.length()) {
            patchFile.delete();
            return;
        }
        char[] hex = new char[32];
        HexConvert.BinToHex(md5.digest(), hex);
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setString("patch.hash", new String(hex));
        us.setString("patch.size", Long.toString(patcher.getInStreamRead()));
        procStats.patchedIndexFileSize = patchFile.length();
    }

    private Patch getPatcher() {
        if (patcher == null) {
            patcher = new Patch(partProgress);
        }
        return patcher;
    }

    /**
     * The file to read for an index name; plugin names are resolved by their plugin.
     */
    private File getSourceFile(String name) {
        if (PluginUtil.isPluginPath(name)) {
            String[] pluginData = PluginUtil.splitPluginPath(name);
            Plugin2 plugin = (Plugin2) BackupCoreFactory.getContext().getPluginById(pluginData[0]);
            return plugin.getFile(pluginData[1], name);
        }
        return new File(name);
    }

    private IndexRowEntry createEntry(byte type, String name) throws IOException {
        IndexRowEntry e = new IndexRowEntry(type);
        e.setName(name);
        md5.reset();
        e.setNameHash(md5.digest(name.getBytes("UTF-8")));
        e.setHash(new byte[16]);
        return e;
    }

    /**
     * Security descriptor (Windows) or metadata (Linux natives) as extra of type 0, the form
     * RestoreCommand.setMetaInfo writes back.
     */
    private void readMetaInfo(IndexRowEntry e, File f) {
        try {
            int len = 0;
            if (BackupUtils.win32) {
                len = BackupApi.readSecurityDescriptor(f.getPath(), metaBuf, metaBuf.length);
            } else if (LinuxFileNatives.isAvailable()) {
                len = LinuxFileNatives.readMetadata(f.getPath(), metaBuf, metaBuf.length);
            }
            if (len > 0) {
                e.setExtra(IndexRowEntry.EXTRA_TYPE_SECURITY, metaBuf, len);
            }
        } catch (Exception ex) {
            logger.logDebug("No security data for " + f + ": " + ex.getMessage());
        }
    }

    /**
     * Output for a backup file: plain, or for a backup to disk an 8-byte IV followed by the
     * Blowfish/CBC data. The CRC is taken over the bytes of the file.
     */
    private OutputStream openBackupStream(File f, CRC32 crc) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream out = new CheckedOutputStream(new BufferedOutputStream(new FileOutputStream(f)), crc);
        if (!backupToDisk) {
            return out;
        }
        try {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            out.write(iv);
        } catch (Exception e) {
            out.close();
            throw new IOException("cipher init failed: " + e.getMessage());
        }
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Writes the whole file, and with a footprint algorithm its footprints.
     */
    private void writeFull(File src, IndexRowEntry e, File out, DiffAlgorithm algo) throws IOException, InterruptedException {
        CRC32 crc = new CRC32();
        int level = noCompression != null && noCompression.allowsThrough(e.getName()) ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION;
        md5.reset();
        FileInputStream fin = new FileInputStream(src);
        ZFileOutputStream zout = null;
        try {
            zout = new ZFileOutputStream(openBackupStream(out, crc), level);
            if (algo.getRequireCache()) {
                IoUtils.copyStream(new DigestInputStream(new BufferedInputStream(fin), md5), zout, iobuf);
            } else {
                NoCacheAlgorithm nc = (NoCacheAlgorithm) algo;
                nc.setProgress(partProgress);
                nc.createOldFootprints(fin, zout, md5);
                saveFootprints(nc, out, false);
            }
        } finally {
            fin.close();
            if (zout != null) {
                zout.close();
            }
        }
        e.type = IndexRowEntry.TYPE_FULL;
        e.setHash(md5.digest());
        e.setUncompressedSize(zout.getTotalIn());
        e.setResultSize(zout.getTotalIn());
        e.setCompressedSize(out.length());
        e.setCRC((int) crc.getValue());
    }

    /**
     * The footprints of this version go next to its backup file as .fpf; CacheUpdater moves them
     * into the cache dir.
     */
    private void saveFootprints(NoCacheAlgorithm nc, File out, boolean afterDiff) throws IOException {
        OutputStream fpf = new BufferedOutputStream(new FileOutputStream(new File(out.getParentFile(), out.getName() + FileCache.FPF_EXT)));
        try {
            if (afterDiff) {
                nc.saveNewFootprints(fpf);
            } else {
                nc.saveOldFootprints(fpf);
            }
        } finally {
            fpf.close();
            nc.releaseMemory();
        }
    }

    /**
     * Writes a patch against the previous version: the cached copy for the cache algorithm, the
     * footprints in the cache dir for the other. Returns false when there is no base, or the
     * patch is not worth it, and the whole file has to go.
     */
    private boolean writePatch(File src, IndexRowEntry old, IndexRowEntry e, File out, DiffAlgorithm algo) throws IOException, InterruptedException {
        File fpfFile = new File(Files.getFile(Files.CACHE_DIR), new String(old.getHexNameHash()) + FileCache.FPF_EXT);
        if (algo.getRequireCache() ? !fileCache.inCache(old) : !fpfFile.exists()) {
            return false;
        }
        CRC32 crc = new CRC32();
        FileInputStream fin = new FileInputStream(src);
        InputStream oldIn = null;
        ZFileOutputStream zout = null;
        boolean useless = false;
        try {
            zout = new ZFileOutputStream(openBackupStream(out, crc));
            if (algo.getRequireCache()) {
                md5.reset();
                oldIn = new ZFileInputStream(new BufferedInputStream(fileCache.getInputStream(old)));
                getPatcher().extract(new DigestInputStream(new BufferedInputStream(fin), md5), oldIn, zout, src.length());
                e.setHash(md5.digest());
                e.setResultSize(patcher.getInStreamRead());
            } else {
                NoCacheAlgorithm nc = (NoCacheAlgorithm) algo;
                nc.setProgress(partProgress);
                oldIn = new BufferedInputStream(new FileInputStream(fpfFile));
                nc.loadFootprints(oldIn);
                nc.diff(fin, zout);
                e.setHash(nc.getNewFileHash());
                e.setResultSize(src.length());
                saveFootprints(nc, out, true);
            }
        } catch (UselessPatchException ex) {
            logger.logFine(ex.getMessage() + ": " + e.getName());
            useless = true;
        } finally {
            fin.close();
            if (oldIn != null) {
                oldIn.close();
            }
            if (zout != null) {
                zout.close();
            }
        }
        if (useless) {
            out.delete();
            return false;
        }
        e.type = IndexRowEntry.TYPE_PATCH;
        e.oldHash = old.getHash();
        e.setUncompressedSize(zout.getTotalIn());
        e.setCompressedSize(out.length());
        e.setCRC((int) crc.getValue());
        return true;
    }

    /**
     * Receives the differences between the selection and the last backup index and builds the
     * new index from them. fileAdded is called for each file ready in the backup dir, cleanup
     * once at the end.
     */
    public class IndexingCallback implements FileHandler {
        /** ids of the directories in the new index, by name */
        private HashMap dirIds = new HashMap();
        /** last index entries of mandatory files, by name */
        private HashMap oldMandatory = new HashMap();

        public IndexingCallback() {
        }

        protected void cleanup() {
        }

        protected void fileAdded(IndexRowEntry e) {
        }

        public int added(String filename, String dirId) throws BackupException, IOException, IndexingException, InterruptedException {
            if (dirId != null) {
                backupFile(filename, dirId, null);
                return 0;
            }
            procStats.addedDirsCount++;
            procStats.newDirsCount++;
            return addDir(filename);
        }

        public void restingFile(IndexRowEntry file, String dirId) throws IndexingException, IOException, BackupException, InterruptedException {
            procStats.restFilesCount++;
            keep(file, dirId);
        }

        public void changed(IndexRowEntry file, String dirId) throws BackupException, IOException, IndexingException, InterruptedException {
            backupFile(file.getName(), dirId, file);
        }

        public void removedFile(IndexRowEntry file, String dirId) throws IndexingException, IOException {
            if (Collections.binarySearch(mandatory, file.getName()) > -1) {
                oldMandatory.put(file.getName(), file);
                return;
            }
            procStats.removedFilesCount++;
            procStats.removedUncompressedSize += file.getFileSize();
        }

        public int removedDir(String filename, String givenDirId) throws IndexingException, IOException {
            if (!isMandatoryDir(filename)) {
                procStats.removedDirsCount++;
            }
            return 0;
        }

        public int restingDir(IndexRowEntry file) throws IndexingException, IOException {
            procStats.restDirsCount++;
            procStats.restedDirsCount++;
            int id = model.addDirEntry(file);
            dirIds.put(file.getName(), new Integer(id));
            showProgress();
            return id;
        }

        private int addDir(String name) throws IndexingException, IOException {
            IndexRowEntry e = createEntry(IndexRowEntry.TYPE_DIR, name);
            if (!PluginUtil.isPluginPath(name)) {
                File dir = new File(name);
                e.setDate(dir.lastModified());
                readMetaInfo(e, dir);
            }
            int id = model.addDirEntry(e);
            dirIds.put(name, new Integer(id));
            showProgress();
            return id;
        }

        private boolean isMandatoryDir(String dirname) {
            for (Iterator it = mandatory.iterator(); it.hasNext();) {
                String name = (String) it.next();
                if (name.substring(0, name.lastIndexOf(File.separatorChar) + 1).equals(dirname)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Puts the mandatory files into the new index, compared with their last entries like the
         * selected ones. Their directories are added as needed but not counted as changes.
         */
        protected void addMandatoryFiles() throws BackupException, IOException, IndexingException, InterruptedException {
            for (Iterator it = mandatory.iterator(); it.hasNext();) {
                String name = (String) it.next();
                File f = new File(name);
                IndexRowEntry old = (IndexRowEntry) oldMandatory.remove(name);
                if (!f.isFile()) {
                    logger.logWarning(BackupUtils.getLogMessages().getString("F_C_Missing_file") + " " + name);
                    if (old != null) {
                        procStats.removedFilesCount++;
                        procStats.removedUncompressedSize += old.getFileSize();
                    }
                    continue;
                }
                String dirname = name.substring(0, name.lastIndexOf(File.separatorChar) + 1);
                Integer id = (Integer) dirIds.get(dirname);
                if (id == null) {
                    id = new Integer(addDir(dirname));
                }
                if (old == null) {
                    backupFile(name, id.toString(), null);
                } else if (old.getFileSize() == f.length() && old.getDate() / 1000 == f.lastModified() / 1000) {
                    restingFile(old, id.toString());
                } else {
                    changed(old, id.toString());
                }
            }
        }

        /**
         * Keeps the last version: the entry goes into the new index unchanged (type 2).
         */
        private void keep(IndexRowEntry old, String dirId) throws IndexingException, IOException {
            old.setUncompressedSize(old.getFileSize());
            old.setResultSize(old.getFileSize());
            old.type = IndexRowEntry.TYPE_REST;
            old.oldHash = null;
            model.addFileEntry(old, dirId);
            procStats.restedFilesCount++;
            showProgress();
        }

        /**
         * Writes a new (old == null) or changed file to the backup dir and indexes it. A file
         * that cannot be opened is skipped; a changed one then keeps its last version.
         */
        private void backupFile(String name, String dirId, IndexRowEntry old) throws BackupException, IOException, IndexingException, InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException(BackupUtils.getLogMessages().getString("Interrupted_by_user"));
            }
            if (callback != null) {
                callback.currentFile(name);
            }
            if (segmented && compressedBackupSize >= (long) segmentSize * MB && Collections.binarySearch(mandatory, name) < 0) {
                procStats.skippedDueToSegmented++;
                procStats.addWarning(BackupAnalysis.SKIPPED_SEGMENTED);
                if (old != null) {
                    keep(old, dirId);
                }
                return;
            }
            File src = getSourceFile(name);
            try {
                new FileInputStream(src).close();
            } catch (FileNotFoundException ex) {
                logger.logWarning("Skipped " + name + ": " + ex.getMessage());
                procStats.skippedFilesCount++;
                procStats.addWarning(!src.exists() ? BackupAnalysis.SKIPPED_FILE_NOT_FOUND : !src.canRead() ? BackupAnalysis.SKIPPED_PERMISSIONS : BackupAnalysis.SKIPPED_UNABLE_TO_OPEN_FILE);
                if (old != null) {
                    keep(old, dirId);
                }
                return;
            }
            IndexRowEntry e = createEntry(IndexRowEntry.TYPE_FULL, name);
            File out = new File(new File(backupDir, new String(e.getHexNameHash(), 0, 2)), new String(e.getHexNameHash()));
            DiffAlgorithm algo = diffStrategy.getAlgorithmForFile(name, src.length());
            e.setDate(src.lastModified());
            if (old == null || !writePatch(src, old, e, out, algo)) {
                writeFull(src, e, out, algo);
            }
            readMetaInfo(e, src);
            model.addFileEntry(e, dirId);
            if (old == null) {
                procStats.addedFilesCount++;
            } else {
                procStats.changedFilesCount++;
            }
            if (e.getType() == IndexRowEntry.TYPE_PATCH) {
                procStats.patchedFilesCount++;
                procStats.patchedCompressedSize += e.getCompressedSize();
                procStats.patchedUncompressedSize += e.getUncompressedSize();
                procStats.patchedNewUncompressed += e.getResultSize();
            } else {
                procStats.newFilesCount++;
                procStats.newCompressedSize += e.getCompressedSize();
                procStats.newUncompressedSize += e.getUncompressedSize();
            }
            compressedBackupSize += e.getCompressedSize();
            showProgress();
            fileAdded(e);
        }

        private void showProgress() {
            procStats.progress = procStats.checkProgress();
            progress.setValue(procStats.progress);
        }
    }
}

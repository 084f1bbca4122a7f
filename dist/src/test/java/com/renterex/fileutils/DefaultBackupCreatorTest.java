package com.renterex.fileutils;

import static org.junit.Assert.*;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

/**
 * The backup creator as BackupProcessor.processSelection runs it, on a folder of made-up files:
 * the index and the files in toBackup must be what the server and the restore side read back.
 */
public class DefaultBackupCreatorTest {

    private File src = new File("engine-src").getAbsoluteFile();
    private NoGuiBackup.BackupEventListeners log;
    private IndexModel model;
    private BackupCreator creator;
    private File diskDir;

    @Before
    public void clearState() throws Exception {
        for (int i : new int[] {11, 33, 40, 41, 42, 43}) {
            Files.getFile(i).delete();
        }
        delete(Files.getFile(23));
        delete(Files.getFile(25));
        delete(src);
        BackupCoreFactory.setContext(new FrameworkContext(1));
        BackupCoreFactory.getContext().setPluginList(new ArrayList());
        log = new NoGuiBackup.BackupEventListeners(new UserLog(new Date(), ".log"));
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setBoolean("backup.finish.compression", true);
        us.remove("backup.segmented_backup");
        us.remove("mandatory.file.1");
    }

    @Test
    public void backupSetsAreReadBackByTheRestoreSide() throws Exception {
        byte[] text = new byte[300000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ("the quick brown fox ".charAt(i % 20) + i / 7000);
        }
        byte[] bin = new byte[70000];
        new Random(1).nextBytes(bin);
        write("a.txt", text);
        write("sub/b.bin", bin);
        write("gone.txt", new byte[0]);

        IndexModel.ProcessingStats stats = backup();
        assertEquals(3, stats.addedFilesCount);
        IndexFile idx = readIndex();
        // the folder, sub/ and the folders above it, which the selection adds
        assertEquals(3 + stats.addedDirsCount, idx.getNumEntries());
        assertEquals(IndexRowEntry.TYPE_DIR, idx.getEntry(src.getPath() + "/sub/").getType());
        IndexRowEntry a = idx.getEntry(src.getPath() + "/a.txt");
        assertEquals(IndexRowEntry.TYPE_FULL, a.getType());
        assertEquals(text.length, a.getFileSize());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(a.getName().getBytes("UTF-8")), a.getNameHash());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(text), a.getHash());
        File aFile = toBackup(a);
        assertEquals(aFile.length(), a.getCompressedSize());
        CRC32 crc = new CRC32();
        crc.update(read(new FileInputStream(aFile)));
        assertEquals((int) crc.getValue(), a.getCRC());
        // what RestoreCommand does with the ZFile the server returns
        assertArrayEquals(text, read(new ZFileInputStream(aFile)));
        assertArrayEquals(bin, read(new ZFileInputStream(toBackup(idx.getEntry(src.getPath() + "/sub/b.bin")))));
        assertEquals(aFile.length() + toBackup(idx.getEntry(src.getPath() + "/gone.txt")).length() + toBackup(idx.getEntry(src.getPath() + "/sub/b.bin")).length(), creator.getCompressedBackupSize());
        assertEquals(creator.getCompressedBackupSize(), stats.newCompressedSize);

        // what BackupProcessor.updateLocalCopy does once the server has the set
        CacheUpdater cu = new CacheUpdater(context(), log, log, null, null, null);
        cu.setMandatoryFilesList(new ArrayList());
        cu.setBackupStatistics(new BackupStats());
        cu.updateCache();
        model.setState4();
        assertTrue(new File(Files.getFileName(26) + ".z").renameTo(Files.getFile(43)));

        text[1000] = 'X';
        byte[] newText = Arrays.copyOf(text, text.length + 5);
        write("a.txt", newText);
        new File(src, "gone.txt").delete();
        stats = backup();
        assertEquals(1, stats.changedFilesCount);
        assertEquals(1, stats.patchedFilesCount);
        assertEquals(1, stats.removedFilesCount);
        assertEquals(1, stats.restFilesCount);
        assertTrue(stats.isTransferNeeded());
        idx = readIndex();
        IndexRowEntry a2 = idx.getEntry(a.getName());
        assertEquals(IndexRowEntry.TYPE_PATCH, a2.getType());
        assertArrayEquals(a.getHash(), a2.oldHash);
        assertEquals(newText.length, a2.getFileSize());
        // the server and CacheUpdater apply the patch to the previous version
        ByteArrayOutputStream patched = new ByteArrayOutputStream();
        new PatchApply(log).applyPatch(new ZFileInputStream(toBackup(a2)), new ByteArrayInputStream(text.clone()), patched);
        assertArrayEquals(newText, patched.toByteArray());
        assertTrue(a2.getCompressedSize() < 2000);
        IndexRowEntry b = idx.getEntry(src.getPath() + "/sub/b.bin");
        assertEquals(IndexRowEntry.TYPE_REST, b.getType());
        assertFalse(toBackup(b).exists());
        assertNull(idx.getEntry(src.getPath() + "/gone.txt"));
        // the patched index turns the last index into the new one
        patched.reset();
        new PatchApply(log).applyPatch(new ZFileInputStream(Files.getFile(42)), new ZFileInputStream(Files.getFile(43)), patched);
        assertArrayEquals(read(new ZFileInputStream(new File(Files.getFileName(26) + ".z"))), patched.toByteArray());
        assertEquals(Files.getFile(42).length(), stats.patchedIndexFileSize);
    }

    @Test
    public void segmentsMandatoryFilesAndBackupsToDisk() throws Exception {
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setBoolean("backup.segmented_backup", true);
        us.setInt("backup.segment_limit", 1);
        File mandatory = new File("engine-mandatory/m.txt").getAbsoluteFile();
        delete(mandatory.getParentFile());
        mandatory.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mandatory);
        out.write("must have".getBytes());
        out.close();
        us.setString("mandatory.file.1", mandatory.getPath());
        Files.getFile(3).delete();
        BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
        BackupCoreFactory.getAccountSettings().setProperty("skey", "engine test key");
        diskDir = new File("engine-disk").getAbsoluteFile();
        delete(diskDir);
        byte[] big = new byte[1100000];
        new Random(2).nextBytes(big);
        write("big1.bin", big);
        write("big2.bin", big);

        IndexModel.ProcessingStats stats = backup();
        // the first file fills the 1 MB segment: the second waits for the next one, the mandatory file does not
        assertEquals(1, stats.skippedDueToSegmented);
        IndexFile idx = readIndex();
        assertTrue(idx.getEntry(src.getPath() + "/big1.bin") == null ^ idx.getEntry(src.getPath() + "/big2.bin") == null);
        IndexRowEntry m = idx.getEntry(mandatory.getPath());
        assertEquals(IndexRowEntry.TYPE_FULL, m.getType());
        assertTrue(new File(diskDir, new String(m.getHexNameHash(), 0, 2)).isDirectory());
        // CacheUpdater decrypts the files of a backup to disk into the cache
        CacheUpdater cu = new CacheUpdater(context(), log, log, null, null, null);
        cu.setMandatoryFilesList(new ArrayList(Arrays.asList(new String[] {mandatory.getPath()})));
        cu.setBackupStatistics(new BackupStats());
        cu.setDeleteTempFiles(false);
        cu.setBackupDir(diskDir);
        cu.updateCache();
        assertArrayEquals("must have".getBytes(), read(new ZFileInputStream(FileCache.getInstance().getInputStream(m))));
        model.setState4();

        stats = backup();
        assertEquals(0, stats.skippedDueToSegmented);
        assertEquals(1, stats.addedFilesCount);
        // the mandatory file and its folder outside the selection are not changes
        assertEquals(0, stats.removedDirsCount + stats.removedFilesCount + stats.changedFilesCount);
        assertEquals(IndexRowEntry.TYPE_REST, readIndex().getEntry(mandatory.getPath()).getType());
    }

    private IndexModel.ProcessingStats backup() throws Exception {
        SelectionFileSet set = SelectionFileSet.getSelectionSet(null, BackupCoreFactory.getFilterManager());
        set.findNodeForPath(src.getPath(), false, true).setChecked(true);
        BackupCoreFactory.setupFactory(set);
        model = BackupCoreFactory.getIndexModel();
        FileCollector fc = BackupCoreFactory.getFileCollectorInstance();
        fc.getFileCollection(model);
        creator = BackupCoreFactory.getBackupCreatorInstance(context());
        creator.setProgressBar(log);
        creator.setPartProgress(log);
        creator.setSegmented(BackupCoreFactory.getUserSettings().getBoolean("backup.segmented_backup", false));
        creator.setSegmentSize(BackupCoreFactory.getUserSettings().getInt("backup.segment_limit", 10));
        creator.setMandatoryFiles(fc.getMandatoryFileList());
        creator.setBackupDir(diskDir != null ? diskDir : Files.getFile(25));
        creator.setBackupToDisk(diskDir != null);
        return creator.doBackup();
    }

    private BackupContext context() {
        BackupContext ctx = new BackupContext();
        ctx.setObject("model", model);
        ctx.setObject("logger", log);
        ctx.setObject("stats", new IndexModel.ProcessingStats());
        return ctx;
    }

    private IndexFile readIndex() throws Exception {
        IndexFile idx = new IndexFile();
        idx.load(new ZFileInputStream(new File(Files.getFileName(26) + ".z")), true, false);
        return idx;
    }

    private File toBackup(IndexRowEntry e) {
        String hash = new String(e.getHexNameHash());
        return new File(new File(Files.getFile(25), hash.substring(0, 2)), hash);
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(src, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}

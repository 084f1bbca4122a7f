/*
 * Runs real -nogui backups to a disk folder through BackupRestoreTest.backup(), then reads the
 * index and cache that the run leaves and checks them against the bytes written. Before each test,
 * the settings files, index files, cache, backup folder, source and disk folders are wiped, and a
 * foreground context and account are set, so every test starts with a first backup. The local
 * backup() helper saves a selection of src and turns disk backup back on before each run. The
 * tests cover incremental patches and the patched index, segment limits with a mandatory file, a
 * segmented loop, and an encrypted cache read while another entry is written.
 */
package com.renterex.fileutils;

import static org.junit.Assert.*;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The backup creator as BackupProcessor.processSelection runs it in a -nogui backup to disk, on a
 * folder of made-up files: the index and the cache that the processor leaves must be what the
 * restore side reads back.
 */
public class DefaultBackupCreatorTest {

    /**
     * Absolute, because index entries are looked up by each file's full path.
     */
    private File src = new File("engine-src").getAbsoluteFile();
    private File diskDir = new File("engine-disk").getAbsoluteFile();

    @Before
    public void clearState() throws Exception {
        // Deleting the selection, user settings and the four index files makes the first backup of
        // each test a full one.
        for (int i : new int[] {Files.DEFAULT_SET_FILE, Files.USER_SETTINGS_FILE, Files.OLD_INDEX_DATABASE, Files.NEW_INDEX_DATABASE, Files.PATCHED_INDEX, Files.OLD_INDEX}) {
            Files.getFile(i).delete();
        }
        delete(Files.getFile(Files.CACHE_DIR));
        delete(Files.getFile(Files.BACKUP_DIR));
        delete(src);
        delete(diskDir);
        BackupCoreFactory.setContext(new FrameworkContext(FrameworkContext.FOREGROUND_CONTEXT));
        // An empty plugin list, so no plugins take part in these runs.
        BackupCoreFactory.getContext().setPluginList(new ArrayList());
        BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
        Properties account = BackupCoreFactory.getAccountSettings();
        account.setProperty("suser", "engine");
        account.setProperty("skey", "engine test key");
        BackupCoreFactory.saveAccountSettings();
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setBoolean("backup.finish.compression", true);
        // no backup server: the pre-backup check is off and the account limit is known
        us.setBoolean("backup.disable.prebackup.check", false);
        us.setProfilingUsed(false);
        us.setInt("backup.account.limit", 10240);
        // Clears keys that the segment and mandatory tests set, because user settings are saved
        // and outlast a test.
        us.remove("backup.segmented_backup");
        us.remove("backup.segmented.loop");
        us.remove("mandatory.file.1");
    }

    @Test
    public void backupSetsAreReadBackByTheRestoreSide() throws Exception {
        byte[] text = new byte[300000];
        for (int i = 0; i < text.length; i++) {
            // Repeats a 20-character phrase and adds i / 7000 to each byte, so the text changes
            // slowly and compresses well: byte 0 is 't', and byte 7000 is 't' plus 1, 'u'.
            text[i] = (byte) ("the quick brown fox ".charAt(i % 20) + i / 7000);
        }
        byte[] bin = new byte[70000];
        new Random(1).nextBytes(bin);
        write("a.txt", text);
        write("sub/b.bin", bin);
        // An empty file that the second backup finds deleted, giving one removal.
        write("gone.txt", new byte[0]);

        BackupStats stats = backup();
        IndexFile idx = readIndex();
        // the three files, sub/ and the folders above it, which the selection adds
        assertEquals(stats.newFiles, idx.getNumEntries());
        assertEquals(IndexRowEntry.TYPE_DIR, idx.getEntry(src.getPath() + "/sub/").getType());
        IndexRowEntry a = idx.getEntry(src.getPath() + "/a.txt");
        assertEquals(IndexRowEntry.TYPE_FULL, a.getType());
        assertEquals(text.length, a.getFileSize());
        // The name hash is the MD5 of the UTF-8 full path, and the content hash is the MD5 of the
        // file's bytes.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(a.getName().getBytes("UTF-8")), a.getNameHash());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(text), a.getHash());
        // what RestoreCommand reads from the cache
        assertArrayEquals(text, cached(a));
        assertArrayEquals(bin, cached(idx.getEntry(src.getPath() + "/sub/b.bin")));
        // Keeps the first backup's stored index bytes, so the end of the test can check that the
        // patched index rebuilds the second index from them.
        byte[] lastIndex = read(new java.io.FileInputStream(Files.getFile(Files.OLD_INDEX)));

        text[1000] = 'X';
        // One changed byte plus five zero bytes at the end gives 300005 bytes, mostly unchanged,
        // so the second run sends a patch.
        byte[] newText = Arrays.copyOf(text, text.length + 5);
        write("a.txt", newText);
        new File(src, "gone.txt").delete();
        stats = backup();
        assertEquals(0, stats.newFiles);
        assertEquals(1, stats.patchedFiles);
        assertEquals(1, stats.removedFiles);
        idx = readIndex();
        IndexRowEntry a2 = idx.getEntry(a.getName());
        assertEquals(IndexRowEntry.TYPE_PATCH, a2.getType());
        // The patch row's oldHash equals the first version's hash, which ties the patch to that
        // version.
        assertArrayEquals(a.getHash(), a2.oldHash);
        assertEquals(newText.length, a2.getFileSize());
        // Under 2000 bytes stored, against 300005 for the whole file.
        assertTrue(a2.getCompressedSize() < 2000);
        // the cache update applied the patch to the previous version
        assertArrayEquals(newText, cached(a2));
        // An unchanged file gets a REST row instead of being sent again.
        assertEquals(IndexRowEntry.TYPE_REST, idx.getEntry(src.getPath() + "/sub/b.bin").getType());
        assertNull(idx.getEntry(src.getPath() + "/gone.txt"));
        // the patched index turns the last index into the new one
        ByteArrayOutputStream patched = new ByteArrayOutputStream();
        new PatchApply(new NoGuiBackup.BackupEventListeners(null)).applyPatch(new ZFileInputStream(Files.getFile(Files.PATCHED_INDEX)), new ZFileInputStream(new java.io.ByteArrayInputStream(lastIndex)), patched);
        // The result must equal the second backup's index, which OLD_INDEX now holds, once it is
        // decompressed.
        assertArrayEquals(read(new ZFileInputStream(Files.getFile(Files.OLD_INDEX))), patched.toByteArray());
    }

    @Test
    public void segmentsMandatoryFilesAndBackupsToDisk() throws Exception {
        UserSettings us = BackupCoreFactory.getUserSettings();
        // Outside src, so it reaches the backup only as a mandatory file.
        File mandatory = new File("engine-mandatory/m.txt").getAbsoluteFile();
        delete(mandatory.getParentFile());
        mandatory.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mandatory);
        out.write("must have".getBytes());
        out.close();
        us.setString("mandatory.file.1", mandatory.getPath());
        twoFilesOverOneSegment(2);

        BackupStats stats = backup();
        // the first file fills the 1 MB segment: the second waits for the next one, the mandatory file does not
        assertEquals(1, stats.skippedDueToSegmented);
        IndexFile idx = readIndex();
        // The xor is true only when exactly one of the two entries is null, so just one big file
        // made it into the first run.
        assertTrue(idx.getEntry(src.getPath() + "/big1.bin") == null ^ idx.getEntry(src.getPath() + "/big2.bin") == null);
        IndexRowEntry m = idx.getEntry(mandatory.getPath());
        assertEquals(IndexRowEntry.TYPE_FULL, m.getType());
        // the backup to disk went to a folder of its own, and the cache update decrypted it
        assertTrue(new File(diskDir.listFiles()[0], new String(m.getHexNameHash(), 0, 2)).isDirectory());
        assertArrayEquals("must have".getBytes(), cached(m));

        stats = backup();
        // The second run sends the big file left over from the first, and nothing is held back
        // this time.
        assertEquals(0, stats.skippedDueToSegmented);
        assertEquals(1, stats.newFiles);
        // the mandatory file and its folder outside the selection are not changes
        assertEquals(0, stats.removedFiles + stats.patchedFiles);
        assertEquals(IndexRowEntry.TYPE_REST, readIndex().getEntry(mandatory.getPath()).getType());
    }

    @Test
    public void segmentedLoopSumsItsSegments() throws Exception {
        BackupCoreFactory.getUserSettings().setBoolean("backup.segmented.loop", true);
        byte[] big = twoFilesOverOneSegment(3);

        // one run sends both segments and ends with the overall summary, each file counted once
        BackupStats stats = backup();
        assertEquals(2, stats.segmentNumber);
        // Both 1100000-byte random files go out once each, about 2200000 bytes plus overhead;
        // counting one file twice would push the total past three file sizes.
        assertTrue(stats.totalBackupSize > 2L * big.length);
        assertTrue(stats.totalBackupSize < 3L * big.length);
    }

    @Test
    public void encryptedCacheEntryStaysReadableWhileAnotherIsStored() throws Exception {
        FileCache cache = FileCache.getInstance();
        // The key and the encryption flag are static cache settings, so the finally block switches
        // encryption off for the tests that follow.
        FileCache.setCacheKey("engine cache key".getBytes());
        FileCache.setEncrypted(true);
        try {
            byte[] one = new byte[5000];
            new Random(4).nextBytes(one);
            IndexRowEntry a = new IndexRowEntry(IndexRowEntry.TYPE_FULL);
            a.setNameHash(MessageDigest.getInstance("MD5").digest(one));
            // Stores the entry under the hex name hash, the same key that getInputStream(a) looks
            // up.
            cache.updateEntry(new String(a.getHexNameHash()), new ByteArrayInputStream(one));
            InputStream in = cache.getInputStream(a);
            byte[] back = new byte[one.length];
            // Reads up to 1000 bytes, then stores a second entry while the stream is still open;
            // the rest must still decrypt to the original bytes.
            int n = in.read(back, 0, 1000);
            cache.updateEntry("0123456789abcdef0123456789abcdef", new ByteArrayInputStream(new byte[3000]));
            // readFully fetches the remaining one.length - n bytes, whatever count n the partial
            // read returned.
            new DataInputStream(in).readFully(back, n, one.length - n);
            in.close();
            assertArrayEquals(one, back);
        } finally {
            FileCache.setEncrypted(false);
        }
    }

    /** Segmented backups of 1 MB and two random files of 1.1 MB, so that each fills a segment. */
    private byte[] twoFilesOverOneSegment(long seed) throws Exception {
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setBoolean("backup.segmented_backup", true);
        // With a 1 MB limit, each 1100000-byte file on its own fills a segment.
        us.setInt("backup.segment_limit", 1);
        byte[] big = new byte[1100000];
        new Random(seed).nextBytes(big);
        write("big1.bin", big);
        write("big2.bin", big);
        return big;
    }

    /** A -nogui backup to disk of the folder, which the processor switches off after each one. */
    private BackupStats backup() throws Exception {
        // The selection is saved and disk backup is turned on again before every run, because the
        // processor switches disk backup off after each backup.
        SelectionFileSet set = SelectionFileSet.getSelectionSet(null, FilterManager.createLocal());
        set.findNodeForPath(src.getPath(), false, true).setChecked(true);
        BackupUtils.saveSelectionFileSet(Files.getFile(Files.DEFAULT_SET_FILE), set);
        UserSettings us = BackupCoreFactory.getUserSettings();
        us.setBoolean("dr.backup", true);
        us.setBoolean("dr.disk.backup", true);
        us.setString("dr.disk.backup.path", diskDir.getPath());
        BackupCoreFactory.saveUserSettings();
        return BackupRestoreTest.backup();
    }

    private IndexFile readIndex() throws Exception {
        IndexFile idx = new IndexFile();
        // OLD_INDEX holds the compressed index of the latest backup, so each call sees the run
        // that just ended.
        idx.load(new ZFileInputStream(Files.getFile(Files.OLD_INDEX)), true, false);
        return idx;
    }

    private static byte[] cached(IndexRowEntry e) throws Exception {
        // Cache entries are read through ZFileInputStream, which gives back the file's original
        // bytes.
        return read(new ZFileInputStream(FileCache.getInstance().getInputStream(e)));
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
        // Copies until read returns -1, then closes the stream, so each call needs a fresh stream.
        while ((n = in.read(buf)) > -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there and
        // only the single delete runs; a failed delete is ignored.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}

/*
 * Runs the backup client end to end against LocalServer on one shared account. The class-level
 * setup creates the account and saves a selection of a temporary source folder. Each test then
 * backs up, searches or restores, and later tests depend on the server history that earlier ones
 * built, which is why the methods run in name order. The static helpers backup, search and restore
 * repeat the steps of the real callers so they can run many times in one JVM. The shared state is
 * the src folder and the first contents of a.bin, which the restore checks compare against.
 */
package com.renterex.fileutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.SearchRequest;
import org.renterex.lbp.server.BackupServer;
import org.renterex.lbp.server.LocalServer;

/**
 * Backups of a folder of made-up files as NoGuiBackup runs them, searches as SearchDialog sends
 * them and restores through RestoreCommand as RestorePanel hands it the hits, against the
 * stand-in server, and its connection with the revocation list check on. The methods run in name
 * order on the one account.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupRestoreTest {

    /**
     * The selected source folder, created under the working directory in account() and changed by
     * later tests through write().
     */
    private static File src;
    /**
     * The first contents of a.bin, 200000 seeded random bytes; tests a and c expect a restore of
     * the first backup to give back exactly these.
     */
    private static byte[] first;

    @BeforeClass
    public static void account() throws Exception {
        // Deletes the files that Files maps these ids to, and the properties file, so no state
        // from an earlier run carries over.
        for (int i : new int[] {3, 11, 40, 41, 43}) {
            Files.getFile(i).delete();
        }
        new File("a5backup.properties").delete();
        // The server must be up before the create request below registers the user on it.
        LocalServer.start();
        BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
        BackupCoreFactory.getAccountSettings().setProperty("suser", "e2e");
        BackupCoreFactory.getAccountSettings().setProperty("spass", "secret");
        BackupCoreFactory.getAccountSettings().setProperty("skey", "e2e key 123");
        BackupCoreFactory.getAccountSettings().setProperty("lan", "on");
        // Saved before the NoGuiBackup below, which backup() also builds on every run from the
        // saved settings.
        BackupCoreFactory.saveAccountSettings();
        // sets the context and the app descriptor that the selection and the requests need
        new NoGuiBackup(FilterManager.createLocal());
        // Creates the user on the server; 0 is the success code, as getError() returns it
        // elsewhere.
        assertEquals(0, LocalServer.run(ClientThread.NEW_GROUPUSER_COMMAND, new CreateRequest(null), BackupCoreFactory.getAccountSettings()));

        src = tempDir("e2e-src");
        first = new byte[200000];
        // A fixed seed gives the same bytes on every run, so patch sizes stay the same from run to
        // run.
        new Random(3).nextBytes(first);
        write("a.bin", first);
        write("sub/b.txt", "beta".getBytes());
        write("sub/c.txt", "gamma".getBytes());
        // Only the src node is checked, and the set is saved as the default selection that each
        // new NoGuiBackup loads.
        SelectionFileSet set = SelectionFileSet.getSelectionSet(null, FilterManager.createLocal());
        set.findNodeForPath(src.getPath(), false, true).setChecked(true);
        BackupUtils.saveSelectionFileSet(Files.getFile(Files.DEFAULT_SET_FILE), set);
    }

    @Test(timeout = 120000)
    public void a_backupIsRestoredToAnotherFolder() throws Exception {
        backup();
        // the pre-backup check ran, so the log doesn't call it disabled
        assertTrue(!lastLog().contains(BackupUtils.getLogMessages().getString("B_P_Prebackup_check_disabled")));
        File to = tempDir("e2e-restore");
        // overwrite off: a file already there is kept
        File kept = new File(to, src.getPath() + "/sub/c.txt");
        kept.getParentFile().mkdirs();
        new FileOutputStream(kept).close();
        restore(search("*"), to);
        assertArrayEquals(first, read(new File(to, src.getPath() + "/a.bin")));
        assertArrayEquals("beta".getBytes(), read(new File(to, src.getPath() + "/sub/b.txt")));
        // Still empty: the callback's fileExists answers SKIP, so the backed-up gamma contents
        // were not written over it.
        assertEquals(0, kept.length());
    }

    @Test(timeout = 120000)
    public void b_incrementalSendsOnlyTheChanges() throws Exception {
        byte[] changed = first.clone();
        // Flipping one bit at offset 100 leaves 199999 of the 200000 bytes unchanged, so the
        // client sends a patch rather than the whole file.
        changed[100] ^= 1;
        write("a.bin", changed);
        write("sub/d.txt", "delta".getBytes());
        new File(src, "sub/c.txt").delete();
        // Compared with the first backup, d.txt is new, a.bin is patched and c.txt is removed,
        // each counted once, and b.txt is unchanged.
        BackupStats stats = backup();
        assertEquals(1, stats.newFiles);
        assertEquals(1, stats.patchedFiles);
        assertEquals(1, stats.removedFiles);
        // Sending a.bin again in full would mean 200000 bytes of random data that barely compress,
        // so under 5000 shows that only the patch and d.txt went out.
        assertTrue(stats.transmitSize < 5000);
    }

    @Test(timeout = 120000)
    public void c_searchFindsBothVersionsAndRestoresTheOlder() throws Exception {
        Map hits = search("*a.bin");
        assertEquals(2, hits.size());
        // Starts at the latest possible date, so the first hit always replaces it and the loop
        // ends on the earliest key.
        Date older = new Date(Long.MAX_VALUE);
        for (Iterator it = hits.keySet().iterator(); it.hasNext();) {
            Date d = (Date) it.next();
            older = d.before(older) ? d : older;
        }
        // Restores only the older date's list, so the restored a.bin must match the unpatched
        // first contents.
        Map map = new HashMap();
        map.put(older, hits.get(older));
        File to = tempDir("e2e-older");
        restore(map, to);
        assertArrayEquals(first, read(new File(to, src.getPath() + "/a.bin")));
    }

    @Test(timeout = 120000)
    public void d_linuxModeIsRestoredToTheOriginalPlace() throws Exception {
        write("sub/e.txt", "epsilon".getBytes());
        File e = new File(src, "sub/e.txt");
        // Sets a mode that the assertion below can only find again if the restore applies the
        // backed-up permissions.
        java.nio.file.Files.setPosixFilePermissions(e.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        backup();
        e.delete();
        // An empty extract path writes each file back to its original absolute path instead of
        // under a new folder.
        restore(search("*e.txt"), new File(""));
        assertEquals("rw-r-----", PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(e.toPath())));
    }

    @Test(timeout = 120000)
    public void e_crlCheckRefusesARevokedServer() throws Exception {
        // Loads the server's own certificate and key, so the lists below carry the issuer and
        // signature of the certificate the client checks.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(BackupServer.class.getResourceAsStream("/server.jks"), "421xyf5".toCharArray());
        X509Certificate server = (X509Certificate) ks.getCertificate("server");
        PrivateKey key = (PrivateKey) ks.getKey("server", "421xyf5".toCharArray());
        File defaults = Files.getFile(Files.DEFAULTS_FILE);
        Properties p = BackupUtils.loadProperties(defaults);
        // Turns on the client's revocation check in the defaults file; the finally block turns it
        // off again and deletes the list so later runs start without one.
        p.setProperty("CRL_CHECK", "true");
        BackupUtils.saveProperties(p, defaults);
        try {
            // Only serial 1 is revoked, not the server's, so verification still returns 0.
            crl(server, key, BigInteger.ONE);
            assertEquals(0, LocalServer.verify(BackupCoreFactory.getAccountSettings()));
            // Now the server certificate's own serial is listed, and verify returns SSL_ERROR.
            crl(server, key, server.getSerialNumber());
            assertEquals(AbstractBackupClient.SSL_ERROR, LocalServer.verify(BackupCoreFactory.getAccountSettings()));
        } finally {
            p.setProperty("CRL_CHECK", "false");
            BackupUtils.saveProperties(p, defaults);
            Files.getFile(Files.CRL_FILE).delete();
        }
    }

    /** The server's revocation list as the client keeps it, revoking the certificate of that serial. */
    private static void crl(X509Certificate issuer, PrivateKey key, BigInteger revoked) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(issuer.getSubjectX500Principal(), now);
        // Valid for one hour (3600000 ms) from now, so the check in this test treats the list as
        // current.
        b.setNextUpdate(new Date(now.getTime() + 3600000));
        b.addCRLEntry(revoked, now, CRLReason.keyCompromise);
        FileOutputStream out = new FileOutputStream(Files.getFile(Files.CRL_FILE));
        // Writes the DER encoding of the signed list to the revocation list file.
        out.write(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded());
        out.close();
    }

    /** NoGuiBackup.startBackup up to its System.exit. */
    static BackupStats backup() throws Exception {
        // A new NoGuiBackup on every run repeats the shared set-up, so it picks up any settings
        // and selection saved since the last run.
        new NoGuiBackup(FilterManager.createLocal());
        // Closed once the run is over, so its log file is complete when lastLog() reads it.
        UserLog ulog = new UserLog(new Date(), ".log");
        BackupProcessor bp = BackupCoreFactory.getBackupProcessor(0);
        bp.setFileCollector(BackupCoreFactory.getFileCollectorInstance());
        // One listener object fills every callback slot, so backup, comms, progress and log events
        // all go to the same user log.
        NoGuiBackup.BackupEventListeners lst = new NoGuiBackup.BackupEventListeners(ulog);
        BackupUtils.setLogLevel(lst);
        bp.setBackupCallback(lst);
        bp.setCommsCallback(lst);
        bp.setProgressBar(lst);
        bp.setLogger(lst);
        bp.setCurrentProgress(lst);
        bp.setRetrieveNewVersion(true);
        bp.init();
        bp.run();
        ulog.close();
        // A non-zero error means the backup failed, and its stats would prove nothing.
        assertEquals(0, bp.getError());
        return bp.getBackupStats();
    }

    private static String lastLog() throws Exception {
        File last = null;
        for (File f : Files.getFile(Files.LOG_DIR).listFiles()) {
            // Keeps the most recently modified file; with >=, a later-listed file with the same
            // timestamp wins.
            if (last == null || f.lastModified() >= last.lastModified()) last = f;
        }
        return new String(read(last), "UTF-8");
    }

    /** The hits by backup date, as SearchDialog.findOnServer lists them. */
    private static Map search(String pattern) {
        SimpleLbpCommand slc = new SimpleLbpCommand(ClientThread.SEARCH_COMMAND, null);
        slc.setRequest(new SearchRequest("search=" + pattern, null));
        slc.setLogger(new NullLogger());
        // doTask runs the search on this thread, so the response is ready to read as soon as it
        // returns.
        slc.doTask();
        assertEquals(0, slc.getError());
        // The response groups index rows by backup date; each row is wrapped in a SearchData that
        // carries its backup date and row, the form RestoreCommand takes.
        DateIndexMap found = (DateIndexMap) slc.getResponse();
        Map hits = new HashMap();
        for (Iterator dates = found.getDateIterator(); dates.hasNext();) {
            Date date = (Date) dates.next();
            List list = new ArrayList();
            for (Iterator it = found.getIndexFileForDate(date).iterator(); it.hasNext();) {
                IndexRowEntry item = (IndexRowEntry) it.next();
                SearchData sd = new SearchData(item.getName(), item.getDate(), item.getFileSize());
                sd.setBackupDate(date);
                sd.setIndexRowEntry(item);
                list.add(sd);
            }
            hits.put(date, list);
        }
        return hits;
    }

    private static void restore(Map files, File to) throws Exception {
        ExtractOptions eo = new ExtractOptions();
        // The original absolute paths are rebuilt under this folder, as test a's checks on to plus
        // src path show.
        eo.extractpath = to.getPath();
        eo.recurse = true;
        // Answers SKIP for any file that already exists, which leaves that file untouched.
        RestoreCommand rc = new RestoreCommand(eo, files, new RestoreFileCallback() {
            public boolean createFileFail(File newfd) {
                return false;
            }

            public boolean createDirFail(File newd) {
                return false;
            }

            public int fileExists(File newfd, Fdata bkfd) {
                return SKIP;
            }
        }, null);
        rc.setLogger(new NullLogger());
        // No error is asserted here, so callers check the restored files instead.
        rc.doTask();
    }

    private static void write(String name, byte[] data) throws Exception {
        // Paths are relative to src; missing parent folders are created and an existing file is
        // overwritten.
        File f = new File(src, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    private static File tempDir(String prefix) throws Exception {
        // A new, uniquely named folder under the working directory, so each restore lands in an
        // empty place.
        return java.nio.file.Files.createTempDirectory(new File(System.getProperty("user.dir")).toPath(), prefix).toFile();
    }

    private static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }
}

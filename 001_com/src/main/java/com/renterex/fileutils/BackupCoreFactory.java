/*
 * Holds process-wide static state for the backup process and hands out the objects built from it.
 * setupFactory stores the selection set that later collectors, creators and processors receive,
 * and fixes a default application descriptor that getBackupClient attaches to each client.
 * Defaults, user settings and account settings are cached and reloaded when their file's
 * modification time differs from the one recorded at the last load or save. Index models are
 * chosen by whether the SQL index is enabled and whether the embedded Derby driver loads;
 * beforeDatabaseMove and afterDatabaseMove bracket a move of the index files. Progress events are
 * relayed to the registered listeners.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.api.BackupRuntime;
import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.crypto.Blowfish;
import com.jalvelio.guiutil.FileCopyParameters;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.index.IndexDatabase;
import com.renterex.fileutils.index.IndexFileModel;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.gui.ConnectionDialog;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.event.LBPEventListener;

/**
 * <p>This factory creates supporting single-instance classes for the Backup process.</p>
 */
public class BackupCoreFactory {

    /**
     * Set by setupFactory and passed unchanged to every FileCollector, BackupCreator and
     * BackupProcessor made here, so setupFactory must run before those are requested.
     */
    private static SelectionFileSet selectionSet;
    /**
     * Master password: keys the FileCache and decrypts the connection file in getAccountSettings,
     * so setDBPassword must run before account settings are read.
     */
    private static String dbpassword;
    private static Properties accountSettings;
    private static AppDefaults defaults;
    private static UserSettings userSettings;
    private static FrameworkContext context;
    /**
     * File modification times seen at the last load or save; a mismatch with the file's current
     * lastModified triggers a reload.
     */
    private static long defaultsDate, userSettingsDate, userProfiledSettingsDate, accountSettingsDate;
    /**
     * Guards the user-settings and account-settings caches together with their recorded times.
     */
    private static Object lock = new Object();
    /**
     * Synchronized lists so listeners can be added or removed from other threads;
     * fireProgressEvent iterates over a copy.
     */
    private static List listenerList = Collections.synchronizedList(new ArrayList());
    private static List lbpListenerList = Collections.synchronizedList(new ArrayList());
    /**
     * XML describing the application and the JVM, handed to each backup client by getBackupClient.
     */
    private static String appDescriptor;
    private static FilterManagerLocal filterManager;

    private static final boolean DEBUG = false;
    private static org.apache.log4j.Logger log =
        org.apache.log4j.Logger.getLogger(BackupCoreFactory.class);

    /**
     * Sets the selection set that drives the processing.
     *
     * @param selectionSet The selection set.
     */
    static public void setupFactory(SelectionFileSet selectionSet) {
        BackupCoreFactory.selectionSet = selectionSet;
        // Built only once: later calls, or a value already stored by setAppDescriptor, leave the
        // existing descriptor alone. Vendor, OS name and VM version come from standard system
        // properties.
        if (appDescriptor == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
            buf.append("<app version=\"").append(RenteRexGlobals.APPVERSION).append("\" producttype=\"")
                .append("not set").append("\" title=\"").append("not set").append("\">\n");
            buf.append("<vminfo provider=\"").append(System.getProperty("java.vm.vendor"));
            buf.append("\" os=\"").append(System.getProperty("os.name"));
            buf.append("\" version=\"").append(System.getProperty("java.vm.version")).append("\"/>\n");
            buf.append("</app>");
            appDescriptor = buf.toString();
        }
    }

    public static FrameworkContext getContext() {
        return context;
    }

    public static void setContext(FrameworkContext context) {
        // Only the first non-null context is kept and later calls are ignored; passing null leaves
        // the slot open for a later call.
        if (BackupCoreFactory.context == null)
            BackupCoreFactory.context = context;
    }

    public static void startNewIndexModel() {
        // A failed driver load is remembered and stops further attempts; a successful load is
        // cleared only by shutdownIndexModel.
        if (RenteRexGlobals.useSQLDB && !cloudscapeLoadFailed && !cloudscapeLoaded) {
            try {
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
                cloudscapeLoaded = true;
            }
            catch (Throwable t) {
                // Throwable is caught so a missing class and a linkage error alike mark the load
                // as failed instead of propagating.
                cloudscapeLoadFailed = true;
            }
        }
    }

    private static boolean cloudscapeLoadFailed, cloudscapeLoaded;

    /**
     * Returns a new model on each call: IndexFileModel when the SQL index is off, the reflectively
     * created CloudscapeDatabase when the driver loaded and instantiation succeeds, and
     * IndexDatabase otherwise, including when that instantiation throws.
     */
    public static IndexModel getIndexModel() {
        if (!RenteRexGlobals.useSQLDB) {
            return new IndexFileModel();
        }
        if (!cloudscapeLoadFailed && !cloudscapeLoaded)
            startNewIndexModel();
        if (cloudscapeLoaded) {
            try {
                return (IndexModel)Class.forName("com.renterex.fileutils.index.CloudscapeDatabase").
                    newInstance();
            }
            catch (Exception e) {}
        }
        return new IndexDatabase();
    }

    public static void shutdownIndexModel() {
        if (cloudscapeLoaded) {
            try {
                // Calls the static shutdownCloudscape method by reflection, then clears both flags
                // even if the call threw, so the next startNewIndexModel loads the driver again.
                Class.forName("com.renterex.fileutils.index.CloudscapeDatabase").getMethod("shutdownCloudscape")
                    .invoke(null, (Object[]) null);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            cloudscapeLoaded = false;
            cloudscapeLoadFailed = false;
        }
    }

    /**
     * Returns null when the SQL index is off. Otherwise the presence of the driver class picks the
     * copy parameters: without it, a third argument of false and a .db extension list; with it,
     * true and the name indexes.
     */
    public static FileCopyParameters createDatabaseMoveParams(File src, File dest) {
        FileCopyParameters params = null;
        if (!RenteRexGlobals.useSQLDB) {
            return params;
        }
        Class clazz = null;
        try {
            clazz = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        }
        catch (Exception e) {}
        if (clazz == null) {
            params = new FileCopyParameters(src, dest, false, new String[] {
                                            ".db"}, null);
        }
        else {
            params = new FileCopyParameters(src, dest, true, null, "indexes");
        }
        return params;
    }

    /**
     * Always returns true; when the driver class exists and has been loaded, shuts the index
     * engine down before the move, and afterDatabaseMove loads it again.
     */
    public static boolean beforeDatabaseMove() {
        if (!RenteRexGlobals.useSQLDB) {
            return true;
        }

        Class clazz = null;
        try {
            clazz = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        }
        catch (Exception e) {}
        if (clazz == null) {
            return true;
        }
        if (cloudscapeLoaded) {
            shutdownIndexModel();
        }
        return true;
    }

    /**
     * Always returns true; startNewIndexModel only acts when neither flag is set, as after the
     * shutdown in beforeDatabaseMove.
     */
    public static boolean afterDatabaseMove() {
        if (!RenteRexGlobals.useSQLDB) {
            return true;
        }

        Class clazz = null;
        try {
            clazz = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        }
        catch (Exception e) {}
        if (clazz == null) {
            return true;
        }
        startNewIndexModel();
        return true;
    }

    /**
     * Requires setContext to have run first, since the descriptor is built from the context's
     * plugin list.
     */
    public static void buildAndSetAppDescriptor(String clientId) {
        setAppDescriptor(BackupUtils.getAppDescriptor(context.getPluginList(), clientId));
    }

    public static void setAppDescriptor(String desc) {
        appDescriptor = desc;
    }

    /**
     * Factory method to obtain a <code>FileCollector</code> instance.
     *
     * @return The <code>FileCollector</code> instance.
     */
    static public final FileCollector getFileCollectorInstance() {
        // A new collector on each call, all sharing the single lazily created filter manager.
        FileCollector coll = new FileCollector(selectionSet);
        coll.setFilterManager(getFilterManager());
        return coll;
    }

    public static FilterManagerLocal getFilterManager() {
        if (filterManager == null)
            filterManager = FilterManager.createLocal();
        return filterManager;
    }

    /**
     * Sets the master password that is be used for a persisted settings file.
     *
     * @param dbpassword The master password.
     */
    static public final void setDBPassword(String dbpassword) {
        BackupCoreFactory.dbpassword = dbpassword;
        // The password's bytes in the platform default charset become the FileCache key; a null
        // password throws NullPointerException at this call.
        FileCache.setCacheKey(BackupCoreFactory.dbpassword.getBytes());
    }

    /**
     * Returns an <code>AppDefaults</code> object, reloaded when the defaults file changes.
     *
     * @return The <code>AppDefaults</code> object.
     */
    static public final AppDefaults getDefaults() {
        File defFile = Files.getFile(Files.DEFAULTS_FILE);
        // Reloads when nothing is cached or the file's time changed. On IOException the previous
        // instance, null on a first failure, is returned and the recorded time is kept, so the
        // next call retries.
        if (defaults == null || defaultsDate != defFile.lastModified()) {
            try {
                defaults = new AppDefaults(defFile);
            }
            catch (IOException ex) {
                log.error(ex);
                return defaults;
            }
            defaultsDate = defFile.lastModified();
        }
        return defaults;
    }

    /**
     * Returns a <code>UserSettings</code> object, containing persisted user settings.
     *
     * @return The <code>UserSettings</code> object.
     */
    static public final UserSettings getUserSettings() {
        File usrFile = Files.getFile(Files.USER_SETTINGS_FILE);
        File profileFile = Files.getFile(Files.USER_PROFILE_SETTINGS_FILE);
        synchronized (lock) {
            // The profile file only forces a reload when it exists, but its time is recorded
            // either way, and lastModified gives 0 for a missing file. On IOException the old
            // instance is returned and the times are kept, so the next call retries.
            if (userSettings == null || userSettingsDate != usrFile.lastModified() ||
                (profileFile.isFile() && userProfiledSettingsDate != profileFile.lastModified())) {
                try {
                    userSettings = new UserSettings(usrFile, profileFile);
                }
                catch (IOException e) {
                    return userSettings;
                }
                userSettingsDate = usrFile.lastModified();
                userProfiledSettingsDate = profileFile.lastModified();
            }
        }
        return userSettings;
    }

    /**
     * Needs getUserSettings to have loaded an instance first. Recording the new times after
     * writing keeps the next getUserSettings from reloading what was just saved.
     */
    static public final void saveUserSettings() throws IOException {
        File usrFile = Files.getFile(Files.USER_SETTINGS_FILE);
        File profileFile = Files.getFile(Files.USER_PROFILE_SETTINGS_FILE);
        synchronized (lock) {
            userSettings.save(usrFile, profileFile);
            userSettingsDate = usrFile.lastModified();
            userProfiledSettingsDate = profileFile.lastModified();
        }
    }

    static public final BackupCreator getBackupCreatorInstance(BackupContext backupContext) {
        // Takes the model, logger and stats from the context under the keys model, logger and
        // stats, builds the creator, then attaches the same context to it.
        BackupCreator c = getBackupCreatorInstance((IndexModel)backupContext.getObject("model"),
                                                   (Logger)backupContext.getObject("logger"),
                                                   (IndexModel.ProcessingStats)backupContext.
                                                   getObject("stats"));
        c.setBackupContext(backupContext);
        return c;
    }

    static private final BackupCreator getBackupCreatorInstance(IndexModel idxModel, Logger log,
        IndexModel.ProcessingStats stats) {
        UserSettings settings = getUserSettings();
        // With compression on, a DefaultBackupCreator is returned and a note is logged; otherwise
        // ThreadedBackupCreator is loaded by reflection through its four-argument constructor, and
        // any failure is rethrown as a RuntimeException.
        boolean doComp = settings.getBoolean("backup.finish.compression", false);
        if (doComp) {
            log.logInfo("File transmission during compression/patching is currently disabled");
            return new DefaultBackupCreator(idxModel, log, selectionSet, stats);
        }
        try {
            Class clazz = Class.forName("com.jalvelio.backup5.sebackup.ThreadedBackupCreator");
            Constructor c = clazz.getConstructor(new Class[] {IndexModel.class, Logger.class,
                                                 SelectionFileSet.class, IndexModel.ProcessingStats.class});
            return (BackupCreator)c.newInstance(new Object[] {idxModel, log, selectionSet, stats});
        }
        catch (Exception e1) {
            throw new RuntimeException("Failed to load SE BackupCreator", e1);
        }
    }

    /**
     * Reads the whole connection file, decrypts it with Blowfish keyed by the given password and
     * parses the plaintext as properties.
     */
    static private Properties loadConProperties(String dbpassword) {
        Properties conProps = new Properties();
        InputStream in = null;
        try {
            Blowfish intCipher = new Blowfish();
            in = new FileInputStream(Files.getFile(Files.CONNECTION_FILE));
            byte[] crypted = new byte[in.available()];
            in.read(crypted, 0, crypted.length);
            intCipher.engineInit(0, dbpassword);
            byte[] decryptIn = intCipher.engineDoFinal(crypted, 0, crypted.length);
            ByteArrayInputStream bin = new ByteArrayInputStream(decryptIn);
            conProps.load(bin);
            in.close();
        }
        catch (FileNotFoundException fe) {
            conProps.setProperty("suser", System.getProperty("user.name"));
            conProps.setProperty("dial", "false");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
        return conProps;
    }

    static public final Properties getAccountSettings() {
        synchronized (lock) {
            File aFile = Files.getFile(Files.CONNECTION_FILE);
            // Reloads under the lock when nothing is cached or the connection file's time changed.
            if (accountSettings == null || accountSettingsDate != aFile.lastModified()) {
                accountSettings = loadConProperties(dbpassword);
                accountSettingsDate = aFile.lastModified();
            }
        }
        return accountSettings;
    }

    static public final void saveAccountSettings() {
        synchronized (lock) {
            log.debug("Saving account settings");
            // Writes the cached properties back with the master password, then records the file's
            // new time so the next getAccountSettings keeps this instance.
            ConnectionDialog.saveConProperties(accountSettings, dbpassword);
            accountSettingsDate = Files.getFile(Files.CONNECTION_FILE).lastModified();
        }
    }

    public static final void addBackupListener(BackupListener listener) {
        listenerList.add(listener);
    }

    public static final void removeBackupListener(BackupListener listener) {
        listenerList.remove(listener);
    }

    public static final void addLBPEventListener(LBPEventListener listener) {
        lbpListenerList.add(listener);
    }

    public static final void removeLBPEventListener(LBPEventListener listener) {
        lbpListenerList.remove(listener);
    }

    public static final SelectionFileSet getSelectionSet() {
        return selectionSet;
    }

    /**
     * Each call returns a new processor configured with the command, the shared selection set and
     * the long date format.
     */
    public static final BackupProcessor getBackupProcessor(int command) {
        BackupProcessor bprc = new BackupProcessor();
        bprc.setCommand(command);
        bprc.setSelectionSet(selectionSet);
        bprc.setLongDateFormat(BackupUtils.getLongDateFormat());
        return bprc;
    }

    public static final void fireProgressEvent(BackupEvent ev) {
        // Iterates a snapshot array so listeners may add or remove themselves during dispatch;
        // null entries are skipped.
        Iterator it = Arrays.asList(listenerList.toArray()).iterator();
        while (it.hasNext()) {
            BackupListener listener = (BackupListener)it.next();
            if (listener == null)
                continue;
            listener.progressEvent(ev);
        }
    }
    static public final AbstractBackupClient getBackupClient() throws InstantiationException,
        IllegalAccessException {
        AbstractBackupClient client = ClientFactory.getClientImplementation();
        UserSettings settings = getUserSettings();
        // Limits from settings are multiplied by 1024 before being set, so a stored 64 becomes
        // 65536. The transmit limit stays 0 unless connection.tx.limit.on is true, while the
        // receive limit is always read from connection.rx.limit.
        int txLimit = 0;
        boolean txlimiton = settings.getBoolean("connection.tx.limit.on", false);
        if (txlimiton) {
            txLimit = settings.getInt("connection.tx.limit", 0);
        }
        client.setTxLimit(txLimit * 1024);
        client.setRxLimit(settings.getInt("connection.rx.limit", 0) * 1024);
        client.setAppDescriptor(appDescriptor);
        return client;
    }

    static public final CacheUpdater getCacheUpdaterInstance() {
        return null;
    }

    public static BackupRuntime getRuntime() {
        return null;
    }

    public static DiffStrategy getDiffStrategy() {

        return new DiffStrategy();

    }

    /**
     * Returns false when space is short or the check fails, and reads the cached userSettings, so
     * getUserSettings must have loaded them. With a native query (Win32 API or LinuxFileNatives)
     * free space is compared with backup.freespace.threshold megabytes: the default 50 gives 50 *
     * 0x100000 = 52428800 bytes. Otherwise a temporary test file is written and deleted.
     */
    public static boolean canStillWriteToDisk(File outdir) {
        String testPath = outdir.getAbsolutePath();

        if (!testPath.endsWith(File.separator))
            testPath += File.separator;
        if (BackupUtils.win32 || LinuxFileNatives.isAvailable()) {
            long freeSpace = 0L;
            try {
                if (BackupUtils.win32) {
                    freeSpace = BackupApi.getFreeDiskSpace(outdir.
                        getAbsolutePath());
                }
                else {
                    freeSpace = LinuxFileNatives.statfs(outdir.getAbsolutePath()).
                        getFreeDiskSpaceAvailable();
                }
            }
            catch (Exception e) {

                return false;
            }
            if (freeSpace < userSettings.getInt("backup.freespace.threshold", 50) * 0x100000L)
                return false;
            return true;
        }
        // No native free-space query available: try writing a test file instead
        File outFile = null;
        BufferedOutputStream bufo = null;
        try {
            // Writes backup.testfile.size blocks of 1024 bytes; the default 200 gives a
            // 204800-byte file through a 4096-byte buffer. Any exception counts as not writable.
            int size = userSettings.getInt("backup.testfile.size", 200);
            outFile = File.createTempFile("writeTest", ".tmp", outdir);
            byte k[] = new byte[1024];
            Arrays.fill(k, (byte)'0');
            bufo = new BufferedOutputStream(new FileOutputStream(outFile), 0x1000);
            for (int i = 0; i < size; i++)
                bufo.write(k);
            bufo.close();

        }
        catch (Exception e) {
            return false;
        }
        finally {
            // The stream is closed again and the test file deleted whether or not the write
            // succeeded.
            if (bufo != null) {
                try {
                    bufo.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outFile != null)
                outFile.delete();
        }
        return true;
    }

}

package com.jalvelio.backup5.plugin.discovery;

import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.service.Service;
import com.jalvelio.backup5.service.ServiceTask;
import com.jalvelio.net.DatagramListener;
import com.jalvelio.net.DatagramServer;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.NullLogger;
import com.renterex.fileutils.PropertiesWrapper;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.RenteRexGlobals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.renterex.lbp.AbstractBackupClient;

/**
 * Plays three roles: the Plugin lifecycle through init and stop, a BackupListener that reacts to
 * epilogue events, and a DatagramListener for the discovery and update commands that reach the UDP
 * server.
 */
public class DiscoveryPlugin implements Plugin, BackupListener, DatagramListener {

    /** debugging flag */
    private static final boolean DEBUG = false;

    private static final int MAJOR_VERSION = 0;
    private static final int MINOR_VERSION = 9;
    /**
     * Default discovery port. startListener binds here first and falls back to the next port, so a
     * second instance on the same host can still listen.
     */
    public static final int PORT_BASE = 34566;

    private static final Logger logger = Logger.getLogger("DiscoveryPlugin");
    private DatagramServer server;
    /**
     * Wall-clock milliseconds, set in init and set again on each RSVP reply, where it is sent as
     * the date field.
     */
    private long date;
    private String version;
    private Service service;
    private Thread listenerThread;
    /**
     * The port that was actually bound. stop sends its wake-up datagram to this port on the local
     * host.
     */
    private int port;
    /**
     * Together with groupName, filled from account settings and defaults on every RSVP just before
     * the reply is built, so both stay null until the first RSVP arrives.
     */
    private String accountName;
    private String groupName;

    // *** API STUFF *********************************************************************************

    @Override
    public Map dependencyMap() {
        // Declares no dependencies on other plugins.
        return null;
    }

    @Override
    public String getDescription() {
        return "Discovery plugin for backup service";
    }

    @Override
    public String getHexUID() {
        return "256";
    }

    @Override
    public int getLoadPriority() {
        return 1;
    }

    @Override
    public int getVersion() {
        // Reports only the major part of the version; the minor part comes from getMinorVersion.
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    @Override
    public String getName() {
        return "Discovery Plugin";
    }

    /*
     * (non-Javadoc)
     * @see com.jalvelio.backup5.plugin.Plugin#init()
     */
    @Override
    public void init() throws PluginException {
        logger.debug("Initializing discovery plugin");
        // The literal is trimmed, so the stored value is "V5.0.0" without the leading space.
        version = " V5.0.0".trim();
        try {
            // Service.getInstance is called through reflection. A null result is taken to mean the
            // GUI process, so init returns early without registering for backup events or binding
            // a port.
            Method m = Service.class.getMethod("getInstance", (Class[]) null);
            service = (Service) m.invoke(null, (Object[]) null);
            if (service == null) {
                logger.debug("Discovery plugin running in GUI process");
                return; // GUI
            } else {
                BackupCoreFactory.addBackupListener(this);
            }
        } catch (Exception e) {
            // A reflection failure is only printed, and init goes on to start the listener with
            // service still null. In that case a bind failure below is dropped instead of thrown.
            e.printStackTrace();
        }
        date = new Date().getTime();
        try {
            startListener();
        } catch (IOException e) {
            // Only the service process turns a failure to bind into a PluginException that aborts
            // plugin startup.
            if (service != null) { // Warning only for GUI
                e.printStackTrace();
                throw new PluginException("Failed to start listener: " + e.getMessage());
            }
        }
    }

    /**
     * Starts UDP listener.
     * 
     * The listener is started on default port
     * first. If that fails (e.g. other service already running) it tries PORT_BASE+1.
     * 
     * @throws IOException
     */
    private void startListener() throws IOException {
        try {
            // port is reset to PORT_BASE on every call, so the fallback is always PORT_BASE+1.
            // Both attempts ask for a 512-byte datagram size, which matches the fixed buffers used
            // for the QUIT and RSVP datagrams.
            port = PORT_BASE;
            server = new DatagramServer(port, 512);
            server.addDatagramListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                port++;
                server = new DatagramServer(port, 512);
                server.addDatagramListener(this);
            } catch (Exception e1) {
                e.printStackTrace();
                throw new IOException("Could not start datagram server: " + e.getMessage());
            }
        }
        // The server runs as a daemon thread, so it does not keep the JVM alive once the service's
        // own threads end.
        listenerThread = new Thread(server);
        listenerThread.setDaemon(true);
        listenerThread.start();
        logger.debug("Listener bound to port " + port);
    }

    /*
     * (non-Javadoc)
     * @see com.jalvelio.backup5.plugin.Plugin#stop()
     */
    @Override
    public void stop() {
        logger.debug("Stopping discovery plugin");
        if (listenerThread != null && listenerThread.isAlive()) {
            // Interrupting a thread does not wake it from a blocking DatagramSocket receive. The
            // QUIT datagram sent to the bound local port is what wakes the receiver before the
            // server is closed.
            listenerThread.interrupt();
            // Trigger datagram receiver
            String cmd = "command=QUIT";
            // Zero-padded to the same fixed 512-byte size that the server was created with.
            byte[] udpdata = new byte[512];
            byte[] bytes = cmd.getBytes();
            System.arraycopy(bytes, 0, udpdata, 0, bytes.length);
            try {
                DatagramPacket p = new DatagramPacket(udpdata, udpdata.length, InetAddress.getLocalHost(), port);
                DatagramSocket s = new DatagramSocket();
                s.send(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.close();
        }
        logger.debug("discovery plugin stopped");
        // Removal runs even when no listener thread was ever started, as in the GUI process.
        BackupCoreFactory.removeBackupListener(this);
    }

    // *** Inner stuff. **** *************************************************************************

    /*
     * (non-Javadoc)
     * @see com.renterex.fileutils.BackupListener#progressEvent(com.renterex.fileutils.BackupEvent)
     */
    public void progressEvent(BackupEvent event) {
        // Only the EPILOGUE event is acted on. The update check runs on its own daemon thread so
        // that the backup callback returns at once.
        if (event.getId() == BackupEvent.EPILOGUE) {
            logger.debug("Epilogue update check initiated");
            Thread t = new Thread(new Runnable() {

                public void run() {
                    try {
                        // A half-second delay before the first idle check; an interrupt during any
                        // sleep ends the thread without checking for updates.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return; // Shutdown
                    }
                    if (service != null) {
                        int loops = 0;
                        // Wait until the service is idle (task id 0)
                        while (service.getCurrentTask().getTaskId() != ServiceTask.IDLE_TASK) {
                            // Polls every 500 ms. When loops reaches 20, about 10 seconds of
                            // waiting, a single warning is logged, and the loop then keeps waiting
                            // with no upper limit.
                            if (loops == 20) {
                                logger.warn("Update requested, but service not idle, waiting for idle state...");
                            }
                            try {
                                Thread.sleep(500);
                                loops++;
                            } catch (InterruptedException e) {
                                return; // Shutdown
                            }
                        }
                    }
                    // When service is null the idle wait is skipped, and the check starts straight
                    // after the first delay.
                    checkUpdate("ns://"); // Download from NS
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Send response to verifier.
     * 
     * @param ip address of the host that initiated the request
     * @param port port to reply to
     * @throws IOException
     */
    private void sendUDPRcpt(String ip, int port) throws IOException {
        // Builds newline-separated key=value lines ending in a blank line, the same line form that
        // datagramReceived reads through Properties.
        UserSettings ps = BackupCoreFactory.getUserSettings();
        AppDefaults appDefaults = BackupCoreFactory.getDefaults();
        String appver = RenteRexGlobals.getProperty("app.version").trim();
        String build = RenteRexGlobals.getProperty("app.build.number").trim();
        String reply = "reply=RSVP" + "\nappver=" + appver + "\nbuild=" + build + "\nos=" + System.getProperty("os.name") + "\nos.version="
                + System.getProperty("os.version") + "\nhost=" + InetAddress.getLocalHost().getHostName() + "\ngroup="
                + groupName + "\naccount=" + accountName;
        if (service != null) {
            reply += "\ntaskid=" + service.getCurrentTask().getTaskId();
        }
        // Each reply refreshes date, so the value sent is the time this reply was built.
        date = new Date().getTime();
        reply += "\ndate=" + date;
        // rpcport is 0 while the RPC server is not running; otherwise it is the configured
        // service.rpc-server.port, which defaults to 10000.
        int rpcPort = 0;
        if (service.isRpcRunning()) {
            rpcPort = ps.getInt("service.rpc-server.port", 10000);
        }
        reply += "\nrpcport=" + rpcPort;
        String sslServer = appDefaults.getString("SSL_SERVER", "not configured");
        reply += "\nnsip=" + sslServer;
        reply += "\n\n";
        // The text is copied into a fixed 512-byte, zero-padded buffer, and the whole buffer is
        // sent to the requester's ip and port.
        byte[] udpdata = new byte[512];
        byte[] bytes = reply.getBytes();
        System.arraycopy(bytes, 0, udpdata, 0, bytes.length);
        DatagramPacket p = new DatagramPacket(udpdata, udpdata.length, InetAddress.getByName(ip), port);
        DatagramSocket s = new DatagramSocket();
        s.send(p);
    }

    /**
     * Validate ticket.
     * 
     * Only checks that a ticket is present.
     * 
     * @param ticket ticket
     */
    private boolean isTicketOk(String ticket) {
        if (ticket == null) {
            return false;
        }
        return true;
    }

    /**
     * Download file.
     * 
     * @param url url
     * @param target target
     * @throws IOException
     */
    private void downLoadFromUrl(String url, File target) throws IOException {
        // Streams the response body into target in 4 KB chunks, with caching off so a fresh copy
        // is fetched. The finally block closes the output file even when a read fails.
        URL u = new URL(url);
        URLConnection c = u.openConnection();
        c.setUseCaches(false);
        InputStream is = c.getInputStream();
        byte[] b = new byte[4096];
        int read;
        FileOutputStream out = new FileOutputStream(target);
        try {
            while ((read = is.read(b, 0, b.length)) > -1) {
                out.write(b, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Download update from NS.
     * 
     * @param target target
     * @throws Exception
     */
    private void downLoadFromNS(File target) throws Exception {
        logger.debug("Downloading update into " + target.getAbsolutePath());
        // The backup client is silenced with NullLogger, set up from the account settings and
        // opened before retrieveUpdate writes into the target directory.
        AbstractBackupClient cc = BackupCoreFactory.getBackupClient();
        cc.setLogger(new NullLogger());
        cc.init();
        cc.setConnectionProperties(BackupCoreFactory.getAccountSettings());
        cc.setShowProgress(false);
        cc.open();
        cc.retrieveUpdate(target);
    }

    /**
     * Request update.
     * 
     * The updater class to call is looked up in the manifest file.
     * Jars with unsigned entries or untrusted signers are rejected.
     * 
     * @param location "ns://"=download from NS, else download from URL location
     */
    private void checkUpdate(String location) {
        if (logger.isDebugEnabled()) {
            logger.debug("starting update check");
        }
        File d = null;
        try {
            // createTempFile reserves a unique name. Deleting that file and recreating the path as
            // a directory turns the name into a fresh, empty update folder.
            d = File.createTempFile("b5update", null);
            if (d.delete() == false) {
                logger.warn("Unable to create temp folder for updates");
            } else {
                if (d.mkdirs() == false) {
                    logger.warn("Unable to prepare temp folder for updates");
                } else {
                    if (location.startsWith("ns://")) {
                        logger.info("Download from NS to " + d.getAbsolutePath());
                        downLoadFromNS(d); // will create update1.jar ..
                    } else {
                        logger.info("Download from URL to " + d.getAbsolutePath());
                        downLoadFromUrl(location, new File(d, "update1.jar")); // will create update1.jar
                    }
                    // verifyJars returns false when no update1.jar exists and throws on any
                    // unsigned or untrusted entry. The updater therefore runs only when at least
                    // one jar exists and every numbered jar passed the check.
                    if (verifyJars(d)) {
                        /*
                         * We take the updater from the first jar only.
                         */
                        File fUpdater = new File(d, "update1.jar");
                        logger.info("Calling Updater with " + fUpdater.getAbsolutePath());
                        // Opened with verification on. A new URLClassLoader over this jar alone
                        // loads the class named by the manifest's Updater-Class attribute.
                        JarFile jarUpdater = new JarFile(fUpdater, true);
                        String ucName = jarUpdater.getManifest().getMainAttributes().getValue("Updater-Class");
                        URL classDef = new URL("file:" + fUpdater.getAbsolutePath());
                        URLClassLoader loader = URLClassLoader.newInstance(new URL[] { classDef });
                        Class updaterClass = loader.loadClass(ucName);
                        // The updater class needs a public no-argument constructor and a public
                        // beforeUpdate(Service, JarFile) method. It is handed the running service
                        // and the jar, which is still open.
                        Method mUpdater = updaterClass.getMethod("beforeUpdate", new Class[] { Service.class, JarFile.class });
                        Object updater = updaterClass.newInstance();
                        mUpdater.invoke(updater, new Object[] { service, jarUpdater });
                    } else {
                        logger.info("No JAR's were downloaded for update");
                    }
                }
            }
        } catch (Exception e) {
            // An error whose message contains "not enabled for automatic updates" is logged as a
            // plain warning; any other failure is logged together with its stack trace.
            if (e.getMessage() != null && e.getMessage().indexOf("not enabled for automatic updates") > -1) {
                logger.warn(e.getMessage());
            } else {
                logger.warn("Failed to process update request", e);
            }
            // After any failure, a delete of the temp folder is attempted.
            if (d != null) { // Did not finish successfully
                d.delete();
            }
        }
    }

    /**
     * Verify jars in given directory.
     * 
     * @param d where to look for jars
     * @return false=no updates found
     * 
     * @throws IOException on error, and update should be cancelled due to verification error
     * @throws GeneralSecurityException
     */
    private boolean verifyJars(File d) throws IOException, GeneralSecurityException {
        logger.info("Verifying JAR's in " + d);
        boolean returnStatus = false;
        // First get the keystore
        InputStream isKeyStore = DiscoveryPlugin.class.getResourceAsStream("keystore");
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(isKeyStore, null);
        // Checks update1.jar, update2.jar and so on, stopping at the first missing number. For
        // example, with update1 and update2 present, both are verified, update3 ends the loop and
        // true is returned; if update1.jar is missing, the method returns false straight away.
        int i = 0;
        while (true) {
            i++;
            File f = new File(d, "update" + i + ".jar");
            if (!f.exists()) {
                break;
            }
            returnStatus = true;
            JarFile jarFile = new JarFile(f, true);
            try {
                Enumeration entries = jarFile.entries();
                // Entries must be read completely before their certificates are available
                byte[] buffer = new byte[8192];

                Certificate lastCert = null;
                while (entries.hasMoreElements()) {
                    JarEntry entry = (JarEntry) entries.nextElement();
                    InputStream is = jarFile.getInputStream(entry);
                    int n;
                    // The data is read and thrown away; the loop body is empty on purpose, because
                    // reading the entry to its end is what makes its certificates available.
                    while ((n = is.read(buffer, 0, buffer.length)) > -1) {
                    }
                    is.close();
                    // Now check that all is signed
                    Certificate[] certificates = entry.getCertificates();
                    if (certificates == null) { // Possibly unsigned ?
                        // Unsigned directories and entries under META-INF/, such as the manifest
                        // and signature files, are let through. Any other unsigned entry aborts
                        // the whole update.
                        if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                            throw new IOException("jar verification failed,"
                                    + " entry " + entry.getName() + " is not signed");
                        }
                    } else { // (certificates != null)
                             // Seems ok, but is it the current used certificate ?
                        if (lastCert == null || !lastCert.equals(certificates[0])) {
                            // Verify certificate is trusted
                            if (!isTrusted(keystore, (X509Certificate) certificates[0])) {
                                throw new GeneralSecurityException("Untrusted jar signer:"
                                        + ((X509Certificate) certificates[0]).getSubjectDN().getName());
                            } else { // Certificate is ok
                                lastCert = certificates[0];
                            }
                        }
                    }
                }
            } finally {
                jarFile.close(); // end jarFile
            }
        }
        return returnStatus;
    }

    /**
     * Check if certificate is trusted.
     * 
     * @param keystore keystore
     * @param cert certificate
     * @return true if trusted, else false
     * @throws GeneralSecurityException
     */
    private boolean isTrusted(KeyStore keystore, X509Certificate cert) throws GeneralSecurityException {
        // A certificate is trusted directly when that exact certificate is stored in the keystore
        // under some alias.
        String alias = keystore.getCertificateAlias(cert);
        if (alias != null) {
            return true;
        }
        // Certificate can be trusted, if we trust the issuer
        // To do so we need to find if there a certificate having the subjectName of
        // the issuer. If so we verify if given certificate has been signed by certificate
        // hosted in keystore
        Enumeration aliases = keystore.aliases();
        X509Certificate nextCert = null;
        // Otherwise the loop looks for the first keystore certificate whose subject DN string
        // equals this certificate's issuer DN. An entry that is not an X509Certificate fails the
        // cast and is skipped by the catch.
        String searchName = cert.getIssuerDN().getName();
        while (aliases.hasMoreElements()) {
            String nextAlias = (String) aliases.nextElement();
            try {
                nextCert = (X509Certificate) keystore.getCertificate(nextAlias);
            } catch (Exception e) { // not an x509 certificate
                continue;
            }
            String s = nextCert.getSubjectDN().getName();
            if (searchName.equals(s)) {
                break;
            }
            // Try the next one
            nextCert = null;
        }
        // nextCert is reset to null after every alias that does not match, so it is non-null here
        // only when the loop broke on a match.
        if (nextCert == null) { // can't be verified
            return false;
        }
        // Now verify
        cert.verify(nextCert.getPublicKey());
        // If we get here no exception was thrown, so the certificate is trusted
        return true;
    }

    // ***** DatagramListener interface stuff ********************************************************

    /*
     * (non-Javadoc)
     * @see com.jalvelio.net.DatagramListener#datagramReceived(java.net.DatagramPacket)
     */
    public void datagramReceived(DatagramPacket packet) {
        try {
            Properties props = new Properties();
            // The packet's whole backing array is parsed as properties text, such as the lines
            // "command=RSVP", "replyto=...", "transport=udp" and "port=...".
            props.load(new ByteArrayInputStream(packet.getData()));
            PropertiesWrapper wrapper = new PropertiesWrapper(props);
            String command = wrapper.getString("command");
            // Commands other than RSVP and UPDATE are ignored.
            if (command.equals("RSVP")) {
                String replyTo = wrapper.getString("replyto");
                String replyVia = wrapper.getString("transport");
                // The reply port defaults to 34565 when the request gives none. A reply is sent
                // only when transport is exactly "udp".
                int port = wrapper.getInt("port", 34565); //Get the used port
                Properties accountSettings = BackupCoreFactory.getAccountSettings();
                // Refreshed on every RSVP so that sendUDPRcpt reports the current group and
                // account.
                groupName = BackupCoreFactory.getDefaults().getString("GROUP_NAME", "");
                accountName = accountSettings.getProperty("suser", "");
                if (replyVia.equals("udp")) {
                    sendUDPRcpt(replyTo, port);
                }
            } else if (command.equals("UPDATE")) {
                String ticket = wrapper.getString("ticket");
                String location = wrapper.getString("location");
                if (isTicketOk(ticket)) {
                    checkUpdate(location);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Standalone entry point. It configures log4j from log.properties in the working directory
     * when that file exists, and otherwise uses the basic console setup at WARN level. It then
     * constructs a Service from the command-line arguments.
     */
    public static void main(String[] args) throws Exception {
        File log4jconfig = new File(System.getProperty("user.dir") + File.separatorChar + "log.properties");
        if (log4jconfig.exists()) {
            PropertyConfigurator.configure(log4jconfig.getAbsolutePath());
        } else {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        new Service(args);
    }
}

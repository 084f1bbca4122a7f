/*
 * Sets up TLS connections from the backup client to the storage server, with optional revocation
 * checking against a certificate revocation list. open() starts the watchdog, then, when useCRL is
 * set, obtains the CRL before building the socket factory used for every later openPort call. The
 * CRL comes from a local file or, if that is missing, older than an hour or expired, from the name
 * server over its own TLS connection. That fetch uses a socket factory without the CRL check until
 * a list is known. Trust comes from a JKS trust store, with a CRL-aware trust manager placed
 * first.
 */
package org.renterex.lbp;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;
import com.dorrerex.util.TNETimer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.renterex.lbp.event.LBPEvent;

public class JSSE13BackupClient
    extends AbstractBackupClient
{
    /**
     * Socket factory used by openPort; loadCRLFromNet overwrites it with the CRL-fetch factory, so
     * open rebuilds it after getCRL returns.
     */
    private SSLSocketFactory sf;
    /**
     * Most recent CRL-aware trust manager built by getTrustManagers; openPort asks it whether an
     * SSL failure came from a revoked certificate.
     */
    private CRL13TrustManager crlTrustManager;
    /**
     * Revocation list handed to the CRL trust manager; stays null until open assigns the result of
     * getCRL.
     */
    private X509CRL crl;

    private ResourceBundle logmessages = BackupUtils.getLogMessages();
    private static final boolean DEBUG = false;
    private Provider prov;

    /**
     * Picks the SunJSSE provider, else the first registered provider whose name contains "JSSE",
     * else registers the provider class loaded by name; if that load fails, construction fails
     * with a RuntimeException.
     */
    public JSSE13BackupClient()
    {
        prov = Security.getProvider("SunJSSE");
        if (prov == null)
        {
            Provider []provi = Security.getProviders();
            if (provi != null)
            {
                for (int i = 0; i < provi.length; i++)
                {
                    if (provi[i].getName().indexOf("JSSE") > -1)
                    {
                        prov = provi[i];
                        break;
                    }
                }
            }
        }
        if (prov == null)
        {
            try
            {
                Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
            }
            catch(Exception e)
            {
                throw new RuntimeException("No SSL provider found");
            }
        }
    }

    /**
     * Creates the watchdog timer and prepares the SSL socket factory.
     **/

    public void open() throws TransferException
    {
        // The watchdog is started before any network work and is stopped here only when setup
        // fails.
        wd = new TNETimer(WATCHDOG_WAIT, this);
        transferThread = Thread.currentThread();
        try
        {
            // getCRL must finish and be stored in crl before the factory below is built, because
            // getTrustManagers reads crl when it creates the CRL trust manager.
            if (useCRL)
                crl = getCRL();
            // false selects the normal connection context; getCRL may have left sf pointing at the
            // CRL-fetch factory.
            sf = getSSLContext(false).getSocketFactory();
        }
        catch(TransferException te)
        {
            logError(logmessages.getString("J_B_C_Transfer_failed"));
            logger.prlogErr(logmessages.getString("J_B_C_Transfer_failed"));
            // On failure the watchdog is stopped before rethrowing, so no timer outlives a
            // connection that never opened.
            wd.stopTimer();
            logger.log(com.renterex.fileutils.Level.DEBUG, "Transfer failed", te);
            throw te;
        }
    }

    protected void openPort(String host, int port)
    throws TransferException
    {
        openPort(host, port, false);
    }

    protected void openPort(String host, int port, boolean direct)
    throws TransferException
    {
        try
        {
            // The plain socket, direct or tunnelled, is wrapped in TLS below; the final true makes
            // closing the SSL socket also close this socket.
            Socket tunnelsoc = getTunnelSocket( host, port, direct );

            tunnelsoc.setSoTimeout(SOCKET_TIMEOUT);
            // Linger of 2 means close() waits up to two seconds for unsent data.
            tunnelsoc.setSoLinger(true, 2);
            SSLSocket s = (SSLSocket)sf.createSocket(tunnelsoc, host, port, true);
            this.s = s;

            UserSettings settings = BackupCoreFactory.getUserSettings();
            boolean noEncryption = settings.getBoolean("connection.disable.ssl.encryption", false);
            String cipher = null;
            // Exactly one cipher suite is enabled, so the handshake fails unless the server
            // supports the configured one.
            if ( noEncryption )
                cipher = settings.getString("security.ssl.no.encryption.cipher", "SSL_RSA_WITH_NULL_SHA");
            else cipher = settings.getString("security.ssl.cipher", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
            String [] enabledCS = {cipher};

            if ( noEncryption )
            {
                String err = "SSL encryption is currently disabled";
                logger.prlogWarn(err);
                logger.logWarning(err);
            }
            else if (! cipher.equals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256") )
            {
                String err = "Using non default cipher suite " + cipher;
                logger.prlogWarn(err);
                logger.logWarning(err);
            }

            s.setEnabledCipherSuites(enabledCS);
            s.setUseClientMode(true);
            // The handshake is forced here so that certificate and cipher failures surface as
            // SSLException in this method, not on the first read or write.
            s.startHandshake();
            String server = getPeerName( s.getSession() );
            SSLServerName = server;
            fireStatusEvent( new LBPEvent(this, LBPEvent.CONNECTED_EVENT));
            if (logger.isFineEnabled())
            {
                logger.prlog(logmessages.getString("J_B_C_Server_name") + " " + server);
            }
            logger.logFine(logmessages.getString("J_B_C_SSL_Server_name") + " " + server);
            in = s.getInputStream();
            bout = s.getOutputStream();
            dout = new DataOutputStream(bout);
            din = new DataInputStream(in);
        }
        catch(UnknownHostException uhe)
        {
            logger.log(com.renterex.fileutils.Level.DEBUG, "Server not found", uhe);
            error = SERVER_NOT_FOUND;
            logger.prlogErr(logmessages.getString("J_B_C_Storage_server_not_found"));
            logger.logError(logmessages.getString("J_B_C_Storage_server_not_found"), uhe);
            throw new TransferException("Storage server not found");
        }
        catch( SSLException sslex )
        {
            logger.log(com.renterex.fileutils.Level.DEBUG, "SSL error", sslex);
            error = SSL_ERROR;
            // hasRevoked picks the revoked-certificate message over the generic SSL failure; both
            // paths set SSL_ERROR and throw the same TransferException.
            if (crlTrustManager != null && crlTrustManager.hasRevoked())
            {
                logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_refused_the_server_certificate_has_been_revoked"));
                logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + sslex.getMessage());
            }
            else
            {
                logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_failed")+" "+sslex.getMessage());
                logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + sslex.getMessage());
            }
            throw new TransferException("Connection to server failed");
        }
        catch(IOException e)
        {
            logger.log(com.renterex.fileutils.Level.DEBUG, "IOException", e);
            error = SERVER_NOT_FOUND;
            logger.prlogErr(logmessages.getString("J_B_C_Cannot_connect_to_storage_server") + " " + e.getMessage());
            logError(logmessages.getString("J_B_C_IOException_connecting_to_server") + " " + e.getMessage());
            throw new TransferException("Connection to server failed");
        }
    }

    private SSLContext getSSLContext(boolean forCrl) throws TransferException
    {
        // Set only when the system entropy file supplies a seed; it decides whether the fallback
        // seeding below runs.
        boolean foundent = false;
        if (logger.isFineEnabled())
        {
            logger.prlog(logmessages.getString("J_B_C_Initializing_secure_random_generator"));
        }
        SecureRandom r = null;
        try
        {
            r = SecureRandom.getInstance("SHA1PRNG");
        }
        catch(NoSuchAlgorithmException ne)
        {
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
            error = -2;
            throw new TransferException("unable to init secure random");
        }

        // Seed from the system entropy source when available
        File file = new File("/dev/urandom");
        if (file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                // Reads 20 bytes from /dev/urandom; any read error is ignored and leaves foundent
                // false.
                byte []b = new byte[20];
                fis.read(b);
                r.setSeed(b);
                foundent = true;
            }
            catch( Exception ee )
            {
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch(Exception ee)
                    {
                    }
                }
            }
        }

        // SecureRandom.setSeed adds to the existing seed rather than replacing it, so these three
        // calls build on one another.
        if (quickRNG && !foundent)
        {
            r.setSeed(new Date().getTime());
            r.setSeed(Runtime.getRuntime().freeMemory());
            r.setSeed(new Random().nextLong());
        }

        SSLContext ctx = null;
        try
        {
            ctx = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered; only the server is
            // authenticated.
            ctx.init(null,
                     getTrustManagers(forCrl),
                     r);
        }
        catch (Exception e)
        {
            logger.logError("Unable to init SSL", e);
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
            error = -2;
            throw new TransferException("unable to init SSL context");
        }
        return ctx;
    }

    private String getPeerName( SSLSession sess )
    throws SSLPeerUnverifiedException
    {
        // Only the leaf certificate, index 0 of the peer chain, is used; its subject DN is split
        // on commas into name/value properties.
        Properties dn = BackupUtils.delimitedToProperties(sess.getPeerCertificateChain()[0].getSubjectDN().getName(), ",");
        String s = dn.getProperty("CN", "");
        // Missing DN fields become empty strings, so a subject with only CN=x yields "x, , ".
        s += ", "+dn.getProperty("O", "");
        s += ", "+dn.getProperty("L", "");
        return s;
    }

    private TrustManager [] getTrustManagers(boolean forcrl)
    throws TransferException, CRLException
    {
        TrustManagerFactory trustManager;
        try
        {
            char[] passPhrase = "KEYSTORE_PASSWORD".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            FileInputStream ksin = new FileInputStream(Files.getFile(Files.TRUST_STORE));
            try
            {
                ks.load(ksin, passPhrase);
            }
            finally
            {
                ksin.close();
            }

            // The factory uses the platform default algorithm over every certificate in the loaded
            // trust store.
            trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManager.init(ks);
        }
        catch(Exception e)
        {
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL")+e.getMessage());
            logger.logError(logmessages.getString("J_B_C_Unable_to_init_SSL"), e);
            error = -2;
            throw new TransferException("unable to init trustmanager: "+e.getMessage());
        }
        TrustManager []trust = trustManager.getTrustManagers();
        // When fetching the CRL itself, the CRL check is only added if a CRL is already known.
        // Only the first X509TrustManager is used, so the CRL check goes first.
        if (useCRL && (this.crl != null || !forcrl))
        {
            // The original managers shift up one slot so the CRL manager can take index 0; a store
            // yielding two managers gives an array of three.
            TrustManager [] trust2 = new TrustManager[trust.length + 1];
            for (int i = 0; i < trust.length; i++)
            {
                trust2[i + 1] = trust[i];
            }
            // The CRL manager gets the accepted issuers of the first default manager, which must
            // be an X509TrustManager for this cast to succeed.
            crlTrustManager = new CRL13TrustManager(this.crl, ((X509TrustManager)trust[0]).getAcceptedIssuers());
            trust2[0] = crlTrustManager;
            return trust2;
        }
        return trust;
    }

    private X509CRL getCRL() throws TransferException
    {
        boolean upToDate = false;
        boolean checkNet = false;
        Date d = new Date();
        X509CRL crlobj = null;
        // A corrupt local file is logged and treated like a missing one, forcing a full download
        // below.
        File crlFile = Files.getFile(Files.CRL_FILE);
        if (crlFile.exists())
        {
            try
            {
                crlobj = loadCRLFromFile();
            }
            catch(IOException ioe)
            {
                logger.log(com.renterex.fileutils.Level.DEBUG, "IOException loading CRL", ioe);
            }
            catch(GeneralSecurityException cre)
            {
                logger.log(com.renterex.fileutils.Level.DEBUG, "GeneralSecurityException", cre);
            }
            long lm = crlFile.lastModified();
            // The network is checked again once the file is over an hour old: a file written 90
            // minutes ago gives 5,400,000 ms, above 3,600,000, so checkNet becomes true.
            if (d.getTime() - lm > 3600 * 1000)
                checkNet = true;
        }
        if (crlobj == null)
        {
            if (logger.isFineEnabled())
            {
                logger.prlog(logmessages.getString("J_B_C_Getting_new_CRL"));
            }
            // Date(0) makes any server CRL count as newer, so the server always sends its list
            // unless it has none.
            crlobj = loadCRLFromNet(new Date(0L));
            if (crlobj == null)
            {
                logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                error = CRL_ERROR;
                throw new TransferException("No valid CRL available");
            }
            // upToDate marks a list just downloaded; if even that is already past its next update,
            // no newer one can be fetched and the call fails.
            upToDate = true;
        }
        Date next = crlobj.getNextUpdate();
        Date last = crlobj.getThisUpdate();
        if (d.after(next))
        {
            if (upToDate)
            {
                logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                error = CRL_ERROR;
                throw new TransferException("No valid CRL available");
            }
            if (logger.isFineEnabled())
            {
                logger.prlog(logmessages.getString("J_B_C_CRL_expired_getting_new_CRL"));
            }
            // An expired local list is replaced by asking the server for anything newer than its
            // thisUpdate date; a missing or still-expired result is fatal.
            crlobj = loadCRLFromNet(last);
            if ((crlobj == null) || d.after(crlobj.getNextUpdate()))
            {
                logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                error = CRL_ERROR;
                throw new TransferException("No valid CRL available");
            }
        }
        else if (checkNet)
        {
            X509CRL crlobj2;
            // A non-expired list older than an hour is refreshed when the server has a newer one;
            // otherwise the current list is kept.
            if ( (crlobj2 = loadCRLFromNet(last)) != null)
                crlobj = crlobj2;
        }

        return crlobj;
    }

    private X509CRL loadCRLFromNet(Date lastCRL) throws TransferException
    {
        FileOutputStream fos = null;
        try
        {
            // The CRL fetch uses its own context, without the CRL check until a crl is known, and
            // leaves sf set to it.
            sf = getSSLContext(true).getSocketFactory();
            openPort(nameServer);
            bout.write(PROTO_VER_NO);
            String cmd = buildRequest(GET_CRL, "Get CRL");
            sendText(cmd);
            // The command is sent twice, the second time with the false flag.
            sendText(cmd, false); // send remote cmd
            bout.flush();
            String lm = readStr();
            // An empty reply means the server has no CRL; replying 1 declines the transfer and
            // null is returned.
            if (lm.equals(""))
            {
                bout.write(1);
                bout.flush();
                return null;
            }
            Calendar cal = Calendar.getInstance();
            // The server date is parsed as local time and then shifted by the zone and DST
            // offsets; with an offset of +3,600,000 ms, 20240101120000 parsed locally is moved one
            // hour later before comparison.
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = null;
            try
            {
                d = fmt.parse(lm);
            }
            catch(ParseException pe)
            {
                pe.printStackTrace();
                throw new IOException("Invalid CRL date: " + lm);
            }
            // Server CRL is not newer than ours: just mark the local copy as checked
            if (!lastCRL.before(new Date(d.getTime()+offset)))
            {
                // Touching the file resets its age, so getCRL does not query the server again for
                // another hour.
                Files.getFile(Files.CRL_FILE).setLastModified(System.currentTimeMillis());
                bout.write(1);
                bout.flush();
                return null;
            }
            // Replying 0 asks the server to send the CRL text that receiveText reads next.
            bout.write(0);
            bout.flush();
            X509CRL crlobj;
            try
            {
                String crlstr = receiveText();
                // The CRL is parsed before it is saved, so a list that fails parsing never
                // replaces the local file.
                crlobj = (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlstr.getBytes()));
                try
                {
                    fos = new FileOutputStream(Files.getFile(Files.CRL_FILE));
                    // A failed write is ignored; the parsed list is still returned and used for
                    // this session.
                    fos.write(crlstr.getBytes());
                }
                catch(Exception ee)
                {
                    // ignore
                }
                finally
                {
                    try
                    {
                        if (fos != null)
                            fos.close();
                    } catch(Exception e){}
                }
            }
            catch (GeneralSecurityException e)
            {
                logger.prlogErr(logmessages.getString("J_B_C_Invalid_CRL_received"));
                error = CRL_ERROR;
                throw new TransferException("Unable to load CRL: "+e);
            }
            return crlobj;
        }
        catch(IOException e)
        {
            logger.log(com.renterex.fileutils.Level.DEBUG, "Unable to load CRL", e);
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_load_CRL"));
            // Every I/O failure during the fetch, including a bad date string, becomes
            // SOCKET_ERROR and a TransferException.
            error = SOCKET_ERROR;
            throw new TransferException("Unable to load CRL");
        }
    }

    private X509CRL loadCRLFromFile()
    throws CRLException, IOException, CertificateException
    {
        // Reads the list saved by loadCRLFromNet; the stream is closed whether parsing succeeds or
        // throws.
        InputStream in = new FileInputStream(Files.getFile(Files.CRL_FILE));
        try
        {
            return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(in);
        }
        finally
        {
            in.close();
        }
    }
}

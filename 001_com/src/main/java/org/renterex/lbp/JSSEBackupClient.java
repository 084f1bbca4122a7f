/*
 * Opens TLS connections from the backup client to a storage server and can check the server
 * certificate against a certificate revocation list (CRL). open() starts the watchdog, loads the
 * CRL when useCRL is set, and builds the socket factory that later transfers use. openPort then
 * wraps a tunnel socket in TLS, enables one configured cipher suite, runs the handshake and fills
 * the inherited stream fields. getCRL reads a local cache file and refreshes it through
 * loadCRLFromNet. loadCRLFromNet reconnects through openPort with its own factory and so replaces
 * sf and the streams until open rebuilds sf.
 */
package org.renterex.lbp;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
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
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.renterex.lbp.event.LBPEvent;

public class JSSEBackupClient extends AbstractBackupClient {
	/**
	 * Socket factory used by openPort. loadCRLFromNet replaces it with a factory built for the CRL
	 * fetch, and open sets the final one after getCRL returns.
	 */
	private SSLSocketFactory sf;
	/**
	 * Kept from the last getTrustManagers call so that openPort can tell a revoked server
	 * certificate apart from other handshake failures.
	 */
	private CRLTrustManager crlTrustManager;
	/**
	 * Set by open when useCRL is set. getTrustManagers reads this field, so it must hold the CRL
	 * before the final SSL context is built.
	 */
	private X509CRL crl;
	private ResourceBundle logmessages=BackupUtils.getLogMessages();
	private final static boolean DEBUG=false;
	private Provider prov;

	/**
	 * Prefers the SunJSSE provider, then any registered provider whose name contains JSSE. Only
	 * when neither exists does it register a provider loaded by class name, and if that fails
	 * construction ends with a RuntimeException.
	 */
	public JSSEBackupClient(){
		prov = Security.getProvider("SunJSSE");
		if ( prov == null ) {
			Provider[] provs = Security.getProviders();
			if ( provs != null )
				for ( int i=0; i<provs.length; i++ )
					if ( provs[i].getName().indexOf("JSSE") > -1 ){				
						prov = provs[i];
						break;
					}
		}
		if ( prov == null ) {
			try {
				Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
			}catch ( Exception ex ) {
				throw new RuntimeException("No SSL provider found");
			}
		}
	}
	public void open() throws TransferException {
		// The watchdog is created before any network work, and on failure it is stopped before the
		// exception is rethrown.
		wd=new TNETimer(WATCHDOG_WAIT, this);
		transferThread = Thread.currentThread();
		//new watchdog
		try {
			// The CRL is fetched first because getCRL connects with its own factory. The factory
			// built next replaces that one, and when useCRL is set it has the CRL check in front.
			if(useCRL){
				crl = getCRL();
			}
			sf = getSSLContext(false).getSocketFactory();
		}catch(TransferException e){
			logError(logmessages.getString("J_B_C_Transfer_failed"));
			logger.prlogErr(logmessages.getString("J_B_C_Transfer_failed"));
			wd.stopTimer();
			logger.log(Level.DEBUG,"Transfer failed",e);
			throw e;
		}
	}
	protected void openPort(String name, int port) throws TransferException {
		openPort(name, port, false);
	}
	
	protected void openPort(String name, int port, boolean direct) throws TransferException {
		try {
			Socket tsocket = getTunnelSocket(name, port, direct);
			// The read timeout and a two-second linger are set on the underlying socket before TLS
			// is layered over it.
			tsocket.setSoTimeout(SOCKET_TIMEOUT);
			tsocket.setSoLinger(true, 2);					
			// Layers TLS over the tunnel socket. The final true closes the tunnel socket when the
			// TLS socket is closed.
			s = sf.createSocket(tsocket, name, port, true);
			SSLSocket ss = (SSLSocket) s;
			UserSettings uset=BackupCoreFactory.getUserSettings();
			String cipherSuite=null;
			// The disable setting selects a separately configured suite instead of the normal one.
			// In both cases exactly one suite is enabled, so the handshake fails with an
			// SSLException if the server does not accept that suite.
			boolean disable=uset.getBoolean("connection.disable.ssl.encryption", false);
			if(disable){
				cipherSuite=uset.getString("security.ssl.no.encryption.cipher", "SSL_RSA_WITH_NULL_SHA");
			}else{
				cipherSuite=uset.getString("security.ssl.cipher", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
			}
			String suites[]=new String[]{cipherSuite};			
			// A warning is logged whenever the normal default suite is not the one in use.
			if(disable){
				String warning="SSL encryption is currently disabled";
				logger.prlogWarn(warning);
				logger.logWarning(warning);
			}else if(!cipherSuite.equals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")){
				String warning="Using non default cipher suite "+cipherSuite;
				logger.prlogWarn(warning);
				logger.logWarning(warning);
			}			
			ss.setEnabledCipherSuites(suites);
			ss.setUseClientMode(true);
			ss.startHandshake();
			// After the handshake the peer certificate is available. Its name is stored in
			// SSLServerName and the connected event fires before the streams are set up.
			String str = getPeerName(ss.getSession());
			SSLServerName=str;
			fireStatusEvent(new LBPEvent(this, LBPEvent.CONNECTED_EVENT));
			if ( logger.isFineEnabled() ) logger.prlog(logmessages.getString("J_B_C_Server_name") + " " + str);
			logger.logFine(logmessages.getString("J_B_C_SSL_Server_name") + " " + str);
				
			in = s.getInputStream();
			bout = s.getOutputStream();
			dout = new DataOutputStream(bout);
			din = new DataInputStream(in);
		}catch ( UnknownHostException ex) {
			logger.log(Level.DEBUG,"Server not found",ex);
			error = SERVER_NOT_FOUND;
			logger.prlogErr(logmessages.getString("J_B_C_Storage_server_not_found"));
			logger.logError(logmessages.getString("J_B_C_Storage_server_not_found"),ex);
			throw new TransferException("Storage server not found");
		}catch (SSLException sx) {
			logger.log(Level.DEBUG,"SSL error",sx);
			error = SSL_ERROR;
			// crlTrustManager is non-null only after a context with the CRL check has been built.
			if ( crlTrustManager != null && crlTrustManager.hasRevoked() ) {
				logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_refused_the_server_certificate_has_been_revoked"));
				logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + sx.getMessage());
			} else {
				logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_failed") + " " + sx.getMessage());
				logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + sx.getMessage());
			}
			throw new TransferException("Connection to server failed");
		}catch (IOException ex) {
			logger.log(Level.DEBUG,"IOException",ex);
			error = SERVER_NOT_FOUND;
			logger.prlogErr(logmessages.getString("J_B_C_Cannot_connect_to_storage_server") + " " + ex.getMessage());
			logError(logmessages.getString("J_B_C_IOException_connecting_to_server") + " " + ex.getMessage());
			throw new TransferException("Connection to server failed");
		}
	}
	
	/**
	 * getcrl is passed through to getTrustManagers and is true only while fetching the CRL itself.
	 * Both failure paths set error to -2 and throw a TransferException.
	 */
	private SSLContext getSSLContext(boolean getcrl) throws TransferException{
		SSLContext sslcontext = null;
		SecureRandom sr=null;
		if(logger.isFineEnabled()) logger.prlog(logmessages.getString("J_B_C_Initializing_secure_random_generator"));
		try{
			sr=SecureRandom.getInstance("SHA1PRNG");
		}catch(NoSuchAlgorithmException n){
			logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
			error=-2;
			throw new TransferException("unable to init secure random");			
		}
		try {
			sslcontext = SSLContext.getInstance("TLS");
			// The trust managers decide which server certificates are accepted, and the SHA1PRNG
			// generator seeds the context.
			sslcontext.init(null, getTrustManagers(getcrl), sr);
		} catch ( Exception e ) {
			logger.logError("Unable to init SSL", e);
			logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
			error = -2;
			throw new TransferException("unable to init SSL context");
		}

		return sslcontext;
	}
	
	/**
	 * Splits the subject DN of the first certificate in the peer chain on commas and returns its
	 * CN, O and L values joined as "CN, O, L". An absent attribute becomes an empty string in its
	 * place.
	 */
	private String getPeerName(SSLSession session) throws SSLPeerUnverifiedException {
		Properties props = BackupUtils.delimitedToProperties(((java.security.cert.X509Certificate) session.getPeerCertificates()[0]).getSubjectDN().getName(), ",");
		return props.getProperty("CN", "") + ", " +
		props.getProperty("O", "") + ", " +
		props.getProperty("L", "");
	}
	
	/**
	 * Loads the JKS trust store from Files.TRUST_STORE into the default-algorithm factory. Any
	 * failure there sets error to -2 and becomes a TransferException.
	 */
	private TrustManager[] getTrustManagers(boolean getcrl) throws TransferException, CRLException {
		TrustManagerFactory tmf = null;
		
		try {
			KeyStore ks=KeyStore.getInstance("JKS");
			InputStream ksin = new FileInputStream(Files.getFile(Files.TRUST_STORE));
			try {
				ks.load(ksin, "421xyf5".toCharArray());
			} finally {
				ksin.close();
			}
			tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );			
			tmf.init(ks);
		}catch (Exception e ) {
			logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL") + e.getMessage());
			logger.logError(logmessages.getString("J_B_C_Unable_to_init_SSL"), e);
			error = -2;
			throw new TransferException("unable to init trustmanager: " + e.getMessage());
		}
		TrustManager trustmanagers[]=tmf.getTrustManagers();
		// With getcrl false, as for normal connections, the CRL manager is added whenever useCRL
		// is set. With getcrl true, as for a CRL fetch, it is added only if a CRL is already held,
		// so a first fetch is checked against the trust store alone.
		if (  useCRL && ( crl != null  || !getcrl ) ){
			// SSLContext uses only the first X509TrustManager, so the CRL check goes first.
			TrustManager withCrl[] = new TrustManager[trustmanagers.length+1];
			System.arraycopy(trustmanagers, 0, withCrl, 1, trustmanagers.length);
			// The CRL manager is given the issuers accepted by the first factory-made manager.
			crlTrustManager = new CRLTrustManager( crl, ( (X509TrustManager)trustmanagers[ 0 ] ).getAcceptedIssuers() );
			withCrl[ 0 ] = crlTrustManager;
			trustmanagers= withCrl;
		}
		
		return trustmanagers;
	}
		
	/**
	* Retrieves the CRL.
	* If no locally cached CRL exists, or it is more than one hour old, gets a new one from the server.
	* If no valid CRL can be obtained, a TransferException is thrown.
	*/
	private X509CRL getCRL() throws TransferException {
		boolean gettingNewCRL = false;
		boolean cacheCRL = false;
		Date now = new Date();
		X509CRL returnCRL = null;
		
		File crlFile = Files.getFile(Files.CRL_FILE);
		if ( crlFile.exists() ) {
			try {
				returnCRL = loadCRLFromFile();
			}catch ( IOException ie ) {
				logger.log(Level.DEBUG,"IOException loading CRL",ie);
			}catch ( GeneralSecurityException ce ) {
				logger.log(Level.DEBUG,"GeneralSecurityException",ce);
			}
			long lmt = crlFile.lastModified();
			// A cache file older than one hour (3,600,000 ms) triggers a refresh attempt. For
			// example, a file modified 90 minutes ago gives 5,400,000 ms and sets cacheCRL. A file
			// that cannot be read is only logged and is treated as absent.
			if ( now.getTime() - lmt > 60*60*1000 )
				cacheCRL = true;
		}
		
		if ( returnCRL == null ) {
			if ( logger.isFineEnabled() )
				logger.prlog(logmessages.getString("J_B_C_Getting_new_CRL"));	
			// Date(0) makes any CRL the server offers count as newer, so the server sends one
			// whenever it has one.
			returnCRL = loadCRLFromNet(new Date(0));		
			if ( returnCRL == null ){
				logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
				error = CRL_ERROR;
				throw new TransferException("No valid CRL available");
			}else
				gettingNewCRL = true;
		}

		Date nextUpdate = returnCRL.getNextUpdate();		
		Date lastUpdate = returnCRL.getThisUpdate();
		
		if ( now.after(nextUpdate) )  {
			// If the CRL just fetched from the server is already expired, asking again cannot
			// replace it, so this fails at once.
			if ( gettingNewCRL ) {
				logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
				error = CRL_ERROR;
				throw new TransferException("No valid CRL available");
			}
			if ( logger.isFineEnabled() )
				logger.prlog(logmessages.getString("J_B_C_CRL_expired_getting_new_CRL"));
			// Asks only for a CRL newer than the cached one, and the result must also be
			// unexpired.
			returnCRL = loadCRLFromNet(lastUpdate);
			if ( returnCRL == null || now.after(returnCRL.getNextUpdate()) ) {
				logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
				error = CRL_ERROR;
				throw new TransferException("No valid CRL available");
			}
		}else if ( cacheCRL ) {
			X509CRL newCrl=null;
			// The cache is stale but still valid, so a newer CRL replaces it if the server has
			// one; otherwise the cached CRL is kept.
			newCrl = loadCRLFromNet(lastUpdate);
			if(newCrl!=null){
				returnCRL=newCrl;
			}
		}
		
		return returnCRL;
	}
	
	/**
	* Attempts to load the CRL from the server, returns null if none is available
	* or the server's CRL is not newer. Caches locally if new crl
	*/
	private X509CRL loadCRLFromNet(Date lastCRL) throws TransferException {
		FileOutputStream crlout = null;
		try {
			// Builds a factory with getcrl true and connects to nameServer, which replaces sf and
			// the stream fields.
			sf = getSSLContext(true).getSocketFactory();
			openPort(nameServer);
			// The client sends the protocol version byte and then the request text. The server
			// answers with its CRL date string, and the client replies with one byte: 1 to
			// decline, 0 to accept.
			bout.write(PROTO_VER_NO);
			String str = buildRequest(GET_CRL, "Get CRL");
			sendText(str);
			sendText(str, false);
			bout.flush();
			
			String stmp=readStr();
			// An empty date string means the server has no CRL. The decline byte is still sent
			// before returning.
			if(stmp.equals("")){
				//no crls available
				bout.write(1);
				bout.flush();
				return null;
			}
			
			//check offset
			Calendar c = Calendar.getInstance();
			// The server date is parsed in the local zone and then shifted by the local zone and
			// daylight offsets. For example, at one hour ahead with no daylight saving, 3,600,000
			// ms is added before the comparison.
			int offset =c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
			Date svrDate=null;
			try{
				svrDate=sdf.parse(stmp);
			}catch(ParseException p){
				p.printStackTrace();
				throw new IOException("Invalid CRL date: "+stmp);
			}
			Date serverCrlDate=new Date(svrDate.getTime()+offset);
			if(!lastCRL.before(serverCrlDate)){
				// Touching the cache file resets the one-hour age check in getCRL even though the
				// file's content stays the same.
				Files.getFile(Files.CRL_FILE).setLastModified(System.currentTimeMillis());
				bout.write(1);
				bout.flush();
				return null;
			}
			
			//get crl						
			bout.write(0);
			bout.flush();
			str=receiveText();
			// The CRL text is turned into bytes with the platform default charset, and those same
			// bytes are written to the cache file that loadCRLFromFile reads back.
			ByteArrayInputStream bis=new ByteArrayInputStream(str.getBytes());
			CertificateFactory fact=CertificateFactory.getInstance("X.509");
			X509CRL crl = (X509CRL)fact.generateCRL(bis);
			//cache it
			try{
				crlout=new FileOutputStream(Files.getFile(Files.CRL_FILE));
				crlout.write(str.getBytes());
			}catch(Exception e1){
			}finally{
				try{
					if(crlout!=null) crlout.close();
				}catch(Exception e2){}
			}
			return crl;
		}catch(IOException i){
			logger.log(Level.DEBUG,"Unable to load CRL",i);
			logger.prlogErr(logmessages.getString("J_B_C_Unable_to_load_CRL"));
			error=SOCKET_ERROR;
			throw new TransferException("Unable to load CRL");
		}catch(GeneralSecurityException g){
			logger.prlogErr(logmessages.getString("J_B_C_Invalid_CRL_received"));
			error=CRL_ERROR;
			throw new TransferException("Unable to load CRL: "+g);
		}
	}
	
	/**
	 * Reads the cache file written by loadCRLFromNet, and the stream is closed even when parsing
	 * fails.
	 */
	private X509CRL loadCRLFromFile() throws CRLException, IOException, CertificateException {
		InputStream in = new FileInputStream(Files.getFile(Files.CRL_FILE));
		try {
			CertificateFactory fact=CertificateFactory.getInstance("X.509");
			return (X509CRL)fact.generateCRL(in);
		} finally {
			in.close();
		}
	}
}

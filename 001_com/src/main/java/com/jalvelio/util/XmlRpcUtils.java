/*
 * Sets up process-wide XML-RPC and HTTPS settings once, when the class is loaded, and offers
 * helpers that build authenticated XML-RPC clients and check administrator credentials. The static
 * block sets library limits and encodings, points the JSSE key and trust store system properties
 * at files under the install directory, registers a UTC date parser, and installs a default SSL
 * socket factory for HttpsURLConnection. getRpc builds https clients whose transports come from
 * SPTransportFactory, and the admin checks compare a user name and a password hash against stored
 * settings.
 */
package com.jalvelio.util;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.xmlrpc.AuthenticationFailed;
import org.apache.xmlrpc.DefaultTypeFactory;
import org.apache.xmlrpc.TypeFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.secure.SecurityTool;

public class XmlRpcUtils {

    /**
     * Holds the SSL context built by the static block; because that block rethrows any setup
     * failure, the class fails to load rather than leaving this null.
     */
    public static SSLContext sc = null;
    
    static  {
        // Caps XML-RPC worker threads at 15 and turns keep-alive off for the library as a whole.
        XmlRpc.setMaxThreads(15);
        XmlRpc.setKeepAlive(false);
        XmlRpc.setDefaultInputEncoding("UTF-8");
        XmlRpc.setEncoding("UTF-8");
        System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
        System.setProperty("javax.net.ssl.keyStore", new File(Files.getInstallDir(), "remotekeys").getAbsolutePath());
        System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
        System.setProperty("javax.net.ssl.trustStore", Files.getFileName(20));
        System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
        // Registers UTCDateTypeFactory under the TypeFactory interface name as a system property,
        // so the library can load it by that key.
        System.setProperty(TypeFactory.class.getName(), UTCDateTypeFactory.class.getName());

        HostnameVerifier oVerifier = new HostVerifier();

        try {                   
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(SecurityTool.getKeyManagerType());
            KeyStore keyKeyStore = KeyStore.getInstance(SecurityTool.getKeyStoreType());
            // The key store is read from the same remotekeys file named in the keyStore property
            // above, and its key managers become the client keys of the SSL context.
            FileInputStream keyIn = new FileInputStream(new File(Files.getInstallDir(), "remotekeys").getAbsolutePath());
            try {
                keyKeyStore.load(keyIn,
                    "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the file even when load throws.
                keyIn.close();
            }
            kmf.init(keyKeyStore, "KEYSTORE_PASSWORD".toCharArray());
            sc = SSLContext.getInstance("SSL");
            // null trust managers: certificates are checked against the configured trust store
            sc.init(kmf.getKeyManagers(), null, new SecureRandom());
            
        } catch(Exception e) {
            // Any failure is printed and rethrown unchecked, so class loading fails instead of
            // going on without an SSL context.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        // Every HttpsURLConnection created after this that has no factory of its own uses sockets
        // from this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(oVerifier);
    }

    /**
     * Parses XML-RPC date strings of the form yyyyMMdd'T'HH:mm:ss, trimmed of surrounding
     * whitespace.
     */
    public static class UTCDateTypeFactory extends DefaultTypeFactory {
        private static final String FORMAT = "yyyyMMdd'T'HH:mm:ss";
        private DateFormat df = new SimpleDateFormat(FORMAT);

        public UTCDateTypeFactory() {
            super();
            // With a UTC calendar on the format, parse reads the timestamp as UTC rather than in
            // the default time zone.
            df.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
        }

        public Object createDate(String ts) {
            // SimpleDateFormat keeps state while parsing, so the one shared instance is locked for
            // each parse.
            synchronized(df) { 
                try {
                    return df.parse(ts.trim());
                }
                catch(ParseException e) {
                    // Parse errors become unchecked exceptions that keep only the message.
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }
    
    /**
     * Call this before the first https XML-RPC use so the global setup is in place.
     */
    public static void init() {
        // just to init static block
    }

    static class HostVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }

        public boolean verify(String hostname, String certHostname) {
            return true;
        }
    }

	public static XmlRpcClient getRpc(String ip, int port, String authName, String authPass) throws Exception {
		// Joins host and port with a colon, e.g. host and 443 give host:443.
		return getRpc(ip + ":" + port, authName, authPass);
	}
	
	public static XmlRpcClient getRpc(String ipPort, String authName, String authPass) throws Exception {
        // Keep-alive is a global library setting, so it is set off again each time a client is
        // built.
        XmlRpc.setKeepAlive(false);
        // The address always gets the https scheme.
        URL url = new URL("https://" + ipPort);
        SPTransportFactory factory = new SPTransportFactory(url, authName, authPass);
		return new XmlRpcClient(url, factory);
	}
	
	/**
	 * Returns the MD5 digest of the password's bytes in the platform default encoding, written as
	 * hex with two characters per byte, so the 16-byte digest gives 32 characters.
	 */
	public static String getPasswordHash(String pass) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		char[] hexHash = new char[md.getDigestLength() * 2];
		HexConvert.BinToHex(md.digest((pass).getBytes()), hexHash);
        return new String(hexHash);
	}
	
	/**
	 * Throws if either value is null; returns false when custom access is switched off in the
	 * settings; otherwise both the user name and the hash must equal the stored service.rpc-server
	 * values.
	 */
	public static boolean isMasterAdminUser(UserSettings settings, String user, String pwdHash) throws Exception {
		if(user == null || pwdHash == null) {
			throw new AuthenticationFailed("User or password missing");
		}
		
		if(!settings.getBoolean("service.rpc-server.allowcustomaccess", true))
			return false;
		
        String rpcuser = settings.getString("service.rpc-server.user", "");
        String rpcpass = settings.getString("service.rpc-server.pass", "");
            
        return user.equals(rpcuser) && pwdHash.equals(rpcpass);
	}
	
	public static boolean isClientAdminUser(String userName, String pwdHash) throws Exception {
        Properties account = BackupCoreFactory.getAccountSettings();
        String user = (String)account.get("suser");
        String pass = (String)account.get("spass");
        String key  = (String)account.get("skey");
        
        // The expected hash covers the stored password and key joined by a colon, so callers must
        // send the hex MD5 of pass:key, not of the password alone.
        String expectedHash = getPasswordHash(pass + ":" + key);
        
        return user.equals(userName) && pwdHash.equals(expectedHash);
    }
    
    /**
     * Manual check: calls group.GetRights with two string arguments on an example host and prints
     * any failure.
     */
    public static void main(String[] args) {
        try {
            XmlRpcClient client = XmlRpcUtils.getRpc("rpc-host.example:443", "admin", "PASSWORD");
            Vector v = new Vector();
            v.add("QW");
            v.add("qw");
            client.execute("group.GetRights", v);
            
            System.out.println("Done!");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}

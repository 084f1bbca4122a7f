/*
 * Stand-in for the backup server (not part of the product): a small working replacement of the
 * name server and file server that the client in org.renterex.lbp talks to, written from the
 * client's code so that the product can run and be tested on this machine.
 */
package org.renterex.lbp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Listens on loopback over TLS and serves each connection in its own thread. Name server and file
 * server share the one port: the request name of a connection tells them apart; an HTTP request
 * there is the rights server's XML-RPC call (Session.rightsCall). Accounts and
 * stored backups live in the data folder; server.properties there names the groups it accepts
 * with their create keys, the limits of new accounts, and the daily message and advert URL.
 */
public class BackupServer implements Runnable {

	static final String STORE_PASSWORD = "421xyf5";

	private final SSLServerSocket server;
	private final File dataDir;
	private final Properties config = new Properties();

	public BackupServer( int port, File dataDir ) throws Exception {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		File configFile = new File( dataDir, "server.properties" );
		if( !configFile.isFile() ) {
			config.setProperty( "group.BACKUP5", "BACKUP5-CREATE" );
			config.setProperty( "limit", "10240" );
			config.setProperty( "hardlimit", "0" );
			config.setProperty( "message", "" );
			config.setProperty( "adverturl", "" );
			OutputStream out = new FileOutputStream( configFile );
			try {
				config.store( out, "group.<GROUP_NAME>=<CREATE_KEY>; limit and hardlimit (MB) of new accounts; daily message; advert URL" );
			}
			finally {
				out.close();
			}
		}
		InputStream in = new FileInputStream( configFile );
		try {
			config.load( in );
		}
		finally {
			in.close();
		}

		KeyStore ks = KeyStore.getInstance( "JKS" );
		InputStream ksIn = BackupServer.class.getResourceAsStream( "/server.jks" );
		try {
			ks.load( ksIn, STORE_PASSWORD.toCharArray() );
		}
		finally {
			ksIn.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, STORE_PASSWORD.toCharArray() );
		SSLContext context = SSLContext.getInstance( "TLS" );
		context.init( kmf.getKeyManagers(), null, null );
		server = ( SSLServerSocket ) context.getServerSocketFactory().createServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
	}

	public int getPort() {
		return server.getLocalPort();
	}

	Properties getConfig() {
		return config;
	}

	Account getAccount( String group, String user ) throws IOException {
		return new Account( dataDir, group, user );
	}

	public void run() {
		while( !server.isClosed() ) {
			try {
				Socket s = server.accept();
				Thread t = new Thread( new Session( this, s ), "session " + s.getPort() );
				t.setDaemon( true );
				t.start();
			}
			catch( IOException e ) {
				if( !server.isClosed() )
					e.printStackTrace();
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * Starts the server: <code>BackupServer [port [dataFolder]]</code>, by default port 8443 and
	 * the folder server-data.
	 */
	public static void main( String[] args ) throws Exception {
		int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8443;
		File dir = new File( args.length > 1 ? args[ 1 ] : "server-data" );
		BackupServer s = new BackupServer( port, dir );
		System.out.println( "Backup server stand-in on 127.0.0.1:" + s.getPort() + ", data in " + dir.getAbsolutePath() );
		s.run();
	}
}

package org.renterex.lbp.server;

import com.renterex.fileutils.NullLogger;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.renterex.lbp.ClientThread;
import org.renterex.lbp.LbpRequest;

/**
 * Starts the stand-in backup server in this JVM on a free loopback port, with a fresh data folder
 * in the working (install) directory that accepts the group and create key of defaults.properties,
 * and points SSL_SERVER of defaults.properties at it; sends it LBP commands as the client does.
 */
public class LocalServer {

	public static BackupServer start() throws Exception {
		File defaults = Files.getFile( Files.DEFAULTS_FILE );
		Properties p = defaults.isFile() ? BackupUtils.loadProperties( defaults ) : new Properties();
		if( p.getProperty( "GROUP_NAME" ) == null ) p.setProperty( "GROUP_NAME", "BACKUP5" );
		if( p.getProperty( "CREATE_KEY" ) == null ) p.setProperty( "CREATE_KEY", "BACKUP5-CREATE" );
		if( p.getProperty( "CRL_CHECK" ) == null ) p.setProperty( "CRL_CHECK", "false" );
		File data = java.nio.file.Files.createTempDirectory( new File( "." ).toPath(), "server-data" ).toFile();
		Properties config = new Properties();
		config.setProperty( "group." + p.getProperty( "GROUP_NAME" ), p.getProperty( "CREATE_KEY" ) );
		store( config, new File( data, "server.properties" ) );
		BackupServer server = new BackupServer( 0, data );
		Thread t = new Thread( server, "backup server" );
		t.setDaemon( true );
		t.start();
		p.setProperty( "SSL_SERVER", "127.0.0.1:" + server.getPort() );
		store( p, defaults );
		return server;
	}

	/** Makes an account of the group of defaults.properties with the rights the rights call grants it. */
	public static void account( BackupServer server, String user, String password, String rights ) throws Exception {
		Account a = server.getAccount( BackupUtils.loadProperties( Files.getFile( Files.DEFAULTS_FILE ) ).getProperty( "GROUP_NAME" ), user );
		a.props.setProperty( "password", password );
		a.set( "rights", rights );
	}

	/** Runs an LBP command for the account as SimpleLbpCommand runs it, and gives its error code. */
	public static int run( int command, LbpRequest request, Properties account ) {
		SimpleLbpCommand c = new SimpleLbpCommand( command, null );
		c.setConnectionProperties( account );
		c.setLogger( new NullLogger() );
		c.setRequest( request );
		c.doTask();
		return c.getError();
	}

	/** Logs the account in, as the wizard's reconnect and PrepAccount check an account. */
	public static int verify( Properties account ) {
		return run( ClientThread.VERIFY_USER_COMMAND, new LbpRequest( null ) {
			public int getRequestGroupID() {
				return VERIFY_REQUEST;
			}
		}, account );
	}

	private static void store( Properties p, File f ) throws Exception {
		OutputStream out = new FileOutputStream( f );
		try {
			p.store( out, null );
		}
		finally {
			out.close();
		}
	}
}

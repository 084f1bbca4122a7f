package org.renterex.lbp;

import static org.junit.Assert.assertEquals;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.NullLogger;
import com.renterex.fileutils.SimpleLbpCommand;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.renterex.lbp.server.LocalServer;

/**
 * Account creation and verification as the setup wizard (CreateAcountStep) runs them, against the
 * stand-in server.
 */
public class AccountTest {

	@BeforeClass
	public static void startServer() throws Exception {
		new File( "connection.properties" ).delete();
		new File( "a5backup.properties" ).delete();
		LocalServer.start();
		BackupCoreFactory.setupFactory( null );
		BackupCoreFactory.setDBPassword( "DB_PASSWORD_PLACEHOLDER" );
	}

	static SimpleLbpCommand run( int command, LbpRequest request, String user, String password ) {
		Properties con = new Properties();
		con.setProperty( "suser", user );
		con.setProperty( "spass", password );
		con.setProperty( "skey", "key of " + user );
		con.setProperty( "lan", "on" );
		con.setProperty( "userstatus", "registered" );
		SimpleLbpCommand command1 = new SimpleLbpCommand( command, null );
		command1.setConnectionProperties( con );
		command1.setLogger( new NullLogger() );
		command1.setRequest( request );
		command1.doTask();
		return command1;
	}

	static LbpRequest verifyRequest() {
		return new LbpRequest( null ) {
			public int getRequestGroupID() {
				return 2;
			}
		};
	}

	@Test
	public void createdAccountVerifies() {
		SimpleLbpCommand create = run( 2, new CreateRequest( null ), "alice", "secret" );
		assertEquals( 0, create.getError() );
		assertEquals( BackupCoreFactory.getDefaults().getString( "GROUP_NAME" ) + "\talice\t10240", create.getResponse() );

		LbpRequest verify = verifyRequest();
		assertEquals( 0, run( 1, verify, "alice", "secret" ).getError() );
		assertEquals( "10240", verify.getUserInfoProperties().getProperty( "Limit" ) );
		assertEquals( "0", verify.getUserInfoProperties().getProperty( "HardLimit" ) );
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertEquals( 0, run( 2, new CreateRequest( null ), "bob", "right" ).getError() );
		assertEquals( AbstractBackupClient.WRONG_PASSWORD, run( 1, verifyRequest(), "bob", "wrong" ).getError() );
	}
}

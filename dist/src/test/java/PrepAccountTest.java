import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renterex.fileutils.BackupCoreFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.renterex.lbp.server.LocalServer;

/**
 * PrepAccount run as an installer runs it (its own JVM, in the install directory, which it ends
 * with System.exit), against the stand-in server that defaults.properties names.
 */
public class PrepAccountTest {

	static int prepAccount( String... args ) throws Exception {
		List cmd = new ArrayList( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java", "-Djava.library.path=lib", "-cp", "lib/*", "PrepAccount" ) );
		cmd.addAll( Arrays.asList( args ) );
		return new ProcessBuilder( cmd ).redirectErrorStream( true ).redirectOutput( new File( "prepaccount.out" ) ).start().waitFor();
	}

	@Test
	public void createdAccountVerifies() throws Exception {
		new File( "connection.properties" ).delete();
		new File( "backupset.xml" ).delete();
		File selected = new File( "prepselected" );
		selected.mkdir();
		// the installer's default selection: folder = * selects it
		FileWriter filters = new FileWriter( "filters.txt" );
		filters.write( selected.getAbsolutePath() + "=*\n" );
		filters.close();
		// an update zip as zip tools write it, with no entries of its own for the folders
		for ( String f : new String[] { "prepzip/sub/f.txt", "prepzip/sub", "prepzip" } )
			new File( f ).delete();
		ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( "prep.zip" ) );
		zip.putNextEntry( new ZipEntry( "prepzip/sub/f.txt" ) );
		zip.write( "unpacked".getBytes() );
		zip.close();
		LocalServer.start();
		assertEquals( 3, prepAccount( "-an", "installed", "-p", "secret" ) );
		assertEquals( 3, prepAccount( "-an", "installed", "-p", "secret", "-k" ) );
		assertEquals( 0, prepAccount( "-an", "installed", "-p", "secret", "-k", "installkey", "-defaultselection", "-zip", "prep.zip" ) );
		assertTrue( new File( "prepzip/sub/f.txt" ).isFile() );
		String selection = new String( java.nio.file.Files.readAllBytes( new File( "backupset.xml" ).toPath() ), "UTF-8" );
		assertTrue( selection.contains( "<folder dir=\"" + selected.getAbsolutePath() + "/\" checked=\"true\"" ) );

		// the account file it wrote logs in, as the wizard's reconnect checks an account
		BackupCoreFactory.setupFactory( null );
		BackupCoreFactory.setDBPassword( "DB_PASSWORD_PLACEHOLDER" );
		assertEquals( 0, LocalServer.verify( BackupCoreFactory.getAccountSettings() ) );
		assertEquals( "installkey", BackupCoreFactory.getAccountSettings().getProperty( "skey" ) );

		assertEquals( 9, prepAccount( "-an", "installed", "-p", "other", "-k", "otherkey" ) );
	}
}

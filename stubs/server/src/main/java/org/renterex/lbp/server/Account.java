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
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Properties;

/**
 * One account and its stored backups, in the folder accounts/&lt;group&gt;/&lt;user&gt; of the data folder:
 * <pre>
 * account.properties          password, key, status, Limit, HardLimit (MB), disabled, rights
 * archives/&lt;date&gt;.idx.z       the index uploaded by the backup completed at &lt;date&gt; (seconds)
 * archives/&lt;date&gt;.properties  name hash -&gt; file in store/ with that file's content at &lt;date&gt;
 * store/&lt;HASH&gt;.&lt;date&gt;         a file's content (ZFile) as stored by the backup of &lt;date&gt;
 * incoming/                   files sent ahead during backup creation, and the current upload
 * notices.log                 failed-backup notices
 * </pre>
 */
class Account {

	final File dir;
	final Properties props = new Properties();

	Account( File dataDir, String group, String user ) throws IOException {
		dir = new File( new File( new File( dataDir, "accounts" ), encode( group ) ), encode( user ) );
		File f = new File( dir, "account.properties" );
		if( f.isFile() )
			props.putAll( load( f ) );
	}

	private static String encode( String name ) throws IOException {
		return URLEncoder.encode( name, "UTF-8" ).replace( "*", "%2A" ).replace( ".", "%2E" );
	}

	boolean exists() {
		return new File( dir, "account.properties" ).isFile();
	}

	String get( String key ) {
		return props.getProperty( key, "" );
	}

	void set( String key, String value ) throws IOException {
		props.setProperty( key, value );
		store( props, new File( dir, "account.properties" ) );
	}

	File archives() {
		return new File( dir, "archives" );
	}

	File store() {
		return new File( dir, "store" );
	}

	File incoming() {
		File f = new File( dir, "incoming" );
		f.mkdirs();
		return f;
	}

	/** The dates (seconds) of the stored backups, oldest first. */
	long[] getDates() {
		String[] names = archives().list();
		if( names == null )
			return new long[ 0 ];
		long[] dates = new long[ names.length ];
		int n = 0;
		for( int i = 0; i < names.length; i++ )
			if( names[ i ].endsWith( ".idx.z" ) )
				dates[ n++ ] = Long.parseLong( names[ i ].substring( 0, names[ i ].length() - 6 ) );
		dates = Arrays.copyOf( dates, n );
		Arrays.sort( dates );
		return dates;
	}

	/** The stored backup of that date, or the latest for 0; -1 if there is none. */
	long findDate( long date ) {
		long[] dates = getDates();
		if( dates.length == 0 )
			return -1;
		if( date == 0 )
			return dates[ dates.length - 1 ];
		return Arrays.binarySearch( dates, date ) >= 0 ? date : -1;
	}

	File getIndex( long date ) {
		return new File( archives(), date + ".idx.z" );
	}

	Properties getVersions( long date ) throws IOException {
		return load( new File( archives(), date + ".properties" ) );
	}

	/** Bytes stored for this account. */
	long getStoredSize() {
		File[] files = store().listFiles();
		long size = 0;
		for( int i = 0; files != null && i < files.length; i++ )
			size += files[ i ].length();
		return size;
	}

	static Properties load( File f ) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream( f );
		try {
			p.load( in );
		}
		finally {
			in.close();
		}
		return p;
	}

	static void store( Properties p, File f ) throws IOException {
		f.getParentFile().mkdirs();
		File tmp = new File( f.getPath() + ".tmp" );
		OutputStream out = new FileOutputStream( tmp );
		try {
			p.store( out, null );
		}
		finally {
			out.close();
		}
		f.delete();
		if( !tmp.renameTo( f ) )
			throw new IOException( "cannot write " + f );
	}
}

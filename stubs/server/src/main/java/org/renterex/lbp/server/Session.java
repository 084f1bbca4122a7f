/*
 * Stand-in for the backup server (not part of the product): a small working replacement of the
 * name server and file server that the client in org.renterex.lbp talks to, written from the
 * client's code so that the product can run and be tested on this machine. On the same port it is
 * also the stand-in for the SP rights server that the service asks for a remote user's rights
 * (RPCServiceProxy.getRightsFromSP).
 */
package org.renterex.lbp.server;

import com.jalvelio.backup5.service.RPCRights;
import com.jalvelio.util.XmlUtil;
import com.renterex.fileutils.HashFile;
import com.renterex.fileutils.HashFileEntry;
import com.renterex.fileutils.PatchApply;
import com.renterex.fileutils.ZFileInputStream;
import com.renterex.fileutils.ZFileOutputStream;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcServer;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.LbpRequest;

/**
 * One connection: protocol byte 53, the request XML twice, then the name server command (Login,
 * GroupCommand, UserCommand, ...) or, for the other request names, the file server login followed
 * by the command of the request's group (0 backup, 1 restore, 2 verify, 6 search, 10 push restore,
 * 11 speed test). Reply codes are the client's (AbstractBackupClient). A connection that starts
 * with an HTTP POST is instead the rights server's XML-RPC call (rightsCall).
 */
class Session implements Runnable, AuthenticatedXmlRpcHandler {

	private static final int BUSY = 127;
	private static final ProgressIndicator NO_PROGRESS = new ProgressIndicator() {
		public void setValue( int n ) {}
		public void setMaximum( int n ) {}
		public void setMinimum( int n ) {}
		public void setString( String s ) {}
	};

	private final BackupServer server;
	private final Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private long lastBusy;

	private int requestID;
	private String name, user, key, password, group, analysis;
	private final Properties props = new Properties();
	private Account account;

	Session( BackupServer server, Socket socket ) {
		this.server = server;
		this.socket = socket;
	}

	public void run() {
		try {
			socket.setSoTimeout( 5 * 60 * 1000 );
			in = new DataInputStream( new BufferedInputStream( socket.getInputStream(), 65536 ) );
			out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream(), 65536 ) );
			int first = in.read();
			if( first == 'P' )
				rightsCall();
			if( first != AbstractBackupClient.PROTO_VER_NO )
				return;
			readText( null );
			parseRequest( readText( "UTF-8" ) );
			System.out.println( new Date() + " " + group + "/" + user + ": " + name + " (" + requestID + ")" );
			account = server.getAccount( group, user );
			if( name.equals( "Login" ) )
				login();
			else if( name.equals( "GroupCommand" ) )
				create();
			else if( name.equals( "UserCommand" ) )
				userCommand();
			else if( name.equals( "Disable me" ) )
				disable();
			else if( name.equals( "Update" ) ) {
				// no update to hand out
				out.write( 0 );
				out.writeLong( 0 );
				out.flush();
			}
			else if( name.equals( "Get CRL" ) ) {
				// this server has no revocation list
				writeStr( "" );
				out.flush();
			}
			else
				fileServer();
		}
		catch( EOFException e ) {
			// the client closes the connection whenever it is done
		}
		catch( SocketException e ) {
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			try {
				socket.close();
			}
			catch( IOException e ) {
			}
		}
	}

	/**
	 * Stand-in for the SP rights server: an HTTP POST of the XML-RPC call group.GetRights(group,
	 * create key) with basic authentication as an account of that group, answered by execute.
	 */
	private void rightsCall() throws Exception {
		String auth = ":";
		int length = 0;
		for( String line = in.readLine(); line.length() > 0; line = in.readLine() ) {
			if( line.toLowerCase().startsWith( "authorization: basic " ) )
				auth = new String( Base64.getDecoder().decode( line.substring( 21 ).trim() ), "UTF-8" );
			else if( line.toLowerCase().startsWith( "content-length:" ) )
				length = Integer.parseInt( line.substring( 15 ).trim() );
		}
		byte[] body = new byte[ length ];
		in.readFully( body );
		XmlRpcServer rpc = new XmlRpcServer();
		rpc.addHandler( "group", this );
		int colon = auth.indexOf( ':' );
		byte[] reply = rpc.execute( new ByteArrayInputStream( body ), auth.substring( 0, colon ), auth.substring( colon + 1 ) );
		out.write( ( "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length + "\r\n\r\n" ).getBytes( "US-ASCII" ) );
		out.write( reply );
		out.flush();
	}

	/**
	 * The rights of the account in its properties file: "rights" is a comma list of right names
	 * (RPCRights), or all; none if it is missing. Fault 101 unless the user is an account of the
	 * group with that password and the create key is the group's.
	 */
	public Object execute( String method, Vector params, String user, String password ) throws Exception {
		this.user = user;
		this.password = password;
		group = ( String ) params.elementAt( 0 );
		account = server.getAccount( group, user );
		if( authenticate( false ) != 0 || !params.elementAt( 1 ).equals( server.getConfig().getProperty( "group." + group ) ) )
			throw new XmlRpcException( 101, "Invalid account" );
		Hashtable answer = new Hashtable();
		Vector rights = new Vector();
		String[] names = account.get( "rights" ).split( "," );
		for( int i = 0; i < names.length; i++ )
			if( names[ i ].trim().length() > 0 )
				rights.add( RPCRights.SP_RIGHTS_HEADER_STR + names[ i ].trim() );
		answer.put( "allowedall", Boolean.valueOf( rights.contains( RPCRights.SP_RIGHTS_HEADER_STR + "all" ) ) );
		answer.put( "rights", rights );
		return answer;
	}

	private void parseRequest( String xml ) throws IOException {
		int end = xml.indexOf( "</request>" );
		if( end > 0 )
			xml = xml.substring( 0, end );
		Matcher m = Pattern.compile( "<request requestID=\"(\\d+)\" name=\"([^\"]*)\">" ).matcher( xml );
		if( !m.find() )
			throw new IOException( "no request" );
		requestID = Integer.parseInt( m.group( 1 ) );
		name = m.group( 2 );
		m = Pattern.compile( "<user name=\"([^\"]*)\" key=\"([^\"]*)\" password=\"([^\"]*)\" groupname=\"([^\"]*)\"/>" ).matcher( xml );
		if( !m.find() )
			throw new IOException( "no user" );
		user = decode( m.group( 1 ) );
		key = decode( m.group( 2 ) );
		password = decode( m.group( 3 ) );
		group = decode( m.group( 4 ) );
		m = Pattern.compile( "<property name=\"([^\"]*)\" value=\"([^\"]*)\"/>" ).matcher( xml );
		while( m.find() )
			props.setProperty( m.group( 1 ), decode( m.group( 2 ) ) );
		int a = xml.indexOf( "<backup-analysis" );
		if( a >= 0 )
			analysis = xml.substring( a );
	}

	private static String decode( String s ) {
		return s.replace( "&quot;", "\"" ).replace( "&apos;", "'" ).replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" );
	}

	private int authenticate( boolean fileServer ) {
		if( !account.exists() )
			return 4;
		if( !account.get( "password" ).equals( password ) )
			return 5;
		if( account.get( "disabled" ).equals( "true" ) )
			return 14;
		if( fileServer && !account.get( "key" ).equals( key ) )
			return 13;
		return 0;
	}

	private String accountXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<NameServerResponse xmlns=\"http://www.jalvelio.com/BackupProfessional/StoragePlatform\"><AccountDetails>"
			+ "<FileServerIP>" + socket.getLocalAddress().getHostAddress() + "</FileServerIP>"
			+ "<FileServerPort>" + socket.getLocalPort() + "</FileServerPort>"
			+ "<Username>" + XmlUtil.encode( user ) + "</Username>"
			+ "<UserStatus>" + account.get( "status" ) + "</UserStatus>"
			+ "<Limit>" + account.get( "Limit" ) + "</Limit>"
			+ "<HardLimit>" + account.get( "HardLimit" ) + "</HardLimit>"
			+ "<LatestVersion>53</LatestVersion>"
			+ "<DisplayAdvert>" + ( server.getConfig().getProperty( "adverturl", "" ).length() > 0 ) + "</DisplayAdvert>"
			+ "</AccountDetails></NameServerResponse>";
	}

	/** Name server login: the account details, then the client's sub-commands until 4 (done). */
	private void login() throws IOException {
		int code = authenticate( false );
		reply( code );
		if( code != 0 )
			return;
		if( analysis != null ) {
			// a failed-backup notice, or the warnings of a backup, is kept with the account
			FileWriter w = new FileWriter( new File( account.dir, "notices.log" ), true );
			try {
				w.write( new Date() + " " + props.getProperty( "request", "" ) + "\n" + analysis );
			}
			finally {
				w.close();
			}
		}
		writeText( accountXml() );
		out.flush();
		while( true ) {
			int c = in.read();
			if( c == 6 )
				in.readLong(); // the selection is over the soft limit; the client itself weighs the hard limit
			else if( c == 7 )
				writeText( server.getConfig().getProperty( "message", "" ) );
			else if( c == 8 )
				writeStr( server.getConfig().getProperty( "adverturl", "" ) );
			else if( c == 4 ) {
				reply( 0 );
				return;
			}
			else
				return; // 11 after a group change, or the end of the connection
			out.flush();
		}
	}

	/** GroupCommand: a new account in the group, if the group's create key is given. */
	private void create() throws IOException {
		Properties config = server.getConfig();
		String createKey = config.getProperty( "group." + group );
		int code;
		synchronized( server ) {
			code = createKey == null ? 9 : !createKey.equals( props.getProperty( "groupkey" ) ) ? 10 : account.exists() ? 1 : 0;
			if( code == 0 ) {
				account.props.setProperty( "password", password );
				account.props.setProperty( "key", key );
				account.props.setProperty( "Limit", config.getProperty( "limit", "10240" ) );
				account.props.setProperty( "HardLimit", config.getProperty( "hardlimit", "0" ) );
				for( Iterator i = props.keySet().iterator(); i.hasNext(); ) {
					String k = ( String ) i.next();
					if( k.startsWith( "CUSTOM." ) )
						account.props.setProperty( k, props.getProperty( k ) ); // the extra sign-up details
				}
				account.set( "status", "1" );
			}
		}
		reply( code );
		if( code == 0 ) {
			writeText( accountXml() );
			out.flush();
		}
	}

	/** UserCommand: 1 new password, 2 new key (old one checked), 30 end of a change, 0 done. */
	private void userCommand() throws IOException {
		int code = authenticate( false );
		reply( code );
		if( code != 0 )
			return;
		while( true ) {
			int c = in.read();
			if( c == 1 ) {
				account.set( "password", readStr( "UTF-8" ) );
				reply( 0 );
			}
			else if( c == 2 ) {
				readStr( null );
				String oldKey = readStr( "UTF-8" );
				String newKey = readStr( null );
				if( oldKey.equals( account.get( "key" ) ) ) {
					account.set( "key", newKey );
					reply( 0 );
				}
				else
					reply( 13 );
			}
			else if( c == 0 ) {
				reply( 0 );
				return;
			}
			else if( c != 30 )
				return;
		}
	}

	private void disable() throws IOException {
		int code = authenticate( false );
		if( code == 0 )
			account.set( "disabled", "true" );
		reply( code );
	}

	private void fileServer() throws IOException {
		int code = authenticate( true );
		reply( code );
		if( code != 0 )
			return;
		if( requestID == LbpRequest.SEARCH_REQUEST )
			search();
		else if( requestID == LbpRequest.PUSH_RESTORE_REQUEST )
			pushRestore();
		else if( requestID == LbpRequest.SPEED_TEST_REQUEST ) {
			// speed test: frames of an int length and that many bytes, until length 0
			byte[] buf = new byte[ 65536 ];
			for( int n = in.readInt(); n > 0; n = in.readInt() )
				in.readFully( buf, 0, Math.min( n, buf.length ) );
			reply( 0 );
		}
		else {
			int cmd = in.read();
			if( requestID == LbpRequest.BACKUP_REQUEST && cmd == 1 )
				backup();
			else if( requestID == LbpRequest.BACKUP_REQUEST && cmd == 2 )
				receiveAhead();
			else if( requestID == LbpRequest.RESTORE_REQUEST && cmd == 2 )
				dates();
			else if( requestID == LbpRequest.RESTORE_REQUEST && cmd == 3 )
				archiveDirectory();
			else if( requestID == LbpRequest.RESTORE_REQUEST && cmd == 4 )
				archiveFiles();
			// a verify (group 2) sends 2 and closes
		}
	}

	/** Files sent during backup creation: name hash, CRC, length, data; an empty name ends them. */
	private void receiveAhead() throws IOException {
		while( true ) {
			String hex = readStr( null );
			if( hex.length() == 0 )
				return;
			int crc = in.readInt();
			File part = new File( account.incoming(), hex + ".part" );
			receive( part, in.readLong() );
			File f = new File( account.incoming(), hex + "." + crc );
			f.delete();
			part.renameTo( f );
		}
	}

	private void backup() throws IOException {
		synchronized( account.dir.getAbsolutePath().intern() ) {
			out.writeLong( account.getStoredSize() );
			out.writeLong( 0 );
			out.flush();
			if( in.read() == 2 )
				return; // over the account's limit: the client gives up
			in.read();
			File upload = new File( account.incoming(), "backup.idx.z" );
			upload.delete();
			if( in.read() == 1 ) {
				// the new index as a patch against the last one, with the length and MD5 it must have
				long len = in.readLong();
				long size = in.readLong();
				byte[] md5 = new byte[ 16 ];
				in.readFully( md5 );
				File patch = new File( account.incoming(), "patched.idx" );
				receive( patch, len );
				reply( patchIndex( patch, size, md5, upload ) ? 0 : 1 );
			}
			if( !upload.isFile() ) {
				receive( upload, in.readLong() );
				reply( 0 );
			}
			IndexFile index = new IndexFile();
			index.load( new ZFileInputStream( new BufferedInputStream( new FileInputStream( upload ) ) ), true, false );

			// the new and changed files, less those already sent ahead with the same CRC and length
			Map data = new HashMap();
			List tx = new ArrayList();
			for( Iterator i = index.iterator(); i.hasNext(); ) {
				IndexRowEntry e = ( IndexRowEntry ) i.next();
				String hex = new String( e.getHexNameHash() );
				File ahead = new File( account.incoming(), hex + "." + e.getCRC() );
				if( ( e.getType() == IndexRowEntry.TYPE_FULL || e.getType() == IndexRowEntry.TYPE_PATCH ) && e.getCompressedSize() > 0 ) {
					if( ahead.length() == e.getCompressedSize() )
						data.put( hex, ahead );
					else {
						tx.add( new HashFileEntry( e.getNameHash(), 0, e.getDate(), e.getCompressedSize() ) );
						data.put( hex, new File( account.incoming(), hex ) );
					}
				}
			}
			Collections.sort( tx );
			sendHashList( tx );
			for( Iterator i = tx.iterator(); i.hasNext(); ) {
				HashFileEntry e = ( HashFileEntry ) i.next();
				receive( ( File ) data.get( new String( e.getHexHash() ) ), e.getSize() );
			}
			in.read();

			long[] dates = account.getDates();
			long date = System.currentTimeMillis() / 1000;
			if( dates.length > 0 && date <= dates[ dates.length - 1 ] )
				date = dates[ dates.length - 1 ] + 1;
			lastBusy = System.currentTimeMillis();
			List errors = storeBackup( index, date, data, dates.length > 0 ? account.getVersions( dates[ dates.length - 1 ] ) : new Properties() );
			File[] left = account.incoming().listFiles();
			for( int i = 0; i < left.length; i++ )
				if( !left[ i ].getName().endsWith( ".part" ) )
					left[ i ].delete();
			out.write( errors.isEmpty() ? 0 : 6 );
			out.writeLong( account.getStoredSize() );
			out.writeLong( 0 );
			if( errors.isEmpty() )
				out.flush();
			else
				sendHashList( errors ); // the client sends these in full next time
			in.read();
			reply( 0 );
		}
	}

	/** Rebuilds the new index from the last stored one and the patch; false if it does not check out. */
	private boolean patchIndex( File patch, long size, byte[] md5, File upload ) throws IOException {
		long[] dates = account.getDates();
		if( dates.length > 0 ) {
			InputStream p = new ZFileInputStream( new BufferedInputStream( new FileInputStream( patch ) ) );
			InputStream old = new ZFileInputStream( new BufferedInputStream( new FileInputStream( account.getIndex( dates[ dates.length - 1 ] ) ) ) );
			ZFileOutputStream index = new ZFileOutputStream( new BufferedOutputStream( new FileOutputStream( upload ) ) );
			try {
				MessageDigest digest = MessageDigest.getInstance( "MD5" );
				new PatchApply( NO_PROGRESS ).applyPatch( p, old, new DigestOutputStream( index, digest ) );
				index.close();
				if( index.getTotalIn() == size && Arrays.equals( digest.digest(), md5 ) )
					return true;
			}
			catch( IOException e ) {
			}
			catch( GeneralSecurityException e ) {
			}
			finally {
				index.close();
				old.close();
				p.close();
			}
		}
		upload.delete();
		return false;
	}

	/**
	 * Stores the new backup: new files as sent, changed files rebuilt from the previous version
	 * and the patch, unchanged files as the previous version. Returns the files that could not be
	 * stored.
	 */
	private List storeBackup( IndexFile index, long date, Map data, Properties previous ) throws IOException {
		Properties versions = new Properties();
		List errors = new ArrayList();
		File store = account.store();
		store.mkdirs();
		PatchApply patcher = null;
		for( Iterator i = index.iterator(); i.hasNext(); ) {
			busy();
			IndexRowEntry e = ( IndexRowEntry ) i.next();
			String hex = new String( e.getHexNameHash() );
			String base = previous.getProperty( hex );
			File f = new File( store, hex + "." + date );
			try {
				if( e.getType() == IndexRowEntry.TYPE_FULL ) {
					if( e.getCompressedSize() == 0 )
						new ZFileOutputStream( f ).close();
					else if( !( ( File ) data.get( hex ) ).renameTo( f ) )
						throw new IOException( "cannot store " + f );
					versions.setProperty( hex, f.getName() );
				}
				else if( e.getType() == IndexRowEntry.TYPE_PATCH ) {
					if( base == null )
						throw new IOException( "no earlier version" );
					if( patcher == null )
						patcher = new PatchApply( NO_PROGRESS );
					InputStream patch = new ZFileInputStream( new BufferedInputStream( new FileInputStream( ( File ) data.get( hex ) ) ) );
					InputStream old = new ZFileInputStream( new BufferedInputStream( new FileInputStream( new File( store, base ) ) ) );
					ZFileOutputStream result = new ZFileOutputStream( new BufferedOutputStream( new FileOutputStream( f ) ) );
					try {
						patcher.applyPatch( patch, old, result );
					}
					finally {
						result.close();
						old.close();
						patch.close();
					}
					if( result.getTotalIn() != e.getResultSize() )
						throw new IOException( "patched file has the wrong size" );
					versions.setProperty( hex, f.getName() );
				}
				else if( e.getType() == IndexRowEntry.TYPE_REST ) {
					if( base == null )
						throw new IOException( "no earlier version" );
					versions.setProperty( hex, base );
				}
			}
			catch( IOException ex ) {
				f.delete();
				errors.add( new HashFileEntry( e.getNameHash(), 0, e.getDate(), 0 ) );
			}
		}
		Account.store( versions, new File( account.archives(), date + ".properties" ) );
		// the index comes last: a backup counts as stored once its index is in place
		if( !new File( account.incoming(), "backup.idx.z" ).renameTo( account.getIndex( date ) ) )
			throw new IOException( "cannot store the index" );
		return errors;
	}

	private void dates() throws IOException {
		long[] dates = account.getDates();
		if( dates.length == 0 ) {
			reply( 17 );
			return;
		}
		out.write( 0 );
		out.writeInt( dates.length );
		for( int i = 0; i < dates.length; i++ )
			out.writeLong( dates[ i ] );
		out.writeInt( 0 ); // no archived (offline) backups
		out.flush();
	}

	/** The index as it was uploaded by the backup of the date asked for (0 = the latest). */
	private void archiveDirectory() throws IOException {
		long date = account.findDate( in.readLong() );
		if( date < 0 ) {
			reply( 27 );
			return;
		}
		File f = account.getIndex( date );
		out.write( 0 );
		out.writeLong( f.length() );
		send( f, 0 );
		out.flush();
	}

	/** Restore: each file asked for, as stored by the backup of its date (0 = the latest). */
	private void archiveFiles() throws IOException {
		HashFile list = new HashFile();
		ZFileInputStream z = new ZFileInputStream( in );
		list.load( z, false );
		byte[] buf = new byte[ 4096 ];
		while( z.read( buf ) != -1 )
			; // to the end of the zlib stream
		Map versions = new HashMap();
		List files = new ArrayList();
		long total = 0;
		for( Iterator i = list.iterator(); i.hasNext(); ) {
			HashFileEntry e = ( HashFileEntry ) i.next();
			Long date = new Long( account.findDate( e.getDate() / 1000 ) );
			if( date.longValue() >= 0 && !versions.containsKey( date ) )
				versions.put( date, account.getVersions( date.longValue() ) );
			String stored = date.longValue() < 0 ? null : ( ( Properties ) versions.get( date ) ).getProperty( new String( e.getHexHash() ) );
			if( stored == null ) {
				reply( 27 );
				return;
			}
			File f = new File( account.store(), stored );
			files.add( f );
			total += f.length() - e.getPos();
		}
		out.write( 0 );
		out.writeLong( total );
		Iterator i = list.iterator();
		for( Iterator j = files.iterator(); j.hasNext(); ) {
			File f = ( File ) j.next();
			out.write( 'f' );
			out.writeLong( f.length() );
			send( f, ( ( HashFileEntry ) i.next() ).getPos() );
		}
		out.write( 0 );
		out.flush();
	}

	/** Search: "search=glob[;limit=n][;startdate=yyyyMMdd;enddate=yyyyMMdd]" over the stored backups. */
	private void search() throws IOException {
		Properties query = new Properties();
		String[] parts = readText( null ).split( ";" );
		for( int i = 0; i < parts.length; i++ )
			if( parts[ i ].indexOf( '=' ) > 0 )
				query.setProperty( parts[ i ].substring( 0, parts[ i ].indexOf( '=' ) ), parts[ i ].substring( parts[ i ].indexOf( '=' ) + 1 ) );
		Pattern pattern = glob( query.getProperty( "search", "*" ) );
		int limit = query.getProperty( "limit" ) == null ? Integer.MAX_VALUE : Integer.parseInt( query.getProperty( "limit" ).replaceAll( "\\D", "" ) );
		long from = 0, to = Long.MAX_VALUE;
		if( query.getProperty( "startdate" ) != null ) {
			SimpleDateFormat day = new SimpleDateFormat( "yyyyMMdd" );
			try {
				from = day.parse( query.getProperty( "startdate" ) ).getTime() / 1000;
				to = day.parse( query.getProperty( "enddate" ) ).getTime() / 1000 + 24 * 3600;
			}
			catch( java.text.ParseException e ) {
				throw new IOException( e.getMessage() );
			}
		}
		long[] dates = account.getDates();
		List inRange = new ArrayList();
		for( int i = dates.length - 1; i >= 0; i-- )
			if( dates[ i ] >= from && dates[ i ] < to )
				inRange.add( new Long( dates[ i ] ) );
		if( inRange.isEmpty() ) {
			reply( dates.length == 0 ? 17 : 27 );
			return;
		}
		out.write( 0 );
		ZFileOutputStream z = new ZFileOutputStream( out );
		DataOutputStream d = new DataOutputStream( z );
		d.writeInt( 872146 );
		d.write( 1 );
		int found = 0;
		for( Iterator i = inRange.iterator(); i.hasNext() && found < limit; ) {
			long date = ( ( Long ) i.next() ).longValue();
			IndexFile matches = new IndexFile();
			// the versions this backup stored; unchanged files are found at the date they were stored
			for( Iterator j = loadIndex( date ).iterator(); j.hasNext() && found < limit; ) {
				IndexRowEntry e = ( IndexRowEntry ) j.next();
				if( ( e.getType() == IndexRowEntry.TYPE_FULL || e.getType() == IndexRowEntry.TYPE_PATCH ) && pattern.matcher( e.getName() ).matches() ) {
					matches.addEntry( e );
					found++;
				}
			}
			if( matches.getNumEntries() > 0 ) {
				d.writeLong( date );
				matches.save( d, false );
			}
		}
		d.writeLong( -1 );
		z.finish();
		out.flush();
	}

	/** Push restore: the files of a backup under the given folders, included and not excluded. */
	private void pushRestore() throws IOException {
		long date = account.findDate( in.readLong() );
		String[] dirs = StringUtils.parseCsv( props.getProperty( "dirs" ) );
		Pattern[] inc = globs( StringUtils.parseCsv( props.getProperty( "incFiles" ) ) );
		Pattern[] exc = globs( StringUtils.parseCsv( props.getProperty( "excFiles" ) ) );
		List chosen = new ArrayList();
		List files = new ArrayList();
		long total = 0;
		int folders = 0;
		if( date >= 0 ) {
			Properties versions = account.getVersions( date );
			for( Iterator i = loadIndex( date ).iterator(); i.hasNext(); ) {
				IndexRowEntry e = ( IndexRowEntry ) i.next();
				boolean under = dirs.length == 0;
				for( int j = 0; j < dirs.length; j++ )
					under |= e.getName().startsWith( dirs[ j ] );
				if( under && e.getType() == IndexRowEntry.TYPE_DIR )
					folders++;
				String stored = versions.getProperty( new String( e.getHexNameHash() ) );
				if( !under || stored == null || inc.length > 0 && !matches( e.getName(), inc ) || matches( e.getName(), exc ) )
					continue;
				// sent as a whole file: the length of the stored ZFile and the size of the content
				IndexRowEntry sent = ( IndexRowEntry ) e.clone();
				sent.uncompSize = e.getFileSize();
				sent.type = IndexRowEntry.TYPE_FULL;
				sent.compSize = new File( account.store(), stored ).length();
				chosen.add( sent );
				files.add( new File( account.store(), stored ) );
				total += sent.compSize;
			}
		}
		out.write( date < 0 ? 27 : 0 );
		out.writeLong( total );
		out.writeInt( folders );
		Iterator f = files.iterator();
		for( Iterator i = chosen.iterator(); i.hasNext(); ) {
			IndexRowEntry e = ( IndexRowEntry ) i.next();
			IndexFile.writeEntryToStream( e, out, out );
			File stored = ( File ) f.next();
			if( e.getUncompressedSize() > 0 ) {
				out.write( 'f' );
				send( stored, 0 );
			}
		}
		IndexFile.writeTerminator( out );
		out.flush();
		readText( null ); // the client's summary
	}

	private static boolean matches( String path, Pattern[] globs ) {
		String base = path.substring( Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) ) + 1 );
		for( int i = 0; i < globs.length; i++ )
			if( globs[ i ].matcher( path ).matches() || globs[ i ].matcher( base ).matches() )
				return true;
		return false;
	}

	private static Pattern[] globs( String[] globs ) {
		Pattern[] patterns = new Pattern[ globs.length ];
		for( int i = 0; i < globs.length; i++ )
			patterns[ i ] = glob( globs[ i ] );
		return patterns;
	}

	private static Pattern glob( String glob ) {
		StringBuffer re = new StringBuffer();
		for( int i = 0; i < glob.length(); i++ ) {
			char c = glob.charAt( i );
			re.append( c == '*' ? ".*" : c == '?' ? "." : Pattern.quote( String.valueOf( c ) ) );
		}
		return Pattern.compile( re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
	}

	private IndexFile loadIndex( long date ) throws IOException {
		IndexFile index = new IndexFile();
		index.load( new ZFileInputStream( new BufferedInputStream( new FileInputStream( account.getIndex( date ) ) ) ), true, false );
		return index;
	}

	/**
	 * Sends a hash list (version 2, with sizes) as a ZFile. The client reads it only up to its end
	 * record, so the last bytes go in a TLS record of their own together with data the inflater
	 * still needs: then none of the zlib trailer is left unread in the socket.
	 */
	private void sendHashList( List entries ) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZFileOutputStream z = new ZFileOutputStream( buf );
		DataOutputStream d = new DataOutputStream( z );
		d.writeInt( 800111100 );
		d.write( 2 );
		for( Iterator i = entries.iterator(); i.hasNext(); ) {
			HashFileEntry e = ( HashFileEntry ) i.next();
			d.write( e.getHash(), 0, 16 );
			d.writeLong( e.getPos() );
			d.writeLong( e.getDate() / 1000 );
			d.writeLong( e.getSize() );
		}
		d.write( new byte[ 16 ] );
		d.writeLong( -1 );
		d.writeLong( 0 );
		d.writeLong( 0 );
		z.close();
		byte[] b = buf.toByteArray();
		int head = Math.max( 0, b.length - 64 );
		out.write( b, 0, head );
		out.flush();
		out.write( b, head, b.length - head );
		out.flush();
	}

	/** Keeps the client waiting while the server works: byte 127, answered by the client with 0. */
	private void busy() throws IOException {
		if( System.currentTimeMillis() - lastBusy > 20000 ) {
			out.write( BUSY );
			out.flush();
			in.read();
			lastBusy = System.currentTimeMillis();
		}
	}

	private void reply( int code ) throws IOException {
		out.write( code );
		out.flush();
	}

	private void receive( File f, long length ) throws IOException {
		OutputStream o = new BufferedOutputStream( new FileOutputStream( f ) );
		try {
			byte[] buf = new byte[ 65536 ];
			while( length > 0 ) {
				int n = in.read( buf, 0, ( int ) Math.min( buf.length, length ) );
				if( n < 0 )
					throw new EOFException();
				o.write( buf, 0, n );
				length -= n;
			}
		}
		finally {
			o.close();
		}
	}

	private void send( File f, long pos ) throws IOException {
		InputStream i = new FileInputStream( f );
		try {
			i.skip( pos );
			byte[] buf = new byte[ 65536 ];
			for( int n = i.read( buf ); n > 0; n = i.read( buf ) )
				out.write( buf, 0, n );
		}
		finally {
			i.close();
		}
	}

	/** An int length and the text. */
	private String readText( String charset ) throws IOException {
		byte[] b = new byte[ in.readInt() ];
		in.readFully( b );
		return charset == null ? new String( b ) : new String( b, charset );
	}

	/** The client reads the text in one read: it goes out in one flush, well under one TLS record. */
	private void writeText( String s ) throws IOException {
		byte[] b = s.getBytes();
		out.writeInt( b.length );
		out.write( b );
	}

	/** A length byte and the text. */
	private String readStr( String charset ) throws IOException {
		int len = in.read();
		if( len < 0 )
			throw new EOFException();
		byte[] b = new byte[ len ];
		in.readFully( b );
		return charset == null ? new String( b ) : new String( b, charset );
	}

	private void writeStr( String s ) throws IOException {
		byte[] b = s.getBytes();
		out.write( b.length );
		out.write( b );
	}
}

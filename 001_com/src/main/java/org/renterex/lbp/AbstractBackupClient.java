/*
 * Client side of a binary socket protocol for backups, restores, briefcase transfers, searches,
 * speed tests, account changes and update downloads. Most public operations first log in to the
 * nameserver through getServerInformation, which can fall back once to a slave nameserver on I/O
 * failure and can follow one server-directed group change. They then connect to the fileserver
 * address from the login reply, send a request XML built by buildRequest, and run the operation's
 * own exchange over bout, dout, din and in, which subclasses set up in open and openPort. Failures
 * are recorded in the shared `error` field using the negative codes below, and a code set earlier
 * is usually kept. Progress goes through TransferStatistics and the ProgressIndicator fields, wd
 * is reset while data moves, and actionPerformed interrupts transferThread when it fires; init
 * must run before any transfer.
 */
package org.renterex.lbp;

import com.jalvelio.net.HttpProxyException;
import com.jalvelio.net.HttpTunnelSocket;
import com.jalvelio.net.ProxyAuthenticationException;
import com.jalvelio.net.Server;
import com.jalvelio.net.SocksAuthenticator;
import com.jalvelio.net.SocksException;
import com.jalvelio.net.SocksSocket;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.ThrottledCopier;
import com.jalvelio.util.XmlUtil;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupAnalysis;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupStats;
import com.renterex.fileutils.DateIndexMap;
import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.HashEntryStreamProvider;
import com.renterex.fileutils.HashFile;
import com.renterex.fileutils.HashFileEntry;
import com.renterex.fileutils.RestoreCommand;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.ZFileInputStream;
import com.renterex.fileutils.ZFileOutputStream;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexFileInputStream;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.fileutils.index.TxIterator;
import com.renterex.fileutils.stream.BaseStreamConsumer;
import com.renterex.fileutils.stream.BriefcaseStreamConsumer;
import com.renterex.fileutils.stream.FullStreamConsumer;
import com.renterex.fileutils.stream.HashEntryStreamConsumer;
import com.renterex.fileutils.stream.PatchStreamConsumer;
import com.renterex.fileutils.stream.StreamObservable;
import com.renterex.fileutils.stream.StreamObservation;
import com.renterex.fileutils.stream.UncompressedStreamConsumer;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;
import com.renterex.shared.ProfiledSelections;
import com.dorrerex.util.TNETimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.renterex.lbp.event.LBPEvent;
import org.renterex.lbp.event.LBPEventListener;
import org.renterex.lbp.transdata.AccountSettings;
import org.renterex.lbp.transdata.ProfiledUserSettings;

/**
 * Abstract base class of the client used to transfer files to the Online Storage Platform.
 */
public abstract class AbstractBackupClient implements ActionListener {
	
	/**
	 * log4j logger for diagnostics only; user-visible progress and error lines go to the `logger`
	 * field through prlog and prlogErr.
	 */
	private static Logger log = Logger.getLogger( AbstractBackupClient.class );
	
	/**
	 * Text of the InterruptedException thrown by readAck, receiveFile, serverBusy and
	 * progressReceive; callers tell a user stop from a timeout by the `error` field, not by this
	 * text.
	 */
	public static String INTERRUPTED_STR = "interrupted by user";
	public static String BAD_RESPONSE_STR = "bad response from server";
	
	/**
	 * Client-side outcome codes held in `error` and returned by getError, with zero meaning no
	 * error. The public do* entry points set one of these and log instead of throwing, so callers
	 * must read getError after each call.
	 */
	public static final int SERVER_NOT_FOUND = -1;
	public static final int SOCKET_ERROR = -2;
	public static final int BAD_RESPONSE = -3;
	public static final int TIMEOUT_ERROR = -4;	
	public static final int LOGIN_ERROR = -5;
	public static final int COMMS_ERRORS = -6;
	public static final int CONNECTION_ERROR = -7;
	public static final int CON_PROPERTIES = -8;
	public static final int INVALID_DIALUP_SETTINGS = -9;
	public static final int RAS_NOT_AVAILABLE = -10;
	public static final int DISCONNECTED = -11;
	public static final int INTERRUPTED = -12;
	public static final int USER_NAME_EXISTS = -13;
	public static final int WRONG_PASSWORD = -14;
	public static final int CRYPT_ERROR = -15;
	public static final int NO_ANSWER = -16;
	public static final int CALC_CRC_ERROR = -17;
	public static final int NEW_VERSION_RESTART = -18;
	public static final int PATCH_ERROR = -19;
	public static final int FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR = -20;
	public static final int ENCRYPTION_STARTUP = -21;
	public static final int BACKUP_FILE = -22;
	public static final int UNKNOWN_HOST = -23;
	public static final int SERVER_ERROR = -24;
	public static final int BACKUP_LIMIT = -25;
	public static final int NO_MORE_USERS = -26;
	public static final int CRL_ERROR = -27;
	public static final int SSL_ERROR = -28;
	public static final int ERROR_HANDLED = -29;
	public static final int GENERAL_ERROR = -30;
	public static final int DB_ERROR = -31;
	public static final int NO_MORE_LICENSES = -32;
 	
	public static final int OUT_OF_MEMORY = -50;
	
	/**
	 * Single-byte result codes read from the server. SERVER_BUSY drives the polling loop in
	 * serverBusy, SERVER_PATCH_ERROR is a backup result handled in sendBackup, and KEY_ERROR and
	 * ALREADY_LOGGED_IN are mapped in checkUserCommandResponse and sendFileServerRequest.
	 */
	public static final byte LOGIN_OK = 3;
	public static final byte SERVER_BUSY = 127;
	public static final byte GET_NEW_VERSION = 11;
	public static final byte KEY_ERROR = 13;
	public static final byte ALREADY_LOGGED_IN = 26;
	public static final byte SERVER_PATCH_ERROR = 6;
	
	public static final int DELETE_CACHE = 1;
	
	/**
	 * userStatus value in the login reply that marks a registered account; applyServerInfo
	 * compares against it and stores "registered" or "evaluation" in the account settings.
	 */
	public static final int REGISTERED_USER = 1;	
	
	/**
	 * Protocol version byte, written first in every request to both the nameserver and the
	 * fileserver.
	 */
	public static final int PROTO_VER_NO = 53;
	
	public boolean verRestart = false;	
	public boolean retrieveNewVersion = false;
	
	private boolean hotDecompress = false;
	private boolean compressed = false;
	
	
	/**
	 * XML declaration that starts every request text built by buildRequest.
	 */
	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
	
	/**
	 * requestID values for request XML: RQ_LOGIN in getServerInformation, RQ_UPDATE in
	 * retrieveUpdate (and as a raw byte in receiveUpdate), GROUP_COMMAND in newGroupUser and
	 * USER_COMMAND in doUserSettingsLogin.
	 */
	private static final byte RQ_LOGIN = 0;
	private static final byte RQ_NEW_GROUPUSER = 0;
	private static final byte RQ_UPDATE = 10;
	private static final byte GROUP_COMMAND = 7;
	private static final byte USER_COMMAND = 5;
		
	private static final byte BACKUP = 0;
	private static final byte RESTORE = 1;
	private static final byte BRIEFCASE = 3;
	private static final byte SEARCH = 6;
	
	//restore subcommands
	private static final byte GET_DATE_LIST = 2;
	/**
	 * Command bytes written to the fileserver after authentication to pick a restore or briefcase
	 * operation; the exchange after each lives in receiveArcDir, receiveArcFiles,
	 * getBriefcaseList, getBriefcaseFiles, putBriefcaseFiles and delBriefcaseFiles.
	 */
	private static final byte GET_ARC_DIR = 3;
	private static final byte GET_ARC_FILES = 4;
	private static final byte GET_BRIEF_LIST = 5;
	private static final byte GET_BRIEF_FILES = 6;
	private static final byte PUT_BRIEF_FILES = 7;
	private static final byte DEL_BRIEF_FILES = 8;
	
	/**
	 * Written by the client to close a backup or key-change exchange once the server's result byte
	 * has been handled.
	 */
	private static final byte END_OF_PROTOCOL = 30;
		
	/**
	 * Scales the megabyte limits bklimit and hardlimit to bytes for comparison with selection
	 * sizes; ONE_SEC limits how often sendBackup looks up the current file name.
	 */
	private static final long ONE_MB = 1024 * 1024;
	private static final int ONE_SEC = 1000;
	protected static final int WATCHDOG_WAIT = 2 * 60 * 1000;
	
	protected static final byte GET_CRL = 6;
	/**
	 * Zero byte the server sends for success; readAck and checkUserCommandResponse compare against
	 * it.
	 */
	protected static final byte ACK = 0;
	
	/**
	 * Server error codes read as one byte after a request. S_ERR_NO_ARCHIVE_DATES and
	 * S_ERR_REMOTE_DB share 17: checkUserCommandResponse maps 17 as a remote database error, while
	 * waitUntilServerReady and receiveDateList treat it as no archive dates, so its meaning
	 * depends on which exchange produced it.
	 */
	protected static final byte S_ERR_USER_EXISTS = 1;
	protected static final byte S_ERR_GROUP_LIMIT = 2;
	protected static final byte S_ERR_USER_LIMIT = 3;
	protected static final byte S_ERR_NO_USER = 4;
	protected static final byte S_ERR_WRONG_PASSWORD = 5;
	protected static final byte S_ERR_INVALID_INFO = 7;
	protected static final byte S_ERR_NO_GROUP = 9;
	protected static final byte S_ERR_GROUP_KEY = 10;
	protected static final byte S_ERR_NS_FS_SERVER_COMMS = 12;
	protected static final byte S_ERR_ACCOUNT_DISABLED = 14;
	protected static final byte S_ERR_CREATE_NOT_ALLOWED = 16;
	protected static final byte S_ERR_NO_ARCHIVE_DATES = 17;
	protected static final byte S_ERR_REMOTE_DB = 17;	
	protected static final byte S_ERR_CERT_REQUIRED = 18;
	protected static final byte S_ERR_NO_GROUP_SPACE = 19;
	protected static final byte S_ERR_SERVER_EXPIRED = 20;
	protected static final byte S_ERR_PLUGIN = 21;
	protected static final byte S_ERR_APPTYPE = 22;	
	protected static final byte S_ERR_LIMIT = 24;
	protected static final byte S_ERR_DATE_NOT_FOUND = 27;
	protected static final byte S_ERR_NO_SERVER_SPACE = 28;
	protected static final byte S_ERR_SESSION_EXPIRED = 29;
	protected static final byte S_ERR_ONLY_RESTORES = 30;
	protected static final byte S_ERR_NO_MORE_LICENSES = 31;
	protected static final byte S_ERR_INV_SYNCH_TOKEN = 32;
	protected static final byte S_ERR_NO_CREATE_ON_SLAVE_NS = 33;
	    
	
    /**
     * Set false at the start of sendBackup and true only once the server answered with success or
     * with a patch error list; read through isBackupTransferOk.
     */
    private boolean transferOk = false;
    private boolean registered = false;
    /**
     * Shared 2048-byte buffer for progressSend, progressReceive and performSpeedTest, and scratch
     * space for the 16-byte patch hash in sendIdxFile, so those calls must not overlap on one
     * instance.
     */
    private byte[] netbuf = new byte[ 2048 ];
    /**
     * When false, stats is neither created nor updated and the stream consumers are built with
     * false too; doPushRestore clears it and doSpeedTest sets it.
     */
    private boolean showProgress = true;	
	private boolean allowPasswordChange = true;
	
    /**
     * Set by getCurrentBackupToken and written to user settings by storeLastBackupToken after a
     * successful backup, so the former must run before the latter.
     */
    private Date currentBackupDate;
  	private List listenerList;
    /**
     * Account properties read in init (suser, spass, skey) and later holding userstatus,
     * displayadvert and adverturl; applyServerInfo copies them into the stored account settings
     * and saves them when they change.
     */
    private Properties con;
	/**
	 * Credentials read from con in init and placed in every request through getUserTag; groupname
	 * is replaced when the server directs a group change.
	 */
	private String suser, skey, spass, groupname, assignedName;
	private String groupkey;
	/**
	 * Name/value pairs sent as property elements in each request XML. Entries stay on this
	 * instance between requests, and operations overwrite the "request" key with their own name.
	 */
	private Properties propertyTags;
	
	/**
	 * Result of the last operation for getResponse: a DateIndexMap from a search, a long[2][] from
	 * the date list, an IndexFile or migration result from a directory request, a HashFile error
	 * list after a patch error, or "group\tuser\tlimit" after account creation.
	 */
	private Object response;
	private String currentMessage = "";	
	private int userStatus = 0;
	/**
	 * Soft backup limit in MB from the login reply; a selection above it is allowed only while it
	 * stays within hardlimit MB and hardlimit is positive.
	 */
	private int bklimit = 0;
	private int servercommand = 0;
	private float hardlimit = 0;
	private int rxLimit = -1;
	/**
	 * Values above 1000 make sendBackup and putBriefcaseFiles copy through a ThrottledCopier built
	 * with this value; -1 and small values leave sending unthrottled.
	 */
	private int txLimit = -1;
	/**
	 * backupsize and briefcasesize are the account's used sizes as reported by the server after
	 * backup and briefcase commands; totalSize and totalSizeToSend bound the backup progress bar.
	 */
	private long backupsize, briefcasesize, totalSize, totalSizeToSend, totalSizeToReceive;
	private int currentVal, currentMax, progressVal, progressMax;
	/**
	 * receiveFile honours a resume only when the CRC the server sends ahead of the file data
	 * equals resumeCRC.
	 */
	private int lastCRC = -1;
	private int resumeCRC = -1;
	private int thisCRC;
	private String advertURL;
	private String dailyMsg;
	private boolean displayAdvertOn = false;
	private boolean oldversion = false;	
	/**
	 * Set when actionPerformed fires; once true, logError and logMessage drop their messages, so
	 * only the timeout itself is reported.
	 */
	private boolean timeout = false;
	
	/**
	 * Set by receiveFile when a file stops short, fails or is interrupted, leaving a partial file
	 * on disk.
	 */
	private boolean resumable = false;
	/**
	 * newbackupsize and totalSelectionSize come from the request's BackupStats; sendBackup
	 * subtracts indexFileSize from newbackupsize to get the size of the data sent after the index.
	 */
	private long newbackupsize, indexFileSize, totalSelectionSize;
	/**
	 * Index database used by sendBackup, calculateSendSize and readHashFile; doBackup obtains it
	 * when RenteRexGlobals.useSQLDB is set and closes it in its finally block.
	 */
	private IndexModel indexModel;
		
	private ResourceBundle logmessages;
	/**
	 * Localised fragments of the progress text, assigned by the TransferStatistics constructor for
	 * the current direction.
	 */
	private String strOf;
	private String strAt;
	private String strS;
	private String strLeft;
	
	/**
	 * Sub-command bytes sent within a nameserver exchange: the backup size, daily message, advert
	 * URL and group change acknowledgement during login, and key or password change during a user
	 * command.
	 */
	private final byte RECV_BACKUP_SIZE = 6;
	private final byte SEND_DAILY_MSG = 7;
	private final byte SEND_ADD_URL = 8;
	private final byte SEND_UPDATE =  10;
	private final byte GROUPCHANGE_ACK = 11;	
	private final byte CHANGE_KEY = 2;
    private final byte CHANGE_PASSWORD = 1;
    
	/**
	 * Set when switchToSlaveNs opens the slave nameserver and reported by usingSlave; nothing here
	 * clears it.
	 */
	private boolean usingSlaveNs = false;    
	
	protected TNETimer wd;
	/** The thread that opens the connection and transfers; the watchdog interrupts it. */
	protected Thread transferThread;
	/**
	 * Connection socket opened by the subclass in openPort; close, loginAndAuthenticate,
	 * restoreDateList, retrieveUpdate and verify close it.
	 */
	protected Socket s;
	/**
	 * volatile because a stop is requested from another thread; readAck, serverBusy, receiveFile
	 * and close check it between protocol steps.
	 */
	protected volatile boolean stopFlag;
	/**
	 * Streams over s provided by the subclass: bout and dout write, in and din read. Methods mix
	 * dout.writeInt with bout.write in one exchange, so both must reach the same connection in the
	 * order written.
	 */
	protected OutputStream bout;
	protected DataOutputStream dout;
	protected DataInputStream din;
	protected InputStream in;
	protected ClientCallback callback;
	protected com.renterex.fileutils.Logger logger;
	
	protected ProgressIndicator progress;
	protected ProgressIndicator currentProgress;
	protected TransferStatistics stats;
	protected PasswordRequestor passwordRequestor;
	protected UserSettings settings;
	
	protected int PORT;
	protected int SOCKET_TIMEOUT;
	/**
	 * volatile because actionPerformed writes TIMEOUT_ERROR from the timer's thread while the
	 * transfer thread reads and writes it.
	 */
	protected volatile int error;
	/**
	 * Last status byte read after a login request to the nameserver or the fileserver.
	 */
	protected int returnCode;
	protected boolean initOk;
	protected boolean quickRNG = false;
	protected boolean useCRL = true;
	/**
	 * Fileserver address from the login reply, replaced by the snapshot server address in
	 * connectToFileserver when those settings apply.
	 */
	protected String serverIP;
	/**
	 * Current request; methods cast it to the type their operation needs, for example
	 * BackupRequest in doBackup and SearchRequest in doFileSearch, so it must match the operation
	 * called.
	 */
	protected LbpRequest request;
	protected String SSLServerName = "";
	/**
	 * buildRequest appends this text from the first "<app" onward, so it must contain that tag;
	 * with none, indexOf gives -1 and substring throws.
	 */
	protected String appDescriptor = "";
	
	protected BackupStats backupStats;
	protected BackupAnalysis backupAnalysis;
	
	/**
	 * Proxy state filled by setupProxy; getTunnelSocket tries the HTTP proxy when useProxy is set,
	 * otherwise SOCKS when useSocks is set.
	 */
	protected int socksPort;
	protected String socksHost;
	protected boolean useProxy = false;	
	protected boolean useSocks = false;
	protected boolean useSocksAuth = false;
	protected int serverPort;
	
	
	/**
	 * Nameserver address from the SSL_SERVER default; init refuses to finish without it.
	 */
	protected Server nameServer;
	protected Server httpProxy;
	
	/**
	 * Localised messages loaded in the constructor and reused by many handlers.
	 */
	protected String TRANSFER_ERROR_STR;
	protected String COMMS_ERROR_STR;
	protected String FILE_NOT_FOUND_STR;
	/**
	 * Non-null only while sendBackup or putBriefcaseFiles run with a rate limit; progressSend
	 * takes the throttled path whenever it is set.
	 */
	private ThrottledCopier throttledCopier = null;
	
	/**
	 * This method creates an instance of <code>AbstractBackupClient</code>.
	 */
	public AbstractBackupClient() {
		// Messages and the listener list are ready after construction, but credentials, servers
		// and proxies come only from init, which must run before a transfer.
		initOk = false;
    	logmessages = BackupUtils.getLogMessages();  
    	TRANSFER_ERROR_STR = logmessages.getString( "A_B_C_Transfer_Error" );
    	COMMS_ERROR_STR = logmessages.getString( "A_B_C_Communications_Error_Please_Try_Again" );
    	FILE_NOT_FOUND_STR = logmessages.getString( "A_B_C_receiveFile_failed" );
    	listenerList = Collections.synchronizedList( new ArrayList() );
    	propertyTags = new Properties();
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent ev ) {
		// Timer callback: marks the timeout so later log calls are silenced, records
		// TIMEOUT_ERROR, notifies listeners and interrupts transferThread. The do* handlers keep
		// TIMEOUT_ERROR instead of replacing it with INTERRUPTED, and transferThread must be set
		// before the timer fires.
		if( logger.isDebugEnabled() )
			logger.logDebug( "backup client: watchdog timeout" );
		timeout = true;
		error = TIMEOUT_ERROR;
		fireStatusEvent( new LBPEvent( this, LBPEvent.WATCHDOG_TIMEOUT ) );
		transferThread.interrupt();
	}
	
	/**
	 * This method adds a <code>LBPEventListener</code> listener to the current transfer.
	 * @param listener
	 */
	public void addLBPEventListener( LBPEventListener listener ) {
		listenerList.add( listener );
	}
	
	/**
	 * This method changes the current users account key.
	 */
	public void changeKey() {
		if( logger.isDebugEnabled() )
			System.out.println( "changeKey: start" );
		
		// request must be a KeyChangeRequest. The login uses the password from passwordRequestor,
		// which by default returns the stored spass, and the new key is stored in con only after
		// sendNewKey succeeds.
		String newKey = ( ( KeyChangeRequest ) request ).getNewKey();
		
		try {
			
			doUserSettingsLogin( passwordRequestor.getPassword()  );
			
			sendNewKey( newKey );			
			logger.prlog( logmessages.getString( "A_B_C_Key_Changed_Successfully" ) );
			// Only the in-memory properties change here; nothing in this method saves them.
			con.put( "skey", newKey );
			
			try {
				// Zero byte and ack end the user-command exchange; a failure at this point is only
				// traced, since the key change has already succeeded.
				bout.write( 0 );
				bout.flush();
				readAck();
			}
			catch( Exception ex ) {
				if( logger.isDebugEnabled() ) {
					ex.printStackTrace();
				}
			}
		}
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			// Keeps a specific code already set, such as CRYPT_ERROR from
			// checkUserCommandResponse, and falls back to SOCKET_ERROR only when none was set.
			if( error == 0 )
				error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_Communications_Error" ) + ioe.getMessage() );
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
		}
		catch( TransferException te ) {		
			if( logger.isDebugEnabled() )
				te.printStackTrace();
			if( error == 0 )
				error = SOCKET_ERROR;
			if( error == WRONG_PASSWORD ) {
				logger.prlogErr( logmessages.getString( "A_B_C_Wrong_Password_Used" ) );
			}
			logError( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) + te.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
		}
		catch( InterruptedException ie ) {
			error = INTERRUPTED;
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Cancelled" ) );
		}
	}
	
	/**
	 * This method changes the account password.
	 */
	public void changePassword() {
		if( logger.isDebugEnabled() )
			System.out.println( "changePassword: start" );
		
		// A non-strict login is tried first with the new password itself. If the server accepts
		// it, the exchange is closed and only the local copy of the password is updated, without
		// sending a change.
		PasswordChangeRequest request = ( PasswordChangeRequest ) this.request;
		String password = request.getPassword();
		if( logger.isDebugEnabled() )
			System.out.println( "changePassword: new password received" ) ;
		PasswordRequestor passwordRequestor = request.getPasswordRequestor();
		
		try {
			
			try {
				doUserSettingsLogin( password, false );
				
				bout.write( 0 );
				bout.flush();
				readAck();
				
				con.put( "spass", password );
				logger.prlog( logmessages.getString( "A_B_C_Password_Changed_Successfully" ) );
				return;
			}
			catch( TransferException te ) {
				if( logger.isDebugEnabled() )
					te.printStackTrace();
				// WRONG_PASSWORD from the non-strict attempt leads to asking for the current
				// password, reopening the connection with open, logging in strictly with it and
				// sending the new password.
				if( error == WRONG_PASSWORD ) {
					if( allowPasswordChange ) {
						
						String password1 = passwordRequestor.getPassword();
						// A null from the requestor means the user cancelled, so the method
						// returns with no error code set.
						if( password1 == null ) {
							logger.prlogErr( logmessages.getString( "A_B_C_Password_Change_Cancelled" ) );
							return;
						}
						else {
							open();
							doUserSettingsLogin( password1 );
							// Clears the WRONG_PASSWORD left by the first attempt so that a
							// successful change reports no error.
							error = 0;
							sendNewPassword( password );
							logger.prlog( logmessages.getString( "A_B_C_Password_Changed_Successfully" ) );
							con.put( "spass", password );
							
							try {
								bout.write( 0 );
								bout.flush();
								readAck();
							}
							catch( Exception ex ) {
								if( logger.isDebugEnabled() )
									ex.printStackTrace();
							}
							
							return;
						}
					}
					else {
						logger.prlogErr( logmessages.getString( "A_B_C_Password_changing_disabled" ) );
						// Rethrown to the outer handler below, which logs the failed change with
						// WRONG_PASSWORD still set.
						throw te;
					}
				}
				else {
					// Other failures were already logged by checkUserCommandResponse or
					// doUserSettingsLogin; this path only makes sure a code is set.
					if( error == 0 )
						error = SOCKET_ERROR;
					return;
				}
			}
		}
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			if( error == 0 )
				error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_Communications_Error" ) + ioe.getMessage() );
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
		}
		catch( TransferException te ) {		
			if( logger.isDebugEnabled() )
				te.printStackTrace();
			if( error == 0 )
				error = SOCKET_ERROR;
			if( error == WRONG_PASSWORD ) {
				logger.prlogErr( logmessages.getString( "A_B_C_Wrong_Password_Used" ) );
			}
			logError( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) + ":" + te.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Failed" ) );
		}
		catch( InterruptedException ie ) {
			error = INTERRUPTED;
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Settings_Change_Cancelled" ) );
		}
	}
	
	/**
	 * This method verifies if a user account has been correctly initialised.
	 * @throws TransferException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void checkLogin() throws TransferException, IOException , InterruptedException {
		verify();
	}
	
	/**
	 * This method closes the current transfer network connection.
	 */
	public void close() {
		// Closes the socket, turns a pending stop or interrupt into INTERRUPTED and detaches wd;
		// the thread's interrupt flag is left as it is.
		if( s != null ) {
			try {
				s.close();
			}
			catch( Exception e ) {
				if( logger.isDebugEnabled() )
					e.printStackTrace();
			}
		}
		
		if( stopFlag || Thread.currentThread().isInterrupted() ) {
			error = INTERRUPTED;
		}
		
		stopWatchDog();
	}
	
	/**
	 * This method creates a new account on the Online Storage Platform.
	 */
	public void createNewUser() {
		
		try {
			// Creates the account through newGroupUser, which leaves "group\tuser\tlimit" in
			// response.
			newGroupUser();
			logger.prlog( logmessages.getString("User") + " " + suser + " " + logmessages.getString("created" ) );
			logMessage( logmessages.getString("User") + " " + suser + " " + logmessages.getString("created" ) );
		}
		catch( IOException ioe ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			if( logger.isDebugEnabled() )
			{
				ioe.printStackTrace();
			}
			logger.logError( logmessages.getString( "A_B_C_Communications_Error" ), ioe );
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_Account_Creation_Failed" ) );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Creation_Failed" ) );
		}
		catch( TransferException se ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			logError( logmessages.getString( "A_B_C_Account_Creation_Failed" ) + ":" + se.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_Account_Creation_Failed" ) );
		}
		catch( InterruptedException ie ) {
			if( error == 0 )
			{
				error = INTERRUPTED;
			}
			logError( logmessages.getString( "A_B_C_New_Account_Verification_Failed" ) + " " + ie.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_New_Account_Verification_Failed" ) + " " + ie.getMessage() );
		}
		catch( GroupChangeException gce ) {
			
			// A GroupChangeException means the server asked for a second group change within one
			// attempt; CON_PROPERTIES is set unless another code is already there.
			String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_failed_TEMPLATE" ) )
				.format( new Object[]{ gce.getMessage() } );
			logger.logError( message );
			log.error( logmessages.getString( "A_B_C_Group_change_failed" ), gce );
			if( error == 0 )
				error = CON_PROPERTIES;
		}
	}
	
	/**
	 * This method deletes the specified briefcase files from the Online Storage Platform for the current user.
	 * @param delList A <code>HashFile</code> list of briefcase files on the Online Storage Platform to delete.
	 * @throws IOException
	 * @throws TransferException
	 * @throws InterruptedException
	 */
	public void delBriefcaseFiles( HashFile delList ) throws IOException , TransferException, InterruptedException {
		
		// After DEL_BRIEF_FILES the compressed list of entries to delete is sent; the server
		// answers with one status byte, which is read and discarded, and then the updated backup
		// and briefcase sizes.
		loginAndAuthenticate( false );
		bout.write( DEL_BRIEF_FILES );
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:del]" );
		ZFileOutputStream zos = new ZFileOutputStream( bout );
		delList.save( zos, false );
		zos.finish();
	 	bout.flush();
	 	in.read();
	 	backupsize = din.readLong();
	 	briefcasesize = din.readLong();
	}
	
	/**
	 * This method disables the current user's account on the Online Storage Platform.
	 * 
	 * @throws TransferException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void disableAccount()  throws TransferException, IOException , InterruptedException {
		// Talks only to the nameserver, using request ID 8. The request XML is sent twice, first
		// in the platform default charset and then in UTF-8, followed by one ack, and the socket
		// is closed even if the exchange fails.
		connectToNameServer();
		try {
			bout.write( PROTO_VER_NO );
			String xml = buildRequest( 8, "Disable me" );
			sendText( xml );
			sendText( xml, false );
			bout.flush();		
			readAck();
		}
		finally {
			close();
		}
		String warning = logmessages.getString( "A_B_C_Account_disabled_snapshot_backup" );
		logger.prlogWarn( warning );
		logger.logWarning( warning );
	}	
	
	/**
	 * This method uploads files on the selected path to the Online Storage Platform.
	 * 
	 * @param fromPath The path to the local directory containing the files to upload.
	 */
	public void doBackup( File fromPath ) {
			
		// These properties are set before login, so they travel in the login XML and reach the
		// server with the backup request.
		setProperty( "request", "backup" );
		// Token of the previous successful backup plus a new one from the current time;
		// getCurrentBackupToken also stores currentBackupDate for storeLastBackupToken.
		setProperty( "lastbackuptoken", getLastBackupToken() );
		setProperty( "currentbackuptoken", getCurrentBackupToken() );
					
		backupStats = ( (BackupRequest) request).getBackupStats();
		totalSelectionSize = backupStats.totalSelection;
		newbackupsize = backupStats.totalBackupSize;
		backupAnalysis = backupStats.backupAnalysis;
							
		// Selection size in KB and preparation time in seconds, both truncated to int; for example
		// 5,000,000 selected bytes become "4882".
		setProperty( "selected_size", Integer.toString(  ( int ) ( backupStats.totalSelection / 1024 ) ) );
		setProperty( "selected_files", Integer.toString( backupStats.totalFilesFolders ) );
		setProperty( "backup_prepare_time", Integer.toString( ( int ) ( ( backupStats.backupCreateEnd - backupStats.backupCreateStart  ) / 1000 ) ) );
		setProperty( "backup_api_enabled", settings.getString( "backup.enable.backupapi", "false" ) );
							
		try {
			loginAndAuthenticate( true );			
			// The index model is fetched and prepared only in database mode; the finally block
			// below closes it whether or not the backup succeeded.
			if( RenteRexGlobals.useSQLDB ) {
				indexModel = BackupCoreFactory.getIndexModel();
				indexModel.setState3();
			}
			sendBackup( fromPath );
		}
		catch( IndexingException ie ) {
			if( logger.isDebugEnabled() )
				ie.printStackTrace();
			error = DB_ERROR;
			logger.prlogErr( logmessages.getString("A_B_C_Backup_Transfer_Failed" ) );
			logger.logError( logmessages.getString( "A_B_C_Backup_Transfer_Failed" ), ie );
		}
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logger.prlogErr( logmessages.getString("A_B_C_Backup_Transfer_Failed" ) );
			logger.logError( logmessages.getString( "A_B_C_Backup_Transfer_Failed" ), ioe );
		}
		catch( TransferException se ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			logger.prlogErr( logmessages.getString("A_B_C_Backup_Transfer_Failed" ) );
			logger.logError( logmessages.getString( "A_B_C_Backup_Transfer_Failed" ), se );
		}
		catch( InterruptedException ie ) {
			if( logger.isDebugEnabled() )
				System.out.println( "Backup interrupted" );
			// A watchdog timeout also interrupts the thread, so TIMEOUT_ERROR is kept rather than
			// overwritten, letting callers tell a timeout from a user stop.
			if( error != TIMEOUT_ERROR ) {
				error = INTERRUPTED;
				logError( logmessages.getString("Interrupted_by_user" ) );
				logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			}
		}
		finally {
			if( RenteRexGlobals.useSQLDB && indexModel != null )
				indexModel.close();
		}
	}

	/**
	 * This method performs the query specified by the <code>SearchRequest</code> specified during the object creation.
	 */	
	public void doFileSearch() {
		// Only a SearchRequest is accepted; any other request type is logged and no connection is
		// made.
		if( request instanceof SearchRequest ) {
			String spec = ( ( SearchRequest ) request ).getQueryString();
				
			try {		
				setProperty( "request", "find" );
				loginAndAuthenticate( false );
				
				if( logger.isDebugEnabled() )
					System.out.println( "doFileSearch: spec->" + spec );
				
				// The query is sent as int-length-framed text after authentication.
				// waitUntilServerReady maps the first status byte that is not busy, and only after
				// a zero does the compressed DateIndexMap follow.
				sendText( spec );
				bout.flush();
				waitUntilServerReady();
				
				ZFileInputStream zis = new ZFileInputStream( in );
				DateIndexMap resultset = new DateIndexMap();
				resultset.load( zis, false );
				
				response = resultset;
				
				logger.prlog( logmessages.getString( "A_B_C_Result_Set_Received" ) );
			}
			catch( IOException ioe ) {
				if( logger.isDebugEnabled() )
					ioe.printStackTrace();
				error = SOCKET_ERROR;
				logger.prlogErr( COMMS_ERROR_STR );
				logError( logmessages.getString( "A_B_C_Communications_Error" ) + ioe.getMessage() );
			}
			catch( InterruptedException ie ) {
				if( error != TIMEOUT_ERROR ) {
					error = INTERRUPTED;
					logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );		
				}						
			}
			catch( TransferException te ) {
				if( logger.isDebugEnabled() )
					te.printStackTrace();
				logger.prlogErr( logmessages.getString( "A_B_C_Search_Command_Failed" ) );						
				if( error == 0 )
					error = SOCKET_ERROR;
			}
		}
		else {
			logger.prlog( logmessages.getString( "A_B_C_Invalid_User_Object_For_This_Command" ) );
		}
	}
	
	/**
	 * This method retrieves the archive directory information from the Online Storage Platform
	 * using the default index storage.
	 */
	public void doGetArcDir() {	
		// Uses the database index whenever the application runs in database mode.
		doGetArcDir( RenteRexGlobals.useSQLDB );
	}
	
  /**
   * This method retrieves the archive directory information from the Online Storage Platform. 
   * 
   * @param useSqlDb Set to true to store the directory in the local index database.
   */
  public void doGetArcDir( boolean useSqlDb  ) {

    try {
      // IndexingException is caught first so that local database write failures are reported
      // separately from communication errors.
      getArchiveDirectory( useSqlDb );
    } catch ( IndexingException ie ) {
      if( logger.isDebugEnabled() )
        ie.printStackTrace();
      error = SOCKET_ERROR;
      logger.prlogErr( logmessages.getString( "A_B_C_Error_writing_to_local_database" ) + ": " + ie.getMessage() );
      logger.logError( logmessages.getString( "A_B_C_Error_writing_to_local_database" ), ie );              
    } catch ( IOException ioe ) {
      if( logger.isDebugEnabled() )
        ioe.printStackTrace();
      error = SOCKET_ERROR;
      logger.prlogErr( COMMS_ERROR_STR );
      logError( logmessages.getString( "A_B_C_Communications_Error" ) + ioe.getMessage() );
    } catch ( InterruptedException ie ) {
      if( error != TIMEOUT_ERROR ) {
        error = INTERRUPTED;
        logger.prlogErr( logmessages.getString( "Interrupted_by_user" ) );
        logError( logmessages.getString( "Interrupted_by_user" ) );   
      }
    } catch ( TransferException te ) {
      logger.prlogErr( logmessages.getString( "A_B_C_Restore_Directory_Failed" ) );
      logError( logmessages.getString( "A_B_C_Restore_Directory_Failed" ) );              
      if( error == 0 )
        error = SOCKET_ERROR;
    }
  }	
					
	/**
	 * This method downloads the files specified by the current request from the Online Storage Platform.
	 */
	public void doGetArcFiles() {
	  try {
	    // FileNotFoundException is caught before IOException, its supertype, so a destination that
	    // cannot be opened is reported as FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR and not as a
	    // socket error.
	    restoreFiles();
	  } catch ( FileNotFoundException fnfe ) {
	    error = FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR;
	    logger.prlogErr( FILE_NOT_FOUND_STR );
	    logger.logError( logmessages.getString( "A_B_C_Unable_to_open_file_for_receive" ) + " - " + fnfe.getMessage(), fnfe );
	  } catch ( IOException ioe ) {
	    if( logger.isDebugEnabled() )
	      ioe.printStackTrace();
	    error = SOCKET_ERROR;
	    logger.prlogErr( COMMS_ERROR_STR );
	    logger.logError( logmessages.getString( "A_B_C_Communications_Error" ), ioe );
	  } catch ( InterruptedException ie ) {
	    error = INTERRUPTED;
	    logger.prlogErr( logmessages.getString( "Interrupted_by_user" ) );
	    logError( logmessages.getString("Interrupted_by_user")  );   
	  } catch ( TransferException se ) {
	    if( logger.isDebugEnabled() )
	      se.printStackTrace();
	    logger.prlogErr( logmessages.getString("A_B_C_Restore_archive_files_failed") );
	    logger.logError( logmessages.getString( "A_B_C_Restore_archive_files_failed" ), se );
	    if( error == 0 )
	      error = SOCKET_ERROR;
	  }
	}	
	
	/**
	 * This method sends the analysis of a failed backup to the Online Storage Platform
	 * as part of a login request.
	 */
	public void doNotifyFailedBackup() {
		// request must be a FailedBackupRequest. Only the nameserver login runs: the analysis
		// travels inside the login XML through getBackupAnalysis, and no fileserver connection is
		// made.
		backupAnalysis = ( (FailedBackupRequest) request).getAnalysis();
		try {		
			getServerInformation( true );
		}
		catch( TransferException te ) {
			if( error == 0 )
				error = CON_PROPERTIES;
		}
		catch( IOException ioe ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			logger.prlogErr( COMMS_ERROR_STR );
		}
		catch( InterruptedException ie ) {
			if( error != TIMEOUT_ERROR ) {
				error = INTERRUPTED;
				logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			}
		}		
		catch( GroupChangeException gce ) {
			String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_failed_TEMPLATE" ) )
				.format( new Object[]{ gce.getMessage() } );
			logger.logError( message );
			if( error == 0 )
				error = CON_PROPERTIES;
		}
	}	
	
	/**
	 * This method checks the selected backup size against the account limits
	 * held by the nameserver.
	 */
	public void doNSCheck() {
		// request must be an NSCheckRequest. Logging in with totalSelectionSize set lets
		// applyServerInfo check it against the limits; for example, with bklimit 100, hardlimit 0
		// and a 150 MB selection it sends the size and ends with BACKUP_LIMIT, which this handler
		// keeps.
		totalSelectionSize = ( (NSCheckRequest) request).getBackupSize();	
		try {		
			getServerInformation( true );
		}
		catch( TransferException te ) {
			if( error == 0 )
				error = CON_PROPERTIES;
		}
		catch( IOException ioe ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			logger.prlogErr( COMMS_ERROR_STR );
		}
		catch( InterruptedException ie ) {
			if( error != TIMEOUT_ERROR ) {
				error = INTERRUPTED;
				logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			}
		}		
		catch( GroupChangeException gce ) {
			String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_failed_TEMPLATE" ) )
				.format( new Object[]{ gce.getMessage() } );
			logger.logError( message );
			if( error == 0 )
				error = CON_PROPERTIES;
		}
	}	
	
	/**
	 * This method restores the files pushed by the Online Storage Platform.
	 */
	public void doPushRestore() {
		
		// Push restores run without progress statistics; the stream consumers are built with
		// showProgress false too.
		showProgress = false;
		
		try {
			pushRestoreFiles();	
		}
		catch( FileAlreadyExistsException fae ) {
		  error = FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR;
		  String message = new MessageFormat( logmessages.getString( "A_B_C_Restore_file_already_exists_TEMPLATE" ) ).format
		  ( new Object[]{ fae.getFile().getAbsolutePath() } ); 
		  logger.prlogErr( message );
		  logger.logError( message );
		}
		catch( FileNotFoundException fnfe ) {
			error = FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR;
			logger.prlogErr( FILE_NOT_FOUND_STR );
			logger.logError( logmessages.getString( "A_B_C_Unable_to_open_file_for_receive" ) + " - " + fnfe.getMessage(), fnfe );
		}		
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logger.logError( logmessages.getString( "A_B_C_Communications_Error" ), ioe );
		}
		catch( InterruptedException ie ) {
			error = INTERRUPTED;	
			logger.prlogErr( logmessages.getString( "Interrupted_by_user" ) );
			logError( logmessages.getString("Interrupted_by_user")  );   
		}
		catch( TransferException se ) {
			if( logger.isDebugEnabled() )
				se.printStackTrace();
			logger.prlogErr( logmessages.getString("A_B_C_Restore_archive_files_failed") );
			logger.logError( logmessages.getString( "A_B_C_Restore_archive_files_failed" ), se );
			if( error == 0 )
				error = SOCKET_ERROR;
		}		
	}	
	
	/**
	 * This method retrieves the list of dates for the files available to
	 * user from the Online Storage Platform for a restore.
	 */
	public void doRestoreDateList() {
		
		try {			
			// Any error code already set by restoreDateList is kept; SOCKET_ERROR is only the
			// fallback.
			restoreDateList();
		}
		catch( TransferException se ) {
			if( logger.isDebugEnabled() )
				se.printStackTrace();
			if( error == 0 )
				error = SOCKET_ERROR;
		}
		catch( IOException ioe ) {
			error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_Communications_Error" ) + ioe.getMessage() );
		}
		catch( InterruptedException ie ) {
			if( error != TIMEOUT_ERROR ) {
				error = INTERRUPTED;
				logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			}
		}
	}

	/**
	 * This method tests the upload transfer rate to the Online Storage Platform.
	 */
	public void doSpeedTest() {
		
		// Speed tests report progress, so any earlier setting is overridden.
		showProgress = true;
		
		try {
			
			setProperty( "request", "speedcheck" );
			
			// Login is sent with request "speedcheck" before the data stream begins.
			loginAndAuthenticate( false );
			performSpeedTest();
		}
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logger.logError( logmessages.getString( "A_B_C_Communications_Error" ), ioe );
		}
		catch( InterruptedException ie ) {
			error = INTERRUPTED;
			logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			logError( logmessages.getString("Interrupted_by_user")  );   
		}
		catch( TransferException se ) {
			if( logger.isDebugEnabled() )
				se.printStackTrace();
			logger.prlogErr( logmessages.getString("A_B_C_Connection_speed_failed") );
			logger.logError( logmessages.getString( "A_B_C_Connection_speed_failed" ), se );
			if( error == 0 )
				error = SOCKET_ERROR;
		}			
	}	
	
	/**
	 * This method returns the current advertising URL from the Online Storage Platform.
	 * @return The advertising URL string
	 */
	public String getAdvertURL() {
		return advertURL;
	}
	
	/**
	 * This method retrieves the archive directory information from the Online Storage Platform using the index file.
	 * 
	 * @param dbInput true if we want an index database used
	 * @throws IOException
	 * @throws TransferException
	 * @throws InterruptedException
	 * @throws IndexingException
	 */
	public void getArchiveDirectory( boolean dbInput )  throws IOException , TransferException, InterruptedException, IndexingException {
		
		// The property tells the server, through the login XML, which operation follows.
		setProperty( "request", "restore directory" );		
		loginAndAuthenticate( false );
		receiveArcDir( dbInput );
	}
	
	/**
	 * This method returns the available backup limit 
	 * @return The available backup size in Megabytes.
	 */
	public int getBackupLimit() {
		return bklimit;
	}
	
	/**
	 * This method downloads the briefcase files selected in the current request.
	 */
	public void getBriefcaseFiles() throws IOException , TransferException, InterruptedException  {
				
		// After GET_BRIEF_FILES the compressed list of wanted entries is sent. Files then arrive
		// one per entry in list order, and after each one the client writes a zero byte.
		loginAndAuthenticate( false );
		bout.write( GET_BRIEF_FILES );
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:get]" );
		
		BriefcaseFilesRequest request = ( BriefcaseFilesRequest ) this.request;
		
		// Hot decompression applies only when files are written to disk, not when data goes
		// straight to an observer stream.
		if( !request.isStreamedDirect() )
			request.setHotDecompress( hotDecompress );
			
		HashFile getList = request.getHashFile();
		
		ZFileOutputStream zos = new ZFileOutputStream( bout );
		getList.save( zos, false );
		zos.finish();
	 	bout.flush();
	 	HashEntryStreamConsumer streamConsumer = new BriefcaseStreamConsumer( request, wd, logger, showProgress );
	 	
	 	// A restore directory is needed only when writing files without an observer and without
	 	// hot decompression; it is created when missing, and failure to create it is
	 	// GENERAL_ERROR.
	 	if( request.getStreamObservable() == null && !hotDecompress ) { 	 	
	 		File parent = request.getRestoreDir();
	 		if( !parent.exists() && !parent.mkdirs() ) {	 			
	 			String message = logmessages.getString( "A_B_C_Could_not_create_restore_directory" )
	 				+ ": " + parent.toString();
	 			logError( message );
	 			logger.prlogErr( message );
	 			error = GENERAL_ERROR;
	 			throw new TransferException( "Could not create restore directory" );
	 		}
	 	}
	 	
	 	StreamObservable streamObservable = request.getStreamObservable();
	 	 	
	 	if( request.isStreamedDirect() )
	 		streamObservable.notifyObservers( new  StreamObservation( StreamObservable.START ) );
	 	
	 	// Files arrive in the order the list was saved, so iterating getList here pairs each
	 	// incoming stream with its entry.
	 	for( Iterator i=getList.iterator();i.hasNext();  ) {
	 		ExtHashEntry _entry = ( ExtHashEntry ) i.next();
	 		
	 		if( request.isStreamedDirect() )
	 			streamObservable.notifyObservers( new  StreamObservation( StreamObservable.FILE_START, _entry ) );
	 		
	 		try {
	 			streamConsumer.consumeStream( in, _entry );	
	 		}
	 		catch( IOException ioe ) {
	 			// The failed entry is recorded on the request and removed from the list before the
	 			// exception propagates, and observers get an ERROR notice.
	 			request.addErrorEntry( _entry );
	 			i.remove();
	 			
	 			if( request.isStreamedDirect() )
	 				streamObservable.notifyObservers( new  StreamObservation( StreamObservable.ERROR, _entry ) );
	 			
	 		    throw ioe;
	 		}
	 		finally
	 		{
	 			// finish runs after every entry, whether or not consumeStream succeeded.
	 			streamConsumer.finish();
	 		}
	 		
	 		if( request.isStreamedDirect() )
	 			streamObservable.notifyObservers( new  StreamObservation( StreamObservable.FILE_END, _entry ) );
		 	
		 	bout.write( 0 );
		 	bout.flush();
 		}
	 	
	 	if( request.isStreamedDirect() )
	 		streamObservable.notifyObservers( new  StreamObservation( StreamObservable.END ) );
	}

	/**
	 * This method downloads the selected files to the local system using the stream consumer specified.
	 * @param getList
	 * @param streamConsumer
	 * 
	 * @throws IOException
	 * @throws TransferException
	 * @throws InterruptedException
	 */
	public void getBriefcaseFiles( HashFile getList, HashEntryStreamConsumer streamConsumer ) throws IOException , TransferException, InterruptedException  {
				
		// Same exchange as the request-based variant, but without observers, restore directory or
		// error tracking; each entry's data is read through a new ZFileInputStream over in.
		loginAndAuthenticate( false );
		bout.write( GET_BRIEF_FILES );
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:get]" );
		
		ZFileOutputStream zos = new ZFileOutputStream( bout );
		getList.save( zos, false );
		zos.finish();
	 	bout.flush();
	 
	 	for( Iterator i=getList.iterator();i.hasNext();  ) {
	 		ExtHashEntry _entry = ( ExtHashEntry ) i.next();
	 		streamConsumer.consumeStream( new ZFileInputStream( in ), _entry );
	 		bout.write( 0 );
	 		bout.flush();
	 	}
	}
	
	/**
	 * This method retrieves a list of briefcase files from the briefcase area on the Online Storage Platform.
	 * 
	 * @return A <code>IndexFile</code> file with the briefcase file list on the Online Storage Platform.
	 * @throws TransferException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public IndexFile getBriefcaseList() throws TransferException, IOException, InterruptedException  {
		
		// Unlike the other briefcase commands, the two sizes come before the status byte. Status 0
		// is followed by a compressed index, 4 means an empty briefcase and returns an empty
		// IndexFile, and anything else is a bad response.
		loginAndAuthenticate( false );
		IndexFile indexFile = new IndexFile();
		bout.write( GET_BRIEF_LIST );
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:getlist]" );
		bout.flush();
		
		backupsize = din.readLong();
		briefcasesize = din.readLong();		
	 	int res = in.read();
	 	
	 	if( logger.isDebugEnabled() )
	 		logger.logDebug( "[briefcase:getlist] result = " + res );
	 	
	 	switch( res ) {
	 		
	 		case 0:
	 			ZFileInputStream zis = new ZFileInputStream( in );
				indexFile.load( zis, false, false );
				break;
				
	 		case 4:
	 			break;
	 			
	 		default:
	 			logger.prlogErr( COMMS_ERROR_STR );
	 			error = SOCKET_ERROR;
	 			throw new TransferException( BAD_RESPONSE_STR );
	 	}
	 		 	
	 	return( indexFile );		 	
	}	

	/**
	 * This method returns the last message received from the server.
	 * @return The message string.
	 */
	public String getCurrentMessage() {
		return currentMessage;
	}
	
	/**
	 * This method returns the daily message received from the Online Storage Platform.
	 * @return The daily message string.
	 */
	public String getDailyMsg() {
		return dailyMsg;
	}
			
	/**
	 * This method returns the current error.
	 * @return The current error.
	 */
	public int getError() { 
		return error; 
	}
	
	/**
	 * This method gets the server's hard backup limit in megabytes.
	 * @return The hard backup limit in megabytes.
	 */
	public float getHardBackupLimit() {
		return hardlimit;
	}
	
	/**
	 * This method gets the input stream associated with this transfer.
	 * @return This method returns the <code>java.io.InputStream</code> containing the backup or restore file stream.
	 */
	public InputStream getInputStream() {
		return in;
	}
	
	/**
	 * This method gets the output stream associated with this transfer.
	 * @return The <code>java.io.OutputStream</code> containing the backup or restore file stream.
	 */
	public OutputStream getOutputStream() {
		return bout;
	}
		
	/**
	 * This method returns the result of the network operation.
	 * @return The result of the network operation.
	 */
	public Object getResponse() {
		return response;
	}
	
	/**
	 * This method returns the server command issued by the Online Storage Platform.
	 * @return The server command issued by the Online Storage Platform.
	 */
	public int getServercommand() {
		return servercommand;
	}
	
	/**
	 * This method returns the SSL Server name.
	 * @return The SSL Server name.
	 */
	public String getSSLServerName() {
		return SSLServerName;
	}	
	
	/**
	 * This method returns the user's account status.
	 * @return The user's account status.
	 */
	public int getUserStatus() {
		return userStatus;
	}
	
	/**
	 * This method performs the transfer object initialisation.
	 * @throws IOException
	 * @throws InvalidConfigurationException
	 */
	public void init() throws IOException, InvalidConfigurationException {
		
		// Uses properties given earlier through setConnectionProperties when present; otherwise it
		// loads the stored account settings.
		if( con == null )
			con = BackupCoreFactory.getAccountSettings();
		
		AppDefaults defaults = BackupCoreFactory.getDefaults();
		
		if( defaults == null ) {
			logger.prlogErr( logmessages.getString( "Missing" ) + " defaults.properties " +
				logmessages.getString( "file" ) );
			logger.prlogErr( logmessages.getString( "A_B_C_Contact_Support_Or_Re-install" ) );
			throw new InvalidConfigurationException( "Application defaults not found" );
		}
			
		init( con, defaults, BackupCoreFactory.getUserSettings(), appDescriptor, request );
	}
	
	/**
	 * This method configures the transfer object with the specified configuraton information.
	 * @param con
	 * @param defaults
	 * @param settings
	 * @param appDesc
	 * @param request
	 * @throws IOException
	 * @throws InvalidConfigurationException
	 */
	public void init( Properties con, AppDefaults defaults, UserSettings settings, String appDesc, LbpRequest request ) throws IOException, InvalidConfigurationException  {
		this.appDescriptor = appDesc;
		this.con = con;
		this.settings = settings;
		this.request = request;
		
		// With restore compression off, the request carries compression=false, and `compressed`
		// decides which consumer handles 'p' entries in push restores.
		if( !settings.getBoolean( "restore.compression", false ) ) {
			setProperty( "compression","false" );
			compressed = false; 
		}
		else {
			compressed = true;
		}
		
		hotDecompress = settings.getBoolean( "restore.hot.decompress", false );
		
		// quickRNG is set only for the value "quick"; any other value, or none, leaves it false.
		if( defaults.getString( "RNG", "" ).equals( "quick" ))
		{
			quickRNG = true;
		}
		
		useCRL = defaults.getBoolean( "CRL_CHECK", true );
		allowPasswordChange = defaults.getBoolean( "CHANGEPASSWORD", true );
				
		// The nameserver address is required; a missing or unparsable SSL_SERVER entry sets
		// CON_PROPERTIES and aborts init.
		nameServer = getServerFromResource( defaults, "SSL_SERVER" );
		if( nameServer == null ) {
			error = CON_PROPERTIES;
			String sMsg = logmessages.getString( "A_B_C_Missing_nameserver_entry_in" ) + " appDefaults.properties";
			logger.prlogErr( sMsg );
			throw new InvalidConfigurationException( sMsg );
		}	
		
		setupProxy( defaults );
		
		// error is cleared once the servers are known, then set again to CON_PROPERTIES below if
		// credentials are missing.
		error = 0;
			
		// Timeout in milliseconds, 120,000 by default and never below 10,000.
		SOCKET_TIMEOUT = settings.getInt( "connection.timeout", 120 * 1000, 10 * 1000, Integer.MAX_VALUE );
		
		suser = ( String ) this.con.get( "suser" );
		spass = ( String ) this.con.get( "spass" );
		skey = ( String ) this.con.get( "skey" );
		groupname = defaults.getString( "GROUP_NAME", "" );
		
		logger.logInfo( logmessages.getString( "A_B_C_Using_backup_account" ) + " " + groupname + "_" + suser );
		
		groupkey = defaults.getString( "CREATE_KEY", "" );
		
		if( ( suser == null ) || ( spass == null ) || ( skey == null ) ) {
			String sMsg = logmessages.getString( "A_B_C_Invalid_user_information" );
			logger.prlogErr( sMsg );
			logger.prlogErr( logmessages.getString( "A_B_C_Contact_Support_Or_Run_Setup_Wizard_Again" ) );
			error = CON_PROPERTIES;
			throw new InvalidConfigurationException( sMsg );
		}
		
		// The default requestor reads spass at call time, so it returns whatever password the
		// client holds when asked.
		if( passwordRequestor == null ) {
			passwordRequestor = new PasswordRequestor() {				
				public String getPassword() {
					return spass;
				}
			};
		}
		initOk = true;
	}	
	
	/**
	 * This method returns true if the last backup transfer completed.
	 */
	public boolean isBackupTransferOk() {
		return transferOk;	
	}	
			
	/**
	 * This method returns true if the addverts are set to be displayed to the current user.
	 * @return true if the adverts are being displayed.
	 */
	public boolean isDisplayAdvertOn() {
		return displayAdvertOn;	
	}	
		
	/**
	 * This method returns true if the current user has fully registered their account.
	 * @return true if the current user has registered their account.
	 */
	public boolean isRegistered() {
		return registered;
	}	
	
	/**
	 * This method logs in to the nameserver, handling a possible group change, and then
	 * authenticates with the assigned fileserver.
	 *
	 * @param issueMessages true to retrieve the daily message and the advert URL
	 * @throws TransferException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void loginAndAuthenticate( boolean issueMessages ) throws TransferException, IOException , InterruptedException {
		// Nameserver step. A failed group change becomes a TransferException with CON_PROPERTIES,
		// and the nameserver socket is closed in finally whether or not login succeeded, before
		// the fileserver connection opens.
		boolean retry = true;
		
		while( retry ) {
			
			retry = false;		
			
			try {
				getServerInformation( issueMessages );
			}
			catch( GroupChangeException gce )  {
				String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_failed_TEMPLATE" ) )
					.format( new Object[]{ gce.getMessage() } );
				
				logger.logError( message );
				if( error == 0 )
					error = CON_PROPERTIES;
				throw new TransferException( message );
			}
			finally {
				try {
					this.s.close();
				}
				catch( Exception e ) {
					if( log.isDebugEnabled() )
						log.error(  e );			
				}
			}
		}
		
		// Uses serverIP and serverPort from the login reply, or the snapshot server settings
		// applied in connectToFileserver.
		connectToFileserver();
		sendFileServerRequest();
		
		// The success message is skipped when a stop or interrupt arrived during login.
		if( !stopFlag && !Thread.currentThread().isInterrupted() ) {
			logger.prlog( logmessages.getString( "A_B_C_User_authenticated" ) );			
		}
	}
	
	/**
	 * Opens a new connection; changePassword calls it before its second login attempt.
	 */
	public abstract void open() throws TransferException;
	
	/**
	 * This method sends the files specified by the <code>IndexFile</code> using the specified <code>StreamProvider</code>.
	 * @param pack The <code>IndexFile</code> listing the files to send.
	 * @param streamProvider The associated <code>StreamProvider</code> to supply the file data.
	 * 
	 * @throws IOException
	 * @throws TransferException
	 * @throws InterruptedException
	 */
	public void putBriefcaseFiles( IndexFile pack, HashEntryStreamProvider streamProvider ) throws IOException , TransferException, InterruptedException {
		InputStream streamIn;
		
		// Sequence: PUT_BRIEF_FILES, the compressed index, status 0 from the server, then the raw
		// data of each file back to back in index order with no per-file framing, and finally a
		// status byte followed by the sizes.
		loginAndAuthenticate( false );
		bout.write( PUT_BRIEF_FILES );
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:put]" );		
		
	 	ZFileOutputStream zos = new ZFileOutputStream( bout );
		pack.save( zos, false );
		zos.finish();
	 	bout.flush();
	 	int res = in.read();
	 	if( res != 0 )
	 		throw new TransferException( BAD_RESPONSE_STR );
		Iterator i = pack.iterator();
		if( showProgress )
			stats = new TransferStatistics( TransferStatistics.SENDING );
		
		// For example txLimit 500 leaves sending direct, while 2000 copies through a
		// ThrottledCopier built with 2000.
		throttledCopier = txLimit > 1000 ? new ThrottledCopier( txLimit ) : null;
		
		while( i.hasNext() ) {
			IndexRowEntry iEntry = ( IndexRowEntry ) i.next();					
			streamIn = streamProvider.provideStream( iEntry );
			progressSend( streamIn, bout, iEntry.getFileSize() );					
		}
		
		// Cleared so that later progressSend calls in other operations use the direct loop.
		throttledCopier = null;
		
		if( showProgress ) {
			stats.updateProgress();
			stats.setCurrentFileName( " " );
		}
		
		bout.flush();
		
		res = in.read();
		
		if( logger.isDebugEnabled() )
			logger.logDebug( "[briefcase:put] resultcode " + res );
		
	 	switch( res ) {
	 		
	 		case 0:	 		
			 	backupsize = din.readLong();
			 	briefcasesize = din.readLong();
			 	break;
			 	
	 		// S_ERR_LIMIT means the upload exceeded the account limit and is reported as
	 		// BACKUP_LIMIT.
	 		case S_ERR_LIMIT:
	 			error = BACKUP_LIMIT;
	 			throw new TransferException( "backup limit reached" );
			 	
			default:
				logger.prlogErr( COMMS_ERROR_STR );
	 			error = SOCKET_ERROR;
	 			throw new TransferException( BAD_RESPONSE_STR );
	 	}
	}	
	
	/**
	 * This method removes the specified LBP event listener.
	 * @param listener The <code>LBPEventListener</code> listener to be removed.
	 */
	public void removeLBPEventListener( LBPEventListener listener ) {
		listenerList.remove( listener );		
	}

	/**
	 * This method resets the network timeout.
	 *
	 */
	public void resetWatchDog() {
		if( wd != null )
			wd.reset();
	}
	
	/**
	 * This method retrieves the date list from the Online Storage Platform.
	 */
	public void restoreDateList() throws TransferException, IOException , InterruptedException {
		// The socket is closed in finally, so the connection is released even when receiving the
		// dates fails.
		try {		
			setProperty( "request", "restore dates" );
			loginAndAuthenticate( false );
			receiveDateList();
		}
		finally {
			try {
				s.close();
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}
	
	/** 
	 * This method downloads the required files from the Online Storage Platform.
	 * @throws IOException
	 * @throws TransferException
	 * @throws InterruptedException
	 */
	public void restoreFiles() throws IOException , TransferException, InterruptedException {
		
		setProperty( "request", "restore" );
		loginAndAuthenticate( false );
		receiveArcFiles();
	}
	
	/**
	 * This method retrieves the updated version of the product from the Online Storage Platform.
	 * @param destDir The directory that will store the retrieved update.
	 * 
	 * @throws TransferException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void retrieveUpdate( File destDir ) throws TransferException, IOException , InterruptedException {		
		
		log.debug( "Enter retrieveUpdate() - destDir=" + destDir.getAbsolutePath() );
		int resp = 0;
		
		try {
			// Talks to the nameserver only. Status 0 is followed by repeated size and data pairs
			// that end with a zero size, status 1 carries an error text, and anything else is a
			// communications error.
			connectToNameServer();
			boolean retry;
			boolean switched = false;
			// Labelled loop that retries the request once on the slave nameserver when the first
			// attempt fails with an I/O error.
			os:do {
				retry = false;
				try {
					bout.write( PROTO_VER_NO );
					String xml = buildRequest( RQ_UPDATE, "Update" );
					sendText( xml );
					sendText( xml, false );
					bout.flush();
					wd.reset();				
					resp = in.read();
								
					log.debug( "Response code is " + resp );
									
					// -1 from read means the stream ended; it becomes an IOException so that the
					// slave fallback above applies.
					if( resp == -1 )
						throw new IOException( COMMS_ERROR_STR );				
				}
				catch( IOException ioe ) {
					if( !switched ) {
						switched = true;
						if( switchToSlaveNs() )  {
							retry = true;
							continue os;
						}
					}
					
					// Reached when the slave was already tried or none is configured, so the
					// original error propagates.
					if( !retry )
						throw ioe;
				}
			}
			while( retry );
			
			switch( resp ) {
				case 0:
					log.debug( "Reading size" );
					
					/*
					 * protocol is ack[errormessage(optional)] size data size data
					 * the nameserver sends a zero size when it is done
					 */
					long size = din.readLong();				
					
					log.debug( "Size is " + size );
									
					int ii = 0;
										
					while( size > 0 ) {
						
						// Files are named update1.jar, update2.jar and so on, in the order
						// received.
						File destFile = new File( destDir, "update" + ++ii + ".jar" );
						
						RandomAccessFile raf = new RandomAccessFile( destFile, "rw" );
						
						log.debug( "Retrieving " + destFile.getAbsolutePath() + " : " + size + "bytes" );
						
						// Truncated first so that a longer file left from an earlier run keeps no
						// trailing bytes.
						raf.setLength( 0 ); //truncate
												
						try {										
							// SizeLimitedInputStream inside progressReceive reads exactly size
							// bytes, so the next size field stays in the stream.
							progressReceive( raf, size, 0, size );
						}
						finally { 								
							raf.close();
						}
						
						log.debug( "Reading size" );						
						size = din.readLong();
						
						log.debug( "Size is " + size );						
					}
					
					break;
					
				case 1:
					String errorMessage = readStr();
					throw new IOException( "Nameserver update error:" + errorMessage );
				default:				
					throw new IOException( COMMS_ERROR_STR );
			}			
		}
		finally {
			try {
				this.s.close();
			}
			catch( Exception e ) {
			}
		}		
	}
	
	/**
	 * This method sends a string to the server.
	 * @param str The string to send.
	 * @throws IOException
	 */
	public void sendStr( String str ) throws IOException {
		sendStr( str, true );
	}
	
	/**
	 * This method sends the string using the specified charset.
	 * @param str The string to send.
	 * @param useDefaultChar set to false if you want to use UTF-8.
	 * @throws IOException
	 */
	public void sendStr( String str, boolean useDefaultChar ) throws IOException {
		
		try {
			byte[] tmp = null;
			
			if( useDefaultChar ) {
				tmp = str.getBytes();
			}
			else {
				tmp = str.getBytes( "UTF-8" );
			}
			
			// The length goes out as a single byte, and OutputStream.write keeps only its low 8
			// bits, so the encoded string must be at most 255 bytes; readStr reads the same
			// framing.
			bout.write( tmp.length );
			bout.write( tmp, 0, tmp.length );
		}
		catch( IOException ioe ) {
			error = SOCKET_ERROR;
			logError( TRANSFER_ERROR_STR );
			throw ioe;
		}
	}
	
	/**
	 * This method sets the application identifier for use
	 * with login requests.
	 * @param appDesc The application identifier.
	 */
	public void setAppDescriptor( String appDesc ) {
		this.appDescriptor = appDesc;
	}
		
	/**
	 * This method sets the analysis data for this transfer request.
	 * @param backupAnalysis The <code>BackupAnalysis</code> containing the backup analysis data.
	 */
	public void setBackupAnalysis( BackupAnalysis backupAnalysis ) {
		this.backupAnalysis = backupAnalysis;
	}
			
	/**
	 * This method sets the callback interface used for the transfer.
	 * @param callback The callback to use.
	 */
	public void setCallback( ClientCallback callback ) {
		this.callback = callback;
	}
		
	/**
	 * This method sets the account properties necessary for login.
	 * @param con The properties to use for the login.
	 */
	public void setConnectionProperties( Properties con ) {
		this.con = con;
	}

	/**
	 * This method sets the user's group name
	 * @param groupname The group name to use for user logins.
	 */
	public void setGroupname( String groupname ) {
		this.groupname = groupname;
	}
	
	/**
	 * This method is used to set the logger that receives the progress messages.
	 * @param logger The <code>Logger</code> object to use.
	 */
	public void setLogger( com.renterex.fileutils.Logger logger ) {
		this.logger = logger;
	}	
	
	/**
	 * This method sets the part progress display to the specified <code>ProgressIndicator</code>.
	 * @param currentProgress The <code>ProgressIndicator</code> to use.
	 */
	public void setPartProgress( ProgressIndicator currentProgress ) {
		this.currentProgress = currentProgress;
	}	
	
	/**
	 * This method sets the password requestor to use to get the password when the user specifies
	 * it is to be changed at logon.
	 * @param passwordRequestor The password requestor.
	 */
	public void setPasswordRequestor( PasswordRequestor passwordRequestor ) {
		this.passwordRequestor = passwordRequestor;
	}	
	
	/**
	 * This method sets the progress indicator to use during the file transfer.
	 * @param progress The <code>ProgressIndicator</code> to use.
	 */
	public void setProgressIndicator( ProgressIndicator progress ) {
		this.progress = progress;
	}
	
	/**
	 * This method adds the property to the  global properties associated with this request.
	 * @param key The key that will be used to identify this property.
	 * @param value The value for this property.
	 */
	public void setProperty( String key, String value ) {
		propertyTags.setProperty( key, value );
	}
	
	/**
	 * This method sets the request to use for the transfer.
	 * @param request The request to use.
	 */
	public void setRequest( LbpRequest request ) {
		this.request = request;
	}
		

	public void setRetrieveNewVersion( boolean retrieveNewVersion ) {
		this.retrieveNewVersion = retrieveNewVersion;
	}	

	/**
	 * This method sets the receive rate limit.
	 * @param rxLimit The receive rate limit.
	 */
	public void setRxLimit( int rxLimit ) {
		this.rxLimit = rxLimit;
	}
	
	/**
	 * This method stets whether a progress indication should be shown.
	 * @param showProgress Set to true if a progress indication should be shown.
	 */
	public void setShowProgress( boolean showProgress ) {
		this.showProgress = showProgress;
	}
	
	/**
	 * This method sets the transmit rate limit.
	 * @param txLimit The transmit rate limit; values above 1000 enable throttling.
	 */
	public void setTxLimit( int txLimit ) {
		this.txLimit = txLimit;
	}	

	/**
	 * This method stops the watch dog subsystem.
	 *
	 */
	public void stopWatchDog() {		
		
		// wd is cleared afterwards, so resetWatchDog does nothing until a subclass creates a new
		// timer.
		if( wd != null ) {
			wd.stopTimer();				
			wd.removeActionListener( this );			
		}
		
		wd = null;
	}
	
	/**
	 * This method switches the connection to the slave nameserver.
	 * 
	 * @return true if a slave nameserver is configured and the connection was opened.
	 * @throws TransferException
	 */
	public boolean switchToSlaveNs() throws TransferException {
		// connection.slave_ns is the address applyServerInfo stored from an earlier login reply;
		// without it the method returns false and callers rethrow their original error.
		String slaveNs = settings.getString( "connection.slave_ns", null );
		
		if( slaveNs == null || slaveNs.trim().length() == 0 )
			return false;
		
		logger.logInfo( "Connecting to slave NS at " + slaveNs );
		openPort( new Server( slaveNs ) );
		// The failure that led here is cleared once the slave connection is open.
		error = 0;
		usingSlaveNs = true;
		return true; 
	}
	
	/**
	 * This method returns true if we connected to the slave nameserver.
	 * @return true if we connected to the slave nameserver.
	 */
	public boolean usingSlave() {
		return usingSlaveNs;
	}
	
	/**
	 * This method verifies that the user has been correctly configured with the Online Storage Platform.
	 */
	public void verifyUser() {
		
		// TransferException paths fall back to CON_PROPERTIES, I/O failures to SOCKET_ERROR, and a
		// timeout keeps TIMEOUT_ERROR.
		try {
			checkLogin();	
			logger.prlog( logmessages.getString( "A_B_C_User_verified" ) );
		}
		catch( TransferException te ) {
			if( error == 0 )
				error = CON_PROPERTIES;
			logger.prlogErr( logmessages.getString( "A_B_C_User_verification_failed" ) );
		}
		catch( IOException ioe ) {
			if( error == 0 )
				error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logger.prlogErr( logmessages.getString( "A_B_C_User_verification_failed" ) );
		}
		catch( InterruptedException ie ) {
			if( error != TIMEOUT_ERROR ) {
				error = INTERRUPTED;
				logger.prlogErr( logmessages.getString("Interrupted_by_user" ) );
			}
		}			
	}
			
	void setError( int error ) {
		this.error = error;
	}
	
	/**
	 * This method calculates the total bytes that have to be sent so that the progress bars can be updated.
	 * It is based on the hash list received from the server, or on the index model when the database is used.
	 */
	private void calculateSendSize( HashFile indexList  ) {
		// Works out how many bytes sendBackup will actually transmit. In database mode the index
		// model reports it; otherwise each entry's pos is subtracted, because that many leading
		// bytes are skipped when the file is sent. For example, 10 MB with entries at pos 2 MB and
		// 1 MB leaves 7 MB.
		Iterator i = indexList.iterator();
		// wd is reset before the database query, which may take a while.
		wd.reset();
		
		if( RenteRexGlobals.useSQLDB ) {
			String message = logmessages.getString( "A_B_C_Calculating_size_for_progress" );
			logger.prlog( message );
			logger.logFine( message );
			
			try {
				// If the query fails, totalSizeToSend keeps the full value set by sendBackup and
				// only a warning is logged.
				totalSizeToSend = indexModel.getBackupSize();
			}
			catch( IndexingException ie ) {
				message = logmessages.getString( "A_B_C_Failed_to_calculate");
				logger.prlogWarn( message );
				logger.logWarning( message + "  " + ie.getMessage() );
			}
		}
		else {
			while( i.hasNext() ) {
				HashFileEntry lEntry = ( HashFileEntry ) i.next();					
				totalSizeToSend -= lEntry.getPos();
			}
		}
	}
		
	private void doUserSettingsLogin( String password ) throws IOException, TransferException {
		doUserSettingsLogin( password, true );
	}
	
	/**
	 * Sends a USER_COMMAND request with the given password swapped into spass only while the XML
	 * is built; the stored password is restored right after, so other requests still use it.
	 */
	private void doUserSettingsLogin( String password, boolean strict ) throws IOException, TransferException {
		connectToNameServer();
		boolean retry;
		boolean switchedToSlave = false;
		
		do {
			retry = false;
			try {
				bout.write( PROTO_VER_NO );
				String currentPass = spass;
				spass = password;
				String xml = buildRequest( USER_COMMAND, "UserCommand" );
				spass = currentPass;
				sendText( xml );
				sendText( xml, false );
				bout.flush();
				int resp = in.read();
				
				if( logger.isDebugEnabled() )
					System.out.println( "doUserSettingsLogin: received " + resp );
				
				// In non-strict mode a wrong password becomes WRONG_PASSWORD without
				// checkUserCommandResponse logging an error, which lets changePassword retry with
				// another password.
				if( !strict && resp == S_ERR_WRONG_PASSWORD ) {
					error = WRONG_PASSWORD;
					throw new TransferException();
				}
				
				checkUserCommandResponse( resp );
			}
			catch( IOException ioe ) {
				// One switch to the slave nameserver is allowed; after that the I/O error
				// propagates.
				if( !switchedToSlave ) {
					switchedToSlave = true;
					if( switchToSlaveNs() ) {
						retry = true;
						continue;
					}
				}
				
				if( !retry )
					throw ioe;
			}
		}
		while( retry );
	}

	/**
	 * Converts the request's date from milliseconds to the seconds the server expects; for example
	 * 5,500 ms gives 5.
	 */
	private long getArchiveRequestDate() {
		return ( ( ( ArchiveDirRequest ) request ).getDirDate().getTime() / 1000 );
	}
	
	private long getPushRestoreDate() {		
		return ( ( ( PushRestoreRequest ) request ).getRestoreDate().getTime() / 1000 );
	}
	
	/**
	 * Returns null both when the key is missing and when Server cannot parse the value, so callers
	 * treat both as not configured.
	 */
	private Server getServerFromResource( AppDefaults defaults, String key ) {
		Server svr = null;
		
		try {
			String sData = defaults.getString( key );
			
			if( sData == null )
				return null;
			
			svr = new Server( sData );
		}
		catch( Exception ex ) {
			return null;
		}
		
		return svr;
	}
	
	/**
	 * Login: version byte, request XML twice (default charset, then UTF-8), a status byte checked
	 * by checkUserCommandResponse, and reply text passed to applyServerInfo. An IOException allows
	 * one switch to the slave nameserver; a group change is followed once, and a second one throws
	 * GroupChangeException.
	 */
	private void getServerInformation( boolean issueMessages ) throws TransferException, IOException , InterruptedException , GroupChangeException {
		boolean retry = true;
		boolean switchedToSlave = false;
		boolean handledGroupChange = false;
		
		connectToNameServer();
		
		do {
			retry = false;
			
			try {
				if( logger.isDebugEnabled() )
					logger.logDebug( "Getting server information" );
				bout.write( PROTO_VER_NO );
				
				if( logger.isDebugEnabled() )
					logger.logDebug( "Sent ver no" );
				
				String xml = buildRequest( RQ_LOGIN, "Login" );
				sendText( xml );
				sendText( xml, false );
				bout.flush();
				
				if( logger.isDebugEnabled() )
					logger.logDebug( "Login request sent" );
				
				// wd is reset after sending, so the wait for the server's reply starts a fresh
				// timeout.
				wd.reset();
				
				if( logger.isDebugEnabled() )
					logger.logDebug( "getServerInfo: waiting for userinfo response" );
				
				returnCode = in.read();
				
				checkUserCommandResponse( returnCode );
				
				if( logger.isDebugEnabled() )
					logger.logDebug( "getServerInfo: reading server info" );
				
				String userInfo = receiveText();
				applyServerInfo( userInfo, issueMessages, false );				
			}
			catch( IOException ioe ) {
				if( switchedToSlave )
					throw ioe;
				
				switchedToSlave = true;
					
				if( !switchToSlaveNs() ) {
					throw ioe;
				}	
				
				retry = true;
			}
			catch( GroupChangeRequiredException gce ) {
				if( handledGroupChange )
					throw new GroupChangeException();
				
				// NewGroupName comes from the properties applyServerInfo stored just before it
				// threw.
				String newGroupName = request.getUserInfoProperties().getProperty( "NewGroupName" );
				 
				handledGroupChange = true;
				
				attemptGroupChange( newGroupName );
				retry = true;				
				
				// The acknowledgement went out on the old socket; it is closed and a new
				// connection opened for the repeated login.
				try {
					s.close();
				}
				catch( IOException e ) {
					log.error( e );
				}
				
				connectToNameServer();
			}
		}
		while( retry );
	}	
	
	/**
	 * Writes the new GROUP_NAME to the defaults file so later runs use it, notifies listeners,
	 * then sends the acknowledgement on the current connection.
	 */
	private void attemptGroupChange( String newGroupName ) throws IOException {
				
		String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_TEMPLATE" ) )
			.format( new Object[]{ groupname, newGroupName} );
		logger.logInfo( message );
		logger.prlog( message );
				
		log.info( "Group change detected - moving from " + groupname + " to " + newGroupName );
		this.groupname = newGroupName;
		
		Properties f = BackupUtils.loadProperties( Files.getFile( Files.DEFAULTS_FILE ) );
		f.setProperty( "GROUP_NAME", groupname );
		BackupUtils.saveProperties( f, Files.getFile( Files.DEFAULTS_FILE ), "settings" );
				
		fireStatusEvent( new LBPEvent( this, LBPEvent.GROUP_CHANGED ) );			
		sendGroupChangeAcknowledgement();
	}
	
	/**
	 * A missing or malformed number in a server reply becomes a TransferException with
	 * BAD_RESPONSE_STR.
	 */
	private float parseFloat( String value ) throws TransferException {
		if( value == null )
			throw new TransferException( BAD_RESPONSE_STR );
		
		try {
			return Float.parseFloat( value );
		}
		catch( NumberFormatException nfe ) {
			throw new TransferException( BAD_RESPONSE_STR );
		}
	}
	
	private int parseInt( String value ) throws TransferException {
		if( value == null )
			throw new TransferException( BAD_RESPONSE_STR );
		
		try {
			return Integer.parseInt( value );
		}
		catch( NumberFormatException nfe ) {
			throw new TransferException( BAD_RESPONSE_STR );
		}
	}
	
	private void performSpeedTest() throws IOException , TransferException, InterruptedException {
		
		Thread currentThread = Thread.currentThread();
		// The buffer is filled with one constant byte value; only the amount of data matters for
		// the test.
		Arrays.fill( netbuf, ( byte ) 0xB2 );
		
		// speed test for 10 seconds unless something else specified
		
		Integer testTimeSpan = ( Integer ) request.getUserInfoProperties().get( "timespan" );
		int testTime = 10 * 1000;
		
		if( testTimeSpan != null )
			testTime = testTimeSpan.intValue();
		
		long totalBytes = 0;
		long totalTime = 0;
		long startTime = System.currentTimeMillis();
		long now = startTime;
		
		// Each chunk goes out as an int length followed by 2048 bytes. Time is checked after every
		// chunk, so the test can run one write past testTime; a zero length then ends the test and
		// the server acks.
		while( now - startTime < testTime ) {
			dout.writeInt( netbuf.length );
			bout.write( netbuf, 0, netbuf.length );
			totalBytes += netbuf.length;	
			
			if( currentThread.isInterrupted() ) {
				throw new InterruptedException();
			}

			now = System.currentTimeMillis();
		}
		dout.writeInt( 0 );
		readAck(); 
		long endTime = System.currentTimeMillis();
		totalTime = endTime - startTime;
		// Results go back through the request properties; for example 5,000 chunks give totalBytes
		// 10,240,000, and the caller divides by totalTime for the rate.
		request.getUserInfoProperties().put( "bufferSize", new Integer( netbuf.length ) );
		request.getUserInfoProperties().put( "totalBytes", new Long( totalBytes ) );
		request.getUserInfoProperties().put( "totalTime", new Long( totalTime ) );

	}

	private void pushRestoreFiles() throws IOException , TransferException, InterruptedException {
		
		setProperty( "request", "restore" );
		
		PushRestoreRequest request = ( PushRestoreRequest ) this.request;
		
		// Entry and offset left by a failed push are sent as properties in the login XML, so the
		// server gets them before sending files.
		if( request.getLastEntry() != null ) {
			setProperty( "resumeentry", request.getLastEntry().getName() );
			setProperty( "resumepos", String.valueOf( request.getLastResumePos() ) );
		}
		
		loginAndAuthenticate( false );
		receivePushedFiles();			
	}
	
	private void readAck() throws IOException, TransferException, InterruptedException {
		// Any byte other than 0, including -1 at end of stream, fails with a TransferException
		// that carries the value received.
		int response = in.read();
		
		if( response != ACK ) {
			logger.prlogErr( logmessages.getString( "A_B_C_Bad_Response_from_server" ) );
			logError( logmessages.getString( "A_B_C_readAck_received_an_invalid_response" ) );
			throw new TransferException( BAD_RESPONSE_STR + ": " + response );
		}
		
		// A stop or interrupt is reported even after a good ack, so callers halt at the next
		// exchange boundary.
		if( stopFlag || Thread.currentThread().isInterrupted() ) {
			throw new InterruptedException( INTERRUPTED_STR );
		}
	}
	
	private HashFile readHashFile( final String type ) throws IOException, IndexingException {
		HashFile p = new HashFile();				
		// Each bulk read resets wd, so a long list download does not trip the timeout.
		ZFileInputStream zis = new ZFileInputStream( in ) {
			
			public int read( byte[] buf, int off, int len ) throws IOException {
				wd.reset();
				return( super.read( buf, off, len ) );
			}
		};
		
		// In database mode entries stream into the index model inside one transaction, as error
		// entries for "errorlist" and as transfer entries otherwise, and the returned HashFile
		// holds only the header; otherwise the whole list loads into p.
		if( RenteRexGlobals.useSQLDB ) {
			DataInputStream din = new DataInputStream( zis );
			
			p.readHeader( din );
			HashFileEntry entry = p.readEntry( din );
			
			indexModel.beginTransaction();
			
			for(;entry!=null;entry=p.readEntry( din ) ) {
				if( type.equals( "errorlist" ) )
					indexModel.addErrorEntry( entry );
				else
					indexModel.addTxEntry( entry );
			}
			indexModel.endTransaction();
		}
		else {		
			p.load( zis, false );	
		}
		
		// Drops any bytes already readable after the compressed data; available only reports what
		// can be read without blocking.
		if( in.available() > 0 ) {
			if( logger.isDebugEnabled() ) {
				logger.logDebug( "Reading junk..." );
			}
			while( in.available() > 0 ) {
				in.read();
			}
		}
		
		return p;
	}
	
	/**
	 * Asks the nameserver for the advert URL during login; the reply uses readStr framing, one
	 * length byte.
	 */
	private String receiveAddURL() throws IOException, TransferException {
		if( logger.isDebugEnabled() )
			logger.logDebug( "receiveAddUrl: receiving add url ..." );
		bout.write( SEND_ADD_URL );
		bout.flush();
		return( readStr() );
	}
	
	/**
	 * Daily message during login; the reply uses receiveText framing, an int length.
	 */
	private void receiveDailyMsg() throws IOException, TransferException {		
		if( logger.isDebugEnabled() )
			logger.logDebug( "receiveDailyMsg: receiving file" );
		bout.write( SEND_DAILY_MSG );
		bout.flush();
		dailyMsg = receiveText();
	}
	
	private void receiveFile( final File destFile ) throws TransferException, InterruptedException {
		receiveFile( destFile, false, false );
	}
	
	/**
	 * Wire order: int size and int CRC from the server, then the int start offset from the client,
	 * then the data from that offset. A resume is honoured only when requested and the CRC equals
	 * resumeCRC; it restarts at the last complete 2048-byte block.
	 */
	private void receiveFile( final File destFile, boolean verbose, boolean resume ) throws TransferException, InterruptedException {
		byte[] buf = new byte[ 2048 ];
		
		String ofStr = logmessages.getString( "of" );
		String atStr = " " + logmessages.getString( "A_B_C_received_at" ) + " ";
		String sStr = "/" + logmessages.getString( "s" );
		
		long start = 0;
		
		if( verbose )
			logger.prlog( logmessages.getString( "A_B_C_Receiving_files" ) );
		
		long totalSize = 0;
		int size;
		long startTime = 0;
	
		try {
			size = din.readInt();
			
			if( logger.isDebugEnabled() )
			{
				System.out.println( "rcvfile size: " + size );
			}
			
			if( progress != null )
			{
				progress.setMaximum( size );
			}
						
			thisCRC = din.readInt();
			
			lastCRC = thisCRC;
			
			// A CRC other than resumeCRC turns a resume into a full download from zero.
			if( thisCRC != resumeCRC )
			{
				resume = false;
			}			
			
			if( logger.isDebugEnabled() )
			{
				System.out.println( "rcvfile thisCRC: " + thisCRC + " resumeCRC: " + resumeCRC + " resume: " + resume );
			}
		}
		catch( IOException e )
		{
			if( logger.isDebugEnabled() )
				e.printStackTrace();
			
			logError( logmessages.getString( "A_B_C_receiveFile_failed" ) + ": " + e.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_Communications_Error" ) );
			error = SOCKET_ERROR;
			resumable = true;
			throw new TransferException( e.getMessage() );
		}
		
		DataOutput destOutput = null;
		
		try {
			
			if( !resume )
			{
				destOutput = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( destFile ) ) );
			}
			else
			{
				destOutput = new RandomAccessFile( destFile, "rw" );
			}
		}
		catch( FileNotFoundException e ) {
			error = BACKUP_FILE;
			logger.prlogErr( logmessages.getString( "A_B_C_Unable_to_open_file_for_receive" ) );
			logError( logmessages.getString( "A_B_C_receiveFile_Error" ) + ": " + e.getMessage() );			
			throw new TransferException( "file io error" );
		}
		
		try {			
			if( resume )
			{
				// resume from the last complete buffer boundary
				int tmpPos = ( int ) ( ( ( RandomAccessFile )destOutput ).length() / 2048 );
				start = tmpPos * 2048;
				
				( ( RandomAccessFile )destOutput ).seek( start );
				( ( RandomAccessFile )destOutput ).setLength( start );
				
				if( progress != null )
				{
					progress.setValue( ( int ) start );
				}
				
				totalSize = start;
				logger.prlog( logmessages.getString( "A_B_C_Resuming_from" ) + ": " + BackupUtils.dispKb( totalSize ) );
			}
			
			if( logger.isDebugEnabled() )
			{
				System.out.println( "rcvfile startpos: " + start );
			}
			
			// The offset field is 32 bits, so it is cast to int.
			dout.writeInt( ( int ) start );
			bout.flush();
			
			if( verbose )
			{
				logger.prlog( logmessages.getString( "A_B_C_File_size" ) + ": " + BackupUtils.dispKb( size ) );
			}
			
			startTime = System.currentTimeMillis();
			int rxed = 1; // bogus initialisation
			float lastShown = 0; 			
			
			// Reads until size bytes arrive, the stream ends or the thread is interrupted; each
			// read asks for at most the remaining bytes so the next protocol field is not
			// consumed.
			while( totalSize < size && rxed > 0 && !Thread.currentThread().isInterrupted() ) {
				rxed = in.read( buf, 0, Math.min( buf.length, ( int ) ( size - totalSize ) ) );
				wd.reset();
				
				if( rxed > 0 ) {
					totalSize += rxed;
					destOutput.write( buf, 0, rxed );
				}
				
				if( progress != null )
				{				
					 progress.setValue( ( int ) totalSize );				
				}
				
				// The division is done on long values and gives whole seconds, so the speed text
				// changes at most once a second and time is at least 1 whenever it is used as a
				// divisor.
				float time = ( System.currentTimeMillis() - startTime ) / 1000;
				if( ( time - lastShown ) < 0.4 )
				{
					continue;
				}
				
				lastShown = time;
					
				if( verbose )
				{
					String bpsStr = BackupUtils.dispKb( ( long ) ( totalSize / time ) );					
					progress.setString( BackupUtils.dispKb( totalSize ) + " " + ofStr + " " + BackupUtils.dispKb( size ) + atStr + bpsStr + sStr );
				}
			}
		}
		catch( IOException e ) {
			if( logger.isDebugEnabled() )
				e.printStackTrace();
			logError( logmessages.getString( "A_B_C_receiveFile_failed" ) + ": " + e.getMessage() );
			logger.prlogErr( logmessages.getString( "A_B_C_Communications_Error" ) );
			error = SOCKET_ERROR;
			resumable = true;
			throw new TransferException( e.getMessage() );
		}
		finally {
			// The progress bar is reset and the output closed whether or not reading succeeded.
			if( progress != null )
			{
				progress.setValue( 0 );
			}
			
			try {
				
				if( resume )
				{
					( ( RandomAccessFile )destOutput ).close();
				}
				else
				{
					( ( DataOutputStream )destOutput ).close();
				}
			}
			catch( Exception e ) {
			}
		}
		
		// A stop or interrupt found after the file is closed is reported as INTERRUPTED, with
		// resumable set.
		if( Thread.currentThread().isInterrupted() || stopFlag ) {
			resumable = true;
			error = INTERRUPTED;
			throw new InterruptedException( INTERRUPTED_STR );
		}
		else {
			if( logger.isDebugEnabled() )
			{
				System.out.println( "rxedsize: " + totalSize );
			}
			
			// A short count, from an early end of stream, becomes BAD_RESPONSE with resumable set.
			if( totalSize == size )
			{
				if( verbose )
					logger.prlog( logmessages.getString( "A_B_C_Succesfully_received_files" ) );				
			}
			else {
				error = BAD_RESPONSE;
				resumable = true;
				logger.prlogErr( COMMS_ERROR_STR );
				logError( logmessages.getString( "A_B_C_receiveFile_failed" ) );
				throw new TransferException( "file transfer incomplete" );
			}
		}
	}
	
	private IndexFile receiveIndexFile() throws IOException {
		
		IndexFile indexFile = new IndexFile();
		// The maximum is set in KB to match RxMonitorStream's progress values; for example
		// 3,145,728 bytes give 3,072.
		long indexSize = din.readLong();		
		RxMonitorStream rms = new RxMonitorStream( in, wd, progress );
		rms.setMaximum( (int) indexSize / 1024 );		
		ZFileInputStream zis = new ZFileInputStream( rms );
		indexFile.load( zis, false, true );
		
		return( indexFile );
	}
	
 	private void receivePushedFiles() throws IOException, TransferException, InterruptedException {
	
		// Sends the restore date in seconds, waits out busy bytes, then reads the new backup size
		// and the folder count before the entries.
		dout.writeLong( getPushRestoreDate() );		
		bout.flush();
		serverBusy();		
		long newBackupSize = din.readLong();
		int nFolder = din.readInt();
		PushRestoreRequest request = ( PushRestoreRequest ) this.request;
		request.setHotDecompress( hotDecompress );
		// resumePos is read once and passed into each ExtHashEntry built below.
		long resumePos = request.getLastResumePos();
		
		// Cleared so that the error list holds only this run's failures.
		request.clearErrorEntries();
		
		if( !request.isHotDecompress() ) {
		 	File parent = request.getRestoreDir();
		 	if( !parent.exists() && !parent.mkdirs() ) {
		 		String message = logmessages.getString( "A_B_C_Could_not_create_restore_directory" )
	 				+ ": " + parent.toString();
		 		logError( message );
		 		logger.prlogErr( message );
		 		error = GENERAL_ERROR;
		 		throw new TransferException( "Could not create restore directory" );
		 	}
		}
		
		PatchStreamConsumer patchStreamConsumer = new PatchStreamConsumer( request, stats, wd, logger, showProgress );
		patchStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		patchStreamConsumer.setPushRestore( true );
		
		UncompressedStreamConsumer uncompressedStreamConsumer = new UncompressedStreamConsumer( request, stats, wd, logger, showProgress );
		uncompressedStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		uncompressedStreamConsumer.setPushRestore( true );
		
		FullStreamConsumer fullStreamConsumer = new FullStreamConsumer( request, stats, wd, logger, showProgress );		
		fullStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		fullStreamConsumer.setPushRestore( true );
		
		char streamType = 0;
		
		String message = logmessages.getString( "A_B_C_Receiving_files" ) ;
		logger.prlog( message );
		logger.logFine( message );
		logger.flush();
		BaseStreamConsumer sc = null;
		
		while( true ) {
			
			// Entries are read until TYPE_EOF. Entries with data carry a type byte: 'f' selects
			// the full consumer, and 'p' the patch consumer, or the uncompressed one when
			// compression is off. Entries with no uncompressed data carry no type byte and use the
			// uncompressed consumer.
			IndexRowEntry entry = IndexFile.readEntryFromStream( 2, in, din ); 
			
			if( entry.getType() == IndexRowEntry.TYPE_EOF )
				break;
			
			if( entry.getUncompressedSize() > 0 ) {
				streamType = ( char ) in.read();
				
				switch( streamType ) {				
					case 'f':						
						sc = fullStreamConsumer;
						break;
					case 'p':
						if( compressed )
							sc = patchStreamConsumer;
						else
							sc = uncompressedStreamConsumer;
						break;
					default:
						throw new IOException( "Unknown entry type '" + streamType + "'" );	
				}
			}
			else {
				sc = uncompressedStreamConsumer;
			}
			
			if( resumePos > 0 ) {
				logger.logInfo( "Resuming from " + BackupUtils.dispKb( request.getLastResumePos() ) + 
						" : " + entry.getName() );
			}
			
			SearchData data = new SearchData( entry.getName(), entry.getDate(), entry.getFileSize() );
			data.setIndexRowEntry( entry );
			
			ExtHashEntry hashEntry = new ExtHashEntry( data, entry.getNameHash(), resumePos, getPushRestoreDate() );
			
			// prepareStream fixes the output file before any data is read, so its parent directory
			// can be created first.
			sc.prepareStream( in, hashEntry );
			File outFile = sc.getOutFile();			
			outFile.getParentFile().mkdirs();
			
			try {
				if( entry.getFileSize() > 0 ) {
					// 'p' data is preceded by busy polling, and with compression on the client
					// writes a zero byte after it.
					if( streamType == 'p' )
						serverBusy( false );
					
					sc.consumeStream();
					
					if( streamType == 'p' &&  compressed ) {
						bout.write( 0 );
						bout.flush();
					}
				}
				else {
					sc.consumeStream();
				}
				
				// A completed entry clears the resume state; on failure the entry and the bytes
				// already written are stored so pushRestoreFiles can send them next time.
				request.setLastEntry( null );
				request.setLastResumePos( 0 );
			}
			catch( IOException ioe ) {
				logger.prlogErr( ioe.getMessage() );
				logger.logError( ioe.getMessage() );				
				request.setLastEntry( entry );
				request.setLastResumePos( outFile.length() );
				request.addErrorEntry( hashEntry );				
				throw ioe;
			}
			catch( TransferException te ) {
				logger.prlogErr( te.getMessage() );				
				logger.logError( te.getMessage() );
				request.setLastEntry( entry );
				request.setLastResumePos( outFile.length() );
				request.addErrorEntry( hashEntry );
				// The consumer's own error code replaces the current one, so the cause of the
				// failure is reported.
				error = sc.getError();
				throw te;
			}
			finally {
				sc.finish();
			}
			
			// With hot decompression and permission restore, metadata is applied at once to the
			// original path or the written file; otherwise the entry is handed back to the caller
			// as retrieved.
			if( hotDecompress && request.isRestorePermissions() ) {
				if( request.isToOriginalLocation() )
					RestoreCommand.setMetaInfo( entry.getName(),
						( ( SearchData ) hashEntry.getFdata() ).getIndexRowEntry(), logger );
				else
					RestoreCommand.setMetaInfo( sc.getOutFile().getAbsolutePath(),
							( ( SearchData ) hashEntry.getFdata() ).getIndexRowEntry(), logger );
						
				logger.logFine( logmessages.getString( "PR_D_Restored_a_file" ) + " " + entry.getName() );
				logger.prlog( logmessages.getString( "PR_D_Restored_a_file" ) + " " + entry.getName() );
			}
			else {
				request.addRetrievedEntry( hashEntry );
			}		
		}
		
		request.setLastEntry( null );
		request.setLastResumePos( 0 );
		
		if( showProgress ) {
			stats.setCurrentFileName( " " );
			stats.finished();
		}
		
		//send a closing summary to the server
		try {
			// A closing summary is sent once all files have arrived; a failure here is only
			// printed, since the restore itself is complete.
			sendText( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><summary>Blah</summary>" );
			bout.flush();
		}
		catch( IOException ioe ) {
			ioe.printStackTrace();
		}
 	}
	
	private void receiveUpdate() throws IOException , TransferException, InterruptedException {
		if( logger.isDebugEnabled() )
			logger.logDebug( "receiveUpdate: receiving file" );		
		// Requests the update file within the current exchange and writes it through receiveFile
		// to UPDATE_FILE, without resume.
		bout.write( RQ_UPDATE );
		bout.flush();
		logger.prlog( logmessages.getString( "A_B_C_Retrieving_new_version" ) );
		receiveFile( Files.getFile( Files.UPDATE_FILE ) );
		logger.prlog( logmessages.getString( "A_B_C_New_version_retrieved" ) );
  }

	private void sendBackup( File fromPath ) throws TransferException, IOException , InterruptedException, IndexingException {
		
		transferOk = false;
		InputStream streamIn;
		
		if( logger.isDebugEnabled() )
			logger.logDebug( "sendBackup: start" );
			
		// Opening byte of the backup, answered by the server's current backup and briefcase sizes.
		bout.write( 1 );
		bout.flush();
	 	
		backupsize = din.readLong();				
	 	briefcasesize = din.readLong();	 		 	
	
	 	if( logger.isDebugEnabled() )
	 		logger.logDebug( "Backup size: " + backupsize + " briefsize: " + briefcasesize );
	 		
	 	// For example, bklimit 100 with a 90 MB selection and a 20 MB briefcase gives 110 MB,
	 	// which is over the limit. A hardlimit of 120 lets it go on; with 0 the client writes 2
	 	// and fails with BACKUP_LIMIT.
	 	if( ( totalSelectionSize + briefcasesize) > ( bklimit * ONE_MB ) ) {
	 		boolean continueUp = false;	 			 		
	 		
	 		// a hard backup limit allows the backup to exceed the soft limit
	 		if( ( hardlimit > 0 ) && ( hardlimit * ONE_MB >= ( totalSelectionSize + briefcasesize ) ) ) {
	 			continueUp = true;
	 		}	 		
	 		
	 		if( !continueUp ) {
	 			error = BACKUP_LIMIT;
	 			bout.write( 2 );
	 			throw new TransferException( "backup size limit reached" );	 			
	 		}
	 	}
	 	
	 	// Registration status byte: 0 for a registered account, 1 for an evaluation account.
	 	if( registered ) {	 	
	 		bout.write( 0 );
	 	}
	 	else {
	 		bout.write( 1 );
	 	}
			 	
	 	logger.prlog( logmessages.getString( "A_B_C_Sending_backup_index" ) );
	 	logger.logInfo( logmessages.getString( "A_B_C_Sending_backup_index" ) );
	 	
	 	if( showProgress )
	 		stats = new TransferStatistics( TransferStatistics.SENDING );
	 	
	 	throttledCopier = txLimit > 1000 ? new ThrottledCopier( txLimit ) : null;
	 	
	 	// The index goes first; the server answers with the list of file data it still needs
	 	// ("txlist").
	 	sendIdxFile();
	 			
		logMessage( logmessages.getString( "A_B_C_Receiving_hash_file" ) );
		logger.prlog( logmessages.getString( "A_B_C_Receiving_hash_file" ) );
		
		HashFile indexFile = null;
						
		try {
			indexFile = readHashFile( "txlist" );
		}
		catch( IOException ioe ){
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			throw new TransferException( COMMS_ERROR_STR + ioe.getMessage()  );
		}
					
		// Bytes after the index; calculateSendSize then lowers totalSizeToSend by the data the
		// server already holds.
		totalSize = newbackupsize - indexFileSize;
		totalSizeToSend = totalSize;				
		
		calculateSendSize( indexFile );
		
		logMessage( logmessages.getString( "A_B_C_Sending_backup" ) );
	 	logger.prlog( logmessages.getString( "A_B_C_Sending_backup" ) + "..." );
	 	
	 	try {
			
			if( showProgress ) {
				stats.totalReset();			
				stats.setTransferBounds( totalSize, totalSizeToSend );
			}
			
			// The transfer list comes from indexModel; each item gives a name hash, the offset
			// already held by the server and the expected file size.
			TxIterator txIt = indexModel.getTxList();
			long statsProgressTime = System.currentTimeMillis();
			
			try {
				while( txIt.hasNext() ) {
					txIt.next();
					String nameHash = txIt.getCurrentHash();
					long pos = txIt.getCurrentPos();
					long fSize = txIt.getCurrentSize();
					
					if( showProgress ) {
						long time = System.currentTimeMillis();						
						// The file name is looked up only for files of at least 1 MB or once a
						// second, which limits database queries.
						if( fSize >= ONE_MB || ( ( time - statsProgressTime ) > ONE_SEC ) ) {
							statsProgressTime = time;
							String filename = indexModel.getFileByNameHash( nameHash );
							if( filename != null )
								stats.setCurrentFileName( logmessages.getString( "A_B_C_Sending" ) + " " + filename );
							else
								stats.setCurrentFileName( logmessages.getString( "A_B_C_Sending" ) + " " + nameHash );
						}
					}
					
					// Files are stored under fromPath in a folder named by the first two
					// characters of the hash, so hash "ab12cd" maps to fromPath/ab/ab12cd.
					File destFileDir = new File( fromPath, nameHash.substring( 0, 2 ) );
					File destFile = new File( destFileDir, nameHash );
						
					if( logger.isDebugEnabled() )
						System.out.println( "pos: " + pos + " file:" + destFile + " len:" + destFile.length() );
					
					if( !destFile.exists() ) {
						throw new IOException( "file in hash list does not exist" );
					}
					
					// A length different from the listed size means the file changed after the
					// backup was prepared, and the backup is aborted rather than sending it.
					if( destFile.length() != fSize ) {
						throw new IOException( "A backup file has been modified by an external application (anti-virus software?): " + destFile.getAbsolutePath() );
					}
					
					streamIn = new FileInputStream( destFile );
					try {
					// The pos bytes the server already holds are skipped; progressSend receives
					// pos too, so they count as sent.
					if( pos > 0 )
						streamIn.skip( pos );				
					
					if( destFile.length() > ( 8 * 1024 ) )
						streamIn = new BufferedInputStream( streamIn );					
					
					progressSend( streamIn, bout, destFile.length(), pos );					
					}
					finally {
						streamIn.close();
					}
				}
			}
			finally {
				// Runs on success and failure: clears the throttler, closes the iterator and
				// updates the progress line.
				throttledCopier = null;
				txIt.close();
				
				if( showProgress ) {
					stats.updateProgress();			
					stats.setCurrentFileName( " " );
				}
				
			}
			
			// A zero byte marks the end of the file data.
			bout.write( 0 );
 		}
		catch( IOException ioe ) {
			if( logger.isDebugEnabled() )
				ioe.printStackTrace();
			if( error == 0 )
				error = SOCKET_ERROR;
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_sendBackup_could_not_send_backup_file" ) + " " + ioe.getMessage() );
			throw new TransferException( COMMS_ERROR_STR );	
		}
		finally {
			if( showProgress )
				stats.finished();
		}
		
		bout.flush();

		// The server processes the upload and may send busy bytes first; the result byte is
		// followed by the updated sizes.
		int response = serverBusy();
		
		backupsize = din.readLong();				
	 	briefcasesize = din.readLong();
		
		if( response != 0 ) {
			
			switch( response ) {
			 	
			 	// A patch error is partly successful: the server sends the list of failed files,
			 	// which becomes response, and the backup still counts as transferred.
			 	case SERVER_PATCH_ERROR:			 		
			 		error = PATCH_ERROR;
			 		logger.prlogErr( logmessages.getString( "A_B_C_Error_while_processing_files_on_server_retrieving_list" ) );
					logError( logmessages.getString( "A_B_C_Error_while_processing_files_on_server_retrieving_list" ) );			 		
			 		this.response = readHashFile( "errorlist" );			 			
			 		bout.write( END_OF_PROTOCOL );
			 		bout.flush();
			 		transferOk = true;
			 		break;
			 		
			 	case KEY_ERROR:
			 		error = CRYPT_ERROR;			 	
					logger.prlogErr( logmessages.getString( "A_B_C_Unable_to_process_file_check_encryption_key" ) );
					logError( logmessages.getString( "A_B_C_Unable_to_process_file_check_encryption_key" ) );
					throw new TransferException( "encryption key failed" );
					
				case S_ERR_LIMIT:
					error = BACKUP_LIMIT;
					throw new TransferException( "backup size limit reached" );
					
				default:
					logger.prlogErr( logmessages.getString( "A_B_C_Error_processing_files_on_server_code" ) + " " + response );
					logError( logmessages.getString( "A_B_C_Error_processing_files_on_server_code" ) + " " + response );
					error = SERVER_ERROR;
					throw new TransferException( "error processing files on server" );
	
		 	}		 	
		}
		else {			
			// END_OF_PROTOCOL confirms the result; the server then sends one final byte, which is
			// read below and only warned about when it is not zero.
			bout.write( END_OF_PROTOCOL );
			bout.flush();			 	
			logger.prlog( logmessages.getString( "A_B_C_Backup_successfully_processed_on_server" ) );			
			logMessage( logmessages.getString( "A_B_C_Backup_successfully_processed_on_server" ) );
			transferOk = true;
		}
		
		// Cleared so that a stop pressed during final processing does not make close report the
		// finished backup as INTERRUPTED.
		stopFlag = false;
				
		try {
			int resp = in.read();
			
			if( resp != 0 ) {
				
				if( resp == -1 )
					logger.logWarning( logmessages.getString( "A_B_C_Socket_closed_waiting_final_ACK" ) );
				else
					logger.logWarning( logmessages.getString( "A_B_C_Bad_final_ACK_from_server" ) );
			}			
		}
		catch( Exception ex ) {
			logger.logWarning( logmessages.getString( "A_B_C_No_final_ACK_from_server" ) );			
		}
		
		// The token is stored only on the paths that reach this point, after a success or a patch
		// error.
		storeLastBackupToken();
		
		// For a snapshot server backup the account is disabled on the nameserver and both flags
		// are cleared, so this happens only once; failures here reset error to 0 and only warn,
		// because the backup itself succeeded.
		if( settings.getBoolean( "dr.backup", false ) && settings.getBoolean( "dr.server.backup", false ) ) {
		
			try {				
				close();
				disableAccount();
				settings.setBoolean( "dr.server.backup", false );
				settings.setBoolean( "dr.backup", false );
				
				try {
					BackupCoreFactory.saveUserSettings();
				}
				catch( IOException ioe ) {
					String sMsg = logmessages.getString( "Could_not_save_user_settings" );
					logger.prlogWarn( sMsg );
					logger.logWarning( sMsg + ": " + ioe.getMessage() );
				}
			}
			catch( Exception ex ) {
				error = 0;
				String sMsg = logmessages.getString( "A_B_C_Could_not_send_disable_request" );
				logger.prlogWarn( sMsg );
				logger.logWarning( sMsg + ": " + ex.getMessage() );				
			}							 	
		}			
	}
	
	private void sendBackupSize( long totalSize ) throws IOException  {
		if( logger.isDebugEnabled() )
			logger.logDebug( "sendBackupSize: sending " + totalSize );
		// Within the login exchange, tells the nameserver the selection size in bytes when it
		// exceeds the soft limit.
		bout.write( RECV_BACKUP_SIZE );
		dout.writeLong( totalSize );
		bout.flush();
	}
	
	private void sendIdxFile() throws TransferException, InterruptedException  {
		
		try {			
			boolean sendFullFile = true;
			
			// Index header: 0, then 1 and a patch, or 0 for no patch. A patch is sent as its
			// length, the original size, a 16-byte hash and the patch data, and a zero status
			// accepts it; otherwise the full compressed ".z" index follows with its length.
			bout.write( 0 );
			
			String patchHash = settings.getString( "patch.hash", null );
			String patchSize = settings.getString( "patch.size", null );
			
			if( Files.getFile( Files.PATCHED_INDEX ).exists() &&
					patchHash != null && patchSize != null ) {
				bout.write( 1 );
				
				InputStream streamIn;
				File patchFile = Files.getFile( Files.PATCHED_INDEX );
				
				dout.writeLong( patchFile.length() );				
				dout.writeLong( Long.parseLong( patchSize ) );
				// The hex text from settings is converted into netbuf, and its first 16 bytes go
				// on the wire; 32 hex characters give those 16 bytes.
				HexConvert.HexToBin( patchHash.getBytes(), netbuf );				
				bout.write( netbuf, 0 , 16 );
				
				streamIn = new FileInputStream( patchFile );
				
				try {					
					totalSizeToSend = patchFile.length();
					if( showProgress ) {
						stats.totalReset();			
						stats.setTransferBounds( totalSizeToSend, totalSizeToSend );
					}
					
					progressSend( streamIn, bout, patchFile.length() );					
				}
				finally {
					streamIn.close();					
				}
				
				bout.flush();
				
				// Any non-zero status falls through to sending the full index.
				if( serverBusy() == 0 ) {
					sendFullFile = false;
					indexFileSize = backupStats.patchedIndexFileSize;
				}
			}
			else {
				bout.write( 0 );
			}
			
			if( sendFullFile )  {
				File indexFile = new File( Files.getFile( Files.BACKUP_IDX_FILE ).getAbsolutePath() + ".z" );				
				dout.writeLong( indexFile.length() );
				
				// A patched index that exists but was not used is reported with the size of the
				// full index sent in its place.
				if( Files.getFile( Files.PATCHED_INDEX ).exists() ) {
					//the patch could not be used - issue notification
					String message = logmessages.getString( "A_B_C_Patched_index_file_send_failed" );
					logger.logWarning( message + " " + BackupUtils.dispKb( indexFile.length() ) );
					logger.prlog( message + " " +  BackupUtils.dispKb( indexFile.length() ) );
				}
				
				InputStream streamIn = new FileInputStream( indexFile );
				
				try {
					totalSizeToSend = indexFile.length();
					
					if( showProgress ) {
						stats.totalReset();			
						stats.setTransferBounds( totalSizeToSend, totalSizeToSend );
					}

					progressSend( streamIn, bout, indexFile.length() );					
				}
				finally {
					streamIn.close();					
				}
				
				if( showProgress ) {
					stats.updateProgress();			
					stats.setCurrentFileName( " " );				
				}
				
				bout.flush();
				
				serverBusy();
				
				// The full index is flagged in the request properties so the caller can tell which
				// form was sent.
				indexFileSize = backupStats.patchedIndexFileSize;
				request.getUserInfoProperties().setProperty( "FullIndexFileSent", "true" );				
			}
		}
		catch( IOException ioe ) {
			if( error == 0 )
			{
				error = SOCKET_ERROR;
			}
			logger.prlogErr( COMMS_ERROR_STR );
			logError( logmessages.getString( "A_B_C_sendBackup_could_not_send_backup_index_file" ) + " " + ioe.getMessage() );
			throw new TransferException( COMMS_ERROR_STR );
		}			
	}
	
	private void sendNewKey( String newkey ) throws IOException, TransferException, InterruptedException {
			
		// Sends CHANGE_KEY, the old key twice (default charset, then UTF-8) and the new key, each
		// framed by sendStr with one length byte; the conversion can take a while, so the result
		// is read through serverBusy.
		bout.write( CHANGE_KEY );	 	
		sendStr( skey );
		sendStr( skey, false );
		sendStr( newkey );
		bout.flush();
		logger.prlog( logmessages.getString( "A_B_C_Converting_To_New_Key" ) );
		checkUserCommandResponse( serverBusy() );
		bout.write( END_OF_PROTOCOL );
		bout.flush();

	}
	
	private void sendNewPassword( String newpass ) throws IOException, TransferException {
		
		// The new password goes out only in UTF-8, and the response byte is mapped by
		// checkUserCommandResponse.
		bout.write( CHANGE_PASSWORD );
		sendStr( newpass, false );
		bout.flush();
		
		if( logger.isDebugEnabled() )
			System.out.println( "sendNewPassword: sent" );
		checkUserCommandResponse( in.read() );
	}
	
	private int serverBusy() throws IOException, InterruptedException {
		return serverBusy( true );
	}
	
	/**
	 * While working, the server sends SERVER_BUSY; each one is answered with a zero byte, and the
	 * loop ends on any other byte, including -1. For example, 127, 127, 0 gives two zero replies
	 * and returns 0. A stop is checked after each reply.
	 */
	private int serverBusy( boolean output ) throws IOException, InterruptedException {
		
		if( output ) {
			logger.prlog( logmessages.getString( "A_B_C_Waiting_for_server" ) );			
			logMessage( logmessages.getString( "A_B_C_Waiting_for_server" ) );	
		}
		
		int i = in.read();		
		
		while( i == SERVER_BUSY ) {			
			bout.write( 0 );
			bout.flush();			
			i = in.read();		
			
			if( Thread.currentThread().isInterrupted() || stopFlag ) {
				throw new InterruptedException( INTERRUPTED_STR );				
			}			
			
			wd.reset();
		}
		
		return( i );
	}	
	
	private void waitUntilServerReady() throws TransferException, IOException, InterruptedException {
		
		// Only 0 continues; the two date errors get their own messages, and any other byte,
		// including -1, is SOCKET_ERROR.
		int response = serverBusy();
		
		switch( response ) {			
	
	 		case 0:
	 			break;
	 						
	 		case S_ERR_NO_ARCHIVE_DATES:
	 			logger.prlogErr( logmessages.getString( "A_B_C_No_Previous_Backups_Found" ) );
	 			throw new TransferException( "no archive dates found" );
	 		
	 		case S_ERR_DATE_NOT_FOUND:
	 			logger.prlogErr( logmessages.getString( "A_B_C_The_Specified_Searchdate_Does_Not_Include_Previous_Backups" ) );
	 			throw new TransferException( "specified date not found" );
	 			
	 		default:
	 			
	 			logger.prlogErr( COMMS_ERROR_STR  );
	 			error = SOCKET_ERROR;
	 			throw new TransferException( "comms error" );  	
	 	}		
	}
	
	protected void applyServerInfo( String userInfo, boolean  issueMessages, boolean newUser ) throws IOException , TransferException, InterruptedException , GroupChangeRequiredException {
		
		if( logger.isDebugEnabled() )
			System.out.println( "server info: " + userInfo );
		
		boolean backupTooBig = false;
					
		AccountSettings accountSettings = null;
		
		try {
			// Any failure to parse the login reply XML is BAD_RESPONSE.
			accountSettings = AccountSettings.valueOfLoginReplyXML ( userInfo );
			
			if( logger.isDebugEnabled() )
				System.out.println( "server info as properties :" + accountSettings.toProperties().toString() );
		}
		catch( Exception ex ) {
			//bad response from server
			error = BAD_RESPONSE;
			logger.prlogErr( COMMS_ERROR_STR );
			logger.logError(  logmessages.getString( "A_B_C_Invalid_server_info_text") );
			throw new TransferException( "Invalid server info text" );
		}
			
		//fill the current settings with the server info
		
		request.setUserInfoProperties( accountSettings.toProperties() );
		
		//check if we have a group change for this user
		
		if( accountSettings.newGroupName != null ) {
			// The properties are stored first so the caller handling this exception can read
			// NewGroupName.
			throw new GroupChangeRequiredException();			
		}
		
		//are profiled selections available?
		
		if( accountSettings.profilingUsed ) {
			// Profiled settings from the reply replace the local user settings and selections and
			// are saved; when profiling is off, profiled selections are cleared by applying an
			// empty set.
			try {
				ProfiledUserSettings profiledUserSettings = ProfiledUserSettings.valueOfLoginReplyXML( userInfo );
				Properties p = profiledUserSettings.toProperties();
				
				if( logger.isDebugEnabled() )
					System.out.println( "Profiled settings: " + p.toString() );
				
				BackupCoreFactory.getUserSettings().assignProfiledSettings( p );
				BackupCoreFactory.getUserSettings().setProfilingUsed( true );			
				BackupCoreFactory.saveUserSettings();
			}
			catch( Exception ex ) {
				//bad response from server
				error = BAD_RESPONSE;
				logger.prlogErr( COMMS_ERROR_STR );
				logger.logError(  logmessages.getString( "A_B_C_Invalid_server_info_text") );	
				throw new TransferException( "Invalid server info text" );
			}
			
			//re-create the profiled selections
			
			try {
				ProfiledSelections ps = ProfiledSelections.getInstance();
				
				Properties psProps = ProfiledSelections.valueOfLoginReplyXML( userInfo );
				
				if( psProps != null && psProps.size() > 0 ) {
					ps.applySelections( psProps );
				}				
			}
			catch( Exception ex ) {
				//bad response from server
				error = BAD_RESPONSE;
				logger.prlogErr( COMMS_ERROR_STR );
				logger.logError(  logmessages.getString( "A_B_C_Invalid_server_info_text") );
				throw new TransferException( "Invalid server info text" );
			}
		}	
		else {
			//remove any profiled selections
			
			BackupCoreFactory.getUserSettings().setProfilingUsed( false );			
			BackupCoreFactory.saveUserSettings();
			
			ProfiledSelections ps = ProfiledSelections.getInstance();
			ps.applySelections( new Properties() );			
		}
		
		//assign the remaining fields
		
		displayAdvertOn = accountSettings.displayAdvertOn;
		// Address used by connectToFileserver for the next step.
		serverIP = accountSettings.fileserverIP;
		serverPort = accountSettings.fileserverPort;
		if( logger.isDebugEnabled() )
			logger.logDebug( "getSeverInfo: serverIP: "+ serverIP + " serverPort: " + serverPort );
					
		//store active slave ns
		
	    String activeSlaveNs = accountSettings.slaveNameserverIP;
	    
	    // Only a non-blank slave nameserver address overwrites the stored one, which
	    // switchToSlaveNs reads on later failures.
	    if( activeSlaveNs != null && activeSlaveNs.trim().length() > 0 ) {
	    	settings.setString( "connection.slave_ns", activeSlaveNs );	    	
	    }
	    
		//get user status
		
		userStatus = accountSettings.userStatus;		
		assignedName = accountSettings.fileserverUsername;		
		setProperty( "assignedname", assignedName );			
		bklimit = accountSettings.backupLimit;		
		hardlimit = accountSettings.hardlimit;
		int availableProtoVer = accountSettings.latestVersion;
		
		if( logger.isDebugEnabled() )
			logger.logDebug( "getServerInfo: fileserver name ->" + assignedName +
					" backup limit: " + bklimit + " hard limit: " + hardlimit +
					" server command: " + servercommand +	" latest version:" + availableProtoVer );
		
		// A selection above the soft limit is reported with sendBackupSize, and it is refused only
		// when it also exceeds a positive hardlimit. The refusal is thrown after the closing ack
		// below, so the exchange finishes first.
		if( ( bklimit * ONE_MB ) < totalSelectionSize ) {
			
			sendBackupSize( totalSelectionSize );
			
			boolean continueUp = false;
			
			// a hard backup limit allows the backup to exceed the soft limit
			
			 if( ( hardlimit > 0 ) && 
				 ( hardlimit * ONE_MB >= totalSelectionSize ) ) {
			 	continueUp = true;
			 }
			
			if( !continueUp ) {
				error = BACKUP_LIMIT;
				backupTooBig = true;
			}
		}
		
		// Registration state stored from the previous login, compared with the new userStatus to
		// detect a change.
		int prevRegistered = 0;
		String prevUserStatus = ( String ) con.get( "userstatus" );
		
		if( prevUserStatus != null && prevUserStatus.equals( "registered" ) )
				prevRegistered = REGISTERED_USER;
		
		registered = ( userStatus == REGISTERED_USER );
		
		// The daily message and advert URL are fetched only on request; the advert only for
		// unregistered accounts or when adverts are on.
		if( issueMessages ) {			
			receiveDailyMsg();
			if( dailyMsg != null ) {
				request.getUserInfoProperties().setProperty( "DailyMessage", dailyMsg );
			}
			
			if( displayAdvertOn || !registered ) {
				advertURL = receiveAddURL();
				fireStatusEvent( new LBPEvent( this, LBPEvent.ADD_URL_AVAILABLE ) );
			}
		}
						
		String testVal = ( String ) con.get( "displayadvert" );
		String sTest = "on";
		if( !displayAdvertOn ) {
			sTest = "off";
		}
		
		boolean handleMessages = false;
		
		// The account settings file is rewritten only when status, advert flag or advert URL
		// differ from the stored values, not on every login.
		if( testVal == null || !testVal.equals( sTest ) ) {			
			handleMessages = true;
		}	
				
		testVal = ( String ) con.get( "adverturl" );
		if( testVal == null ) {
			if( advertURL != null )
				handleMessages = true;
		}
		else if( !testVal.equals( advertURL ) ) {			
			handleMessages = true;
		}
		
		if( ( userStatus != prevRegistered ) || handleMessages ) {
		 	
			Properties p = BackupCoreFactory.getAccountSettings();
		 	
		 	if( registered ) {
		 		con.put( "userstatus", "registered" );
		 	}
		 	else {
		 		con.put( "userstatus", "evaluation" );
		 	}
		 	
		 	if( displayAdvertOn )
		 		con.put( "displayadvert", "on" );
		 	else
		 		con.put( "displayadvert", "off" );
		 	if( advertURL == null )
		 		con.remove( "adverturl"  );
		 	else
		 		con.put( "adverturl", advertURL );
		 	
		 	p.putAll( con );
		 	
		 	BackupCoreFactory.saveAccountSettings();
	 		
		 	fireStatusEvent( new LBPEvent( this, LBPEvent.USER_STATUS_CHANGED ) );		 	
		}
				
		// Existing users end the login with byte 4 and an ack; newGroupUser passes newUser true
		// and skips this step.
		if( !newUser ) {		
			//notify server that we are done
			bout.write( 4 );
			bout.flush();
			readAck();
			
			if( backupTooBig )
			{
				error = BACKUP_LIMIT;
				throw new TransferException( "backup limit reached" );
			}	
		}
	}			
	
	private void sendGroupChangeAcknowledgement() throws IOException {
		if( logger.isDebugEnabled() )
			log.debug( "sending group change acknowledgement" );
		bout.write( GROUPCHANGE_ACK );
		bout.flush();
		return;
	}
	
	protected String buildRequest( int id, String name ) {
	
		// For example id 0 and name "Login" produce the header, a request element with the user
		// tag, property tags and analysis, the closing tag and then the app descriptor from "<app"
		// onward.
		return( XML_HEAD + "\n" +
				"<request requestID=\"" + id + "\" name=\"" + name + "\">\n" +
				getUserTag() + "\n" +
				getPropertyTags() + "\n" +
				getBackupAnalysis() +  "\n" + 
				"</request>\n" + 
				appDescriptor.substring( appDescriptor.indexOf( "<app" ) ) );
	}
	
	protected void checkUserCommandResponse( int result ) throws TransferException, IOException {
		
		MessageFormat messageFormat = new MessageFormat( "" );
		String msg;
		String message;
		
		if( logger.isDebugEnabled() ) {
			System.out.println( "returnCode = " + result );
			logger.logFine( "returnCode = " + result );
		}
		
		// Maps a status byte to an error code and message. ACK returns normally, -1 becomes an
		// IOException so that callers' slave fallback applies, and the rest throw
		// TransferException. Codes with no `error` assignment, such as S_ERR_INVALID_INFO, leave
		// callers to fall back to their own default.
		switch( result ) {
			
			case ACK:
				break;
				
			case ALREADY_LOGGED_IN:
				error = LOGIN_ERROR;
				logger.prlogErr( logmessages.getString( "A_B_C_User_Already_Logged_In" ) );
				throw new TransferException( "user logged in" );
				
			case S_ERR_NO_GROUP_SPACE:
				error = LOGIN_ERROR;
				msg = logmessages.getString( "A_B_C_No_More_Allocated_Disk_Space_Available_In_This_Group" );
				logger.prlogErr( msg );
				logError( msg );
				throw new TransferException( msg );
				
			case S_ERR_NO_SERVER_SPACE:
				error = LOGIN_ERROR;
				msg = logmessages.getString( "A_B_C_No_More_Allocated_Disk_Space_Available_on_server" );
				logger.prlogErr( msg );
				logError( msg );
				throw new TransferException( msg );
				
			case S_ERR_NO_MORE_LICENSES:
				try {
					// This code is followed by an int-length message from the server, read before
					// the error is raised.
					String logMsg = readLongStr();
					msg = logmessages.getString( "A_B_C_No_more_licenses_available" );
					logger.prlogErr( msg );
					logger.prlogErr( logMsg );
					logError( msg );
					logError( logMsg );
				}
				catch( IOException ioe ) {
					throw new TransferException( COMMS_ERROR_STR );
				}
				
				error = NO_MORE_LICENSES;
				throw new TransferException( msg );
				
			case S_ERR_INVALID_INFO:
				logger.prlogErr( logmessages.getString( "A_B_C_Invalid_User_Information" ) );				
				throw new TransferException( "invalid user information" );
				
			case S_ERR_USER_EXISTS:
				error = USER_NAME_EXISTS;
				logger.prlogErr( logmessages.getString( "A_B_C_User_Name_Already_Exists_On_System" ) );
				throw new TransferException( "user name exists" );
									
			case S_ERR_CREATE_NOT_ALLOWED:
				logger.prlogErr( logmessages.getString( "A_B_C_Not_allowed_to_create_user" ) + suser );
				logError( logmessages.getString( "A_B_C_User_creation_not_allowed" ) );
				throw new TransferException( "creation not allowed" );
				
			case S_ERR_PLUGIN:
				String plugin = "";
				
				try {
					// The plugin name follows as a one-byte-length string; the same framing is
					// read for S_ERR_APPTYPE below.
					plugin = readStr();
				}
				catch( IOException ioe ) {
					throw new TransferException( COMMS_ERROR_STR );
				}
				catch( TransferException te ) {
					throw te;
				}
							
				messageFormat.applyPattern( logmessages.getString( "A_B_C_Plugin_not_allowed_for_group_TEMPLATE" ) );	
				message = messageFormat.format( new Object[]{ groupname, plugin } );
				error = LOGIN_ERROR;
				logger.prlogErr( message );
				logError( message );
				throw new TransferException( message );
				
				
			case S_ERR_APPTYPE:
				String apptype = "DL";
				
				try {
					apptype = readStr();
				}
				catch( IOException ioe ) {
					throw new TransferException( COMMS_ERROR_STR );
				}
				catch( TransferException te ) {
					throw te;
				}
				
				if( apptype.equals( "DL" ) )
					apptype = "D&L";								
				
				messageFormat.applyPattern( logmessages.getString( "A_B_C_No_app_licenses_available" ) );
							
				message = messageFormat.format( new Object[]{ groupname, apptype } );
				error = LOGIN_ERROR;
				logger.prlogErr( message );
				logError( message );
				throw new TransferException( message );
				
			case S_ERR_USER_LIMIT:
				msg = logmessages.getString( "A_B_C_No_more_users_allowed" );
				logger.prlogErr( msg );
				throw new TransferException( "No more users allowed" );
				
			case S_ERR_GROUP_LIMIT:
				msg = logmessages.getString( "A_B_C_No_More_Users_Allowed_In_This_Group" );
				logger.prlogErr( msg );
				throw new TransferException( msg );
					
			case S_ERR_GROUP_KEY:
				error = LOGIN_ERROR;
				logger.prlogErr( logmessages.getString( "A_B_C_Wrong_Groupkey_Used" ) );
				logError( logmessages.getString( "A_B_C_Wrong_Groupkey_Used" ) );
				throw new TransferException( "wrong groupkey" );
							
			case S_ERR_NO_GROUP:
				error = LOGIN_ERROR;
				logger.prlogErr( logmessages.getString( "A_B_C_No_Group_Name_Found" ) );
				logError( logmessages.getString( "A_B_C_No_Group_Name_Found" ) );
				throw new TransferException( "no group name" );
							
			case S_ERR_CERT_REQUIRED:
				error = LOGIN_ERROR;
				msg = logmessages.getString( "A_B_C_Client_Certificate_Required" );
				logger.prlogErr( msg );
				logError( msg );
				throw new TransferException( msg );
							
			case S_ERR_NO_USER:
				error = LOGIN_ERROR;
				logError( logmessages.getString( "User" ) + " " + suser + " " + logmessages.getString( "A_B_C_Not_Found_On_Server" ) );
				logger.prlogErr( logmessages.getString( "A_B_C_NO_USER" ) );
				throw new TransferException( "user not found" );
							
			case S_ERR_WRONG_PASSWORD:				
				logger.prlogErr( logmessages.getString( "A_B_C_Login_Failed_Check_Username_And_Password" ) );
				logError( logmessages.getString( "A_B_C_Login_Failed_Check_Username_And_Password" ) );
				error = WRONG_PASSWORD;
				throw new TransferException( "wrong password used" );
				
			case S_ERR_REMOTE_DB:
				msg = logmessages.getString( "A_B_C_Remote_database_error_please_contact_support" );
				logger.prlogErr( msg );
				logError( msg );
				throw new TransferException( msg );
				
			case S_ERR_NS_FS_SERVER_COMMS:  
				error = SOCKET_ERROR;
				logger.prlogErr( COMMS_ERROR_STR );
				throw new TransferException( "comms error between servers" );
				
			case S_ERR_SERVER_EXPIRED:
				msg = logmessages.getString( "A_B_C_Backup_server_licence_expired" );
				error = LOGIN_ERROR;
				logger.prlogErr( msg );
				logError( msg );
				throw new TransferException( msg );
				
			case S_ERR_ACCOUNT_DISABLED:
				logger.prlogErr( logmessages.getString( "A_B_C_Your_Account_has_been_disabled" ) );
				logError( logmessages.getString( "A_B_C_Your_Account_has_been_disabled" ) );
				error = LOGIN_ERROR;
				throw new TransferException( "login failed" );
				
			case KEY_ERROR:
				error = CRYPT_ERROR;
				logger.prlogErr( logmessages.getString( "A_B_C_The_Old_Key_Supplied_Seems_To_Be_Wrong" ) );
				throw new TransferException( "wrong key used" );
				
			case -1:
				error = SOCKET_ERROR;
				msg =logmessages.getString( "A_B_C_Connection_closed_by_server" );
				logger.prlogErr( msg );
	  			logger.logError( msg ); 			
	  			throw new IOException( "Connection closed by server" );
				
			case S_ERR_ONLY_RESTORES:
				String msgStr = "Storage Platform will only allow restores";
				error = LOGIN_ERROR;
				logger.prlogErr( msgStr );
				logError( msgStr );
				throw new TransferException( msgStr );
				
			default:
				error = BAD_RESPONSE;
				logger.prlogErr( "The server returned a result code (" + result + ") that is not " );
				logger.prlogErr( "handled by any currently installed plugins" );
				throw new TransferException( "invalid response received" );
		}
	}	
	
	protected void connectToFileserver() throws TransferException {
		boolean _direct = false;
		
		// Snapshot servers: backup requests go to dr.server.backup.* when both dr flags are set,
		// and other requests go to dr.server.recover.* when dr.server.restore is set. The port
		// defaults to 443, and the connection is direct unless the matching use.proxy setting is
		// true.
		if( settings.getBoolean( "dr.backup", false ) && settings.getBoolean( "dr.server.backup", false ) 
				&&  ( request.getRequestGroupID() == LbpRequest.BACKUP_REQUEST ) ) {
			serverIP = settings.getString( "dr.server.backup.address", "" );
			serverPort = settings.getInt( "dr.server.backup.port", 443 );	
			_direct = !settings.getBoolean( "dr.server.backup.use.proxy", false );			
			String message = logmessages.getString( "A_B_C_Logging_in_to_snapshot_server" ) + 
				"(" + serverIP + ":" + serverPort + ")";
			logger.prlogWarn( message );
			logger.logWarning( message );
		}
		else if( settings.getBoolean( "dr.server.restore", false ) && ( request.getRequestGroupID() != LbpRequest.BACKUP_REQUEST ) ) {
			serverIP = settings.getString( "dr.server.recover.address", "" );
			serverPort = settings.getInt( "dr.server.recover.port", 443 );
			_direct = !settings.getBoolean( "dr.server.restore.use.proxy", false );
			
			String message = logmessages.getString( "A_B_C_Logging_in_to_snapshot_server" ) + 
				"(" + serverIP + ":" + serverPort + ")";
			logger.prlogWarn( message );
			logger.logWarning( message );
		}
		else {
			logger.prlog( logmessages.getString( "A_B_C_Logging_in_to_file_server" ) );
		}
		
		openPort( serverIP, serverPort, _direct );		
	}
	
	protected void connectToNameServer() throws TransferException {
		
		if( logger.isDebugEnabled() )
			System.out.println( "Opening connection to nameserver" );
		
		// Listeners hear about the connection attempt before it starts; if opening fails, the
		// slave nameserver is tried once.
		fireStatusEvent( new LBPEvent( this, LBPEvent.CONNECTING_EVENT ) );
			
		try {
		  	openPort( nameServer );
		}
		catch( TransferException te ) {
			if( !switchToSlaveNs() ) {
				throw te;
			}
		}
  }
		
	/**
	 * Drops references and closes any socket still open when the client is collected without
	 * close.
	 */
	protected void finalize() throws Throwable {
		if( logger.isDebugEnabled() )
			logger.logDebug( "BackupClient finalized" );		
		
		callback = null;
		progress = null;
		currentProgress = null;
		con = null;
		
		if( s != null )
			s.close();
		s = null;
		
		super.finalize();
	}
	  
	protected void fireStatusEvent( LBPEvent event ) {		
		// Listeners run on the calling thread, which is the timer's thread when called from
		// actionPerformed.
		Iterator i = listenerList.iterator();
		
		while( i.hasNext() ) {
			( ( LBPEventListener ) i.next() ).statusEvent( event );
		}		
	}
	
	protected String getBackupAnalysis() {
		
		if( backupAnalysis == null )
			return( "" );
		
		StringBuffer data = new StringBuffer();

		// success is "false" when any exception is recorded and "true" with warnings only; no
		// analysis, or an analysis with nothing recorded, adds nothing to the request.
		if( backupAnalysis.hasWarnings() || backupAnalysis.hasExceptions() ) {
			String keyStatus = "true";
			
			if( backupAnalysis.hasExceptions() ) {
				keyStatus = "false";
			}
			
			data.append( "<backup-analysis success=\"" ).append( keyStatus ).append( "\">\n" );
		}
		
		Iterator i = null;
		String key = null;
		String name = null;
		int val = 0;
		
		if( backupAnalysis.hasWarnings() ) {
			
			i = backupAnalysis.getWarningKeys();
			
			while( i.hasNext() ) {
				key = ( String ) i.next();
				name = BackupAnalysis.getReportString( key );				
				val = backupAnalysis.getWarningCount( key );
				data.append( "<warning name=\"" ).append( name ).append( "\" value=\"" ).append( val ).append( "\"/>\n" );				
			}
		}
		
		if( backupAnalysis.hasExceptions() ) {
			
			i = backupAnalysis.getExceptionKeys();
			
			while( i.hasNext() ) {
				key = ( String ) i.next();
				name = BackupAnalysis.getReportString( key );				
				val = backupAnalysis.getExceptionCount( key );				
				data.append( "<exception name=\"" ).append( name ).append( "\" value=\"" ).append( val ).append( "\"/>\n" );				
			}
		}
		
		if( backupAnalysis.hasWarnings() || backupAnalysis.hasExceptions() ) {
			data.append( "</backup-analysis>\n" );
		}
		
		return( data.toString() );
	}
	
	protected String getCurrentBackupToken() {
		// Date.toString text is used as the token, and the Date itself is kept for
		// storeLastBackupToken.
		currentBackupDate = new Date();
		return( currentBackupDate.toString() );
	}
	
	protected Socket getHttpTunnelSocket( String host, int port ) throws IOException, TransferException {
		
		Object[] arguments = null;
		MessageFormat message = new MessageFormat( BackupUtils.getLogMessages().getString( "A_B_C_Connecting_to_HTTP_proxy" ) );
		arguments = new Object[ 2 ];
		arguments[ 0 ] = httpProxy.getName();
		arguments[ 1 ] = Integer.valueOf( httpProxy.getPort() ).toString();
		String sMsg = message.format( arguments );
		logger.prlog( sMsg );
		logger.logFine( sMsg );
		
		Socket sock = null;
					
		try {
			// Proxy authentication failure becomes a TransferException with SOCKET_ERROR; other
			// proxy errors are logged and rethrown, so getTunnelSocket can fall back to a direct
			// connection.
			sock = new HttpTunnelSocket( host, port, httpProxy.getName(), httpProxy.getPort() );			
		}
		catch( ProxyAuthenticationException pae ) {
			logger.prlogErr( logmessages.getString( "A_B_C_Proxy_Authentication_Failed" ) + ": " + pae.getMessage() );
			logger.logError( logmessages.getString( "A_B_C_Proxy_Authentication_Failed" ), pae );			
			error = SOCKET_ERROR;
			throw new TransferException( "Proxy authentication failed" );
		}
		catch( HttpProxyException hpe ) {
			logger.prlogErr( hpe.getMessage() );
			logger.logError( logmessages.getString( "A_B_C_Proxy_connection_error" ), hpe );
			throw hpe;
		}
		catch( UnknownHostException uhe ) {
			logger.prlogErr( logmessages.getString( "A_B_C_HTTP_Proxy_Host_Not_Found" ) );
			logger.logError( logmessages.getString( "A_B_C_HTTP_Proxy_Host_Not_Found" ), uhe );
			throw uhe;
		}
		catch( IOException ioe ) {
			logger.prlogErr( logmessages.getString( "A_B_C_Cannot_Connect_To_HTTP_Proxy_Host" ) );
			logger.logError( logmessages.getString( "A_B_C_Cannot_Connect_To_HTTP_Proxy_Host" ), ioe );
			throw ioe;
		}
		
		return( sock );
	}
	
	protected String getLastBackupToken() {
		return( BackupCoreFactory.getUserSettings().getString( "lastbackuptoken", "NOT AVAILABLE" ) );
	}
	
	protected String getPropertyTags() {
		
		// Values are XML-encoded, names are not; Properties is a Hashtable, so the order of the
		// elements is not fixed.
		Enumeration keys = propertyTags.keys();
		StringBuffer props = new StringBuffer();
		
		while( keys.hasMoreElements() ) {
			String name = ( String ) keys.nextElement();
			props.append( "<property name=\"" ).append( name ).append( "\" value=\"" ).append( XmlUtil.encode( propertyTags.getProperty( name, "" ) ) ).append( "\"/>\n" );
		}
		
		return( props.toString() );
	}
	
	protected Socket getSocksSocket( String host, int port ) throws IOException {		
		
		//clear the system SOCKS settings while our own SOCKS socket connects
		Properties sysProps = System.getProperties();
		
		String propName = "socksProxyHost";
		String proxyHost = sysProps.getProperty( propName );
		
		// socksProxyHost and socksProxyPort are JVM-wide, so other threads opening sockets
		// meanwhile also see them cleared until the finally block restores them.
		sysProps.remove( propName );
		
		propName = "socksProxyPort";
	  	String proxyPort = sysProps.getProperty( propName );
	  	sysProps.remove( propName );
	  	
	  	System.setProperties( sysProps );
		
		SocksSocket sock = null;
		
		Object[] arguments = null;
		MessageFormat message = new MessageFormat( BackupUtils.getLogMessages().getString( "A_B_C_Connecting_to_SOCKS_proxy" ) );
		arguments = new Object[ 2 ];
		arguments[ 0 ] = socksHost;
		arguments[ 1 ] = Integer.valueOf( socksPort );
		String sMsg = message.format( arguments );
		
		logger.prlog( sMsg );
		logger.logFine( sMsg );
		
		try {
			
			sock = new SocksSocket( host, port, socksHost, socksPort, useSocksAuth );
		}
		catch( SocksException se ) {
			logger.prlogErr( logmessages.getString( "A_B_C_SOCKS_Connect_Failed" ) + ": " + se.getMessage() );				
			throw se;
		}
		catch( UnknownHostException uhe ) {
			logger.prlogErr( logmessages.getString( "A_B_C_SOCKS_Host_Not_Found" ) );				
			throw uhe;
		}
		catch( IOException ioe ) {
			logger.prlogErr( logmessages.getString( "A_B_C_Cannot_Connect_To_SOCKS_Host" ) );				
			throw ioe;
		}
		finally {
			
			if( proxyHost != null || proxyPort != null ) {
				//reset system state
				if( proxyHost != null )
				{
					sysProps.setProperty( "socksProxyHost", proxyHost );
				}
				if( proxyPort != null )
				{
					sysProps.setProperty( "socksProxyPort", proxyPort );
				}
				
				System.setProperties( sysProps );
			}			
		}
		
		return( sock );
	}
	
	protected Socket getTunnelSocket( String host, int port, boolean direct ) throws UnknownHostException, IOException, TransferException {
		
		String message =  logmessages.getString( "A_B_C_Connecting_to_Storage_Platform_on" ) + " " + host + ":" + port;
		
		if( logger.isFineEnabled() ) {
			logger.prlog( message );			
		}
		
		logger.logInfo( message );
		
		// direct skips proxies. Otherwise the HTTP proxy is tried when configured, else SOCKS; any
		// proxy failure falls back to a plain Socket with a warning.
		if( !direct ) {
		
			if( useProxy || useSocks ) {
				try {
					if( useProxy ) {
						return( getHttpTunnelSocket( host, port  ) );
					}
					else {
						return( getSocksSocket( host, port ) );
					}								
				}
				catch( Exception ioe ) {
					//try a direct connection
					String warning = logmessages.getString( "A_B_C_Proxy_connect_failed_trying_direct" );
					logger.logWarning( warning );
					logger.prlogWarn( warning );
					return( new Socket( host, port ) );
				}			
			}
			
			return( new Socket( host, port ) );
		}
		else
		{
			return( new Socket( host, port ) );
		}		
	}
	
	
	protected String getUserTag() {
		// Credentials, including the password, are XML-encoded into attributes of the user
		// element.
		return( "<user name=\"" + XmlUtil.encode( suser ) + "\" key=\"" + XmlUtil.encode( skey ) + 
				"\" password=\"" + XmlUtil.encode( spass ) + "\" groupname=\"" + XmlUtil.encode( groupname ) + "\"/>" );
	}	
	
	/**
	 * Silenced after a timeout, so only the timeout itself reaches the log.
	 */
	protected void logError( String error ) {		
		if( timeout )
			return;		
		logger.logError( error );
	}
	
	protected void logMessage( String msg ) {
		if( timeout )
		{
			return;
		}
		logger.logFine( msg );
	}
	
	protected void newGroupUser() throws TransferException, IOException , InterruptedException , GroupChangeException {
		
		// Like getServerInformation, but sends GROUP_COMMAND with the group key as a property and
		// passes newUser true so applyServerInfo skips the closing byte; it has the same single
		// slave fallback and single group change.
		setProperty( "groupkey", groupkey );
		boolean retry = false;
		boolean switchedToSlave = false;
		boolean handledGroupChange = false;
				
		connectToNameServer();
				
		do {
			retry = false;
			
			try {
				bout.write( PROTO_VER_NO );
				String xml = buildRequest( GROUP_COMMAND, "GroupCommand" );
				sendText( xml );
				sendText( xml, false );
				bout.flush();
				
				if( logger.isDebugEnabled() )
					logger.logDebug( "newGroupUser: Waiting for creation response..." );
				
				returnCode = in.read();
				checkUserCommandResponse( returnCode );
				applyServerInfo( receiveText(), false, true );
			}
			catch( IOException ioe ) {				
				if( !switchedToSlave ) {
					switchedToSlave = true;
					if( switchToSlaveNs() ) {
						retry = true;
						continue;
					}
				}
				
				if( !retry )
					throw ioe;		
			}
			catch( GroupChangeRequiredException gce ) {
				if( handledGroupChange )
					throw new GroupChangeException();
				
				String newGroupName = request.getUserInfoProperties().getProperty( "NewGroupName" );
				 
				handledGroupChange = true;
				
				attemptGroupChange( newGroupName );
				retry = true;				
				
				try {
					s.close();
				}
				catch( IOException e ) {
					log.error( e );
				}
				
				connectToNameServer();				
			}
		}
		while( retry );
		
		// Tab-separated result for createNewUser, for example "group\tuser\t500".
		response = groupname + '\t' + suser + '\t' + request.getUserInfoProperties().getProperty( "Limit" );
	}	
	
	protected void openPort( Server nameServer ) throws TransferException {
		openPort( nameServer.getName(), nameServer.getPort() );
	}
	
	protected abstract void openPort( String serverIP, int serverPort ) throws TransferException;
	protected abstract void openPort( String serverIP, int serverPort, boolean direct ) throws TransferException;
	
	protected void progressReceive( DataOutput destination, long size, long startPos, long fileSize ) throws IOException, TransferException, InterruptedException {
  	
  	// Reads at most size minus startPos bytes through SizeLimitedInputStream, counting from
  	// startPos. Write failures on the destination are GENERAL_ERROR, and an early end of stream is
  	// SOCKET_ERROR.
  	long totalRx = startPos;
  	int rxed = 1;
  	InputStream lin = new SizeLimitedInputStream( in, size - startPos );
  	Thread currentThread = Thread.currentThread();
  	
  	if( showProgress ) {
  		stats.currentReset();  		
  		stats.setCurrentSizeToSend( size );
  	}
  	
  	while( ( rxed  = lin.read( netbuf, 0, netbuf.length ) ) > 0 ) {
  		
  		// The interrupt is checked after a read and before writing, so the chunk read at that
  		// moment is not written.
  		if( currentThread.isInterrupted() ) {
  			break;
  		}
  		
  		wd.reset();
  		totalRx += rxed;
  		
  		if( showProgress )  {
  			stats.add( rxed );
  		}
  		
  		try {				
  			destination.write( netbuf, 0, rxed );
  		}
  		catch( IOException ioe ) {
  			
  			String message = logmessages.getString( "A_B_C_Failed_to_write_to_destination_drive" ) + ":" + ioe.getMessage();
  			logError( message );  			
  			logger.prlogErr( message );
  			error = GENERAL_ERROR;
  			throw new TransferException( message );
  		}
  	}
  	
  	if( currentThread.isInterrupted() ) {  		
  		throw new InterruptedException( INTERRUPTED_STR );
  	}  	
  	
  	// Only an early end of stream counts; for example size 1,000 with 600 bytes read and then -1
  	// is an error.
  	if( rxed == -1  && totalRx != size ) {  		
  		String message = logmessages.getString( "A_B_C_Connection_closed_by_server" );
  		logError( message );  
  		logger.prlogErr( message );  		
  		error = SOCKET_ERROR;
  		throw new TransferException( message );  		
  	}
  	
  }
  
  protected void progressReceive( InputStream source, DataOutput destination, long startPos, long totalSize, boolean init ) throws IOException, TransferException, InterruptedException {
  	
  	// Same loop as above, but reads the given source until it ends with no size limit; totalSize
  	// is checked only when the source reports end of stream.
  	long totalRx = startPos;
  	int rxed = 1;
  	
  	if( showProgress ) {
  		stats.currentReset();  		
  		stats.setCurrentSizeToSend( totalSize );
  	}
  	
  	Thread currentThread = Thread.currentThread();
  	
  	while( ( rxed  = source.read( netbuf, 0, netbuf.length ) ) > 0 ) {
  		
  		if( currentThread.isInterrupted() ) {
  			break;
  		}
  		
  		wd.reset();
  		totalRx += rxed;
  		
  		if( showProgress )  {
  			stats.add( rxed );
  		}
  		
  		try {				
  			destination.write( netbuf, 0, rxed );
  		}
  		catch( IOException ioe ) {
  			
  			String message = logmessages.getString( "A_B_C_Failed_to_write_to_destination_drive" ) + ":" + ioe.getMessage();
  			logError( message );  			
  			logger.prlogErr( message );
  			error = GENERAL_ERROR;
  			throw new TransferException( message );
  		}
  	}
  	
  	if( currentThread.isInterrupted() ) {  		
  		throw new InterruptedException( INTERRUPTED_STR );
  	}  	
  	
  	if( rxed == -1  && totalRx != totalSize ) {  		
  		String message = logmessages.getString( "A_B_C_Connection_closed_by_server" );
  		logError( message );  
  		logger.prlogErr( message );  		
  		error = SOCKET_ERROR;
  		throw new TransferException( message );  		
  	}
  	
  }
	
  protected void progressSend( InputStream streamIn, OutputStream sendStream, long streamLength ) throws IOException , InterruptedException {
		progressSend( streamIn, sendStream, streamLength, 0 );
	}
  
	protected void progressSend( InputStream streamIn, OutputStream sendStream, long streamLength, long streamPos ) throws IOException , InterruptedException {
		Thread currentThread = Thread.currentThread();
		// The direct loop copies until the input ends, while the throttled path copies
		// streamLength minus streamPos bytes; for example a 10,000-byte file at pos 4,000 copies
		// 6,000. streamPos is counted as already sent in the statistics.
		int sent = 0;
		
		if( showProgress ) {
			stats.currentReset();
  			stats.setCurrentFileSizeSent( streamPos );
  			stats.setCurrentSizeToSend( streamLength );
		}
				
		if( throttledCopier == null ) {
			while( ( sent = streamIn.read( netbuf, 0, netbuf.length  ) ) > 0 && !currentThread.isInterrupted() ) {
				sendStream.write( netbuf, 0, sent );				
				wd.reset( );			
				
				
				if( showProgress ) {
					stats.add( sent );
				}							
			}
		}
		else {
			throttledCopier.setProgressTracker( new ThrottledCopier.ProgressTracker() {
			
				public void bytesCopied( ThrottledCopier tc, long bytes ) {
					wd.reset();
					
					if( showProgress )
						stats.add( ( int ) bytes );
				}
			} );
			
			throttledCopier.copy( streamIn, sendStream, streamLength - streamPos );
		}
		
		// Both paths stop on interrupt, and it is reported here once copying stops.
		if( currentThread.isInterrupted() ) {
			throw new InterruptedException();
		}		
	}	
	
	protected String readLongStr() throws IOException, TransferException {
		
		// Int-length framing: -1 is treated as a closed connection, other negatives as a bad
		// response, and reading loops until the full length arrives.
		int len = din.readInt();
		
		if( len == -1 ) {
			error = SOCKET_ERROR;
			logger.prlogErr( logmessages.getString( "A_B_C_Connection_closed_by_server" ) );
			throw new TransferException( "Connection closed by server" );
		}
		
		if( len < 0 ) {
			logger.prlogErr( COMMS_ERROR_STR );
			error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_readStr_received_incomplete_message" ) );
			throw new TransferException( BAD_RESPONSE_STR );
		}
		
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[ 2048 ];
		int remaining = len;
		
		while( remaining > 0 ) {
			int rxed = in.read( chunk, 0, Math.min( chunk.length, remaining ) );
			if( rxed <= 0 )
				break;
			received.write( chunk, 0, rxed );
			remaining -= rxed;
		}
		
		if( remaining != 0 ) {
			logger.prlogErr( COMMS_ERROR_STR );
			error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_readStr_received_incomplete_message" ) );
			throw new TransferException( BAD_RESPONSE_STR );
		}
		
		return new String( received.toByteArray() );
	}
	
	
	protected String readStr() throws IOException, TransferException {
		
		// One length byte, so 0 to 255 bytes: for example 5 followed by five bytes. A single read
		// must return them all, and they are decoded with the platform charset.
		int len = in.read();
		
		if( len == -1 ) {
			error = SOCKET_ERROR;
			logger.prlogErr( logmessages.getString( "A_B_C_Connection_closed_by_server" ) );
			throw new TransferException( "Connection closed by server" );
		}
		
		byte s[] = new byte[ len ];
		int rxed = 0;		
		
		if( len > 0 )   
			rxed = in.read( s, 0, len );
		else
			rxed = len;
		
		if( rxed != s.length ) {
			logger.prlogErr( COMMS_ERROR_STR );
			error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_readStr_received_incomplete_message" ) );
			throw new TransferException( BAD_RESPONSE_STR );
		}
		
		return new String( s );
	}
	
	
  protected void receiveArcDir( boolean sql ) throws IOException, TransferException, InterruptedException, IndexingException {
		// Sends the date in seconds and waits for an ack. In database mode the index is migrated
		// into the archive database named for that date, which is closed and shut down in finally;
		// otherwise it loads as an IndexFile.
		bout.write( GET_ARC_DIR );		
		dout.writeLong( getArchiveRequestDate() );
		bout.flush();
		readAck();		
		logger.prlog( logmessages.getString( "A_B_C_Receiving_archive_directory" ) );
		
		if( sql ) {
			long indexSize = din.readLong();
			RxMonitorStream rms = new RxMonitorStream( in, wd, progress );
			rms.setMaximum( (int) indexSize / 1024 );		
			IndexFileInputStream indexStream = new IndexFileInputStream( 
					new BufferedInputStream( new ZFileInputStream( rms ) ) );  		
			IndexModel model =  BackupCoreFactory.getIndexModel();
			model.setLogger( logger );
			
			String dbName = model.getArchiveName( ( ( ArchiveDirRequest ) request ).getDirDate().getTime() );			
			
			try {
				model.open( dbName );
				response = model.migrateIndexFile( indexStream.iterator() );
				logger.prlog(  logmessages.getString( "A_B_C_Completing_conversion_process" ) );
			}
			finally {
				model.close();
				model.shutdown();
			}
		}
		else {
			response = receiveIndexFile();
		}
	}
  
	protected void receiveArcFiles() throws IOException , TransferException, InterruptedException {

		// request must be an ArchiveFilesRequest. The compressed list of wanted entries follows,
		// then a status byte in which -1 means the connection closed and other non-zero values are
		// server errors; on 0 the total byte count follows.
		bout.write( GET_ARC_FILES );
		
		ArchiveFilesRequest request = ( ArchiveFilesRequest ) this.request;
		
		if( !request.isStreamedDirect() )
			request.setHotDecompress( hotDecompress );
		
		HashFile getList = request.getHashFile();
		
		logger.prlog( logmessages.getString( "A_B_C_Sending_requested_file_list" ) );
		
		if( getList.size() == 1 )
			logger.logFine( logmessages.getString( "A_B_C_Sending_request_1_file" ) );
		else {
			MessageFormat fmt = new MessageFormat( logmessages.getString( "A_B_C_Sending_request_x_files" ));			
			logger.logFine(  fmt.format( new Object[] { new Integer( getList.size() ) }  ) );
		}

		logger.flush();
		
		ZFileOutputStream zos = new ZFileOutputStream( bout );
		getList.save( zos, false );
		zos.finish();
	 	bout.flush();
	 	
	 	int response = serverBusy();
		
	 	if( response != 0 ) {
	 		if( response == -1 ) {
	 			final String message = logmessages.getString( "A_B_C_Connection_closed_by_server" );
	 	  		logError( message );  	  		
	 	  		logger.prlogErr( message );
	 			error = SOCKET_ERROR;
	 			throw new TransferException( "Connection closed by server" );
	 		}
	 		else {
	 			error = SERVER_ERROR;
	 			logger.prlogErr( logmessages.getString( "A_B_C_Error_retrieving_file_code" ) + ": " + response );
	 			logError( logmessages.getString( "A_B_C_Error_retrieving_file_code" ) + ": " + response );
				throw new TransferException( "server error code - " + response );
	 		}
	 	}

		// Total bytes to receive, used as both progress bounds since nothing has been received
		// yet.
		totalSizeToReceive = din.readLong();
		
	 	if( !request.isStreamedDirect() && !request.isHotDecompress() ) {
	 		File parent = request.getRestoreDir();
	 		if( !parent.exists() && !parent.mkdirs() ) {
	 			String message = logmessages.getString( "A_B_C_Could_not_create_restore_directory" )
	 				+ ": " + parent.toString();
	 			logError( message );
	 			logger.prlogErr( message );
	 			error = GENERAL_ERROR;
	 			throw new TransferException( "Could not create restore directory" );
	 		}	
	 	}
	 	
	 	if( showProgress ) {
	 		stats = new TransferStatistics( TransferStatistics.RECEIVING );
	 		stats.totalReset();
	 		stats.setTransferBounds( totalSizeToReceive, totalSizeToReceive );
	 	}
	 	
	 	PatchStreamConsumer patchStreamConsumer = new PatchStreamConsumer( request, stats, wd, logger, showProgress );
		patchStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		
		UncompressedStreamConsumer uncompressedStreamConsumer = new UncompressedStreamConsumer( request, stats, wd, logger, showProgress );
		uncompressedStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		
		FullStreamConsumer fullStreamConsumer = new FullStreamConsumer( request, stats, wd, logger, showProgress );		
		fullStreamConsumer.setUseBackupApi( settings.getBoolean( "backup.enable.backupapi", false ) );
		
		HashEntryStreamConsumer streamConsumer = null;	
						
		String message = logmessages.getString( "A_B_C_Receiving_files" );
		logger.prlog( message );
		logger.logFine( message );
		logger.flush();
		
		StreamObservable streamObservable = request.getStreamObservable();
		
		if( request.isStreamedDirect() )
			streamObservable.notifyObservers( new  StreamObservation( StreamObservable.START ) );
		
		for( Iterator i=getList.iterator();i.hasNext(); ) {
			
			ExtHashEntry _entry = ( ExtHashEntry ) i.next();
			
			if( showProgress ) {
				stats.setCurrentFileName( _entry.getFdata().getFileName() );
			}
			
			if( request.isStreamedDirect() )
				streamObservable.notifyObservers( new  StreamObservation( StreamObservable.FILE_START, _entry ) );
			
			streamConsumer = null;
			char entryType = ( char ) in.read();
			
			switch( entryType ) {
				case 'f':
					streamConsumer = fullStreamConsumer;
					break;
					
				case 'p':
					streamConsumer =  patchStreamConsumer;
					break;
					
				case 'u':
					streamConsumer = uncompressedStreamConsumer;
					break;
			}
			
			if( streamConsumer == null ) {
				error = SOCKET_ERROR;
				logger.prlogErr( COMMS_ERROR_STR );
				logger.logError( COMMS_ERROR_STR + ": " + logmessages.getString( "A_B_C_Invalid_file_type" ) );
				
				if( request.isStreamedDirect() )
					streamObservable.notifyObservers( new  StreamObservation( StreamObservable.ERROR, _entry ) );
				
		 		throw new TransferException( COMMS_ERROR_STR + ": " + logmessages.getString( "A_B_C_Invalid_file_type" ) );
			}
			
			// 'p' and 'u' data are preceded by busy polling, and 'p' ends with a zero byte from
			// the client.
			if( entryType == 'p' || entryType == 'u' ) {
				serverBusy( false );
			}
			
			try {
				streamConsumer.consumeStream( in, _entry );
				
				if( entryType == 'p' ) {
					bout.write( 0 );
					bout.flush();
				}
			}
			catch( IOException ioe ) {
				request.addErrorEntry( _entry );
				i.remove();
				
				if( request.isStreamedDirect() )
					streamObservable.notifyObservers( new  StreamObservation( StreamObservable.ERROR, _entry ) );
				
				throw ioe;
			}
			catch( TransferException te ) {
				logger.prlogErr( te.getMessage() );
				logger.logError( te.getMessage() );
				// The consumer's error code is taken as the cause before the entry is recorded as
				// failed.
				error = streamConsumer.getError();
				request.addErrorEntry( _entry );
				i.remove();
				
				if( request.isStreamedDirect() )
					streamObservable.notifyObservers( new  StreamObservation( StreamObservable.ERROR, _entry ) );
				
				throw te;
			}
			finally {
				streamConsumer.finish();
			}
			
			if( request.isStreamedDirect() )
				streamObservable.notifyObservers( new  StreamObservation( StreamObservable.FILE_END, _entry ) );
			
			// Entries are removed once received as well as on failure, so when the loop stops
			// early getList holds only the entries not yet attempted.
			i.remove();
			
			if( hotDecompress && request.isRestorePermissions() ) {
				if( request.isToOriginalLocation() )
					RestoreCommand.setMetaInfo( _entry.getFdata().getAbsoluteFileName(),
							( ( SearchData ) _entry.getFdata() ).getIndexRowEntry(), logger );
				else
					RestoreCommand.setMetaInfo( streamConsumer.getOutFile().getAbsolutePath(),
							( ( SearchData ) _entry.getFdata() ).getIndexRowEntry(), logger );
				
				logger.logFine( logmessages.getString( "PR_D_Restored_a_file" ) + " " + _entry.getFdata().getAbsoluteFileName() );
			}
			else {
				request.addRetrievedEntry( _entry );
			}
		}
		
		if( request.isStreamedDirect() )
			streamObservable.notifyObservers( new  StreamObservation( StreamObservable.END ) );
		
		if( showProgress ) {
			stats.setCurrentFileName( " " );
			stats.finished();
		}
		
		// A trailing status byte is read and ignored, along with any error reading it.
		try {
			// consume the final response code
			in.read();
		}
		catch( IOException ioe ) {
		}
	}
	
	protected void receiveDateList() throws TransferException, IOException , InterruptedException{
		bout.write( GET_DATE_LIST );
		bout.flush();
		
		// On ACK two date lists follow, each read by receiveDates and stored in response as a
		// long[2][].
		int result = in.read();
		
		switch( result ) {
		
			case ACK:
				long[][] dateList = new long[ 2 ][];				
				dateList[ 0 ] = receiveDates();
				dateList[ 1 ] = receiveDates();
				response = dateList;
				break;
			
			case S_ERR_NO_ARCHIVE_DATES:
				error = ERROR_HANDLED;
				logger.prlog( logmessages.getString( "A_B_C_No_archive_dates_available" ) );
				logger.logError( logmessages.getString( "A_B_C_No_archive_dates_available" ) );
				throw new TransferException( "no archive dates" );
				
			default:				
				error = BAD_RESPONSE;
				logger.prlogErr( COMMS_ERROR_STR );
				throw new TransferException( "comms error" );  			 			
		}
	}
	
	protected long[] receiveDates() throws IOException, InterruptedException {
	 	// An int count, then that many dates in seconds, converted to milliseconds and reversed;
	 	// for example 10, 20, 30 from the server become 30000, 20000, 10000.
	 	int size = din.readInt();
	 	
	 	if( size < 0 )
	 		throw new IOException( "invalid date list size" );
	 	
	 	List received = new ArrayList();
	 	
	 	for( int i = 0; i < size; i++ ) {
	 		received.add( new Long( din.readLong() * 1000 ) );
	 	}
	 	
	 	long[] data;
	 	data = new long[ size ];
	 	
	 	for( int i = 0; i < size; i++ ) {
	 		data[ i ] = ( ( Long ) received.get( size - 1 - i ) ).longValue();
	 	}
	 	
	 	return data;
	}
		
	protected String receiveText () throws IOException, TransferException {	  	
				
		// Int-length framing that matches sendText: 0 gives "", sizes above 65535 are refused, and
		// reading loops until the full length arrives.
		int size = din.readInt(); 	
		
		if( logger.isDebugEnabled() )
			logger.logDebug( "receiveText: size = " + size );
				
		if( size == 0 )
			return "";
		
		if( size > 65535 )
			throw new IOException( "invalid string size" );
		
		byte[] tmp = new byte[ size ];
	
		int rxed = 0;
		
		while( rxed < tmp.length ) {
			int n = in.read( tmp, rxed, tmp.length - rxed );
			if( n <= 0 )
				break;
			rxed += n;
		}
		
		if( logger.isDebugEnabled() )
			logger.logDebug( "receiveText: rxed = " + rxed );
		
		if( rxed != tmp.length ) {
			logger.prlogErr( COMMS_ERROR_STR );
			error = SOCKET_ERROR;
			logError( logmessages.getString( "A_B_C_readText_received_incomplete_message" ) );
			throw new TransferException( BAD_RESPONSE_STR );
		}
			
		return new String( tmp );
	}
	
	protected void sendFileServerRequest() throws TransferException, IOException {
		
		bout.write( PROTO_VER_NO );
		
		String name = "";
		// The request name follows the request group; an unknown group is sent with an empty name.
		switch( request.getRequestGroupID() ) {
			
			case LbpRequest.BACKUP_REQUEST:
			 	name = "Backup request";
			 	break;
			 	
			case LbpRequest.RESTORE_REQUEST:
				name = "Restore request";
				break;
				
			case LbpRequest.PUSH_RESTORE_REQUEST:
				name = "Push restore request";
				break;
				
			case LbpRequest.SPEED_TEST_REQUEST:
				name = "Line speed test request";
				break;			 				 	
		}
		
		String xml = buildRequest( request.getRequestGroupID(), name );
		sendText( xml );
		sendText( xml, false );
		bout.flush();
		
		if( logger.isDebugEnabled() )
			System.out.println( "checkUser: waiting for userinfo response" );
		returnCode = in.read();
		
		// A non-zero status sets LOGIN_ERROR. S_ERR_INV_SYNCH_TOKEN is only a warning: error and
		// returnCode are reset and the login proceeds.
		if( returnCode != 0 ) {			
			
			if( logger.isDebugEnabled() )
				System.out.println( "checkUser: returnCode = " + returnCode );
			
			error = LOGIN_ERROR;
			
			switch( returnCode ) {
			
				case KEY_ERROR:
					logger.prlogErr( logmessages.getString( "A_B_C_Login_failed_encryption_key_may_be_wrong" ) );
					logError( logmessages.getString( "A_B_C_Login_failed_encryption_key_may_be_wrong" ) );
					throw new TransferException( "login failed, wrong encryption key" );
					
				case S_ERR_CERT_REQUIRED:
					logger.prlogErr( logmessages.getString( "A_B_C_Client_Certificate_Required" ) );
					logError( logmessages.getString( "A_B_C_Client_Certificate_Required" ) );
					throw new TransferException( "no client certificate" );
									
				case ALREADY_LOGGED_IN:
					logger.prlogErr( logmessages.getString( "A_B_C_User_Already_Logged_In" ) );
					logError( logmessages.getString( "A_B_C_User_Already_Logged_In" ) );
					throw new TransferException( "user account currently locked - please try again later" );
					
				case S_ERR_SESSION_EXPIRED:
					logger.prlogErr( logmessages.getString( "A_B_C_Authentication_session_expired" ) );
					throw new TransferException( "session expired" );
				
				case S_ERR_INV_SYNCH_TOKEN:
					logger.prlogWarn( logmessages.getString( "A_B_C_Invalid_synch_token" ) );
					logError( logmessages.getString( "A_B_C_Invalid_synch_token" ) );
					error = 0;
					returnCode = 0;
					break;
					
				default:
					logger.prlogErr( logmessages.getString( "A_B_C_Login_failed" ) );
					logError( logmessages.getString( "A_B_C_Login_failed" ) );
					throw new TransferException( "login failed" );
			}			
		}
	}
	
	protected void sendText( String text ) throws IOException {
		sendText( text, true );
	}
	
	protected void sendText( String text, boolean useDefaultCharset ) throws IOException {
	 	
		try {
			byte[] tmp = null;
			
			if( useDefaultCharset ) {
				tmp = text.getBytes();
			}
			else {
				tmp = text.getBytes( "UTF-8" );
			}
			
			// Int length then bytes; callers send each request twice, in the platform charset and
			// in UTF-8.
			dout.writeInt( tmp.length );
			bout.write( tmp, 0 , tmp.length );
		}
		catch( IOException ioe ) {
			error = SOCKET_ERROR;
			logError( TRANSFER_ERROR_STR );
			throw ioe;
		}
	}
	
	protected void setupProxy( AppDefaults defaults ) {
		
		// Default mode reads SOCKS and HTTP_PROXY from the application defaults, and HTTP wins
		// when both exist. Custom mode uses the SOCKS or HTTP settings, and authentication
		// installs a JVM-wide default Authenticator.
		if( settings.getBoolean( "connection.use_default_proxy", true ) ) {
			Server serverSocks = getServerFromResource( defaults, "SOCKS" );
			
			if( serverSocks != null ) {
				useSocks = true;
				socksHost = serverSocks.getName();
				socksPort = serverSocks.getPort();
			}
			
			httpProxy = getServerFromResource( defaults, "HTTP_PROXY" );
			
			if( this.httpProxy != null ) {
				useSocks = false;
				useProxy = true;
			}			
		}
		else if( settings.getBoolean( "connection.use_proxy", false ) ) {
			
			if( settings.getBoolean( "connection.use_socks_proxy", false ) ) {
				useSocks = true;
				useProxy = false;
				
				Server svr = new Server( settings.getString( "connection.socks_proxy" ) );				
				socksPort = svr.getPort();
				socksHost = svr.getName();				
				
				if( settings.getBoolean( "connection.use_socks5_auth", false ) ) {
					
					if( logger.isDebugEnabled() )
						System.out.println( "[backup_client] setupProxy: socks authentication supplied" );
					
					Authenticator.setDefault( new SocksAuthenticator( settings.getString( "connection.socks_proxy_user" ), 
							settings.getString( "connection.socks_proxy_pass" ) ) );
					useSocksAuth = true;
				}
			}
			else if( settings.getBoolean( "connection.use_http_proxy", false ) ) {
				useProxy = true;
				useSocks = false;
		
				this.httpProxy = new Server( settings.getString( "connection.http_proxy" ) );
				
				if( settings.getBoolean( "connection.use_http_auth", false ) ) {
					
					if( logger.isDebugEnabled() )
						System.out.println( "[backup_client] setupProxy: http authentication supplied" );
					
					SocksAuthenticator.setDefault( new SocksAuthenticator( settings.getString( "connection.http_proxy_user" ), 
							settings.getString( "connection.http_proxy_pass" ) ) );
				}
			}
		}
		else {			
			useProxy = false;
			useSocks = false;
		}
	}
	
	protected void storeLastBackupToken() {		
		// currentBackupDate must have been set by getCurrentBackupToken; a failed save only warns.
		BackupCoreFactory.getUserSettings().setString( "lastbackuptoken", currentBackupDate.toString() );
		
		try {
			BackupCoreFactory.saveUserSettings();
		}
		catch( Exception e ) {
			logger.logWarning( logmessages.getString( "A_B_C_Could_not_save_sync_state" ) );
		}
	}	
	
	protected void verify()  throws TransferException, IOException , InterruptedException {
		
		try {
			// Full login to the nameserver, then a direct openPort to the fileserver without the
			// snapshot override, a file server request and byte 2. A group change failure is
			// logged but not rethrown, and the socket is closed in finally.
			getServerInformation( true );
			openPort( serverIP, serverPort );
			sendFileServerRequest();
			bout.write( 2 );
			bout.flush();
		}
		catch( TransferException re ) {
			throw re; 
		}		
		catch( GroupChangeException gce ) {
			String message = new MessageFormat( logmessages.getString( "A_B_C_Group_change_failed_TEMPLATE" ) )
				.format( new Object[]{ gce.getMessage() } );		
			logger.logError( message );
			if( error == 0 )
				error = CON_PROPERTIES;
		} 
		finally {
			try {
				s.close();
			}
			catch( Exception e ) {
				log.error( e );
			}
		}
	}
	
	/**
	 * Passes reads through while counting bytes, showing the count in KB on the progress
	 * indicator, which must not be null, and resetting wd on each bulk read.
	 */
	private static class RxMonitorStream extends FilterInputStream {
		
		private long rxedBytes = 0;
		private ProgressIndicator progress;
		private TNETimer wd;
		
		public RxMonitorStream( InputStream in, TNETimer wd, ProgressIndicator progress ) {
			super( in );
			this.wd = wd;
			this.progress = progress;
		}
		
		public long getRxedBytes() {
			return rxedBytes;
		}
		
		public int read( byte[] buf, int off, int len ) throws IOException {
			int rxed = super.read( buf, off, len );
			
			rxedBytes += rxed;
			progress.setValue( ( int ) rxedBytes / 1024 );
			
			if( wd != null )
				wd.reset();
			return rxed;
		}
		
		public void setMaximum( int value ) {
			progress.setMaximum( value );
		}
	}
	
	/**
	 * Tracks the overall and per-file byte counts. Add samples the rate into a window of five
	 * readings, one per second or more, with the newest first, and refreshes the progress bars at
	 * most every 200 ms. The messages use the outer class's progress, currentProgress, callback
	 * and string fields.
	 */
	public final class TransferStatistics {
    	
		public static final int SENDING = 0;
    	public static final int RECEIVING = 1;
    	
    	private static final int MAX_VALUES = 5;
    	private static final int ONE_SECOND = 1000;
    	
    	private boolean firstTime = true;
    	private int direction = -1;    	
    	private long totalSizeSent = 0;
    	private long totalSize = 0;
    	private long totalSizeToTransfer = 0;
    	private long statsUpdateTime = 0;
    	private long lastUpdateTime = 0;
    	private long currentFileSizeSent = 0;
    	private long currentSampleSizeSent = 0;
    	private long currentSizeToSend = 0;
    	private String currentFileName = "";
    	private long averageBitRate = 0;
    	private int[] speedArray;
    	private StringBuffer msgBuffer = new StringBuffer();    	
    	private int sampleSize = MAX_VALUES;
    	
    	public TransferStatistics( int direction ) {
    		this( direction, MAX_VALUES );
    	}
    	
    	/**
    	 * The constructor also sets the outer strOf, strAt, strS and strLeft fragments for its
    	 * direction, replacing those of any earlier instance.
    	 */
    	public TransferStatistics( int direction, int sampleSize ) throws IllegalArgumentException {        		
    		
    		if( !( ( direction == SENDING ) || ( direction == RECEIVING ) ) )
    			throw new IllegalArgumentException( "Illegal direction value" );
    		
    		this.direction = direction;
    		this.sampleSize = sampleSize;
    		speedArray = new int[ this.sampleSize ];    		
    		statsUpdateTime = System.currentTimeMillis();  
    		lastUpdateTime  = statsUpdateTime;
    		
    		if( this.direction == SENDING ) {
    			strOf =  " " +	logmessages.getString( "of" ) + " ";    			
    			strAt = " " + logmessages.getString( "A_B_C_sent_at" ) + " ";
    			strS = "/" + logmessages.getString( "s" ) + ", ";
    			strLeft =  " " + logmessages.getString( "A_B_C_left" );
    		}
    		else {	    			
    			strOf =  " " +	logmessages.getString( "of" ) + " ";
    			strAt = " " + logmessages.getString( "A_B_C_received_at" ) + " ";
    			strS = "/" + logmessages.getString( "s" ) + ", ";
    			strLeft =  " " + logmessages.getString( "A_B_C_left" );
    		}
    	}
    	
    	public void add( int val ) {
    		
    		totalSizeSent += val;
    		currentFileSizeSent += val;
    		currentSampleSizeSent += val;
    		
    		long systemTime = System.currentTimeMillis();
    		long timeDiff = systemTime - statsUpdateTime;
    		
    		if( timeDiff >= ONE_SECOND ) {        			
    			shiftValues();
    			// Bytes per second for the elapsed sample; for example 150,000 bytes in 1,500 ms
    			// give 100,000. The first sample fills the whole window so the average starts at
    			// that value.
    			float bps = Math.round ( currentSampleSizeSent * ( 1000f / timeDiff ) );
    			speedArray[ 0 ] = ( int ) bps;
    			
    			if( firstTime ) {
    				Arrays.fill( speedArray, speedArray[ 0 ] );
    				firstTime = false;
    			}
    			
    			if( logger.isDebugEnabled() )
    				System.out.println( "Time is: " + timeDiff );
    			
    			if( logger.isDebugEnabled() )
    				printArray();
    			
    			statsUpdateTime = systemTime;
    			currentSampleSizeSent = 0;
    		}
    		
    		if( ( systemTime - lastUpdateTime ) > 200 ) {
    			updateProgress();
    			lastUpdateTime = systemTime;
    		}   		
    	}
    	
    	public void currentReset() {
    		currentFileSizeSent = 0;
    		currentSizeToSend = 0;
    	}
    	
    	public void finished() {
    		progress.setValue( ( int ) totalSize );
    		currentProgress.setValue( 0 );        		
    	}
    	
    	public void setCurrentFileName( String fileName ) {
    		currentFileName = fileName;
    	}
    	
    	/**
    	 * The starting offset also counts toward the total, so a resumed file shows the bytes
    	 * already on the server as done.
    	 */
    	public void setCurrentFileSizeSent( long val ) {        		
    		currentFileSizeSent = val;        		
    		totalSizeSent += val;
    	}
    	
    	public void setCurrentSizeToSend( long val ) {        		
    		currentSizeToSend = val;        		
    	}
    	
    	public void setTransferBounds( long total, long toTransfer ) {        		
    		
    		totalSize = total;
    		totalSizeToTransfer = toTransfer;        		
    		// Starts the total at what is already on the server; for example total 10 MB with 7 MB
    		// to transfer starts at 3 MB.
    		totalSizeSent = totalSize - totalSizeToTransfer;
    	}
    	
    	public void totalReset() {
    		totalSizeSent = 0;
    		progress.setValue( 0 );
    	}
    	
    	private void calculateAverageBitRate() {
    		
    		long average = 0;
    		
    		for( int i=0;i < speedArray.length; i++ ) {
    			average += speedArray[ i ];
    		}
    		
    		// Plain mean of the five readings in bytes per second.
    		averageBitRate = ( int ) ( ( float ) average / speedArray.length );
    	}
    	
    	private void printArray() {
    		
    		for( int i=0;i < speedArray.length; i++ ) {
    			System.out.print( "[ " + speedArray[ i ] +  " ] " );
    		}
    		
    		System.out.println();
    	}
    	
    	private void shiftValues() {
    		
    		// Moves the readings one slot back to free index 0 for the newest, dropping the
    		// oldest.
    		for( int i=speedArray.length-1; i > 0; i-- ) {
    			speedArray[ i ] = speedArray[ i - 1 ];
    		}        		
    	}
    	
    	private void updateProgress() {
    		
    		// Nothing is shown until the first sample exists. Time left is the remaining bytes
    		// divided by the average rate: 6,000,000 bytes at 100,000 bytes/s shows 60 seconds.
    		if( firstTime )
    			return;
    		
    		calculateAverageBitRate();
    		
    		if( logger.isDebugEnabled() )
    			System.out.println( "totalSizeToTransfer=" + totalSizeToTransfer + " : totalSizeSent=" + totalSizeSent + " : averageBitRate=" + averageBitRate );
    		
    		msgBuffer.setLength( 0 );
    		
    		msgBuffer.append( BackupUtils.dispKb( totalSizeSent ) ).append( strOf ).append( BackupUtils.dispKb( totalSize ) ).append( strAt ).
    			append( BackupUtils.dispKb( averageBitRate ) ).append( strS ).
    			append( BackupUtils.dispTimeDecoded( ( int ) ( ( totalSize - totalSizeSent ) / averageBitRate ) ) ).append( strLeft );
    		
    		currentProgress.setValue( BackupUtils.asPercentage( currentFileSizeSent, currentSizeToSend ) );
    		currentProgress.setMaximum( 100 );
    		
    		// The file name goes to the callback when one is set; otherwise it appears on the part
    		// progress bar.
    		if( callback != null )
    			callback.transferProgress( currentFileName );
    		else
    			currentProgress.setString( currentFileName );
    		
    		progress.setValue( BackupUtils.asPercentage( totalSizeSent, totalSize ) );
    		progress.setMaximum( 100 );
    		progress.setString( msgBuffer.toString() );
    	}
    }
}

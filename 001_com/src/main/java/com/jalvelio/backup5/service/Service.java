/*
 * Runs the backup service: the constructor loads locale resources, sets up the backup core,
 * initialises plugins, and starts the scheduler, the XML-RPC servers and a socket listener for
 * client sessions. Backups, restores and health checks run one at a time. Each runs on its own
 * thread and is held in currentTask, which otherwise points to the shared IdleTask. A finished
 * task calls TaskExit, which keeps its progress log and returns the service to idle. shutDown,
 * reached directly or through the JVM shutdown hook, stops the parts in turn and then waits for
 * the running task to end.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.plugin.PluginLoader;
import com.jalvelio.guiutil.CompoundTask;
import com.jalvelio.locale.AppLocale;
import com.jalvelio.net.AcceptListener;
import com.jalvelio.net.ServerConnection;
import com.jalvelio.util.XmlRpcUtils;
import com.renterex.dialup.DialupManager;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.FileCache;
import com.renterex.fileutils.PropertiesWrapper;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.SchedulerHandler;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.TypeFactory;
import org.apache.xmlrpc.XmlRpcServer;
import org.apache.xmlrpc.secure.SecureWebServer;

public class Service implements ServiceConstants, TaskExitListener, AcceptListener
{
	private static Logger log = Logger.getLogger(Service.class);
	
	public static final int DEFAULT_SE_PORT = 10000;
	public static final int DEFAULT_DL_PORT = 10100;
		
	private ServerConnection				scon;
	private Thread							sconThread;
	private ThreadGroup						clientThreads;
	private CustomWebServer 				remoteWebserver;
	private CustomWebServer 				localWebserver;
		
	/**
	 * One shared instance stands for "no task"; idle is detected by comparing task ids with
	 * IDLE_TASK.
	 */
	private static IdleTask 				idleTask = new IdleTask();
	private ServiceTask 					currentTask;	
	private ResourceBundle 					messages;
	/**
	 * Progress log of the last finished task, copied in TaskExit so it can still be read while
	 * idle.
	 */
	private Vector 							lastMessages = new Vector();
	private String							appDescriptor;
	private Thread 							shutdownHook; 
	
	private ServiceScheduler 				scheduler;
	
	private static Logger logger = Logger.getRootLogger();
	private static Service 					service;
	private PluginLoader loader;
	
	/**
	 * Error code of the last finished task, set in TaskExit.
	 */
	int lastErrorCode = 0;
	
	/**
	 * Set at construction and again whenever a task exits.
	 */
	private long timestamp;
	
	public Service(String[] args)
	{
		try {
			// If the default locale's files are missing, the constructor returns here, before
			// service is assigned or anything is started.
			AppLocale.DEFAULT_LOCALE.verifyFilesExist();
			boolean fellBackToDefault = false;
			try {
				AppLocale.getCurrent().verifyFilesExist();
			} catch (FileNotFoundException fnfe) {
				String msg = "Resource file missing: "+fnfe.getMessage()+". Switching to default locale." ;
				logger.error(msg);
				fellBackToDefault = true;
			}
			// A missing file for the current locale is not fatal; the service continues with the
			// default locale.
			if (fellBackToDefault)
				AppLocale.setCurrent(AppLocale.DEFAULT_LOCALE);
			
			messages = BackupUtils.getLbMessages();
		} catch (FileNotFoundException ex) {
			logger.fatal("Resource file missing: " + ex.getMessage());
			return;
		} catch (Throwable t) {
			logger.fatal("Error initialising locale resources.");
			return;
		}
		
		service=this;
		System.setProperty("a5bp.service", "true");		
		
		BackupCoreFactory.setContext(new FrameworkContext(FrameworkContext.SERVICE_CONTEXT) );
		
		// On non-Windows systems the JVM temp directory is redirected to the backup directory,
		// which is created if absent.
		if (!BackupUtils.win32) {
			File tmpDir = Files.getFile(Files.BACKUP_DIR);					
			System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath());
			logger.debug("Setting java.io.tmpdir to "+tmpDir.getAbsolutePath());
			
			// Need to MkDir tmp if we're going to use it
			try {
				if (!tmpDir.isDirectory()) {
					logger.debug("Creating temp dir "+tmpDir.getAbsolutePath());
					Files.getFile(Files.BACKUP_DIR).mkdirs();
				}					
			} catch (Exception e) {
				logger.error("Error creating temp dir.",e);
			}
		}
		
		BackupCoreFactory.setupFactory(null);
		BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
		currentTask = idleTask;
		timestamp = System.currentTimeMillis();
		// Must run before setAppDescriptor, because appDescriptor is built from the plugin list
		// while plugins load.
		loadAndInstallPlugins();
		BackupCoreFactory.setAppDescriptor(appDescriptor);
		
		scheduler = new ServiceScheduler(this);
		scheduler.start();
		
		// rpc stuff
		UserSettings settings = BackupCoreFactory.getUserSettings();
		RPCServiceProxy rpc = new RPCServiceProxy(this.service);

		XmlRpcUtils.init();
		
		try {
			startLocalRpcServer(rpc);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		
		// The local RPC server always starts; the remote one starts only when this setting is
		// true, and it defaults to false.
		if (settings.getBoolean("service.rpc-server.start", false))
			try {
				startRemoteRpcServer(rpc);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		
		startComms();
		
		// Passes true so shutDown neither removes the hook nor calls System.exit while the JVM is
		// already exiting.
		shutdownHook = new Thread() {
			public void run() {
				log.debug("running shutdown hook");
				shutDown(true);
			}
		}; 
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		DialupManager.setupDefaultInstance(BackupCoreFactory.getAccountSettings(), new DisconnectTask(), 120000);
	}
	
	
	public static Service getInstance()
	{
		return service;
	}
	
	private void startComms()  
	{
		String address = "127.0.0.1";
		int port = DEFAULT_SE_PORT;
		
		Properties props = new Properties();
		PropertiesWrapper pw = new PropertiesWrapper(props);
		
		try {
			pw = new PropertiesWrapper(BackupUtils.loadProperties(Files.getFile(Files.USER_SETTINGS_FILE)));
		} catch (IOException e) {
			logger.warn("Backup properties file not found - using defaults");
		}
		
		address = pw.getString("service.address", address);
		port =  pw.getInt("service.port", port);
		
		clientThreads = new ThreadGroup("clients");		
		
		ServerSocket ssock;
		try {
			// Backlog of 2 pending connections.
			ssock = new ServerSocket(port, 2, InetAddress.getByName(address));
			scon = new ServerConnection(ssock);
			scon.addAcceptListener(this);
			sconThread = new Thread(scon);
	    sconThread.setDaemon(true);
			sconThread.start();
		} catch (IOException e) {
			logger.fatal("Could not bind to socket using address " + address + " and port " + port, e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Gives each accepted client a daemon thread in the clients group running ServiceComms, so
	 * shutDown can interrupt all clients at once. If ServiceComms cannot be created, the socket is
	 * closed.
	 */
	public void newConnection(Socket sock)
	{
		if (log.isDebugEnabled())
			log.debug("client: "+sock.getInetAddress().getHostAddress());
		try {
			Thread t = new Thread(this.clientThreads, new ServiceComms(service, sock), "ServiceCommsThread");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				sock.close();
			} catch (IOException ce) {
				logger.warn("Could not close client socket", ce);
			}
		}
	}
	
	public void shutDown(boolean fromHook)
	{
		logger.info("Shutting down...");
		// removeShutdownHook throws IllegalStateException once the JVM is shutting down, so the
		// hook is removed only on a direct call. That also stops it from running shutDown a second
		// time.
		if (!fromHook)
		{
			synchronized (this)
			{
				if (shutdownHook!=null)
				{					
					Runtime.getRuntime().removeShutdownHook(shutdownHook);
					shutdownHook = null;	
				}
			}
		}
				
		// Order: cancel the task, stop the scheduler, close the listener, interrupt clients, stop
		// both RPC servers, stop plugins, then wait for idle.
		this.cancelTask();
		
		scheduler.interrupt();
		this.sconThread.interrupt();
		this.scon.close();
		
		clientThreads.interrupt();
		
		stopLocalRpcServer();
		
		stopRemoteRpcServer();
		
		try {
			Iterator it = loader.getLoadedPlugins();
			while (it.hasNext())
				((Plugin)it.next()).stop();
		} catch (Exception t) {
			logger.warn("While stopping plugins",t);
		}
		
		
		try
		{
			// Polls every 500 ms. After 30 polls (15 s) it gives up: it returns when called from
			// the hook, and calls System.exit(1) otherwise.
			int c = 0;
			while(this.getCurrentTask().getTaskId()!=ServiceTask.IDLE_TASK){	
				
				if (log.isDebugEnabled())
					log.debug("In shutdown wait");
				
				Thread.sleep(500);
				c++;
				
				if (c==30)
				{
					logger.warn("Shutdown took to long, exiting");
					if (fromHook)
						return;
					System.exit(1);
				}
			}
			
			logger.debug("Shutdown completed, threads left:"+Thread.activeCount());
		}
		catch (InterruptedException e)
		{
			System.out.println("Shutdown interrupted");
		}		
	}

	/**
	 * Reports the remote server only; the local server is not considered.
	 */
	public boolean isRpcRunning() {
		if (this.remoteWebserver==null)
			return false;
		return true;
	}
	
	
	/**
	 * Does nothing if the local server already exists. A saved port of 0, or one that is already
	 * in use, makes the server bind a free port chosen by the system, and that port is then saved
	 * so the next start reuses it.
	 */
	synchronized void startLocalRpcServer(RPCServiceProxy rpc) throws Exception
	{
		if (this.localWebserver==null)
		{
			Logger logger = Logger.getLogger("xml-rpc");
			logger.info("Starting local XML-RPC service");
			
			XmlRpcUtils.init();
			
			UserSettings settings = BackupCoreFactory.getUserSettings();
			int localhostport = settings.getInt("service.rpc-server.localhost.port", 0);
			
			// Must be set before the XmlRpcServer is created so that dates use the UTC type
			// factory.
			System.setProperty(TypeFactory.class.getName(), XmlRpcUtils.UTCDateTypeFactory.class.getName());
			CustomXmlRpcServer srv = new CustomXmlRpcServer();
			srv.setNoPool(true);
			srv.setLocalOnly(true);
			
			InetAddress bindAddress = InetAddress.getByName("localhost");
		
			// fall back to a free port if the saved one is taken
			if (localhostport >0)
			{
				try
				{
					confirmSocketNotBound(bindAddress, localhostport);
				}
				catch (Exception e)
				{
					localhostport = 0;
				}
			}
			
			localWebserver = new CustomWebServer(localhostport, bindAddress, srv);
			
			// All five handler names are routed to the same proxy object.
			localWebserver.addHandler("service", rpc);
			localWebserver.addHandler("model", rpc);
			localWebserver.addHandler("dirinfo", rpc);
			localWebserver.addHandler("selection", rpc);
			localWebserver.addHandler("filterManager", rpc);
			
			
			localWebserver.start();
			
			if (localhostport ==0)
			{
				settings.setInt("service.rpc-server.localhost.port", localWebserver.getPort());
				BackupCoreFactory.saveUserSettings();
			}
		}			
	}
		
	/**
	 * Binds all interfaces when no address is configured or bindall is true, which is the default;
	 * the default port is 9091. A port that is already taken makes confirmSocketNotBound throw,
	 * and no server is created.
	 */
	synchronized void startRemoteRpcServer(RPCServiceProxy rpc) throws Exception
	{
		if (this.remoteWebserver==null)
		{
			Logger logger = Logger.getLogger("xml-rpc");
			logger.info("Starting remote XML-RPC service");
			
			UserSettings settings = BackupCoreFactory.getUserSettings();
			String address = settings.getString("service.rpc-server.address", null);
			int port = settings.getInt("service.rpc-server.port", 9091);
			boolean bindall = settings.getBoolean("service.rpc-server.bindall", true);
			
			System.setProperty(TypeFactory.class.getName(), XmlRpcUtils.UTCDateTypeFactory.class.getName());
			CustomXmlRpcServer srv = new CustomXmlRpcServer();
			srv.setNoPool(true);
					
			if (address==null || bindall)
			{
				confirmSocketNotBound(port);
				remoteWebserver = new CustomWebServer(port, null, srv);
			}
			else
			{				
				InetAddress bindAddress = InetAddress.getByName(address);
				confirmSocketNotBound(bindAddress, port);	
				remoteWebserver = new CustomWebServer(port, bindAddress, srv);
			}
			
			// Same five handler names as the local server, all on one proxy.
			remoteWebserver.addHandler("service", rpc);
			remoteWebserver.addHandler("model", rpc);
			remoteWebserver.addHandler("dirinfo", rpc);
			remoteWebserver.addHandler("selection", rpc);
			remoteWebserver.addHandler("filterManager", rpc);
			
			
			remoteWebserver.start();
			logger.info("Started remote XML-RPC service");
		}		
	}
	
	synchronized void startRemoteRpcServer() throws Exception
	{
		if (this.remoteWebserver==null)
		{
			Logger logger = Logger.getLogger("xml-rpc");
			logger.info("Starting remote rpc service");
			
			RPCServiceProxy rpc = new RPCServiceProxy(this);
			startRemoteRpcServer(rpc);
		}		
	}
	
	/**
	 * Clears the field after shutdown so startLocalRpcServer, which acts only when the field is
	 * null, can create a new server.
	 */
	synchronized void stopLocalRpcServer()
	{
		logger.debug("Enter stopLocalRpcServer()");
		
		if (this.localWebserver!=null)
		{
			Logger logger = Logger.getLogger("xml-rpc");
			logger.info("Stopping local rpc service");
			this.localWebserver.shutdown();
			
			logger.debug("Setting local rpc service to null");
			this.localWebserver = null;
		}
		
		logger.debug("Exit stopLocalRpcServer()");
	}
	
	synchronized void stopRemoteRpcServer()
	{
		logger.debug("Enter stopRemoteRpcServer()");
		
		if (this.remoteWebserver!=null)
		{
			Logger logger = Logger.getLogger("xml-rpc");
			logger.info("Stopping remote rpc service");
			this.remoteWebserver.shutdown();
			
			logger.debug("Setting remote rpc service to null");
			this.remoteWebserver = null;
		}
		
		logger.debug("Exit stopRemoteRpcServer()");
	}
	
	/**
	 * Tests the port by binding and closing a socket on all interfaces; a bind failure is logged
	 * and rethrown to the caller. The finally block frees the port again for the real server.
	 */
	private void confirmSocketNotBound(int port) throws Exception
	{
		ServerSocket socket = null;
		
		try
		{
			socket = new ServerSocket(port);
		}
		catch (Exception e)
		{
			logger.log(Level.ERROR, "Could not bind to socket", e);
			throw e;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
	

	private void confirmSocketNotBound(InetAddress bindaddress, int port)
			throws Exception
	{
		ServerSocket socket = null;
		
		try
		{
			socket = new ServerSocket(port, 10, bindaddress);
		}
		catch (Exception e)
		{
			logger.log(Level.ERROR, "Could not bind to socket", e);
			throw e;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
	
	/**
	 * Initialises every loaded plugin unless its setting "plugins.enabled.uid.<hex uid>" is false,
	 * and it defaults to true. A failing plugin is logged and the rest still initialise. It then
	 * builds appDescriptor from the plugin list and the product name, version and API string.
	 */
	void loadAndInstallPlugins() {
		loader = new PluginLoader();
		
		loader.loadPlugins();
		
		Iterator pluginsIter = loader.getLoadedPlugins();		
		
		while (pluginsIter.hasNext()) {
			try {
				Plugin p = (Plugin)pluginsIter.next();
				if (!BackupCoreFactory.getUserSettings().getBoolean("plugins.enabled.uid." + p.getHexUID(), true))
					continue;
				if (log.isDebugEnabled())
					log.debug("[RenteRex] initializing:"+p.getName());
				p.init();
			} catch (PluginException pe) {
				logger.warn("Could not initialize plugin", pe);
			} catch (Exception e) {
				logger.error("Could not initialize plugin",e);
				e.printStackTrace();
			}
		}
		String backupApiStr = BackupUtils.getBackupApiEnabledStr();
		appDescriptor = BackupUtils.getAppDescriptor(loader.getPluginList(),
				messages.getString("B_5_NAME")+RenteRexGlobals.APPVERSION+backupApiStr);
			
		BackupCoreFactory.getContext().setPluginList(loader.getPluginList());
	}
	
	public synchronized ServiceTask getCurrentTask(){
		return currentTask;
	}
	
	public long getTimeStamp()
	{
		return timestamp;
	}
	
	public synchronized Vector getLastMessages(){
		return lastMessages;
	}
	
	/**
	 * Only a BackupTask exposes its own log; while idle or running any other task, the last
	 * finished task's messages are returned.
	 */
	public synchronized Vector getProgressLog()
	{
		if (currentTask instanceof BackupTask){
			return this.currentTask.getProgressLog();
		}
		else
		{
			return this.lastMessages;
		}
	}
	
	public String getAppDescriptor()
	{
		return appDescriptor;
	}
	
	/**
	 * Returns the newest entry of the running task's log, or of the last finished log when idle;
	 * an empty log gives "".
	 */
	public synchronized String getLastBackupMsg(){
		try{
			if (currentTask.getTaskId()!=ServiceTask.IDLE_TASK){
				Vector v = currentTask.getProgressLog();
				if (v.size()>0)
					return (String)v.get(v.size()-1);
				else
					return "";
			}
			else{
				if (lastMessages.size()>0)
					return (String)lastMessages.get(lastMessages.size()-1);
				else
					return "";
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			if (log.isDebugEnabled()){
				log.error(e);
			}
			return "";
		}
	}
	
	/**
	 * A task inside a transaction is left running; shutDown then waits for it to go idle.
	 */
	public synchronized void cancelTask()
	{
		if (currentTask.getTransactionState() == CompoundTask.TRANSACTION_IN_PROGRESS)
			return;
		
		currentTask.cancel();
	}
	
	/**
	 * Starts a backup only when idle; otherwise the call is ignored without notice.
	 */
	public synchronized void backupNow(){
		if (currentTask.getTaskId()==ServiceTask.IDLE_TASK)
		{
			currentTask = new BackupTask(this, messages);
			Thread taskThread = new Thread((BackupTask)currentTask, "BackupTask");
			taskThread.start();
		}
	}
	
	public synchronized void backupScheduled(){
		if (currentTask.getTaskId()==ServiceTask.IDLE_TASK){
			currentTask = new BackupTask(this, messages, (byte)1);
			Thread taskThread = new Thread((BackupTask)currentTask);
			taskThread.start();
		}
	}
	
	public synchronized void startRestore(Hashtable suData)
	{
		if (currentTask.getTaskId()==ServiceTask.IDLE_TASK){
			
			currentTask = new RestoreTask(this, suData);
			Thread taskThread = new Thread((RestoreTask)currentTask);
			taskThread.start();
		}
	}
	
	/**
	 * If busy, waits once for 200 ms and checks again. It returns false if still busy or
	 * interrupted, and true once the listener restore has started.
	 */
	public synchronized boolean startRestoreListener(Hashtable suData)
			throws IOException
	{
		if (currentTask.getTaskId()!=ServiceTask.IDLE_TASK)
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		
		if (currentTask.getTaskId()==ServiceTask.IDLE_TASK){
			currentTask = new RestoreTask(this, suData, true);
			Thread taskThread = new Thread((RestoreTask)currentTask);
			taskThread.start();
			
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns false when a task is running. The index cache is deleted first and the model closed
	 * in any case; if the file cache then fails, the index cache stays deleted and the message
	 * says so.
	 */
	public synchronized boolean clearCache() throws Exception{
		if (currentTask.getTaskId()!=ServiceTask.IDLE_TASK)
			return false;		
		
		IndexModel backupSetModel = null;
		try {
			backupSetModel = BackupCoreFactory.getIndexModel();
			backupSetModel.deleteCache(null);
		} catch (IndexingException e) {
			throw new Exception("Unable to delete cache in index model: "+e.getMessage(),e);
		} finally {
			if (backupSetModel!=null)
				backupSetModel.close();
		}
		
		FileCache fc = FileCache.getInstance();
		
		try {			
			fc.clearCache();
		} catch (IOException ioe) {
			throw new Exception("Index model cleared, but not file cache: "+ioe.getMessage());
		}
		
		return true;
	}
	
	/**
	 * XML-RPC web server that logs each connection.
	 */
	static class CustomWebServer extends SecureWebServer {

		/**
		 * Static, so each new instance reassigns the logger shared by all.
		 */
		private static Logger logger;

		public CustomWebServer(int port, InetAddress addr, XmlRpcServer server)
		{
			super(port, addr, server);
			logger = Logger.getLogger("xml-rpc");
		}
	
		protected boolean allowConnection(Socket socket)
		{
			logger.debug("Connection from: " + socket.getInetAddress().getHostAddress());
			return super.allowConnection(socket);
		}
		
		/**
		 * Server sockets come from XmlRpcUtils' factory instead of the default one. The listener
		 * sees shutdown() only when accept() times out, so the time-out is kept below the 3 s a
		 * restart waits before it binds the port again.
		 */
		protected ServerSocket createServerSocket(int socket, int i, InetAddress bindaddress) throws Exception
		{
			ServerSocket ss = XmlRpcUtils.sc.getServerSocketFactory().createServerSocket(socket,i, bindaddress);
			ss.setSoTimeout(1000);
			return ss;
		}
		
		public int getPort() {
            // serverSocket is the superclass's listening socket; with port 0 this yields the port
            // the system assigned.
            return serverSocket.getLocalPort();
        }
	}
	
	/**
	 * Disconnects the dial-up link only if it is connected and not grabbed.
	 */
	private class DisconnectTask extends TimerTask {
		public void run() {  
			if (DialupManager.getInstance().isConnectedAndNotGrabbed())
				DialupManager.getInstance().disconnectNow();
		}
	}
	

	/**
	 * Called by a finishing task: keeps its log and error code, returns to the idle task and
	 * refreshes timestamp, all under the service lock.
	 */
	public void TaskExit(ServiceTask task) {
		synchronized (this) {
			lastMessages = task.getProgressLog();
			lastErrorCode = task.getErrorCode();
			currentTask = idleTask;
			timestamp = System.currentTimeMillis();
		}
		log.debug("Service.TaskExit() completed");
	}
	
	/**
	 * Same single 200 ms retry as startRestoreListener.
	 */
	public synchronized boolean startHealthCheck(HealthCheckRequest hcr)
    {
		if (currentTask.getTaskId()!=ServiceTask.IDLE_TASK)
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		
		if (currentTask.getTaskId()==ServiceTask.IDLE_TASK){
			currentTask = new HealthCheckTask(this, hcr);
			Thread taskThread = new Thread((HealthCheckTask)currentTask);
			taskThread.start();
			
			return true;
		}
		else{
			return false;
		}
    }
	
	
	/**
	 * Loads healthcheckresults.txt from the install directory; a missing or unreadable file yields
	 * an empty Properties, which is a Hashtable.
	 */
	public Hashtable getHealthCheckResults() throws IOException
	{		
		Properties props =  new Properties(); 

		File f = new File(Files.getInstallDir(), "healthcheckresults.txt");
		if (f.exists()) {
		    try {
                props = BackupUtils.loadProperties(f);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e);
            }
		}
		
		return props;
	}
	
	
	static class ServiceScheduler extends SchedulerHandler{
		private Service service;
		
		public ServiceScheduler(Service service){
			super(false, false);
			this.service = service;
		}
		
		/**
		 * Skips the run when scheduling is disabled or the connection file is missing;
		 * backupScheduled also ignores the request while another task runs.
		 */
		protected void doBackup(){			
			if (!disabled){
				File f = Files.getFile(Files.CONNECTION_FILE);
				if (!f.exists())
					return;
				
				service.backupScheduled();
			}
			else{
				if (log.isDebugEnabled())
					log.debug("[scheduler] disabled");
			}
		}
	}
	
	private static class IdleTask extends ServiceTask{
		public IdleTask(){
			this.displayCurrentProgress= false;
			this.message = "Idle";
			this.taskId = IDLE_TASK;
		}
		
		/**
		 * Never runs; it exists only to mark the idle state.
		 */
		public void doTask(){}
	}
	
}

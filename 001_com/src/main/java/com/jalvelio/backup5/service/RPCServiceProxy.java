/*
 * Exposes a backup service over XML-RPC. execute() is the single entry point: it checks the
 * caller, then sends the call to this object's public methods through basicInvoker, or to the
 * invokers of the current file-selection session. Each authenticated call records, in
 * thread-locals, whether the caller is an admin and which rights it holds. The static authenticate
 * methods read those thread-locals later on the same thread, so they work only during a call that
 * execute() has already set up. The exposed methods read and write the settings files, the
 * exclusions XML and the log directory, and start backups, restores and health checks on the
 * wrapped Service. A client must call login() to get a session id before any model., dirinfo.,
 * filterManager. or selection. call.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.util.ExtensionFileFilter;
import com.jalvelio.util.XmlRpcUtils;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.LogLineType;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserSettings;
import com.renterex.remote.SessionExpiredException;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.AuthenticationFailed;
import org.apache.xmlrpc.Invoker;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.renterex.lbp.ArchiveDatesRequest;
import org.renterex.lbp.ClientThread;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RPCServiceProxy implements AuthenticatedXmlRpcHandler {
    /**
     * A single log4j logger named "xml-rpc" is shared by the proxy and by the nested
     * Log4JLoggerProxy, which reaches it as an outer static field.
     */
    static private Logger logger = Logger.getLogger("xml-rpc");

    private Service service;
    private Invoker basicInvoker;
    /**
     * Read without a lock in execute() and setSystemSettings(), but replaced only inside the
     * synchronized login()/logout(). Readers copy it into a local first, so a concurrent logout
     * cannot null it between the check and the use.
     */
    private volatile FileSelectionSession fsSession;
    /**
     * Per-thread admin flag, written by execute() before dispatch and read by authenticate(). A
     * thread that never passed through execute() holds null here and fails admin checks.
     */
    private static ThreadLocal rpcAdmin = new ThreadLocal();
    /**
     * Per-thread list of right names granted to a non-admin caller. authenticate(String) looks for
     * "group.SE_" plus the right name in this list.
     */
    private static ThreadLocal rpcRights = new ThreadLocal();
    /**
     * Both cache maps are keyed by "userName:pwdHash" and are only touched while holding this
     * object's monitor. rightsCache holds the rights list and rightsTimeCache holds when that list
     * was fetched.
     */
    private HashMap rightsCache = new HashMap();
    private HashMap rightsTimeCache = new HashMap();
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 5 = 300000, i.e. five minutes.
     */
    private static final int CACHE_SHELF_LIFE_INT = 1000*60*5;



    public RPCServiceProxy(Service backupService) {
        service = backupService;
        // The Invoker targets this object, so "service.*" calls and fallback calls resolve to the
        // public methods declared here.
        basicInvoker = new Invoker(this);
    }


    /**
      * Namespace separator is a period (.), so this is the ONLY Entry
      * point
      */
    public Object execute(String methodName, Vector parameters, String userName, String password) throws Exception {
        // Authentication order is: credentials present, then the unauthenticated test method, then
        // master admin, then client admin, then cached or remotely fetched rights. Dispatch
        // happens only after one of these succeeds.
        Object returnVal = null;
        // Requests without credentials are rejected before anything else, including the test
        // method.
        if (userName == null || password == null) {
            logger.warn("RPC request with user or password missing");
            throw new AuthenticationFailed("RPC request with user or password missing");
        }
        // service.test skips authentication entirely, so the thread-locals are not refreshed for
        // it.
        if (methodName.equals("service.test")) {
            // test method is permitted for all user/passwords
            return basicInvoker.execute(methodName, parameters);
        }
        UserSettings us = BackupCoreFactory.getUserSettings();
        List grantedRights = null;
        // The hash is computed once and reused for both admin checks and as part of the cache key.
        // The plain password is needed only for the remote rights lookup.
        String pwdHash = XmlRpcUtils.getPasswordHash(password);
        boolean admin = XmlRpcUtils.isMasterAdminUser(us, userName, pwdHash);
        if (!admin) {
            admin = XmlRpcUtils.isClientAdminUser(userName, pwdHash);
        }
        if (!admin) {
            // The flag is set to FALSE explicitly so that a reused worker thread cannot keep a
            // TRUE left over from an earlier admin request.
            rpcAdmin.set(Boolean.FALSE);
            grantedRights = getRightsFromCache(userName, pwdHash);
            if (grantedRights == null) {
                // The remote lookup runs only on a cache miss or after expiry. It returns null
                // when remote access is disabled or no rights were granted.
                grantedRights = getRightsFromSP(us, userName, password, pwdHash);
            }
            if (grantedRights != null) {
                rpcRights.set(grantedRights);
                // A non-admin caller must also hold the SE_Login right. Otherwise authenticate
                // throws here, and rights without Login allow no call at all.
                authenticate("Login");
            } else {
                throw new AuthenticationFailed("You do not have permission to interact with this SE");
            }
        } else {
            rpcAdmin.set(Boolean.TRUE);
        }
        // If we made it this far, this request has been authenticated.
        if (methodName.startsWith("service.")) {
            // These two methods take no arguments. Clearing any arguments the client sent lets the
            // call still match their zero-parameter signatures.
            if (methodName.equals("service.getServiceStatusBean") || methodName.equals("service.startBackup")) {
                if (parameters != null) {
                    parameters.clear();
                }
            }
            returnVal = basicInvoker.execute(methodName, parameters);
        } else {
            // A session_id needs to be passed as parameter#1 for any other methods
            Integer paramSessionID = null;
            // A first parameter that is missing or not an Integer leaves paramSessionID null, and
            // the request then ends in SessionExpiredException below.
            try {
                paramSessionID = (Integer)parameters.elementAt(0);
            } catch (Throwable t) {
            	// noop
            }
            // The session id is dropped so that the remaining parameters line up with the target
            // method's own signature.
            parameters.remove(0);
            FileSelectionSession session = fsSession;
            // The call proceeds only if a session exists, has not been invalidated and carries the
            // id the client passed. A stale id from before a later login() fails here.
            if (session != null && session.isActive() && paramSessionID != null && paramSessionID.intValue() == session.getSessionId()) {
                // Marks the session as recently used before dispatching.
                session.touch();
                // The method-name prefix selects which of the session's invokers receives the
                // call. The remaining parameters are passed through unchanged.
                if (methodName.startsWith("model.")) {
                    returnVal = session.modelInvoker.execute(methodName, parameters);
                } else if (methodName.startsWith("dirinfo.")) {
                    returnVal = session.dirInfoInvoker.execute(methodName, parameters);
                } else if (methodName.startsWith("filterManager.")) {
                    returnVal = session.filterManagerInvoker.execute(methodName, parameters);
                } else if (methodName.startsWith("selection.")) {
                    returnVal = session.selectionInvoker.execute(methodName, parameters);
                } else {
                    // fall back on basic Invoker in case method not found in any of the above
                    returnVal = basicInvoker.execute(methodName, parameters);
                }
            } else {
                logger.info("RPC request for session " + paramSessionID + "after session expired");
                throw new SessionExpiredException(paramSessionID);
            }
        }//methodName.startsWith("service.")
        return returnVal;

    }//execute()


// These are all the public methods to be exposed via XML-RPC

    public String test(String echo) {
        return echo;
    }

    /**
     * Requires the Backup right. Returns true once service.backupNow() returns, without reporting
     * how the backup itself ends.
     */
    public boolean startBackup() {
        authenticate("Backup");
        logger.info("Started backup");
        service.backupNow();
        return true;
    }
    /**
     * stopBackup, cancelTask and stopRestore all run the same cancel. They differ only in the
     * check: CancelBackup right, admin only, or CancelRestore right.
     */
    public boolean stopBackup() {
        authenticate("CancelBackup");
        return cancelTaskInner();
    }

    public boolean cancelTask() {
        authenticate();
        return cancelTaskInner();
    }

    /**
     * Methods without their own authenticate call are open to any caller that passed execute(),
     * which for non-admins means holding SE_Login.
     */
    public String getLastMessage() {
        return service.getLastBackupMsg();
    }

    /**
     * While a task runs, this counts that task's progress-log messages; when idle, it counts the
     * messages kept from the last run. getMessage indexes the same source.
     */
    public int getMessageCount() {
        ServiceTask t = service.getCurrentTask();
        int messages = 0;
        if (t.getTaskId() != ServiceTask.IDLE_TASK) {
            messages = t.getProgressLogMsgCount();
        } else {
            messages = service.getLastMessages().size();
        }
        return messages;
    }

    public String getMessage(int pos) {
        String message = "";
        ServiceTask t = service.getCurrentTask();
        // An out-of-range pos in the idle case yields an empty string instead of an exception.
        if (t.getTaskId() != ServiceTask.IDLE_TASK) {
            message = t.getProgressLogMessage(pos);
        } else {
            Vector v = service.getLastMessages();
            if (pos < v.size()) {
                message = (String)v.get(pos);
            }
        }
        return message;
    }

    /**
     * Numbers and flags are wrapped as Integer/Boolean objects because Hashtable values must be
     * objects. The long timestamp is cast to int because XML-RPC integers are 32-bit.
     */
    public Hashtable getServiceStatusBean() {
        logger.info("Status retrieved");
        ServiceTask t = service.getCurrentTask();
        Hashtable current = new Hashtable();
        current.put("messageCount", new Integer(getMessageCount()));
        current.put("lastMessage", getLastMessage());
        current.put("taskMaximum", new Integer(t.getMaximum()));
        current.put("taskCurrentPos", new Integer(t.getValue()));
        current.put("message", t.getMessage());
        current.put("submessage", t.currentTaskDescription());
        current.put("subTaskMaximum", new Integer(t.currentMax()));
        current.put("subTaskCurrentPos", new Integer(t.currentValue()));
        current.put("taskID", new Integer(t.getTaskId()));
        current.put("timestamp", new Integer((int)service.getTimeStamp()));
        current.put("displayCurrentProgress", t.displayCurrentProgress() ? Boolean.TRUE: Boolean.FALSE);
        return current;
    }


    public Vector getProgressLog() {
        logger.info("Progress log retrieved");
        return service.getProgressLog();
    }


    /**
     * Collects the three groups in the shape that setAllSettings expects back.
     */
    public Hashtable getAllSettings() throws Exception {
        Hashtable allSettings = new Hashtable(3);
        allSettings.put("usersettings", getUserSettings());
        allSettings.put("systemsettings", getSystemSettings());
        allSettings.put("excluded", getExcludedFiles());
        return allSettings;
    }


    /**
     * The groups are saved in order: user, system, exclusions. Each setter checks Options again,
     * and if a later step throws, the earlier groups stay saved.
     */
    public boolean setAllSettings(Hashtable allSettings) throws Exception {
        authenticate("Options");
        Hashtable us = (Hashtable)allSettings.get("usersettings");
        Hashtable ss = (Hashtable)allSettings.get("systemsettings");
        Vector excluded = (Vector)allSettings.get("excluded");
        setUserSettings(us);
        setSystemSettings(ss);
        setExcludedFiles(excluded);
        return true;
    }


    /**
     * Properties is a Hashtable, so the loaded file can be returned directly.
     */
    public Hashtable getUserSettings() throws IOException {
        logger.info("User settings retrieved");
        return BackupUtils.loadProperties(Files.getFile(Files.USER_SETTINGS_FILE));
    }

    public Hashtable getSystemSettings() {
        logger.info("System settings retrieved");
        Properties settings = new Properties();
        // A missing or unreadable lockdown file yields an empty Properties object instead of an
        // error.
        try {
            settings = BackupUtils.loadProperties(Files.getFile(Files.LOCKDOWN_FILE));
        } catch (IOException ioEx) {
        	// noop
        }
        return settings;
    }


    public boolean setSystemSettings(Hashtable sysSettings) throws IOException {
        authenticate("Options");
        Properties settings = new Properties();
        settings.putAll(sysSettings);
        BackupUtils.saveLockdownSettings(settings);
        FileSelectionSession session = fsSession;
        // After saving, the live session's exclusion filter is reloaded so that file selection
        // reflects the new lockdown settings straight away.
        if (session != null) session.getFilterManager().reloadExclusionsFilter();
        logger.info("System settings saved");
        return true;
    }


    /**
     * Each element child of the exclusions root becomes "file=name" or "folder=name". Any type
     * other than "file" is reported as folder, and a missing file gives an empty list.
     */
    public Vector getExcludedFiles() throws Exception {
        Vector files = new Vector();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        File f = Files.getFile(Files.EXCLUSIONS_FILE);
        if (f.exists()) {
            Document doc = dBuilder.parse(f);
            NodeList items = doc.getDocumentElement().getChildNodes();
            Element e;
            for (int ii=0; ii<items.getLength(); ii++) {
                if (!(items.item(ii) instanceof Element)) continue;
                e = (Element) items.item(ii);
                String name = e.getAttribute("name");
                if (e.getAttribute("type").equals("file")) {
                    files.add("file="+name);
                } else {
                    files.add("folder="+name);
                }
            }
        }
        return files;
    }


    /**
     * Entries use the "type=name" form from getExcludedFiles. For example "file=a.txt" splits at
     * the first '=' into type "file" and name "a.txt". An entry with no '=' makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public boolean setExcludedFiles(Vector fileList) throws Exception {
        authenticate("Options");
        logger.info("Setting excluded files");
        int count = fileList.size();
        // An empty list deletes the exclusions file instead of writing an empty root element.
        if (count > 0) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element root = doc.createElement("exclusions");
            doc.appendChild(root);
            Element e;
            for (int ii=0; ii<count; ii++) {
                e = doc.createElement("item");
                String file = (String)fileList.elementAt(ii);
                int separatorPos = file.indexOf('=');
                String type = file.substring(0, separatorPos);
                String name = file.substring(separatorPos + 1);
                e.setAttribute("name", name);
                if (type.equals("file")) {
                    e.setAttribute("type", "file");
                } else {
                    e.setAttribute("type", "folder");
                }
                root.appendChild(e);
            }
            // A default Transformer copies the DOM unchanged into the exclusions file, overwriting
            // the previous contents.
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            DOMSource source = new DOMSource(doc);
            File f = Files.getFile(Files.EXCLUSIONS_FILE);
            StreamResult result = new StreamResult(f);
            trans.transform(source, result);
        } else { //Delete file
            File f = Files.getFile(Files.EXCLUSIONS_FILE);
            f.delete();
        }
        return true;
    }


    public boolean setUserSettings(Hashtable userSettings) throws IOException {
        authenticate("Options");
        logger.info("User settings saved");
        UserSettings us = BackupCoreFactory.getUserSettings();
        // Every mandatory.file.* key is removed first, so only those present in the incoming table
        // survive. Other existing keys that the incoming table omits are kept.
        removeMandatoryFiles(us);
        us.getProperties().putAll(userSettings);
        BackupCoreFactory.saveUserSettings();
        return true;
    }


    /**
     * The two overloads are told apart only by the type of the second XML-RPC argument, string or
     * boolean. Both save the settings immediately.
     */
    public String setUserSetting(String key, String val) throws IOException {
        authenticate("Options");
        logger.info("Changed key: " + key);
        BackupCoreFactory.getUserSettings().setString(key, val);
        BackupCoreFactory.saveUserSettings();
        return val;
    }

    public boolean setUserSetting(String key, boolean val) throws IOException {
        authenticate("Options");
        logger.info("Changed key: " + key + ", to value: " + val);
        BackupCoreFactory.getUserSettings().setBoolean(key, val);
        BackupCoreFactory.saveUserSettings();
        return val;
    }


    public String getAppDescriptor() {
        return service.getAppDescriptor();
    }


    /**
     * Each entry's date is parsed from the file name up to the first '.' with the pattern
     * yyyyMMddHHmmss. Size is reported in whole KB with a minimum of 1: 500 bytes gives 1, and
     * 3000 bytes gives 2.
     */
    public Vector getLogfileList() {
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        File logdir = Files.getFile(Files.LOG_DIR);
        // Creates the log directory if it is missing, and returns an empty list if creation fails.
        if (!logdir.exists() && !logdir.mkdirs()) {
            return new Vector();
        }
        File[] files = logdir.listFiles(new ExtensionFileFilter(".log", "Log files"));
        if (files == null) {
            return new Vector();
        }
        Vector logs = new Vector(files.length);
        Date d;
        ParsePosition p = new ParsePosition(0);
        for (int ii = 0; ii < files.length; ii++) {
            String name = files[ii].getName();
            // The shared ParsePosition is advanced by each parse, so it must be reset to 0 for
            // every name.
            p.setIndex(0);
            d = df.parse(name.substring(0, name.indexOf('.')), p);
            Hashtable currentLog = new Hashtable(3);
            currentLog.put("name", name);
            currentLog.put("size", new Integer(Math.max((int)(files[ii].length() / 1024), 1)));
            currentLog.put("date", d);
            logs.addElement(currentLog);
        }

        // .rlog files get the same treatment. If this second listing fails, the .log entries
        // already gathered are still returned.
        File[] files2 = logdir.listFiles(new ExtensionFileFilter(".rlog", "Log files"));
        if (files2 == null) {
            return logs;
        }
        for (int ii = 0; ii < files2.length; ii++) {
            String name = files2[ii].getName();
            p.setIndex(0);
            d = df.parse(name.substring(0, name.indexOf('.')), p);
            Hashtable currentLog = new Hashtable(3);
            currentLog.put("name", name);
            currentLog.put("size", new Integer(Math.max((int)(files2[ii].length() / 1024), 1)));
            currentLog.put("date", d);
            logs.addElement(currentLog);
        }
        return logs;
    }

    public byte[] getLogfile(String logName) throws IOException {
        logger.info("Retrieving log file: " + logName);
        // Comparing getName() with the requested name rejects any name containing a path
        // separator, such as "../x", so only direct children of the log directory are read.
        File logFile = new File(Files.getFile(Files.LOG_DIR), logName);
        if (!logFile.getName().equals(logName)) {
            throw new IOException("Invalid log file name: " + logName);
        }
        // The limit is 15 * 1024 * 1024 = 15728640 bytes.
        if (logFile.length() > 15 * 1024 * 1024) {
            // log files larger than 15 MB are too large to send via XML-RPC
            logger.warn("Log file size to big for RPC");
            throw new IOException("log file to big to send via XML-RPC");
        }
        InputStream fin = new FileInputStream(logFile);
        byte[] buf = new byte[16*1024];
        // The buffer starts at a third of the file size as a guess at the compressed size, and it
        // grows if needed.
        ByteArrayOutputStream bArrOut = new ByteArrayOutputStream((int)(logFile.length()/3));
        OutputStream fout = new DeflaterOutputStream(bArrOut, new Deflater(Deflater.BEST_COMPRESSION));
        int read;
        try {
            while ((read = fin.read(buf, 0, buf.length)) > 0) {
                fout.write(buf, 0, read);
            }
        } finally {
            fin.close();
        }
        // Closing the deflater stream writes the final compressed block. Without it the returned
        // bytes would be incomplete, and the client must inflate them with zlib.
        fout.close();
        return bArrOut.toByteArray();
    }

    public boolean deleteLogfile(String logName) {
        authenticate("Options");
        logger.info("Delete request for log file: " + logName);
        // Uses the same name check as getLogfile. Invalid names return false, and a file that is
        // already absent counts as deleted.
        File logFile = new File(Files.getFile(Files.LOG_DIR), logName);
        if (!logFile.getName().equals(logName)) {
            return false;
        }
        if (logFile.exists()) {
            return logFile.delete();
        }
        return true;
    }

    public Hashtable getAccountSettings() {
        Hashtable account = new Hashtable();
        account.put("accountname", BackupCoreFactory.getAccountSettings().getProperty("suser"));
        account.put("key", BackupCoreFactory.getAccountSettings().getProperty("skey"));
        account.put("groupname", BackupCoreFactory.getDefaults().getString("GROUP_NAME"));
        account.put("installdir", Files.getInstallDir().getAbsolutePath());
        account.put("logdir", Files.getFileName(13));        
        
        return account;
    }


    /**
     * Works only while the service is idle; otherwise it throws. Code 0 returns just the code. Any
     * other code also adds a summary of the most recently modified file in the log directory.
     */
    public Hashtable getLastError() throws Exception {
        Hashtable error = new Hashtable();
        if (service.getCurrentTask().getTaskId() == ServiceTask.IDLE_TASK) { // That is, IDLE
            error.put("code", new Integer(service.lastErrorCode));
            if (service.lastErrorCode != 0) {
                File logDir = Files.getFile(Files.LOG_DIR);
                long latestModTime = 0;
                int latestIndex = 0;
                File[] files = logDir.listFiles();
                // Linear scan for the largest lastModified. Ties keep the earlier index.
                for (int ii = 0; ii < files.length; ii++) {
                    if (files[ii].lastModified() > latestModTime) {
                        latestIndex = ii;
                        latestModTime = files[ii].lastModified();
                    }
                }
                // A newest file dated after the current time is reported as clock skew instead of
                // being summarised.
                if (latestModTime > (new Date()).getTime()) {
                    throw new Exception("Time skew detected in log directory (some logs are newer than current date)");
                } else {
                    error.put("summary", getLogfileSummary(files[latestIndex].getName()));
                }
            }
            return error;
        } else {
            throw new Exception("Service not idle");
        }
    }


    /**
     * Reads the log in two passes. The first keeps every error line and at most 100 warnings. The
     * second keeps every recognised line from roughly the last 1024 characters.
     */
    public Hashtable getLogfileSummary(String logName) throws IOException {
        logger.info("Summary retrieved from file: " + logName);
        File logFile = new File(Files.getFile(Files.LOG_DIR), logName);
        if (!logFile.getName().equals(logName)) {
            throw new IOException("Invalid log file name: " + logName);
        }
        BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
        String line;
        Vector errors = new Vector();
        Vector warnings = new Vector();
        Vector lastLines = new Vector();
        Hashtable summary = new Hashtable();
        summary.put("errors", errors);
        summary.put("warnings", warnings);
        summary.put("lastLines", lastLines);
        // first add error & warning lines
        line = fin.readLine();
        // Refreshes the line-type markers for the current locale before any line is classified.
        LogLineType.updateForLocale();
        while (line != null) {
            if (LogLineType.lineTypeOf(line) == LogLineType.ERROR) {
                errors.add(line);
            } else if (LogLineType.lineTypeOf(line) == LogLineType.WARNING) {
                if (warnings.size() < 100) warnings.add(line);
            }
            line = fin.readLine();
        }
        fin.close();
        fin = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
        // skip counts characters while length() counts bytes, so the tail start is approximate.
        // The first line read after the skip may be a fragment, and it is kept only if lineTypeOf
        // recognises it.
        fin.skip(Math.max(logFile.length() - 1024, 0));
        line = fin.readLine();
        while (line != null) {
            if (LogLineType.lineTypeOf(line) != LogLineType.UNKNOWN) {
                lastLines.add(line);
            }
            line = fin.readLine();
        }
        fin.close();
        return summary;
    }


    /**
     * Runs a restore-date command through the backup library and returns the timestamps as Date
     * objects. The command's log output goes to log4j through Log4JLoggerProxy.
     */
    public Vector getBackupDates() throws Exception {
        SimpleLbpCommand get = new SimpleLbpCommand(ClientThread.RESTORE_DATE_COMMAND, null);
        ArchiveDatesRequest adr = new ArchiveDatesRequest(null);
        Log4JLoggerProxy proxy = new Log4JLoggerProxy();
        BackupUtils.setLogLevel(proxy);
        get.setLogger(proxy);
        get.setRequest(adr);
        get.doTask();
        if (get.getError() == 0) {
            // The first row of the response holds the timestamps in milliseconds, and each one
            // becomes a Date. A null response means no dates, so an empty list is returned.
            long[][] responseRaw = (long[][])get.getResponse();
            if (responseRaw != null) {
                long[] responseTmp = responseRaw[0];
                Vector responseData = new Vector(responseTmp.length);
                for (int ii = 0; ii < responseTmp.length; ii++) {
                    responseData.add(new Date(responseTmp[ii]));
                }
                return responseData;
            } else {
                return new Vector(0);
            }
        } else {
            // lastError holds the last message the command logged at error or fatal level, or ""
            // if there was none.
            throw new Exception("Failed to retrieve backup dates:" + proxy.lastError);
        }
    }


    public boolean startRestore(Hashtable rettabSettings) {
        authenticate("Restore");
        service.startRestore(rettabSettings);
        return true;
    }


    public String startRestoreListener(Hashtable rettabSettings) throws Exception {
        authenticate("Restore");
        // The service refuses the listener when it is not idle, which is reported to the client as
        // an exception.
        if (service.startRestoreListener(rettabSettings)) {
            return "OK";
        } else {
            throw new Exception("Service not IDLE");
        }
    }


    public boolean stopRestore() {
        authenticate("CancelRestore");
        return cancelTaskInner();
    }

    public String clearCache() throws Exception {
        authenticate("Options");
        if (service.clearCache()) {
            return "OK";
        } else {
            throw new Exception("Service not IDLE");
        }
    }


    /**
     * Only one file-selection session exists at a time. A new login invalidates the previous one,
     * so another client's next call with the old id gets SessionExpiredException.
     */
    public synchronized int login() {
        logout();
        fsSession = new FileSelectionSession();
        fsSession.start();
        logger.info("Started new FileSelection Session, id = " + fsSession.getSessionId());
        return fsSession.getSessionId();
    }

    /**
     * Safe to call repeatedly: it always returns true, even with no session.
     */
    public synchronized boolean logout() {
        if (fsSession != null) {
            fsSession.invalidate();
            fsSession = null;
        }
        return true;
    }

    public boolean startHealthCheck(Hashtable htRequest){
        authenticate("Options");
        logger.info("Started health check");
        // The raw table is turned into a request object before the service starts the check.
        HealthCheckRequest hcRequest = HealthCheckRequest.buildRequest(htRequest);
        service.startHealthCheck(hcRequest);
        return true;

    }
    
    public Hashtable getHealthCheckResults() throws Exception{
        authenticate("Options");
        logger.info("Getting health check results");
        return service.getHealthCheckResults();
    }
  


    private boolean cancelTaskInner() {
        logger.info("Cancel called");
        service.cancelTask();
        return true;
    }


    /**
     * Returns null on a miss or when the entry is older than five minutes. For example, an entry
     * stored at t and read at t+301000 ms has delta 301000 > 300000, so it counts as stale. Stale
     * entries are not removed, only overwritten by the next successful fetch.
     */
    private synchronized List getRightsFromCache(String userName, String pwdHash) {
        List r = null;
        String key = userName + ":" + pwdHash;
        r = (List)rightsCache.get(key);
        if (r == null) {
            return null;
        }
        Long time = (Long)rightsTimeCache.get(key);
        long delta = System.currentTimeMillis() - time.longValue();
        if (delta > CACHE_SHELF_LIFE_INT) {
            return null;
        }
        return r;
    }


    private List getRightsFromSP(UserSettings us, String userName, String password, String pwdHash) throws Exception {
        List r = null;
        String[] grantedRights = null;
        // When this setting is false, only admins can use the RPC server, because non-admin
        // callers get no rights.
        if (!us.getBoolean("service.rpc-server.allowspaccess",true)) {
            return r;
        }
        AppDefaults defaults = BackupCoreFactory.getDefaults();
        String serverurl = defaults.getString("SSL_SERVER");
        String groupName = defaults.getString("GROUP_NAME");
        String acctKey = defaults.getString("CREATE_KEY");
        // The caller's own credentials are sent to the configured server together with the group
        // name and key, and the server answers with that user's rights for the group.
        XmlRpcClient rpc = XmlRpcUtils.getRpc(serverurl, userName, password);
        Vector inParams = new Vector();
        inParams.add(groupName);
        inParams.add(acctKey);
        Object response = null;
        try {
            response = (Hashtable)rpc.execute("group.GetRights", inParams);
        } catch (XmlRpcException xmlEx) {
            // Fault code 101 is reported as bad credentials. Any other XML-RPC fault is passed on
            // with its message, and both end the request.
            if (xmlEx.code == 101) {// Invalid account
                throw new AuthenticationFailed("Username or password invalid");
            } else {
                throw new AuthenticationFailed(xmlEx.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Non-XML-RPC failures are treated as an empty response, which grants no rights, so
            // the caller is refused.
            response = new Hashtable();
        }
        Hashtable responseTab = (Hashtable)response;
        Boolean allowedAll = (Boolean)responseTab.get("allowedall");
        // allowedall set to true grants the full ALL_RIGHTS set; otherwise only the listed rights
        // are granted.
        if (allowedAll != null && allowedAll.booleanValue()) {
            grantedRights = RPCRights.ALL_RIGHTS;
        } else {
            Vector grantedRightsVec = (Vector)responseTab.get("rights");
            if (grantedRightsVec != null) {
                grantedRights = new String[grantedRightsVec.size()];
                grantedRightsVec.toArray(grantedRights);
            }
        }
        // An empty or missing rights list is not cached, so the next request asks the server
        // again.
        if (grantedRights == null || grantedRights.length == 0) {
            // No rights were granted to this user
            return r;
        }
        r = Arrays.asList(grantedRights);
        // Taken on the same monitor as getRightsFromCache so that readers never see one map
        // updated without the other.
        synchronized (this) {
            rightsCache.put(userName + ":" + pwdHash, r);
            rightsTimeCache.put(userName + ":" + pwdHash, new Long(System.currentTimeMillis()));
        }
        return r;
    }


    /**
      * Succeeds for admin users, or for other users who hold the
      * given SE right.
      *
      */
    public static boolean authenticate(String right) throws AuthenticationFailed {
        // An admin passes through authenticate(), which returns normally. Otherwise its exception
        // is caught and the thread's rights list is checked, e.g. right "Options" needs
        // "group.SE_Options".
        try {
            authenticate();
            return true;
        } catch (AuthenticationFailed ex) {
            List scopes = (List)rpcRights.get();
            if (scopes != null) {
                if (scopes.contains("group.SE_" + right)) {
                    return true;
                }
            }
        }
        throw new AuthenticationFailed();
    }

    /**
      * method will return without exception if the request is being made
      * by an admin user
      *
      * Exception thrown otherwise.
      */
    public static boolean authenticate() {

        // Only an explicit TRUE passes. Null, set when the thread never went through execute(),
        // fails like FALSE.
        Boolean admin = (Boolean)rpcAdmin.get();
        if (admin != null && admin.booleanValue()) {
            return true;
        }
        throw new AuthenticationFailed();
    }

    private void removeMandatoryFiles(UserSettings us) {
        String key = null;
        // Walks the property keys and removes each key with the mandatory.file. prefix from the
        // settings.
        Enumeration props = us.getProperties().keys();
        while (props.hasMoreElements()) {
            key = (String)props.nextElement();
            if (key.startsWith("mandatory.file.")) {
                us.remove(key);
            }
        }
    }

    /**
     * Adapts the backup library's Logger interface to the log4j logger. It filters by comparing
     * numeric levels, and it remembers the last error or fatal message for getBackupDates to
     * report.
     */
    private static class Log4JLoggerProxy implements com.renterex.fileutils.Logger {
        String lastError = "";
        /**
         * Starts at FINE; BackupUtils.setLogLevel may replace it before a command runs.
         */
        Level logLevel = Level.FINE;

        public void log(Level level, String msg) {
            // A message is dropped when its numeric level is below the threshold's, the same
            // comparison the is*Enabled methods use.
            if (logLevel.getLogLevel() > level.getLogLevel()) return;
            logger.info(msg);
        }

        public void log(Level level, String msg, Throwable t) {
            if (logLevel.getLogLevel() > level.getLogLevel()) return;
            logger.error(msg, t);
        }


        public void logDebug(String msg) {
            if (!isDebugEnabled()) return;
            logger.debug(msg);
        }

        public void logFine(String msg) {
            if (!isFineEnabled()) return;
            logger.info(msg);
        }

        public void logInfo(String msg) {
            if (!isInfoEnabled()) return;
            logger.info(msg);
        }

        public void logMessage(String msg) {
            logInfo(msg);
        }

        public void logWarning(String msg) {
            if (!isWarnEnabled()) return;
            logger.warn(msg);
        }

        public void logError(String msg) {
            logError(msg, null);
        }

        public void logError(String msg, Throwable t) {
            if (!isErrorEnabled()) return;
            // Recorded only when error logging is enabled, so with a stricter threshold lastError
            // stays "".
            lastError = msg;
            logger.error(msg, t);
        }

        public void logFatal(String msg) {
            logFatal(msg, null);
        }

        public void logFatal(String msg, Throwable t) {
            if (!isFatalEnabled()) return;
            lastError = msg;
            logger.error(msg, t);
        }

        /**
         * Progress-log output from the command is discarded, and flush has nothing to do.
         */
        public void prlog(String msg) {}
        public void prlogWarn(String msg) {}
        public void prlogErr(String msg) {}
        public void flush() {}

        public boolean isDebugEnabled() {
            return logLevel.getLogLevel() <= Level.DEBUG.getLogLevel();
        }

        public boolean isFineEnabled() {
            return logLevel.getLogLevel() <= Level.FINE.getLogLevel();
        }

        public boolean isInfoEnabled() {
            return logLevel.getLogLevel() <= Level.INFO.getLogLevel();
        }

        public boolean isWarnEnabled() {
            return logLevel.getLogLevel() <= Level.WARN.getLogLevel();
        }

        public boolean isErrorEnabled() {
            return logLevel.getLogLevel() <= Level.ERROR.getLogLevel();
        }

        public boolean isFatalEnabled() {
            return logLevel.getLogLevel() <= Level.FATAL.getLogLevel();
        }

        public Level getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }
    }
}//RPCServiceProxy().java

/*
 * Counts named warnings and errors that occur during a backup so they can be reported afterwards.
 * addWarning and addException each keep one counter per key in their own map, and the maps are
 * only created on the first add, so queries on an unused analysis return false, null or zero.
 * translateError converts a numeric error code from AbstractBackupClient into one of the error
 * keys and counts it. getReportString turns any key into display text from the report message
 * bundle, falling back to the key itself.
 */
package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.renterex.lbp.AbstractBackupClient;

public class BackupAnalysis implements Serializable{
    // keys for warnings parameter
    public static final String SKIPPED_PERMISSIONS                  = "skipped.permissions";
    public static final String SKIPPED_FILE_NOT_FOUND               = "skipped.file.not.found";
    public static final String SKIPPED_LOCKED                       = "skipped.locked";
    public static final String SKIPPED_UNABLE_TO_READ_FILE          = "skipped.unable.to.read.file";
    public static final String SKIPPED_UNABLE_TO_OPEN_FILE          = "skipped.unable.to.open.file";
    public static final String SKIPPED_UNABLE_TO_WRITE_FILE         = "skipped.unable.to.write.file";
    public static final String SKIPPED_SEGMENTED                    = "skipped.segmented";
    public static final String SKIPPED_UNKNOWN                      = "skipped.unknown";

    public static final String PATCHING_LOCKED                      = "patching.locked";
    public static final String TROUBLE_FILE                         = "trouble.file";

    // keys for exceptions parameter
    public static final String SERVER_NOT_FOUND_STR                 = "error.server.not.found";		    // -1
    public static final String SOCKET_ERROR_STR                     = "error.socket.error"; 		        // -2
    public static final String BAD_RESPONSE_STR                     = "error.bad.response"; 		        // -3
    public static final String TIMEOUT_ERROR_STR                    = "error.timeout.error";  		    // -4
    public static final String LOGIN_ERROR_STR                      = "error.login.error";     		    // -5
    public static final String COMMS_ERRORS_STR                     = "error.comms.error";    		    // -6
    public static final String CONNECTION_ERROR_STR                 = "error.connection.error";		    // -7
    public static final String CON_PROPERTIES_STR                   = "error.connection.properties";    // -8
    public static final String INVALID_DIALUP_SETTINGS_STR          = "error.invalid.dialup.settings";	// -9
    public static final String RAS_NOT_AVAILABLE_STR                = "error.ras.not.available";	    // -10
    public static final String DISCONNECTED_STR                     = "error.disconnected";    		    // -11
    public static final String INTERRUPTED_STR                      = "error.interrupted.by.user";	    // -12
    public static final String USER_NAME_EXISTS_STR                 = "error.user.name.exists";	        // -13
    public static final String WRONG_PASSWORD_STR                   = "error.wrong.password";		    // -14

    public static final String CRYPT_ERROR_STR                      = "error.crypt.error";		        // -15
    public static final String NO_ANSWER_STR                        = "error.no.answer";		        // -16
    public static final String CALC_CRC_ERROR_STR                   = "error.calc.crc.error";		    // -17
    public static final String NEW_VERSION_RESTART_STR              = "error.new.version.restart";      // -18
    public static final String PATCH_ERROR_STR                      = "error.patch.error";		        // -19
    public static final String ENCRYPTION_STARTUP_STR               = "error.encryption.startup";		// -21
    public static final String BACKUP_FILE_STR                      = "error.backup.file";		        // -22
    public static final String UNKNOWN_HOST_STR                     = "error.unknown.host";		        // -23

    public static final String SERVER_ERROR_STR                     = "error.server.error";		        // -24
    public static final String BACKUP_LIMIT_STR                     = "error.backup.limit";		        // -25
    public static final String NO_MORE_USERS_STR                    = "error.no.more.users";		    // -26
    public static final String CRL_ERROR_STR                        = "error.crl.error";		        // -27
    public static final String SSL_ERROR_STR                        = "error.ssl.error";		        // -28
    public static final String ERROR_HANDLED_STR                    = "error.error.handled";		    // -29
    public static final String GENERAL_ERROR_STR                    = "error.general.error";		    // -30
    public static final String DB_ERROR_STR                         = "error.db.error";		            // -31

    public static final String NO_MORE_LICENSES_STR                 = "error.no.more.licenses";		    // -32
    public static final String OUT_OF_MEMORY_STR                    = "error.out.of.memory";		    // -50

    // custom exceptions
    public static final String COULD_NOT_RESUME_BACKUP_STR          = "error.could.not.resume.backup";
    public static final String COULD_NOT_SAVE_SELECTION_SET_STR     = "error.could.not.save.selection.set";
    public static final String COULD_NOT_CREATE_BACKUP              = "error.could.not.create.backup";
    public static final String UNKNOWN_STR                          = "error.unknown";
    public static final String INSUFFICIENT_TEMP_SPACE              = "error.insufficient.temp.space";
    public static final String INSUFFICIENT_CACHE_SPACE             = "error.insufficient.cache.space";
    public static final String INSUFFICIENT_LOGS_SPACE              = "error.insufficient.logs.space";
    public static final String INSUFFICIENT_LOCAL_SPACE             = "error.insufficient.local.space";

    // plugin errors
    public static final String PLUGIN_ERROR                         = "error.plugin.generic";
    public static final String PLUGIN_ERROR_SMR                     = "error.plugin.smr";
    public static final String PLUGIN_ERROR_GROUPWISE               = "error.plugin.groupwise";
    public static final String PLUGIN_ERROR_DOMINO5                 = "error.plugin.domino5";
    public static final String PLUGIN_ERROR_DOMINO65                = "error.plugin.domino65";
    public static final String PLUGIN_ERROR_EXCHANGE5               = "error.plugin.exchange5";
    public static final String PLUGIN_ERROR_EXCHANGE                = "error.plugin.exchange";
    public static final String PLUGIN_ERROR_SQLSERVER               = "error.plugin.sqlserver";
    public static final String PLUGIN_ERROR_ORACLE                  = "error.plugin.oracle";
    public static final String PLUGIN_ERROR_SCRIPT                  = "error.plugin.script";
    public static final String PLUGIN_ERROR_SIMS                    = "error.plugin.sims";
    public static final String PLUGIN_ERROR_STATE                   = "error.plugin.state";
    public static final String PLUGIN_ERROR_SYBASE                  = "error.plugin.sybase";
    public static final String PLUGIN_ERROR_SHAREPOINT              = "error.plugin.sharepoint";
    public static final String PLUGIN_ERROR_SQL                     = "error.plugin.sql";

    // plugin warnings
    public static final String PLUGIN_WARNING                       = "warning.plugin.generic";
    public static final String PLUGIN_WARNING_SMR                   = "warning.plugin.smr";
    public static final String PLUGIN_WARNING_GROUPWISE             = "warning.plugin.groupwise";
    public static final String PLUGIN_WARNING_DOMINO5               = "warning.plugin.domino5";
    public static final String PLUGIN_WARNING_DOMINO65              = "warning.plugin.domino65";
    public static final String PLUGIN_WARNING_EXCHANGE5             = "warning.plugin.exchange5";
    public static final String PLUGIN_WARNING_EXCHANGE              = "warning.plugin.exchange";
    public static final String PLUGIN_WARNING_SQLSERVER             = "warning.plugin.sqlserver";
    public static final String PLUGIN_WARNING_ORACLE                = "warning.plugin.oracle";
    public static final String PLUGIN_WARNING_SCRIPT                = "warning.plugin.script";
    public static final String PLUGIN_WARNING_SIMS                  = "warning.plugin.sims";
    public static final String PLUGIN_WARNING_STATE                 = "warning.plugin.state";
    public static final String PLUGIN_WARNING_SYBASE                = "warning.plugin.sybase";
    public static final String PLUGIN_WARNING_SHAREPOINT            = "warning.plugin.sharepoint";
    public static final String PLUGIN_WARNING_SQL                   = "warning.plugin.sql";

    /**
     * Key to counter map for warnings; null until the first addWarning, which the query methods
     * treat as empty.
     */
    private HashMap<String,AnalysisItem> warnings;
    /**
     * Same lazy scheme for error keys; translateError also fills this map.
     */
    private HashMap<String,AnalysisItem> exceptions;

    /**
     * Looks up or creates the counter, then increments it, so the first call for a key leaves a
     * count of 1 and a second call with SKIPPED_LOCKED makes it 2. A null key is stored like any
     * other, since HashMap accepts one.
     */
    public void addWarning( String key ){
        if( warnings == null )warnings = new HashMap<String,AnalysisItem>();
        AnalysisItem item = warnings.get(key);
        if( item == null ){
            item = new AnalysisItem(key);
            warnings.put(key, item);
        }
        item.increment();
    }

    /**
     * Mirrors addWarning on the separate exceptions map; a key counted here does not affect
     * getWarningCount.
     */
    public void addException( String key ){
        if( exceptions == null )exceptions = new HashMap<String,AnalysisItem>();
        AnalysisItem item = exceptions.get(key);
        if( item == null ){
            item = new AnalysisItem(key);
            exceptions.put(key, item);
        }
        item.increment();
    }

    public boolean hasWarnings(){
        return warnings == null ? false : !warnings.isEmpty();
    }

    /**
     * Returns null rather than an empty iterator when nothing was ever added, so callers must
     * check hasWarnings or test for null first; key order is HashMap's and unspecified.
     */
    public Iterator getWarningKeys(){
        return warnings == null ? null : warnings.keySet().iterator();
    }

    public boolean hasExceptions(){
        return exceptions == null ? false : !exceptions.isEmpty();
    }

    /**
     * Same null-when-unused contract as getWarningKeys.
     */
    public Iterator getExceptionKeys(){
        return exceptions == null ? null : exceptions.keySet().iterator();
    }

    /**
     * Catching Throwable covers a missing bundle entry as well as a failure to get the bundle, so
     * a key with no text is shown raw: getReportString("error.unknown") yields "error.unknown" if
     * the bundle lacks it.
     */
    public static String getReportString(String key){
        try{
            return BackupUtils.getReportMessages().getString(key);
        }catch(Throwable ex){
        	return key;
        }
    }

    /**
     * Adds a suitable key to the exception keys
     */
    public void translateError( int errorID ){
        // Code 0 means no error and records nothing. Any nonzero code without a case below is
        // counted under UNKNOWN_STR, so each nonzero call adds exactly one count to the exceptions
        // map.
        if( errorID != 0 ){
            // Case labels must be compile-time constants, so AbstractBackupClient's codes are
            // constant fields; two with the same value would not compile.
            switch( errorID ){
                case AbstractBackupClient.SERVER_NOT_FOUND: addException(SERVER_NOT_FOUND_STR);break;
                case AbstractBackupClient.SOCKET_ERROR: addException(SOCKET_ERROR_STR); break;
                case AbstractBackupClient.BAD_RESPONSE: addException(BAD_RESPONSE_STR); break;
                case AbstractBackupClient.TIMEOUT_ERROR: addException(TIMEOUT_ERROR_STR); break;
                case AbstractBackupClient.LOGIN_ERROR: addException(LOGIN_ERROR_STR); break;
                case AbstractBackupClient.COMMS_ERRORS: addException(COMMS_ERRORS_STR); break;
                case AbstractBackupClient.CONNECTION_ERROR: addException(CONNECTION_ERROR_STR); break;
                case AbstractBackupClient.CON_PROPERTIES: addException(CON_PROPERTIES_STR); break;
                case AbstractBackupClient.INVALID_DIALUP_SETTINGS: addException(INVALID_DIALUP_SETTINGS_STR); break;
                case AbstractBackupClient.RAS_NOT_AVAILABLE: addException(RAS_NOT_AVAILABLE_STR); break;
                case AbstractBackupClient.DISCONNECTED: addException(DISCONNECTED_STR); break;
                case AbstractBackupClient.INTERRUPTED: addException(INTERRUPTED_STR); break;
                case AbstractBackupClient.USER_NAME_EXISTS: addException(USER_NAME_EXISTS_STR); break;
                case AbstractBackupClient.WRONG_PASSWORD: addException(WRONG_PASSWORD_STR); break;

                case AbstractBackupClient.CRYPT_ERROR: addException(CRYPT_ERROR_STR); break;
                case AbstractBackupClient.NO_ANSWER: addException(NO_ANSWER_STR); break;
                case AbstractBackupClient.CALC_CRC_ERROR: addException(CALC_CRC_ERROR_STR); break;
                case AbstractBackupClient.NEW_VERSION_RESTART: addException(NEW_VERSION_RESTART_STR); break;
                case AbstractBackupClient.PATCH_ERROR: addException(PATCH_ERROR_STR); break;
                case AbstractBackupClient.ENCRYPTION_STARTUP: addException(ENCRYPTION_STARTUP_STR); break;
                case AbstractBackupClient.BACKUP_FILE: addException(BACKUP_FILE_STR); break;
                case AbstractBackupClient.UNKNOWN_HOST: addException(UNKNOWN_HOST_STR); break;
                case AbstractBackupClient.SERVER_ERROR: addException(SERVER_ERROR_STR); break;
                case AbstractBackupClient.BACKUP_LIMIT: addException(BACKUP_LIMIT_STR); break;
                case AbstractBackupClient.NO_MORE_USERS: addException(NO_MORE_USERS_STR); break;
                case AbstractBackupClient.CRL_ERROR: addException(CRL_ERROR_STR); break;
                case AbstractBackupClient.SSL_ERROR: addException(SSL_ERROR_STR); break;
                case AbstractBackupClient.ERROR_HANDLED: addException(ERROR_HANDLED_STR); break;
                case AbstractBackupClient.GENERAL_ERROR: addException(GENERAL_ERROR_STR); break;
                case AbstractBackupClient.DB_ERROR: addException(DB_ERROR_STR); break;

                // Matched by literal value; it pairs with the -32 noted beside
                // NO_MORE_LICENSES_STR.
                case -32: addException(NO_MORE_LICENSES_STR); break;
                case AbstractBackupClient.OUT_OF_MEMORY: addException(OUT_OF_MEMORY_STR); break;

                default:{
                    addException(UNKNOWN_STR);
                    break;
                }
            }
        }
    }

    /**
     * Returns 0 both when no warnings exist and when this key was never added, so a zero result
     * does not tell these cases apart.
     */
    public int getWarningCount( String key ){
        if( warnings == null )return 0;
        AnalysisItem item = warnings.get(key);
        return item==null?0:item.getCount();
    }

    /**
     * Same zero fallback for error keys; after translateError(-32) on a fresh analysis,
     * getExceptionCount(NO_MORE_LICENSES_STR) is 1.
     */
    public int getExceptionCount( String key ){
        if( exceptions == null )return 0;
        AnalysisItem item = exceptions.get(key);
        return item==null?0:item.getCount();
    }

    /**
     * Per-key counter; as a non-static inner class it holds a reference to its enclosing
     * BackupAnalysis, which is also Serializable, so serializing the maps carries that reference
     * along.
     */
    private class AnalysisItem implements Serializable{
        private String key;
        /**
         * Starts at 0 and only grows through increment, and the add methods increment right after
         * creating an item, so every stored item has a count of at least 1.
         */
        private int count = 0;

        public AnalysisItem(String key){
            this.key = key;
        }

        public void increment(){
            count++;
        }

        public int getCount(){
            return count;
        }

        public String getKey(){
            return key;
        }
    }
}

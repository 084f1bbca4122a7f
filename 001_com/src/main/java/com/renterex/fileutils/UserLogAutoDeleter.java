package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * This is a singleton that can be used to automatically delete old log files.
 */
public class UserLogAutoDeleter implements BackupListener {

    public static final int DEFAULT_DAYS_TO_KEEP_LOGS=30;
    public static final int MIN_DAYS_TO_KEEP_LOGS=1;
    public static final int MAX_DAYS_TO_KEEP_LOGS= 3640 ;
    
    /**
     * The singleton
     */
    private static UserLogAutoDeleter instance;
    
    private int daysToKeepLogs;

    static ResourceBundle rezStrings = BackupUtils.getLbMessages();

    /**
     * Instances are expected to come from enable, which also registers the listener.
     */
    protected UserLogAutoDeleter() {
        super();
    }

    /**
     * Enables the instance, so old logs get deleted when a backup is done.
     * If an instance already existed, days to keep logs will be updated in that existing instance
     */
    public static synchronized void enable(int _daysToKeepLogs) {
        // Values below 1 are rejected before any state changes, so a bad call keeps the current
        // setting.
        if (_daysToKeepLogs < UserLogAutoDeleter.MIN_DAYS_TO_KEEP_LOGS )
            throw new IllegalArgumentException(rezStrings.getString("LOGDELETION_Illegal_days"));
        
        // The listener is registered only once. Later calls just update the day count.
        if (instance == null) {
            instance= new UserLogAutoDeleter();
            BackupCoreFactory.addBackupListener(instance);
        }
        instance.daysToKeepLogs=_daysToKeepLogs;
    }

    public static synchronized void disable() {
        if (instance!=null){
            BackupCoreFactory.removeBackupListener(instance);
            // Clearing the instance lets a later enable register a fresh listener.
            instance = null;
        }
    }

    public static boolean isEnabled(){
        return (instance!=null);
    }

    /**
     * We don't want anyone to steal the singleton instance
     */
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static void enableAccordingToUserSettings(UserSettings us) {
        if (us.getBoolean("log.deleteold" , false)){
            // A missing day count defaults to 30.
            UserLogAutoDeleter.enable(us.getInt("log.deleteold.days" , UserLogAutoDeleter.DEFAULT_DAYS_TO_KEEP_LOGS));
        }
        else {
            UserLogAutoDeleter.disable();
        }
    }

    /**
     * Implements how log files will get deleted.
     * @param evt The event generated when this method gets called.
     * @see com.renterex.fileutils.BackupListener#progressEvent(com.renterex.fileutils.BackupEvent)
     */
    public void progressEvent(BackupEvent evt) {
        // 2: end of the backup
        if (evt.getId() == BackupEvent.BACKUP_END) {
            try {
                // Runs only when a backup ends. Failures go to the logger of the event source,
                // which must be a BackupProcessor.
                UserLog.deleteOlderThan(this.daysToKeepLogs);
            }
            catch (IOException e) {
                ((BackupProcessor)evt.getSource()).getLogger().logError( UserLogAutoDeleter.rezStrings.getString("LOGDELETION_Error"), e);
            }
        }
    }

}

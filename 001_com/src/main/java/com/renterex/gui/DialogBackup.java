package com.renterex.gui;

import com.jalvelio.guiutil.AbstractCompoundTask;
import com.jalvelio.guiutil.GenericProgressDialog;
import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.BackupCallback;
import com.renterex.fileutils.BackupConstants;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.NoGuiBackup;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;

import java.awt.Frame;
import java.io.IOException;
import java.util.Date;

import org.renterex.lbp.ClientCallback;

/**
 * The dialog-based backup (RamBackup -dialog): the set-up of NoGuiBackup, then one backup whose
 * progress and log are shown in a progress dialog, without the main window. The process ends with
 * the backup's error code once the user closes the dialog.
 */
public class DialogBackup extends AbstractCompoundTask implements BackupCallback, ClientCallback,
        BackupListener {

    private Logger dialogLogger;
    private int error;

    DialogBackup(Logger dialogLogger) {
        this.dialogLogger = dialogLogger;
        displayCurrentProgress = true;
    }

    public static void startBackup(String[] args) {
        // Exits with 2 when no account is set up.
        new NoGuiBackup(FilterManager.createLocal());

        GenericProgressDialog dialog = new GenericProgressDialog((Frame) null, false, false);
        dialog.setTitle(BackupUtils.getLbMessages().getString("B_D_Transfer_in_progress"));
        DialogBackup task = new DialogBackup(dialog.getLogger());
        dialog.setTask(task);
        // Modal: returns when the user closes the dialog after the backup has ended.
        dialog.setVisible(true);
        System.exit(task.error);
    }

    /**
     * Runs on the dialog's worker thread. Stop interrupts that thread, which passes the interrupt
     * on to the backup processor.
     */
    public void doTask() {
        UserLog userLog;
        try {
            userLog = new UserLog(new Date(), ".log");
        } catch (IOException e) {
            dialogLogger.prlogErr(BackupUtils.getLbMessages().getString("B_D_Unable_to_initialize_logging") + e.getMessage());
            error = 3;
            return;
        }
        LoggerImpl logger = new LoggerImpl(userLog);
        BackupUtils.setLogLevel(logger);

        final BackupProcessor processor = BackupCoreFactory.getBackupProcessor(BackupConstants.BACKUP);
        processor.setFileCollector(BackupCoreFactory.getFileCollectorInstance());
        processor.setBackupCallback(this);
        processor.setCommsCallback(this);
        processor.addBackupListener(this);
        processor.setLogger(logger);
        processor.setProgressBar(new ProgressIndicator() {
            public void setValue(int n) { value = n; }
            public void setMaximum(int n) { maximum = n; }
            public void setMinimum(int n) {}
            public void setString(String s) { message = s; }
        });
        processor.setCurrentProgress(new ProgressIndicator() {
            public void setValue(int n) { currentValue = n; }
            public void setMaximum(int n) { currentMax = n; }
            public void setMinimum(int n) {}
            public void setString(String s) { currentDesc = s; }
        });
        processor.setRetrieveNewVersion(true);
        processor.init();
        processor.start();
        try {
            processor.join();
        } catch (InterruptedException e) {
            processor.interrupt();
            try {
                processor.join();
            } catch (InterruptedException e1) {
                // the processor is left to end on its own
            }
        }
        error = processor.getError();
        userLog.close();
    }

    public void currentFile(String file) {
        currentDesc = file;
    }

    public void transferProgress(String displayMsg) {
        currentDesc = displayMsg;
    }

    public boolean shouldCloseConnection() {
        return true;
    }

    public void printSummary(int status, String errorMsg) {
    }

    /** The cache update (8 to 7) must not be stopped, so the dialog disables Stop meanwhile. */
    public void progressEvent(BackupEvent ev) {
        if (ev.getId() == BackupEvent.CACHE_UPDATE_START) {
            transactionState = TRANSACTION_IN_PROGRESS;
        } else if (ev.getId() == BackupEvent.CACHE_UPDATE_STOP) {
            transactionState = NO_TRANSACTION;
        }
    }

    /** Writes to the log file and shows the progress lines in the dialog. */
    private class LoggerImpl extends AbstractFileLogger {
        LoggerImpl(UserLog userLog) {
            super(userLog);
        }

        public void prlog(String s) {
            dialogLogger.prlog(s);
        }

        public void prlogErr(String s) {
            dialogLogger.prlogErr(s);
        }

        public void prlogWarn(String s) {
            dialogLogger.prlogWarn(s);
        }
    }
}

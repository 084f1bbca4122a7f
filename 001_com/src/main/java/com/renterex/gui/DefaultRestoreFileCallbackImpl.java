package com.renterex.gui;

import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.RestoreFileCallback;
import com.renterex.shared.BackupUtils;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The restore callback of the GUI. It asks the user, over the restore progress dialog, whether to
 * overwrite a file that exists and whether to go on when a file or folder cannot be created. The
 * restore thread calls it, so every question is shown on the event dispatch thread while that
 * thread waits.
 */
public class DefaultRestoreFileCallbackImpl implements RestoreFileCallback {
    private ProgressDialog parent;
    private Logger logger;
    private ResourceBundle messages;
    private ResourceBundle logmessages;

    public DefaultRestoreFileCallbackImpl(ProgressDialog parent, Logger logger) {
        this.parent = parent;
        this.logger = logger;
        messages = BackupUtils.getLbMessages();
        logmessages = BackupUtils.getLogMessages();
    }

    /**
     * @return true to skip the file and go on, false to stop the restore
     */
    public boolean createFileFail(File newfd) {
        return askContinue(logmessages.getString("R_C_Failed_create_file") + ": " + newfd.getAbsolutePath());
    }

    /**
     * @return true to skip the files of that folder and go on, false to stop the restore
     */
    public boolean createDirFail(File newd) {
        return askContinue(logmessages.getString("R_C_Failed_create_dir") + ": " + newd.getAbsolutePath());
    }

    /**
     * The buttons of ThreadSafeJOptionPane are in the order of the answers: Yes is OVERWRITE, No is
     * SKIP, then OVERWRITE_ALL and SKIP_ALL.
     */
    public int fileExists(File newfd, Fdata bkfd) {
        ThreadSafeJOptionPane question = new ThreadSafeJOptionPane(parent, newfd.getAbsolutePath());
        // A question that could not be shown skips the file rather than overwrite it.
        if (!showAndWait(question)) {
            return SKIP;
        }
        return question.getResult();
    }

    private boolean askContinue(final String message) {
        logger.prlogErr(message);

        final int[] answer = {JOptionPane.NO_OPTION};
        Runnable question = new Runnable() {
            public void run() {
                answer[0] = JOptionPane.showConfirmDialog(parent,
                        message + "\n" + messages.getString("RESTORE_D_Do_you_want_to_continue"),
                        messages.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        };
        return showAndWait(question) && answer[0] == JOptionPane.YES_OPTION;
    }

    /**
     * @return false if the question was not answered, e.g. the restore was stopped meanwhile
     */
    private boolean showAndWait(Runnable question) {
        try {
            SwingUtilities.invokeAndWait(question);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

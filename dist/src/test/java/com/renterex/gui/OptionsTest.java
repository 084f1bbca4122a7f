/*
 * Drives the running client's Options dialog through its GUI against a backup server started in
 * this JVM. Setup deletes the settings files, starts the server, creates the account
 * optuser/oldpass there, saves it as the client's account settings, and only then opens the main
 * window, which both tests share through frame. options posts the "options" action and waits for
 * the dialog before switching its page. Once a dialog closes, the tests read the saved files back
 * and ask the server, through verify, which password it accepts.
 */
package com.renterex.gui;

import static com.renterex.gui.GuiDriver.closed;
import static com.renterex.gui.GuiDriver.press;
import static com.renterex.gui.GuiDriver.texts;
import static com.renterex.gui.GuiDriver.type;
import static com.renterex.gui.GuiDriver.window;
import static org.junit.Assert.assertEquals;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.gui.options.AdvancedOptionsDialog;
import com.renterex.shared.BackupUtils;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.server.LocalServer;

/**
 * Tools > Options of the running client, with an account on the stand-in server: a page saved and
 * shown again when the dialog reopens, and a password change through the Account page.
 */
public class OptionsTest {

    static RenteRex frame;

    @BeforeClass
    public static void start() throws Exception {
        // With these files gone, the options and account checked later can only come from what
        // this class and the dialog write.
        for (String f : new String[] { "connection.properties", "a5backup.properties", "backupgui.properties", "system2.properties" }) {
            new File(f).delete();
        }
        LocalServer.start();
        BackupCoreFactory.setupFactory(null);
        BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
        Properties account = BackupCoreFactory.getAccountSettings();
        account.setProperty("suser", "optuser");
        account.setProperty("spass", "oldpass");
        account.setProperty("skey", "options key");
        account.setProperty("lan", "on");
        account.setProperty("userstatus", "registered");
        // The server creates the account with NEW_GROUPUSER_COMMAND; 0 is its success code, so a
        // name already taken fails here.
        assertEquals(0, LocalServer.run(ClientThread.NEW_GROUPUSER_COMMAND, new CreateRequest(null), account));
        BackupCoreFactory.saveAccountSettings(); // as the wizard leaves it

        // RamBackup starts the client with the account saved above, so the window that comes up is
        // RenteRex.
        new RamBackup(new String[] { "256" });
        frame = window(RenteRex.class);
    }

    @AfterClass
    public static void close() throws Exception {
        // invokeAndWait disposes on the event thread and returns only once every window is gone.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) w.dispose();
            }
        });
    }

    /**
     * Copies the saved settings so that overwriting spass leaves the client's own account
     * properties untouched; returns the server's login code, 0 on success or WRONG_PASSWORD.
     */
    static int verify(String password) {
        Properties account = new Properties();
        BackupUtils.copyInto(BackupCoreFactory.getAccountSettings(), account);
        account.setProperty("spass", password);
        return LocalServer.verify(account);
    }

    /** Tools > Options, opened on the given page. */
    static AdvancedOptionsDialog options(final int page) throws Exception {
        // Posted with invokeLater so this thread is free to wait for the dialog in window() while
        // the event thread handles the action.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                frame.actionPerformed(new ActionEvent(frame, 0, "options"));
            }
        });
        final AdvancedOptionsDialog dialog = window(AdvancedOptionsDialog.class);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                dialog.setActiveTab(page);
            }
        });
        return dialog;
    }

    @Test(timeout = 60000)
    public void systemPageIsSavedAndShownAgain() throws Exception {
        ResourceBundle messages = BackupUtils.getLbMessages();
        AdvancedOptionsDialog dialog = options(AdvancedOptionsDialog.SYSTEM_TAB);
        press(dialog, messages.getString("S_P_Filter_Exclusions"));
        press(dialog, messages.getString("S_P_Files_older_than"));
        // Fills the page's text fields in order: the exclusion patterns, then the date typed as
        // day-month-year.
        type(dialog, "*.tmp;*.bak", "01-02-2020");
        press(dialog, "OK_ACTION");
        closed(dialog);

        Properties system = BackupUtils.loadProperties(new File("system2.properties"));
        assertEquals("*.tmp;*.bak", system.getProperty("filetypes"));
        // 01-02-2020 as typed is saved as 2020-02-01, so the page converts dd-MM-yyyy to
        // year-month-day; the reopened dialog must show it typed form again.
        assertEquals("2020-02-01", system.getProperty("excludedate"));
        dialog = options(AdvancedOptionsDialog.SYSTEM_TAB);
        assertEquals("*.tmp;*.bak", texts(dialog).get(0));
        assertEquals("01-02-2020", texts(dialog).get(1));
        press(dialog, "CANCEL_ACTION");
        closed(dialog);
    }

    @Test(timeout = 60000)
    public void passwordChangeIsAcceptedByTheServer() throws Exception {
        AdvancedOptionsDialog dialog = options(AdvancedOptionsDialog.ACCOUNT_TAB);
        press(dialog, "Change password");
        AccountChangeDialog change = window(AccountChangeDialog.class);
        // The new password goes into both the password and confirmation fields, which must match.
        type(change, "newpass", "newpass");
        press(change, "OK_ACTION");
        PasswordDialog current = window(PasswordDialog.class); // the server asks for the old one
        type(current, "oldpass");
        press(current, "Ok");
        // The progress dialog's Ok finishes the change; only then does the change dialog close.
        press(window(ProgressDialog.class), "Ok");
        closed(change);
        press(dialog, "CANCEL_ACTION");
        closed(dialog);

        File con = new File("connection.properties");
        con.setLastModified(con.lastModified() - 2000); // read the file again, not the copy in memory
        // The client must have written the new password to connection.properties itself.
        assertEquals("newpass", BackupCoreFactory.getAccountSettings().getProperty("spass"));
        assertEquals(0, verify("newpass"));
        // The old password must now be refused by the server, so the change reached the account
        // there and not just the local file.
        assertEquals(AbstractBackupClient.WRONG_PASSWORD, verify("oldpass"));
    }
}

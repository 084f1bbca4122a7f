package com.renterex.gui;

import static com.renterex.gui.GuiDriver.press;
import static com.renterex.gui.GuiDriver.type;
import static com.renterex.gui.GuiDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.guiutil.WizardDialog;
import com.renterex.fileutils.BackupCoreFactory;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;
import org.renterex.lbp.server.LocalServer;

/**
 * The setup wizard the client opens on its first start, driven step by step against the stand-in
 * server: a new account is created there and written to connection.properties.
 */
public class SetupWizardTest {

    @Test(timeout = 120000)
    public void newAccountIsCreatedAndSaved() throws Exception {
        File con = new File("connection.properties");
        for (String f : new String[] { "connection.properties", "a5backup.properties", "backupgui.properties" }) {
            new File(f).delete();
        }
        LocalServer.start();
        new RamBackup(new String[] { "256" }); // with no account the main window opens the wizard
        WizardDialog w = window(WizardDialog.class);
        press(w, "Next"); // new account
        type(w, "wizuser", "pass1", "pass2", "wizard key", "wizard key");
        press(w, "Next");
        // the step's own check: the confirmation differs, the wizard stays on the step
        JDialog message = window(JDialog.class);
        assertTrue(message.getContentPane().getComponent(0) instanceof JOptionPane);
        press(message, "OK");
        GuiDriver.closed(message);
        type(w, null, "pass1", "pass1");
        press(w, "Next");
        type(w, "wiz@example.com"); // the CUSTOM_FIELDS of defaults.properties
        press(w, "Next");
        press(w, "Next"); // connection: network
        press(w, "Next"); // working folders
        press(w, "Next"); // schedule
        press(w, "Next"); // plug-ins; then the account is created on the server
        for (int i = 0; i < 300 && w.getWizardData("confirmText") == null; i++) Thread.sleep(100);
        press(w, "Next"); // the final step's OK
        GuiDriver.closed(w);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) window.dispose();
            }
        });

        assertFalse(w.isCancelled());
        assertEquals("true", w.getWizardData("registeredStatus"));
        con.setLastModified(con.lastModified() - 2000); // read the file again, not the copy in memory
        Properties account = BackupCoreFactory.getAccountSettings();
        assertEquals("wizuser", account.getProperty("suser"));
        assertEquals("wizard key", account.getProperty("skey"));
        assertEquals(0, LocalServer.verify(account));
    }
}

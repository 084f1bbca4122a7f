package com.renterex.fileutils;

import static org.junit.Assert.assertNotNull;

import com.renterex.fileutils.filters.FilterManager;
import com.renterex.gui.ConnectionDialog;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The set-up that the -nogui and -dialog backups share, on an install with an account but no
 * saved selection yet.
 */
public class NoGuiBackupTest {

    @Test
    public void setUpBuildsTheDefaultSelectionWhenNoneIsSaved() {
        new File("backupset.xml").delete();
        Properties account = new Properties();
        account.setProperty("suser", "nogui");
        account.setProperty("spass", "secret");
        account.setProperty("skey", "key of nogui");
        account.setProperty("lan", "on");
        ConnectionDialog.saveConProperties(account, "DB_PASSWORD_PLACEHOLDER");

        new NoGuiBackup(FilterManager.createLocal());

        assertNotNull(BackupCoreFactory.getSelectionSet());
    }
}

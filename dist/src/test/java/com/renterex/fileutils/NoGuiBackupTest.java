package com.renterex.fileutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renterex.fileutils.filters.FilterManager;
import com.renterex.gui.ConnectionDialog;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The set-up that the -nogui and -dialog backups share, on an install with an account: an
 * unselected tree from the root while no selection is saved, then the saved selection.
 */
public class NoGuiBackupTest {

    @Test
    public void setUpLoadsTheSavedSelection() throws Exception {
        new File("backupset.xml").delete();
        Properties account = new Properties();
        account.setProperty("suser", "nogui");
        account.setProperty("spass", "secret");
        account.setProperty("skey", "key of nogui");
        account.setProperty("lan", "on");
        ConnectionDialog.saveConProperties(account, "DB_PASSWORD_PLACEHOLDER");

        new NoGuiBackup(FilterManager.createLocal());
        SelectionFileSet set = BackupCoreFactory.getSelectionSet();
        assertFalse(set.getRoot().hasSelectionInfo(true));

        File dir = new File("nogui-selected").getAbsoluteFile();
        dir.mkdir();
        set.findNodeForPath(dir.getPath(), false, true).setChecked(true);
        BackupUtils.saveSelectionFileSet(Files.getFile(Files.DEFAULT_SET_FILE), set);
        new NoGuiBackup(FilterManager.createLocal());
        assertTrue(BackupCoreFactory.getSelectionSet().findNodeForPath(dir.getPath(), false, true).isChecked());
    }
}

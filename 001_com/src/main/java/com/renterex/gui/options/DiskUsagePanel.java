/*
 * An options panel that lets the user pick four working folders (temporary, cache, logs and
 * database), set how many days cached backup data is kept, and clear the cache. initPanel builds
 * two bordered sub-panels whose fields are filled from userSettings, falling back to the Files
 * locations. actionPerformed serves the Browse buttons and the clear-cache button.
 * validateSettings checks each folder, offering to create it if it is missing. When a folder
 * differs from its Files location, validateSettings asks before moving the contents there with a
 * FileCopyTask shown in a ProgressBox. saveSettings then writes the field values back under the
 * same keys they were read from.
 */
package com.renterex.gui.options;

import com.jalvelio.guiutil.FileCopyParameters;
import com.jalvelio.guiutil.FileCopyTask;
import com.jalvelio.guiutil.Spinner;
import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.FileCache;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.gui.ProgressBox;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles its own buttons as their ActionListener; every button's action command is one of the
 * strings tested in actionPerformed.
 */
public class DiskUsagePanel extends BaseOptionsPanel implements ActionListener {
    private JPanel workingPanel;
    private JLabel workingDescLbl;
    private JLabel workingNoteLbl;
    private JLabel tempLbl;
    private JTextField tempFolderTxt;
    private JButton tempBtn;
    private JTextField cacheFolderTxt;
    private JButton cacheBtn;
    private JTextField logsFolderTxt;
    private JButton logsBtn;
    private JTextField dbFolderTxt;
    private JButton dbBtn;

    private JPanel cachePanel;
    private JLabel cacheDescLbl;
    private JLabel daysToKeepLbl;
    private Spinner daysToKeepSpn;
    private JButton clearCacheBtn;
    private JLabel warningLbl;
    private String warningStr;

    /**
     * Day bounds for the cache-retention spinner; the stored value is passed through the min and
     * max bounds before the spinner is built, and the default is used when no value is stored.
     */
    private static final int BACKUP_CACHE_TIME_DEFAULT = 20;
    private static final int BACKUP_CACHE_TIME_MIN = 0;
    private static final int BACKUP_CACHE_TIME_MAX = 365;

    /**
     * Dispatches on the action command set in the panel builders; each Browse command edits only
     * the text field it names, and nothing is saved until saveSettings runs.
     */
    public void actionPerformed(ActionEvent ev) {
        String command = ev.getActionCommand();
        if (command.equals("SET_TEMP_DIR")) {
            chooseFolder(tempFolderTxt);
        } else if (command.equals("SET_CACHE_DIR")) {
            chooseFolder(cacheFolderTxt);
        } else if (command.equals("SET_LOGS_DIR")) {
            chooseFolder(logsFolderTxt);
        } else if (command.equals("SET_DB_DIR")) {
            chooseFolder(dbFolderTxt);
        } else if (command.equals("CLEAR_CACHE")) {
            // Option index 0 deletes and index 1 keeps, and index 1 is the preselected default, so
            // pressing Enter keeps the cache.
            Object[] options = new Object[] {messages.getString("D_U_P_Delete_cache"), messages.getString("D_U_P_Keep_cache")};
            int n = JOptionPane.showOptionDialog(this, messages.getString("D_U_P_WARN_DELETE_CACHE"),
                    messages.getString("D_U_P_Delete_cache"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            // Only an explicit choice of the first option proceeds; closing the dialog returns
            // CLOSED_OPTION (-1) and leaves the cache alone.
            if (n == 0) {
                IndexModel model = null;
                try {
                    model = BackupCoreFactory.getIndexModel();
                    // The index model's cache is cleared first; if that fails the error is shown
                    // but the file cache below is still cleared.
                    model.deleteCache(null);
                } catch (IndexingException ex) {
                    JOptionPane.showMessageDialog(this, messages.getString("D_U_P_Error_deleting_cache") + " " + ex.getMessage(),
                            messages.getString("IO_Error"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The model is closed in finally so it is released whether or not deleteCache
                    // threw; it stays null if getIndexModel itself threw.
                    if (model != null) model.close();
                }
                FileCache cache = FileCache.getInstance();
                try {
                    cache.clearCache();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, messages.getString("D_U_P_Error_deleting_cache") + " " + ex.getMessage(),
                            messages.getString("IO_Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }                
            }
        }
    }

    /**
     * Stacks the two sub-panels vertically: with gridwidth REMAINDER each add ends its own row.
     * These local constraints are separate from the gbc field that the sub-panel builders reset
     * and reuse.
     */
    protected void initPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        super.setLayout(new GridBagLayout());

        initWorkingFoldersPanel();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        super.add(workingPanel, gbc);        

        initCachePanel();
        super.add(cachePanel, gbc);

        // An empty panel with weighty 1.0 and fill BOTH takes all spare height, so the two
        // sub-panels stay packed at the top instead of spreading out.
        JPanel placeholder = new JPanel();
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        super.add(placeholder, gbc);
    }

    /**
     * Checks the folders in a fixed order (temp, cache, logs, database) and stops at the first
     * failure. Throws Exception with a localized message for an empty field, or VetoException when
     * the user declines a prompt. Each path is trimmed before use.
     */
    protected void validateSettings() throws Exception {
        //Validate Temp folder
        if (tempFolderTxt.getText().trim().equals("")) throw new Exception(messages.getString("D_U_P_Must_specify_temp_folder"));
        // The temporary folder is only checked or created; unlike the other three, its contents
        // are never moved.
        if (!verifyResource(new File(tempFolderTxt.getText().trim()), messages.getString("D_U_P_Temp"))) throw new VetoException();

        //Validate Cache folder
        if (cacheFolderTxt.getText().trim().equals("")) throw new Exception(messages.getString("D_U_P_Must_specify_cache_folder"));
        File defaultCacheDir = Files.getFile(Files.CACHE_DIR);
        File newCacheDir = new File(cacheFolderTxt.getText().trim());
        if (!verifyResource(newCacheDir, messages.getString("D_U_P_Cache"))) throw new VetoException();
        // Comparison is with the folder Files.getFile(Files.CACHE_DIR) returns, not with the
        // previously saved text, so entering that same folder skips any move.
        if (!defaultCacheDir.equals(newCacheDir)) {
            // Only files with the listed extensions are copied, with the recursion flag false;
            // passing true to moveResource picks the relocation prompt template used for the cache
            // and database.
            FileCopyParameters params = new FileCopyParameters(Files.getFile(Files.CACHE_DIR), newCacheDir, false, new String[] {".cache", ".enc", ".fpf"}, null);
            FileCopyTask copyTask = new FileCopyTask(params);
            if (!moveResource(copyTask, messages.getString("D_U_P_Cache"), true)) throw new VetoException();
        }

        //Validate Logs folder
        if (logsFolderTxt.getText().trim().equals("")) throw new Exception(messages.getString("D_U_P_Must_specify_logs_folder"));
        File defaultLogsDir = Files.getFile(Files.LOG_DIR);
        File newLogsDir = new File(logsFolderTxt.getText().trim());
        if (!verifyResource(newLogsDir, messages.getString("D_U_P_Logs"))) throw new VetoException();
        if (!defaultLogsDir.equals(newLogsDir)) {
            FileCopyParameters params = new FileCopyParameters(defaultLogsDir, newLogsDir, false, new String[] {".log", ".rlog"}, null);
            FileCopyTask copyTask = new FileCopyTask(params);
            // A failed or declined log move does not veto saving: the user is warned to move the
            // logs by hand and validation goes on to the database folder.
            if (!moveResource(copyTask, messages.getString("D_U_P_Logs"), false)) {
                JOptionPane.showMessageDialog(this, messages.getString("D_U_P_Move_logs_manually"), messages.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            }
        }

        //Validate Database folder
        if (dbFolderTxt.getText().trim().equals("")) throw new Exception(messages.getString("D_U_P_Must_specify_db_folder"));
        File defaultDbDir = Files.getFile(Files.DB_DIR);
        File newDbDir = new File(dbFolderTxt.getText().trim());
        if (!verifyResource(newDbDir, messages.getString("D_U_P_Db"))) throw new VetoException();
        if (!defaultDbDir.equals(newDbDir)) {
            // The copy parameters come from BackupCoreFactory rather than a local extension list,
            // and the task is subclassed so the core gets hooks around the copy.
            FileCopyParameters params = BackupCoreFactory.createDatabaseMoveParams(defaultDbDir, newDbDir);
            FileCopyTask copyTask = new FileCopyTask(params) {
                // Runs the core's pre-move step first; a false result aborts the copy before any
                // file is touched. If the parameters name a child folder, source and target are
                // narrowed to that child in both trees, e.g. from D/x to N/x when childFolderStart
                // is x.
                public boolean beforeCopy() {
                    if (!BackupCoreFactory.beforeDatabaseMove()) return false;
                    if (params.getChildFolderStart() != null) {
                        File from = new File(params.getFrom(), params.getChildFolderStart());
                        File to = new File(params.getTo(), params.getChildFolderStart());
                        params.setFrom(from);
                        params.setTo(to);
                    }
                    return super.beforeCopy();
                }
                // The core's post-move step must succeed before the base afterCopy runs; a false
                // result makes the copy count as failed.
                public boolean afterCopy() {
                    if (!BackupCoreFactory.afterDatabaseMove()) return false;
                    return super.afterCopy();
                }
            };
            if (!moveResource(copyTask, messages.getString("D_U_P_Db"), true)) throw new VetoException();            
        }
    }

    /**
     * Stores the field text as entered, untrimmed, under the same keys used to populate and
     * register the controls; the retention days come straight from the spinner.
     */
    protected void saveSettings() {
        userSettings.setString("backup.tobackup.dir", tempFolderTxt.getText());
        userSettings.setString("backup.cache.dir", cacheFolderTxt.getText());
        userSettings.setString("log.dir", logsFolderTxt.getText());
        userSettings.setString("db.dir", dbFolderTxt.getText());
        userSettings.setInt("backup.cache_time", daysToKeepSpn.getValue()); 
    }

    /**
     * Opens a directory-only chooser and writes the absolute path back into the field only on
     * approval; cancelling leaves the field unchanged.
     */
    private void chooseFolder(JTextField txtFld) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String tempStr = txtFld.getText();
        // The chooser starts at the current folder's parent with that folder selected, but only
        // when the field text names an existing path that has a parent; a root or missing path
        // leaves the chooser's default start.
        if (tempStr != null && !tempStr.trim().equals("")) {
            File curFolderFile = new File(tempStr);
            if (curFolderFile.exists()) {
                if (curFolderFile.getParentFile() != null) {
                    chooser.setCurrentDirectory(curFolderFile.getParentFile());
                    chooser.setSelectedFile(curFolderFile);
                }
            }
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) txtFld.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Builds the working-folders grid on the shared gbc and gbl fields, which are reset first so
     * constraints left by another builder do not leak in. Each row is label (gridwidth 1, weight
     * .2), text field (RELATIVE, weight .8) and Browse button (REMAINDER, which ends the row).
     */
    private void initWorkingFoldersPanel() {
        AdvancedOptionsDialog.resetConstraints(gbc);        
        workingPanel = new JPanel(gbl);

        //Description label
        workingDescLbl = new JLabel(messages.getString("D_U_P_Working_Folders_Desc"));
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        workingPanel.add(workingDescLbl, gbc);

        //Note label
        workingNoteLbl = new JLabel(messages.getString("D_U_P_Working_Folders_Note"));
        workingPanel.add(workingNoteLbl, gbc);

        //Temp folder
        tempLbl = new JLabel(messages.getString("D_U_P_Working_Temp"));
        gbc.gridwidth = 1;
        gbc.weightx = .2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        workingPanel.add(tempLbl, gbc);

        tempFolderTxt = new JTextField(28);
        gbc.weightx = .8;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The text field is registered under its settings key, and the matching Browse button is
        // then registered under the same key.
        workingPanel.add(tempFolderTxt, gbc);
        //--register component
        registerOptionControl("backup.tobackup.dir", tempFolderTxt);

        tempBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
        tempBtn.setActionCommand("SET_TEMP_DIR");
        tempBtn.addActionListener(this);
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        workingPanel.add(tempBtn, gbc);
        //--register component
        registerOptionControl("backup.tobackup.dir", tempBtn);

        //Cache folder
        JLabel lbl = new JLabel(messages.getString("D_U_P_Working_Cache"));
        gbc.weightx = .2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        workingPanel.add(lbl, gbc);

        cacheFolderTxt = new JTextField(28);
        gbc.weightx = .8;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        workingPanel.add(cacheFolderTxt, gbc);
        //--register component
        registerOptionControl("backup.cache.dir", cacheFolderTxt);

        cacheBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
        cacheBtn.setActionCommand("SET_CACHE_DIR");
        cacheBtn.addActionListener(this);
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        workingPanel.add(cacheBtn, gbc);
        //--register component
        registerOptionControl("backup.cache.dir", cacheBtn);

        //Logs folder
        lbl = new JLabel(messages.getString("D_U_P_Working_Log"));
        gbc.weightx = .2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        workingPanel.add(lbl, gbc);

        logsFolderTxt = new JTextField(28);
        gbc.weightx = .8;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        workingPanel.add(logsFolderTxt, gbc);
        //--register component
        registerOptionControl("log.dir", logsFolderTxt);

        logsBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
        logsBtn.setActionCommand("SET_LOGS_DIR");
        logsBtn.addActionListener(this);
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        workingPanel.add(logsBtn, gbc);
        //--register component
        registerOptionControl("log.dir", logsBtn);

        //Db folder
        lbl = new JLabel(messages.getString("D_U_P_Working_Db"));
        gbc.weightx = .2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        workingPanel.add(lbl, gbc);

        dbFolderTxt = new JTextField(28);
        gbc.weightx = .8;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        workingPanel.add(dbFolderTxt, gbc);
        //--register component
        registerOptionControl("db.dir", dbFolderTxt);

        dbBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
        dbBtn.setActionCommand("SET_DB_DIR");
        dbBtn.addActionListener(this);
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        workingPanel.add(dbBtn, gbc);
        //--register component
        registerOptionControl("db.dir", dbBtn);

        //Populate component values
        String tempStr = userSettings.getString("backup.tobackup.dir", null);
        if (tempStr == null) tempStr = Files.getFile(Files.BACKUP_DIR).getAbsolutePath();
        tempFolderTxt.setText(tempStr);

        tempStr = userSettings.getString("backup.cache.dir", null);
        if (tempStr == null) tempStr = Files.getFile(Files.CACHE_DIR).getAbsolutePath();
        cacheFolderTxt.setText(tempStr);

        tempStr = userSettings.getString("log.dir", null);
        if (tempStr == null) tempStr = Files.getFile(Files.LOG_DIR).getAbsolutePath();
        logsFolderTxt.setText(tempStr);

        tempStr = userSettings.getString("db.dir", null);
        if (tempStr == null) tempStr = Files.getFile(Files.DB_DIR).getAbsolutePath();
        dbFolderTxt.setText(tempStr);

        workingPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("D_U_P_Working_Folders")));
        // When options are locked down, all four fields and their Browse buttons are disabled, so
        // the folders cannot be changed from this panel.
        if (LockDown.isLocked("option")) 	{
            tempFolderTxt.setEnabled(false);
            tempBtn.setEnabled(false);
            cacheFolderTxt.setEnabled(false);
            cacheBtn.setEnabled(false);
            logsFolderTxt.setEnabled(false);
            logsBtn.setEnabled(false);
            dbFolderTxt.setEnabled(false);
            dbBtn.setEnabled(false);
        }
    }

    /**
     * Builds the cache sub-panel on the shared gbc and gbl fields: a description row, then a row
     * with the days label, spinner, clear button and trailing glue, then the warning label.
     */
    private void initCachePanel() {
        AdvancedOptionsDialog.resetConstraints(gbc);
        cachePanel = new JPanel(gbl);

        //Description/Instructions
        cacheDescLbl = new JLabel(messages.getString("D_U_P_Cache_Desc"));
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        cachePanel.add(cacheDescLbl, gbc);

        //Spinner
        daysToKeepLbl = new JLabel(messages.getString("D_U_P_Cache_Days_to_keep"));        
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        cachePanel.add(daysToKeepLbl, gbc);

        int cacheTime = userSettings.getInt("backup.cache_time", BACKUP_CACHE_TIME_DEFAULT);
        // The stored day count is run through BackupUtils.enforceValidRange with the 0 to 365
        // bounds before it seeds the spinner, whose own limits are the same constants.
        cacheTime = BackupUtils.enforceValidRange(cacheTime, BACKUP_CACHE_TIME_MIN, BACKUP_CACHE_TIME_MAX);
        daysToKeepSpn = new Spinner(cacheTime, BACKUP_CACHE_TIME_MIN, BACKUP_CACHE_TIME_MAX);
        cachePanel.add(daysToKeepSpn, gbc);
        //--register component
        registerOptionControl("backup.cache_time", daysToKeepSpn);

        //Clear cache button
        clearCacheBtn = new JButton(messages.getString("D_U_P_Cache_Clear"));
        clearCacheBtn.setActionCommand("CLEAR_CACHE");
        gbc.gridwidth = 1;
        cachePanel.add(clearCacheBtn, gbc);
        //--register component
        registerOptionControl("backup.cache_time", clearCacheBtn);

        //Filler goes at end of each line so that components aren't spread horizontally
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cachePanel.add(Box.createHorizontalGlue(), gbc);

        //Warning label (bottom) for days-to-keep-cache
        warningStr = messages.getString("D_U_P_Cache_Warning");
        warningLbl = new JLabel();
        // A value of 0 shows the red warning; any other value sets a single space rather than
        // empty text, so the label keeps its height and the layout does not shift when the warning
        // appears.
        if (daysToKeepSpn.getValue() == 0) warningLbl.setText(warningStr);
        else warningLbl.setText(" ");
        warningLbl.setForeground(Color.red);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        cachePanel.add(warningLbl, gbc);
        // Keeps the warning in step with the spinner as it changes, using the same zero test as
        // the initial setup.
        daysToKeepSpn.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (daysToKeepSpn.getValue() == 0) warningLbl.setText(warningStr);
                else warningLbl.setText(" ");
            }
        });

        clearCacheBtn.addActionListener(this);

        cachePanel.setBorder(GUIFactory.createCommonBorder(messages.getString("D_U_P_Cache_Title")));
        // Under lockdown only the spinner and clear button are disabled; the description and
        // warning labels stay visible.
        if (LockDown.isLocked("option"))  	{
            daysToKeepSpn.setEnabled(false);
            clearCacheBtn.setEnabled(false);
        }
    }

    /**
     * Returns true when the path is, or has just been made, an existing directory, and false when
     * the user declines to create a missing one. Throws when creation fails or when the path
     * exists as a plain file. Closing the dialog gives CLOSED_OPTION, which counts as declining.
     */
    private boolean verifyResource(File resource, String descr) throws Exception {
        MessageFormat format = new MessageFormat("");
        String errMsg;
        if (!resource.exists()) {
            format.applyPattern(messages.getString("D_U_P_Directory_missing_create_now_TEMPLATE"));
            Object[] messageArguments = { resource.getAbsolutePath() };
            int n = JOptionPane.showOptionDialog(this, format.format(messageArguments), messages.getString("Warning"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, null, null);
            if (n == JOptionPane.YES_OPTION) {
                // The mkdirs result is not used; success is judged by exists() afterwards, so a
                // folder created meanwhile by something else also passes.
                resource.mkdirs();
                if (!resource.exists()) {
                    format.applyPattern(messages.getString("D_U_P_Cannot_create_directory_TEMPLATE"));
                    Object[] msgArgs = { resource.getAbsolutePath() };
                    errMsg = format.format(msgArgs);
                    throw new Exception(errMsg);
                }
            } else return false;
        } else {
            if (!resource.isDirectory()) {
                format.applyPattern(messages.getString("D_U_P_Directory_is_a_file_TEMPLATE"));
                Object[] messageArguments = { descr };
                errMsg = format.format(messageArguments);
                throw new Exception(errMsg);
            }
        }
        return true;
    }

    /**
     * Returns true when the new location may be accepted and false to refuse it. It confirms the
     * move, configures and runs the copy under a progress box, then optionally deletes the old
     * files. A source and target with identical absolute paths need no copy.
     */
    private boolean moveResource(FileCopyTask copyTask, String descr, boolean doCountFiles) {
        File from = copyTask.getParams().getFrom();
        File to = copyTask.getParams().getTo();
        MessageFormat format = new MessageFormat("");
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) return true;

        // A missing old folder has nothing to move. If the user agrees, the new location is
        // accepted as is; otherwise the change is refused.
        if (!from.exists()) {
            format.applyPattern(messages.getString("D_U_P_Relocation_warning_missing_old_TEMPLATE"));
            Object[] objs = new Object[] { descr, from.getAbsolutePath() };
            int n = JOptionPane.showOptionDialog(this, format.format(objs), messages.getString("Question"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
            if (n == JOptionPane.YES_OPTION) return true; else return false;
        }

        // The doCountFiles flag only selects which prompt template is shown; it is not passed to
        // the copy task.
        if (doCountFiles) format.applyPattern(messages.getString("D_U_P_Relocation_warning_TEMPLATE"));
        else format.applyPattern(messages.getString("D_U_P_Relocation_warning_option_TEMPLATE"));
        Object[] objs = new Object[] { descr };
        int n = JOptionPane.showOptionDialog(this, format.format(objs), messages.getString("Question"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (n != JOptionPane.YES_OPTION) return false;
        String errMsg = null;
        try {
            // configure signals bad parameters through exceptions: a NullPointerException whose
            // message names the null side ("from" or "to"), FileNotFoundException for a missing
            // folder, and IllegalArgumentException for a path that is not a directory. Each is
            // turned into one localized error message.
            copyTask.configure();
        } catch (NullPointerException ex) {
            if (ex.getMessage().equals("from")) {
                format.applyPattern(messages.getString("D_U_P_Source_directory_is_null_TEMPLATE"));
                errMsg = format.format(objs);
            } else if (ex.getMessage().equals("to")) {
                format.applyPattern(messages.getString("D_U_P_Target_directory_is_null_TEMPLATE"));
                errMsg = format.format(objs);
            } else {
                format.applyPattern(messages.getString("D_U_P_Directory_is_null_TEMPLATE"));
                errMsg = format.format(objs);
            }
        } catch (FileNotFoundException ex) {
            format.applyPattern(messages.getString("D_U_P_Directory_missing_TEMPLATE"));
            errMsg = format.format(objs) + ": " + ex.getMessage();
        } catch (IllegalArgumentException ex) {
            format.applyPattern(messages.getString("D_U_P_Directory_is_not_directory_TEMPLATE"));
            errMsg = format.format(objs) + ": " + ex.getMessage();
        }
        if (errMsg != null) {
            JOptionPane.showMessageDialog(this, errMsg, messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The progress box is parented to the dialog that holds this panel, and window closing is
        // disabled so the user cannot dismiss it while files are still being copied.
        JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, DiskUsagePanel.this);
        ProgressBox progress = new ProgressBox(parent, copyTask);
        progress.setSize(400,100);
        progress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progress.setTitle(messages.getString("D_U_P_Copying_files"));
        progress.showBox();

        // The task's state is read as soon as showBox returns; unless it reports both done and
        // successful, the move counts as failed and the old folder is left untouched.
        if (!copyTask.isSuccess() || !copyTask.isDone()) {
            format.applyPattern(messages.getString("D_U_P_Copy_incomplete_TEMPLATE"));
            String msg = format.format(new Object [] { descr });
            JOptionPane.showMessageDialog(this, msg, messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //Don't delete the installDir!!!
        if (copyTask.getParams().getFrom().equals(Files.getInstallDir())) return true;

        //Question: Delete old folder?
        format.applyPattern(messages.getString("D_U_P_Remove_folder_question_TEMPLATE"));
        // The source is read again from the task's parameters at this point, and deletion is
        // offered for that folder.
        objs = new Object [] { descr, copyTask.getParams().getFrom().getAbsolutePath() };
        n = JOptionPane.showOptionDialog(this, format.format(objs), messages.getString("Question"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (n == JOptionPane.YES_OPTION) {
            IoUtils.FileDeletionCallback callback = new IoUtils.FileDeletionCallback();
            // Deletes only files that match the task's filter, with the same recursion setting as
            // the copy, so unrelated files in the old folder are left in place.
            boolean deleted = IoUtils.eachFile(copyTask.getParams().getFrom(), callback, copyTask.getParams().isRecursive(), copyTask.getFilter());
            // File.delete on a directory works only when it is empty, so any leftover non-matching
            // file makes this fail and the error dialog below is shown.
            if (!copyTask.getParams().getFrom().delete()) deleted = false; //remove the folder if it's empty
            if (!deleted) {
                format.applyPattern(messages.getString("D_U_P_Previous_dir_not_deleted_TEMPLATE"));
                objs = new Object [] { descr, copyTask.getParams().getFrom().getAbsolutePath() };
                JOptionPane.showMessageDialog(this, format.format(objs), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        // The copy succeeded, so the new location is accepted even if the old folder could not be
        // fully removed.
        return true;
    }
}

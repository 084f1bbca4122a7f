/*
 * Collects restore choices from the user and, when OK is confirmed, turns them into an
 * ExtractOptions object that getOptions returns; until then, and after Cancel or closing the
 * window, that object stays null. initDialog builds the destination and option panels, filling the
 * path field and the compression box from the shared UserSettings. actionPerformed dispatches on
 * action command strings. stateChanged keeps the path controls and the recurse and empty-folder
 * boxes in step with the destination choice. In VSS mode no radio buttons are built, so the
 * destination is always the typed folder.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as the listener for the Browse button, three option checkboxes and the
 * original-location radio button. The checkbox commands "compresscb", "permissionscb" and
 * "directcb" match no branch in actionPerformed, so those clicks change nothing here; their state
 * is read only on OK.
 */
public class RestoreDialog
        extends JDialog
        implements ActionListener, ChangeListener {

    private JPanel mainPanel;
    private JPanel destinationPanel;
    private JPanel optionPanel;
    /**
     * Stays null when the dialog is built in VSS mode, because initDialog adds an explanatory
     * label instead; tempFolderRb below is null in the same case.
     */
    public JRadioButton originalRb;
    public JRadioButton tempFolderRb;
    private JCheckBox recurseCb;
    private JCheckBox restoreEmptyCb;
    private JCheckBox writeCb;
    private JCheckBox compressionCb;
    private JCheckBox restoreDirectCb;
    private JCheckBox restorePermissionsCb;
    /**
     * Set only by Browse; the path used on OK is read from restorePathTf, which the user can also
     * edit by hand.
     */
    private File restoreDir;
    private JTextField restorePathTf;
    private JButton browseBt;
    private HelpFrame help;
    /**
     * Null until the OK branch of actionPerformed builds it.
     */
    ExtractOptions opt;
    private ResourceBundle messages;
    private UserSettings settings;
    //True if using the VSS plugin
    private boolean vssSelected = false;

    /**
     * vssSelected and messages must be set before initDialog, because the layout branches on the
     * first and every label is read from the second.
     */
    public RestoreDialog(javax.swing.JFrame parentframe,
                         boolean modal,
                         boolean vss) {
        super(parentframe);
        vssSelected = vss;
        messages = BackupUtils.getLbMessages();
        this.setTitle(messages.getString("RESTORE_D_Restore_file_options"));
        this.setModal(modal);
        initDialog();
        // Runs after initDialog, whose pack() gives the dialog the size needed to centre it on the
        // parent.
        this.setLocationRelativeTo(parentframe);
    }

    /**
     * Leaves vssSelected false, so this form always offers the original-location choice.
     */
    public RestoreDialog(javax.swing.JDialog parentDialog, boolean modal) {
        super(parentDialog);
        messages = BackupUtils.getLbMessages();
        this.setTitle(messages.getString("RESTORE_D_Restore_file_options"));
        this.setModal(modal);
        initDialog();
        this.setLocationRelativeTo(parentDialog);
    }

    public ExtractOptions getOptions() {
        return opt;
    }

    public void setVssOptions() {
    }

    public void actionPerformed(ActionEvent I) {
        String eventStr = I.getActionCommand();
        // The compression and direct-restore choices are written to the settings before the
        // overwrite prompt, so they stay set even when the user answers No.
        if (eventStr.equals("OK_ACTION")) {
            settings.setBoolean("restore.hot.decompress",
                                restoreDirectCb.isSelected());
            settings.setBoolean("restore.compression", compressionCb.isSelected());

            if (writeCb.isSelected()) {
                int result = JOptionPane.showConfirmDialog(this,
                        messages.getString("RESTORE_D_overwrite_existing") + "\n" +
                        messages.getString("RESTORE_D_Do_you_want_to_continue"),
                        messages.getString("RESTORE_D_Please_confirm"),
                        JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the prompt, returns with the dialog
                // still open and opt unchanged.
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            opt = new ExtractOptions();
            opt.recurse = recurseCb.isSelected();
            opt.restoreEmptyFolders = restoreEmptyCb.isSelected();
            opt.overwrite = writeCb.isSelected();
            // In VSS mode originalRb is null, so the destination is forced to the typed folder
            // without touching it.
            if (vssSelected)
                opt.original = false;
            else
                opt.original = originalRb.isSelected();
            // The permissions checkbox exists only when isGenericUnix is false; otherwise
            // restorePermissions keeps whatever ExtractOptions sets by default.
            if (!BackupUtils.isGenericUnix())
                opt.restorePermissions = restorePermissionsCb.isSelected();

            // Restoring to the original location needs the full directory structure, so recurse is
            // forced on whatever its checkbox says, and the saved default path is left as it was.
            if (opt.original) {
                opt.recurse = true;
                opt.extractpath = ""; //empty value
            } else {
                opt.extractpath = restorePathTf.getText();
                // initDialog reads this key, so the next restore dialog opens with the folder used
                // now.
                settings.setString("restore.default.path", opt.extractpath);
            }
            // A failed save only shows a warning; the dialog still closes and opt stays filled in.
            try {
                BackupCoreFactory.saveUserSettings();
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                                              messages.getString("RESTORE_D_Could_not_save_settings") + ": "
                                              + ex.getMessage()+"\n"+
                                              messages.getString("RESTORE_D_May_need_reselect"),
                                              "IO Error",
                                              JOptionPane.WARNING_MESSAGE);
            }
            closeDialog();

        } else if (eventStr.equals("CANCEL_ACTION")) {
            closeDialog();
        } else if (eventStr.equals("HELP_ACTION")) {
            // The help frame is created once and reused; later presses only show it again if it
            // has been hidden.
            if (help == null) {
                help = new HelpFrame(this, messages);
                help.setLink("help/restore.html");
                help.setVisible(true);
                this.repaint();
            } else if (!help.isVisible())
                help.setVisible(true);
        } else if (eventStr.equals("Browse")) {
            // Limited to choosing one directory; if the chooser is cancelled, the text field keeps
            // its current text.
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle(messages.getString("RESTORE_D_Please_select_restore_directory"));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(false);
            fc.setAcceptAllFileFilterUsed(false);
            if (fc.showDialog(this, messages.getString("Select")) ==
                JFileChooser.APPROVE_OPTION) {
                this.restoreDir = fc.getSelectedFile();
                restorePathTf.setText(restoreDir.toString());
            }
        }
    }

    /**
     * Fires for any change in the radio button's model, so the isSelected check decides the
     * branch. Choosing the original location locks recurse on and ticks restore-empty. Leaving it
     * re-enables the path controls and makes restore-empty follow recurse, the same rule the
     * recurse checkbox listener applies.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == originalRb) {
            if (originalRb.isSelected()) {
                restorePathTf.setEnabled(false);
                browseBt.setEnabled(false);
                recurseCb.setSelected(true);
                recurseCb.setEnabled(false);
                restoreEmptyCb.setSelected(true);
            } else {
                restorePathTf.setEnabled(true);
                browseBt.setEnabled(true);
                recurseCb.setEnabled(true);
                restoreEmptyCb.setEnabled(recurseCb.isSelected());
                restoreEmptyCb.setSelected(recurseCb.isSelected());
            }
        }
    }

    /**
     * OK, Cancel and the window close button all end here, so opt is filled only when the OK
     * branch ran first.
     */
    void closeDialog() {
        this.setVisible(false);
        this.dispose();
    }

    protected void initDialog() {
        // Closing the window counts as Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        // Must be fetched before the path field and the compression box, which read their starting
        // values from it.
        settings = BackupCoreFactory.getUserSettings();
        JPanel cp = new JPanel(new BorderLayout());

        mainPanel = new JPanel();
        mainPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        mainPanel.setLayout(new GridBagLayout());

        destinationPanel = new JPanel();
        destinationPanel.setBorder(new TitledBorder(" " +
                messages.getString("RESTORE_D_Save_files_in") + " "));
        GridBagLayout gbl = new GridBagLayout();
        destinationPanel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        //Line 1
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weighty = 0.0;
        // First row: in VSS mode a fixed 300x40 label spanning the row explains why the original
        // location is not offered.
        if (vssSelected) {
            JLabel vssLbl = new JLabel(
                    "<html>The 'Save files in original location' option is not available for " +
                    "backups done using the VSS plug-in.  VSS will automatically " +
                    "restore the downloaded data from the specified temporary folder.</html>");
            vssLbl.setPreferredSize(new Dimension(300, 40));
            gbc.fill = GridBagConstraints.HORIZONTAL ;
            gbc.weightx = 1.0;
            gbl.setConstraints(vssLbl, gbc);
            destinationPanel.add(vssLbl, gbc);
        } else {
            originalRb = new JRadioButton(messages.getString("RESTORE_D_Original_location"));
            // Set before the listener is added, so the path field and Browse button start enabled
            // with the folder choice selected.
            originalRb.setSelected(false);
            originalRb.addChangeListener(this);
            gbl.setConstraints(originalRb, gbc);
            destinationPanel.add(originalRb, gbc);
        }

        //Line 2
        gbc.gridwidth = 1; //single
         // Second row: the label or radio button takes one cell, the text field is RELATIVE and
         // Browse ends the row with REMAINDER.
         gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        if (vssSelected) {
            JLabel templbl = new JLabel("Temporary folder:");
            gbl.setConstraints(templbl, gbc);
            destinationPanel.add(templbl);
        }
        else {
            tempFolderRb = new JRadioButton(messages.getString("RESTORE_D_Folder"));
            tempFolderRb.setSelected(true);
            gbl.setConstraints(tempFolderRb, gbc);
            destinationPanel.add(tempFolderRb);
        }

        // Falls back to a "Restore" folder under the user's home directory when no path has been
        // saved.
        String defPath = settings.getString("restore.default.path",
                                            System.getProperty("user.home") +
                                            File.separator + "Restore");

        restorePathTf = new JTextField(defPath, 30);
        // Moves the caret to the end so the tail of a long path is visible in the 30-column field.
        restorePathTf.setCaretPosition(restorePathTf.getText().length());
        gbc.gridwidth = GridBagConstraints.RELATIVE; //Make this componant relative
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbl.setConstraints(restorePathTf, gbc);
        destinationPanel.add(restorePathTf, gbc);

        browseBt = new JButton(messages.getString("RESTORE_D_Browse"));
        browseBt.setActionCommand("Browse");
        browseBt.setMnemonic(KeyEvent.VK_B);
        browseBt.addActionListener(this);
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridwidth = GridBagConstraints.REMAINDER; //end row grid
        gbl.setConstraints(browseBt, gbc);
        destinationPanel.add(browseBt);

        if (vssSelected) {
            JLabel warnVss = new JLabel(
                    "NOTE: Do not specify the original location as the temporary folder");
            warnVss.setFont(warnVss.getFont().deriveFont(Font.BOLD));
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(warnVss, gbc);
            destinationPanel.add(warnVss);
        } else {
            // Makes the two radio buttons mutually exclusive, so selecting one fires stateChanged
            // on originalRb. This is skipped in VSS mode, where neither button exists.
            ButtonGroup destGr = new ButtonGroup();
            destGr.add(tempFolderRb);
            destGr.add(originalRb);
        }

        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER; //end row grid
        gbc.anchor = GridBagConstraints.NORTHWEST;
        mainPanel.add(destinationPanel, gbc);

        //Options panel
        optionPanel = new JPanel();
        optionPanel.setBorder(new TitledBorder(" " +
                                               messages.getString(
                "RESTORE_D__Options_") + " "));
        // Six rows with the column count computed. Without the permissions box only five
        // checkboxes are added.
        optionPanel.setLayout(new GridLayout(6, 0));
        recurseCb = new JCheckBox(messages.getString(
                "RESTORE_D_Recreate_directory_structure"));
        recurseCb.setSelected(true);
        // Restoring empty folders only applies when the structure is recreated: unticking recurse
        // disables and clears restore-empty, and ticking it enables and ticks it.
        recurseCb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                restoreEmptyCb.setEnabled(recurseCb.isSelected());
                restoreEmptyCb.setSelected(recurseCb.isSelected());
            }
        });
        optionPanel.add(recurseCb);
        // Recreate directory structure is hidden for VSS.
        if (vssSelected)
            recurseCb.setVisible(false);
        restoreEmptyCb = new JCheckBox(messages.getString(
                "RESTORE_D_Restore_empty_dirs"));
        restoreEmptyCb.setSelected(true);
        optionPanel.add(restoreEmptyCb);

        writeCb = new JCheckBox(messages.getString("RESTORE_D_Overwrite_files"));
        writeCb.setSelected(false);
        optionPanel.add(writeCb);

        compressionCb = new JCheckBox(messages.getString(
                "RESTORE_D_Use_compression"));
        // Starts from the saved setting, default false; the OK branch writes it back.
        compressionCb.setSelected(settings.getBoolean("restore.compression",
                false));
        compressionCb.addActionListener(this);
        compressionCb.setActionCommand("compresscb");
        optionPanel.add(compressionCb);
        if (!BackupUtils.isGenericUnix()) {
            restorePermissionsCb = new JCheckBox(messages.getString(
                    "RESTORE_D_Restore_file_and_folder_permissions"));
            restorePermissionsCb.setSelected(true);
            restorePermissionsCb.addActionListener(this);
            restorePermissionsCb.setActionCommand("permissionscb");
            optionPanel.add(restorePermissionsCb);
        }

        restoreDirectCb = new JCheckBox(messages.getString(
                "RESTORE_D_Restore_directly"));
        restoreDirectCb.setSelected(false);
        restoreDirectCb.addActionListener(this);
        restoreDirectCb.setActionCommand("directcb");
        optionPanel.add(restoreDirectCb);
        // Gives the options panel the spare vertical space, so the destination panel keeps its
        // natural height.
        gbc.weighty = 1.0;
        mainPanel.add(optionPanel, gbc);
        cp.add(mainPanel, BorderLayout.CENTER);

        ButtonPanel bfac = new ButtonPanel();
        // Gets this dialog as its target; actionPerformed matches the OK_ACTION, CANCEL_ACTION and
        // HELP_ACTION commands.
        bfac.createOkCancelHelp(this);
        cp.add(bfac, BorderLayout.SOUTH);
        this.setContentPane(cp);
        pack();
    }
}

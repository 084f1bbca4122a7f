/*
 * A modal dialog that edits the two system-state settings (an enable flag and a target directory)
 * and, on OK, moves the backup-set selection from the previously stored folder to the newly chosen
 * one. Construction loads the settings store and message bundle and then builds the UI; the enable
 * checkbox's listener greys out the directory controls whenever it is cleared. OK runs
 * validateSettings and then saveSettings, which deselects the old folder before the stored path is
 * overwritten, so that step still sees the previous value. The modified flag records a completed
 * save, and callers read it through isModified.
 */
package com.jalvelio.backup5.plugin.state;

import com.jalvelio.backup5.api.BackupSet;
import com.jalvelio.backup5.api.FolderSelection;
import com.jalvelio.guiutil.ButtonPanel;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is responsible for displaying a dialog box which allows users to change the settings
 * for the system state plugin. 
 */
public class SystemStateDialog extends JDialog implements ActionListener
{
    /**
     * Held as a Component so both constructors can share it; it centres the dialog and is
     * repainted after a save.
     */
    private Component owner;
    
    /** checkbox to turn this plugin on/off */
    private JCheckBox	enableChk;
    
    private JPanel		mainPanel;
    private JLabel		pluginDescLbl,
    					targetDirLbl;
    private JTextField	targetDirTxt;
    private JButton		targetDirBtn;
    private ButtonPanel	buttonPanel;
    /**
     * Shared settings store, read when the controls are built and written by saveSettings.
     */
    private UserSettings	settings;
    private ResourceBundle	messages;
    
    // set once the settings have been saved
    private boolean		modified = false;
    
    /**
     * The dialog is modal, so setVisible(true) blocks the caller until the dialog is closed.
     */
    public SystemStateDialog(JFrame owner)
    {
        super(owner, "System State Backup", true);
        this.owner = owner;
        init();
    }
    
    public SystemStateDialog(Dialog owner)
    {
        super(owner, "System State Backup", true);
        this.owner = owner;
        init();
    }
    
    /**
     * Settings and messages must be loaded before initComponent reads them, and pack must run
     * before setLocationRelativeTo so the final size is known when centring.
     */
    public void init()
    {
        settings = BackupCoreFactory.getUserSettings();
        messages = BackupUtils.getLbMessages();
        initComponent();
        pack();
        setLocationRelativeTo(owner);
        setResizable(false);
    }

    /**
     * OK_ACTION validates, saves and closes; BROWSE returns early so the dialog stays open; any
     * other command closes the dialog without saving.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if(cmd.equals("OK_ACTION"))
        {
            // Returning here keeps the dialog open so the user can correct the input that
            // validateSettings reported.
            if(!validateSettings())
                return;
            saveSettings();
            modified = true;
        }
        else if(cmd.equals("BROWSE"))
        {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            String target = targetDirTxt.getText();
            // Only a non-blank path that exists seeds the chooser, which then opens in its parent.
            // For example, "C:\bk\state" opens in "C:\bk" with "state" among the choices.
            if(target != null && ! target.trim().equals("") )
            {
                File f = new File(target);
                if(f.exists()) 
                    fc.setCurrentDirectory(f.getParentFile());
            }
            if( fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION )
            {
                targetDirTxt.setText(fc.getSelectedFile().getAbsolutePath());
            }
            return;
        }
        this.setVisible(false);
        this.dispose();
    }
    
    
    /**
     * Package-private; true once an OK save has run, and it stays true for the lifetime of this
     * instance.
     */
    boolean isModified()
    {
        return modified;
    }
    
    /**
     * BorderLayout with the enable checkbox in the north, the description and target row in the
     * centre grid, and the OK/Cancel panel in the south.
     */
    private void initComponent()
    {
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        
        /*
         * top panel to contain the "enable backups" checkbox
         */
        JPanel topPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        enableChk = new JCheckBox(messages.getString("S_S_P_Enable_system_state_backups"));
        // Defaults to unchecked when the setting has never been stored.
        enableChk.setSelected( settings.getBoolean( SystemStatePlugin.ENABLE_BACKUPS_BOOL, false) );
        topPnl.add(enableChk);
        c.add(topPnl,BorderLayout.NORTH);

        // main panel
        GridBagConstraints gc = new GridBagConstraints();
        mainPanel = new JPanel(new GridBagLayout());
            
        // plugin description
        pluginDescLbl = new JLabel(messages.getString("S_S_P_Desc"));
        // REMAINDER makes the description occupy its own full row.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.weightx=1;
        gc.anchor = GridBagConstraints.WEST;   
        gc.insets = new Insets(5,5,5,5);
        mainPanel.add(pluginDescLbl,gc);    
            
        // target backup directory
        targetDirLbl = new JLabel(messages.getString("S_S_P_Backup_to"));
        gc.gridwidth = 1;
        gc.weightx = 0;
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.NORTHWEST;
        mainPanel.add(targetDirLbl,gc);
			
        targetDirTxt = new JTextField(20);
        targetDirTxt.setText(settings.getString(SystemStatePlugin.TARGET_DIR_STR,""));
        // RELATIVE lets the text field fill every cell up to the last one, which the Browse button
        // takes.
        gc.gridwidth = GridBagConstraints.RELATIVE;
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.NORTH;
        gc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(targetDirTxt,gc);
        
        targetDirBtn = new JButton(messages.getString("S_S_P_Browse"));
        targetDirBtn.setActionCommand("BROWSE");
        targetDirBtn.addActionListener(this);
        // REMAINDER places the Browse button in the last cell and ends the row.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.NORTHEAST;
        mainPanel.add(targetDirBtn,gc);
        
        // add border
        mainPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(5,5,5,5),
            BorderFactory.createTitledBorder( " System State Backup ")) );
        c.add(mainPanel,BorderLayout.CENTER);

        buttonPanel = ButtonPanel.createOkCancelPanel(this);
        c.add(buttonPanel,BorderLayout.SOUTH);
        
        enableChk.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e){
                enableComponents(enableChk.isSelected());
            }
        });
        
        // The change listener only fires on later toggles, so the initial enabled state is applied
        // here once.
        enableComponents( enableChk.isSelected() );
    }
    
    /**
     * Check if the dialog settings are valid
     * @return true if all settings are fine 
     */
    boolean validateSettings()
    {
        // A disabled plugin needs no target, so nothing is checked.
        if(!enableChk.isSelected())
            return true;
        
        try
        {
        	// Validation errors are raised as exceptions and reported by the single catch below,
        	// which shows the message and returns false.
        	String target = targetDirTxt.getText().trim();
            if (target.equals("") )
            {
                targetDirTxt.requestFocus();
                throw new Exception("Please specify a target location for the system state backup");
            }
            File f = new File(target);
            // When the path does not exist, the user is asked whether to create it; answering No
            // returns false without an error dialog, and a failed mkdirs goes to the error path.
            if ( !f.exists() )
            {
                // target dir does not exist. ask user if it's to be created now
                int res = JOptionPane.showOptionDialog(this,
                    target + " does not exist. Create it now?",
                    messages.getString("Warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, null, null);
                if(res == JOptionPane.YES_OPTION)
                {
                    if(!f.mkdirs())
                        throw new Exception("Unable to create target directory.");
                }
                else
                    return false;
            }
            
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Injects the user settings into the BackupSet and User settings objects  
     */
    void saveSettings()
    {
        // Deselecting must happen before TARGET_DIR_STR is overwritten, because
        // deselectOldTargetFolder reads the stored path.
        if( enableChk.isSelected() )
        {
            deselectOldTargetFolder();
            
            // select new target folder
            selectNewTargetFolder();
            
	        settings.setBoolean(SystemStatePlugin.ENABLE_BACKUPS_BOOL, true);
	        settings.setString( SystemStatePlugin.TARGET_DIR_STR, targetDirTxt.getText().trim() );
        }
        else
        {
            // When disabling, the stored target path is left as it is, and only its folder is
            // deselected.
            settings.setBoolean(SystemStatePlugin.ENABLE_BACKUPS_BOOL, false );
            deselectOldTargetFolder();
        }
        try
        {
            // Settings are persisted whichever branch ran; a failure is only shown to the user,
            // and actionPerformed still marks the dialog modified.
            BackupCoreFactory.saveUserSettings();
            // The repaint lets the owner window show the changed folder selections.
            owner.repaint();
        }
        catch(IOException e)
        {
            JOptionPane.showMessageDialog(this, 
                "Unable to save your settings for this plugin: " + e.getMessage(),
                messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void enableComponents( boolean enabled )
    {
        pluginDescLbl.setEnabled( enabled );
        targetDirLbl.setEnabled( enabled );
        targetDirTxt.setEnabled( enabled );
        targetDirBtn.setEnabled( enabled );
    }
    
    /**
     * De-select the old target folder, i.e. the folder stored in the user settings
     */
    private void deselectOldTargetFolder()
    {
        BackupSet bset = BackupSet.getBackupSet();
        // deselect old target
        String oldTarget = settings.getString(SystemStatePlugin.TARGET_DIR_STR);
        // A missing stored path, or one that no longer exists on disk, is skipped.
        if (oldTarget != null && new File(oldTarget).exists())
        {
        	FolderSelection fs = bset.getFolderSelection(oldTarget,true);
            // An excluded folder is left untouched; only a found, non-excluded entry is
            // unselected.
            if (fs!=null && !fs.isExcluded())
                fs.setSelected(false);
        }
    }
    
    /**
     * Selects the new target folder in the backup selection tree
     */
    private void selectNewTargetFolder()
    {
        // Both failure cases below only show a message and return; saveSettings still stores the
        // new path afterwards.
        FolderSelection fs =  BackupSet.getBackupSet().getFolderSelection(targetDirTxt.getText().trim(),true);
        if(fs==null)
        {
            JOptionPane.showMessageDialog(this,
                "Could not find the system state backup folder " + targetDirTxt.getText().trim() + " in the backup selection tree",
            		"Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(fs.isExcluded())
        {
            JOptionPane.showMessageDialog(this,
            		"The backup folder you have selected is excluded and will not be backed up.",
            		"Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        fs.setSelected(true);
    }

}

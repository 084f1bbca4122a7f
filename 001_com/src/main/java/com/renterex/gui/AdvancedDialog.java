/*
 * Shows a modal dialog for the backup program's advanced options, loads current values from the
 * shared UserSettings, checks them on OK and writes them back. The constructor builds the widgets
 * through initDialog and createFolderPanel. Every button, and the segment checkbox, sends its
 * action command to the single actionPerformed handler. A changed cache folder is handled by
 * moveCache, which renames the cache files into the new folder through the inner FileCopyTask
 * shown in a ProgressBox, and reports failure through the cacheMoveFailed field that the OK branch
 * reads right after. The caller checks isCancelled after the modal dialog returns.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.jalvelio.guiutil.NumberTextField;
import com.jalvelio.guiutil.Task;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class AdvancedDialog extends JDialog implements ActionListener {
	private JFrame parent;
	
	private JTextField tempFolderTf;
	private JTextField cacheFolderTf;
	private NumberTextField retrytf;
	private NumberTextField cachetf;
	private NumberTextField segmenttf;
	private NumberTextField timeoutf;
	private NumberTextField retriesDelayTf;
	private JCheckBox segmentCheckBox;
	private JCheckBox alwaysConnectCheckBox;
	private ComboBoxModel logLevelModel;
	private JComboBox logLevelCmb;
	private JSlider prioritySlider;
	
	private ResourceBundle messages;
	
	/**
	 * Starts true, so closing the window by any path other than a completed OK leaves the dialog
	 * reported as cancelled.
	 */
	private boolean cancelled=true;
	private GUISettings lbsettings;
	
	private static boolean DEBUG=false;
	private HelpFrame help;
	
	private UserSettings userSettings;
	
    private Timer timer;
    private ProgressMonitor monitor;
    /**
     * Written by moveCache and read by the OK branch straight after the call; true stops the save
     * and keeps the dialog open.
     */
    private boolean cacheMoveFailed;
	
	/**
	 * Order matters: the log level combo is filled in this order, and saveSettings uses the
	 * selected combo index to pick the symbolic name stored under "log.level".
	 */
	private static final String[] LEVEL_NAMES = 
		new String[]{Level.FINE.getSymbolicName(), Level.INFO.getSymbolicName(), Level.WARN.getSymbolicName()};
	
	/**
	 * The messages bundle is loaded before initDialog because every label reads from it.
	 * setLocationRelativeTo runs after initDialog, whose pack gives the dialog the size used for
	 * centring.
	 */
	public AdvancedDialog(JFrame parent, GUISettings lbsettings) {
		super(parent);
		this.parent=parent;
		userSettings=BackupCoreFactory.getUserSettings();
		this.lbsettings=lbsettings;
		messages=BackupUtils.getLbMessages();
		setTitle(messages.getString("A_D_title"));
		setModal(true);
		initDialog();
		setResizable(false);
		setLocationRelativeTo(parent);
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Chooses the branch by action command. OK checks the fields in order and returns early,
	 * leaving the dialog open, at the first refusal or "no" answer. Settings are saved and the
	 * dialog closed only when every check passes.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand=e.getActionCommand();
		
		if(actionCommand.equals("segmentcb")) {
			//enable or disable the segment text area
			segmenttf.setEnabled(segmentCheckBox.isSelected());
		} else if(actionCommand.equals("OK_ACTION")) {
			//check values for sanity
			//check cache time to make sure it isn't 0
			int cacheTime=cachetf.getValue();
			// The default 14 matches the one initDialog uses. A zero is only warned about when it
			// differs from the stored value, and even then the save continues.
			int oldCacheTime=userSettings.getInt("backup.cache_time", 14);
			if(oldCacheTime != cacheTime) {
				//user has changed the cache time, warn if it's set to zero
				if(cacheTime==0) {
					JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Set_Cache_Time_To_0_Warning"), messages.getString("Warning"), JOptionPane.WARNING_MESSAGE);
				}
			}
			
			//get retry
			Integer retry=BackupUtils.getValidNumber(this, retrytf.getText(),messages.getString("A_D_backup_at_least_once"),1);
			retrytf.requestFocus();
			if(retry==null) return;
			//check segmented backup...if it is checked get the segment size
			if(segmentCheckBox.isSelected()) {
				Integer segmentSize=BackupUtils.getValidNumber(this, segmenttf.getText(),messages.getString("A_D_daily_size_limit"),1);
				segmenttf.requestFocus();
				if(segmentSize==null) return;
				userSettings.setInt("backup.segment_limit", segmentSize);
			}
			
			// This check does not trim, so a folder name made only of spaces passes on to the File
			// checks below.
			if(tempFolderTf.getText() == null || tempFolderTf.getText().equals("")) {
				JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Must_specify_temp_folder"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			File temp= new File(tempFolderTf.getText());
			if(temp.exists()) {
				if(!temp.isDirectory()) {
					JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Directory_is_a_file"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				//directory doesn't exist...attempt to create it
				MessageFormat msgFormat = new MessageFormat(""); 
				msgFormat.applyPattern(messages.getString("A_D_Directory_missing_TEMPLATE"));
				int response=JOptionPane.showOptionDialog(AdvancedDialog.this, msgFormat.format(new Object[] {temp.getAbsolutePath()}), messages.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null,null);
				if(response != JOptionPane.YES_OPTION) return;
				temp.mkdirs();
				if(!temp.exists()) {
					msgFormat.applyPattern(messages.getString("A_D_Cannot_create_directory_TEMPLATE"));
					JOptionPane.showMessageDialog(AdvancedDialog.this, msgFormat.format(new Object[]{temp.getAbsolutePath()}), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			// Unlike the temp folder check, this one trims, so a blank-only cache folder is
			// refused.
			if(cacheFolderTf.getText() == null || cacheFolderTf.getText().trim().equals("")) {
				JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Must_specify_cache_folder"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			File cacheDir=new File(cacheFolderTf.getText());
			if(cacheDir.exists()) {
				if(!cacheDir.isDirectory()) {
					JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Directory_is_a_file"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				//again attempt to create
				MessageFormat msgFormat = new MessageFormat(""); 
				msgFormat.applyPattern(messages.getString("A_D_Directory_missing_TEMPLATE"));
				int response=JOptionPane.showOptionDialog(AdvancedDialog.this, msgFormat.format(new Object[] {cacheDir.getAbsolutePath()}), messages.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null,null);
				if(response != JOptionPane.YES_OPTION) return;
				cacheDir.mkdirs();
				if(!cacheDir.exists()) {
					msgFormat.applyPattern(messages.getString("A_D_Cannot_create_directory_TEMPLATE"));
					JOptionPane.showMessageDialog(AdvancedDialog.this, msgFormat.format(new Object[]{cacheDir.getAbsolutePath()}), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			//check cache
			File oldCacheDir = Files.getFile(Files.CACHE_DIR); 
			// The typed text is compared with the current cache folder without regard to case. For
			// example, C:\Cache against c:\cache counts as unchanged, so no move is offered.
			if(!cacheFolderTf.getText().equalsIgnoreCase(oldCacheDir.getAbsolutePath())) {
				int response=JOptionPane.showOptionDialog(AdvancedDialog.this, messages.getString("A_D_Cache_relocation_warning"), messages.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,null);
				if(response != JOptionPane.YES_OPTION) return;
				//move cache here
				moveCache(oldCacheDir, cacheDir);
				// moveCache sets this flag. If the copy did not finish cleanly the new path is not
				// saved, so settings keep pointing at the old cache.
				if(cacheMoveFailed) return;
			}
			//save the settings
			saveSettings();
			cancelled=false;
			closeDialog();
		} else if(actionCommand.equals("HELP_ACTION")) {
			// The help window is created on first use and kept. Later presses only show it again
			// if it has been hidden.
			if(help==null) {
				help= new HelpFrame(this, messages);
				help.setLink("help/advanced.html");
				help.setVisible(true);
				repaint();
				return;
			} else if(!help.isVisible()) help.setVisible(true);
		} else if(actionCommand.equals("CANCEL_ACTION")) {
			cancelled=true;
			closeDialog();
		} else if(actionCommand.equals("SET_TEMP_DIR")) {
			// The chooser opens in the parent of the current folder, so the current folder itself
			// is listed. It only does so when that folder exists and has a parent.
			JFileChooser jfc = new JFileChooser();
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			String tempDir=tempFolderTf.getText();
			if(tempDir != null && !tempDir.trim().equals("")) {
				File temp=new File(tempDir);
				if(temp.exists() && temp.getParentFile() != null) jfc.setCurrentDirectory(temp.getParentFile());
			}
			if(jfc.showOpenDialog(AdvancedDialog.this) == JFileChooser.APPROVE_OPTION) {
				tempFolderTf.setText(jfc.getSelectedFile().getAbsolutePath());
			} 
		} else if(actionCommand.equals("SET_CACHE_DIR")) {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			String cacheDir=cacheFolderTf.getText();
			if(cacheDir != null && !cacheDir.trim().equals("")) {
				File cacheDr=new File(cacheDir);
				if(cacheDr.exists() && cacheDr.getParentFile() != null) jfc.setCurrentDirectory(cacheDr.getParentFile());
			}
			if(jfc.showOpenDialog(AdvancedDialog.this) == JFileChooser.APPROVE_OPTION) {
				cacheFolderTf.setText(jfc.getSelectedFile().getAbsolutePath());
			}
		}
	}
	
	/**
	 * Hides and then disposes. The modal show call in the caller returns at this point, and
	 * isCancelled can then be read.
	 */
	public void closeDialog() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * Reads every widget straight into userSettings and persists them with one saveUserSettings
	 * call. The folder text fields are stored as typed, without trimming.
	 */
	private void saveSettings() {
		userSettings.setString("backup.tobackup.dir",tempFolderTf.getText());
		userSettings.setString("backup.cache.dir",cacheFolderTf.getText());
		userSettings.setInt("backup.cache_time",cachetf.getValue());
		userSettings.setInt("backup.priority", prioritySlider.getValue());
		userSettings.setInt("backup.max_retry",retrytf.getValue());
		userSettings.setBoolean("backup.segmented_backup", segmentCheckBox.isSelected());
		userSettings.setBoolean("backup.always.connect", alwaysConnectCheckBox.isSelected());
		// The fields show seconds but the settings hold milliseconds. For example, 120 is stored
		// as 120000.
		userSettings.setInt("connection.timeout", timeoutf.getValue()*1000);
		userSettings.setInt("connection.retries.delay", retriesDelayTf.getValue()*1000);
		// The combo index maps back to the untranslated symbolic name. For example, index 2 stores
		// Level.WARN's symbolic name.
		userSettings.setString("log.level", LEVEL_NAMES[logLevelCmb.getSelectedIndex()]);
		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("Could_Not_Save_Settings")+e.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Lays out one GridBag grid. Each label takes GridBagConstraints.RELATIVE and its field takes
	 * REMAINDER, which ends the row. The shared constraints object is changed step by step, so a
	 * setting made for one row carries into later rows unless it is reset.
	 */
	protected void initDialog() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor=GridBagConstraints.WEST;
		constraints.insets=new Insets(2,2,2,2);
		JPanel etchedpane = GUIFactory.createEtchedPanel();
		etchedpane.setLayout(layout);
		JLabel label;
		constraints.gridheight=1;
		constraints.weightx=4.0;
		constraints.weighty=1.0;
		
		JPanel folderPanel=createFolderPanel();
		// The folder panel spans the whole row and stretches across it. fill is reset to NONE for
		// the label that follows.
		constraints.gridwidth = GridBagConstraints.REMAINDER; 
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(folderPanel, constraints);
		etchedpane.add(folderPanel);
		
		//retries delay: field
		label= new JLabel(messages.getString("A_D_Retries_delay")+": "); 
		constraints.fill=GridBagConstraints.NONE;
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		//right: number
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.anchor=GridBagConstraints.EAST;
		retriesDelayTf= new NumberTextField(0,3);
		// The stored milliseconds are divided by 1000 with integer division. For example, 60000
		// shows 60, and 1500 would show 1 and be saved back as 1000.
		retriesDelayTf.setText(Integer.toString(userSettings.getInt("connection.retries.delay", 60000, 3000, 600000)/1000));
		layout.setConstraints(retriesDelayTf, constraints);
		etchedpane.add(retriesDelayTf);
		
		//connect timeout
		label= new JLabel(messages.getString("A_D_Socket_timeout")+": ");
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.anchor=GridBagConstraints.WEST;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		//right: number
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.anchor=GridBagConstraints.EAST;
		timeoutf= new NumberTextField(0,3);
		timeoutf.setText(Integer.toString(userSettings.getInt("connection.timeout", 120000, 10000, Integer.MAX_VALUE)/1000));
		layout.setConstraints(timeoutf, constraints);
		etchedpane.add(timeoutf);
		
		//keepstr: label
		label= new JLabel(messages.getString("A_D_keepstr")+" "); //keepstr
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.weightx=4.0;
		constraints.anchor=GridBagConstraints.WEST;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		//right: number
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.anchor=GridBagConstraints.EAST;
		cachetf= new NumberTextField(0,3);
		cachetf.setText(Integer.toString(userSettings.getInt("backup.cache_time",14)));
		layout.setConstraints(cachetf, constraints);
		etchedpane.add(cachetf);
		
		//retry: field
		label= new JLabel(messages.getString("A_D_retry")); //retry
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.anchor=GridBagConstraints.WEST;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		//right: number
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.anchor=GridBagConstraints.EAST;
		retrytf= new NumberTextField(0,3);
		retrytf.setText(Integer.toString(userSettings.getInt("backup.max_retry",4)));
		layout.setConstraints(retrytf, constraints);
		etchedpane.add(retrytf);
		//segment backup
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.anchor=GridBagConstraints.WEST;
		segmentCheckBox= new JCheckBox(messages.getString("A_D_segmentstr")); //segment
		segmentCheckBox.setSelected(userSettings.getBoolean("backup.segmented_backup", false));
		segmentCheckBox.addActionListener(this);
		segmentCheckBox.setActionCommand("segmentcb");
		layout.setConstraints(segmentCheckBox, constraints);
		etchedpane.add(segmentCheckBox);
		
		//right: number
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.anchor=GridBagConstraints.EAST;
		segmenttf= new NumberTextField(0,3);
		segmenttf.setText(Integer.toString(userSettings.getInt("backup.segment_limit",10)));
		// The field's enabled state starts out matching the checkbox. The "segmentcb" branch in
		// actionPerformed keeps them in step after that.
		if(!segmentCheckBox.isSelected()) segmenttf.setEnabled(false);
		layout.setConstraints(segmenttf, constraints);
		etchedpane.add(segmenttf);
		//always connect
		constraints.weightx=4.0;
		constraints.anchor=GridBagConstraints.WEST;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		alwaysConnectCheckBox= new JCheckBox(messages.getString("A_D_always_connectstr")); 
		alwaysConnectCheckBox.setSelected(userSettings.getBoolean("backup.always.connect", false));
		layout.setConstraints(alwaysConnectCheckBox, constraints);
		etchedpane.add(alwaysConnectCheckBox);
		//logging level
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		JLabel logLevelLabel = new JLabel(messages.getString("A_D_log_level"));
		layout.setConstraints(logLevelLabel, constraints);
		etchedpane.add(logLevelLabel);
		//combobox (right)
		constraints.weightx=1.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		// Builds the display names and finds the stored level's index in the same pass. The stored
		// value is compared with the untranslated symbolic names, not with the translated text.
		String[] logLevelNames=new String[LEVEL_NAMES.length];
		String loggingLevel=userSettings.getString("log.level");
		int loggingLevelIndex=-1;
		for(int i=0; i<LEVEL_NAMES.length; i++) {
			String levelName=messages.getString(LEVEL_NAMES[i]);
			// An empty translation falls back to the symbolic name, so the combo never shows a
			// blank entry.
			if(levelName==null || levelName.trim().equals("")) levelName=LEVEL_NAMES[i];
			logLevelNames[i]=levelName;
			if(loggingLevel != null && LEVEL_NAMES[i].equals(loggingLevel)) {
				loggingLevelIndex=i;
			}
		}
		logLevelModel=new DefaultComboBoxModel(logLevelNames);
		logLevelCmb=new JComboBox(logLevelModel);
		// If no stored level matches, the combo keeps the selection DefaultComboBoxModel gives by
		// default, its first entry.
		if(loggingLevelIndex != -1) {
			logLevelCmb.setSelectedIndex(loggingLevelIndex);
		}
		layout.setConstraints(logLevelCmb, constraints);
		etchedpane.add(logLevelCmb);
		//slider:label
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		label=new JLabel(" ");
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		
		label= new JLabel(messages.getString("A_D_usagestr"));
		constraints.anchor=GridBagConstraints.WEST;
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		//slider
		prioritySlider = new JSlider(1, 6, userSettings.getInt("backup.priority", Thread.NORM_PRIORITY));
		Hashtable labelTable = new Hashtable();
		labelTable.put( new Integer( 1 ), new JLabel(messages.getString("A_D_idle")) );
		labelTable.put( new Integer( 6 ), new JLabel(messages.getString("A_D_max")) );
		prioritySlider.setLabelTable( labelTable );
		prioritySlider.setMajorTickSpacing(3);
		prioritySlider.setMinorTickSpacing(1);
		prioritySlider.setPaintTicks(true);
		prioritySlider.setPaintLabels(true);
		prioritySlider.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
		prioritySlider.setSnapToTicks(true);
		constraints.anchor=GridBagConstraints.CENTER;
		constraints.weightx=5.0;
		constraints.weighty=2.0;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		layout.setConstraints(prioritySlider, constraints);
		etchedpane.add(prioritySlider);
		
		JPanel mainPane=new JPanel(new BorderLayout());
		mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPane.add(etchedpane, BorderLayout.CENTER);
		ButtonPanel buttonPanel=new ButtonPanel();
		buttonPanel.createOkCancelHelp(this);
		getRootPane().setDefaultButton(buttonPanel.getButtonByAction("OK_ACTION"));
		mainPane.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(mainPane);
		
		// Under lockdown the folder fields, the retries delay and the socket timeout stay
		// editable. The other option widgets are disabled, and saveSettings still writes their
		// unchanged values.
		if(LockDown.isLocked("option")) {
			cachetf.setEnabled(false);
			retrytf.setEnabled(false);
			segmenttf.setEnabled(false);
			segmentCheckBox.setEnabled(false);
			alwaysConnectCheckBox.setEnabled(false);
			logLevelCmb.setEnabled(false);
			prioritySlider.setEnabled(false);
		}
		
		pack();
	}//end initDialog
	
	/**
	 * Builds two rows, one for the temp folder and one for the cache folder. Each row holds a
	 * label, a text field that stretches, and a "..." browse button. Both buttons send their
	 * commands to actionPerformed.
	 */
	private JPanel createFolderPanel() {
		GridBagLayout layout=new GridBagLayout();
		GridBagConstraints constraints=new GridBagConstraints();
		JPanel etchedpane = new JPanel(layout);
		JLabel label = new JLabel("Temp folder:");
		constraints.insets=new Insets(2,0,2,2);
		constraints.weightx=4.0;
		constraints.gridwidth=1;
		constraints.anchor=GridBagConstraints.WEST;
		constraints.fill=GridBagConstraints.NONE;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		tempFolderTf = new JTextField(28);
		// RELATIVE makes the text field take the next-to-last cell, and the button with REMAINDER
		// ends the row. The button has weightx 0, so it does not widen.
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(tempFolderTf, constraints);
		etchedpane.add(tempFolderTf);
		
		String temp=userSettings.getString("backup.tobackup.dir", null);
		// An unset temp folder falls back to the path from Files.getFile(Files.BACKUP_DIR).
		if(temp==null) temp=Files.getFile(Files.BACKUP_DIR).getAbsolutePath();
		tempFolderTf.setText(temp);
		JButton browseTo=new JButton("...");
		constraints.weightx=0.0;
		constraints.fill=GridBagConstraints.NONE;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		constraints.insets=new Insets(2,2,2,0);
		layout.setConstraints(browseTo, constraints);
		etchedpane.add(browseTo);
		
		browseTo.setActionCommand("SET_TEMP_DIR");
		browseTo.addActionListener(this);
		
		label = new JLabel("Cache folder:");
		constraints.insets=new Insets(2,0,2,2);
		constraints.weightx=4.0;
		constraints.fill=GridBagConstraints.NONE;
		constraints.gridwidth=1;
		layout.setConstraints(label, constraints);
		etchedpane.add(label);
		cacheFolderTf= new JTextField(28);
		constraints.weightx=4.0;
		constraints.gridwidth=GridBagConstraints.RELATIVE;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(cacheFolderTf, constraints);
		etchedpane.add(cacheFolderTf);
		
		String conf=userSettings.getString("backup.cache.dir",null);
		// An unset cache folder falls back to Files.getFile(Files.CACHE_DIR), the same location OK compares
		// against.
		if(conf == null) conf=Files.getFile(Files.CACHE_DIR).getAbsolutePath();
		cacheFolderTf.setText(conf);
		JButton browseCache= new JButton("...");
		constraints.insets=new Insets(2,2,2,0);
		constraints.weightx=0.0;
		constraints.fill=GridBagConstraints.NONE;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		layout.setConstraints(browseCache, constraints);
		etchedpane.add(browseCache);
		browseCache.setActionCommand("SET_CACHE_DIR");
		browseCache.addActionListener(this);
		return etchedpane;
	}//end createFolderPanel
	
	/**
	 * Moves the cached files from oldDir into newDir and records the outcome in cacheMoveFailed
	 * for the OK branch. The flag is true only when the copy was tried and did not finish cleanly.
	 */
	private void moveCache(File oldDir, File newDir) {
		cacheMoveFailed=false;
		// With no old folder there is nothing to move. The error is shown but the flag stays
		// false, so OK goes on to save the new path.
		if(!oldDir.exists()) {
			JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Cache_folder_missing"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The flag is set before the task is built, so every early return below counts as a
		// failure.
		cacheMoveFailed=true;
		FileCopyTask copyTask=null;
		String message=null;
		try {
			copyTask=new FileCopyTask(oldDir, newDir);
		} catch(NullPointerException npe) {
			// The NullPointerException message tells which argument was null: "from" for the
			// source and "to" for the target, as set by the FileCopyTask constructor.
			if(npe.getMessage().equals("from")) message=messages.getString("A_D_Source_directory_is_null");
			else if(npe.getMessage().equals("to")) message=messages.getString("A_D_Target_directory_is_null");
			else message=messages.getString("A_D_Directory_is_null");
		} catch(FileNotFoundException fnfe) {
			message=messages.getString("A_D_Directory_missing")+": "+fnfe.getMessage();
		} catch(IllegalArgumentException iae) {
			message=messages.getString("A_D_Directory_is_not_directory")+": "+iae.getMessage();
		}
		if(message != null) {
			JOptionPane.showMessageDialog(AdvancedDialog.this, message, messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		ProgressBox box=new ProgressBox(this, copyTask);
		box.setSize(400,100);
		box.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		box.setTitle("Copying files");
		box.showBox();
		// Only a finished task in which every rename worked counts as success. After that,
		// deleting the old folder is offered but is optional.
		if(copyTask.success() && copyTask.isDone()) {
			cacheMoveFailed=false;
			int response=JOptionPane.showOptionDialog(AdvancedDialog.this, messages.getString("A_D_Remove_cache_folder_question"), messages.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,null);
			if(response == JOptionPane.YES_OPTION) {
				// A failed delete is only reported. The move still counts as done.
				if(!oldDir.delete()) {
					JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Previous_cache_dir_not_deleted"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			JOptionPane.showMessageDialog(AdvancedDialog.this, messages.getString("A_D_Cache_copy_incomplete"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void finalize() throws Throwable {
		if(DEBUG) System.out.println("AdvancedDialog finalized");
		super.finalize();
	}
	
	/**
	 * Moves the cache files as a Task that ProgressBox can drive. The progress value counts files
	 * handled, and getMaximum is the number of files found.
	 */
	class FileCopyTask implements Task {
		private int min=0, max=0, currentValue=0;
		private File from, to;
		private File[] files;
		private String currentFilename="";
		private boolean allSuccess=true, done=false;
		public FileCopyTask(File from, File to) throws NullPointerException, FileNotFoundException, IllegalArgumentException {
			this.from=from;
			this.to=to;
			// The checks run in this order: null, then exists, then is-directory, each for the
			// source before the target. The exception type and message are what moveCache uses to
			// choose its error text.
			if(from == null) throw new NullPointerException("from");
			else if(to == null) throw new NullPointerException("to");
			else if(!from.exists()) throw new FileNotFoundException(from.getAbsolutePath());
			else if(!to.exists()) throw new FileNotFoundException(to.getAbsolutePath());
			else if(!from.isDirectory()) throw new IllegalArgumentException(from.getAbsolutePath());
			else if(!to.isDirectory()) throw new IllegalArgumentException(to.getAbsolutePath());
			// Only plain files whose path ends in ".cache" or ".enc" are listed, in any letter
			// case. Subfolders and any other files stay where they are.
			files=from.listFiles(new FileFilter() {
				public boolean accept(File f) {
					if(f.isDirectory()) return false;
					String name=f.getAbsolutePath().toLowerCase();
					if(name.endsWith(".cache") || name.endsWith(".enc")) return true;
					return false;
				}
			});
			// Set once from the filtered list. An empty folder gives 0, and doTask then only marks
			// itself done.
			max=files.length;
			
		}
		/**
		 * Renames each file into the target under its own name, updating the current filename and
		 * the count as it goes. A failure does not stop the loop, and done is set only after the
		 * whole list has been handled.
		 */
		public void doTask() {
			File currentFile=null;
			File destFile=null;
			for(int i=0; i<files.length; i++) {
				currentFile=files[i];
				currentFilename=currentFile.getAbsolutePath();
				destFile=new File(to, currentFile.getName());
				// renameTo moves the file rather than copying it, so a file whose rename works no
				// longer exists in the old folder.
				if(!currentFile.renameTo(destFile)) allSuccess=false;
				currentValue++;
			}
			done=true;
		}
		public int getMaximum() {
			return max;
		}
		public String getMessage() {
			return currentFilename;
		}
		public int getValue() {
			return currentValue;
		}
		public boolean success() {
			return allSuccess;
		}
		public boolean isDone() {
			return done;
		}
	}
}

/*
 * Builds the logging options page with two sections: the log level and an include-date choice, and
 * the removal of old logs by an enable box, a day count and an immediate delete button. Each
 * control starts from a userSettings value and is registered under its setting key through
 * registerOptionControl. saveSettings writes every value back and then hands userSettings to
 * UserLogAutoDeleter, so automatic deletion follows the new values. The level combo is filled in
 * the same index order as LEVEL_NAMES, which is how saveSettings turns the selected display text
 * back into a symbolic name.
 */
package com.renterex.gui.options;

import com.jalvelio.guiutil.Spinner;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserLogAutoDeleter;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LoggingPanel extends BaseOptionsPanel
{
	// Symbolic level names, used as message keys and as the stored
	// value of the "log.level" setting.
	private static final String[] LEVEL_NAMES = new String[] { 
		Level.FINE.getSymbolicName(),
		Level.INFO.getSymbolicName(),
		Level.WARN.getSymbolicName()
	};
	
	private JPanel loggingLevelPanel;
	private JComboBox logLevelCmb;
	private ComboBoxModel loggingMdl;	
	private JCheckBox deleteOldLogsChk;
	private Spinner daysToKeepSpn;
	private JButton deleteOldLogsNowButton;
	private JCheckBox includeDateChk;
	
	@Override
	protected void initPanel()
	{
		// Constraints for the sections on this panel; the inherited gbc is used for the rows
		// inside each section.
		GridBagConstraints c = new GridBagConstraints();
		
		this.setLayout(new GridBagLayout());
		
		// Must run before the add below, because it creates loggingLevelPanel.
		initDetailOptionsFrame();
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.add(this.loggingLevelPanel, c);

		// Delete old logs panel
		JPanel deletePanel = new JPanel(gbl);

		deletePanel.setBorder(GUIFactory.createCommonBorder(
			messages.getString("L_P_Logging_delete_old_caption")));

		// gbc is not reset here, so values left by initDetailOptionsFrame, such as weighty 1.0 and
		// gridx RELATIVE, carry into these rows.
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		deletePanel.add(new JLabel(messages.getString("L_P_Logging_delete_old_desc")), gbc);
		
		deleteOldLogsChk =
			new JCheckBox(messages.getString("L_P_Logging_delete_old"), 
				userSettings.getBoolean("log.deleteold", false));

		registerOptionControl("log.deleteold", deleteOldLogsChk);
		
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		deletePanel.add(deleteOldLogsChk, gbc);
		
		// Defaults to 30 days when the setting is absent.
		int val = userSettings.getInt("log.deleteold.days", 30);
		
		// Brought into the same 1 to 3640 range the Spinner is built with.
		val = BackupUtils.enforceValidRange(val, 1, 3640);
		
		daysToKeepSpn = new Spinner(val, 1, 3640);
		registerOptionControl("log.deleteold.days", daysToKeepSpn);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.weightx = 0.0;
		deletePanel.add(daysToKeepSpn, gbc);
		
		deleteOldLogsNowButton = new JButton(messages.getString("L_P_Logging_delete_now"));
		
		deleteOldLogsNowButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// Uses the spinner's current value, so a day count not yet saved still applies to
				// this deletion.
				int days = daysToKeepSpn.getValue();
				Object[] msgArgs = { days };  
				
				// The message pattern is looked up by key, and the day count is its argument 0.
				MessageFormat formatter = new MessageFormat("");
				formatter.applyPattern(messages.getString("L_P_Confirm_msg"));
				String msg = formatter.format(msgArgs);
				
				Object[] options = { 
					messages.getString("L_P_Confirm_yes"), 
					messages.getString("L_P_Confirm_no") };
				
				// The second option is the default button, and only the first option returns 0;
				// closing the dialog returns -1 and deletes nothing.
				if (JOptionPane.showOptionDialog(LoggingPanel.this, msg,
					messages.getString("L_P_Confirm_title"), JOptionPane.DEFAULT_OPTION, 
					JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0)
				{
					try
					{
						// A failure is reported in an error dialog, and the panel stays as it was.
						UserLog.deleteOlderThan(days);
					}
					catch (IOException e1)
					{
						JOptionPane.showMessageDialog(LoggingPanel.this,
							messages.getString("L_P_Error_deleting_logs") + " " 
								+ e1.getMessage(),
							messages.getString("IO_Error"),
							JOptionPane.ERROR_MESSAGE);
					}
				}				
			}
		});

		registerOptionControl("log.deleteold", deleteOldLogsNowButton);
		registerOptionControl("log.deleteold.days", deleteOldLogsNowButton);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		deletePanel.add(deleteOldLogsNowButton, gbc);
		
		// Reuses c, which still ends the row and fills across with no vertical weight.
		this.add(deletePanel, c);
		
		// Used to fill up the remaining space
	 	JPanel newPanel = new JPanel();
	 	
	 	// The empty panel takes all vertical weight, so both sections stay packed at the top.
	 	c.weighty = 1.0;
	 	c.fill = GridBagConstraints.BOTH;

	 	this.add(newPanel, c);

	 	// Event listeners ...
		
	 	daysToKeepSpn.setEnabled(deleteOldLogsChk.isSelected());
		// The initial enabled state follows the checkbox's saved value, and the listener below
		// keeps the spinner and button in step with later clicks.
		deleteOldLogsNowButton.setEnabled(deleteOldLogsChk.isSelected());
	 	
		deleteOldLogsChk.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				boolean selected = deleteOldLogsChk.isSelected();
				daysToKeepSpn.setEnabled(selected);
				deleteOldLogsNowButton.setEnabled(selected);
			}
		});
	 }

	/**
	 * Builds the level section and sets loggingLevelPanel, logLevelCmb, loggingMdl and
	 * includeDateChk, which initPanel and saveSettings use afterwards.
	 */
	private void initDetailOptionsFrame()
	{
		AdvancedOptionsDialog.resetConstraints(gbc);

		loggingLevelPanel = new JPanel(gbl);
		
		loggingLevelPanel.setBorder(GUIFactory.createCommonBorder(
			messages.getString("L_P_Logging_content_caption")));

		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.anchor = GridBagConstraints.WEST;
		loggingLevelPanel.add(new JLabel(messages.getString("L_P_Logging_content_desc")), gbc);

		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		loggingLevelPanel.add(new JLabel(messages.getString("L_P_Logging_level_label")), gbc);

		String[] loggingComboItems = new String[LEVEL_NAMES.length];
		// If the setting is absent or matches no name, selectedIndex stays -1 and the combo keeps
		// the model's first item, the FINE entry.
		String selectedValue = userSettings.getString("log.level");
		int selectedIndex = -1;
		String value = null;
		
		for (int i = 0; i < LEVEL_NAMES.length; i++)
		{
			// The display text is looked up by symbolic name; a null or blank result falls back to
			// the name itself.
			value = messages.getString(LEVEL_NAMES[i]);
			
			if ((value == null) || value.trim().equals(""))
			{
				value = LEVEL_NAMES[i];
			}
			
			loggingComboItems[i] = value;
			
			if ((selectedValue != null) && LEVEL_NAMES[i].equals(selectedValue))
			{
				selectedIndex = i;
			}
		}

		loggingMdl = new DefaultComboBoxModel(loggingComboItems);
		logLevelCmb = new JComboBox(loggingMdl);
		
		if (selectedIndex != -1)
		{
			logLevelCmb.setSelectedIndex(selectedIndex);
		}

		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.anchor = GridBagConstraints.WEST;
		loggingLevelPanel.add(logLevelCmb, gbc);

		this.registerOptionControl("log.level", logLevelCmb);

		includeDateChk = new JCheckBox(messages.getString("L_P_Logging_include_date"),
			userSettings.getBoolean("log.includedate", false));

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		loggingLevelPanel.add(includeDateChk, gbc);

		this.registerOptionControl("log.includedate", includeDateChk);
		
		// When LockDown reports "option" as locked, only the level combo is disabled; the
		// include-date box stays editable.
		if (LockDown.isLocked("option"))
		{
			this.logLevelCmb.setEnabled(false);
		}
	}

	@Override 
	protected void validateSettings()
		throws Exception
	{
		// does nothing here
	}
	
	@Override
	protected void saveSettings()
	{
		// The selected index maps straight into LEVEL_NAMES because the combo items were built in
		// that order.
		userSettings.setString("log.level", LEVEL_NAMES[logLevelCmb.getSelectedIndex()]);	
		userSettings.setBoolean("log.deleteold",
			deleteOldLogsChk.isSelected());
		userSettings.setInt("log.deleteold.days", daysToKeepSpn.getValue());
		userSettings.setBoolean("log.includedate", includeDateChk.isSelected());
		// Called after the values are stored, so the auto deleter reads the new settings.
		UserLogAutoDeleter.enableAccordingToUserSettings(userSettings);
	}
}

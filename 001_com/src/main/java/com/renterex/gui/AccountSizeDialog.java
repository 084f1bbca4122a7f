/*
 * Shows a modal dialog with the stored total backup size and account size limit, and lets the user
 * refresh the limit from the server. The constructor loads user settings and localized strings,
 * then initDialog builds the labels from the stored values. The Update button runs
 * updateAccountLimit, which runs a verify-user command through a modal ProgressDialog and reads
 * the returned Limit. If that limit differs from currAccountLimit, it is written to the settings
 * and the label. OK disposes the dialog.
 */
package com.renterex.gui;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.LbpRequest;

public class AccountSizeDialog extends JDialog implements ActionListener
{
	private JFrame owner;
	private GUISettings lbSettings;
	private UserSettings settings;

	private ResourceBundle resource;
	/**
	 * unknownStr is the localized placeholder shown when a value is absent or unparsable; mbLabel
	 * is the unit suffix appended to the limit.
	 */
	private String unknownStr, mbLabel;

	private JLabel backupSizeLbl, accountLimitLbl;

	/**
	 * Last parsed account limit; -1 means none was parsed, so updateAccountLimit treats any server
	 * value other than -1 as a change.
	 */
	private int currAccountLimit = -1;

	private JButton updateBtn, okBtn;

	public AccountSizeDialog(JFrame owner, GUISettings lbSettings)
	{
		// Modal with an owner, so it blocks input to the owner frame while shown.
		super(owner, "Account Size", true);
		this.owner = owner;
		this.lbSettings = lbSettings;
		settings = BackupCoreFactory.getUserSettings();

		resource = BackupUtils.getLbMessages();
		unknownStr = resource.getString("unknown");
		mbLabel = resource.getString("MB"); 

		// initDialog must run before pack, because pack sizes the dialog from the components
		// initDialog adds.
		initDialog();
		pack();
		setLocationRelativeTo(owner);
	}

	protected void initDialog()
	{
		// The -1 default marks a missing size; only values of zero or more are formatted with
		// dispKb, otherwise the unknown text is shown.
		int currBackupSize = settings.getInt("backup.size", -1);
		String strCurrBackupSize = unknownStr;

		if (currBackupSize > -1)
		{
			strCurrBackupSize = BackupUtils.dispKb(currBackupSize);
		}

		String sCurrAccountLimit = settings.getString("backup.account.limit");

		// A missing setting shows the placeholder with no unit; a present one gets the unit suffix
		// appended, including after the parse error below.
		if (sCurrAccountLimit == null)
		{
			sCurrAccountLimit = unknownStr;
		}
		else
		{
			try
			{
				// On success this records the limit for the later comparison in
				// updateAccountLimit; on failure currAccountLimit keeps -1.
				currAccountLimit = Integer.parseInt(sCurrAccountLimit);
			}
			catch (NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, "Invalid current account size setting: " + sCurrAccountLimit,
						resource.getString("Error"), JOptionPane.ERROR_MESSAGE);
				sCurrAccountLimit = unknownStr;
			}
			sCurrAccountLimit += (" " + mbLabel);
		}


		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		infoPanel.setLayout(gbl);

		JLabel lbl = new JLabel(resource.getString("A_S_Total_backup_size"));
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0.5;
		gbc.anchor = GridBagConstraints.WEST;
		// The label column takes 0.1 of the spare width, and the value column takes 0.9 and ends
		// the row through REMAINDER.
		gbc.weightx = 0.1;
		gbc.gridwidth = 1;
		gbl.setConstraints(lbl, gbc);
		infoPanel.add(lbl);
		backupSizeLbl = new JLabel(strCurrBackupSize);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.9;
		gbl.setConstraints(backupSizeLbl, gbc);
		infoPanel.add(backupSizeLbl);

		lbl = new JLabel(resource.getString("A_S_Account_size_limit"));
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.weightx = 0.1;
		gbl.setConstraints(lbl, gbc);
		infoPanel.add(lbl);
		accountLimitLbl = new JLabel(sCurrAccountLimit);
		// RELATIVE makes the limit label next-to-last in its row, so the Update button, with
		// REMAINDER, finishes the same row.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbl.setConstraints(accountLimitLbl, gbc);
		infoPanel.add(accountLimitLbl);

		updateBtn = new JButton(resource.getString("A_S_Update"));
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.8;
		gbl.setConstraints(updateBtn, gbc);
		infoPanel.add(updateBtn);

		infoPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(" " + resource.getString("A_S_Account_size_information") + " ")));

		JPanel btnPanel = new JPanel();
		okBtn = new JButton("   OK   ");
		btnPanel.add(okBtn);
		
		contentPane.add(infoPanel, BorderLayout.CENTER);
		contentPane.add(btnPanel, BorderLayout.SOUTH);
		
		// Both buttons share this listener; their action commands tell them apart in
		// actionPerformed.
		updateBtn.setActionCommand("update");
		updateBtn.addActionListener(this);
		okBtn.setActionCommand("ok");
		okBtn.addActionListener(this);
	}

	public void actionPerformed(ActionEvent event)
	{
		// The command is lowercased before matching, so case differences in the command strings do
		// not matter.
		String cmd = event.getActionCommand().toLowerCase();
		if (cmd.equals("ok"))
		{
			dispose();
		}
		else if (cmd.equals("update"))
		{
			updateAccountLimit();
		}
	}


	private void updateAccountLimit()
	{
		ProgressDialog progressDialog = new ProgressDialog(owner, lbSettings);

		// create the LBP command and request objects, and pass them into the ProgressDialog
		LbpRequest req = new LbpRequest(ClientFactory.getPasswordRequestor(progressDialog))
		{
			// Overrides the group ID so the request is handled as a verify request; the password
			// requestor is bound to the progress dialog so any prompt belongs to it.
			@Override
			public int getRequestGroupID()
			{
				return LbpRequest.VERIFY_REQUEST;
			}
		};
		SimpleLbpCommand cmd = new SimpleLbpCommand(ClientThread.VERIFY_USER_COMMAND, null);
		
		progressDialog.setTitle(resource.getString("A_S_Updating_account_limit"));
		cmd.setRequest(req);
		progressDialog.setLbpCommand(cmd);
		progressDialog.setModal(true);
		// The command is started before setVisible, because setVisible on a modal dialog blocks
		// this thread until the dialog closes; only after that are the request's user info
		// properties read.
		progressDialog.startCommand();
		progressDialog.setVisible(true);

		Properties userInfoProps = req.getUserInfoProperties();
		String sUpdateAccountLimit = userInfoProps.getProperty("Limit");

		// A blank or absent Limit means there is nothing to apply, and the settings and label are
		// left unchanged.
		if (sUpdateAccountLimit == null || sUpdateAccountLimit.trim().equals(""))
		{
			return;
		}
		
		int updateAccountLimit = -1;

		try
		{
			updateAccountLimit =  Integer.parseInt(sUpdateAccountLimit);
		}
		catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this,
					resource.getString("A_S_Invalid_server_account_limit") + " " + sUpdateAccountLimit,
					resource.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Example: stored limit 500 and server limit 750 means 750 is saved, the label shows 750
		// with the unit, and currAccountLimit becomes 750; equal values skip all of this.
		if (updateAccountLimit != currAccountLimit)
		{
			settings.setString("backup.account.limit", sUpdateAccountLimit);
			
			// The hard limit is stored only when the server sent a non-blank value; otherwise the
			// previously stored hard limit stays.
			String sHardLimit = userInfoProps.getProperty("HardLimit", "");
			if (!sHardLimit.trim().equals(""))
			{
				settings.setString("backup.account.hard.limit", sHardLimit);
			}

			// A failed save is reported, but the in-memory settings, the label and
			// currAccountLimit are still updated below.
			try
			{
				BackupCoreFactory.saveUserSettings();
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(this, resource.getString("A_S_Unable_to_save_settings"),
						resource.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
			accountLimitLbl.setText(updateAccountLimit + " " + mbLabel);
			currAccountLimit = updateAccountLimit;
		}
	}
}

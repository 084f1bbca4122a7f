package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The AskUserInfo asks the user his username , password and key for encryption as java swing dialog
 * the functions will return the values that user has provided in the dialog box
 */

public class AskUserInfo extends JDialog implements ActionListener
{
  ResourceBundle messages = BackupUtils.getLbMessages();
  JTextField usertf;
  JPasswordField passwordpf ;
  JPasswordField keypf;
  	
	/**
	 * Modal, so showing the dialog blocks the caller until it closes; the getters are read after
	 * that.
	 */
	public AskUserInfo(JFrame parentFrame)
	{
		super(parentFrame);
		setTitle(messages.getString("A_U_title"));
		setModal(true);
		initDialog();
		// Runs after initDialog has packed, so the centring uses the final size.
		setLocationRelativeTo(parentFrame);
	}
	
	protected void initDialog()
	{
		// Lay out the input fields from top to bottom 
		JPanel tfPanel = new JPanel(new GridLayout(0, 1, 5, 5));

		// the user name, password and key fields
		usertf = new JTextField(25);
		passwordpf = new JPasswordField(25);
		keypf = new JPasswordField(25);
		
		tfPanel.add(usertf);
		tfPanel.add(passwordpf);
		tfPanel.add(keypf);

		// Labels and fields are added in the same order into single-column grids with equal gaps,
		// so each label lines up with its field.
		JPanel lbPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		lbPanel.add(new JLabel(messages.getString("A_U_username")));
		lbPanel.add(new JLabel(messages.getString("A_U_password")));
		lbPanel.add(new JLabel(messages.getString("A_U_key")));

		JPanel contPanel = new JPanel(new BorderLayout());
		// Fields sit EAST at their 25-column width, and the labels in CENTER take any extra width.
		contPanel.add(tfPanel ,BorderLayout.EAST);
		contPanel.add(lbPanel ,BorderLayout.CENTER);

		ButtonPanel buttonPanel = new ButtonPanel();
		
		// actionPerformed handles only the OK_ACTION and CANCEL_ACTION commands.
		buttonPanel.createOkCancel(this);
		
		contPanel.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(contPanel);
		
		pack();
	}
	
	public String getPassword()
	{
		return( new String(passwordpf.getPassword()) );
	}
	
	public String getKey()
	{
		return( new String(keypf.getPassword()) );
	}
	
	public String getUsername()
	{
		return( usertf.getText() );
	}
	
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Both commands only close the dialog, and the getters then return whatever was typed.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		String command = ev.getActionCommand();
		if(command.equals("OK_ACTION") )
		{		
			closeDialog();
		}
		else
		if(command.equals("CANCEL_ACTION"))
			closeDialog();
	}
}

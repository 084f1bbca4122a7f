/*
 * Modal dialog that wraps a ProxyPanel with OK and Cancel buttons. OK first asks the panel whether
 * its settings are valid. If they are, it saves the user settings through BackupCoreFactory and
 * hides the dialog. If saving fails, an error box shows the exception message and the dialog stays
 * open. If the settings are invalid, a configuration error is shown instead. Cancel only hides the
 * dialog.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ProxyDialog extends JDialog implements ActionListener {

	ProxyPanel proxyPanel;
	ButtonPanel bPanel;	//panel with OK, Cancel
	Properties socksProps;
	private ResourceBundle messages;

	/**
	 * setup a dialog
	 * @param parent the parent 
	 * @param socksProps the socks Properties
	 */
	public ProxyDialog(JFrame parent, Properties socksProps) {
		// The message bundle is fetched directly here because super must come first, before
		// messages can be assigned; the final true makes the dialog modal.
		super(parent, BackupUtils.getLbMessages().getString("P_D_Proxy_Setup"), true);
		this.socksProps = socksProps;
		messages = BackupUtils.getLbMessages();
		initComponent();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * setup a dialog
	 * @param parent the parent 
	 * @param socksProps the socks Properties
	 */
	public ProxyDialog(JDialog parent, Properties socksProps) {
		super(parent, BackupUtils.getLbMessages().getString("P_D_Proxy_Setup"), true);
		this.socksProps = socksProps;
		messages = BackupUtils.getLbMessages();
		initComponent();
		pack();
		setLocationRelativeTo(parent);
	}

	void initComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		proxyPanel = new ProxyPanel();
		// Keeps the panel's existing border inside a 5-pixel empty margin.
		proxyPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), proxyPanel.getBorder()));
		panel.add(proxyPanel, BorderLayout.CENTER);
		bPanel = new ButtonPanel();
		bPanel.createOkCancel(this);
		panel.add(bPanel,BorderLayout.SOUTH);
		setContentPane(panel);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if(cmd.equals(bPanel.OK_ACTION)) {
			if(proxyPanel.isPropsValid()) {
				try {
					BackupCoreFactory.saveUserSettings();
				}catch(IOException ioex) {
					JOptionPane.showMessageDialog(this, messages.getString("Could_Not_Save_Settings")+ioex.getMessage(),
							messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					// Returning keeps the dialog open so the user can retry OK or cancel.
					return;
				}
				// Hides rather than disposes, which ends the modal wait of whoever showed the
				// dialog.
				setVisible(false);
			}else {
				JOptionPane.showMessageDialog(this, messages.getString("P_D_Invalid_Proxy_Configuration"),
						messages.getString("P_D_Proxy_Configuration_Error"), JOptionPane.ERROR_MESSAGE);
			}
		}else if(cmd.equals(bPanel.CANCEL_ACTION)) {
			setVisible(false);
		}
	}
}

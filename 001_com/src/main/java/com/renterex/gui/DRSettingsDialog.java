package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.NumberTextField;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Used to set the options of the snapshot recovery: whether restores are made from a snapshot
 * server, and that server's address, port and proxy usage. The restore side of SnapshotDialog.
 */
public class DRSettingsDialog extends JDialog implements ActionListener {

	private JCheckBox drRestoreCb, drServerUseProxyCb;

	private JTextField drServerNameTf;

	private NumberTextField drPortNf;

	private ResourceBundle resource;

	private ArrayList drServerComps = new ArrayList();

	private UserSettings settings;

	/**
	 * Constructs the objects. Retrieves the recovery options, if any.
	 * 
	 * @param owner
	 *          the parent frame
	 */
	public DRSettingsDialog(JFrame owner) {
		super(owner, true);
		settings = BackupCoreFactory.getUserSettings();
		resource = BackupUtils.getLbMessages();
		initDialog();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Initialize GUI components.
	 */
	private void initDialog() {

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(ButtonPanel.createOkCancelPanel(this), BorderLayout.SOUTH);

		JPanel center = new JPanel();
		GridBagLayout gb0 = new GridBagLayout();
		center.setLayout(gb0);
		GridBagConstraints gbc0 = new GridBagConstraints();
		gbc0.anchor = GridBagConstraints.WEST;

		drRestoreCb = new JCheckBox(resource.getString("DR_S_D_Restore_from_snapshot_server"));
		drRestoreCb.setSelected(settings.getBoolean("dr.server.restore", false));
		drRestoreCb.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enableComponents(drRestoreCb.isSelected());
			}
		});

		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gbc0.insets = new Insets(0, 0, 10, 0);
		gb0.setConstraints(drRestoreCb, gbc0);
		center.add(drRestoreCb);

		// The following components are enabled only while restores use the snapshot server.

		JLabel drServerNameLab = new JLabel(resource.getString("SNAPSHOT_D_Snapshot_backup_server_address"));
		drServerComps.add(drServerNameLab);
		gbc0.gridwidth = 1;
		gbc0.insets = new Insets(0, 22, 2, 2);
		gb0.setConstraints(drServerNameLab, gbc0);
		center.add(drServerNameLab);

		drServerNameTf = new JTextField(20);
		drServerNameTf.setText(settings.getString("dr.server.recover.address", ""));
		drServerComps.add(drServerNameTf);
		gbc0.weightx = 1.0;
		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gbc0.fill = GridBagConstraints.HORIZONTAL;
		gb0.setConstraints(drServerNameTf, gbc0);
		center.add(drServerNameTf);

		JLabel portLab = new JLabel(resource.getString("SNAPSHOT_D_Server_port"));
		drServerComps.add(portLab);
		gbc0.weightx = 0.0;
		gbc0.gridwidth = 1;
		gb0.setConstraints(portLab, gbc0);
		center.add(portLab);

		// Port 8443 is used when no port was saved, as in SnapshotDialog.
		drPortNf = new NumberTextField(settings.getInt("dr.server.recover.port", 8443), 8);
		drServerComps.add(drPortNf);
		gbc0.weightx = 1.0;
		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gb0.setConstraints(drPortNf, gbc0);
		center.add(drPortNf);

		drServerUseProxyCb = new JCheckBox(resource.getString("SNAPSHOT_D_Use_proxy_for_snapshot"));
		// Without a configured proxy the checkbox stays unchecked, and enableComponents keeps it
		// disabled.
		drServerUseProxyCb.setSelected(settings.getBoolean("connection.use_proxy", false)
				&& settings.getBoolean("dr.server.restore.use.proxy", true));
		drServerComps.add(drServerUseProxyCb);
		gbc0.insets = new Insets(0, 18, 2, 2);
		gb0.setConstraints(drServerUseProxyCb, gbc0);
		center.add(drServerUseProxyCb);

		center.setBorder(GUIFactory.createCommonBorder(resource.getString("DR_S_D_TITLE_Snapshot_recover")));
		content.add(center, BorderLayout.CENTER);

		this.setContentPane(content);
		this.setTitle(resource.getString("DR_S_D_TITLE_Snapshot_recover"));

		enableComponents(drRestoreCb.isSelected());
	}

	/**
	 * Event handler method. Verifies the input parameters after the user clicks on the ok or cancel buttons.
	 */
	public void actionPerformed(ActionEvent ae) {

		String actionCommand = ae.getActionCommand();

		if (actionCommand.equals("OK_ACTION")) {
			// The server settings are checked only when they are used.
			if (drRestoreCb.isSelected()) {
				if (drServerNameTf.getText().length() == 0) {
					JOptionPane.showMessageDialog(this, resource.getString("SNAPSHOT_D_ERR_valid_address_for_the_snapshot_server"),
							resource.getString("SNAPSHOT_D_ERR_Invalid_address"), JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (drPortNf.getValue() < 1 || drPortNf.getValue() > 65535) {
					JOptionPane.showMessageDialog(this, resource.getString("SNAPSHOT_D_ERR_valid_port_for_the_snapshot_server"),
							resource.getString("SNAPSHOT_D_ERR_Invalid_port"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// Save recovery settings.
			settings.setBoolean("dr.server.restore", drRestoreCb.isSelected());
			settings.setString("dr.server.recover.address", drServerNameTf.getText());
			settings.setInt("dr.server.recover.port", drPortNf.getValue());
			settings.setBoolean("dr.server.restore.use.proxy", drServerUseProxyCb.isSelected());

			try {
				// A failed write still closes the dialog. The values stay set in memory.
				BackupCoreFactory.saveUserSettings();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, resource.getString("Could_not_save_settings"),
						resource.getString("IO_Error"), JOptionPane.ERROR_MESSAGE);
			}

			setVisible(false);
			dispose();

		} else if (actionCommand.equals("CANCEL_ACTION")) {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Switches the server components on or off. The proxy option stays off while no proxy is
	 * configured.
	 */
	private void enableComponents(boolean b) {
		for (int i = 0; i < drServerComps.size(); i++)
			((Component) drServerComps.get(i)).setEnabled(b);

		if (!settings.getBoolean("connection.use_proxy", false))
			drServerUseProxyCb.setEnabled(false);
	}
}

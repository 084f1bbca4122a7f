/*
 * Builds a modal-style options dialog for snapshot backups that reads its initial values from the
 * shared user settings, lets the user choose between a disk folder and a server destination, and
 * writes every value back and saves them when OK passes validation. The master checkbox gates the
 * whole panel through enableAll, while the server radio button switches between the server fields
 * and the disk fields through enableComponents. Values are loaded only after all components and
 * listeners exist, so the listeners can react to them, and a final enableAll call sets the enabled
 * state.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.FolderBrowsePanel;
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
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Used to set the options of the snapshot backup: whether the next backup is a snapshot, and whether the snapshot is
 * sent to a disk folder or to a server (address, port and proxy usage).
 */
public class SnapshotDialog extends JDialog implements ActionListener {

	private JCheckBox drBackupCb, drServerUseProxyCb, retrieveServerIndexCb;

	private JRadioButton diskRb, serverRb;

	private JTextField drServerNameTf;

	private NumberTextField drPortNf;

	private FolderBrowsePanel browsePanel;

	private ResourceBundle resource;

	/**
	 * Holds the server address and port labels and fields and the proxy checkbox, so
	 * enableComponents can toggle them as a group; the entries are cast back to Component when
	 * used.
	 */
	private ArrayList drServerComps = new ArrayList();

	private JPanel center;

	private UserSettings settings;

	/**
	 * Constructs the objects. Retrieves the snapshot options, if any.
	 * 
	 * @param parent
	 *          the parent frame
	 */
	public SnapshotDialog(JFrame parent) {
		super(parent);
		// Settings are read once here to fill the form; the OK handler fetches them again from the
		// factory before writing.
		settings = BackupCoreFactory.getUserSettings();
		resource = BackupUtils.getLbMessages();
		initDialog();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Initialize GUI components.
	 */
	private void initDialog() {

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(ButtonPanel.createOkCancelPanel(this), BorderLayout.SOUTH);

		center = new JPanel();
		GridBagLayout gb0 = new GridBagLayout();
		center.setLayout(gb0);
		GridBagConstraints gbc0 = new GridBagConstraints();
		gbc0.anchor = GridBagConstraints.WEST;

		drBackupCb = new JCheckBox(resource.getString("SNAPSHOT_D_Next_backup_snapshot"));

		// Selected before the listener is attached, so no enableAll runs while the panel is still
		// empty.
		drBackupCb.setSelected(settings.getBoolean("dr.backup", false));
		drBackupCb.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enableAll(drBackupCb.isSelected());
			}

		});

		// REMAINDER puts the master checkbox on a row by itself.
		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gbc0.insets = new Insets(0, 0, 10, 0);
		gb0.setConstraints(drBackupCb, gbc0);

		// Panel with disaster recovery backup options
		center.add(drBackupCb);

		diskRb = new JRadioButton(resource.getString("SNAPSHOT_D_Send_snapshot_to_disk"), true);

		serverRb = new JRadioButton(resource.getString("SNAPSHOT_D_Send_snapshot_to_server"));

		serverRb.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enableComponents(serverRb.isSelected());
			}
		}); // addChangeListener
		// Create a ButtonGroup to manage the selection of RadioButtons.

		ButtonGroup group = new ButtonGroup();
		group.add(diskRb);
		group.add(serverRb);

		// A gridwidth of 0 equals GridBagConstraints.RELATIVE, making the radio button
		// next-to-last in its row so the browse panel, added with REMAINDER, ends that row.
		gbc0.gridwidth = 0;
		gbc0.insets = new Insets(2, 0, 2, 2);
		gb0.setConstraints(diskRb, gbc0);
		center.add(diskRb);

		browsePanel = new FolderBrowsePanel(resource.getString("SNAPSHOT_D_Destination"));

		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		// gbc0 is reused for every component, so fill, ipadx and weightx set here carry over to
		// later components until they are changed again.
		gbc0.fill = GridBagConstraints.HORIZONTAL;
		gbc0.ipadx = 5;
		gbc0.insets = new Insets(0, 20, 0, 2);
		gb0.setConstraints(browsePanel, gbc0);
		center.add(browsePanel);

		// Option to rebuild the index from the storage platform.
		retrieveServerIndexCb = new JCheckBox(resource.getString("SNAPSHOT_D_Update_from_Storage_Platform"));
		gbc0.gridwidth = 0;
		gbc0.insets = new Insets(0, 18, 2, 2);
		gb0.setConstraints(retrieveServerIndexCb, gbc0);
		center.add(retrieveServerIndexCb);
		// End of GUI code for disk backup.

		// Code for backup to server.
		gbc0.gridwidth = 0;
		gbc0.insets = new Insets(2, 0, 2, 2);
		gb0.setConstraints(serverRb, gbc0);
		center.add(serverRb);

		// The following components are enabled only when the user chooses the server destination.

		JLabel drServerNameLab = new JLabel(resource.getString("SNAPSHOT_D_Snapshot_backup_server_address"));

		drServerComps.add(drServerNameLab);

		gbc0.gridwidth = 1;
		gbc0.insets = new Insets(0, 22, 2, 2);
		gb0.setConstraints(drServerNameLab, gbc0);

		center.add(drServerNameLab);

		drServerNameTf = new JTextField(20);
		drServerComps.add(drServerNameTf);

		// A weight of 1.0 lets the address field take the extra width; it is reset to 0.0 for the
		// port label.
		gbc0.weightx = 1.0;
		gbc0.gridwidth = 0;
		gbc0.fill = GridBagConstraints.HORIZONTAL;

		gb0.setConstraints(drServerNameTf, gbc0);
		center.add(drServerNameTf);

		JLabel portLab = new JLabel(resource.getString("SNAPSHOT_D_Server_port"));

		drServerComps.add(portLab);
		gbc0.weightx = 0.0;
		gbc0.gridwidth = 1;
		gb0.setConstraints(portLab, gbc0);

		center.add(portLab);

		// Falls back to port 8443 when no port is stored.
		drPortNf = new NumberTextField(settings.getInt("dr.server.backup.port", 8443), 8);
		drServerComps.add(drPortNf);

		gbc0.weightx = 1.0;
		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gbc0.fill = GridBagConstraints.HORIZONTAL;

		gb0.setConstraints(drPortNf, gbc0);

		center.add(drPortNf);

		drServerUseProxyCb = new JCheckBox(resource.getString("SNAPSHOT_D_Use_proxy_for_snapshot"));
		drServerComps.add(drServerUseProxyCb);
		// Keep the checkbox unchecked and disabled while no proxy is configured.
		drServerUseProxyCb.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Without a global proxy setting any selection is undone; the listener is removed
				// around setSelected(false) so the change does not call this handler again.
				if (settings.getBoolean("connection.use_proxy", false) == false) {
					if (drServerUseProxyCb.isSelected()) {
						drServerUseProxyCb.removeChangeListener(this);
						drServerUseProxyCb.setSelected(false);
						drServerUseProxyCb.addChangeListener(this);
					}
					drServerUseProxyCb.setEnabled(false);
				} // if no proxy configured
			} // stateChanged
		}); // addChangeListener

		// Set the Use proxy checkbox according to the global settings.
		if (settings.getBoolean("connection.use_proxy", false)) {
			// With a proxy configured and no stored preference, the checkbox starts selected.
			drServerUseProxyCb.setSelected(settings.getBoolean("dr.server.backup.use.proxy", true));
		} // if proxy usage enabled
		else {
			drServerUseProxyCb.setSelected(false);
			drServerUseProxyCb.setEnabled(false);
		}
		gbc0.gridwidth = GridBagConstraints.REMAINDER;
		gbc0.insets = new Insets(0, 18, 2, 2);
		gb0.setConstraints(drServerUseProxyCb, gbc0);
		center.add(drServerUseProxyCb);

		// End of GUI code for backup to server.
		center.setBorder(GUIFactory.createCommonBorder(resource.getString("SNAPSHOT_D_Snapshot_backup_settings")));

		content.add(center, BorderLayout.CENTER);

		this.setContentPane(content);
		// Set the inital state of components.
		enableComponents(drBackupCb.isSelected());

		this.setTitle(resource.getString("SNAPSHOT_D_TITLE_Snapshot_backup"));

		// Populate form with saved values.
		diskRb.setSelected(settings.getBoolean("dr.disk.backup", true));
		// The button group allows only one selection, so this later call wins when the stored
		// server flag is true; selecting the server button also fires its listener, which runs
		// enableComponents.
		serverRb.setSelected(settings.getBoolean("dr.server.backup", false));
		// An empty address is stored when none was saved; it is rejected on OK only if a server
		// snapshot is chosen.
		drServerNameTf.setText(settings.getString("dr.server.backup.address", ""));
		drBackupCb.setSelected(settings.getBoolean("dr.backup", false));

		// The destination defaults to tempdir/snapshot.
		browsePanel.setFolderPath(settings.getString("dr.disk.backup.path", System.getProperty("java.io.tmpdir")
				+ File.separatorChar + "snapshot"));
		// The chooser always starts in the temp directory, whatever the saved destination path is.
		browsePanel.setCurrentDirectory(new File(System.getProperty("java.io.tmpdir")));

		retrieveServerIndexCb.setSelected(settings.getBoolean("dr.backup.rebuildidx", false));

		// Setting the master checkbox to the value it already has fires no change event, so this
		// call applies the enabled state for the loaded values.
		enableAll(drBackupCb.isSelected());

	}

	/**
	 * Event handler method. Verifies the input parameters after the user clicks on the ok or cancel buttons.
	 */
	public void actionPerformed(ActionEvent ae) {

		String actionCommand = ae.getActionCommand();

		// Only "OK_ACTION" and "CANCEL_ACTION" are handled; any other command leaves the dialog
		// open.
		if (actionCommand.equals("OK_ACTION")) {
			UserSettings s;
			// check if all required settings have been provided.
			if (drBackupCb.isSelected()) {

				if (serverRb.isSelected()) {
					if (drServerNameTf.getText().length() == 0) {
						JOptionPane.showMessageDialog(this, resource.getString("SNAPSHOT_D_ERR_valid_address_for_the_snapshot_server"),
								resource.getString("SNAPSHOT_D_ERR_Invalid_address"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Accepts only ports 1 to 65535; for example 0 or 70000 shows an error and
					// keeps the dialog open.
					if (drPortNf.getValue() < 1 || drPortNf.getValue() > 65535) {
						JOptionPane.showMessageDialog(this, resource.getString("SNAPSHOT_D_ERR_valid_port_for_the_snapshot_server"),
								resource.getString("SNAPSHOT_D_ERR_Invalid_port"), JOptionPane.ERROR_MESSAGE);
						return;
					}

				} else if (browsePanel.getFolderPath().length() == 0) {
					JOptionPane.showMessageDialog(this, resource.getString("SNAPSHOT_D_ERR_valid_folder_for_the_snapshot_backup"),
							resource.getString("SNAPSHOT_D_ERR_Invalid_folder"), JOptionPane.ERROR_MESSAGE);
					return;
				}

			}

			s = BackupCoreFactory.getUserSettings();

			// Save snapshot settings.
			s.setString("dr.server.backup.address", drServerNameTf.getText());
			s.setInt("dr.server.backup.port", drPortNf.getValue());

			s.setBoolean("dr.server.backup", serverRb.isSelected());

			s.setBoolean("dr.server.backup.use.proxy", drServerUseProxyCb.isSelected());
			s.setBoolean("dr.backup", drBackupCb.isSelected());
			s.setBoolean("dr.disk.backup", diskRb.isSelected());

			s.setBoolean("dr.backup.rebuildidx", retrieveServerIndexCb.isSelected());

			s.setString("dr.disk.backup.path", browsePanel.getFolderPath());

			// Try to write settings to disk
			try {
				// If saving fails, an error is shown but the dialog still closes; the values set
				// above remain in the settings object.
				BackupCoreFactory.saveUserSettings();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, resource.getString("Could_not_save_settings"),
						resource.getString("IO_Error"), JOptionPane.ERROR_MESSAGE);
			}

			// dispose of the dialog.
			setVisible(false);
			dispose();

		} // if OK was selected.
		else if (actionCommand.equals("CANCEL_ACTION")) {
			setVisible(false);
			dispose();
		}

	}

	/**
	 * With b true (server destination), the server components are enabled and the browse panel
	 * children and index option are disabled; with b false, the reverse.
	 */
	private void enableComponents(boolean b) {

		for (int i = 0; i < drServerComps.size(); i++)
			((Component) drServerComps.get(i)).setEnabled(b);

		// The browse panel's direct children are toggled one by one because setEnabled on a
		// container does not reach its children.
		Component[] browseComp = browsePanel.getComponents();
		for (int i = 0; i < browseComp.length; i++) {
			browseComp[i].setEnabled(b == false);
		}

		retrieveServerIndexCb.setEnabled(b == false);
	}

	/**
	 * With b false, every child of the center panel except the master checkbox is disabled, as are
	 * the browse panel's children; with b true, both radio buttons are enabled and the rest
	 * follows the server selection.
	 */
	private void enableAll(boolean b) {

		if (b == false) {
			Component[] centerComps = center.getComponents();

			for (int i = 0; i < centerComps.length; i++) {
				// Compares references, so only the master checkbox itself is skipped.
				if (drBackupCb != centerComps[i])
					centerComps[i].setEnabled(b);
			}

			Component[] browseComp = browsePanel.getComponents();
			for (int i = 0; i < browseComp.length; i++) {
				browseComp[i].setEnabled(b);
			}
		} else {
			serverRb.setEnabled(true);
			diskRb.setEnabled(true);
			enableComponents(serverRb.isSelected());
		}
	}
}

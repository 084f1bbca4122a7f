/*
 * Shows a modal dialog that lists the plugins from the backup core context, shows the selected
 * plugin's description and version, and lets the user stop or re-initialise it. Each plugin is
 * wrapped in a PluginInfo. Its enabled flag starts from the user setting keyed
 * "plugins.enabled.uid." plus the plugin's hex UID. Toggling calls stop or init on the plugin,
 * flips the flag, relabels the button, writes the setting and persists settings through
 * saveSettings. valueChanged refreshes the description and button label whenever the selection
 * changes.
 */
package com.renterex.gui;

import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.TopEtchedBorder;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Displays list of currently loaded plugins; used to enable or disable plugins
 */
public class PluginManagerDialog extends JDialog
    implements ActionListener, ListSelectionListener {

	private JList pluginsListBox;
	private JButton enableButton;
	private JButton uninstallButton;
	private JTextArea description;
	/**
	 * Can be null when the context provides no list; initDialog checks for that before iterating.
	 */
	private java.util.List pluginList;
	private RenteRex mainFrame;

	private UserSettings settings;
	private ResourceBundle messages = BackupUtils.getLbMessages();

	/**
	 * pluginList and settings must be read before initDialog, which uses both; pack runs after the
	 * components exist so setLocationRelativeTo centres the final size.
	 */
	public PluginManagerDialog(RenteRex mainFrame) {
		super(mainFrame);

		this.mainFrame = mainFrame;
		setModal(true);
		setTitle("Manage Plugins");

		pluginList = BackupCoreFactory.getContext().getPluginList();

		settings = BackupCoreFactory.getUserSettings();
		initDialog();
		pack();
		setLocationRelativeTo(mainFrame);
	}

	void initDialog() {
		enableButton = new JButton("Disable");
		enableButton.setMnemonic(KeyEvent.VK_D);
		enableButton.addActionListener(this);

		uninstallButton = new JButton("Uninstall");
		uninstallButton.addActionListener(this);
		uninstallButton.setMnemonic(KeyEvent.VK_U);
		uninstallButton.setEnabled(false);

		description = new JTextArea();
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setBackground((Color) UIManager.get("Label.background"));
		description.setForeground((Color) UIManager.get("Label.foreground"));
		description.setFont((Font) UIManager.get("Label.font"));

		// This Vector becomes the JList data; each row's text comes from PluginInfo.toString,
		// which returns the plugin name.
		Vector pluginInfos = new Vector();

		if (pluginList != null) {
			Iterator iter = pluginList.iterator();

			while (iter.hasNext()) {
				Plugin p = (Plugin) iter.next();
				PluginInfo info = new PluginInfo(p);

				// A plugin with no stored setting defaults to enabled, so only plugins explicitly
				// switched off start disabled; for a hex UID "1A" the key is
				// "plugins.enabled.uid.1A". Only the flag is set here; the plugin itself is not
				// stopped.
				if (!settings.getBoolean("plugins.enabled.uid." + p.getHexUID(),
				                         true)) {
					info.setEnabled(false);
				}

				pluginInfos.add(info);
			}
		}

		pluginsListBox = new JList(pluginInfos);
		pluginsListBox.addListSelectionListener(this);
		pluginsListBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The selection listener was added above, so selecting row 0 fires valueChanged and fills
		// the description and button label for the first plugin.
		if (pluginList != null && pluginList.size() > 0) {
			pluginsListBox.setSelectedIndex(0);
			enableButton.setEnabled(true);
		}

		JScrollPane pluginListPane = new JScrollPane(pluginsListBox);
		pluginListPane.setMinimumSize(new Dimension(150, 200));

		GridBagLayout gbl = new GridBagLayout();
		JPanel listPanel = new JPanel(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		// A height of three rows lets the list span the two description rows plus the button row
		// beneath them.
		gbc.gridheight = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(pluginListPane, gbc);
		listPanel.add(pluginListPane);

		// gridx and gridy are still RELATIVE here, so the description is placed right of the list;
		// a width of two columns makes it cover both buttons below.
		gbc.insets = new Insets(2, 10, 2, 2);
		gbc.gridwidth = 2;
		gbc.gridheight = 2;

		gbc.weightx = .2;
		gbl.setConstraints(description, gbc);
		listPanel.add(description);

		// Both buttons go in row 2 under the description, Enable/Disable in column 1 and Uninstall
		// in column 2.
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(enableButton, gbc);
		listPanel.add(enableButton);
		// REMAINDER makes Uninstall the last cell of its row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridx = 2;
		gbl.setConstraints(uninstallButton, gbc);
		listPanel.add(uninstallButton);

		listPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		ButtonPanel buttons = ButtonPanel.createCloseHelpPanel(this);
		buttons.setBorder(new TopEtchedBorder());

		JPanel base = new JPanel(new BorderLayout());
		base.add(listPanel, BorderLayout.CENTER);
		base.add(buttons, BorderLayout.SOUTH);

		setContentPane(base);
	}

	/**
	 * The two list buttons are matched by source object; Close and Help come from the ButtonPanel
	 * and are matched by action command.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == enableButton) {
			// Nothing happens when no plugin is selected.
			PluginInfo selection = (PluginInfo) pluginsListBox.getSelectedValue();
			if (selection == null) {
				return;
			}
			Plugin plugin = selection.getPlugin();

			// Disabling calls stop and always succeeds here. Enabling calls init first; if init
			// throws, the error is shown and the flag, label and stored setting stay unchanged.
			if (selection.isEnabled()) {
				plugin.stop();
				selection.setEnabled(false);
				enableButton.setText("Enable");
				settings.setBoolean("plugins.enabled.uid." + plugin.getHexUID(),
				                    false);
				saveSettings();
			} else {
				try {
					plugin.init();
				} catch (PluginException pe) {
					JOptionPane.showMessageDialog(this,
					                              "Could not enable plugin:" +
					                              pe.getMessage(),
					                              "Plugin Error",
					                              JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
					                              "Could not enable plugin (unhandled exception):" +
					                              e.getMessage(),
					                              "Error",
					                              JOptionPane.ERROR_MESSAGE);
					return;
				}

				selection.setEnabled(true);
				enableButton.setText("Disable");
				settings.setBoolean("plugins.enabled.uid." + plugin.getHexUID(),
				                    true);
				saveSettings();
			}
		} else if (evt.getSource() == uninstallButton) {
		} else if (evt.getActionCommand().equals("CLOSE_ACTION")) {
			setVisible(false);
			dispose();
		} else if (evt.getActionCommand().equals("HELP_ACTION")) {
		}
	}

	/**
	 * The app descriptor is rebuilt from the main frame's title before saving. An IOException is
	 * reported with its message appended to the translated text; other exceptions are not caught
	 * here.
	 */
	private void saveSettings() {
		BackupCoreFactory.buildAndSetAppDescriptor(mainFrame.getTitle());

		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
			                              messages.getString("Could_Not_Save_Settings")
			                              + e.getMessage(),
			                              messages.getString("Error"),
			                              JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A null selection returns early and leaves the previous description in place. For version 2
	 * and minor version 5 the text gains the line "Version: 2.5".
	 */
	public void valueChanged(ListSelectionEvent evt) {
		PluginInfo selection = (PluginInfo) pluginsListBox.getSelectedValue();

		if (selection == null) {
			return;
		}

		Plugin plugin = selection.getPlugin();
		description.setText(plugin.getDescription());
		description.append("\nVersion: " + plugin.getVersion() + "."
		                   + plugin.getMinorVersion());

		// The mnemonic is changed together with the label so the underlined letter matches the
		// word shown (D for Disable, E for Enable).
		if (selection.isEnabled()) {
			enableButton.setText("Disable");
			enableButton.setMnemonic(KeyEvent.VK_D);
		} else {
			enableButton.setText("Enable");
			enableButton.setMnemonic(KeyEvent.VK_E);
		}
	}

	/**
	 * Pairs a plugin with the enabled state this dialog tracks for it; toString supplies the text
	 * shown in the JList.
	 */
	static class PluginInfo {
		private Plugin plugin;
		private boolean enabled = true;

		public PluginInfo(Plugin plugin) {
			this.plugin = plugin;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean b) {
			enabled = b;
		}

		public Plugin getPlugin() {
			return plugin;
		}

		public String toString() {
			return plugin.getName();
		}
	}
}

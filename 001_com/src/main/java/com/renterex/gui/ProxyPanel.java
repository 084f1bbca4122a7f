/*
 * Builds a Swing panel for picking a proxy mode and entering its connection details. The top row
 * holds three radio buttons for no proxy, SOCKS or HTTP. Below them is a grid with host, port, an
 * authentication checkbox, and user and password fields. The constructor builds the components
 * first, then fills them from the user settings or the application defaults, and disables
 * everything when the "connection" lockdown is on. actionPerformed enables or disables fields as
 * the buttons and checkbox change. isPropsValid writes the chosen mode back to the user settings
 * and to the JVM system properties that control SOCKS and HTTP proxying.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.NumberTextField;
import com.jalvelio.net.Server;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel for choosing and configuring a SOCKS5 or HTTP proxy.
 */
public class ProxyPanel extends JPanel implements ActionListener {

	/**
	 * All three buttons join one ButtonGroup in createProxyTypePanel, so selecting one clears the
	 * others.
	 */
	private JRadioButton useSocksProxyRb, useHttpProxyRb, noProxyRb;
	private JCheckBox useAuthCb;
	private JTextField proxyHostField;
	/**
	 * getProxyPort reads this field's numeric value, and isPropsValid rejects a negative one
	 * before saving.
	 */
	private NumberTextField proxyPortField;
	private JTextField proxyUser;
	private JPasswordField proxyPass;
	private ResourceBundle messages = BackupUtils.getLbMessages();
	/**
	 * Assigned in createProxyConfigPanel and used by addLabel, so it must be set before any
	 * addLabel call.
	 */
	private GridBagLayout gb;
	/**
	 * Read by the constructor to fill the fields and written by isPropsValid.
	 */
	private UserSettings userSettings = BackupCoreFactory.getUserSettings();

	public ProxyPanel() {
		super();
		// Must run first, because every component field is null until the two sub-panels are
		// built.
		initComponent();
		// The panel starts in the "no proxy" state with its fields disabled, and the branches
		// below change this only when a stored or default proxy is found.
		noProxyRb.setSelected(true);
		useAuthCb.setSelected(false);
		setProxyComps(false);

		// This key counts as true when absent. getDefaultServer itself selects the radio button
		// and fills host and port, so only enabling the fields is left here.
		if (userSettings.getBoolean("connection.use_default_proxy", true)) {
			if (getDefaultServer() != null) {
				setProxyComps(true);
			}
		} else if (userSettings.getBoolean("connection.use_proxy", false)) {
			// SOCKS is checked before HTTP, so if both flags are stored as true, the SOCKS entry
			// is the one loaded.
			if (userSettings.getBoolean("connection.use_socks_proxy", false)) {
				if (userSettings.getString("connection.socks_proxy") != null) {
					// The stored string is the "host:port" value that isPropsValid writes, and
					// Server supplies its name and port.
					Server s = new Server(userSettings.getString("connection.socks_proxy"));
					proxyHostField.setText(s.getName());
					proxyPortField.setText(s.getPort() + "");
					proxyUser.setText(userSettings.getString("connection.socks_proxy_user", ""));
					proxyPass.setText(userSettings.getString("connection.socks_proxy_pass", ""));
					useSocksProxyRb.setSelected(true);
					// The checkbox is set before setProxyComps, so that call also enables the user
					// and password fields.
					if (userSettings.getBoolean("connection.use_socks5_auth", false))
						useAuthCb.setSelected(true);
					setProxyComps(true);
				}
			} else if (userSettings.getBoolean("connection.use_http_proxy", false)) {
				if (userSettings.getString("connection.http_proxy") != null) {
					Server s = new Server(userSettings.getString("connection.http_proxy"));
					proxyHostField.setText(s.getName());
					proxyPortField.setText(s.getPort() + "");
					proxyUser.setText(userSettings.getString("connection.http_proxy_user", ""));
					proxyPass.setText(userSettings.getString("connection.http_proxy_pass", ""));
					useHttpProxyRb.setSelected(true);
					if (userSettings.getBoolean("connection.use_http_auth", false))
						useAuthCb.setSelected(true);
					setProxyComps(true);
				}
			}
		}

		// The lockdown runs last so it overrides any enabling done by the loading branches above.
		if (LockDown.isLocked("connection")) {
			noProxyRb.setEnabled(false);
			useSocksProxyRb.setEnabled(false);
			useHttpProxyRb.setEnabled(false);
			useAuthCb.setEnabled(false);
			proxyHostField.setEnabled(false);
			proxyPortField.setEnabled(false);
			proxyUser.setEnabled(false);
			proxyPass.setEnabled(false);
		}
	}

	/**
	 * Tries the SOCKS default and then the HTTP_PROXY default. If both parse, the HTTP one
	 * replaces s and its button is selected last, so HTTP wins. An entry whose Server construction
	 * throws a RuntimeException is skipped. The method returns null when neither entry yields a
	 * Server.
	 */
	private Server getDefaultServer() {
		final AppDefaults defaults = BackupCoreFactory.getDefaults();
		String defServer = null;
		Server s = null;

		try {
			defServer = defaults.getString("SOCKS");
			if (defServer != null) {
				try {
					s = new Server(defServer);
					useSocksProxyRb.setSelected(true);
				} catch (RuntimeException e) {
					/*Ignore*/
				}
			}

			defServer = defaults.getString("HTTP_PROXY");
			if (defServer != null) {
				try {
					s = new Server(defServer);
					useHttpProxyRb.setSelected(true);
				} catch (RuntimeException e) {
					/*Ignore*/
				}
			}

			if (s != null) {
				// Only the server that was kept fills the fields.
				proxyPortField.setValue(s.getPort());
				proxyHostField.setText(s.getName());
			}
		} catch (Exception exc) {
			/*Ignore*/
		}
		return s;
	}

	int getProxyPort() {
		return proxyPortField.getValue();
	}

	/**
	 * Validates the input and, if valid, stores the proxy settings in the
	 * user settings and the system properties.
	 */
	boolean isPropsValid() {
		Properties props;

		// Disabling clears all four mode flags and removes the proxy host and port system
		// properties. The http.keepAlive and http.agent values set by an earlier HTTP save are
		// left in place.
		if (noProxyRb.isSelected()) {
			userSettings.setBoolean("connection.use_socks_proxy", false);
			userSettings.setBoolean("connection.use_http_proxy", false);
			userSettings.setBoolean("connection.use_default_proxy", false);
			userSettings.setBoolean("connection.use_proxy", false);

			props = System.getProperties();
			props.remove("http.proxyHost");
			props.remove("http.proxyPort");
			
			props.remove("socksProxyHost");
			props.remove("socksProxyPort");
			
			System.setProperties(props);
			return true;
		}

		// Both checks run before anything is written, so a false return leaves the settings and
		// system properties unchanged.
		if (getProxyPort() < 0)
			return false;
		if (proxyHostField.getText().equals(""))
			return false;

		// For example, host text "gw" and port text "3128" give "gw:3128". The constructor later
		// reads this string back through Server.
		final String serverName = proxyHostField.getText() + ":" + proxyPortField.getText();

		// Each branch clears the other mode's flags and system properties, so only one proxy kind
		// stays active.
		if (useSocksProxyRb.isSelected()) {
			userSettings.setString("connection.socks_proxy", serverName);
			userSettings.setBoolean("connection.use_socks_proxy", true);
			userSettings.setBoolean("connection.use_proxy", true);
			userSettings.setBoolean("connection.use_http_proxy", false);
			userSettings.setBoolean("connection.use_default_proxy", false);

			// With authentication off, only the flag is cleared, and the previously saved user and
			// password remain in the settings.
			if (useAuthCb.isSelected()) {
				userSettings.setBoolean("connection.use_socks5_auth", true);
				userSettings.setString("connection.socks_proxy_user", proxyUser.getText());
				userSettings.setString("connection.socks_proxy_pass", new String(proxyPass.getPassword()));
			} else
				userSettings.setBoolean("connection.use_socks5_auth", false);

			/*
			Also set the system properties so outgoing traffic uses the SOCKS5 proxy.
			 */
			props = System.getProperties();
			props.remove("http.proxyHost");
			props.remove("http.proxyPort");
			
			// The port property gets the raw text of the port field, not the value returned by
			// getProxyPort.
			props.setProperty("socksProxyHost", proxyHostField.getText());
			props.setProperty("socksProxyPort", proxyPortField.getText());
			System.setProperties(props);
		}

		if (useHttpProxyRb.isSelected()) {
			userSettings.setString("connection.http_proxy", serverName);
			userSettings.setBoolean("connection.use_http_proxy", true);
			userSettings.setBoolean("connection.use_proxy", true);
			userSettings.setBoolean("connection.use_socks_proxy", false);
			userSettings.setBoolean("connection.use_default_proxy", false);
			if (useAuthCb.isSelected()) {
				userSettings.setBoolean("connection.use_http_auth", true);
				userSettings.setString("connection.http_proxy_user", proxyUser.getText());
				userSettings.setString("connection.http_proxy_pass", new String(proxyPass.getPassword()));
			} else
				userSettings.setBoolean("connection.use_http_auth", false);

			props = System.getProperties();
			props.remove("socksProxyHost");
			props.remove("socksProxyPort");
			
			/*
			Also set the system properties so outgoing traffic uses the HTTP proxy.
			*/
			props.setProperty("http.proxyHost", proxyHostField.getText());
			props.setProperty("http.proxyPort", proxyPortField.getText());
			// keepAlive and the agent string are set again on every HTTP save.
			props.setProperty("http.keepAlive", "false");
			props.setProperty("http.agent", "Jalvelio Backup Professional");
			
			System.setProperties(props);
		}
		return true;
	}

	/**
	 * Enabling turns the credential fields on only when the auth checkbox is checked, while
	 * disabling always turns them off.
	 */
	private void setProxyComps(boolean enabled) {
		proxyHostField.setEnabled(enabled);
		proxyPortField.setEnabled(enabled);
		useAuthCb.setEnabled(enabled);

		if (enabled && useAuthCb.isSelected())
			setAuthComps(true);
		else
			setAuthComps(false);
	}

	private void setAuthComps(boolean enabled) {
		proxyUser.setEnabled(enabled);
		proxyPass.setEnabled(enabled);
	}

	/**
	 * Applies the shared constraints to a new label, so callers set gridwidth beforehand to place
	 * it in its row.
	 */
	private void addLabel(JPanel p, String text, GridBagConstraints c) {
		final JLabel lbl = new JLabel(text);
		gb.setConstraints(lbl, c);
		p.add(lbl);
	}

	/**
	 * The type selector goes to the north and the configuration grid to the center, and these two
	 * calls create every component field.
	 */
	void initComponent() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		add(createProxyTypePanel(), "North");
		add(createProxyConfigPanel(), "Center");
	}

	/**
	 * Each row is a label with gridwidth 1 followed by a field with REMAINDER, which ends the row.
	 * The auth checkbox fills a whole row by itself.
	 */
	JPanel createProxyConfigPanel() {
		gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel p = new JPanel(gb);
		p.setBorder(BorderFactory.createTitledBorder(" " + messages.getString("P_P_Proxy_Configuration") + " "));

		useAuthCb = new JCheckBox(messages.getString("P_P_Authenticate_Proxy_Using"));
		useAuthCb.setActionCommand("authenticate");
		useAuthCb.addActionListener(this);

		proxyHostField = new JTextField(15);

		proxyPortField = new NumberTextField(1080,4);

		proxyUser = new JTextField(10);
		proxyPass = new JPasswordField(5);

		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 5, 2);
		c.weightx = .5;
		c.gridwidth = 1;

		addLabel(p, messages.getString("P_P_Proxy_Host"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(proxyHostField, c);
		p.add(proxyHostField);
		c.gridwidth = 1;

		addLabel(p, messages.getString("P_P_Proxy_Port"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(proxyPortField, c);
		p.add(proxyPortField);

		// A 40-pixel left inset indents the checkbox row, and the insets and weights are restored
		// afterwards for the credential rows.
		c.weightx = 1.0;
		c.insets = new Insets(2, 40, 5, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(useAuthCb, c);
		p.add(useAuthCb);
		c.weightx = .5;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 5, 2);

		addLabel(p, messages.getString("P_P_User_Name"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(proxyUser, c);
		p.add(proxyUser);
		c.gridwidth = 1;

		addLabel(p, messages.getString("Password") + ":", c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(proxyPass, c);
		p.add(proxyPass);

		return p;
	}

	/**
	 * The action commands set here are the strings that actionPerformed matches on.
	 */
	private JPanel createProxyTypePanel() {
		final JPanel p = new JPanel(new FlowLayout());
		p.setBorder(BorderFactory.createTitledBorder(messages.getString("P_P_Proxy_Type")));

		noProxyRb = new JRadioButton(messages.getString("P_P_Proxy_Disabled"));
		noProxyRb.setActionCommand("no proxy");
		noProxyRb.addActionListener(this);

		useSocksProxyRb = new JRadioButton(messages.getString("P_P_Use_SOCKS5_Proxy"));
		useSocksProxyRb.setActionCommand("socks5");
		useSocksProxyRb.addActionListener(this);

		useHttpProxyRb = new JRadioButton(messages.getString("P_P_Use_HTTP_Proxy"));
		useHttpProxyRb.setActionCommand("http proxy");
		useHttpProxyRb.addActionListener(this);

		final ButtonGroup bg = new ButtonGroup();
		bg.add(noProxyRb);
		bg.add(useSocksProxyRb);
		bg.add(useHttpProxyRb);

		p.add(noProxyRb);
		p.add(useSocksProxyRb);
		p.add(useHttpProxyRb);
		return p;
	}

	/**
	 * Always returns true.
	 *
	 * @return boolean
	 */
	public boolean isModified() {
		return true;
	}

	/**
	 * Dispatches on the action commands set when the components were created. SOCKS and HTTP
	 * enable the same fields, and "no proxy" disables them.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();

		if (cmd.equals("socks5")) {
			setProxyComps(true);
			return;
		}
		if (cmd.equals("no proxy")) {
			setProxyComps(false);
			return;
		}
		if (cmd.equals("http proxy")) {
			setProxyComps(true);
			return;
		}

		// The checkbox toggles only the user and password fields, leaving host and port as they
		// are.
		if (cmd.equals("authenticate")) {
			if (useAuthCb.isSelected())
				setAuthComps(true);
			else
				setAuthComps(false);
		}
	}
}

/*
 * Wizard step where the user picks a modem or a network connection, with a button that opens the
 * proxy dialog on the shared connection properties. The constructor takes the connection
 * Properties from the wizard data under "connectionProperties" and sets the step's name, title and
 * description. initPanel builds the radio buttons and preselects one from the CONNECTION default.
 * When BROWSER_PROXY is set, it also copies the browser's HTTP proxy into the user settings.
 * isComplete stores the choice under "dialupConnection", which CreateAcountStep.doStep later reads
 * to set the lan and dial properties.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.jalvelio.net.Server;
import com.jalvelio.system.Internet;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ConnectionTypePanel extends WizardStep implements ActionListener {

        private ButtonGroup  howBg;
        private JRadioButton modemRb;
        private JRadioButton lanRb;
        private JButton proxyButton;
        /**
         * Connection properties shared through the wizard data; this same instance is passed to
         * ProxyDialog when the proxy button is pressed.
         */
        private Properties con;
        private AppDefaults defaults;
        private ResourceBundle messages;
        private JDialog owner;
        /**
         * Starts true, so the network button is chosen when the CONNECTION default is absent;
         * initPanel overwrites it when the default exists, and getDefaultFocusComponent follows
         * it.
         */
        private boolean lanDefault = true;
	private WizardIterator iterator;



	public ConnectionTypePanel(JDialog owner, WizardIterator iterator ) {
		super();
		this.messages = BackupUtils.getLbMessages();
		this.iterator = iterator;
		this.owner = owner;
		// Read once at construction, so the iterator must already hold "connectionProperties" when
		// this step is created.
		con = (Properties)iterator.getWizardData("connectionProperties");
		defaults = BackupCoreFactory.getDefaults();
		this.stepName="ConnectionType";
		this.stepTitle = messages.getString("W_S_Connection_Type_Step");
		this.stepDescription = messages.getString("W_S_Connection_Type_Step_Desc");
	}


        protected void initPanel() {
                panel = new JPanel(new BorderLayout());
                Box box = Box.createVerticalBox();
                box.setBorder(createTitledContentBorder(messages.getString("S_W_Connection_settings")));
                howBg = new ButtonGroup();

                modemRb = new JRadioButton(messages.getString("S_W_MODEM_RB"));
                // The modem button is still added to the box, and can still be preselected below
                // when the default is not "lan".
                if (!BackupUtils.win32) { // only win32 supports modems
                        modemRb.setEnabled(false);
                }

                lanRb = new JRadioButton(messages.getString("S_W_NETWORK_RB"));

                // Grouping makes the two buttons mutually exclusive, which is why isDialup and
                // isComplete only need to test modemRb.
                howBg.add(lanRb);
                howBg.add(modemRb);
                // Any value other than exactly "lan" selects the modem, since the test is
                // case-sensitive: "LAN" or "dial" both pick modemRb, while a null default keeps
                // the network choice.
                String connection = defaults.getString("CONNECTION");
                if (connection != null) {
                        if (connection.equals("lan")) {
                                lanDefault = true;
                        } else {
                                lanDefault = false;
                        }
                }
                if (lanDefault) {
                        lanRb.setSelected(true);
                } else {
                        modemRb.setSelected(true);
                }

                // should we auto configure http_proxy from browser settings
                if (defaults.getBoolean("BROWSER_PROXY", false)) {
                        // The proxy is applied only if a value is returned and the Server
                        // constructor accepts it; a RuntimeException while parsing drops the proxy
                        // and leaves the user settings untouched.
                        String httpProxy = Internet.getHttpProxy();
                        if (httpProxy != null) {
                                Server server = null;
                                try {
                                        server = new Server(httpProxy);
                                } catch (RuntimeException e) {
                                        // ignore proxy
                                }
                                if (server != null) {
                                        // Switches to an explicit HTTP proxy: proxy on, HTTP on,
                                        // SOCKS off, default proxy off, with the address rebuilt
                                        // as name:port from the parsed Server. This happens while
                                        // the panel is built, before the user touches anything.
                                        UserSettings userSettings = BackupCoreFactory.getUserSettings();
                                        userSettings.setBoolean("connection.use_proxy", true);
                                        userSettings.setBoolean("connection.use_http_proxy", true);
                                        userSettings.setBoolean("connection.use_socks_proxy", false);
                                        userSettings.setString("connection.http_proxy", server.getName() +
                                                                ":" + server.getPort());
                                        userSettings.setBoolean("connection.use_default_proxy", false);
                                }
                        }
                }

                box.add(modemRb);
                box.add(lanRb);
                proxyButton = new JButton(messages.getString("C_D_Configure_Proxy"));
                // actionPerformed matches on this exact string, so the two literals must stay
                // identical.
                proxyButton.setActionCommand("Proxy settings");
                proxyButton.addActionListener(this);

                box.add(Box.createVerticalStrut(30));
                box.add(proxyButton);
                panel.add(box, BorderLayout.NORTH);
        }



        public void actionPerformed(ActionEvent event) {
                if (event.getActionCommand().equals("Proxy settings")) {
                        new ProxyDialog(owner, con).setVisible(true);
                }
        }


        /**
         * Reads the live selection, so it only works after initPanel has created the buttons.
         */
        public boolean isDialup() {
                return modemRb.isSelected();
        }


        @Override
        public JComponent getDefaultFocusComponent() {
                if (lanDefault) {
                        return lanRb;
                } else {
                        return modemRb;
                }
        }


        /**
         * Returns the network button, the last radio button added to the box, whichever one is
         * selected.
         */
        @Override
        public JComponent getLastInputComponent() {
                return lanRb;
        }


        /**
         * Never blocks the wizard. It only records the choice as the string "true" or "false",
         * which CreateAcountStep compares with equals("true").
         */
        @Override
        public boolean isComplete() {                          
		// store the chosen connection type for the following steps

		if (modemRb.isSelected()) {
			iterator.setWizardData("dialupConnection","true");
		} else {
			iterator.setWizardData("dialupConnection","false");

		}
		return true;
        }


        @Override
        public String getHelp() {
                return "help/wizard/connection.html";
        }
}

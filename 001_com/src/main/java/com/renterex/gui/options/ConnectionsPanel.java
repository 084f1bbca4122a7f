/*
 * Builds the connection options tab from two sections. The first chooses between a network and a
 * dial-up connection and is kept in the account settings Properties object. The second edits proxy
 * settings, which are loaded from and saved to userSettings and also copied into JVM system
 * properties. initPanel fetches connProps before building either section, because the connection
 * section and the nested dial-up dialog both read and write that same object.
 * saveConnectionSettings then hands it to BackupCoreFactory.saveAccountSettings. Separately, two
 * static helpers read and write a cipher-protected properties file with a key the caller supplies.
 */
package com.renterex.gui.options;

import com.jalvelio.crypto.Blowfish;
import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.NumberTextField;
import com.renterex.dialup.JRas;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lays out both sections with the gbc, gbl, insets and messages it inherits, and reads options
 * through userSettings. Because every layout method reuses the one gbc object, each passes it to
 * resetConstraints first.
 */
public class ConnectionsPanel extends BaseOptionsPanel
{
	private JPanel settingsPanel ;	
	private JLabel settingsDescLbl;
	private JRadioButton useNetworkRdb;
	private JRadioButton useDialupRdb;
	private ButtonGroup connTypeGrp;
	private JButton dialupSettingsBtn;
	
	private JPanel proxyPanel;
	private JLabel proxyDescLbl;
	private JCheckBox useProxyChk;
	private JRadioButton useProxyHttpRdb;
	private JRadioButton useProxySocks5Rdb;
	private ButtonGroup useProxyGrp;
	private JLabel proxyHostLbl;
	private JTextField proxyHostTxt;
	private JLabel proxyPortLbl;
	private NumberTextField proxyPortTxt;
	private JCheckBox useProxyAuthChk;
	private JLabel proxyUsernameLbl;
	private JTextField proxyUsernameTxt;
	private JLabel proxyPasswordLbl;
	private JPasswordField proxyPasswordTxt;
	
  /**
   * Account settings object shared with the inner dialog; both saveConnectionSettings and
   * DialupSettingsDialog.actionPerformed write into it.
   */
  private Properties connProps;
  public static final int MIN_USER_LENGTH = 4; 
	public static final int MIN_PASS_LENGTH = 4; 
	
	/**
	 * CONN_PROP and LAN_PROP each hold "on" or an empty string for the chosen connection type.
	 * DIALUP_PROP holds the chosen dial-up entry name, and the user and pass keys hold its
	 * credentials.
	 */
	static final String CONN_PROP = "dial";
	static final String LAN_PROP = "lan";
	static final String DIALUP_PROP = "Dialup";
	static final String DIALUP_USER_PROP = "user";
	static final String DIALUP_PASS_PROP = "pass";
	static final String LB_USER_PROP = "suser"; 	
	static final String LB_PASS_PROP = "spass";	
	static final String LB_KEY_PROP = "skey";
	static final String DIALUP_START_SCRIPT = "startscript";
	static final String DIALUP_STOP_SCRIPT = "stopscript";
	
	static final String PROXY_BUTTON = "PROXY_BUTTON";
	
  /**
   * Reads the whole connection file, decrypts it with the given key and parses the plaintext as a
   * Properties stream. A missing file yields defaults: the OS login name under LB_USER_PROP, and
   * "dial" set to "on" with no dial-up credentials. Any other failure is printed, and the method
   * returns whatever was parsed so far, which is empty if the failure came before parsing.
   */
  public static Properties loadConProperties( String key )
  {
    Properties props = new Properties();
    FileInputStream fis = null;
    try
    {

      Blowfish blowfish = new com.jalvelio.crypto.Blowfish();
      fis = new FileInputStream(Files.getFile(Files.CONNECTION_FILE) );
      // One buffer sized from available() holds the file, so engineDoFinal below sees the complete
      // ciphertext in a single call.
      byte [] cipherBytes = new byte[fis.available()];
      fis.read( cipherBytes, 0, cipherBytes.length );

      // mode 0 decrypts
      blowfish.engineInit(0, key);

      // Decryption has to finish before load, because Properties.load parses the plaintext bytes
      // as ISO-8859-1 key=value lines.
      byte [] plainBytes = blowfish.engineDoFinal( cipherBytes, 0, cipherBytes.length);

      ByteArrayInputStream bais = new ByteArrayInputStream (plainBytes);
      props.load( bais );
      fis.close();
    }
    catch( FileNotFoundException fnfe )
    {
    	props.setProperty(LB_USER_PROP, System.getProperty("user.name"));
      props.setProperty("dial","on"); //default to using dialup but have nothing for name/pass
    }
    
    catch( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      // The finally block closes the stream on every path; closing again after the close inside
      // the try does nothing further.
      if( fis != null )
      {
        try { fis.close(); } catch( IOException ioe ) { }
      }
    }

    return props;
  }


  /**
   * Inverse of loadConProperties: it serialises props into memory, encrypts the bytes with the key
   * and overwrites the connection file. A file written here can only be read back with the same
   * key. Failures are printed and not reported to the caller.
   */
  public static void saveConProperties(Properties props, String key)
  {
    try { 
      Blowfish blowfish = new com.jalvelio.crypto.Blowfish();
      FileOutputStream fos =new FileOutputStream( Files.getFile( Files.CONNECTION_FILE ) );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // store writes the header text and a timestamp comment ahead of the entries, so the
      // encrypted bytes differ on every save even when the settings are unchanged.
      props.store( baos, "Connection settings");
      byte [] plainBytes = baos.toByteArray();

      // mode 1 encrypts
      blowfish.engineInit(1, key );

      byte [] cipherBytes = blowfish.engineDoFinal( plainBytes, 0, plainBytes.length);
      fos.write( cipherBytes, 0, cipherBytes.length );
      fos.close();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


	/**
	 * connProps must be assigned before initConnectionSettingsPanel runs, since that method reads
	 * the stored connection type from it. The connection section goes in NORTH and the proxy
	 * section in CENTER.
	 */
	protected void initPanel()
	{
			connProps = BackupCoreFactory.getAccountSettings();
		
		setLayout(new BorderLayout());
		initConnectionSettingsPanel();
		initProxyServerPanel();		
	}
	
	/**
	 * Checks apply only while the proxy box is ticked. The host must be non-blank, the port
	 * non-negative, and when authentication is on, both username and password must be non-blank.
	 * Whitespace-only text counts as blank because of trim. Each failure moves focus to the
	 * offending field and throws an Exception carrying the localized message.
	 */
	protected void validateSettings() throws Exception
	{
		if(useProxyChk.isSelected()) // If proxy used
		{
			if(proxyHostTxt.getText().trim().equals(""))
			{
				proxyHostTxt.requestFocus();
				throw new Exception(messages.getString("C_P_Proxy_host_must_be_specified"));
			}
			// A value below zero counts as no port; zero passes this check.
			if(proxyPortTxt.getValue() < 0)
			{
				proxyPortTxt.requestFocus();
				throw new Exception(messages.getString("C_P_Proxy_port_must_be_specified"));
			}
			if(useProxyAuthChk.isSelected()) 
			{
				String user = proxyUsernameTxt.getText();
				String pass = new String(proxyPasswordTxt.getPassword());
				if(user.trim().equals(""))
				{
					proxyUsernameTxt.requestFocus();
					throw new Exception(messages.getString("C_P_Please_specify_username"));
				} 
				if (pass.trim().equals(""))
				{
						proxyPasswordTxt.requestFocus();
						throw new Exception(messages.getString("C_P_Please_specify_password"));					
				}
			}
		}
	}
	
	/**
	 * Connection type is written first, then the proxy state; neither step depends on the other's
	 * result.
	 */
	protected void saveSettings()
	{
		saveConnectionSettings();
		saveProxySettings();		//Save proxy settings
	}
	
	/**
	 * Builds one GridBag with a description row, the network radio indented 20 pixels, and the
	 * dial-up radio sharing a row with the settings button at the right edge. It then applies the
	 * stored selection, the platform restriction and the lock, in that order.
	 */
	private void initConnectionSettingsPanel()
	{
		AdvancedOptionsDialog.resetConstraints(gbc);
		
		settingsPanel = new JPanel(gbl);
		
		String settingsDesc = messages.getString("C_P_Settings_Desc");
		settingsDescLbl = new JLabel(settingsDesc);
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		
		settingsPanel.add(settingsDescLbl, gbc);
		
		String netConnStr = messages.getString("C_P_Use_network_connection");
		useNetworkRdb = new JRadioButton(netConnStr);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(insets.top, 20, 0, insets.right);
		settingsPanel.add(useNetworkRdb, gbc);
		
		String modemConnStr = messages.getString("C_P_Use_dialup_connection");
		useDialupRdb = new JRadioButton(modemConnStr);
		gbc.gridwidth = 1;
		// weighty 1.0 gives this last row the spare vertical space, and the NORTHWEST anchor keeps
		// the radio at its top.
		gbc.weighty = 1.0;	
		gbc.insets = new Insets(0, 20, insets.bottom, insets.right);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		settingsPanel.add(useDialupRdb, gbc);
		
		connTypeGrp = new ButtonGroup();
		connTypeGrp.add(useNetworkRdb);
		connTypeGrp.add(useDialupRdb);
		
		String dialupSettingsStr = messages.getString("C_P_Dialup_settings");
		dialupSettingsBtn = new JButton(dialupSettingsStr);
		// Going back to the shared insets gives the button the panel's normal spacing instead of
		// the radio's indent.
		gbc.insets = insets;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		settingsPanel.add(dialupSettingsBtn, gbc);
				
		// Set panel border
		Border panelBorder = GUIFactory.createCommonBorder(messages.getString("C_P_Connection_Settings"));
		settingsPanel.setBorder(panelBorder);
		add(settingsPanel, BorderLayout.NORTH);
		
		//read connection settings
		String dialupProp = this.connProps.getProperty(CONN_PROP);
		if(dialupProp != null && dialupProp.equals("on"))
			useDialupRdb.setSelected(true);	
		
		String lanProp = this.connProps.getProperty(LAN_PROP);
		if(lanProp != null && lanProp.equals("on"))
			useNetworkRdb.setSelected(true);		
			
		// If not on Windows then disable dialup button
		if(!BackupUtils.win32)
		{
			// Off Windows the dial-up radio is disabled and network is forced, overriding stored
			// values; the lock check below can then also disable the network radio.
			useDialupRdb.setEnabled(false);
			useNetworkRdb.setSelected(true);
		}
		
		//if connection settings are locked: lock the buttons
		if(LockDown.isLocked("connection"))
		{
			useDialupRdb.setEnabled(false);
			useNetworkRdb.setEnabled(false);
		}
		
		// Enable the dialup settings button only while dialup is selected
		useDialupRdb.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				dialupSettingsBtn.setEnabled(useDialupRdb.isSelected());
			}
		});
		
		dialupSettingsBtn.setEnabled(useDialupRdb.isSelected());	
		
		dialupSettingsBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The parent is the nearest enclosing JDialog. The dialog is built modal, so
				// setVisible blocks until OK or Cancel hides it.
				DialupSettingsDialog dsDialog = new DialupSettingsDialog((Dialog)SwingUtilities.getAncestorOfClass(JDialog.class, ConnectionsPanel.this));
				dsDialog.setVisible(true);
			}
		});	
	}
	
	/**
	 * Builds the proxy section and fills it from userSettings. The proxy box and type radios read
	 * their booleans directly. Host, port and credentials are filled only from the keys of
	 * whichever type is selected, so the shared fields show either HTTP or SOCKS values, never
	 * both.
	 */
	private void initProxyServerPanel()
	{
		AdvancedOptionsDialog.resetConstraints(gbc);
		proxyPanel = new JPanel(gbl);	
		proxyDescLbl = new JLabel(messages.getString("C_P_Proxy_Desc"));
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;

		proxyPanel.add(proxyDescLbl, gbc);
				
		useProxyChk = new JCheckBox(messages.getString("C_P_Use_proxy_server"));
		useProxyChk.setSelected(userSettings.getBoolean("connection.use_proxy", false));			
		proxyPanel.add(useProxyChk, gbc);
	  // Each control is registered under the userSettings keys it edits; the host and port fields
	  // serve both proxy types and are registered under both host keys.
	  registerOptionControl("connection.use_proxy", useProxyChk);
	  
		useProxyHttpRdb = new JRadioButton(messages.getString("C_P_Use_HTTP_proxy"));
	  useProxyHttpRdb.setSelected(userSettings.getBoolean("connection.use_http_proxy", false));
		gbc.weightx = 0.8;
		gbc.insets = new Insets(this.insets.top, 20, 0, this.insets.right);
		proxyPanel.add(useProxyHttpRdb, gbc);
	  registerOptionControl("connection.use_http_proxy", useProxyHttpRdb);

		useProxySocks5Rdb = new JRadioButton(messages.getString("C_P_Use_Socks5_proxy"));
	  useProxySocks5Rdb.setSelected(userSettings.getBoolean("connection.use_socks_proxy", false));
		gbc.insets = new Insets(0, 20, insets.bottom, insets.right);
		proxyPanel.add(useProxySocks5Rdb, gbc);
	  registerOptionControl("connection.use_socks_proxy", useProxySocks5Rdb);

		useProxyGrp = new ButtonGroup();
		useProxyGrp.add(useProxyHttpRdb);
		useProxyGrp.add(useProxySocks5Rdb);

		proxyHostLbl = new JLabel(messages.getString("C_P_Proxy_host"));
		gbc.weightx = 1.0;
		gbc.gridwidth = 1;
		gbc.insets = this.insets;
		proxyPanel.add(proxyHostLbl, gbc);
		
		proxyHostTxt = new JTextField(20);		
		proxyPanel.add(proxyHostTxt, gbc);
	  registerOptionControl("connection.http_proxy", proxyHostTxt);
	  registerOptionControl("connection.socks_proxy", proxyHostTxt);
				
		proxyPortLbl = new JLabel(messages.getString("C_P_Proxy_port"));
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		proxyPanel.add(proxyPortLbl, gbc);		

		// The port field starts at 1080; a stored port, when one is present, replaces it further
		// down.
		proxyPortTxt = new NumberTextField(1080, 4);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		proxyPanel.add(proxyPortTxt, gbc);		
	  registerOptionControl("connection.http_proxy", proxyPortTxt);
	  registerOptionControl("connection.socks_proxy", proxyPortTxt);
		
		useProxyAuthChk = new JCheckBox(messages.getString("C_P_Proxy_authentication"));
		proxyPanel.add(useProxyAuthChk, gbc);
	  registerOptionControl("connection.use_http_auth", useProxyAuthChk);
	  registerOptionControl("connection.use_socks5_auth", useProxyAuthChk);
		
		proxyUsernameLbl = new JLabel(messages.getString("C_P_Proxy_username"));
		gbc.weightx = 1.0;
		gbc.gridwidth = 1;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		proxyPanel.add(proxyUsernameLbl, gbc);		
		
		proxyUsernameTxt = new JTextField(20);		
		proxyPanel.add(proxyUsernameTxt, gbc);	
	  registerOptionControl("connection.http_proxy_user", proxyUsernameTxt);

		proxyPasswordLbl = new JLabel(messages.getString("C_P_Proxy_password"));
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		proxyPanel.add(proxyPasswordLbl, gbc);		
		
		proxyPasswordTxt = new JPasswordField(10);
		// The password field takes the username field's font so the two rows look alike.
		proxyPasswordTxt.setFont(proxyUsernameTxt.getFont());
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		proxyPanel.add(proxyPasswordTxt, gbc);	
	  registerOptionControl("connection.http_proxy_pass", proxyPasswordTxt);

		// Set panel border
		Border panelBorder = GUIFactory.createCommonBorder(messages.getString("C_P_Proxy_server"));
		proxyPanel.setBorder(panelBorder);		
		add(proxyPanel, BorderLayout.CENTER);
		
		//	initialise selected proxy server type.
		if(useProxyHttpRdb.isSelected())
		{
			String hostPort = userSettings.getString("connection.http_proxy");
			if(hostPort != null)
			{
				// The stored value is the host:port string written by saveProxySettings. For
				// example, "proxy.local:8080" gives host "proxy.local" and port "8080", while a
				// value with no colon fills only the host.
				StringTokenizer st = new StringTokenizer(hostPort, ":");
				proxyHostTxt.setText(st.nextToken());
				if(st.hasMoreTokens())
					proxyPortTxt.setText(st.nextToken());
			}
			if(userSettings.getBoolean("connection.use_http_auth", false))
			{
				useProxyAuthChk.setSelected(true);
				proxyUsernameTxt.setText(userSettings.getString("connection.http_proxy_user", ""));
				proxyPasswordTxt.setText(userSettings.getString("connection.http_proxy_pass", ""));
			}
		}
		else if (useProxySocks5Rdb.isSelected())
		{
			String hostPort = userSettings.getString("connection.socks_proxy");
			if(hostPort != null)
			{
				StringTokenizer st = new StringTokenizer(hostPort, ":");
				proxyHostTxt.setText(st.nextToken());
				if(st.hasMoreTokens())
					proxyPortTxt.setText(st.nextToken());
			}
			if(userSettings.getBoolean("connection.use_socks5_auth", false))
			{
				useProxyAuthChk.setSelected(true);
				proxyUsernameTxt.setText(userSettings.getString("connection.socks_proxy_user", ""));
				proxyPasswordTxt.setText(userSettings.getString("connection.socks_proxy_pass", ""));
			}
		}
			// When neither type was stored as selected, HTTP becomes the default. This runs after
			// the filling above, so no stored values are loaded for it.
			if(!useProxyHttpRdb.isSelected() && !useProxySocks5Rdb.isSelected())
				useProxyHttpRdb.setSelected(true);

		useProxyChk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				enableProxyComponents(useProxyChk.isSelected());
			}
		});
		
		//	If options are locked
	  if(LockDown.isLocked("option"))
			this.useProxyChk.setEnabled(false);
		
		// Applied once after the listener exists so the initial view matches the box. With options
		// locked, the box is disabled but the fields still follow its stored value.
		enableProxyComponents(useProxyChk.isSelected());
		useProxyAuthChk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				enableProxyAuthComponents(useProxyAuthChk.isSelected());
			}
		});
		enableProxyAuthComponents(useProxyAuthChk.isSelected());
	}
	
	/**
	 * Writes the choice as a pair: the selected key gets "on" and the other an empty string,
	 * matching the equals("on") test used when the panel is built. Any dial-up dialog edits are
	 * already in connProps when saveAccountSettings is called.
	 */
	private void saveConnectionSettings()
	{
		if (useDialupRdb.isSelected()) 
		{
			connProps.setProperty(CONN_PROP, "on");
			connProps.setProperty(LAN_PROP, "");		
		}
		else
		{ 
			connProps.setProperty(CONN_PROP, ""); 
			connProps.setProperty(LAN_PROP, "on");
		}
				
		BackupCoreFactory.saveAccountSettings(); 
	}
	
	/**
	 * With the proxy off, all four type flags are cleared and the HTTP and SOCKS JVM properties
	 * are removed, but the stored host, port and credential strings remain in userSettings. With
	 * it on, the selected type's host:port string, flags and credentials are written and the other
	 * type's flag is cleared. The JVM properties are then switched to that type, so connections
	 * opened afterwards through java.net use it.
	 */
	private void saveProxySettings()
	{
		String proxyStr;
		Properties sysProps;
		if(!useProxyChk.isSelected()) // If proxy not used then we clear settings from properties
		{
			userSettings.setBoolean("connection.use_socks_proxy", false);
			userSettings.setBoolean("connection.use_http_proxy", false);
			userSettings.setBoolean("connection.use_default_proxy", false);
			userSettings.setBoolean("connection.use_proxy", false);
			
			sysProps = System.getProperties();
			
			// Removing both pairs means no proxy of either type stays configured in the JVM.
			sysProps.remove("http.proxyHost");
			sysProps.remove("http.proxyPort");
			sysProps.remove("socksProxyHost");
			sysProps.remove("socksProxyPort");
			
			System.setProperties(sysProps);						
		}
		else // Proxy used
		{
			proxyStr = proxyHostTxt.getText() + ":" + proxyPortTxt.getText();
			if(useProxyHttpRdb.isSelected()) // HTTP proxy server 
			{
				userSettings.setString("connection.http_proxy", proxyStr);
				userSettings.setBoolean("connection.use_http_proxy", true);
				userSettings.setBoolean("connection.use_proxy", true);
				userSettings.setBoolean("connection.use_socks_proxy", false);
				userSettings.setBoolean("connection.use_default_proxy", false);
				if(useProxyAuthChk.isSelected())
				{
					userSettings.setBoolean("connection.use_http_auth", true);	
					userSettings.setString("connection.http_proxy_user", proxyUsernameTxt.getText());
					userSettings.setString("connection.http_proxy_pass", new String(proxyPasswordTxt.getPassword()));
				}
				else
				{
					userSettings.setBoolean("connection.use_http_auth", false);
				}
				//setup the proxy using System.setProperties
				sysProps = System.getProperties();
				
				// The SOCKS pair is removed so that switching from SOCKS to HTTP leaves only the
				// HTTP proxy active.
				sysProps.remove("socksProxyHost");
				sysProps.remove("socksProxyPort");
				
				sysProps.setProperty("http.proxyHost", proxyHostTxt.getText());
				sysProps.setProperty("http.proxyPort", proxyPortTxt.getText());
				// Keep-alive is turned off and a fixed agent string is set only on the HTTP path.
				sysProps.setProperty("http.keepAlive", "false");		
				sysProps.setProperty("http.agent", "Jalvelio Backup Professional");
				System.setProperties(sysProps);						
			}
			// A separate if rather than else; the ButtonGroup allows at most one of the two radios
			// to be selected, so at most one of these branches runs.
			if(useProxySocks5Rdb.isSelected()) // SOCKS5 proxy server 
			{
				userSettings.setString("connection.socks_proxy", proxyStr);
				userSettings.setBoolean("connection.use_socks_proxy", true);
				userSettings.setBoolean("connection.use_proxy", true);
				userSettings.setBoolean("connection.use_http_proxy", false);
				userSettings.setBoolean("connection.use_default_proxy", false);
				if(useProxyAuthChk.isSelected())
				{
					userSettings.setBoolean("connection.use_socks5_auth", true);	
					userSettings.setString("connection.socks_proxy_user", proxyUsernameTxt.getText());
					userSettings.setString("connection.socks_proxy_pass", new String(proxyPasswordTxt.getPassword()));
				}
				else
				{
					userSettings.setBoolean("connection.use_socks5_auth", false);
				}
				//setup the proxy using System.setProperties
				sysProps = System.getProperties();
				
				// Mirrors the HTTP branch: the HTTP pair is removed so only the SOCKS proxy stays
				// configured.
				sysProps.remove("http.proxyHost");
				sysProps.remove("http.proxyPort");				
				sysProps.setProperty("socksProxyHost", proxyHostTxt.getText());
				sysProps.setProperty("socksProxyPort", proxyPortTxt.getText());				
				System.setProperties(sysProps);						
			}
		}	
	}
	
	/**
	 * Toggles every proxy control with the proxy box. After setEnabled, the auth box's enabled
	 * state equals enable, so the credential fields follow the auth box's tick when enabling and
	 * are disabled when disabling.
	 */
	private void enableProxyComponents(boolean enable)
	{
		useProxyHttpRdb.setEnabled(enable);
		useProxySocks5Rdb.setEnabled(enable);
		proxyHostLbl.setEnabled(enable);
		proxyHostTxt.setEnabled(enable);
		proxyPortLbl.setEnabled(enable);
		proxyPortTxt.setEnabled(enable);
		useProxyAuthChk.setEnabled(enable);
		if(useProxyAuthChk.isEnabled())
			enableProxyAuthComponents(useProxyAuthChk.isSelected());
		else
			enableProxyAuthComponents(useProxyAuthChk.isEnabled());
	}
	
	private void enableProxyAuthComponents(boolean enable)
	{
		proxyUsernameLbl.setEnabled(enable);
		proxyUsernameTxt.setEnabled(enable);		
		proxyPasswordLbl.setEnabled(enable);
		proxyPasswordTxt.setEnabled(enable);				
	}
	
	
	
	/**
	 * Modal editor for the dial-up entry, username and password. It reads and writes the outer
	 * panel's connProps and, as an inner class, lays itself out with the panel's gbc, gbl and
	 * messages.
	 */
	public class DialupSettingsDialog extends JDialog implements ActionListener
	{
		JLabel connectionsLbl;
		JComboBox connectionsCmb;
		JLabel usernameLbl;
		JTextField usernameTxt;
		JLabel passwordLbl;
		JPasswordField passwordTxt;
		
		/**
		 * initDialog has to run before pack so the size is computed from the built components; the
		 * dialog is then centred on the parent.
		 */
		public DialupSettingsDialog(Dialog parent)
		{
			super(parent, messages.getString("C_P_Dialup_settings"), true);
					
			initDialog();
			pack();
			setLocationRelativeTo(parent);
		}
		
		/**
		 * Any command other than OK_ACTION only hides the dialog. On OK, a blank username shows an
		 * error box and leaves the stored username unchanged, yet the password and entry are still
		 * written and the dialog still closes. The password is trimmed and stored even when empty.
		 * A null combo selection, as when no entries were listed, keeps the previous entry name.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(e.getActionCommand().equals("OK_ACTION"))
			{
				String username = this.usernameTxt.getText().trim();
				if(username.length() == 0)
				{
					JOptionPane.showMessageDialog(this, messages.getString("C_D_username_for_dialup"), messages.getString("C_D_No_dialup_username"), JOptionPane.ERROR_MESSAGE);
				}
				else
				{ 
					connProps.setProperty(DIALUP_USER_PROP, username);
				}
			
				String password = String.valueOf(passwordTxt.getPassword()).trim();
				connProps.setProperty(DIALUP_PASS_PROP, password);				
				if(connectionsCmb.getSelectedItem() != null)
					connProps.setProperty(DIALUP_PROP, (String)connectionsCmb.getSelectedItem());	
			}
			setVisible(false);
		}
			
		/**
		 * Lays out three label and field rows, with horizontal fill from the combo box onward. It
		 * fills the fields from connProps, lists the names from JRas.EnumEntries, and adds an
		 * OK/Cancel panel built with this dialog as its listener.
		 */
		private void initDialog()
		{

			// gbc belongs to the outer panel and still carries the proxy section's last settings,
			// so it goes through resetConstraints before reuse.
			AdvancedOptionsDialog.resetConstraints(gbc);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			JPanel dialupSettingsPanel = new JPanel(gbl);

			connectionsLbl = new JLabel(messages.getString("C_P_Dialog_connections_to_use"));
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.WEST;
			dialupSettingsPanel.add(connectionsLbl, gbc);
			
			connectionsCmb = new JComboBox();
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			dialupSettingsPanel.add(connectionsCmb, gbc);
					
			usernameLbl = new JLabel(messages.getString("C_P_Dialup_username"));
			gbc.gridwidth = 1;
			dialupSettingsPanel.add(usernameLbl, gbc);
			
			usernameTxt = new JTextField(20);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			dialupSettingsPanel.add(usernameTxt, gbc);
		
			passwordLbl = new JLabel(messages.getString("C_P_Dialup_password"));
			gbc.gridwidth = 1;
			dialupSettingsPanel.add(passwordLbl, gbc);			
			
			passwordTxt = new JPasswordField(10);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			dialupSettingsPanel.add(passwordTxt, gbc);
			
			//	initialise values
			String username = connProps.getProperty(DIALUP_USER_PROP);						
			if(username != null)	
				usernameTxt.setText(username);	
							
			String password = connProps.getProperty(DIALUP_PASS_PROP);
			if(password != null)	
				passwordTxt.setText(password);					
																				
			
			//populate connections combo box
			String [] entryNames = JRas.EnumEntries();
			// A null result from EnumEntries leaves the combo box empty, so OK then keeps the
			// previously stored entry name.
			if(entryNames != null)
			{
				for(int i = 0; i< entryNames.length; i++)
					connectionsCmb.addItem(entryNames[i]);
			}
					
			// Selection is applied after the list is filled. Because the combo is not editable, a
			// stored name missing from the list is ignored, and the first listed entry stays
			// selected.
			String dialupConn = connProps.getProperty(DIALUP_PROP);
			if(dialupConn != null)	
				connectionsCmb.setSelectedItem(dialupConn);																				

			
			
			Border panelBorder = GUIFactory.createCommonBorder(messages.getString("C_P_Dialup_settings"));
			dialupSettingsPanel.setBorder(panelBorder);

			contentPane.add(dialupSettingsPanel, BorderLayout.CENTER);
			contentPane.add(ButtonPanel.createOkCancelPanel(this), BorderLayout.SOUTH);
		}
		
	}
}

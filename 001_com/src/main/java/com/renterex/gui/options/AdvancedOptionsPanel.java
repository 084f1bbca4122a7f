/*
 * Builds the advanced options page: a single bordered frame with check boxes for boolean user
 * settings and three spinners for retry count, retry delay and connection timeout. initPanel sets
 * a BorderLayout and builds the frame, reading each control's starting value from userSettings and
 * registering each control under its setting key. saveSettings writes the controls back under the
 * same keys, turning the two seconds spinners back into milliseconds. The layout reuses the gbl
 * layout and gbc constraints, and gbc is reset through AdvancedOptionsDialog.resetConstraints
 * before any component is added.
 */
package com.renterex.gui.options;

import com.jalvelio.guiutil.Spinner;
import com.jalvelio.vss.VSSFactory;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.gui.options.controls.SecondsControl;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Advanced options page: a titled "Options and Retries" frame holding the option check boxes
 * (VSS only when available) and the retry and timeout spinners.
 */
public class AdvancedOptionsPanel extends BaseOptionsPanel {

	// Visual components
	private JPanel optionsPanel;
	private JLabel topLabel;
	private JCheckBox alwaysConnectChk;
	private JCheckBox disableSslChk;
	private JCheckBox finishCompressionChk;
	private JCheckBox prebackupChk;
	private JCheckBox enableVssChk;
	private JLabel attemptsLbl;
	private Spinner attemptsSpn;
	private JLabel durationLbl;
	private Spinner durationSpn;
	private JLabel timeoutLbl;
	private Spinner timeoutSpn;

	/** The default number of connection retries
	 */
	public static final int MAX_RETRY_DEFAULT = 4;
	/** The valid range for the number of connection retries
	 */
	public static final int MAX_RETRY_MIN = 0, MAX_RETRY_MAX = 100;
	/** The period between connection retries, measured in milliseconds.
	 */
	public static final int CONNECTION_RETRIES_DURATION_DEFAULT = 60000,
		CONNECTION_RETRIES_DURATION_MIN = 3000, //3s
		CONNECTION_RETRIES_DURATION_MAX = 600000; // 600s == 10 minutes

	public static final int SOCKET_TIMEOUT_DEFAULT = 120000,
		SOCKET_TIMEOUT_MAX = 600000; // 600s == 10 minutes

	/**
	 * These bounds, not SOCKET_TIMEOUT_*, drive the timeout spinner: the 60000 ms default shows as
	 * 60, and the range is 10 to 10000 in spinner units of seconds.
	 */
	private static final int CONNECTION_SOCKET_TIMEOUT_DEFAULT = 60000,
		CONNECTION_SOCKET_TIMEOUT_MIN = 10000, // 10 secs
		CONNECTION_SOCKET_TIMEOUT_MAX = 10000000; // 10 000 secs

	@Override
	protected void initPanel() {
		this.setLayout(new BorderLayout());

		initOptionsAndRetriesFrame();
	}

	@Override
	protected void validateSettings() throws Exception {
		// Nothing to do here
	}
	
	@Override
	protected void saveSettings() {
		// Each key matches the one the control was read from and registered under in
		// initOptionsAndRetriesFrame.
		userSettings.setBoolean("backup.always.connect", alwaysConnectChk.isSelected());
		userSettings.setBoolean("connection.disable.ssl.encryption", disableSslChk.isSelected());
		userSettings.setBoolean("backup.finish.compression", finishCompressionChk.isSelected());
		userSettings.setBoolean("backup.disable.prebackup.check", prebackupChk.isSelected());
		// When VSS is unavailable, the box was set unchecked and never shown, so false is stored
		// here.
		userSettings.setBoolean("backup.enable.vss", enableVssChk.isSelected());
		userSettings.setInt("backup.max_retry", attemptsSpn.getValue());

		// The spinners hold seconds and the settings hold milliseconds, so a shown 60 is stored as
		// 60000.
		userSettings.setInt("connection.retries.delay", durationSpn.getValue() * 1000);
		userSettings.setInt("connection.timeout", timeoutSpn.getValue() * 1000);
	}
	
	/**
	 * Frame with the option check boxes and the connection retry and timeout spinners
	 */
	private void initOptionsAndRetriesFrame() {
		AdvancedOptionsDialog.resetConstraints(gbc);
		optionsPanel = new JPanel(gbl);

		topLabel = new JLabel(messages.getString("A_O_P_Top_label"));
		// REMAINDER ends the row, so the label and every check box below get a full row each,
		// left-aligned.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		optionsPanel.add(topLabel, gbc);

		alwaysConnectChk = new JCheckBox(messages.getString("A_O_P_Always_connect"));
		alwaysConnectChk.setVerticalTextPosition(JCheckBox.TOP);
		alwaysConnectChk.setSelected(userSettings.getBoolean("backup.always.connect", false));
		optionsPanel.add(alwaysConnectChk, gbc);
		registerOptionControl("backup.always.connect", alwaysConnectChk);

		disableSslChk = new JCheckBox(messages.getString("A_O_P_Disable_ssl"));
		disableSslChk.setVerticalTextPosition(JCheckBox.TOP);
		disableSslChk.setSelected(userSettings.getBoolean("connection.disable.ssl.encryption", false));
		optionsPanel.add(disableSslChk, gbc);
		registerOptionControl("connection.disable.ssl.encryption", disableSslChk);

		finishCompressionChk = new JCheckBox(messages.getString("A_O_P_Finish_compression"));
		finishCompressionChk.setVerticalTextPosition(JCheckBox.TOP);
		finishCompressionChk.setSelected(userSettings.getBoolean("backup.finish.compression", false));
		optionsPanel.add(finishCompressionChk, gbc);
		registerOptionControl("backup.finish.compression", finishCompressionChk);

		prebackupChk = new JCheckBox(messages.getString("A_O_P_Disable_NS_conn"));
		prebackupChk.setVerticalTextPosition(JCheckBox.TOP);
		// This box falls back to true when the setting is missing; the other boxes above fall back
		// to false.
		prebackupChk.setSelected(userSettings.getBoolean("backup.disable.prebackup.check", true));
		optionsPanel.add(prebackupChk, gbc);
		registerOptionControl("backup.disable.prebackup.check", prebackupChk);

		enableVssChk = new JCheckBox(messages.getString("A_O_P_Enable_VSS"));
		// The VSS box is added to the layout and registered only when VSS is available; otherwise
		// it stays off-screen and unchecked.
		if (VSSFactory.isAvailable()){
			enableVssChk.setVerticalTextPosition(JCheckBox.TOP);
			enableVssChk.setSelected(userSettings.getBoolean("backup.enable.vss", true));
			optionsPanel.add(enableVssChk, gbc);
			registerOptionControl("backup.enable.vss", enableVssChk);
		} else
			enableVssChk.setSelected(false);

		attemptsLbl=new JLabel(messages.getString("A_O_P_Attempts")); // NOPMD
		// From here each row has two cells: a label with gridwidth 1 that takes the spare width,
		// then a spinner with REMAINDER that closes the row.
		gbc.gridwidth=1; // NOPMD
		gbc.weightx=1; // NOPMD
		gbc.anchor = GridBagConstraints.WEST; // NOPMD
		gbc.fill = GridBagConstraints.NONE; // NOPMD
		optionsPanel.add(attemptsLbl, gbc); // NOPMD
		int attempts = userSettings.getInt("backup.max_retry", MAX_RETRY_DEFAULT);
		// The stored value is forced into 0..100 before it reaches the spinner, so an out-of-range
		// setting shows as the nearest bound.
		attempts = BackupUtils.enforceValidRange(attempts, MAX_RETRY_MIN, MAX_RETRY_MAX);
		attemptsSpn=new Spinner(attempts, MAX_RETRY_MIN, MAX_RETRY_MAX); // NOPMD
		gbc.gridwidth=GridBagConstraints.REMAINDER; // NOPMD
		gbc.weightx=0; // NOPMD
		gbc.anchor = GridBagConstraints.EAST; // NOPMD
		gbc.fill = GridBagConstraints.HORIZONTAL; // NOPMD
		optionsPanel.add(attemptsSpn, gbc); // NOPMD
		registerOptionControl("backup.max_retry", attemptsSpn);

		durationLbl=new JLabel(messages.getString("A_O_P_Duration")); // NOPMD
		gbc.gridwidth=1; // NOPMD
		gbc.weightx=1; // NOPMD
		gbc.anchor = GridBagConstraints.WEST; // NOPMD
		gbc.fill = GridBagConstraints.NONE; // NOPMD
		optionsPanel.add(durationLbl, gbc); // NOPMD
		// Note the spinner is in seconds not milli seconds
		int duration = userSettings.getInt("connection.retries.delay", CONNECTION_RETRIES_DURATION_DEFAULT);
		// The value is clamped in milliseconds and then divided by 1000, truncating: a stored 1500
		// becomes 3000 and shows as 3, and 65500 shows as 65, within a range of 3 to 600.
		duration = BackupUtils.enforceValidRange(duration, CONNECTION_RETRIES_DURATION_MIN, CONNECTION_RETRIES_DURATION_MAX);
		durationSpn=new Spinner(duration / 1000, CONNECTION_RETRIES_DURATION_MIN / 1000, CONNECTION_RETRIES_DURATION_MAX / 1000); // NOPMD
		gbc.gridwidth= GridBagConstraints.REMAINDER; // NOPMD
		gbc.weightx=0; // NOPMD
		gbc.anchor = GridBagConstraints.EAST; // NOPMD
		gbc.fill = GridBagConstraints.HORIZONTAL; // NOPMD
		optionsPanel.add(durationSpn, gbc); // NOPMD
		// The seconds spinner is registered through a SecondsControl wrapper rather than directly,
		// under the millisecond key.
		registerOptionControl("connection.retries.delay", new SecondsControl(durationSpn));

		timeoutLbl=new JLabel(messages.getString("A_O_P_Timeout")); // NOPMD
		gbc.gridwidth=1; // NOPMD
		gbc.weightx=1; // NOPMD
		// weighty 1 on the last row gives it the panel's spare height, and the NORTH anchors keep
		// the label and spinner at the top of that row.
		gbc.weighty=1; // NOPMD
		gbc.anchor = GridBagConstraints.NORTHWEST; // NOPMD
		gbc.fill = GridBagConstraints.NONE; // NOPMD
		optionsPanel.add(timeoutLbl, gbc); // NOPMD
		// Note the spinner is in seconds not milli seconds
		int timeout = userSettings.getInt("connection.timeout", CONNECTION_SOCKET_TIMEOUT_DEFAULT);
		// Note min is different here
		timeout = BackupUtils.enforceValidRange(timeout, CONNECTION_SOCKET_TIMEOUT_MIN, CONNECTION_SOCKET_TIMEOUT_MAX);
		// For example, a missing setting gives 60000 ms, which shows as 60 within a range of 10 to
		// 10000 seconds.
		timeoutSpn=new Spinner(timeout / 1000, CONNECTION_SOCKET_TIMEOUT_MIN / 1000, CONNECTION_SOCKET_TIMEOUT_MAX / 1000); // NOPMD
		gbc.gridwidth= GridBagConstraints.REMAINDER; // NOPMD
		gbc.weightx=0; // NOPMD
		gbc.anchor = GridBagConstraints.NORTHEAST; // NOPMD
		gbc.fill = GridBagConstraints.HORIZONTAL; // NOPMD
		optionsPanel.add(timeoutSpn, gbc); // NOPMD
		registerOptionControl("connection.timeout", new SecondsControl(timeoutSpn));

		// A space is appended to the translated title before the border is built.
		optionsPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("A_O_P_Options_and_retries")+" "));
		this.add(optionsPanel, BorderLayout.CENTER);

		// When the "option" lock is on, the always-connect and VSS boxes and all three spinners
		// are disabled, while the SSL, compression and pre-backup boxes stay editable.
		if(LockDown.isLocked("option")){
			alwaysConnectChk.setEnabled(false);
			enableVssChk.setEnabled(false);
			attemptsSpn.setEnabled(false);
			durationSpn.setEnabled(false);
			timeoutSpn.setEnabled(false);
		}
	}
	
}

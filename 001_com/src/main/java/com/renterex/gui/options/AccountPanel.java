package com.renterex.gui.options;

import com.jalvelio.guiutil.WizardDialog;
import com.renterex.fileutils.FileCache;
import com.renterex.fileutils.FileCipherTask;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.gui.ProgressBox;
import com.renterex.gui.RenteRex;
import com.renterex.gui.SetupWizardFactory;
import com.renterex.shared.Files;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Options page for the account and its security: password and encryption key changes, the
 * account size, the account wizard, and the security level ("security.last_level": 0 no
 * password, 1 password to open the backups, 2 password at start-up and an encrypted cache).
 */
public class AccountPanel extends BaseOptionsPanel implements ActionListener {

	/**
	 * Told when the account wizard has changed the user settings, so every page can reload them.
	 */
	public interface SettingsUpdateListener {
		void settingsUpdated();
	}

	private RenteRex.Bridge bridge;

	private SettingsUpdateListener listener;

	private JRadioButton[] levelRbs;

	/**
	 * initPanel runs from the base constructor, before these two fields are assigned, so it uses
	 * neither of them.
	 */
	public AccountPanel(RenteRex.Bridge bridge, SettingsUpdateListener listener) {
		this.bridge = bridge;
		this.listener = listener;
	}

	@Override
	protected void initPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		JPanel accountPanel = new JPanel(new GridBagLayout());
		accountPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("A_O_D_Account")));
		GridBagConstraints bc = new GridBagConstraints();
		bc.gridwidth = GridBagConstraints.REMAINDER;
		bc.fill = GridBagConstraints.HORIZONTAL;
		bc.insets.bottom = 4;
		// The first three action commands are handled by RenteRex.
		accountPanel.add(createButton("A_C_Change_password", "Change password"), bc);
		accountPanel.add(createButton("A_C_Change_key", "Change key"), bc);
		accountPanel.add(createButton("A_S_Account_size_information", "Account size"), bc);
		JButton wizardButton = createButton("B_5_RUN_ACCOUNT_WIZARD", "Account");
		// Locked the same way as Tools > Account.
		wizardButton.setEnabled(!LockDown.isLocked("setup"));
		accountPanel.add(wizardButton, bc);
		add(accountPanel, c);

		JPanel securityPanel = new JPanel(new GridBagLayout());
		securityPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("A_P_Security_level")));
		ButtonGroup group = new ButtonGroup();
		levelRbs = new JRadioButton[3];
		for (int i = 0; i < levelRbs.length; i++) {
			levelRbs[i] = new JRadioButton(messages.getString("A_P_Security_level_" + i));
			group.add(levelRbs[i]);
			securityPanel.add(levelRbs[i], c);
			registerOptionControl("security.last_level", levelRbs[i]);
		}
		levelRbs[getSavedLevel()].setSelected(true);
		add(securityPanel, c);

		// Takes the remaining height, so the two boxes stay at the top.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(new JPanel(), c);
	}

	private JButton createButton(String key, String command) {
		JButton button = new JButton(messages.getString(key));
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	private int getSavedLevel() {
		return userSettings.getInt("security.last_level", 0, 0, 2);
	}

	private int getSelectedLevel() {
		int level = 0;
		while (!levelRbs[level].isSelected()) {
			level++;
		}
		return level;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		JDialog owner = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);

		if (!cmd.equals("Account")) {
			// Change password, Change key and Account size are RenteRex's own commands.
			((ActionListener) owner.getOwner()).actionPerformed(e);
		} else {
			String[] btns = { messages.getString("Cancel"), messages.getString("B_5_RUN_ACCOUNT_WIZARD") };
			if (JOptionPane.showOptionDialog(this, messages.getString("B_5_ACCOUNT_CHANGE_WARN"),
					messages.getString("Please_confirm"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, btns, btns[0]) != 1) {
				return;
			}
			WizardDialog wizard = SetupWizardFactory.getWizardDialog((JFrame) owner.getOwner(),
					bridge.getGUISettings(), bridge.getPluginList());
			wizard.setLocationRelativeTo(owner);
			wizard.setVisible(true);
			if (!wizard.isCancelled()) {
				bridge.registered("true".equals(wizard.getWizardData("registeredStatus")));
				if ("true".equals(wizard.getWizardData("settingsChanged"))) {
					listener.settingsUpdated();
				}
			}
		}
	}

	/**
	 * A password level needs the account password, so it can be chosen only once an account
	 * is set up.
	 */
	@Override
	protected void validateSettings() throws Exception {
		if (getSelectedLevel() > 0 && !Files.getFile(Files.CONNECTION_FILE).exists()) {
			throw new Exception(messages.getString("RESTORE_Please_setup_your_connection_first"));
		}
	}

	/**
	 * Going to or from level 2 encrypts or decrypts the file cache, which RenteRex keeps encrypted
	 * at that level.
	 */
	@Override
	protected void saveSettings() {
		int level = getSelectedLevel();
		int oldLevel = getSavedLevel();
		if (level == oldLevel) {
			return;
		}
		if (level == 2 || oldLevel == 2) {
			// The task lists the entries in the current mode, so the mode changes after it.
			FileCipherTask task = new FileCipherTask(level == 2 ? FileCipherTask.ENCRYPT : FileCipherTask.DECRYPT);
			new ProgressBox((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), task).showBox();
			FileCache.setEncrypted(level == 2);
		}
		userSettings.setInt("security.last_level", level);
		bridge.securityLevelChanged(level);
	}
}

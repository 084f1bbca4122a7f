/*
 * Edits the remote-management (RPC server) settings kept in the shared UserSettings, saves them,
 * and then restarts or stops the service if anything changed. The constructor calls initDialog,
 * which builds the form, adds any missing access flags, fills the widgets, and starts a PingTask
 * thread that probes the configured HTTPS endpoint and records the result in serviceRunning. On
 * OK, actionPerformed runs validateSettings, which compares the fields against the *Start
 * snapshot, sets settingsChanged and may hash a new password into passwdHash. It then calls
 * saveSettings, and finally restartService or stopService according to settingsChanged,
 * serviceRunning and the enable checkbox.
 */
package com.jalvelio.backup5.service.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.GenericProgressDialog;
import com.jalvelio.guiutil.HelpFrame;
import com.jalvelio.guiutil.NumberTextField;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.XmlRpcUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.GUIFactory;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javax.net.ssl.SSLException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for editing the remote management (RPC server) settings
 * and restarting or stopping the service when they change.
 */
public class RPCSettingsDialog extends JDialog implements ActionListener {

    /**
     * Localized strings from BackupUtils, used for labels, the title and the validation error
     * texts.
     */
    private ResourceBundle messages;

    private JCheckBox enableRemoteCb;
    private JCheckBox allowSpAccessCb;
    private JCheckBox allowCustomAccessCb;
    private JRadioButton bindToAllRb;
    private JRadioButton bindToOnlyRb;
    private NumberTextField portTf;
    private JTextField userNameTf;
    private JPasswordField passwordTf;
    private JTextField addressTf;

    private JButton okButton;

    /**
     * Password value that gets saved. It starts as the stored value, which the password field also
     * shows, so an untouched field saves back the same string; updatePassword replaces it with a
     * hex MD5 only when the typed text differs.
     */
    private String passwdHash;

    /**
     * Written by the PingTask thread and read on the event thread in actionPerformed, hence
     * volatile. It stays false until the probe succeeds, so pressing OK before the probe finishes
     * treats the service as stopped.
     */
    private volatile boolean serviceRunning = false;

    /**
     * Values loaded when the dialog opened; validateSettings compares the current fields against
     * these to decide whether the service must be restarted.
     */
    private boolean enableRemoteStart;
    private String usernameStart;
    private String passwordStart;
    private int portStart;
    private boolean bindAllStart;
    private String addressStart;

    /**
     * Set only to true by validateSettings, and cleared when validation fails; actionPerformed
     * reads it to choose between closing directly and restarting or stopping the service.
     */
    private boolean settingsChanged = false;

    /**
     * Created on the first Help press and reused afterwards.
     */
    private HelpFrame help;

    public RPCSettingsDialog(Frame frame) {
        // Modal dialog; pack runs after initDialog so the size fits the finished layout.
        super(frame, true);

        messages = BackupUtils.getLbMessages();

        setTitle(messages.getString("R_M_S_Remote_management_settings"));

        initDialog();
        pack();
        setLocationRelativeTo(frame);
    }

    private void initDialog() {

        JPanel headerPnl = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // One constraints object is mutated between add calls, and GridBagLayout keeps a copy of
        // it for each component, so the order of these assignments decides each widget's cell.
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0d;

        headerPnl.add(new JLabel(messages.getString("R_M_S_Header")), gbc);

        enableRemoteCb = new JCheckBox(messages.getString("R_M_S_Enable"));
        enableRemoteCb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Turning remote management on or off greys or restores every dependent control,
                // and can change whether OK is allowed.
                setEnabledState(enableRemoteCb.isSelected());
                updateOKButtonState();
            }
        });
        headerPnl.add(enableRemoteCb, gbc);

        JPanel serviceSettingsPnl = new JPanel(new GridBagLayout());
        serviceSettingsPnl.setBorder(GUIFactory.createCommonBorder(" " + messages.getString("R_M_S_Remote_management_services") + " "));

        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1.0d;
        allowSpAccessCb = new JCheckBox(messages.getString("R_M_S_Allow_SP_access"));
        allowSpAccessCb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateOKButtonState();
            }
        });
        serviceSettingsPnl.add(allowSpAccessCb, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0d;
        gbc.gridwidth = 1;
        serviceSettingsPnl.add(new JLabel(messages.getString("R_M_S_Port")), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        portTf = new NumberTextField(9091, 5);
        serviceSettingsPnl.add(portTf, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0d;
        serviceSettingsPnl.add(new JLabel(messages.getString("R_M_S_Bind_to")), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        bindToAllRb = new JRadioButton(messages.getString("R_M_S_All_available_IP"));
        bindToAllRb.setSelected(true);
        serviceSettingsPnl.add(bindToAllRb, gbc);
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridwidth = 1;
        gbc.weightx = 0.0d;
        serviceSettingsPnl.add(new JLabel(" "), gbc);

        // RELATIVE makes the Only radio the next-to-last cell of its row, so the address field
        // added next fills the rest of that row.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        bindToOnlyRb = new JRadioButton(messages.getString("R_M_S_Only"));
        // A ChangeListener also fires when the button group deselects this radio, so the address
        // field follows the selection in both directions.
        bindToOnlyRb.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                enableOnlyAddress(bindToOnlyRb.isSelected());
            }
        });
        serviceSettingsPnl.add(bindToOnlyRb, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        addressTf = new JTextField();
        serviceSettingsPnl.add(addressTf, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1d;
        allowCustomAccessCb = new JCheckBox(messages.getString("R_M_S_Allow_custom_access"));
        allowCustomAccessCb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCustomAccessState(allowCustomAccessCb.isSelected());
                updateOKButtonState();
            }
        });
        serviceSettingsPnl.add(allowCustomAccessCb, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        JLabel usernameLab = new JLabel(messages.getString("R_M_S_Username"));
        usernameLab.setHorizontalAlignment(SwingConstants.LEFT);
        serviceSettingsPnl.add(usernameLab, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        userNameTf = new JTextField();
        serviceSettingsPnl.add(userNameTf, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0d;
        gbc.gridwidth = 1;
        serviceSettingsPnl.add(new JLabel(messages.getString("R_M_S_Password")), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        // Giving the last row vertical weight sends extra height to the password row instead of
        // centring the whole block.
        gbc.weighty = 1.0d;
        passwordTf = new JPasswordField();
        serviceSettingsPnl.add(passwordTf, gbc);

        // Group the bind radio buttons
        ButtonGroup bg = new ButtonGroup();
        bg.add(bindToAllRb);
        bg.add(bindToOnlyRb);

        ButtonPanel buttonPnl = new ButtonPanel();
        // This dialog is the button listener; actionPerformed dispatches on the OK_ACTION,
        // CANCEL_ACTION and HELP_ACTION command strings.
        buttonPnl.createOkCancelHelp(this);

        okButton = buttonPnl.getButtonByAction("OK_ACTION");
        getRootPane().setDefaultButton(okButton);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(GUIFactory.createEmptyBorder());
        contentPane.add(headerPnl, BorderLayout.NORTH);
        contentPane.add(buttonPnl, BorderLayout.SOUTH);
        contentPane.add(serviceSettingsPnl, BorderLayout.CENTER);
        setContentPane(contentPane);

        UserSettings us = BackupCoreFactory.getUserSettings();

        // Runs before the flags are read below, so settings that lack the access keys already show
        // the derived values.
        initializeAccessSettings(us);

        enableRemoteStart = us.getBoolean("service.rpc-server.start", false);
        enableRemoteCb.setSelected(enableRemoteStart);

        allowSpAccessCb.setSelected(us.getBoolean("service.rpc-server.allowspaccess", false));
        allowCustomAccessCb.setSelected(us.getBoolean("service.rpc-server.allowcustomaccess", false));

        usernameStart = us.getString("service.rpc-server.user", "admin");
        userNameTf.setText(usernameStart);

        passwordStart = us.getString("service.rpc-server.pass", "");
        // Before any edit, the saved password equals the stored one.
        passwdHash = passwordStart;
        passwordTf.setText(passwordStart);

        portStart = us.getInt("service.rpc-server.port", 9091);
        portTf.setValue(portStart);

        addressStart = us.getString("service.rpc-server.address", "");
        addressTf.setText(addressStart);

        bindAllStart = us.getBoolean("service.rpc-server.bindall", true);
        if (bindAllStart) {
            bindToAllRb.setSelected(true);
        } else
            bindToOnlyRb.setSelected(true);
        // Needed because bindToAllRb is already selected from construction: when bindAllStart is
        // true the Only radio never changes state, its listener never fires, and the address field
        // would stay enabled.
        enableOnlyAddress(bindToOnlyRb.isSelected());

        // Applied after all values are loaded so that disabled remote management greys out the
        // freshly filled controls.
        setEnabledState(enableRemoteStart);
        updateOKButtonState();

        XmlRpcUtils.init();

        // The probe runs off the event thread, so a slow connect does not delay the dialog; its
        // result arrives asynchronously.
        new Thread(new PingTask()).start();
    }

    /**
     * Adds access flags that are missing from the settings and derives them from older keys. SP
     * access copies the start flag, and custom access is true when a user name is stored. For
     * example, start=true plus user=admin with neither flag stored gives allowspaccess=true and
     * allowcustomaccess=true. The settings are saved only if something was added, and a save error
     * is ignored, so the derived values stay in memory.
     */
    private void initializeAccessSettings(UserSettings us) {
        boolean saveSettings = false;
        if (us.getString("service.rpc-server.allowspaccess") == null) {
            boolean spAccess = us.getBoolean("service.rpc-server.start", false);
            us.setBoolean("service.rpc-server.allowspaccess", spAccess);
            saveSettings = true;
        }
        if (us.getString("service.rpc-server.allowcustomaccess") == null) {
            boolean customAccess = us.getString("service.rpc-server.user") != null;
            us.setBoolean("service.rpc-server.allowcustomaccess", customAccess);
            saveSettings = true;
        }
        if (saveSettings) {
            try {
                BackupCoreFactory.saveUserSettings();
            } catch (IOException ioe) {

            }
        }
    }

    private void enableOnlyAddress(boolean enabled) {
        addressTf.setEnabled(enabled);
    }

    /**
     * The address field is enabled only when the Only radio is both enabled and selected, and the
     * user/password fields only when custom access is both enabled and checked. With remote
     * disabled, all of them end up disabled whatever their selection.
     */
    private void setEnabledState(boolean enabled) {
        allowSpAccessCb.setEnabled(enabled);
        portTf.setEnabled(enabled);
        bindToAllRb.setEnabled(enabled);
        bindToOnlyRb.setEnabled(enabled);

        if (bindToOnlyRb.isEnabled())
            enableOnlyAddress(bindToOnlyRb.isSelected());
        else
            enableOnlyAddress(false);

        allowCustomAccessCb.setEnabled(enabled);
        if (allowCustomAccessCb.isEnabled())
            setCustomAccessState(allowCustomAccessCb.isSelected());
        else
            setCustomAccessState(false);
    }

    private void updateOKButtonState() {
        // OK is blocked only when remote management is on with neither access method chosen.
        // Enabled with SP off and custom off gives false; disabled gives true regardless.
        okButton.setEnabled(!enableRemoteCb.isSelected() ||
                allowSpAccessCb.isSelected() ||
                allowCustomAccessCb.isSelected());
    }

    private void setCustomAccessState(boolean enabled) {
        userNameTf.setEnabled(enabled);
        passwordTf.setEnabled(enabled);
    }

    /**
     * Returns true or throws an Exception whose message is the localized error shown to the user.
     * The enable flag is compared first, so switching remote off is recorded and accepted without
     * checking any other field.
     */
    private boolean validateSettings() throws Exception {

        boolean service = enableRemoteCb.isSelected();
        if (enableRemoteStart != service) {
            settingsChanged = true;
        }
        if (!service) {
            return true;
        }

        // Check uname and passwd
        if (allowCustomAccessCb.isSelected()) {
            String uName = userNameTf.getText().trim();
            if (uName.equals("")) {
                throw new Exception(messages.getString("R_M_S_Username_missing"));
            }

            if (!uName.equalsIgnoreCase(usernameStart)) {
                settingsChanged = true;
            }

            String uPass = String.valueOf(passwordTf.getPassword()).trim();
            if (uPass.equals("")) {
                throw new Exception(messages.getString("R_M_S_Password_missing"));
            }

            // An unchanged field holds the stored value, so only new text triggers hashing; the
            // hash is made here, before the port and address checks that can still throw.
            if (!uPass.equalsIgnoreCase(passwordStart.trim())) {
                updatePassword();
                settingsChanged = true;
            }
        }

        int port = portTf.getValue();
        // A port of 0 is rejected; other values are not range-checked here.
        if (port == 0) {
            throw new Exception(messages.getString("R_M_S_Port_invalid"));
        }

        if (portStart != port) {
            settingsChanged = true;
        }

        // A switch between all addresses and one address counts as a change even if the address
        // text is the same.
        if (bindAllStart != bindToAllRb.isSelected()) {
            settingsChanged = true;
        }

        // Check address
        if (bindToOnlyRb.isSelected()) {
            String address = addressTf.getText().trim();
            if (address.equals("")) {
                throw new Exception(messages.getString("R_M_S_Address_missing"));
            }

            if (!address.equalsIgnoreCase(addressStart)) {
                settingsChanged = true;
            }
        }

        return true;
    }

    /**
     * The start flag is always written, but the other keys only when remote is enabled, so turning
     * it off keeps the previous details for the next time it is enabled. Returns false after an
     * error message if the file cannot be written.
     */
    private boolean saveSettings() {
        UserSettings us = BackupCoreFactory.getUserSettings();

        boolean service = enableRemoteCb.isSelected();
        us.setBoolean("service.rpc-server.start", service);

        if (enableRemoteCb.isSelected()) {
            us.setBoolean("service.rpc-server.allowspaccess", allowSpAccessCb.isSelected());
            us.setBoolean("service.rpc-server.allowcustomaccess", allowCustomAccessCb.isSelected());
            us.setBoolean("service.rpc-server.bindall", bindToAllRb.isSelected());
            us.setString("service.rpc-server.address", addressTf.getText());
            us.setString("service.rpc-server.user", userNameTf.getText());
            us.setInt("service.rpc-server.port", portTf.getValue());
            us.setString("service.rpc-server.pass", passwdHash);
        }

        try {
            BackupCoreFactory.saveUserSettings();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Could not save settings", "IO Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public void actionPerformed(ActionEvent ae) {
        String action = ae.getActionCommand();
        if (action.equals("CANCEL_ACTION"))
            setVisible(false);
        else if (action.equals("OK_ACTION")) {
            try {
                validateSettings();
            } catch (Exception e) {
                // Validation may have set the flag before throwing, so it is cleared to let the
                // next OK attempt recompute it from scratch.
                settingsChanged = false;
                JOptionPane.showMessageDialog(this, e.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // A failed save leaves the dialog open so the user can retry or cancel.
            if (!saveSettings()) {
                return;
            }

            // When settings changed, a running service is restarted if remote stays enabled and
            // stopped if it was disabled; a stopped service is started through the restart task
            // only if remote is enabled. In every other case the dialog closes without touching
            // the service. After a restart or stop, it closes only if the task reports success.
            boolean done = false;
            if (settingsChanged) {
                if (serviceRunning) {
                    if (enableRemoteCb.isSelected()) {
                        done = restartService();
                    } else {
                        done = stopService();
                    }
                } else if (enableRemoteCb.isSelected()) {
                    done = restartService();
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
            if (done) {
                setVisible(false);
            }
        } else if (action.equals("HELP_ACTION")) {
            // Both branches point the shared help frame at the same page; only the first press
            // creates it.
            if (help == null) {
                help = new HelpFrame(this, messages);
                help.setLink("help/remote.html");
                help.setVisible(true);
                repaint();
            } else {
                help.setLink("help/remote.html");
                help.setVisible(true);
            }
        }
    }

    /**
     * Shows a progress dialog running an RPCRestartTask in RESTART mode and returns that task's
     * success flag once setVisible returns; stopService does the same with STOP.
     */
    private boolean restartService() {
        GenericProgressDialog gpd = new GenericProgressDialog(this, "Restarting management service", false);
        gpd.setAutoClose(true);
        gpd.setSize(GenericProgressDialog.SMALL);
        RPCRestartTask restartTask = new RPCRestartTask(gpd.getLogger(), RPCRestartTask.RESTART);
        gpd.setTask(restartTask);
        gpd.setVisible(true);

        return restartTask.wasSuccessful();
    }

    private boolean stopService() {
        GenericProgressDialog gpd = new GenericProgressDialog(this, "Stopping management service", false);
        gpd.setAutoClose(true);
        gpd.setSize(GenericProgressDialog.SMALL);
        RPCRestartTask restartTask = new RPCRestartTask(gpd.getLogger(), RPCRestartTask.STOP);
        gpd.setTask(restartTask);
        gpd.setVisible(true);

        return restartTask.wasSuccessful();
    }

    /**
     * Replaces passwdHash with the MD5 of the typed password, encoded with the platform default
     * charset and written as hex, two characters per byte, so the 16-byte digest becomes 32
     * characters. If MD5 is unavailable, it shows an error and leaves passwdHash unchanged.
     */
    private void updatePassword() {
        String password = String.valueOf(passwordTf.getPassword());
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not get MD5 message digest implementation", "", JOptionPane.ERROR_MESSAGE);
            return;
        }
        byte[] digest = md.digest(password.getBytes());

        char[] digestHex = new char[digest.length * 2];
        HexConvert.BinToHex(digest, digestHex);
        passwdHash = new String(digestHex);
    }

    class PingTask implements Runnable {
        public void run() {
            UserSettings us = BackupCoreFactory.getUserSettings();
            String address = us.getString("service.rpc-server.address", "127.0.0.1");
            boolean bindAll = us.getBoolean("service.rpc-server.bindall", true);
            if (bindAll) {
                address = "127.0.0.1";
            }
            int port = us.getInt("service.rpc-server.port", 9091);

            try {
                URL url = new URL("https", address, port, "/RPC2");
                url.openConnection().connect();
            } catch (SSLException sslex) {
                // An SSL failure still means something is listening on the port
                serviceRunning = true;
            } catch (Exception e) {
                serviceRunning = false;
                return;
            }

            // Reached only when the connection succeeded.
            serviceRunning = true;
        }
    }
}

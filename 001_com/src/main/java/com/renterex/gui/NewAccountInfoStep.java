/*
 * Builds and validates the wizard step where a new account's username, password and encryption key
 * are entered. initPanel lays the fields out in a GridBagLayout, prefilled from the connection
 * properties in con, with the username defaulting to the local host name. A password confirmation
 * field is added only when the CONFIRMPASSWORD default allows it. isComplete runs
 * validateUserInfo, which calls the one-argument validateUserInfo and then compares each
 * confirmation, and only on success writes suser, spass and skey into the wizard's
 * connectionProperties.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.renterex.fileutils.AppDefaults;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class NewAccountInfoStep extends AccountInfoStep {
    /**
     * confirmpPf stays null unless the password confirmation row is built; validateUserInfo uses
     * that null to skip the password comparison, while confirmkeyPf is always created.
     */
    private JPasswordField confirmpPf, confirmkeyPf;

    private AppDefaults defaults;


    public NewAccountInfoStep(WizardIterator iterator) {
        super(iterator);

        // initPanel reads CONFIRMPASSWORD from these defaults, so they must be set before the
        // panel is built.
        defaults = (AppDefaults) iterator.getWizardData("defaultsProperties");

        stepName = "NewUserStep";
        stepTitle = messages.getString("W_S_New_User_Step");
        stepDescription = messages.getString("W_S_New_User_Step_Desc");

    }


    protected void initPanel() {
        usernameTf = new JTextField(15);
        passwordPf = new JPasswordField(15);
        keyPf = new JPasswordField(15);
        confirmkeyPf = new JPasswordField(15);

        GUIFactory.setupTextField(usernameTf);
        GUIFactory.setupTextField(passwordPf);
        GUIFactory.setupTextField(keyPf);
        GUIFactory.setupTextField(confirmkeyPf);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        JLabel label;

        JPanel accountPanel = new JPanel();
        accountPanel.setBorder(createTitledContentBorder(messages.getString("S_W_Account_Details")));
        accountPanel.setLayout(gridbag);

        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);

        c.gridwidth = 1;

        label = new JLabel(messages.getString("S_W_RenteRex_username"));
        gridbag.setConstraints(label, c);
        accountPanel.add(label);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(usernameTf, c);
        accountPanel.add(usernameTf);

        // Despite the variable name, the value may be the stored suser when no host name is
        // available.
        String myHostname = getDefaultUsername();
        usernameTf.setText(myHostname);

        c.gridwidth = 1;
        label = new JLabel(messages.getString("S_W_RenteRex_password"));
        gridbag.setConstraints(label, c);
        accountPanel.add(label);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(passwordPf, c);

        passwordPf.setText((String) con.get("spass"));
        accountPanel.add(passwordPf);

        // The second argument true means the confirmation row is shown when the setting is absent.
        if (defaults.getBoolean("CONFIRMPASSWORD", true)) {

            c.gridwidth = 1;
            label = new JLabel(messages.getString("S_W_Confirm_password"));
            gridbag.setConstraints(label, c);
            accountPanel.add(label);

            c.gridwidth = GridBagConstraints.REMAINDER;

            confirmpPf = new JPasswordField(15);
            gridbag.setConstraints(confirmpPf, c);
            GUIFactory.setupTextField(confirmpPf);
            confirmpPf.setText((String) con.get("spass"));
            accountPanel.add(confirmpPf);

        }

        // The explanation label fills the whole row, is five cells tall and takes all spare space;
        // the constraints are put back at the next block so the key rows don't inherit these
        // weights or the taller cell.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 5;
        c.insets.top = 10;
        c.insets.bottom = 7;

        JLabel backupKeyHelpLabel = GUIFactory.createHTMLLabel(
                messages.getString("S_W_Encryption_Key_Explanation")
        );

        gridbag.setConstraints(backupKeyHelpLabel, c);
        accountPanel.add(backupKeyHelpLabel);

        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.insets.top = 2;
        c.insets.bottom = 2;

        label = new JLabel(messages.getString("S_W_ENCRYPTION_KEY"));
        gridbag.setConstraints(label, c);
        accountPanel.add(label);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(keyPf, c);
        keyPf.setText((String) con.get("skey"));

        accountPanel.add(keyPf);

        c.gridwidth = 1;

        label = new JLabel(messages.getString("S_W_ENCRYPTION_KEY_CONFIRM"));
        gridbag.setConstraints(label, c);
        accountPanel.add(label);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(confirmkeyPf, c);
        confirmkeyPf.setText((String) con.get("skey"));

        accountPanel.add(confirmkeyPf);

        panel = new JPanel(new BorderLayout());
        panel.add(accountPanel, BorderLayout.NORTH);

    }


    private String getDefaultUsername() {
        String myHostname = null;
        try {
            // On an UnknownHostException or an empty name, the stored suser from con is used
            // instead; the result can still be null if con holds no suser.
            myHostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            // ignore
        }
        if (myHostname == null || myHostname.equals("")) {
            myHostname = (String) con.get("suser");
        }
        return myHostname;
    }

    public boolean validateUserInfo() {
        // The one-argument check runs first, so its failure returns before any mismatch dialog is
        // shown.
        if (!validateUserInfo(true))
            return false;

        if (confirmpPf != null) {
            // Both sides are compared as Strings; for example "abc" against "abd" shows the
            // mismatch dialog and returns false, keeping the step incomplete.
            String confirmPass = new String(confirmpPf.getPassword());
            String password = new String(passwordPf.getPassword());
            if (!confirmPass.equals(password)) {
                JOptionPane.showMessageDialog(panel,
                        messages.getString("S_W_do_not_match"),
                        messages.getString("S_W_Password_error"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Validate matching keys
        String confirmKey = new String(confirmkeyPf.getPassword());
        // The key comparison always runs, because initPanel always creates confirmkeyPf.
        String key = new String(keyPf.getPassword());
        if (!confirmKey.equals(key)) {
            JOptionPane.showMessageDialog(panel,
                    messages.getString("S_W_The_keys_you_entered_do_not_match"),
                    messages.getString("S_W_Invalid_key"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }


    public boolean isComplete() {
        boolean isComplete = validateUserInfo();

        if (isComplete) {
            // Properties are written only after validation passes; the username is trimmed, so "
            // alice " is stored as "alice", while the password and key are stored exactly as
            // typed.
            Properties props = (Properties) iterator.getWizardData("connectionProperties");

            props.put("suser", usernameTf.getText().trim());
            props.put("spass", new String(passwordPf.getPassword()));
            props.put("skey", new String(keyPf.getPassword()));
        }

        return isComplete;
    }

    public JComponent getLastInputComponent() {
        // The key confirmation field is the last input added to the panel.
        return confirmkeyPf;
    }

    public String getHelp() {
        return "help/wizard/account_create.html";
    }

}

/*
 * Provides a wizard step for reconnecting an existing account, with rows for username, password
 * and encryption key. It relies on inherited state: messages, con, panel, iterator and the three
 * input fields. isComplete first runs the inherited validateUserInfo, then shows a warning naming
 * the username and the default group, and only after OK does it copy the entries into the shared
 * "connectionProperties" wizard data. A failed validation or a cancelled prompt keeps the wizard
 * on this step and writes nothing.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.renterex.fileutils.BackupCoreFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Wizard step for reconnecting an existing account.
 * Before continuing, the user is warned and asked to confirm.
 */
public class ReconnectAccountInfoStep extends AccountInfoStep {

    /**
     * The super constructor runs first, so messages is available here for the localized title and
     * description.
     */
    public ReconnectAccountInfoStep(WizardIterator iterator) {
        super(iterator);
        stepName = "ReconnectStep";
        stepTitle = messages.getString("W_S_Reconnect_Step");
        stepDescription = messages.getString("W_S_Reconnect_Step_Desc");
    }

    @Override
    public void initPanel() {
        JLabel l = null;
        JPanel usernameAndPwPanel = new JPanel();
        usernameAndPwPanel.setBorder(createTitledContentBorder(messages.getString("S_W_Account_Details")));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        usernameAndPwPanel.setLayout(gbl);
        /*
        The first components are a Label "Username" and a username input textfield
         */
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridwidth = 1;
        l = new JLabel(messages.getString("S_W_RenteRex_username"));
        gbl.setConstraints(l, c);
        usernameAndPwPanel.add(l);

        usernameTf = new JTextField(15);
        GUIFactory.setupTextField(usernameTf);

        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(usernameTf, c);
        usernameAndPwPanel.add(usernameTf);
        /*
        From now on the rest of the components are added the same way in succession
         */

        l = new JLabel(messages.getString("S_W_RenteRex_password"));
        c.gridwidth = 1;
        gbl.setConstraints(l, c);
        usernameAndPwPanel.add(l);
        passwordPf = new JPasswordField(15);
        // The cast requires con to hold a String or null under this key; any other type throws
        // ClassCastException.
        passwordPf.setText((String) con.get("spass"));
        GUIFactory.setupTextField(passwordPf);
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(passwordPf, c);
        usernameAndPwPanel.add(passwordPf);

        l = new JLabel(messages.getString("S_W_ENCRYPTION_KEY"));
        c.gridwidth = 1;
        // From here on, labels anchor to the north-west so the key label stays at the top of its
        // row.
        c.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(l, c);
        usernameAndPwPanel.add(l);
        keyPf = new JPasswordField(15);
        keyPf.setText((String) con.get("skey"));
        GUIFactory.setupTextField(keyPf);
        // These weights apply to the key field only, and they let that last row take up the spare
        // space in the grid.
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(keyPf, c);
        usernameAndPwPanel.add(keyPf);

        JPanel fullPanel = new JPanel(new BorderLayout());
        fullPanel.add(usernameAndPwPanel, BorderLayout.NORTH);

        panel = fullPanel;
    }

    @Override
    public boolean isComplete() {
        // The second check runs only when validation passes, so the warning never appears for
        // rejected input.
        boolean nextStep = validateUserInfo(false);

        if(nextStep){
            nextStep = duplicateClientWarningPrompt();
        }

        if (nextStep) {
            //Put the values in the shared props object
            Properties p = (Properties) iterator.getWizardData("connectionProperties");
            p.put("suser", usernameTf.getText().trim());
            p.put("spass", new String(passwordPf.getPassword()));
            p.put("skey", new String(keyPf.getPassword()));
        }        
        return nextStep;
    }

    /**
     * Shows the reconnect warning for the entered username and group.
     *
     * @return true if the user confirmed with OK
     */
    private boolean duplicateClientWarningPrompt() {
        // If the defaults lack GROUP_NAME, an empty string is passed to the message.
        String groupName = BackupCoreFactory.getDefaults().getString("GROUP_NAME", "");
        
        // The message pattern receives the trimmed username as argument 0 and the group name as
        // argument 1.
        MessageFormat messageform = new MessageFormat(messages.getString("S_W_Reconnect_warning"));
        String msg = messageform.format(new Object[]{usernameTf.getText().trim(), groupName});
        String title = messages.getString("S_W_Reconnect_warning_title");
        // Only OK counts as confirmation; Cancel or closing the dialog returns false.
        return (JOptionPane.showConfirmDialog(panel, msg, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
    }

    @Override
    public JComponent getLastInputComponent() {
        // The key field is the final input row built in initPanel.
        return keyPf;
    }

    @Override
    public String getHelp() {
        return "help/wizard/account.html";
    }
}

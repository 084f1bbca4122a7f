package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.FileCache;
import com.renterex.fileutils.FileCipherTask;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.KeyChangeRequest;
import org.renterex.lbp.PasswordChangeRequest;
import org.renterex.lbp.PasswordRequestor;

/**
 * The dialog which handles encryption key or login password changes.
 */
public class AccountChangeDialog extends JDialog implements ActionListener, ChangeListener { 
  public final static int PASSWD_PANEL = 0;
  public final static int KEY_PANEL = 1;
  /**
   * Same minimum as AccountInfoStep.MIN_KEY_LENGTH. Keep the two equal so setup and change accept
   * the same keys.
   */
  public final static int MIN_KEY_LENGTH = 8;

  private Component owner;

  private JPasswordField newpasstf;
  private JPasswordField confirmpasstf;
  private JPasswordField oldkeytf;
  private JPasswordField newkeytf;
  private JPasswordField confirmkeytf;

  private ResourceBundle messages;
  private GUISettings settings;
  private Properties con;
  private String dbpassword;

  private int state;

  private HelpFrame help;

  /**
   * Constructor for the AccountChangeDialog object
   *
   * @param owner the owning frame
   * @param state PASSWD_PANEL or KEY_PANEL
   * @param settings the GUI settings
   * @param dbpassword the current cache password
   */
  public AccountChangeDialog(JFrame owner, int state, GUISettings settings, String dbpassword) {
    super(owner, BackupUtils.getLbMessages().getString("A_C_Account_settings_change"), true);
    this.owner = owner;
    this.state = state;
    this.settings = settings;
    this.dbpassword = dbpassword;
    // init must run after state is set, because initDialog chooses the panel from it. Only that
    // panel's fields are created; the other panel's fields stay null.
    init();
  }


  /**
   * Constructor for the AccountChangeDialog object
   *
   * @param owner the owning dialog
   * @param state PASSWD_PANEL or KEY_PANEL
   * @param settings the GUI settings
   * @param dbpassword the current cache password
   */
  public AccountChangeDialog(JDialog owner, int state, GUISettings settings, String dbpassword) {
    super(owner, BackupUtils.getLbMessages().getString("A_C_Account_settings_change"), true);
    this.owner = owner;
    this.state = state;
    this.settings = settings;
    this.dbpassword = dbpassword;
    init();
  }


  /** 
   * Setup the dialog.
   */
  public void init() {
    this.messages = BackupUtils.getLbMessages();
    con = BackupCoreFactory.getAccountSettings();

    initDialog();
    // Pack before setLocationRelativeTo, so the dialog is centred using its real size.
    this.pack();
    setLocationRelativeTo(owner);
    this.setResizable(false);
  }

  public String getDBpassword() {
      return dbpassword;
  }

  /**
   * @return true if the new password is valid
   */
  private boolean validatePassword() {
      // Checks run in this order: the two entries must match, then the length must be 4 to 255
      // characters inclusive. A 3-character password is rejected and a 4-character one is
      // accepted.
      String newpassword = new String(newpasstf.getPassword());
      String confirmpassword = new String(confirmpasstf.getPassword());
      MessageFormat mf = new MessageFormat("");

      mf.applyPattern(messages.getString("S_W_VALIDATE_TEMPLATE"));

      if (!confirmpassword.equals(newpassword)) {
        JOptionPane.showMessageDialog(this, messages.getString("A_C_new_passwords_do_not_match"), messages.getString("A_C_Password_mismatch"), JOptionPane.ERROR_MESSAGE);
        return false;
      }

      if (newpassword.length() < AccountInfoStep.MIN_PASS_LENGTH) {
        JOptionPane.showMessageDialog(this, mf.format(new Object[]{new Integer(AccountInfoStep.MIN_PASS_LENGTH), messages.getString("password")}), messages.getString("S_W_Password_error"), JOptionPane.ERROR_MESSAGE);
        return false;
      }

      if (newpassword.length() > AccountInfoStep.MAX_PASS_LENGTH) {
        MessageFormat mf1 = new MessageFormat("");
        mf1.applyPattern(messages.getString("S_W_Maximum_Password_Length_TEMPLATE"));
        JOptionPane.showMessageDialog(this, mf1.format(new Object[]{new Integer(AccountInfoStep.MAX_PASS_LENGTH)}), messages.getString("S_W_Password_error"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
  }

  private boolean validateKey() {
    // If no key is stored, old.equals(null) is false, so every entry is rejected as a mismatch.
    String oldkey = con.getProperty("skey");
    String old = new String(oldkeytf.getPassword());

    // make sure the key entry correspond to the actual key
    if (!old.equals(oldkey)) {
      JOptionPane.showMessageDialog(this, messages.getString("A_C_key_does_not_match_existing_key"), messages.getString("A_C_Key_mismatch"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // validate the key entry
    if (newkeytf.getPassword().length < MIN_KEY_LENGTH) {
      MessageFormat mf = new MessageFormat("");
      mf.applyPattern(messages.getString("S_W_VALIDATE_TEMPLATE"));
      JOptionPane.showMessageDialog(this, mf.format(new Object[]{new Integer(MIN_KEY_LENGTH), messages.getString("key")}), messages.getString("S_W_Invalid_key"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // validate the key and confirmation
    String newkey = new String(newkeytf.getPassword());
    // The variable old is reused here to hold the confirmation entry.
    old = new String(confirmkeytf.getPassword());
    if (!old.equals(newkey)) {
      JOptionPane.showMessageDialog(this, messages.getString("A_C_new_keys_do_not_match"), messages.getString("A_C_Key_mismatch"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }


  /** 
   * Validate the given input. Inserted data is verified for
   * correctness.
   *
   * @return ok state if data is valid.
   */
  private boolean validateInput() {
    boolean valid = false;

    // check the current panel
    if (state == AccountChangeDialog.PASSWD_PANEL) {
      // An empty new password skips every check and falls through to the "no valid input" message.
      // The key panel needs both the old and the new key to be non-empty.
      if (newpasstf.getPassword().length != 0) {
        if (!validatePassword()) {
          return false;
        }
        valid = true;
      }
    } else {
      if (oldkeytf.getPassword().length != 0 && newkeytf.getPassword().length != 0) {
        if (!validateKey()) {
          return false;
        }
        valid = true;
      }
    }

    // nothing was entered
    if (!valid) {
      JOptionPane.showMessageDialog(this, messages.getString("A_C_supply_valid_input"), messages.getString("A_C_No_valid_input"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }


  /**
   * Handles the events triggered by the buttons from the ButtonPanel
   *
   * @param e The actioncommand from the buttonpressed
   *
   * The OK button updates the storage for which we want to change either the passwd or key
   */
  public void actionPerformed(ActionEvent e) {

    String command = e.getActionCommand();

    // pressing OK will perform the account change
    if (command.equals("OK_ACTION")) {
      if (!validateInput()) {
        return;
      }

      // we have validated input, ok perform change
      final ProgressDialog pd = new ProgressDialog(this, settings);
      pd.setModal(true);
      pd.setTitle(messages.getString("A_C_Changing_account_settings"));

      SimpleLbpCommand c = null;
      PasswordRequestor pr = null;
      if (state == PASSWD_PANEL) {
        pr = new PasswordRequestor() {
            // This is called on the command's thread. invokeAndWait shows the prompt on the event
            // dispatch thread and blocks until it is closed. It must not be called on the event
            // dispatch thread itself, where invokeAndWait throws.
            public String getPassword() {
                PasswordDialogThread t = new PasswordDialogThread(pd);
                try {
                    SwingUtilities.invokeAndWait(t);
                }
                catch (Exception x) {
                    x.printStackTrace();
                    // If the prompt cannot be shown, null is returned as the password.
                    return null;
                }
                return t.getPassword();
            }
        };
        PasswordChangeRequest request = new PasswordChangeRequest(pr, new String(newpasstf.getPassword()));
        c = new SimpleLbpCommand(ClientThread.PASSWORD_CHANGE_COMMAND, null);
        c.setRequest(request);
      } else {
          c = new SimpleLbpCommand(ClientThread.KEY_CHANGE_COMMAND, null);
          KeyChangeRequest request = new KeyChangeRequest(new String(newkeytf.getPassword()),
                  ClientFactory.getPasswordRequestor(this));
          c.setRequest(request);
      }

      pd.setLbpCommand(c);
      pd.startCommand();
      pd.setVisible(true);

      // A nonzero error leaves the dialog open with its input intact, so the user can retry.
      if (c.getError() == 0) {
          // if on an encrypted level 2, convert the cache
          if (BackupCoreFactory.getUserSettings().getInt(
                  "security.last_level", 0) == 2 &&
                  newpasstf != null) {
              // in case the password changed, set the new password as the cache key
              String dbPass = new String(newpasstf.getPassword());

              // decrypt old cache
              FileCipherTask dt = new FileCipherTask(FileCipherTask.DECRYPT);
              // On the key panel newpasstf is null, so the cache is converted only after a
              // password change. The first task runs while the old cache key is still set.
              ProgressBox pb = new ProgressBox(this, dt);
              pb.showBox();

              // set the new cache key and encrypt
              FileCache.setEncrypted(false);
              // The new key is set between the two tasks, so the second task works under the new
              // password. getBytes uses the platform default charset.
              FileCache.setCacheKey(dbPass.getBytes());

              dt = new FileCipherTask(FileCipherTask.ENCRYPT);
              new ProgressBox(this, dt).showBox();
              FileCache.setEncrypted(true);
              this.dbpassword = dbPass;
          }

          // If the cache was not converted above, dbpassword is still the value given to the
          // constructor.
          FileCache.setCacheKey(dbpassword.getBytes());

          // The password and account settings are stored only after the command reports no error.
          BackupCoreFactory.setDBPassword(dbpassword);
          BackupCoreFactory.saveAccountSettings();
          closeDialog();
      }

    } else if (command.equals("HELP_ACTION")) {

      // if we don't have an open instance
      if (help == null) {

        // try and show helpframe
        help = new HelpFrame(this, messages);
        if (state == PASSWD_PANEL) {
          help.setLink("help/passchange.html");
        } else {
          help.setLink("help/keychange.html");
        }

        // show the HelpFrame
        help.setVisible(true);
        repaint();
      } else {
        // we already have a help instance
        // we'll just make sure it's not hidden
        if (!help.isVisible()) {
          help.setVisible(true);
        }
      }
    } else if (command.equals("CANCEL_ACTION")) {
      closeDialog();
    }
  }

   public void stateChanged(ChangeEvent e) {
  }

  /**
   * Init the dialog. This method places the correct components related to the activated index.
   */
  private void initDialog() {
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // decide which panel should be shown
    if (state == PASSWD_PANEL) {
      JPanel panel = createPasswordPanel();
      panel.setBorder(GUIFactory.createCommonBorder(
          messages.getString("A_C_Change_password")));
      content.add(panel, BorderLayout.CENTER);

    } else {
      // create and show key panel
      JPanel panel = createKeyPanel();
      panel.setBorder(GUIFactory.createCommonBorder(
          messages.getString("A_C_Change_key")));
      content.add(panel, BorderLayout.CENTER);
    }

    // the buttonpanel
    ButtonPanel bpanel = new ButtonPanel();
    bpanel.createOkCancelHelp(this);
    content.add(bpanel, BorderLayout.SOUTH);
    setContentPane(content);
    // Pressing Enter triggers OK.
    this.getRootPane().setDefaultButton(bpanel.getButtonByAction("OK_ACTION"));
  }


  /** Close the dialog. */
  protected void closeDialog() {
    this.setVisible(false);
    this.dispose();
  }

  /**
   * Create the password panel for this dialog.
   *
   * @return The jPanel value
   */
  private JPanel createPasswordPanel() {
    newpasstf = new JPasswordField();
    confirmpasstf = new JPasswordField();
    // Zero rows with two columns gives one label and field pair per row, with as many rows as
    // needed.
    JPanel ge = new JPanel(new GridLayout(0, 2, 5, 5));
    ge.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JLabel nl = new JLabel(messages.getString("A_C_New_password"));
    ge.add(nl);
    ge.add(newpasstf);
    nl = new JLabel(messages.getString("A_C_Confirm_new_password"));
    ge.add(nl);
    ge.add(confirmpasstf);
    return ge;
  }

  /**
   * Create the key panel for this dialog.
   *
   * @return The jPanel value
   */
  private JPanel createKeyPanel() {
    oldkeytf = new JPasswordField();
    newkeytf = new JPasswordField();
    confirmkeytf = new JPasswordField();
    JPanel ge = new JPanel(new GridLayout(0, 2, 5, 5));
    ge.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JLabel nl = new JLabel(messages.getString("A_C_Old_encryption_key"));
    ge.add(nl);
    ge.add(oldkeytf);
    nl = new JLabel(messages.getString("A_C_New_encryption_key"));
    ge.add(nl);
    ge.add(newkeytf);
    nl = new JLabel(messages.getString("A_C_Confirm_new_key"));
    ge.add(nl);
    ge.add(confirmkeytf);
    return ge;
  }

  /** Asks for the old password on the event dispatch thread. */
  private final class PasswordDialogThread implements Runnable {
      private JDialog owner;
      private String result = null;

      public PasswordDialogThread(JDialog owner) {
          this.owner = owner;
      }

      public void run() {
          // doPasswordCheck only closes the dialog. The entered text is returned as-is, and no
          // check is made here.
          final PasswordDialog p = new PasswordDialog(owner, null) {
              protected void doPasswordCheck(String password) {
                 super.closeDialog();
              }
          };
          p.setInputLabelText(messages.getString("A_C_Please_enter_old_password"));
          p.setVisible(true);
          // The result is read after setVisible returns and stays null until run has executed.
          result = p.getPassword();
      }

      String getPassword() {
          return result;
      }
  }
}

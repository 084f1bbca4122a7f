package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.shared.BackupUtils;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The step for entering credentials for accessing the backup server and
 * the encryption key.
 * Some basic error checks are build here.
 */
public abstract class AccountInfoStep extends WizardStep {

  public final static int MIN_USER_LENGTH = 3;
  public final static int MAX_USER_LENGTH = 30;
  public final static int MIN_PASS_LENGTH = 4;
  public final static int MAX_PASS_LENGTH = 255;
  public final static int MIN_KEY_LENGTH = 8;

  protected JTextField usernameTf;
  protected JPasswordField passwordPf;
  protected JPasswordField keyPf;
  protected Properties con;
  protected ResourceBundle messages;
  protected WizardIterator iterator;

  /**
   * Constructor for the AccountInfoStep object
   *
   * @param iterator the wizard iterator holding the connection properties
   */
  public AccountInfoStep(WizardIterator iterator) {
    this.iterator = iterator;
    messages = BackupUtils.getLbMessages();
    stepTitle = messages.getString("W_S_Account_Info_Step");
    stepDescription = messages.getString("W_S_Account_Info_Step_Desc");
    // getUserInfo writes into this same Properties object.
    con = (Properties) iterator.getWizardData("connectionProperties");
  }


  /**
   * Checks that the user input for this step is valid
   *
   * @param ask not used by this check
   * @return The ValidUserInfo value
   */
  public boolean validateUserInfo(boolean ask) {

    // make sure data makes sense
    MessageFormat mf = new MessageFormat("");
    mf.applyPattern(messages.getString("S_W_VALIDATE_TEMPLATE"));

    // username
    String tmpstr = usernameTf.getText().trim();
    if (tmpstr.length() < MIN_USER_LENGTH) {
      Object args[] = new Object[]{new Integer(MIN_USER_LENGTH),
          messages.getString("username")};
      JOptionPane.showMessageDialog(panel, mf.format(args),
          messages.getString("S_W_Invalid_username"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // check maximum userlength
    if (tmpstr.length() > MAX_USER_LENGTH) {
      MessageFormat mf1 = new MessageFormat("");
      mf1.applyPattern(messages.getString("S_W_Maximum_User_Name_Length_TEMPLATE"));
      Object args[] = new Object[]{new Integer(MAX_USER_LENGTH)};
      JOptionPane.showMessageDialog(panel,
          mf1.format(args) + "\n" + messages.getString("S_W_Please_Select_Shorter_User_Name"),
          messages.getString("S_W_Invalid_username"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    for (int i = 0; i < tmpstr.length(); i++) {
      // Allowed characters are letters and digits as Character defines them, which includes
      // non-ASCII ones, plus '@', '.', space, '_' and '-'. For example, "jo.doe@x" passes, while
      // "a+b" is rejected at '+', which is named in the message.
      if (!Character.isLetterOrDigit(tmpstr.charAt(i))
          || tmpstr.charAt(i) == '&'
          || tmpstr.charAt(i) == '*'
          || tmpstr.charAt(i) == '/'
          || tmpstr.charAt(i) == '\\') {
        if (tmpstr.charAt(i) != '@'
            && tmpstr.charAt(i) != '.'
            && tmpstr.charAt(i) != ' '
            && tmpstr.charAt(i) != '_'
            && tmpstr.charAt(i) != '-') {
          JOptionPane.showMessageDialog(panel, messages.getString("S_W_Invalid_character")
              + tmpstr.charAt(i) + messages.getString("S_W_in_user_name"),
              messages.getString("S_W_Invalid_username"),
              JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
    }

    // password
    if (passwordPf.getPassword().length < MIN_PASS_LENGTH) {
      Object args[] = new Object[]{new Integer(MIN_PASS_LENGTH),
          messages.getString("password")
          };
      JOptionPane.showMessageDialog(panel, mf.format(args),
          messages.getString("S_W_Password_error"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // check maximum passwordlength
    if (passwordPf.getPassword().length > MAX_PASS_LENGTH) {
      MessageFormat mf1 = new MessageFormat("");
      mf1.applyPattern(messages.getString("S_W_Maximum_Password_Length_TEMPLATE"));
      Object args[] = new Object[]{new Integer(MAX_PASS_LENGTH)};
      JOptionPane.showMessageDialog(panel, mf1.format(args),
          messages.getString("S_W_Password_error"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // encryption key
    if (keyPf.getPassword().length < MIN_KEY_LENGTH) {
      Object args[] = new Object[]{new Integer(MIN_KEY_LENGTH),
          messages.getString("key")};
      JOptionPane.showMessageDialog(panel, mf.format(args),
          messages.getString("S_W_Invalid_key"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    if (keyPf.getPassword().length > 55) {
    	
    	// This replaces mf's pattern. That is harmless, because this branch always returns.
    	mf.applyPattern(messages.getString("S_W_MAXCHAR_TEMPLATE"));
	    Object args[] = new Object[]{new Integer(56),
	        messages.getString("key")};
	      JOptionPane.showMessageDialog(panel, mf.format(args),
	          messages.getString("S_W_Invalid_key"),
	          JOptionPane.ERROR_MESSAGE);
	      return false;
    }

    return true;
  }

  // End of Validation
  // ---------------------------------------------------------------------------------------------


  /**
   * Gets the DefaultFocusComponent attribute of the AccountInfoStep object
   *
   * @return The DefaultFocusComponent value
   */
  public JComponent getDefaultFocusComponent() {
    return usernameTf;
  }


  /**
   * Gets the LastInputComponent attribute of the AccountInfoStep object
   *
   * @return The LastInputComponent value
   */
  public JComponent getLastInputComponent() {
    return keyPf;
  }


  /**
   * Gets the UserInfo attribute of the AccountInfoStep object
   *
   * @return The UserInfo value
   */
  public Properties getUserInfo() {
    // The username is stored trimmed, while the password and key are stored exactly as typed.
    // AccountChangeDialog compares against the "skey" value.
    con.put("suser", usernameTf.getText().trim());
    con.put("spass", new String(passwordPf.getPassword()));
    con.put("skey", new String(keyPf.getPassword()));

    return con;
  }

}

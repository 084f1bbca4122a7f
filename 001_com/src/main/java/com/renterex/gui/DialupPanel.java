package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.dialup.JRas;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Step in the configuration wizard that collects dialup networking informations
 */
public class DialupPanel extends WizardStep
{
  JComboBox rascombo;
  JTextField utext;
  JPasswordField ptext;

  Properties con;
  private ResourceBundle messages;

  private WizardIterator iterator;

  public static final String ON = "on";

  /** Constructor.
   *  @param con settings
   */
  public DialupPanel(Properties con)
  {
    this.con = con;
    messages = BackupUtils.getLbMessages();
    super.stepName = "DialupStep";
    super.stepTitle = messages.getString("W_S_Dialup_Step");
    super.stepDescription =  messages.getString("W_S_Dialup_Step_Desc");
  }

  /** Constructor for the wizard.
   *  @param iterator the wizard iterator
   */
  public DialupPanel(WizardIterator iterator)
  {
    messages = BackupUtils.getLbMessages();
    this.iterator = iterator;
    super.stepName = "DialupStep";
    super.stepTitle = messages.getString("W_S_Dialup_Step");
    super.stepDescription =  messages.getString("W_S_Dialup_Step_Desc");
  }

  protected void initPanel()
  {
    // The wizard constructor leaves the properties null, so they are taken from the wizard data
    // "connectionProperties" when the panel is first built. That data must be present before this
    // step is shown.
    if (con == null)
    {
      con = (Properties)iterator.getWizardData("connectionProperties");
    }

    panel = new JPanel(new BorderLayout());

    JPanel dialpanel = new JPanel(new GridLayout(0, 2, 2, 2));
    dialpanel.setBorder(createTitledContentBorder("Connection Settings"));
    dialpanel.add(new JLabel(messages.getString("S_W_Dialup_connection")));
    rascombo = new JComboBox();
    dialpanel.add(rascombo);

    // search the rasdialer entries and update the menu
    String folders[] = JRas.EnumEntries();

    // No dialup entries leaves the combo empty, and no entry is stored by getSettings.
    if (folders != null)
    {
      for (int i = 0; i < folders.length; i++)
      rascombo.addItem(folders[i]);
    }
    // select the stored entry
    String cur_rentry = con.getProperty("Dialup");
    // A stored name that is not in the list leaves the current selection unchanged.
    if (cur_rentry != null)
    {
      rascombo.setSelectedItem(cur_rentry);
    }
    else
    {
     // set the first entry selected
     if(rascombo.getItemCount()>0)
         rascombo.setSelectedIndex(0);
    }

    dialpanel.add(new JLabel(messages.getString("S_W_Dialup_username")));
    // A missing "user" or "pass" property gives an empty field.
    utext = new JTextField(con.getProperty("user"));
    utext.setActionCommand("utext");
    dialpanel.add(utext);

    dialpanel.add(new JLabel(messages.getString("S_W_Dialup_password")));
    ptext = new JPasswordField(con.getProperty("pass"));
    ptext.setActionCommand("ptext");
    dialpanel.add(ptext);

    panel.add(dialpanel, BorderLayout.NORTH);
  }

  /**
   * Returns the entered Dialup preferences.
   * @return the settings Properties
   */
  public Properties getSettings()
  {
    // Writes straight into the shared properties object. An empty user name shows an error dialog
    // and returns null, leaving the properties untouched. An empty password is accepted.
    String u = utext.getText();

    if (u.length()==0)
    {
      JOptionPane.showMessageDialog(super.panel, messages.getString("C_D_username_for_dialup"),
                                    messages.getString("C_D_No_dialup_username"),  JOptionPane.ERROR_MESSAGE);
      return null;
    }

    con.put("user", u);

    String p = new String(ptext.getPassword());
    con.put("pass", p);

    // With nothing selected, any earlier "Dialup" value stays as it was.
    if (rascombo.getSelectedItem() != null)
    {
      con.put("Dialup", (String)rascombo.getSelectedItem());
    }

    // Marks the connection as dialup: "lan" is cleared and "dial" is set to "on".
    con.put("lan", "");
    con.put("dial", ON);
    return con;
  }

  /**
   * Determines if the entered settings are correct
   * @return <code>true</code> if the settings are correct,
   *         <code>false</code> otherwise
   */
  public boolean isComplete()
  {
    // This check has the side effects of getSettings: it stores the values and may show an error
    // dialog.
    if (getSettings()==null)
      return false;
    else
      return true;
  }

  /**
   * Returns the component that should receive
   * keyboard focus by default.
   *
   * @return the component that should receive
   *         keyboard focus by default.
   */
  public JComponent getDefaultFocusComponent()
  {
    return rascombo;
  }

  /**
    * Returns a component that represents the
    * last input compoment on this step.
    * <p>This is usually a button.
    * <p>If <code>null</code> is retuned keyboard focus
    * cycling on this step is disabled from backwards
    * to forwards. The default focus will keep
    * its keyboard focus untill a focus is requested
    * on another component.
    * or the user requests a forwards focus movement.
    *
    * @return the component that determines
    *         the end of the keyboardfocu cycle
    */
  public JComponent getLastInputComponent()
  {
    return ptext;
  }

  /**
   * Gets the path to the html step-level help.
   * @return the path to the step-level help.
   */
   public String getHelp()
   {
      return "help/wizard/dialup.html";
   }
}

package com.renterex.gui;

import com.jalvelio.backup5.plugin.Plugin;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.RenteRexGlobals;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** 
 * This class has no logic except rendering a dialog with complete standard
 * information.
 * The dialog will be modal.
 */
public class AboutBox extends JDialog implements ActionListener {

  private Properties con;
  private JFrame owner;
  private String title;
  private boolean registered;
  private ResourceBundle messages;
  /**
   * This initializer runs after super(owner) but before the constructor body, so each dialog
   * captures the plugin list once; a null list only drops the plugin lines.
   */
  private List pluginList = BackupCoreFactory.getContext().getPluginList();


  /** Constructor
   * 
   * @param owner the JFrame to center this object around
   * @param title the title of this dialog
   * @param registered true if registered, otherwise false and we display a reminder for the evaluation version
   */
  public AboutBox(JFrame owner, String title, boolean registered) {
    super(owner);

    // The bundle must be loaded before initDialog, which takes every label text from it; the title
    // joins two bundle entries with a single space.
    messages = BackupUtils.getLbMessages();
    this.setTitle(messages.getString("A_B_title") + " " + messages.getString("B_5_NAME"));
    this.setModal(true);
    this.owner = owner;
    this.registered = registered;
    this.title = title;
    // initDialog ends with pack(), so it must run before setLocationRelativeTo, which centers
    // using the packed size.
    initDialog();
    this.setLocationRelativeTo(owner);
    this.setResizable(false);
  }


  /** Sets up the dialog with
   * all the sub panels
   */
  private void initDialog() {
    con = BackupCoreFactory.getAccountSettings();

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));


    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

    JLabel label = new JLabel(title, SwingConstants.CENTER);
    topPanel.add(label);
    label = new JLabel(messages.getString("Copyright") + " (c) Samplesoft " + 
        "1999-2008"
        , SwingConstants.CENTER);

    topPanel.add(label);
    topPanel.add(Box.createVerticalStrut(10));
    topPanel.add(new JLabel(messages.getString("A_B_homepage"), SwingConstants.CENTER));
    topPanel.add(new JLabel(messages.getString("A_B_contact_email"), SwingConstants.CENTER));

    topPanel.add(Box.createVerticalStrut(10));

    String backupAPIenabled = BackupUtils.getBackupApiEnabledStr();
    // The suffix from getBackupApiEnabledStr is appended directly after the build value with no
    // separator.
    topPanel.add(new JLabel("Build: " + RenteRexGlobals.BUILD + backupAPIenabled));

    JLabel l = null;
    // Both branches share the user-status prefix; only the status word after it depends on the
    // registered flag.
    if (registered) {
      l = new JLabel(messages.getString("A_B_userstatus") + " "
          + messages.getString("A_B_registered"),
          SwingConstants.CENTER);
    } else {
      l = new JLabel(messages.getString("A_B_userstatus") + " "
          + messages.getString("A_B_evaluation"),
          SwingConstants.CENTER);
    }
    topPanel.add(l);

    // loaded plugins

    topPanel.add(new JLabel(messages.getString("A_B_Plugins_Loaded"), SwingConstants.CENTER));

    if (pluginList != null) {
      Plugin pi;
      for (Iterator i = pluginList.iterator(); i.hasNext();) {
        pi = (Plugin) i.next();

        // The version is shown as major.minor, so a plugin with version 3 and minor version 1 gets
        // the line " - name <Version text> 3.1".
        JLabel pluginVersion = new JLabel(" - " + pi.getName() + " " + messages.getString("A_B_Version") + " " + pi.getVersion() + "." + pi.getMinorVersion());

        topPanel.add(pluginVersion);
      }
    }

    JPanel buttonPanel = new JPanel();

    JButton b = new JButton();
    b.setText(messages.getString("Ok"));
    b.setActionCommand("Ok");
    b.addActionListener(this);
    buttonPanel.add(b);

    // splash image below the text
    ImageIcon ng = new ImageIcon("images/splash.gif");
    // ImageIcon loads this filename relative to the working directory; if the file is absent the
    // label simply shows no image.
    JLabel label1 = new JLabel(ng);

    JPanel backgroundPanel = new JPanel(new BorderLayout());
    backgroundPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createRaisedBevelBorder(),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    // The image goes in CENTER and the text in NORTH, which places the text above the splash
    // image.
    backgroundPanel.add(label1, BorderLayout.CENTER);
    backgroundPanel.add(topPanel, BorderLayout.NORTH);

    contentPanel.add(backgroundPanel, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    this.setContentPane(contentPanel);
    this.pack();
  }


  /**
   * Closes the dialog.
   *
   * @param e the button event
   */
  public void actionPerformed(ActionEvent e) {
    // Any action event closes the dialog; hiding a modal dialog releases the caller blocked in
    // setVisible(true), and dispose then frees its window resources.
    this.setVisible(false);
    this.dispose();
  }


}

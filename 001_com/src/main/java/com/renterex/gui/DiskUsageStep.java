/*
 * Builds a wizard page with four folder rows, each a text field plus a Browse button that opens a
 * directory chooser for that field. The UserSettings object is taken from the wizard data in the
 * constructor. initPanel fills the fields from it, falling back to default folders from Files, and
 * isComplete writes the four texts back under the same keys. initPanel must run before isComplete,
 * because the fields are created there. confirmFolder checks one path, offers to create a missing
 * directory and reports problems in dialogs whose text comes from the shared MessageFormat.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Step in the configuration wizard that collects
 * the location of working directories.
 */
public class DiskUsageStep extends WizardStep
{
  /**
   * Parent component for the file chooser and the message dialogs.
   */
  private Component owner;
  private ResourceBundle messages;

  private JPanel workingPanel;
  private JLabel workingDescLbl;
  private JLabel workingNoteLbl;

  private JLabel tempLbl;
  private JTextField tempFolderTxt;
  private JButton tempBtn;

  private JTextField cacheFolderTxt;
  private JButton cacheBtn;

  private JTextField logsFolderTxt;
  private JButton logsBtn;

  private JTextField dbFolderTxt;
  private JButton dbBtn;

  /**
   * One formatter shared by every message in confirmFolder; each use applies its own pattern
   * before formatting.
   */
  private MessageFormat mf = new MessageFormat("");

  /**
   * Shared wizard data; initPanel reads it and isComplete writes it, so the iterator must hold it
   * under userSettings.
   */
  private UserSettings userSettings;

  /** Constructor for the wizard.
   *  @param owner parent component
   *  @param iterator the wizard iterator
   */
  public DiskUsageStep(Component owner, WizardIterator iterator)
  {
    this.owner = owner;

    messages = BackupUtils.getLbMessages();
    super.stepName = "DiskUsageConfiguration";
    super.stepTitle = messages.getString("W_S_Disk_Usage_Step");
    super.stepDescription =  messages.getString("W_S_Disk_Usage_Step_Desc");
    userSettings = (UserSettings)iterator.getWizardData("userSettings");
  }

  /**
   * Copies each field's text, unchecked and possibly empty, into the settings and always accepts
   * the step.
   */
  public boolean isComplete()
  {
    userSettings.setString("backup.tobackup.dir", tempFolderTxt.getText());
    userSettings.setString("backup.cache.dir", cacheFolderTxt.getText());
    userSettings.setString("log.dir", logsFolderTxt.getText());
    userSettings.setString("db.dir", dbFolderTxt.getText());

    return true;
  }

  public String getHelp()
  {
     return "help/wizard/working.html";
  }

  protected void initPanel()
  {
    panel = new JPanel(new BorderLayout());

    workingPanel = new JPanel(new GridBagLayout());
    workingPanel.setBorder(createTitledContentBorder(messages.getString("D_U_P_Working_Folders")));

    // Create a convenience GridBagConstraints instance
    GridBagConstraints gbc = new GridBagConstraints();
                       gbc.insets.top = 0;
    gbc.insets.left = 2;
    gbc.insets.right = 2;
    gbc.insets.bottom = 2;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    // The note spans the whole row with a 10 pixel gap below it; the insets then go back to 3 top
    // and 2 bottom for the folder rows.
    gbc.insets.top = 0;
    gbc.insets.bottom = 10;
    workingNoteLbl = new JLabel(messages.getString("D_U_P_Working_Folders_Note"));
    workingPanel.add(workingNoteLbl, gbc);
    gbc.insets.top = 3;
    gbc.insets.bottom = 2;


    // Left align first label and textfield
    tempLbl = new JLabel(messages.getString("D_U_P_Working_Temp"));
    // Each folder row uses three cells: a label of width 1 and weight 0.2, a text field of
    // RELATIVE width with weight 0.8 that stretches horizontally, and a button of REMAINDER width
    // that ends the row. The one constraint object is reset field by field for every cell, so a
    // field left unset would carry over from the cell before.
    gbc.gridwidth = 1;
    gbc.weightx = 0.2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    workingPanel.add(tempLbl, gbc);

    tempFolderTxt = new JTextField(28);
    gbc.weightx = 0.8;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    workingPanel.add(tempFolderTxt, gbc);

    tempBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
    tempBtn.setActionCommand("SET_TEMP_DIR");
    tempBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        chooseFolder(tempFolderTxt);
      }
    });

    // Align the button
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    workingPanel.add(tempBtn, gbc);

    JLabel lbl = new JLabel(messages.getString("D_U_P_Working_Cache"));
    gbc.weightx = 0.2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    workingPanel.add(lbl, gbc);

    cacheFolderTxt = new JTextField(28);
    gbc.weightx = 0.8;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    workingPanel.add(cacheFolderTxt, gbc);

    cacheBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
    cacheBtn.setActionCommand("SET_CACHE_DIR");
    cacheBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        chooseFolder(cacheFolderTxt);
      }
    });

    // Align the button
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    workingPanel.add(cacheBtn, gbc);

    // LOGS  files directory
    lbl = new JLabel(messages.getString("D_U_P_Working_Log"));
    gbc.weightx = 0.2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    workingPanel.add(lbl, gbc);

    logsFolderTxt = new JTextField(28);
    gbc.weightx = 0.8;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    workingPanel.add(logsFolderTxt, gbc);

    logsBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
    logsBtn.setActionCommand("SET_LOGS_DIR");
    logsBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        chooseFolder(logsFolderTxt);
      }
    });

    // Align the button
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    workingPanel.add(logsBtn, gbc);

    // Database files directory
    lbl = new JLabel(messages.getString("D_U_P_Working_Db"));
    gbc.weightx = 0.2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    workingPanel.add(lbl, gbc);

    dbFolderTxt = new JTextField(28);
    gbc.weightx = 0.8;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    workingPanel.add(dbFolderTxt, gbc);

    dbBtn = new JButton(messages.getString("D_U_P_Working_Browse"));
    dbBtn.setActionCommand("SET_DB_DIR");
    dbBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        chooseFolder(dbFolderTxt);
      }
    });

    // Align the button
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    workingPanel.add(dbBtn, gbc);

    // Populate, falling back to the default folders
    String tempstr =  userSettings.getString("backup.tobackup.dir", null);
    // A missing key yields null, so the matching default path from Files is shown instead; a
    // stored empty string is kept as it is.
    if (tempstr == null)
      tempstr = Files.getFile(Files.BACKUP_DIR).getAbsolutePath();
    tempFolderTxt.setText(tempstr);
    tempstr =  userSettings.getString("backup.cache.dir", null);
    if (tempstr == null)
      tempstr = Files.getFile(Files.CACHE_DIR).getAbsolutePath();
    cacheFolderTxt.setText(tempstr);
     tempstr =  userSettings.getString("log.dir", null);
    if (tempstr == null)
    tempstr = Files.getFile(Files.LOG_DIR).getAbsolutePath();
    logsFolderTxt.setText(tempstr);
    tempstr =  userSettings.getString("db.dir", null);
    if (tempstr == null)
      tempstr = Files.getFile(Files.DB_DIR).getAbsolutePath();
    dbFolderTxt.setText(tempstr);

    // Add subpanels
    panel.add(workingPanel, BorderLayout.NORTH);
  }

  /**
   * Opens a directories-only chooser; when the field names an existing path with a parent, the
   * chooser starts in that parent with the path preselected, otherwise it opens at its default
   * location.
   */
  private void chooseFolder(JTextField destTxt)
  {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    String dir = destTxt.getText();
    if (dir != null && !dir.trim().equals(""))
    {
      File dirFile = new File(dir);
      if (dirFile.exists() && dirFile.getParentFile()!=null)
      {
        chooser.setCurrentDirectory(dirFile.getParentFile());
        chooser.setSelectedFile(dirFile);
      }
    }

    int result = chooser.showOpenDialog(owner);
    // Only an approved choice replaces the field text; cancelling leaves it unchanged.
    if (result == JFileChooser.APPROVE_OPTION)
      destTxt.setText(chooser.getSelectedFile().getAbsolutePath());
  }

  /**
   * Returns true when the trimmed path names an existing directory or one created here. Returns
   * false for an empty path, an existing plain file, a refused creation or a failed one, and shows
   * an error dialog for the last three cases except a refusal.
   */
  private boolean confirmFolder(JTextField dirTxt)
  {
    String dir = dirTxt.getText().trim();
    // Do nothing
    if (dir.equals(""))
      return false;

    File dirFile = new File(dir);

    // Check existance
    if (dirFile.exists())
    {
      // Is a directory
      if (!dirFile.isDirectory())
      {
        mf.applyPattern(messages.getString("D_U_P_Directory_is_a_file_TEMPLATE"));
        String[] msgFormat = new String[] { dirFile.getAbsolutePath() };
        String msg = mf.format(msgFormat);

        JOptionPane.showMessageDialog (owner, msg, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    // Create directory
    else
    {
      // Ask for creation
      mf.applyPattern(messages.getString("D_U_P_Directory_missing_create_now_TEMPLATE"));
      String[] msgFormat = new String[] { dirFile.getAbsolutePath() };
      String msg = mf.format(msgFormat);

      // No custom options are passed, so 0 means Yes; No and closing the dialog both give a
      // nonzero result and skip creation.
      int n = JOptionPane.showOptionDialog(
                owner,
                msg,
                messages.getString("Warning"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, null, null);

      // Don't want to create it, return
      if (n != 0)
        return false;
      // Create new
      dirFile.mkdirs();

      // The return value of mkdirs is not used; success is judged by checking again whether the
      // path exists.
      if (!dirFile.exists())
      {
        mf.applyPattern(messages.getString("D_U_P_Cannot_create_directory_TEMPLATE"));
        String[] msgFormat2 = new String[] { dirFile.getAbsolutePath() };
        String msg2 = mf.format(msgFormat2);

        JOptionPane.showMessageDialog (owner, msg2, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    return true;
  }

}

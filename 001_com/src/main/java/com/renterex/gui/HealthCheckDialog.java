/*
 * Modal dialog for choosing health checks and running them through a local XML-RPC service. There
 * are four checks, plus a fifth for service rights on Windows. Start sends the chosen checks,
 * shows a progress dialog, then fetches results and opens a HealthCheckReport. "Get last" fetches
 * only the stored results. Both handlers null the shared results field before calling the RPC
 * method and open a report only if it was filled, so any failure leaves no report.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.GenericProgressDialog;
import com.jalvelio.util.XmlRpcUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.xmlrpc.XmlRpcClient;

public class HealthCheckDialog extends JDialog implements ActionListener {
  private JCheckBox memoryChk;
  private JCheckBox dataProtectedChk;
  private JCheckBox diskUsageChk;
  private JCheckBox lineSpeedChk;
  private JCheckBox serviceRightsChk;
  private JButton startBtn;
  private UserSettings settings;
  private ResourceBundle messages;
  /**
   * Null until an RPC fetch succeeds; the button handlers reset it before each call.
   */
  private Hashtable results;
  /**
   * Filled at the end of initDialog with four boxes, or five on Windows, and scanned by
   * actionPerformed.
   */
  private List checkBoxes = new ArrayList(5);

  public HealthCheckDialog(JFrame f) {
    super(f, "Health Check", true);
    settings = BackupCoreFactory.getUserSettings();
    messages = BackupUtils.getLbMessages();
    initDialog();
    pack();
    // The dialog is not yet showing, so this centers it on the screen.
    setLocationRelativeTo(this);
  }

  public Hashtable getResults() {
    return results;
  }

  /**
   * Registered on every check box: start is enabled only while at least one box is ticked, so an
   * empty request cannot be sent.
   */
  public void actionPerformed(ActionEvent e) {
    boolean v = false;
    for(int i=0; i<checkBoxes.size(); i++) {
      JCheckBox chk = (JCheckBox)checkBoxes.get(i);
      if(chk.isSelected()) {
        v = true;
        break;
      }
    }
    startBtn.setEnabled(v);
  }

  private void initDialog() {
    getContentPane().setLayout(new BorderLayout(10, 10));

    JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
    north.add(new JLabel(messages.getString("H_C_D_Header")));
    getContentPane().add(north, BorderLayout.NORTH);

    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints cons = new GridBagConstraints();
    Insets insChk = new Insets(3, 10, 0, 10);
    // The larger left inset (31 versus 10) indents each description under its check box; the
    // smaller top and bottom insets pair it with the box above.
    Insets insDesc = new Insets(0, 31, 3, 10);
    cons.gridwidth = GridBagConstraints.RELATIVE;
    cons.weightx = 1.0;
    cons.weighty = 0.0;
    cons.anchor = GridBagConstraints.WEST;
    cons.fill = GridBagConstraints.NONE;

    // Check the memory
    cons.insets = insChk;
    // REMAINDER overrides the RELATIVE set earlier before any add, so every box and label takes a
    // full row. GridBagLayout copies the constraints on add, which lets the same object be changed
    // between adds.
    cons.gridwidth = GridBagConstraints.REMAINDER;
    memoryChk = new JCheckBox(messages.getString("H_C_D_Memory"), true);
    memoryChk.addActionListener(this);
    p.add(memoryChk, cons);

    JLabel memoryLbl = new JLabel(messages.getString("H_C_D_Memory_desc"));
    cons.insets = insDesc;
    p.add(memoryLbl, cons);

    // Check data protected.
    dataProtectedChk = new JCheckBox(messages.getString("H_C_D_Data_protected"), true);
    dataProtectedChk.addActionListener(this);
    cons.insets = insChk;
    p.add(dataProtectedChk, cons);
    
    JLabel dataProtectedLbl = new JLabel(messages.getString("H_C_D_Data_protected_desc"));
    cons.insets = insDesc;
    p.add(dataProtectedLbl, cons);

    // Check disk usage.
    diskUsageChk = new JCheckBox(messages.getString("H_C_D_Disk_usage"), true);
    diskUsageChk.addActionListener(this);
    cons.insets = insChk;
    p.add(diskUsageChk, cons);

    JLabel diskUsageLbl = new JLabel(messages.getString("H_C_D_Disk_usage_desc"));
    cons.insets = insDesc;
    p.add(diskUsageLbl, cons);

    // Check line speed.
    lineSpeedChk = new JCheckBox(messages.getString("H_C_D_Line_speed"), true);
    lineSpeedChk.addActionListener(this);
    cons.insets = insChk;
    p.add(lineSpeedChk, cons);

    // Giving weighty 1.0 only to the last row gives it the extra height, keeping the rows packed
    // at the top. That row is line speed here, or service rights on Windows (see below).
    if(!BackupUtils.win32) cons.weighty = 1.0;
    JLabel lineSpeedLbl = new JLabel(messages.getString("H_C_D_Line_speed_desc"));
    cons.insets = insDesc;
    p.add(lineSpeedLbl, cons);

    if(BackupUtils.win32) {
      // Check windows service rights.
      serviceRightsChk = new JCheckBox(messages.getString("H_C_D_Service_rights"), true);
      serviceRightsChk.addActionListener(this);
      cons.insets = insChk;
      p.add(serviceRightsChk, cons);

      JLabel serviceRightsLbl = new JLabel(messages.getString("H_C_D_Service_rights_desc"));
      cons.insets = insDesc;
      cons.weighty = 1.0;
      p.add(serviceRightsLbl, cons);
    }
    
    getContentPane().add(p, BorderLayout.CENTER);

    // South panel and buttons.
    p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    JButton getLastBtn = new JButton(messages.getString("H_C_D_Get_last_health_check"));
    getLastBtn.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          getLastBtnPressed();
        }
      });
    p.add(getLastBtn);
    startBtn = new JButton(messages.getString("H_C_D_Start"));
    startBtn.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          startBtnPressed();
        }
      });
    p.add(startBtn);
    JButton closeBtn = new JButton(messages.getString("H_C_D_Close"));
    closeBtn.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancelBtnPressed();
        }
      });
    p.add(closeBtn);
    getContentPane().add(p, BorderLayout.SOUTH);

    checkBoxes.add(memoryChk);
    checkBoxes.add(dataProtectedChk);
    checkBoxes.add(diskUsageChk);
    checkBoxes.add(lineSpeedChk);
    // serviceRightsChk exists only on Windows, so adding it only then keeps null out of the list.
    if(BackupUtils.win32) checkBoxes.add(serviceRightsChk);
  }

  private void startBtnPressed() {
    results = null;
    performHealthCheck();
    // The table returned by performHealthCheck is ignored; whether a report opens depends only on
    // the results field.
    if(results != null) {
      new HealthCheckReport(this, results).setVisible(true);
    }
  }
  
  private void getLastBtnPressed() {
    // Reset first so a failed fetch does not reopen the previous report.
    results = null;
    getLastHealthCheck();
    if(results != null) {
      // An empty table means the service has no stored check, so a message is shown instead of a
      // report.
      if(results.size() == 0) {
        JOptionPane.showMessageDialog(this, messages.getString("H_C_D_No_last_health_check"));
      } else {
        new HealthCheckReport(this, results).setVisible(true);
      }
    }
  }
  
  private Hashtable performHealthCheck() {
    Hashtable h = new Hashtable();
    // The service is reached only on the loopback address, at the port from user settings or 9091
    // by default.
    int servicePort = settings.getInt("service.rpc-server.localhost.port", 9091);
    String remotehost = "127.0.0.1";
    Properties props = BackupCoreFactory.getAccountSettings();
    String suser = (String)props.get("suser");
    String spass = (String)props.get("spass");
    String skey = (String)props.get("skey");
    XmlRpcClient rpc;
    try {
      // The credential is password and key joined by a colon. A missing property concatenates as
      // the text "null".
      rpc = XmlRpcUtils.getRpc(remotehost, servicePort, suser, spass+":"+skey);
      // Only ticked checks become keys mapped to TRUE; unticked ones are omitted. For example,
      // memory and disk ticked gives {MEMORY=true, DISK=true}.
      if(memoryChk.isSelected()) h.put("MEMORY", Boolean.TRUE);
      if(dataProtectedChk.isSelected()) h.put("DATA", Boolean.TRUE);
      if(diskUsageChk.isSelected()) h.put("DISK", Boolean.TRUE);
      if(lineSpeedChk.isSelected()) h.put("SPEED", Boolean.TRUE);
      // Testing win32 first avoids reading serviceRightsChk, which is null on other systems.
      if(BackupUtils.win32 && serviceRightsChk.isSelected()) h.put("RIGHTS", Boolean.TRUE);
      Vector params = new Vector(1);
      params.addElement(h);
      Boolean res = (Boolean)rpc.execute("service.startHealthCheck", params);
      if(!res.booleanValue()) {
        JOptionPane.showMessageDialog(
            this, messages.getString("H_C_D_Start_failed"), 
            messages.getString("H_C_D_Health_check_failed"), JOptionPane.ERROR_MESSAGE);
        // Results stay null, so no report opens after a refused start.
        return h;
      }
      GenericProgressDialog dlg = new GenericProgressDialog(this, 
          messages.getString("H_C_D_Health_check"), false);
      XmlRpcProgressMonitorTask t = new XmlRpcProgressMonitorTask(
          rpc, dlg.getLogger());
      dlg.setTask(t);
      dlg.setSize(400, 500);
      dlg.setLocationRelativeTo(this);
      dlg.setVisible(true);
      // Results are fetched only when the progress task was not interrupted; otherwise results
      // stay null.
      if(!t.isInterrupted()) {
        // The request vector is reused but cleared, so getHealthCheckResults receives no
        // arguments.
        params.clear();
        results = (Hashtable)rpc.execute("service.getHealthCheckResults", params);
      }
    } catch(Exception e) {
      // Any failure here, such as the connection, an RPC fault or an unexpected return type
      // failing a cast, is printed and shown. Results are assigned last, so they stay null.
      e.printStackTrace();
      JOptionPane.showMessageDialog(
          this, e.getMessage(), messages.getString("H_C_D_Health_check_error"), 
          JOptionPane.ERROR_MESSAGE);
    }
    return h;
  }

  /**
   * Uses the same loopback connection and credentials as performHealthCheck, but only fetches
   * stored results. On error the field stays null, as the caller expects.
   */
  private void getLastHealthCheck() {
    int servicePort = settings.getInt("service.rpc-server.localhost.port", 9091);
    String remotehost = "127.0.0.1";
    Properties props = BackupCoreFactory.getAccountSettings();
    String suser = (String)props.get("suser");
    String spass = (String)props.get("spass");
    String skey = (String)props.get("skey");
    XmlRpcClient rpc;
    try {
      rpc = XmlRpcUtils.getRpc(remotehost, servicePort, suser, spass+":"+skey);
      Vector params = new Vector();
      results = (Hashtable)rpc.execute("service.getHealthCheckResults", params);
    } catch(Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(
          this, e.getMessage(), 
          messages.getString("H_C_D_Health_check_error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  private void cancelBtnPressed() {
    // The dialog is hidden, not disposed, so getResults still returns the last fetched table.
    this.setVisible(false);
  }
}

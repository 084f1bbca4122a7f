/*
 * A modal Swing dialog for email notifications. It loads the stored notification settings into its
 * fields, lets the user edit them, can send a test message through JavaMail using the current
 * field values, and writes the values back. Construction runs initComponent, which creates the
 * widgets, fills them from UserSettings, lays them out, registers listeners and then sets each
 * section's enabled state to match the loaded values. OK runs validateForm, then saveSettings,
 * then sets the modified flag, stopping at the first failure. The enabled state of each section
 * comes from its controlling checkbox, through helpers that walk the shared component lists.
 */
package com.jalvelio.backup5.plugin.report;

import com.jalvelio.guiutil.ButtonPanel;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.GUIFactory;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The instance is its own ActionListener, so actionPerformed handles the OK and Cancel commands,
 * the test button and the master checkbox.
 */
public class ReportSettingsDialog  extends JDialog implements ActionListener {
	
	/**
	 * Master switch, stored as notify.mail; setEnabledAll reads it to enable or disable every
	 * other section.
	 */
	private JCheckBox useNotificationCB;
	
	/**
	 * Stored as notify.mail.fail; its listener toggles the fail subject label and field.
	 */
	private JCheckBox notifyOnFailCB;
	
	/**
	 * Stored as notify.mail.success; its listener toggles the success subject and also gates the
	 * whole append-subject section.
	 */
	private JCheckBox notifyOnSuccessCB;
	
	/** Checkbox - if we should modify the email subject (to detect messages) */
	private JCheckBox appendSubjectCB;
	
	/** Checkbox - do we need to append warnings to the subject */
	private JCheckBox appendWarningsCB;
	
	/** Checkbox - do we need to append errors to the subject */
	private JCheckBox appendErrorsCB;
	
	/** Textfield we enter message to append to the subject */
	private JTextField appendSuffixTf;
	
	/** Label for the example of the subject */
	private JLabel appendExampleLbl;
	
	/**
	 * Reused by updateSuffixLabel, which clears it on every call before rebuilding the preview
	 * text.
	 */
	private StringBuffer appendExampleText = new StringBuffer();
	
	/** Label for the successSubjTf */
	private JLabel successSubjLbl;
	
	/** Subject of the success email message */
	private JTextField successSubjTf;
	
	/** Label for the failSubjTf */
	private JLabel failSubjLbl;

	/** Subject line for the fail message */
	private JTextField failSubjTf;
	
	/** Address to send the email to*/
	private JTextField toFieldTf;
	
	/** Address to send email from */
	private JTextField fromFieldTf;
	
	/** SMTP server host */
	private JTextField smtpServerTf;
	
	/** User enabled authentication */
	private JCheckBox authRequiredCB;
	
	/** User name for SMTP authentication */
	private JTextField authUsernameTf;
	
	/** Password for SMTP authentication */
	private JPasswordField authPasswordTf;
	
	/** 
	* If set then the option to send the log file as an attachment is available. Depends on
	* email being turned on.
	*/
	private JCheckBox attachLogsCB;
	
	/**
	 * Only this button's state is saved, as notify.attach.summary; the ButtonGroup makes
	 * attachFile its complement.
	 */
	private JRadioButton attachSummary;
	
	private JRadioButton attachFile;
	
	
	/**
	 * Holds the two attachment radio buttons; the attachLogsCB listener and setEnabledAll toggle
	 * them together through enable().
	 */
	private ArrayList logComponents = new ArrayList();
	
	/**
	 * Holds the warnings and errors checkboxes, the suffix field and the example label; each entry
	 * must be a Component because enable() casts it.
	 */
	private ArrayList appendComponents = new ArrayList();
	
	/**
	 * Holds only the two auth labels; enableAuthFields handles the username and password fields
	 * itself, because they also need setEditable.
	 */
	private ArrayList authComponents = new ArrayList();
	
	
	private JButton testBt;
	
	/**
	 * Must be loaded before initComponent runs, because most labels are read from this bundle.
	 */
	private ResourceBundle messages;
	
	
	private boolean setup = false;
	
	/** The settings were modified by this dialog */
	private boolean modified = false;
	
	
	/**
	 * The dialog is modal. pack runs after initComponent so the size fits the finished layout, and
	 * centring needs that size.
	 */
	public ReportSettingsDialog(Dialog aParent) {
		super(aParent, "Email Notification settings", true);
				
		messages = BackupUtils.getLbMessages();
		initComponent();
		this.pack();
		setLocationRelativeTo(aParent);
	}
	
	/**
	 * Same sequence as the Dialog-parent constructor, for a Frame owner.
	 */
	public ReportSettingsDialog(Frame aParent) {
		super(aParent, "Email Notification settings", true);
		messages = BackupUtils.getLbMessages();
		initComponent();
		this.pack();
		setLocationRelativeTo(aParent);
	}
	

	/**
	 * Dispatches on the action command first and on the event source second. Cancel closes without
	 * writing anything. OK stays open if validation or saving fails, so the user can correct the
	 * form.
	 */
	public void actionPerformed(ActionEvent aEvent) {		
		if(aEvent.getActionCommand().equals("CANCEL_ACTION")) {
			this.setVisible(false);
			this.dispose();
		}
		else if(aEvent.getActionCommand().equals("OK_ACTION")) {
			if(! validateForm()) return;
			if(! saveSettings()) return;
			// Set only after the settings were written, so isModified reports true only for a
			// completed OK.
			modified = true;
			this.setVisible(false);
			this.dispose();
		}
		else if(aEvent.getSource() == testBt) {
			// The test uses the values currently in the fields, not the stored settings, so the
			// user can try changes before pressing OK.
			try {
				Properties props = new Properties();
				props.setProperty("mail.smtp.host", smtpServerTf.getText());
				boolean authUsed = authRequiredCB.isSelected();
				if(authUsed) {
					// With mail.smtp.auth set, the JavaMail SMTP transport logs in with the
					// credentials passed to connect below.
					props.setProperty("mail.smtp.auth","true");
				}
				Session session = Session.getInstance(props);

				Transport transport = session.getTransport("smtp");

				MimeMessage message = new MimeMessage(session);
				
				// Recipients are parsed before any connection is made, so a parse exception skips
				// connecting and goes to the catch blocks.
				InternetAddress[] toAddresses = ReportPlugin.parseAddresses(toFieldTf.getText().trim()); 

				if(authUsed) {
					message.setText("Your notification test message was sent successfully (with authentication)");
					message.setSubject("Mail notification test message using authentication");
				}
				else {
					message.setText("Your notification test message was sent successfully");
					message.setSubject("Mail notification test message");
				}
				message.setFrom(new InternetAddress(fromFieldTf.getText()));
				message.setRecipients(Message.RecipientType.TO, toAddresses);
				// The auth branch passes the host and credentials explicitly; the plain connect()
				// takes the host from the mail.smtp.host session property.
				if(authRequiredCB.isSelected())
					transport.connect(smtpServerTf.getText(), authUsernameTf.getText(), String.valueOf(authPasswordTf.getPassword()));
				else transport.connect();
				
				// saveChanges updates the message headers before sending. The finally block closes
				// the transport even when sending throws, and the exception still reaches the
				// catches, so the success dialog is skipped.
				try {
					message.saveChanges();
					transport.sendMessage(message, message.getAllRecipients());
				}
				finally {
					transport.close();
				}
				JOptionPane.showMessageDialog(ReportSettingsDialog.this, "Test mail successfully sent to " + toFieldTf.getText(), "Test passed", JOptionPane.INFORMATION_MESSAGE);

			}
			catch(AuthenticationFailedException afe) {
				JOptionPane.showMessageDialog(ReportSettingsDialog.this, "Failed to send message due to authentication failure. Check authentication details.", "Mail error", JOptionPane.ERROR_MESSAGE);
			}
			catch(MessagingException me) {
				// JavaMail often wraps the real cause. An UnknownHostException cause becomes "SMTP
				// host not found"; any other cause contributes its own message, and without a
				// cause the outer message is used.
				String msg;
				if(me.getNextException() != null) {
					if(me.getNextException() instanceof UnknownHostException)
						msg = "SMTP host not found";
					else 
						msg = me.getNextException().getMessage();
				}
				else
					msg = me.getMessage();

				JOptionPane.showMessageDialog(ReportSettingsDialog.this, "Failed to send message:" + msg, "Mail error", JOptionPane.ERROR_MESSAGE);
			}
			catch(Exception e) {
				// Catches everything else, such as runtime failures from address parsing, so the
				// test never escapes the event handler.
				JOptionPane.showMessageDialog(ReportSettingsDialog.this, "Failed to send message: " + e.getMessage(), "Mail error", JOptionPane.ERROR_MESSAGE);
			}
		}
		/* update the screen */
		else if(aEvent.getSource() == useNotificationCB) {
			setEnabledAll();
		}
	}	
	
	/**
	 * Package-private; after the modal dialog returns, the caller can use it to tell whether
	 * settings were saved.
	 */
	boolean isModified() {
		return modified;
	}


	protected void initComponent() {
		// Each field below is created with a hardcoded default that the stored setting overrides
		// when present.
		UserSettings settings = BackupCoreFactory.getUserSettings();
		useNotificationCB = new JCheckBox(messages.getString("R_S_D_Use_email_notification"), true);
		useNotificationCB.setMnemonic('U');

		notifyOnFailCB = new JCheckBox(messages.getString("R_S_D_Notify_backup_fails"), true);
		notifyOnSuccessCB = new JCheckBox("Notify me after a successful backup", true);

		appendSubjectCB = new JCheckBox("Append the subject line with the following options and message");

		appendWarningsCB = new JCheckBox("Warnings");
		appendErrorsCB = new JCheckBox("Errors");
		appendSuffixTf = new JTextField();
		appendExampleLbl = new JLabel();


		successSubjTf = new JTextField(settings.getString("notify.mail.success.subject","Backup Completed"));
		failSubjTf = new JTextField(settings.getString("notify.mail.fail.subject","Backup Failed"));
		toFieldTf = new JTextField(settings.getString("notify.mail.tofield", "admin@yourdomain.com"));
		fromFieldTf = new JTextField(settings.getString("notify.mail.fromfield", "backup@yourdomain.com"));
		smtpServerTf = new JTextField(settings.getString("notify.smtp.server", "smtp.yourdomain.com"));

		authRequiredCB = new JCheckBox("My SMTP server requires authentication");
		authUsernameTf = new JTextField();
		authPasswordTf = new JPasswordField();

		// These stored values replace the initial true states passed to the checkbox constructors
		// above.
		useNotificationCB.setSelected(settings.getBoolean("notify.mail", false));
		notifyOnFailCB.setSelected(settings.getBoolean("notify.mail.fail", false));
		notifyOnSuccessCB.setSelected(settings.getBoolean("notify.mail.success", false));

		appendSubjectCB.setSelected(settings.getBoolean("notify.append.subject", false));
		appendWarningsCB.setSelected(settings.getBoolean("notify.append.warnings", true));
		appendErrorsCB.setSelected(settings.getBoolean("notify.append.errors", true));
		appendSuffixTf.setText(settings.getString("notify.append.suffix", "encountered, Please check Log"));
		
		authRequiredCB.setSelected(settings.getBoolean("notify.smtp.auth.required", false));
		authUsernameTf.setText(settings.getString("notify.smtp.auth.username", ""));
		authPasswordTf.setText(settings.getString("notify.smtp.auth.password", ""));

		testBt = new JButton(messages.getString("R_S_D_Test"));
		testBt.setMnemonic('T');
		testBt.addActionListener(this);

		JPanel contentPanel = new JPanel(new BorderLayout());
		this.setContentPane(contentPanel);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		topPanel.add(useNotificationCB, BorderLayout.NORTH);

		JPanel summaryPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		summaryPanel.setLayout(layout);
		summaryPanel.setBorder(BorderFactory.createEtchedBorder());
		GridBagConstraints constr = new GridBagConstraints();

		topPanel.add(summaryPanel, BorderLayout.CENTER);

		// One constraints object is mutated and reused for every component. GridBagLayout copies
		// it at each setConstraints or add call, so only the values set before a call apply to
		// that component.
		constr.anchor = GridBagConstraints.WEST;
		// REMAINDER ends the current row; RELATIVE below places a label as next-to-last, so the
		// following REMAINDER field fills the rest of that row.
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.insets = new Insets(2,2,2,2);
		constr.weighty = 1.0;		
		layout.setConstraints(notifyOnFailCB, constr);
		summaryPanel.add(notifyOnFailCB);

		failSubjLbl = new JLabel(messages.getString("R_S_D_Messages_subject"));
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.fill = GridBagConstraints.NONE;
		// A left inset of 20 indents the subject label under its checkbox.
		constr.insets = new Insets(2,20,2,2);
		layout.setConstraints(failSubjLbl, constr);
		summaryPanel.add(failSubjLbl);
		
		constr.insets = new Insets(2,2,2,2);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 1.0;
		layout.setConstraints(failSubjTf, constr);
		summaryPanel.add(failSubjTf);

		constr.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(notifyOnSuccessCB, constr);
		summaryPanel.add(notifyOnSuccessCB);
		
		successSubjLbl = new JLabel(messages.getString("R_S_D_Messages_subject"));
		constr.insets = new Insets(2,20,2,2);
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 0.0;
		layout.setConstraints(successSubjLbl, constr);
		summaryPanel.add(successSubjLbl);

		constr.insets = new Insets(2,2,2,2);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 1.0;		
		layout.setConstraints(successSubjTf, constr);
		summaryPanel.add(successSubjTf);
		
		// add(component, constraints) has the same effect as setConstraints followed by add.
		summaryPanel.add(appendSubjectCB, constr);
		
		// Warnings (width 1), Errors (RELATIVE) and the suffix (REMAINDER) share one row; the
		// example label then takes a full row of its own.
		constr.insets = new Insets(2,15,2,2);
		constr.gridwidth = 1;
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 0.0;
		appendComponents.add(appendWarningsCB);
		summaryPanel.add(appendWarningsCB, constr);
		
		constr.insets = new Insets(2,2,2,2);
		constr.gridwidth = GridBagConstraints.RELATIVE;
		appendComponents.add(appendErrorsCB);
		summaryPanel.add(appendErrorsCB, constr);
		
		constr.insets = new Insets(2,20,2,2);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		appendComponents.add(appendSuffixTf);
		summaryPanel.add(appendSuffixTf, constr);
		appendComponents.add(appendExampleLbl);
		summaryPanel.add(appendExampleLbl, constr);
		
		constr.insets = new Insets(2,2,2,2);
		
		// The panel is placed now and filled further down under its own GridBagLayout, still
		// reusing the same constraints object.
		JPanel emailSettingsPanel = new JPanel();
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(emailSettingsPanel, constr);
		summaryPanel.add(emailSettingsPanel);
				
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;

		attachLogsCB = new JCheckBox("Attach log file", settings.getBoolean("notify.attach.log", false));
		// A ChangeListener fires on every model change of the checkbox, not only on clicks, so the
		// attachment radios track the checkbox's state.
		attachLogsCB.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent c) {
				enable(logComponents, attachLogsCB.isSelected());
			}
		});		
		layout.setConstraints(attachLogsCB, constr);
		summaryPanel.add(attachLogsCB);

		JPanel attachPanel = new JPanel();
		layout.setConstraints(attachPanel, constr);
		summaryPanel.add(attachPanel);

		GridBagLayout emailLayout = new GridBagLayout();
		emailSettingsPanel.setLayout(emailLayout);
		emailSettingsPanel.setBorder(GUIFactory.createTitledBorder(" " + messages.getString("R_S_D_Mail_settings") + " "));

		// emailLayout inherits whatever insets and anchor the shared constraints still hold from
		// the summary panel.
		JLabel l1 = new JLabel(messages.getString("R_S_D_To"));
		constr.fill = GridBagConstraints.NONE;
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.weightx = 0.0;
		emailLayout.setConstraints(l1, constr);
		emailSettingsPanel.add(l1);
		
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.weightx = 1.0;
		constr.fill = GridBagConstraints.HORIZONTAL;
		emailLayout.setConstraints(toFieldTf, constr);
		emailSettingsPanel.add(toFieldTf);

		JLabel l2 = new JLabel(messages.getString("R_S_D_From"));
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.weightx = 0.0;
		constr.fill = GridBagConstraints.NONE;
		emailLayout.setConstraints(l2, constr);
		emailSettingsPanel.add(l2);

		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 1.0;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		emailLayout.setConstraints(fromFieldTf, constr);
		emailSettingsPanel.add(fromFieldTf);

		JLabel l3 = new JLabel(messages.getString("R_S_D_SMTP_server"));
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.weightx = 0.0;
		constr.fill = GridBagConstraints.NONE;
		emailLayout.setConstraints(l3, constr);
		emailSettingsPanel.add(l3);

		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.weightx = 1.0;
		emailLayout.setConstraints(smtpServerTf, constr);
		emailSettingsPanel.add(smtpServerTf);
		
		// Its layout is not kept in a variable, so components are added with constraints through
		// add(component, constraints).
		JPanel authPanel = new JPanel(new GridBagLayout());
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.NONE;
		constr.anchor = GridBagConstraints.WEST;
		authPanel.add(authRequiredCB, constr);
		
		JLabel l4 = new JLabel("User name:");
		constr.gridwidth = GridBagConstraints.RELATIVE;
		// The 0.2/0.8 weights split extra horizontal space between label and field columns.
		constr.weightx = 0.2;
		authComponents.add(l4);
		authPanel.add(l4, constr);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 0.8;
		authPanel.add(authUsernameTf, constr);
		
		JLabel l5 = new JLabel("Password:");
		constr.weightx = 0.2;
		constr.gridwidth = GridBagConstraints.RELATIVE;
		constr.fill = GridBagConstraints.NONE;
		authComponents.add(l5);
		authPanel.add(l5, constr);
		
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 0.8;
		authPanel.add(authPasswordTf, constr);				
		
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.WEST;
		constr.weightx = 1.0;
		emailSettingsPanel.add(authPanel, constr);
		
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.NONE;
		// Center anchor puts the test button in the middle of its own row.
		constr.anchor = GridBagConstraints.CENTER;
		emailLayout.setConstraints(testBt, constr);
		emailSettingsPanel.add(testBt);
		
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 1.0;
		constr.weighty = 1.0;		
		constr.anchor = GridBagConstraints.WEST;
		GridBagLayout attachLayout = new GridBagLayout();
		attachPanel.setLayout(attachLayout);

		attachSummary = new JRadioButton(messages.getString("R_S_D_Summary_warnings_errors"), settings.getBoolean("notify.attach.summary", true));
		logComponents.add(attachSummary);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 0.0;
		attachLayout.setConstraints(attachSummary, constr);
		attachPanel.add(attachSummary);

		// The stored summary flag has default true here but false for the attachFile complement,
		// so with no stored value both radios start selected.
		attachFile = new JRadioButton(messages.getString("R_S_D_Entire_log_file"), !settings.getBoolean("notify.attach.summary", false));
		logComponents.add(attachFile);
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.weightx = 1.0;
		attachLayout.setConstraints(attachFile, constr);
		attachPanel.add(attachFile);

		attachPanel.setBorder(BorderFactory.createTitledBorder(" " + messages.getString("R_S_D_Attachment_settings") + " "));

		// Grouping makes the two radios mutually exclusive, which is why saving only attachSummary
		// captures the choice.
		ButtonGroup group = new ButtonGroup();
		group.add(attachSummary);
		group.add(attachFile);


		contentPanel.add(topPanel, BorderLayout.CENTER);

		/* OK - Cancel panel */
		contentPanel.add(ButtonPanel.createOkCancelPanel(this), BorderLayout.SOUTH);
		
		// Listeners are attached only after every component exists. Each enable call that follows
		// brings a section in line with the loaded values.
		useNotificationCB.addActionListener(this);
		notifyOnSuccessCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				enableSuccessFields(notifyOnSuccessCB.isSelected());
			}
		});
		// enableSuccessFields also sets the append checkbox and append section from the success
		// checkbox.
		enableSuccessFields(notifyOnSuccessCB.isSelected());
		notifyOnFailCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				enableFailFields(notifyOnFailCB.isSelected());
			}
		});
		enableFailFields(notifyOnFailCB.isSelected());
		appendSubjectCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				enableAppendFields(appendSubjectCB.isSelected());
			}
		});
		// This call uses the append checkbox alone and overrides the append-section state that
		// enableSuccessFields just set.
		enableAppendFields(appendSubjectCB.isSelected());
		
		// Toggling either option rebuilds the preview, e.g. unchecking Errors drops ", Errors"
		// from it.
		appendWarningsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateSuffixLabel();				
			}
		});
		appendErrorsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateSuffixLabel();				
			}
		});
		// All three document events refresh the preview so that it follows every edit of the
		// suffix and of the success subject.
		DocumentListener previewUpdater = new DocumentListener() {
			public void changedUpdate(DocumentEvent de) {
				updateSuffixLabel();
			}
			public void insertUpdate(DocumentEvent de) {
				updateSuffixLabel();
			}
			public void removeUpdate(DocumentEvent de) {
				updateSuffixLabel();
			}
		};		
		appendSuffixTf.getDocument().addDocumentListener(previewUpdater);
		successSubjTf.getDocument().addDocumentListener(previewUpdater);
		// Every change of the auth checkbox re-applies the auth field states.
		authRequiredCB.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enableAuthFields(authRequiredCB.isSelected());
			}
		});
		
		enableAuthFields(authRequiredCB.isSelected());
		// Fills the preview once at startup, since the document listeners only fire on later
		// edits.
		updateSuffixLabel();

		// Runs last, so its enable states override the per-section calls above whenever the master
		// switch is off.
		setEnabledAll();
	}
	
	/**
	 * Checks To, From and SMTP server in that order. At the first problem it shows an error
	 * dialog, focuses the offending field and returns false.
	 */
	boolean validateForm() {
		/* validate 'to' address */
		String toStr = toFieldTf.getText().trim();
		if(toStr.length() <= 0 ) {
			JOptionPane.showMessageDialog(this, "Please provide a 'To' address", "Missing Information",JOptionPane.ERROR_MESSAGE);
			toFieldTf.requestFocus();
			return false;
		}
		
		/* validate each of the to: addresses as it's possible to send to several at once */
		StringTokenizer tok = new StringTokenizer(toStr, ",;");
		while(tok.hasMoreTokens()) {
			String addrStr = tok.nextToken();
			try {
				new InternetAddress(addrStr);
			}
			catch(AddressException ae) {
				JOptionPane.showMessageDialog(this, "The address field '" + addrStr +
				"' is not a valid email address.\n\nEnsure addresses are separated by a ',' or a ';'","Validation Error",JOptionPane.ERROR_MESSAGE);
				toFieldTf.requestFocus();
				return false;
			}
			
			// A second check on top of the InternetAddress parse: fewer than two '@'-separated
			// tokens is rejected. "admin" gives one token; "@b" also gives one, because
			// StringTokenizer drops empty tokens.
			StringTokenizer tk = new StringTokenizer(addrStr, "@");
			if(tk.countTokens() < 2) {
				JOptionPane.showMessageDialog(this, "The address field '" + addrStr +
				"' is invalid as it is missing an '@' character", "Validation Error", JOptionPane.ERROR_MESSAGE);
				toFieldTf.requestFocus();
				return false;
			}
		}
		String fromStr = fromFieldTf.getText();
		if(fromStr == null || fromStr.trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Please provide a 'From' address", "Missing Information",JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;			
		}
		tok = new StringTokenizer(fromStr.trim(), ",; ");
		// Reached when the text holds only separators, e.g. ",;", which passes the non-empty check
		// above but yields no tokens.
		if(tok.countTokens() == 0) {
			JOptionPane.showMessageDialog(this, "Please enter a valid email address in the 'From' field","Validation Error",JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;			
		}
		else if(tok.countTokens() > 1) {
			JOptionPane.showMessageDialog(this, "Only one address is allowed in the 'From' field","Validation Error",JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;						
		}
		
		// Runs at most once, since exactly one token remains after the count checks.
		while(tok.hasMoreTokens()) {
			String addrStr = tok.nextToken();
			try {
				new InternetAddress(addrStr);
			}
			catch(AddressException ae) {
				JOptionPane.showMessageDialog(this, "The address field '" + addrStr +
				"' is not a valid email address.\n\nEnsure addresses are separated by a ',' or a ';'","Validation Error",JOptionPane.ERROR_MESSAGE);
				fromFieldTf.requestFocus();
				return false;
			}
			
			StringTokenizer tk = new StringTokenizer(addrStr, "@");
			if(tk.countTokens() < 2) {
				JOptionPane.showMessageDialog(this, "The address field '" + addrStr +
				"' is invalid as it is missing an '@' character", "Validation Error", JOptionPane.ERROR_MESSAGE);
				fromFieldTf.requestFocus();
				return false;
			}
		}
		
		// Only presence is checked; whether the host is reachable is left to the test button.
		String smtpStr = smtpServerTf.getText();
		if(smtpStr == null || smtpStr.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Please enter a value for the SMTP server", "Missing Information", JOptionPane.ERROR_MESSAGE);
			smtpServerTf.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies every field into the in-memory UserSettings, then persists them. On IOException the
	 * in-memory values stay changed, but false keeps the dialog open and leaves modified unset.
	 */
	boolean saveSettings() {
		UserSettings settings = BackupCoreFactory.getUserSettings();
		settings.setBoolean("notify.mail", useNotificationCB.isSelected());
		settings.setBoolean("notify.mail.fail", notifyOnFailCB.isSelected());
		settings.setBoolean("notify.mail.success", notifyOnSuccessCB.isSelected());
		settings.setString("notify.mail.fail.subject", failSubjTf.getText());
		settings.setString("notify.mail.success.subject", successSubjTf.getText());
		settings.setBoolean("notify.append.subject", appendSubjectCB.isSelected());
		settings.setBoolean("notify.append.errors", appendErrorsCB.isSelected());
		settings.setBoolean("notify.append.warnings", appendWarningsCB.isSelected());
		settings.setString("notify.append.suffix", appendSuffixTf.getText());
		settings.setString("notify.smtp.server", smtpServerTf.getText());
		settings.setBoolean("notify.smtp.auth.required", authRequiredCB.isSelected());
		settings.setString("notify.smtp.auth.username", authUsernameTf.getText());
		// The password is written as a plain string built from the field's character array.
		settings.setString("notify.smtp.auth.password", String.valueOf(authPasswordTf.getPassword()));
		settings.setString("notify.mail.tofield", toFieldTf.getText());
		settings.setString("notify.mail.fromfield", fromFieldTf.getText());
		settings.setBoolean("notify.attach.log", attachLogsCB.isSelected());
		// attachFile is not stored; its state is implied as the opposite of this value.
		settings.setBoolean("notify.attach.summary", attachSummary.isSelected());

		try {
			BackupCoreFactory.saveUserSettings();
		}
		catch(IOException ioe) {
			JOptionPane.showMessageDialog(this, "Failed to save settings", "IO Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	
	/** Enable/disable the fields that depend on useNotificationCB */
	private void setEnabledAll() {
		// With the master switch off, every sub-section gets false. With it on, each section
		// follows its own checkbox, e.g. auth fields are enabled only if authRequiredCB is also
		// selected.
		boolean flag = useNotificationCB.isSelected();
		notifyOnFailCB.setEnabled(flag);
		notifyOnSuccessCB.setEnabled(flag);
		successSubjTf.setEnabled(flag);
		failSubjTf.setEnabled(flag);

		appendSubjectCB.setEnabled(flag);
		
		toFieldTf.setEnabled(flag);
		fromFieldTf.setEnabled(flag);
		smtpServerTf.setEnabled(flag);
		testBt.setEnabled(flag);
		
		/* Attachment */
		attachLogsCB.setEnabled(flag);
		/* Enables/disabled appropriate components */
		authRequiredCB.setEnabled(flag);

		// flag ? x : flag equals flag && x: false when notifications are off, otherwise the
		// section checkbox's state.
		enableAuthFields( (flag ? authRequiredCB.isSelected() : flag));
		enable(logComponents, (flag ? attachLogsCB.isSelected() : flag));
		enable(appendComponents, (flag ? appendSubjectCB.isSelected() : flag));
	}
	
	/**
	 * Each list element is cast to Component, so the lists must contain nothing else.
	 */
	private void enable(List list, boolean flag) {
		for(int i=0; i < list.size(); i++) {
			Component c = (Component)list.get(i);
			c.setEnabled(flag);
		}
	}

	/**
	 * aFlag drives only the subject label and field. The append checkbox and the append section
	 * are driven by notifyOnSuccessCB directly, with the section also needing appendSubjectCB.
	 */
	private void enableSuccessFields(boolean aFlag) {
		successSubjLbl.setEnabled(aFlag);
		successSubjTf.setEnabled(aFlag);
		appendSubjectCB.setEnabled(notifyOnSuccessCB.isSelected());
		enableAppendFields(notifyOnSuccessCB.isSelected() && appendSubjectCB.isSelected());
	}
	
	private void enableFailFields(boolean aFlag) {
		failSubjLbl.setEnabled(aFlag);
		failSubjTf.setEnabled(aFlag);
	}
	
	private void enableAppendFields(boolean flag) {
		appendWarningsCB.setEnabled(flag);
		appendErrorsCB.setEnabled(flag);
		appendSuffixTf.setEnabled(flag);
		appendExampleLbl.setEnabled(flag);
	}
	
	/**
	 * Sets both editable and enabled on the text fields, so a disabled field can neither take
	 * focus nor be typed into.
	 */
	private void enableAuthFields(boolean flag) {
		enable(authComponents, flag);
		authUsernameTf.setEditable(flag);
		authUsernameTf.setEnabled(flag);
		authPasswordTf.setEditable(flag);
		authPasswordTf.setEnabled(flag);		
	}	
	
	/**
	 * Rebuilds the preview from the success subject, the two checkboxes and the suffix. Example:
	 * subject "Backup Completed", both boxes checked and suffix "encountered, Please check Log"
	 * give "e.g. Backup Completed - Warnings, Errors encountered, Please check Log". With neither
	 * box checked the text is "e.g. Backup Completed -  encountered, Please check Log".
	 */
	private void updateSuffixLabel() {
		appendExampleText.setLength(0);
		appendExampleText.append("e.g. ").append(successSubjTf.getText()).append(" - ");
		boolean warnType = false;
		if(appendWarningsCB.isSelected()) {
			appendExampleText.append("Warnings");
			warnType = true;
		}
		
		if(appendErrorsCB.isSelected()) {
			// The comma is inserted only when Warnings is already present, so Errors alone appears
			// without a leading separator.
			if(warnType) {
				appendExampleText.append(", ");
			}
			appendExampleText.append("Errors");
		}
		appendExampleText.append(" ");
		appendExampleText.append(appendSuffixTf.getText());
		
		appendExampleLbl.setText(appendExampleText.toString());
		
	}
}

package com.renterex.gui;

import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * A class to aid in entering a password.
 */
public class PasswordDialog
    extends JDialog
    implements ActionListener {
	/**
	 * True if the password entered is correct.
	 */
	private boolean correct;
	/**
	 * The password that was entered.
	 */
	private String password;
	/**
	 * The password with which the user password is compared.
	 */
	private String checkp;

	/**
	 * Prompt beside the password field.
	 */
	private JLabel passwordLabel;
	/**
	 * The text entry field in which the password is entered.
	 */
	protected JPasswordField passwordField;
	/** The resource bundle containing translated messages */
	private ResourceBundle messages = BackupUtils.getLbMessages();

	/**
	 * Constructor.
	 *
	 * @param frame The GUI parent frame
	 * @param password The password with which user input is to be compared.
	 */
	public PasswordDialog(JFrame frame,
	                      String password) {
		// The dialog is modal through the super constructor. The comparison password is stored
		// after the components are built.
		super(frame,
			BackupUtils.getLbMessages().getString("P_D_TITLE"),
			true);

		this.initDialog();
		this.setLocationRelativeTo(frame);
		this.correct = false;
		this.checkp = password;
	}

	/**
	 * Constructor.
	 *
	 * @param comp the GUI parent component
	 * @param password The password with which user input is to be compared.
	 */
	public PasswordDialog(Component comp, String password) {
		// The owner is the component itself if it is a Frame, otherwise its nearest Frame
		// ancestor. If there is none, the owner is null.
		super(comp instanceof Frame
		      ? (Frame) comp
		      : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp));
		this.setTitle(this.messages.getString("P_D_TITLE"));
		this.setModal(true);

		this.checkp = password;

		this.initDialog();

		this.setLocationRelativeTo(comp);
		this.correct = false;
	}

	/**
	 * Returns true if the password was entered correctly.
	 */
	public boolean isCorrect() {
		return this.correct;
	}

	/**
	 * Get the entered text
	 *
	 * @return The entered text
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Sets the label text shown beside the password input field.
	 *
	 * @param text The new label text
	 */
	public void setInputLabelText(String text) {
		this.passwordLabel.setText(text);
	}

	/**
	 * Event handler. Called when user clicks 'ok' button or presses enter in
	 * the password field.
	 *
	 * @param evt The action event
	 */
	public void actionPerformed(ActionEvent evt) {
		// The entered characters are kept as a String, so getPassword still returns them after the
		// dialog has closed.
		this.password = new String(this.passwordField.getPassword());
		this.doPasswordCheck(this.password);
	}

	/**
	 * Compare the password.
	 *
	 * @param enteredPassword The password that was entered
	 */
	protected void doPasswordCheck(String enteredPassword) {
		// The stored password must be non-null. The comparison is exact and case-sensitive.
		if (this.checkp.equals(enteredPassword)) {
			this.correct = true;
		} else {
			JOptionPane.showMessageDialog(this,
			                              this.messages.getString("P_D_password_incorrect"),
			                              this.messages.getString("Invalid_password"),
			                              JOptionPane.ERROR_MESSAGE);
		}

		// The dialog closes after a single attempt, right or wrong. Callers tell the two apart
		// through isCorrect.
		this.closeDialog();
	}

	/**
	 * Close the dialog.
	 */
	public void closeDialog() {
		super.setVisible(false);
		super.dispose();
	}

	/**
	 * Builds the dialog components.
	 */
	public void initDialog() {
		JPanel dlgPane;
		JPanel pane;
		JButton button;

		this.passwordLabel = new JLabel(this.messages.getString("Please_enter_your_password"));

		this.passwordField = new JPasswordField(15);
		this.passwordField.setEchoChar('*');
		this.passwordField.addActionListener(this);

		dlgPane = new JPanel(new BorderLayout(5, 5));
		dlgPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 5, 20));
		dlgPane.add(this.passwordLabel, BorderLayout.WEST);
		dlgPane.add(this.passwordField, BorderLayout.CENTER);

		button = new JButton(this.messages.getString("Ok"));
		button.setActionCommand("Ok");
		// Both this button and Enter in the password field reach actionPerformed, which does not
		// check the action command.
		button.addActionListener(this);
		pane = new JPanel(new FlowLayout());
		pane.add(button);
		dlgPane.add(pane, BorderLayout.SOUTH);

		super.setContentPane(dlgPane);
		this.getRootPane().setDefaultButton(button);

		this.pack();

		this.passwordField.grabFocus();
	}
}

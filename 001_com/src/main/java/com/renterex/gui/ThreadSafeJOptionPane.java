/*
 * Shows a file-overwrite prompt with four localized choices when run, and stores the chosen index
 * for getResult to read after run returns.
 */
package com.renterex.gui;

import com.renterex.shared.BackupUtils;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class ThreadSafeJOptionPane implements Runnable {

	Component owner;
	Object message;

	int result;
	ResourceBundle messages;

	public ThreadSafeJOptionPane(Component owner, Object message) {

		this.owner = owner;
		this.message = message;
		messages = BackupUtils.getLbMessages();

	}

	public void run() {
		Object[] options = { messages.getString("Yes"), messages.getString("No"), messages.getString("Overwrite_All"),
				messages.getString("Skip_All") };

		// The result is the options index 0 to 3, and No is the preselected default.
		result = JOptionPane.showOptionDialog(owner, message, messages.getString("Overwrite_file"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[1]);

		// Closing the dialog gives CLOSED_OPTION, which is mapped to NO_OPTION; that is index 1,
		// the same index as the No button.
		if (result == JOptionPane.CLOSED_OPTION)
			result = JOptionPane.NO_OPTION;
	}

	public int getResult() {
		return result;
	}
}

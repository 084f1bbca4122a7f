/*
 * Shows a modal dialog that collects a filter name and a filter definition, checks them, passes
 * them to the shared FilterManager and saves it, and adds a check-box menu item for a newly named
 * filter. The caller invokes show with the target menu and the listener for new items; both are
 * kept in fields for actionPerformed to use later. caretUpdate keeps OK enabled only while both
 * fields hold text. actionPerformed dispatches OK, Enter in either field, Cancel and Help by
 * action command.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class NewFilterDialog extends JDialog
    implements CaretListener, ActionListener {
	private FilterManager filterManager;
	private JTextField tfName;
	private JTextField tfDefinition;
	private JMenu filterMenu;
	private ActionListener filterListener;
	private ButtonPanel buttons;
	private ResourceBundle messages = BackupUtils.getLbMessages();
	/** The help frame */
	private HelpFrame help;

	private JButton OkButton;

	/**
	 * The components are built and packed before setLocationRelativeTo, so the dialog is centred
	 * at its final size; setModal(true) makes the setVisible call in show block until the dialog
	 * is hidden.
	 */
	public NewFilterDialog(JFrame parent, FilterManager filterManager) {
		super(parent);
		this.setTitle(messages.getString("F_D_TITLE"));
		this.filterManager = filterManager;
		this.initDialog();
		this.setLocationRelativeTo(parent);
		this.setModal(true);
	}

	protected void initDialog() {
		JPanel pBase = new JPanel(new BorderLayout());

		pBase.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel left = new JPanel(new GridLayout(0, 1, 5, 5));
		left.add(new JLabel(messages.getString("F_D_Filter_name")));
		left.add(new JLabel(messages.getString("F_D_Filter")));

		pBase.add(left, BorderLayout.CENTER);

		JPanel right = new JPanel(new GridLayout(0, 1, 5, 5));
		tfName = new JTextField(20);
		tfName.setActionCommand("filterName");
		tfName.addActionListener(this);
		tfName.addCaretListener(this);
		right.add(tfName);
		tfDefinition = new JTextField(20);
		tfDefinition.setActionCommand("filterDefinition");
		tfDefinition.addActionListener(this);
		tfDefinition.addCaretListener(this);
		right.add(tfDefinition);
		pBase.add(right, BorderLayout.EAST);

		buttons = new ButtonPanel();
		buttons.createOkCancelHelp(this);
		// The OK button is looked up by its action command so it can become the default button and
		// be toggled by caretUpdate; it starts disabled because both fields start empty.
		this.OkButton = buttons.getButtonByAction("OK_ACTION");
		pBase.add(buttons, BorderLayout.SOUTH);


		this.setContentPane(pBase);
		this.getRootPane().setDefaultButton(this.OkButton);
		this.OkButton.setEnabled(false);
		this.pack();
	}

	/**
	 * Both fields are cleared on every call, so a reused dialog never shows the previous entry.
	 */
	public void show(JMenu filterMenu, ActionListener listener) {
		this.filterMenu = filterMenu;
		this.filterListener = listener;
		this.tfName.setText("");
		this.tfDefinition.setText("");
		this.tfName.requestFocus();
		super.setVisible(true);
	}

	// CaretListener methods

	public void caretUpdate(CaretEvent ce) {
		// For example, name "docs" with an empty definition keeps OK disabled. Enter in the
		// definition field still reaches actionPerformed, which is why the values are checked
		// again there.
		if (this.tfName.getText().length() == 0 ||
		    this.tfDefinition.getText().length() == 0) {
			this.OkButton.setEnabled(false);
		} else {
			this.OkButton.setEnabled(true);
		}
	}


	// ActionListener methods
	public void actionPerformed(ActionEvent ae) {
		String ac = ae.getActionCommand();

		if (ac.equals("CANCEL_ACTION")) {
			this.setVisible(false);
		} else if (ac.equals("filterName")) {
			// Enter in the name field only moves focus to the definition field; it does not
			// submit.
			if (this.tfName.getText() != null) {
				this.tfDefinition.setEnabled(true);
				this.tfDefinition.requestFocus();
			}
		} else if (ac.equals("HELP_ACTION")) {
			// The help frame is created on the first Help click and kept; later clicks only show
			// it again if it is hidden.
			if (help == null) {

				help = new HelpFrame(this, messages);
				help.setLink("help/filters.html");
				help.setVisible(true);
				this.repaint();
			} else {
				if (!help.isVisible()) {
					help.setVisible(true);
				}
			}
		} else if (ac.equals("filterDefinition")
		     || ac.equals("OK_ACTION")) {
			// removeWhiteSpace strips whitespace from the name before it is used in the prompt,
			// the check and the registration.
			String flt_name = Filter.removeWhiteSpace(this.tfName.getText());
			String filter_description = this.tfDefinition.getText();
			// replace is true when the manager already knows this name. It decides both whether
			// the user must confirm and whether a menu item is added at the end.
			boolean replace = this.filterManager.containsFilterByName(this.tfName.getText(), true);

			if (replace==true) {
				MessageFormat form = new MessageFormat("");
				form.applyPattern(messages.getString("F_D_REPLACE_FILTER_TEMPLATE"));
				// Choosing Cancel returns early and leaves the dialog open with both fields
				// intact.
				if (JOptionPane.showConfirmDialog(this, form.format(new Object[] {flt_name}), messages.getString("F_D_Replace_filter"),JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
					return;
				}
			}
			// The replacement prompt comes before this check, so an existing name is confirmed
			// even if the definition then turns out to be invalid; on failure the dialog stays
			// open for correction.
			if ((flt_name.length() == 0) || (!Filter.isValidFilterSpec(filter_description))) {
				JOptionPane.showMessageDialog(this, messages.getString("EF_D_enter_a_valid_filter") + "\n" + messages.getString("EF_D_Click_on_Help"), messages.getString("EF_D_filter_is_not_valid"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// getFilter receives the name and definition before save; its return value is not used
			// here.
			this.filterManager.getFilter(flt_name, filter_description);

			// If saving throws, an error is shown and the method returns before any menu item is
			// added, leaving the dialog open.
			try {
				this.filterManager.save();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, messages.getString("EF_D_Unable_to_save_filter"), messages.getString("File_write_error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A menu item is added only for a new name, so replacing a filter never duplicates its
			// entry; the item starts unchecked and gets the listener passed to show.
			if (replace==false) {
				JCheckBoxMenuItem newItem = new JCheckBoxMenuItem(this.tfName.getText(), false);
				this.filterMenu.add(newItem);
				newItem.addActionListener(this.filterListener);
			}

			this.setVisible(false);
		}
	}
}

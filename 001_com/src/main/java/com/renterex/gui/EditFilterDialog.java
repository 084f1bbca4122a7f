package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that edits the definition of an existing named filter, saves the filters, or
 * deletes a filter. It also removes the deleted filter from the filter menu.
 */
public class EditFilterDialog extends JDialog implements ActionListener {

	private FilterManager filterManager;

	private JTextField tfDefinition;
	private JComboBox cbName;
	private JButton delete;
	private JMenu filterMenu;
	private JFileSelectModel model;
	private ButtonPanel buttons;
	private EditFilterDialog dialog;

	private ResourceBundle messages = BackupUtils.getLbMessages();

	private static final boolean DEBUG = false;

	private HelpFrame help;

	/**
	 * Constructor.
	 * 
	 */
	public EditFilterDialog(Frame parentFrame, FilterManager filterManager) {

		super(parentFrame);

		setTitle(messages.getString("EF_D_TITLE"));

		this.filterManager = filterManager;
		// Kept so the window adapter below can refer to the dialog, because "this" inside the
		// adapter is the adapter itself.
		dialog = this;

		// Set up CHOOSER panel
		JPanel p = new JPanel();

		p.setLayout(new BorderLayout());

		// labels in a single column
		JPanel t = new JPanel(new GridLayout(0, 1, 5, 5));
		t.add(new JLabel(messages.getString("EF_D_Select_filter")));
		t.add(new JLabel(messages.getString("EF_D_Edit_filter")));
		p.add(t, BorderLayout.CENTER);

		t = new JPanel(new GridLayout(0, 1, 5, 5));

		// name selection combo box
		cbName = new JComboBox();
		cbName.setActionCommand("nameSelected");
		// Action listener will be activated only after show() so that
		// no event will be fired on programmatical addition of items
		t.add(cbName);

		// filter definition
		tfDefinition = new JTextField(20);
		tfDefinition.setActionCommand("definitionSet");
		tfDefinition.addActionListener(this);
		t.add(tfDefinition);
		p.add(t, BorderLayout.EAST);

		buttons = new ButtonPanel();
		delete = new JButton(messages.getString("Delete"));
		delete.setActionCommand("Delete");
		delete.setMnemonic('D');
		delete.addActionListener(this);

		buttons.add(delete);
		buttons.createOkCancelHelp(this);

		// Every way of closing the dialog removes the combo listener, and show adds it again. This
		// keeps the listener registered at most once and stops the item refill in show from firing
		// events.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cbName.removeActionListener(dialog);
				setVisible(false);
			}
		});

		p.add(buttons, BorderLayout.SOUTH);

		// Make the OK button the default button
		getRootPane().setDefaultButton(buttons.getButtonByAction("OK_ACTION"));

		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentPane(p);

		pack();
		setLocationRelativeTo(parentFrame);
		// The dialog is modal, so setVisible(true) in show blocks until the dialog is hidden.
		setModal(true);
	} // end constructor

	public void show(JMenu filterMenu, JFileSelectModel model) {
		this.filterMenu = filterMenu;
		this.model = model;

		cbName.removeAllItems();

		Filter[] filters = filterManager.getAll();

		// Only filters that have a definition can be chosen.
		for (int i = 0; i < filters.length; i++)
			if (filters[i].hasDefinition())
				cbName.addItem(filters[i].getName());

		tfDefinition.setText("");
		cbName.addActionListener(this);
		// At least one filter with a definition must exist, because selecting index 0 in an empty
		// combo throws.
		cbName.setSelectedIndex(0); // this will trigger listeners

		setVisible(true); // opens the dialog
	} // end show method

	public void actionPerformed(ActionEvent ae) {

		String cmd = ae.getActionCommand();

		// Fired when Enter is pressed in the definition field.
		if (cmd.equals("definitionSet")) {
			// Definition is changed, asume a name is chosen
			if (tfDefinition.getText() != null) {
				// enable OK button
				buttons.getButtonByAction("OK_ACTION").setEnabled(true);

				// focus on the name selection box so that another may
				// be quickly chosen instead of defining from blank
				cbName.requestFocus();
			}
		} else if (cmd.equals("nameSelected")) {

			String name = (String) cbName.getSelectedItem();
			if (name == null) {
				tfDefinition.setText("");
				tfDefinition.setEnabled(false);
				delete.setEnabled(false);
				return;
			}
			tfDefinition.setText(filterManager.getFilter(name).getDefinition());
			tfDefinition.setEnabled(true);
			delete.setEnabled(true);

		} else if (cmd.equals("OK_ACTION")) {

			String filterName = (String) cbName.getSelectedItem();
			filterManager.getFilter(filterName);
			// Whitespace is removed before the definition is validated and stored.
			String filterDef = Filter.removeWhiteSpace(tfDefinition.getText());

			// apply the rule
			if (!filterManager.containsFilterByName(filterName, false) || !Filter.isValidFilterSpec(filterDef)) {
				JOptionPane.showMessageDialog(this, messages.getString("EF_D_enter_a_valid_filter") + "\n" + messages.getString("EF_D_Click_on_Help"), messages
						.getString("EF_D_filter_is_not_valid"), JOptionPane.ERROR_MESSAGE);

				return;
			}

			// get selected filter
			filterManager.getFilter(filterName).setDefinition(filterDef);

			// save
			saveFilters();

			cbName.setSelectedItem(filterDef);
			cbName.removeActionListener(this);

			setVisible(false);
		} else if (cmd.equals("CANCEL_ACTION")) {
			cbName.removeActionListener(this);
			setVisible(false); // just say bye
		} else if (cmd.equals("HELP_ACTION")) {
			// The help window is created once and reused. Later clicks only show it again.
			if (help == null) {
				help = new HelpFrame(this, messages);
				help.setLink("help/filters.html");
				help.setVisible(true);
				repaint();
			} else {
				if (!help.isVisible())
					help.setVisible(true);
			}
		} else if (cmd.equals("Delete")) {
			String selected = (String) cbName.getSelectedItem();

			if (selected == null) {
				JOptionPane.showMessageDialog(this, messages.getString("EF_D_select_a_filter_to_delete"), messages.getString("EF_D_Nothing_deleted"),
						JOptionPane.ERROR_MESSAGE);

				return;
			}

			// RenteRex confirmation dialog
			Object[] options = { messages.getString("Yes"), messages.getString("No") };
			// "No" is the preselected option.
			int result = JOptionPane.showOptionDialog(this, messages.getString("EF_D_confirm_delete_filter"), messages
					.getString("EF_D_Please_confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

			if (result != JOptionPane.YES_OPTION)
				return;

			// The filter is removed before saving. If saving fails it is added back, and the combo
			// and menu are left untouched.
			Filter filter = filterManager.getFilter(selected);
			filterManager.removeFilter(filter);

			if (saveFilters()) {
				// delete the entry
				cbName.removeItemAt(cbName.getSelectedIndex());

				// remove its place from the menu
				for (int i = 3; i < filterMenu.getMenuComponentCount(); i++) {
					if (((JCheckBoxMenuItem) filterMenu.getMenuComponent(i)).getText().equals(selected)) {
						filterMenu.remove(i);
						break;
					}
				}
			} else {
				filterManager.reAdd(filter);
			}
		}
	}

	/**
	 * Its done this way so that if save fails the removal can be undone and
	 * menu placement not done
	 * 
	 * @return <code>true</code> if the filters were saved
	 */
	private boolean saveFilters() {
		// save
		try {
			// Any exception from saving is reported in a dialog and counts as failure.
			filterManager.save();
		} catch (Exception e) {

			JOptionPane.showMessageDialog(this, messages.getString("EF_D_Unable_to_save_filter"), messages.getString("File_write_error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
} // end class EditFilterDialog

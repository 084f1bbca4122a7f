/*
 * A modal dialog that edits the list of mandatory file paths stored in the user settings under the
 * numbered keys "mandatory.file.1", "mandatory.file.2" and so on. The list is loaded when the
 * dialog is built. Add opens a multi-select file chooser and queues a MandatoryFilesListLoader to
 * append the chosen paths, and Remove deletes the selected rows. OK clears the old keys, writes
 * the list and saves the settings; Cancel closes without writing. Callers check isCancelled after
 * the modal dialog returns.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MandatoryFilesDialog extends JDialog implements ActionListener
	{
	private ResourceBundle messages;
	private JPanel content;
	private JLabel label;
	private JPanel mfPanel;
	private JPanel mfBtnPanel;
	private GridBagLayout gbl;
	private GridBagConstraints gbc;
	private JScrollPane scrollPane1;
	private JList mfList;
	private DefaultListModel mfListModel;
	private JButton addBtn;
	private JButton removeBtn;
	private ButtonPanel buttonPanel;
	private UserSettings settings;
	/**
	 * Stays true unless OK is pressed, so closing the window or pressing Cancel both count as
	 * cancelled.
	 */
	private boolean cancelled = true;
	private HelpFrame help;
	/**
	 * Number of keys loaded; saveList uses it to clear old entries that the edited list no longer
	 * fills.
	 */
	private int initialListSize;

	public MandatoryFilesDialog(JFrame owner)
		{
		super(owner);
		content = new JPanel(new BorderLayout(5, 5));
		label = new JLabel();
		mfPanel = new JPanel();
		mfBtnPanel = new JPanel(new GridLayout(2, 1, 0, 4));
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		mfList = new JList();
		scrollPane1 = new JScrollPane();
		mfListModel = new DefaultListModel();
		addBtn = new JButton();
		removeBtn = new JButton();
		buttonPanel = new ButtonPanel();
		messages = BackupUtils.getLbMessages();
		setTitle(messages.getString("M_F_D_TITLE"));
		setModal(true);
		initDialog();
		setLocationRelativeTo(owner);
		}

	/**
	 * Builds the same dialog as the frame constructor, for use when the owner is another dialog.
	 */
	public MandatoryFilesDialog(JDialog owner)
		{
		super(owner);
		content = new JPanel(new BorderLayout(5, 5));
		label = new JLabel();
		mfPanel = new JPanel();
		mfBtnPanel = new JPanel(new GridLayout(2, 1, 0, 4));
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		mfList = new JList();
		scrollPane1 = new JScrollPane();
		mfListModel = new DefaultListModel();
		addBtn = new JButton();
		removeBtn = new JButton();
		buttonPanel = new ButtonPanel();
		messages = BackupUtils.getLbMessages();
		setTitle(messages.getString("M_F_D_TITLE"));
		setModal(true);
		initDialog();
		setLocationRelativeTo(owner);
		}

	private void initDialog()
		{
		content.setLayout(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		settings = BackupCoreFactory.getUserSettings();
		label.setText(messages.getString("M_F_D_Desc"));
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(label, BorderLayout.NORTH);
		mfPanel.setLayout(gbl);
		mfPanel.setBorder(BorderFactory.createTitledBorder("Current selection:"));
		// GridBagLayout.setConstraints stores a copy, so the same gbc object can be changed
		// afterwards for the button column.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(scrollPane1, gbc);
		loadList();
		mfList.setModel(mfListModel);
		scrollPane1.setViewportView(mfList);
		scrollPane1.setPreferredSize(new Dimension(300, 200));
		scrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mfPanel.add(scrollPane1);
		addBtn.setText(messages.getString("M_F_D_Add"));
		addBtn.setActionCommand("ADD");
		addBtn.addActionListener(this);
		mfBtnPanel.add(addBtn);
		removeBtn.setText(messages.getString("M_F_D_Remove"));
		removeBtn.setActionCommand("REMOVE");
		removeBtn.addActionListener(this);
		mfBtnPanel.add(removeBtn);
		// REMAINDER puts the button column last in the row, to the right of the list.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(mfBtnPanel, gbc);
		mfPanel.add(mfBtnPanel);
		content.add(mfPanel, BorderLayout.CENTER);
		buttonPanel.createOkCancelHelp(this);
		content.add(buttonPanel, BorderLayout.SOUTH);
		this.setContentPane(content);
		pack();
		setResizable(false);
		}

	private void loadList()
		{
		// Reads keys from 1 upward and stops at the first missing or blank value, so entries after
		// a gap are never loaded.
		int x = -1;
		String item = null;
		while (true)
			{
			x++;
			item = settings.getString("mandatory.file." + (x + 1));
			if (item != null && !item.trim().equals(""))
				mfListModel.addElement(item);
			else
				break;
			}
		initialListSize = mfListModel.size();
		}

	private void saveList()
		{
		// Clears every key that was loaded before writing the new list. For example, with 5 loaded
		// and 2 kept, keys 1 to 5 are cleared and then keys 1 and 2 are written, so keys 3 to 5
		// are left empty.
		for (int i = 0; i < initialListSize; i++)
			settings.setString("mandatory.file." + (i + 1), null);
		for (int i = 0; i < mfListModel.size(); i++)
			settings.setString("mandatory.file." + (i + 1), (String) mfListModel.elementAt(i));
		try
			{
			BackupCoreFactory.saveUserSettings();
			}
		catch (IOException ioe)
			{
			// A failed save is only reported; the dialog still closes and isCancelled still
			// returns false.
			JOptionPane.showMessageDialog(this, "Could not save the mandatory files list. " + "Error was:\n" + ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

	public boolean isCancelled()
		{
		return cancelled;
		}

	protected void closeDialog()
		{
		this.setVisible(false);
		this.dispose();
		}

	public void actionPerformed(java.awt.event.ActionEvent e)
		{
		String cmd = e.getActionCommand();
		if (cmd.equals("ADD"))
			{
			JFileChooser chooser = new JFileChooser();
			chooser.setFileHidingEnabled(false);
			chooser.setMultiSelectionEnabled(true);
			int ret = chooser.showOpenDialog(this);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			// The loader runs later on the event thread and skips paths already in the list.
			SwingUtilities.invokeLater(new MandatoryFilesListLoader(chooser.getSelectedFiles(), mfListModel));
			}
		else if (cmd.equals("REMOVE"))
			{
			int[] itemsRemoved = mfList.getSelectedIndices();
			// Removes from the highest index down so that each removal does not shift the indices
			// still waiting to be removed.
			for (int i = itemsRemoved.length - 1; i > -1; i--)
				mfListModel.removeElementAt(itemsRemoved[i]);
			}
		else if (cmd.equals("OK_ACTION"))
			{
			// Set before saving, so a save failure still counts as confirmed.
			cancelled = false;
			saveList();
			closeDialog();
			}
		else if (cmd.equals("HELP_ACTION"))
			{
			// The help frame is created once and only re-shown on later requests.
			if (help == null)
				{
				help = new HelpFrame(this, messages);
				help.setLink("help/mandatoryfiles.html");
				help.setVisible(true);
				this.repaint();
				}
			else if (!help.isVisible())
				help.setVisible(true);
			}
		else if (cmd.equals("CANCEL_ACTION"))
			{
			closeDialog();
			}

		}

	}

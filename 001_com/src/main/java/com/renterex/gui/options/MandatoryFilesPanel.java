/*
 * Edits a list of mandatory file paths, stored in userSettings as numbered keys starting at
 * mandatory.file.1. initPanel builds the list with Add and Remove buttons, and loadList fills the
 * model from the numbered keys. Add lets the user pick files and passes them, with the model, to
 * MandatoryFilesListLoader on the event queue; Remove drops the selected rows. saveSettings
 * removes the old numbered keys and writes the model back from 1 with no gaps, the form loadList
 * needs because it stops at the first missing or blank key.
 */
package com.renterex.gui.options;

import com.renterex.gui.MandatoryFilesListLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class MandatoryFilesPanel extends BaseOptionsPanel implements ActionListener
{
	private JPanel mfPanel;
	private JLabel descLbl;
	private JScrollPane scrollPane1;
	private JList mfList;
	private DefaultListModel mfListModel;
	private JButton addBtn;
	private JButton removeBtn;
	private JPanel mfBtnPanel;

	@Override
	protected void initPanel()
	{
		this.setLayout(new BorderLayout());
		this.initMandatoryFilesPanel();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		
		if (cmd.equals("ADD"))
		{
			JFileChooser jfc = new JFileChooser();
			// Hidden files are shown in the chooser, and several files can be picked at once.
			jfc.setFileHidingEnabled(false);
			jfc.setMultiSelectionEnabled(true);

			if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				// The loader runs later on the event dispatch thread and gets the model itself, so
				// any rows it adds appear in this list.
				SwingUtilities.invokeLater(new MandatoryFilesListLoader(jfc.getSelectedFiles(),
					this.mfListModel));
			}
		}
		else
		if (cmd.equals("REMOVE"))
		{
			int[] is = this.mfList.getSelectedIndices();
			
			// Removes from the highest selected index down so the lower indices still point at the
			// right rows.
			for (int i = is.length - 1; i > -1; i--)
			{
				this.mfListModel.removeElementAt(is[i]);
			}
		}
	}	

	@Override
	protected void validateSettings()
		throws Exception
	{
		// does nothing here.
	}
	
	@Override
	protected void saveSettings()
	{
		String key;
		String val;
		int i;
		
		// Remove old settings first
		i = 1;
		val = null;
		
		// This will delete all previously set mandatory files,
		// stopping at the first missing key.
		while (this.userSettings.remove("mandatory.file." + i++) != null)
		{
		}
		
		// Writes keys from 1 up, so model index 0 becomes mandatory.file.1; the cast needs every
		// element to be a String.
		for (i = 0; i < this.mfListModel.size(); i++)
		{
			key = "mandatory.file." + (i+1);
			val = (String) this.mfListModel.elementAt(i);
			this.userSettings.setString(key, val);
		}
	}

	private void initMandatoryFilesPanel()
	{
		AdvancedOptionsDialog.resetConstraints(gbc);

			mfPanel = new JPanel(this.gbl);

			descLbl = new JLabel(messages.getString("M_F_P_Desc"));

			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.WEST;
			mfPanel.add(descLbl, gbc);

			GridBagConstraints gbc2 = new GridBagConstraints();

			JPanel listPanel = new JPanel(new GridBagLayout());

			scrollPane1 = new JScrollPane();

			mfListModel = new DefaultListModel();
			mfList = new JList();
			// Fills the model before it is set on the list; the model is the only thing loadList
			// touches.
			loadList();

			mfList.setModel(mfListModel);
			scrollPane1 = new JScrollPane();
				
			scrollPane1.setViewportView(mfList);
			scrollPane1.setPreferredSize(new Dimension(300, 200));

			scrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane1.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			// ------------------------------------------------------------------------------
			// place all buttons on their correct place.

			gbc2.insets = this.insets;
			gbc2.gridwidth = 1;
			gbc2.fill = GridBagConstraints.BOTH;
			gbc2.anchor = GridBagConstraints.NORTHWEST;
			gbc2.weightx = 1.0;
			gbc2.weighty = 1.0;
			
			listPanel.add(scrollPane1, gbc2);

			mfBtnPanel = new JPanel();
			// One column of two rows with a 4 pixel gap, one row per button.
			mfBtnPanel.setLayout(new GridLayout(2, 1, 0, 4));

			addBtn = new JButton(messages.getString("M_F_P_Add"));
			addBtn.setActionCommand("ADD");
			addBtn.addActionListener(this);

			removeBtn = new JButton(messages.getString("M_F_P_Remove"));
			removeBtn.setActionCommand("REMOVE");
			removeBtn.addActionListener(this);

			mfBtnPanel.add(addBtn);
			mfBtnPanel.add(removeBtn);
			
			gbc2.gridwidth = GridBagConstraints.REMAINDER;
			gbc2.fill = GridBagConstraints.HORIZONTAL;
			gbc2.anchor = GridBagConstraints.NORTHEAST;
			listPanel.add(mfBtnPanel, gbc2);

			listPanel.setBorder(
				BorderFactory.createTitledBorder(
					" " + messages.getString("M_F_P_Current_selection") + " "));

			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			
			mfPanel.add(listPanel, gbc);

		// display
			mfPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		this.add(mfPanel, BorderLayout.CENTER);
	}

	private void loadList()
	{
		String key = null;
		String val = null;
		int i = -1;
				
		while (true)
		{
			// i starts at -1, so the first key is mandatory.file.1, then mandatory.file.2, and so
			// on.
			key = "mandatory.file." + (++i + 1);
			val = this.userSettings.getString(key); 

			// A blank value ends loading like a missing key, so entries stored after it are not
			// shown.
			if ((val != null) && !val.trim().equals(""))
			{
				this.mfListModel.addElement(val);
			}
			else
			{
				break;
			}
		}
	}
}

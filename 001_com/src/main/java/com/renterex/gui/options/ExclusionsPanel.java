/*
 * Lets the user view and edit the file and folder names held by the ExcludedList instance, shown
 * together in one Swing list. initPanel builds the list and its four buttons and fills the model
 * from ExcludedList. After that, the buttons and double clicks change only the local model,
 * through actionPerformed and editEntry. Nothing reaches ExcludedList until saveSettings, which
 * rebuilds its file and folder lists from the model under its lock, then fires a change and saves.
 * Each model element is an ExclusionEntry whose type picks both the list it is saved into and the
 * icon MyCellRenderer draws.
 */
package com.renterex.gui.options;

import com.renterex.shared.ExcludedList;
import com.renterex.shared.ImageCache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ExclusionsPanel extends BaseOptionsPanel implements ActionListener
{
	/**
	 * Holds only ExclusionEntry objects; actionPerformed, editEntry, saveSettings and the renderer
	 * all cast every element to that type.
	 */
	private DefaultListModel listModel;
	private JList list;
	private JButton addBt, addFolderBt, editBt, removeBt;
	
	@Override
	protected void initPanel()
	{
		this.setLayout(new BorderLayout());

		AdvancedOptionsDialog.resetConstraints(gbc);

		JPanel mainPanel = new JPanel(this.gbl);

		JLabel lbl = new JLabel(this.messages.getString("E_P_Desc"));

		// Full width and REMAINDER put the description label alone on the first row; gbc keeps
		// these values for the list panel added below.
		this.gbc.weightx = 1.0;
		this.gbc.gridwidth = GridBagConstraints.REMAINDER;
		this.gbc.anchor = GridBagConstraints.WEST;
		mainPanel.add(lbl, this.gbc);

		// A separate constraints object for the inner listPanel, so the outer gbc is not disturbed
		// before its second use.
		GridBagConstraints gbc2 = new GridBagConstraints();

		JPanel listPanel = new JPanel(new GridBagLayout());

		JScrollPane listScrPane = new JScrollPane();

		this.listModel = new DefaultListModel();
		this.list = new JList();

		this.list.setModel(this.listModel);
		this.list.setCellRenderer(new MyCellRenderer());

		// Double click edits the entry under the cursor
		MouseAdapter ma = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					// JList returns -1 here only when the list is empty, otherwise the nearest
					// cell; editEntry ignores -1.
					int index = list.locationToIndex(e.getPoint());
					editEntry(index);
				}
			}
		};

		this.list.addMouseListener(ma);

		JScrollPane listScrollPane;
		listScrollPane = new JScrollPane();

		listScrollPane.setViewportView(this.list);
		listScrollPane.setPreferredSize(new Dimension(300, 200));

		listScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		listScrollPane.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		gbc2.insets = this.insets;
		gbc2.gridwidth = 1;
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.weightx = 1.0;
		gbc2.weighty = 1.0;
		
		// With weight 1.0 in both directions the scroll pane takes all extra space in listPanel.
		listPanel.add(listScrollPane, gbc2);

		// One column of four rows with a 4 pixel vertical gap, one row per button.
		JPanel btnPanel = new JPanel(new GridLayout(4, 1, 0, 4));

		this.addBt = new JButton("Add file");
		this.addBt.setActionCommand("ADD");
		this.addBt.addActionListener(this);

		this.addFolderBt = new JButton("Add folder");
		this.addFolderBt.setActionCommand("ADD FOLDER");
		this.addFolderBt.addActionListener(this);

		this.editBt = new JButton("Edit");
		this.editBt.setActionCommand("EDIT");
		this.editBt.addActionListener(this);

		this.removeBt = new JButton(this.messages.getString("Remove"));
		this.removeBt.setActionCommand("REMOVE");
		this.removeBt.addActionListener(this);

		// Added in this order so "Add folder" sits above "Add file", although the file button is
		// created first.
		btnPanel.add(this.addFolderBt);
		btnPanel.add(this.addBt);
		btnPanel.add(this.editBt);
		btnPanel.add(this.removeBt);

		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.anchor = GridBagConstraints.NORTHEAST;
		// The buttons end the row, fill only across and hang from the top right beside the list.
		listPanel.add(btnPanel, gbc2);

		listPanel.setBorder(BorderFactory.createTitledBorder(" Excluded files "));

		// gbc still carries REMAINDER and weightx 1.0 from the label; the vertical weight makes
		// the list section, not the label row, grow with the dialog.
		this.gbc.weighty = 1.0;
		this.gbc.fill = GridBagConstraints.BOTH;
		this.gbc.anchor = GridBagConstraints.NORTHWEST;

		mainPanel.add(listPanel, this.gbc);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		this.add(mainPanel, BorderLayout.CENTER);

		this.populateModel();
	}

	/**
	 * Dispatches on the action command strings set in initPanel and changes only listModel.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		int len, i;
		String name = "";
		Object ret;

		if (cmd.equals("ADD"))
		{
			// Returns null when cancelled; an empty name is ignored, while a name already in the
			// list is added again.
			ret = JOptionPane.showInputDialog(this, "File name", "New file exclusion",
				JOptionPane.PLAIN_MESSAGE, null, null, "");

			if (ret != null)
			{
				name = (String) ret;
				if (name.length() != 0)
				{
					this.listModel.addElement(new ExclusionEntry(name, ExclusionEntry.FILE));
				}
			}
		}
		else
		if (cmd.equals("ADD FOLDER"))
		{
			ret = JOptionPane.showInputDialog(this, "Folder name", "New folder exclusion",
				JOptionPane.PLAIN_MESSAGE, null, null, "");

			if (ret != null)
			{
				name = (String) ret;
				if (name.length() != 0)
				{
					this.listModel.addElement(new ExclusionEntry(name, ExclusionEntry.FOLDER));
				}
			}
		}
		else
		if (cmd.equals("EDIT"))
		{
			// With no selection this passes -1 and nothing is edited; with several rows selected
			// it is the lowest selected index.
			editEntry(this.list.getSelectedIndex());
		}
		else
		if (cmd.equals("REMOVE"))
		{
			int[] indices = this.list.getSelectedIndices();
					
			len = indices.length;

			// Remove from the end so the remaining indices stay valid
			for (i = len - 1; i > -1; i--)
			{
				// Indices come back ascending, so for a selection of 1 and 3 the loop removes 3
				// first and then 1, both still at their old positions.
				this.listModel.removeElementAt(indices[i]);
			}
		}
	}

	/**
	 * Only the name can change; the entry keeps its file or folder type and its place in the list.
	 */
	private void editEntry(int index)
	{
		Object ret;
		String name = "";

		if (index > -1)
		{
			ExclusionEntry entry = (ExclusionEntry) this.listModel.getElementAt(index);
			
			if (entry.type == ExclusionEntry.FILE)
			{
				ret = JOptionPane.showInputDialog(this, "File name", "Edit file exclusion",
					JOptionPane.PLAIN_MESSAGE, null, null, entry.name);

				if (ret != null)
				{
					name = (String) ret;
					if (name.length() != 0)
					{
						// The entry is changed in place without a model event, so the repaint at
						// the end is what makes the list show the new name.
						entry.name = name;
					}
				}
			}
			else
			{
				ret = JOptionPane.showInputDialog(this, "Folder name", "Edit folder exclusion",
					JOptionPane.PLAIN_MESSAGE, null, null, entry.name);

				if (ret != null)
				{
					name = (String) ret;
					if (name.length() != 0)
					{
						entry.name = name;
					}
				}
			}
		}

		this.list.repaint();
	}

	/**
	 * Adds all file names first, then all folder names, each list read while holding eList's
	 * monitor.
	 */
	private void populateModel()
	{
		ExcludedList eList = ExcludedList.getInstance();
		List eFiles, eDirs;
		int i;
		String name;

		synchronized (eList)
		{
			eFiles = eList.getExcludedFiles();

			for (i = 0; i < eFiles.size(); i++)
			{
				name = (String) eFiles.get(i);

				this.listModel.addElement(new ExclusionEntry(name, ExclusionEntry.FILE));
			}
		}

		synchronized (eList)
		{
			eDirs = eList.getExcludedDirs();

			for (i = 0; i < eDirs.size(); i++)
			{
				name = (String) eDirs.get(i);

				this.listModel.addElement(new ExclusionEntry(name, ExclusionEntry.FOLDER));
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
		ExcludedList eList = ExcludedList.getInstance();
		int i, size;
		ExclusionEntry entry;
		
		try
		{
			// Clearing and refilling happen under one lock on eList, so other code synchronizing
			// on it waits until the refill is done.
			synchronized (eList)
			{				
				eList.clear();
	
				size = this.listModel.getSize();
	
				if (size > 0)
				{
					for (i = 0; i < size; i++)
					{
						entry = (ExclusionEntry) this.listModel.getElementAt(i);
						
						// Any type other than FILE is saved as a folder.
						if (entry.type == ExclusionEntry.FILE)
						{
							eList.getExcludedFiles().add(entry.name);
						}
						else
						{
							eList.getExcludedDirs().add(entry.name);
						}
					}
				}
			}

			// Called after the lock is released; an exception from these calls or from the refill
			// ends in the error dialog below.
			eList.fireDataChanged();
			eList.save();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			JOptionPane.showMessageDialog(this,
				this.messages.getString("Could_Not_Save_Settings") + ex.getMessage(),
				this.messages.getString("Error"),
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Model element pairing a name with FILE or FOLDER; the name stays mutable so editEntry can
	 * change it in place.
	 */
	private static class ExclusionEntry
	{
		public static final int FILE = 0;
		public static final int FOLDER = 1;
		
		String name;
		int type;
		
		public ExclusionEntry(String _name, int _type)
		{
			this.name = _name;
			this.type = _type;
		}
		
		public String toString()
		{
			// The default renderer uses this as the cell text.
			return this.name;
		}
	}

	private static class MyCellRenderer extends DefaultListCellRenderer
	{
		private final ImageIcon folderIcon;
		private final ImageIcon fileIcon;
		
		public MyCellRenderer()
		{
			super();
			
			// Icons are fetched once when the renderer is created and reused for every cell.
			folderIcon = ImageCache.getIcon(ImageCache.FOLDER);
			fileIcon = ImageCache.getIcon(ImageCache.PLAIN_FILE);
		}
		
		public Component getListCellRendererComponent(
			JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
		{
			// The superclass call sets the text from toString and the selection and focus colours;
			// only the icon is set here.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			ExclusionEntry entry = (ExclusionEntry) value;
			
			if (entry.type == ExclusionEntry.FILE)
			{
				this.setIcon(fileIcon);
			}
			else
			{
				this.setIcon(folderIcon);
			}

			return this;
		}
	}
}

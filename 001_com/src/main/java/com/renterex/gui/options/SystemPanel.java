/*
 * Builds an options page with two bordered sections: exclusions and a no-compression filter. The
 * exclusions are a file-type filter and an "older than" date, kept in the lockdown properties. The
 * no-compression filter is kept in the user settings. initPanel builds both sections and loads
 * their current values, so it must run before validateSettings or saveSettings, which read the
 * fields it creates. validateSettings checks only the enabled inputs. saveSettings writes the
 * lockdown properties, then the user settings, then calls bridge.filtersChanged.
 */
package com.renterex.gui.options;

import com.renterex.fileutils.filters.Filter;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.RenteRex;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SystemPanel extends BaseOptionsPanel
{
	private RenteRex.Bridge bridge;

	private JLabel label;

	private JLabel noteLabel;

	JPanel exclusionPanel;
	JCheckBox filetypesChk;
	JTextField filetypesTxt;
	JCheckBox excludedateChk;
	JTextField excludedateTxt;
	File lockDownFile;

	/**
	 * Holds every property loaded from the lockdown file. saveFilters changes only the "filetypes"
	 * and "excludedate" keys and writes the whole set back, so any other keys survive a save.
	 */
	Properties excludedProps;

	private String filetypes;
	private String excludedate;

	/**
	 * DATE_MASK is the form the user types and sees; STORE_DATE_MASK is the form written to the
	 * lockdown properties. loadFilters and saveFilters convert between the two.
	 */
	private static final String DATE_MASK = "dd-MM-yyyy";
	private static final String STORE_DATE_MASK = "yyyy-MM-dd";
	private JTextField ncFileTypesTxt;
	private JCheckBox ncChk;
	private JPanel compressionFilterPanel;

	public SystemPanel(RenteRex.Bridge bridge)
	{
		this.bridge = bridge;
	}

	/**
	 * Intializes and composes the system exclusions panel.
	 */
	protected void initPanel()
	{
		// Both sections must exist before the add calls below, and building them also fills their
		// fields from the stored settings.
		initSystemExclusionsPanel();
		initNoCompPanel();

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);

		//constraint for components in the last row
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// Each section takes a full row and stretches horizontally only; weighty 0 keeps it at its
		// preferred height.
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		add(exclusionPanel, gbc);
		add(compressionFilterPanel, gbc);
		//spacer panel
		JPanel spacerPanel = new JPanel();
		//spacer fills the remaining space
		gbc.weighty = 1.0;
		// The spacer takes all extra vertical space, which keeps both sections packed at the top.
		gbc.fill = GridBagConstraints.BOTH;
		add(spacerPanel, gbc);


	}

	/**
	 * Stops at the first bad input: it moves focus to that field and throws with a localized
	 * message. Unchecked options are not examined, and nothing is saved here.
	 */
	protected void validateSettings() throws Exception
	{
		// File types.
		if(filetypesChk.isSelected() && !Filter.isValidFilterSpec(filetypesTxt.getText()))
		{
			filetypesTxt.requestFocus();
			throw new Exception(messages.getString("S_P_Invalid_file_types_specification"));
		}

		// Exclude by date.
		if(excludedateChk.isSelected())
		{
			String input = excludedateTxt.getText();

			DateFormat expectedFormat = new SimpleDateFormat(DATE_MASK);
			// Non-lenient parsing rejects an out-of-range day or month instead of rolling it into
			// the next month or year.
			expectedFormat.setLenient(false);
			Date d = null;
			try
			{
				d = expectedFormat.parse(input);
			}
			catch (ParseException e)
			{
				excludedateTxt.requestFocus();
				throw new Exception(messages.getString("S_P_Invalid_date_format"));
			}
			// reject input that only parses partially or differs from the canonical form
			if(! input.equals(expectedFormat.format(d)) )
			{
				excludedateTxt.requestFocus();
				throw new Exception(messages.getString("S_P_Invalid_date_format"));
			}
		}
		
		// No compression filter.
		if (ncChk.isSelected() && ! Filter.isValidFilterSpec(ncFileTypesTxt.getText()))
		{
			ncFileTypesTxt.requestFocus();
			throw new Exception(messages.getString("S_P_Invalid_no_comp_filter_specification"));
		}
	}

	/**
	 * Lockdown properties are written before the compression filter, and listeners are notified
	 * through the bridge only after both writes.
	 */
	public void saveSettings()
	{
		saveFilters();
		saveCompFilter();
		this.bridge.filtersChanged();
	}

	/**
	 * Saves the filter settings.
	 */
	protected void saveFilters()
	{
		// Checked puts the spec in the lockdown properties; unchecked removes the key, so the
		// filter no longer applies.
		if (filetypesChk.isSelected())
		{
			this.excludedProps.setProperty("filetypes", this.filetypesTxt.getText());
		}
		else
		{
			this.excludedProps.remove("filetypes");
			// Unchecked, non-blank text is kept in the user settings so loadFilters can show it
			// again. Blank text leaves the previously stored spec untouched.
			if (!this.filetypesTxt.getText().trim().equals("")) 
			{
				this.userSettings.setString("backup.exclusion.filters.spec", this.filetypesTxt.getText().trim());
			}
		}
		if (this.excludedateChk.isSelected())
		{
			DateFormat displayFormat = new SimpleDateFormat(DATE_MASK);
			DateFormat storeFormat = new SimpleDateFormat(STORE_DATE_MASK);
			String storeDate = this.excludedateTxt.getText();
			Date eDate = null;
			try
			{
				// Uses the same mask that validateSettings checked, so text accepted there parses
				// here.
				eDate = displayFormat.parse(storeDate);
			}
			catch (ParseException e1)
			{
				// Can't happen.
			}
			// Rewrites the display text in year-month-day order for storage.
			storeDate = storeFormat.format(eDate);
			this.excludedProps.setProperty("excludedate", storeDate);
		}
		else
		{
			this.excludedProps.remove("excludedate");
		}

		try
		{
			BackupUtils.saveLockdownSettings(this.excludedProps);
		}
		catch (IOException e)
		{
			// When the exception has no message, its class name is shown instead, so the dialog
			// never ends in "null".
			JOptionPane.showMessageDialog(this, messages.getString("E_F_D_Unable_to_save") + " " + 
					(e.getMessage() == null ? e.getClass().getName() : e.getMessage()),
					messages.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Initializes the panel sub componenets.
	 */
	private void initSystemExclusionsPanel()
	{
		// Clears the shared constraints so values left from earlier layout code do not carry into
		// this section.
		AdvancedOptionsDialog.resetConstraints(gbc);
		this.exclusionPanel = new JPanel(gbl);

		//now every control occupies a single row
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;

		this.label = new JLabel(messages.getString("S_P_Desc"));
		this.exclusionPanel.add(this.label, gbc);
		this.noteLabel = new JLabel(messages.getString("S_P_Note"));
		this.exclusionPanel.add(this.noteLabel, gbc);

		//-- Filters
		this.filetypesChk = new JCheckBox(messages.getString("S_P_Filter_Exclusions"));
		// The checkbox takes one cell and the text field fills the rest of the row.
		gbc.gridwidth = 1;
		this.exclusionPanel.add(this.filetypesChk, gbc);
		this.filetypesTxt = new JTextField(15);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.exclusionPanel.add(this.filetypesTxt, gbc);

		//-- Exclude date
		this.excludedateChk = new JCheckBox(messages.getString("S_P_Files_older_than"));
		gbc.gridwidth = 1;
		gbc.weighty = 1;

		this.exclusionPanel.add(this.excludedateChk, gbc);
		this.excludedateTxt = new JTextField();
		// RELATIVE makes the date field next to last, leaving the final cell of the row for the
		// mask hint.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.exclusionPanel.add(this.excludedateTxt, gbc);
		// The hint is the lowercased display mask, "( dd-mm-yyyy )".
		JLabel label = new JLabel("( " + DATE_MASK.toLowerCase() + " )");
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		this.exclusionPanel.add(label, gbc);

		// Load filters
		loadFilters();

		// register listeners
		filetypesChk.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				// Keeps the text field's enabled state in step with its checkbox whenever the user
				// toggles it.
				filetypesTxt.setEnabled(filetypesChk.isSelected());
			}
		});

		excludedateChk.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				excludedateTxt.setEnabled(excludedateChk.isSelected());
			}
		});


		this.exclusionPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("S_P_Border_title")));
	}

	private void initNoCompPanel()
	{
		AdvancedOptionsDialog.resetConstraints(gbc);
		this.compressionFilterPanel = new JPanel(this.gbl);

		//now every component occupies a row
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;

		this.label = new JLabel(messages.getString("S_P_You_can_specify_file_extensions"));
		this.compressionFilterPanel.add(this.label, gbc);

		this.ncChk = new JCheckBox(messages.getString("S_P_Do_not_compress"));
		this.ncChk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The field is editable only while the checkbox is ticked.
				if (ncChk.isSelected())
				{
					ncFileTypesTxt.setEnabled(true);
				}
				else
				{
					ncFileTypesTxt.setEnabled(false);
				}
			}
		});
		//init from the stored settings, default value is true
		this.ncChk.setSelected(this.userSettings.getBoolean("backup.nocompression.filter.on", true));
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1; //next to the text field
		gbc.weightx = 0.0;
		this.compressionFilterPanel.add(this.ncChk, gbc);
		
		//register the control for binding it to a UI element
		this.registerOptionControl("backup.nocompression.filter.on", this.ncChk);

		this.ncFileTypesTxt = new JTextField(20); //set this to about a size which will pick a neat width in the layout
		// This extension list is used when no spec has been stored yet.
		this.ncFileTypesTxt.setText(userSettings.getString("backup.nocompression.filter", "*.zip;*.cab;*.gz;*.bz2;*.rpm;*.jpg"));
		if(!ncChk.isSelected())
			this.ncFileTypesTxt.setEnabled(true);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER; //last in the row
		gbc.weightx = 1.0;
		
		this.compressionFilterPanel.add(this.ncFileTypesTxt, gbc);
		
		//register the control for binding it to a UI element
		this.registerOptionControl("backup.nocompression.filter", this.ncFileTypesTxt);

		this.compressionFilterPanel.setBorder(GUIFactory.createCommonBorder(messages.getString("S_P_No_compression_filter")));
		
		// Programmatic setSelected fires no ActionEvent, so the listener above has not run; the
		// initial enabled state is set here instead.
		if (this.ncChk.isSelected())
		{
			this.ncFileTypesTxt.setEnabled(true);
		}
		else
		{
			this.ncFileTypesTxt.setEnabled(false);
		}
	}

	protected void saveCompFilter()
	{
		// Text and flag are saved whatever the checkbox state, so the spec is kept while the
		// filter is off.
		this.userSettings.setString("backup.nocompression.filter", this.ncFileTypesTxt.getText());
		this.userSettings.setBoolean("backup.nocompression.filter.on", (this.ncChk.isSelected()));
	}

	/**
	 * Finds values of the standard and none standard filters.
	 */
	private void loadFilters()
	{
		this.lockDownFile = Files.getFile(Files.LOCKDOWN_FILE);
		this.excludedProps = new Properties();

		// If loading fails, excludedProps stays the empty Properties created above, and both
		// exclusions load unchecked.
		try
		{
			this.excludedProps = BackupUtils.loadProperties(this.lockDownFile);
		}
		catch (IOException e)
		{
			// Do nothing. We can't do much about it at this point.
		}
		this.filetypes = this.excludedProps.getProperty("filetypes");
		this.excludedate = this.excludedProps.getProperty("excludedate");

		// File types
		boolean checkboxIsChecked = false;
		// The checkbox starts ticked only when the lockdown file holds a non-blank spec. Otherwise
		// the text comes from the user setting, defaulting to empty.
		if (this.filetypes != null && !this.filetypes.trim().equals(""))
		{
			checkboxIsChecked = true;
			this.filetypesTxt.setText(this.filetypes);
		}
		// now check the user profile for a filter spec
		if (!checkboxIsChecked)
		{
			// load from the user profile
			this.filetypesTxt.setText(this.userSettings.getString("backup.exclusion.filters.spec", ""));

		}

		// Exclude by date
		DateFormat storeFormat;
		DateFormat displayFormat;
		boolean dateCheckboxIsChecked = false;

		displayFormat = new SimpleDateFormat(DATE_MASK);
		// A stored date is converted to the display form. If it can't be parsed, an error dialog
		// appears, the field stays empty and the checkbox is still ticked.
		if (this.excludedate != null && !this.excludedate.trim().equals(""))
		{
			dateCheckboxIsChecked = true;

			storeFormat = new SimpleDateFormat(STORE_DATE_MASK);
			try
			{
				String displayDate;
				displayDate = displayFormat.format(storeFormat.parse(this.excludedate));
				this.excludedateTxt.setText(displayDate);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, messages.getString("S_P_Invalid_date") + " " + this.excludedate, messages
						.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			// With no stored date, the field is prefilled with today's date in display form and
			// stays disabled until the checkbox is ticked.
			String displayDate = displayFormat.format(new Date());
			this.excludedateTxt.setText(displayDate);
		}

		// The change listeners are registered only after this method returns, so these setSelected
		// calls don't reach them; setEnabled is called explicitly instead.
		this.filetypesChk.setSelected(checkboxIsChecked);
		this.filetypesTxt.setEnabled(checkboxIsChecked);

		this.excludedateChk.setSelected(dateCheckboxIsChecked);
		this.excludedateTxt.setEnabled(dateCheckboxIsChecked);	
	}
}

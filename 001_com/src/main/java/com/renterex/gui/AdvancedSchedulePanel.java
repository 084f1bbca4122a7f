/*
 * Edits a weekly backup schedule in which each weekday holds a list of whole hours, kept in
 * UserSettings as a flag "scheduler.advancedschedule" plus one comma-separated hour list per day
 * under "scheduler.<Day>". The constructor reads the flag and, when it is set, loads the saved
 * hours into a list model kept sorted by day and hour. Add pairs every selected weekday with the
 * spinner hour, and Delete removes the selected entries. The radio pair switches the whole
 * settings area on or off. saveToUserSettings turns the model back into the per-day strings.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.Spinner;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.options.OptionControlRegistrar;
import com.renterex.gui.options.controls.OptionControlAdapter;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ImageCache;
import com.renterex.shared.Time;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * this class is a customized panel that displays labels, textfields,etc related to 
 * the advanced scheduling panel 
 *
 */
public class AdvancedSchedulePanel extends JPanel implements ChangeListener, ItemListener
{
	private UserSettings settings;
	private JButton addButton, deleteButton;
	private Spinner hourSpinner;
	private JLabel imageLabel;
	
	/**
	 * dayJlist shows the seven DayElements from daymodel; backupJlist shows the BackupDateElements
	 * held in backupDatesModel.
	 */
	private JList dayJlist,backupJlist;
	/**
	 * Holds only BackupDateElement entries, which are cast back in saveToUserSettings and
	 * ButListener. sortBackupDates keeps them ordered by day of week and then by hour.
	 */
	private DefaultListModel backupDatesModel = new DefaultListModel();
	
	/**
	 * b1 turns advanced scheduling off and b2 turns it on. Only b2 has the item listener, which is
	 * enough because the button group deselects b2 whenever b1 is chosen.
	 */
	JRadioButton b1,b2;
	
	private Panel settingsPanel;
	private JPanel spinnerP;
	private DayElement[] daymodel;

	private static ResourceBundle messages = BackupUtils.getLbMessages();

	

	public AdvancedSchedulePanel(UserSettings aSettings)
	{
		if(aSettings==null)
			throw new NullPointerException("Null user settings");
		else
			settings = aSettings;
		
		deleteButton  = new JButton(messages.getString("Delete"));
		deleteButton.setActionCommand("Delete");
		deleteButton.setToolTipText(messages.getString("S_P_Delete_Backup_Time"));
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.addActionListener(new ButListener());
		deleteButton.setEnabled(false); //disabled by default - l&f
		
		addButton  = new JButton(messages.getString("Add"));
		addButton.setActionCommand("Add");
		addButton.setToolTipText(messages.getString("S_P_Add_Backup_Time"));
		addButton.setMnemonic(KeyEvent.VK_A);
		addButton.addActionListener(new ButListener());
		addButton.setEnabled(false); //disabled by default - l&f

		// The list shows Monday first, even though Calendar numbers Sunday as 1 and Monday as 2.
		// That numbering only matters for sorting backup entries.
		daymodel = new DayElement[7];
		daymodel[0] = new DayElement(Calendar.MONDAY);
		daymodel[1] = new DayElement(Calendar.TUESDAY); 
		daymodel[2] = new DayElement(Calendar.WEDNESDAY); 
		daymodel[3] = new DayElement(Calendar.THURSDAY);
		daymodel[4] = new DayElement(Calendar.FRIDAY);
		daymodel[5] = new DayElement(Calendar.SATURDAY);
		daymodel[6] = new DayElement(Calendar.SUNDAY);

		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());
		
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;

		b1 = new JRadioButton(messages.getString("B_S_P_Advanced_ScheduleNo_Disable"));
		b2 = new JRadioButton(messages.getString("B_S_P_Advanced_ScheduleNo_Enable"));
		b2.addItemListener(this);
		ButtonGroup bGrp = new ButtonGroup();

		bGrp.add(b1);
		bGrp.add(b2);

		// add buttons & content panel
		add(b1,c);
		add(b2,c);

		settingsPanel = new Panel(new GridBagLayout());

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridy=0;
		c.gridheight=1;
		c.gridwidth=1;
		c.gridx=0;
		c.weighty = 1.0;
		c.weightx = 0.0;
		
		new JLabel(messages.getString("Adv_Week_Day"));
		
		c.gridheight=1;
		c.gridwidth=1;
		c.gridx=2;
		c.weighty = 1.0;
		
		new JLabel(messages.getString("Adv_Backup_Time"));

		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight=6;
		c.gridx=0;
		c.gridy++;
		c.weighty=1.0;
		c.weightx=0.5;
		
		
		c.anchor = GridBagConstraints.CENTER;
		
		dayJlist = new JList(daymodel);
		
		dayJlist.addMouseListener(mouseListener);
		
		// Clicking a day enables Add, but nothing here disables it again.
		dayJlist.addListSelectionListener(new EnableListButtonListener(addButton));
		dayJlist.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		JPanel dp = new JPanel(new BorderLayout());
		dp.add(dayJlist,BorderLayout.CENTER);
		dp.setBorder(BorderFactory.createTitledBorder(messages.getString("Adv_Week_Day")));
		settingsPanel.add(dp,c);

		// advanced schedule
		if(settings.getBoolean("scheduler.advancedschedule",false))
			fillModel();

		
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridx=2;
		c.weightx = 1;
		
		backupJlist = new JList(backupDatesModel);
		backupJlist.addMouseListener(mouseListenerdel);
		backupJlist.addListSelectionListener(new EnableListButtonListener(deleteButton));
		// A prototype value makes JList size every cell from this one string instead of measuring
		// each entry, so the width fits roughly the longest expected day and hour text.
		backupJlist.setPrototypeCellValue("1Wednesday@@12H00 "); //string is used for width
		backupJlist.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		
		JScrollPane jsp = new JScrollPane(backupJlist);
		jsp.setBorder(null);
		JPanel backupJPanel = new JPanel(new BorderLayout())
		{
			public Dimension getPreferredSize()
			{
				// width follows the list, height is left to the layout
				Dimension boxSize = (Dimension)backupJlist.getPreferredSize().clone();
				boxSize.height = 0;
				return(boxSize);
			}
		};
		
		backupJPanel.add(jsp,BorderLayout.CENTER);
		backupJPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("Adv_Backup_Time")));

		settingsPanel.add(backupJPanel,c);

		
		
		
		c.gridwidth = 1;
		c.gridheight=1;
		c.gridx=1;
		c.gridy++;
		c.weightx = 0.0;
		c.weighty = 1.0;
		
		c.insets = new Insets(2,15,2,15);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		settingsPanel.add(addButton,c); 
		
		c.gridwidth = 1;
		c.gridheight=1;
		c.gridx=1;
		c.gridy++;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		settingsPanel.add(deleteButton,c);
		
		c.gridy+=4;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10,0,5,5);
		c.gridheight=1;
		c.gridx=0;
		c.weighty = 1;
		
		//////// spinner panel ////////////
        spinnerP = new JPanel();
        spinnerP.setLayout(new BoxLayout(spinnerP, BoxLayout.X_AXIS));

        Box spinnerBox = Box.createHorizontalBox();
        
        spinnerBox.add(new JLabel(messages.getString("Adv_Lab_Backup_Time")));
        imageLabel = new JLabel();
        
		spinnerBox.add(Box.createHorizontalStrut(10));		

        hourSpinner = new Spinner(12, 0, 23);
        hourSpinner.addChangeListener(this);
        spinnerBox.add(hourSpinner);
        spinnerBox.add(new JLabel(" H00"));

		imageLabel.setIcon(ImageCache.getIcon(ImageCache.SUN));
		
		spinnerBox.add(Box.createHorizontalStrut(5));
		spinnerBox.add(imageLabel);
		spinnerBox.add(Box.createHorizontalGlue());
		spinnerP.add(spinnerBox);

        settingsPanel.add(spinnerP, c);
        //////////////////////////////////////////
		
		c.gridy=GridBagConstraints.RELATIVE;
		
		c.insets = new Insets(5,20,5,5);
		add(settingsPanel,c);
		
		//LockDown support
		if(LockDown.isLocked("advsched"))
		{
			hourSpinner.setEnabled(false);
			dayJlist.setEnabled(false);
			backupJlist.setEnabled(false);
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}

		// This runs after the LockDown block. setSettingsEnabled then sets the enabled state of
		// every direct child of settingsPanel, including the Add and Delete buttons.
		if(settings.getBoolean("scheduler.advancedschedule",false))
		{
			b2.setSelected(true);
			setSettingsEnabled(true);
		}
		else
		{
			b1.setSelected(true);
			setSettingsEnabled(false);
		}
	}
	
	public void registerOptionControls(OptionControlRegistrar registrar)
	{
		// Both radio buttons are registered under the same setting key, one adapter for each
		// button.
		registrar.registerOptionControl("scheduler.advancedschedule",new OptionControlAdapter(b1));
		registrar.registerOptionControl("scheduler.advancedschedule",new OptionControlAdapter(b2));
	}
	
	public void saveToUserSettings(UserSettings aSettings)
	{
		// The per-day strings are written only when the settings area is enabled and at least one
		// entry exists. Otherwise only the flag is set to false, and any stored "scheduler.<Day>"
		// strings are left untouched.
		boolean availableSchedule=(settingsPanel.isEnabled()) && (!backupDatesModel.isEmpty());
	
		if(availableSchedule)
		{
			String mon="", tue="", wed="", thu="", fri="", sat="", sun="";

			// The model is sorted by day and then hour, so each day's string lists its hours in
			// ascending order. For example, Monday entries at 8 and 20 produce "scheduler.Monday"
			// = "8,20". A day with no entries is written as "".
			for(int i=0;i< backupDatesModel.getSize();i++)
			{
				BackupDateElement bd = (BackupDateElement)backupDatesModel.elementAt(i);

				switch(bd.getDayOfWeek())
				{
					case Calendar.MONDAY:
						mon = addToDayStr(mon,bd.getHour());
					break;
					case Calendar.TUESDAY:
						tue = addToDayStr(tue,bd.getHour());
					break;
					case Calendar.WEDNESDAY:
						wed = addToDayStr(wed,bd.getHour());
					break;
					case Calendar.THURSDAY:
						thu = addToDayStr(thu,bd.getHour());
					break;
					case Calendar.FRIDAY:
						fri = addToDayStr(fri,bd.getHour());
					break;
					case Calendar.SATURDAY:
						sat = addToDayStr(sat,bd.getHour());
					break;
					case Calendar.SUNDAY:
						sun = addToDayStr(sun,bd.getHour());
					break;
				}
			}

			aSettings.setBoolean("scheduler.advancedschedule",true);
			aSettings.setString("scheduler.Monday",mon);
			aSettings.setString("scheduler.Tuesday",tue);
			aSettings.setString("scheduler.Wednesday",wed);
			aSettings.setString("scheduler.Thursday",thu);
			aSettings.setString("scheduler.Friday",fri);
			aSettings.setString("scheduler.Saturday",sat);
			aSettings.setString("scheduler.Sunday",sun);				
			
		}
		else
			aSettings.setBoolean("scheduler.advancedschedule",false);
		
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		// Selecting b2 fires SELECTED and enables the settings. Selecting b1 makes the group
		// deselect b2, which fires DESELECTED and disables them.
		setSettingsEnabled((e.getStateChange()==ItemEvent.SELECTED));
	}

	private void setSettingsEnabled(boolean aVal)
	{
		// Only settingsPanel and its direct children are switched. Components nested inside the
		// day, backup and spinner sub-panels are not set individually.
		settingsPanel.setEnabled(aVal);
		for(int i=0;i<settingsPanel.getComponentCount();i++)
		{
			settingsPanel.getComponent(i).setEnabled(aVal);
		}
	}

	public void stateChanged(ChangeEvent e)
	{
	    // The icon shows a sun or a moon depending on whether Time.isDay accepts the current
	    // spinner hour.
	    if (Time.isDay(hourSpinner.getValue()))
	    	imageLabel.setIcon(ImageCache.getIcon(ImageCache.SUN));
	    else
	    	imageLabel.setIcon(ImageCache.getIcon(ImageCache.MOON));
	}
	
	// methods below this point here are support methods for the advanced scheduling
	private void addDayElements(int dayId,String day)
	{
		// will get the backup time string in the format 2,7,23,08,12
		String dayTimes = settings.getString(day,"");
		//the backup date elements are put in the list model
		StringTokenizer st = new StringTokenizer(dayTimes,",");
		// The day of week is not taken from dayId. It comes from the key: "scheduler.Monday" gives
		// "Mon", which is looked up as a message key, and Time.getDayOfWeekFromLocaleStr then maps
		// the localized text to a day number.
		int skipStrLength = "scheduler.".length();
		String localizedDayStr = messages.getString(day.substring(skipStrLength,skipStrLength+3));
		
		// An empty or missing setting yields no tokens and adds nothing, and StringTokenizer skips
		// empty pieces such as those in "8,,20". A token that is not an integer makes
		// Integer.parseInt throw NumberFormatException, which leaves this method and the
		// constructor.
		while(st.hasMoreTokens())
		{
			int bTime = Integer.parseInt(st.nextToken()); //get the backup hour
			backupDatesModel.addElement(new BackupDateElement(bTime,Time.getDayOfWeekFromLocaleStr(localizedDayStr)));
		}
	}

	private String addToDayStr(String dayStr,int hour)
	{
		String retStr="";
		
		// Joins hours without a leading comma, so adding 8 to "" gives "8", and adding 20 to "8"
		// gives "8,20".
		if(dayStr.equals(""))
			retStr = dayStr+hour;
		else
			retStr = dayStr+","+hour;
		return(retStr);
	}
	
	private boolean checkSchedule(int time,Object[] dayInfo)
	{
		for(int i=0;i<dayInfo.length;i++)
		{
			DayElement d = (DayElement)dayInfo[i];
			// contains finds a match through BackupDateElement.equals, so any selected day that
			// already has this hour makes the result true. An empty selection returns false.
			if(backupDatesModel.contains(new BackupDateElement(time,d.getDayOfWeek())))
				return(true);
		}
		return(false);
	}

	private void fillModel()
	{
		// methods that add backup dates for each day
		addDayElements(Calendar.SUNDAY,"scheduler.Sunday");
		addDayElements(Calendar.MONDAY,"scheduler.Monday");
		addDayElements(Calendar.TUESDAY,"scheduler.Tuesday");
		addDayElements(Calendar.WEDNESDAY,"scheduler.Wednesday");
		addDayElements(Calendar.THURSDAY,"scheduler.Thursday");
		addDayElements(Calendar.FRIDAY,"scheduler.Friday");
		addDayElements(Calendar.SATURDAY,"scheduler.Saturday");

		// Sorting afterwards means the load order above does not affect the final order of the
		// list.
		sortBackupDates();

	}
	
	private void sortBackupDates()
	{
		Vector backupDateVec = new Vector();
		
		for(int i=0;i< backupDatesModel.size();i++)
			backupDateVec.addElement(backupDatesModel.elementAt(i));
		
		// Collections.sort uses BackupDateElement.compareTo. The model is then cleared and
		// refilled because DefaultListModel cannot be sorted in place.
		Collections.sort(backupDateVec);
		backupDatesModel.clear();

		for(int i=0;i< backupDateVec.size();i++)
			backupDatesModel.addElement(backupDateVec.elementAt(i));	
		
	}
	
	private static class DayElement
	{
		private int dayOfWeek;

		DayElement( int aDayOfWeek)
		{
			dayOfWeek = aDayOfWeek;
		}

		public String toString()
		{
			// Provides the localized day name that dayJlist displays for this entry.
			return(Time.getLocaleDayStr(dayOfWeek));	
		}
		
		private int getDayOfWeek()
		{
			return(dayOfWeek);
		}

	}
	
	//button listener class
	private class ButListener implements ActionListener
	{
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("Delete"))
		{
			// removeElement matches by equals and removes the first equal entry. This is enough
			// because Add never inserts a duplicate day and hour pair.
			Object[] objects = backupJlist.getSelectedValues();
			for(int i=0;i<objects.length;i++)
				backupDatesModel.removeElement(objects[i]);
				
			deleteButton.setEnabled(false);
		}
		
		if(e.getActionCommand().equals("Add"))
		{
			Object[] dayObjects = dayJlist.getSelectedValues();

			// Adding is all or nothing: if any selected day already has this hour, nothing is
			// added and an error dialog is shown. With no days selected, nothing is added and the
			// list is only re-sorted.
			if(!checkSchedule(hourSpinner.getValue(),dayObjects))
			{
				for(int i=0;i<dayObjects.length;i++)
				{
					backupDatesModel.addElement(new BackupDateElement(hourSpinner.getValue(),
							((DayElement)dayObjects[i]).getDayOfWeek())); 
				}
				sortBackupDates();
				
				// Re-sorting clears and refills the model, which drops the backup list selection,
				// so Delete is disabled to match.
				deleteButton.setEnabled(false);
			}
			else
			{
				JOptionPane.showMessageDialog(AdvancedSchedulePanel.this, 
						messages.getString("Adv_Time_Already_Exists"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	}
	
	private static class EnableListButtonListener implements ListSelectionListener
	{
		private JButton jb;

		EnableListButtonListener(JButton aJB)
		{
			jb=aJB;
		}

		public void valueChanged(ListSelectionEvent e)
		{
			// Swing always passes an event, so any selection change enables the button, including
			// one that clears the selection.
			if(e!=null)
				jb.setEnabled(true);
		}

	}
	
	private static class BackupDateElement implements Comparable
	{
		/**
		 * weekDayStr caches the localized day name on the first call to toString and is never
		 * reset.
		 */
		private int hour,dayOfWeek;
		private String weekDayStr;

		BackupDateElement(int aHour,int aDayOfWeek)
		{
			hour = aHour;
			dayOfWeek=aDayOfWeek;
		}

		public int compareTo(Object o2)
		{
			// ordered by day of week, then by hour
			if(((BackupDateElement)o2).getDayOfWeek()<dayOfWeek)
				return(1);
			else
			if(((BackupDateElement)o2).getDayOfWeek()>dayOfWeek)
				return(-1);
			else
			if(((BackupDateElement)o2).getHour()>hour)
				return(-1);
			else
			if(((BackupDateElement)o2).getHour()<hour)
				return(1);
			else
				return(0);
		}

		public boolean equals(Object o2)
		{
			if(o2==null)
				return(false);
			
			if(o2 instanceof BackupDateElement)
			{
				if(((BackupDateElement)o2).getHour()!=hour)
					return(false);

				if(((BackupDateElement)o2).getDayOfWeek()!=dayOfWeek)
					return(false);

				return(true);
			}
			else
				return(false);

		}

		public int getDayOfWeek()
		{
			return(dayOfWeek);
		}

		public int getHour()
		{
			return(hour);
		}

		public String toString()
		{
			if(weekDayStr==null)
				weekDayStr = Time.getLocaleDayStr(dayOfWeek);
				
			// For example, Monday at hour 8 displays as the localized Monday name followed by
			// "@8H00".
			return(weekDayStr+"@"+hour+"H00");	
		}

	}
	
	// anonymous mouse adapter class
    private MouseListener mouseListener = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
      	// Any click on the day list enables Add, even a click that selects nothing.
      	addButton.setEnabled(true);
      }
    };  

    private MouseListener mouseListenerdel = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
      	// Delete is enabled only when a backup entry is actually selected after the click.
      	if(backupJlist.getSelectedValue()!=null)
      		deleteButton.setEnabled(true);
      }
    };
}

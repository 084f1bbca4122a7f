/*
 * Shows backup log files in a panel with two parts: a list of log file names on the left, sorted
 * newest first, and the lines of the selected file in the centre. Selecting a file, or changing
 * the summary flag, clears the content model and queues a LogReadThread on the Swing event thread.
 * That task reads the file as UTF-8 and fills the model with either every line or a summary.
 * updateLogList rebuilds the file list with the selection listener detached, so no reload fires
 * before the old selection is restored. Two renderers colour the entries: file names by extension
 * and date parse result, log lines by LogLineType.
 */
package com.renterex.gui;

import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.LogLineType;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a GUI element for displaying backup logs.
 */
@SuppressWarnings("serial")
public class LogPanel extends JPanel implements ListSelectionListener
	{
	/**
	 * Centre list showing the lines of the selected log; its model is logcontent.
	 */
	private JList log;
	/**
	 * Left list of log file names; this panel listens to its selection to trigger reloads.
	 */
	private JList loglist;

	private LogListModel logcontent;

	/**
	 * Matches the file name part before the first dot, e.g. a 14-digit timestamp, so it can be
	 * parsed into a Date.
	 */
	private SimpleDateFormat longformat;
	/**
	 * Display format for file names; it is also used as the prototype cell value that sets the
	 * left list's width.
	 */
	private SimpleDateFormat shortformat;

	private ResourceBundle messages = BackupUtils.getLbMessages();

	private static final Color DARK_GREEN = new Color(0, 128, 0);

	/**
	 * When true, LogReadThread shows only error and warning lines plus the last 14 lines, instead
	 * of the whole file.
	 */
	private boolean summaryOnly;

	public LogPanel()
		{
		super(new BorderLayout());
		initLogPanel();
		}

	/**
	 * Collects the names of regular files ending in ".log" or ".rlog" from the log directory and
	 * creates that directory if it is absent. If nothing is found, or listFiles returns null
	 * because the directory cannot be read, the list holds one localized "no entries" message
	 * instead of file names.
	 */
	public Vector getLogDates()
		{
		Vector logdates = new Vector();
		File logdir = Files.getFile(Files.LOG_DIR); 
		if (!logdir.exists())
			logdir.mkdirs();
		File[] logfiles = logdir.listFiles(new FilenameFilter()
			{
			public boolean accept(File dir, String name)
				{
				if (name.endsWith(".log") || name.endsWith(".rlog"))
					return true;
				else
					return false;
				}
			});
		if (logfiles != null && 0 < logfiles.length)
			{
			for (int i=0, l=logfiles.length; i < l; i++)
				if (logfiles[i].isFile())
					logdates.add(logfiles[i].getName());
			}
		else
			logdates.add(messages.getString("L_P_no_log_entries"));
		return logdates;
		}

	public boolean isSummaryOnly()
		{
		return this.summaryOnly;
		}

	public void setSummaryOnly(boolean summaryOnly)
		{
		this.summaryOnly = summaryOnly;
		// Reloads the selected log at once so the new mode takes effect.
		this.refreshContent();
		}

	public void updateLog()
		{
		updateLogList();
		// Index 0 is the newest file after LogFileListModel's reverse sort; the listener is
		// attached again by now, so this selection loads its content.
		loglist.setSelectedIndex(0);
		}

	/* Displays a list of available log files. */
	public void updateLogList()
		{
		Object currentLog = null;
		int preSelectedIndex = loglist.getSelectedIndex();
		if (preSelectedIndex != -1)
			// Remember the current selection so it can be restored after reloading.
			currentLog = loglist.getModel().getElementAt(preSelectedIndex);
		// Detached so that setModel and the restored selection below do not each trigger a reload
		// of the content.
		loglist.removeListSelectionListener(this);
		Vector logfiles = null;
		try
			{
			logfiles = getLogDates();
			}
		catch (Exception e)
			{
			// On failure the old model is kept and the error text is appended to the content pane;
			// the listener must still be re-attached before returning.
			logcontent.addElement(messages.getString("L_P_Exception_reading_log_files") + ": " + e.getMessage());
			loglist.addListSelectionListener(this);
			return;
			}
		LogFileListModel m = new LogFileListModel(logfiles);
		loglist.setModel(m);
		loglist.setCellRenderer(new LogFileListCellRenderer());
		// The old selection is found again by string equality on the file name, so it survives
		// re-sorting or new files; if the file is gone, nothing is selected.
		int preSelectedIndexFound = m.indexOf(currentLog);
		if (preSelectedIndexFound != -1)
			loglist.setSelectedIndex(preSelectedIndexFound);
		loglist.addListSelectionListener(this);
		repaint();
		}

	private static class LogFileListModel extends AbstractListModel
		{
		private Vector names;

		LogFileListModel(Vector names)
			{
			this.names = names;
			// Sorts the caller's Vector in place, so the model and the caller share one ordered
			// list.
			Collections.sort(this.names, SORT_BY_DATE_REVERSE_COMPARATOR);
			}

		public Object getElementAt(int index)
			{
			return names.elementAt(index);
			}

		public int getSize()
			{
			return names.size();
			}

		public int indexOf(Object o)
			{
			return this.names.indexOf(o);
			}

		private final Comparator SORT_BY_DATE_REVERSE_COMPARATOR = new Comparator()
			{
			public int compare(Object o1, Object o2)
				{
				final String s1 = (String) o1;
				final String s2 = (String) o2;
				// Compares only the text before the first dot as strings, in reverse, so the
				// extension does not affect the order. For example "2.log" sorts ahead of "10.log"
				// because "2" is greater than "10" as a string.
				String d1 = s1.substring(0, s1.indexOf("."));
				String d2 = s2.substring(0, s2.indexOf("."));
				return d2.compareTo(d1);
				}
			};
		}

	public void valueChanged(ListSelectionEvent e)
		{
		// Ignores the intermediate events of a drag selection and reloads once the selection
		// settles.
		if (e.getValueIsAdjusting() == false)
			refreshContent();
		}

	private class LogFileListCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
		{
		/**
		 * Shows a parsed name in short date form, blue for ".log" and dark green for ".rlog";
		 * unparseable names and other entries, such as the no-entries message, are shown raw in
		 * red. The selection colours are applied last and override these colours.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
			String datestring = value.toString();
			if (datestring.toLowerCase().endsWith(".log"))
				{
				datestring = datestring.substring(0, datestring.indexOf("."));
				try
					{
					Date d = longformat.parse(datestring);
					setText(shortformat.format(d));
					setForeground(Color.blue);
					}
				catch (ParseException e)
					{
					setText(datestring);
					setForeground(Color.red);
					}
				}
			else if (datestring.toLowerCase().endsWith(".rlog"))
				{
				datestring = datestring.substring(0, datestring.indexOf("."));
				try
					{
					Date d = longformat.parse(datestring);
					setText(shortformat.format(d));
					setForeground(DARK_GREEN);
					}
				catch (ParseException e)
					{
					setText(datestring);
					setForeground(Color.red);
					}
				}
			else
				{
				setText(datestring);
				setForeground(Color.red);
				}
			setIcon(null);
			setFont(list.getFont());
			if (isSelected)
				{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				}
			else
				setBackground(list.getBackground());
			return this;
			}
		}

	private void initLogPanel()
		{
		logcontent = new LogListModel();
		log = new JList(logcontent);
		log.setCellRenderer(new LogCellRenderer());
		add(new JScrollPane(log), BorderLayout.CENTER);
		loglist = new JList();
		// A prototype value makes JList size every cell from this string instead of measuring each
		// entry.
		loglist.setPrototypeCellValue("dd MMM yyyy, HH:mm:ss");
		loglist.addListSelectionListener(this);
		add(new JScrollPane(loglist), BorderLayout.WEST);
		longformat = new SimpleDateFormat("yyyyMMddHHmmss");
		shortformat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
		}

	private void refreshContent()
		{
		logcontent.removeAllElements();
		// The read is queued rather than run inline, so it takes whatever selection is current
		// when the event thread reaches it.
		SwingUtilities.invokeLater(new LogReadThread());
		}

	private static class LogCellRenderer extends JLabel implements ListCellRenderer
		{
		public LogCellRenderer()
			{
			LogLineType.updateForLocale();
			}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
			String line = value.toString();
			setText(line);
			setIcon(null);
			setFont(list.getFont());
			// keep native background color, don't highlight entry as in default JList CellRenderer

			setBackground(list.getBackground());

			// For an empty line the icon is already cleared, but the foreground colour stays as it
			// was set for the previous cell.
			if (line.length() == 0) // Don't bother parsing empty lines.
				return this;

			final LogLineType type = LogLineType.lineTypeOf(line);
			// Errors get the excluded-file icon and red text, warnings blue text, and all other
			// lines the list's normal colour.
			if (type == LogLineType.ERROR)
				{
				setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FILE));
				setForeground(Color.red);
				}
			else if (type == LogLineType.WARNING)
				setForeground(Color.blue);
			else
				setForeground(list.getForeground());
			return this;
			}
		}

	protected class LogReadThread implements Runnable
		{
		/**
		 * These localized texts are read once, when each read task is created.
		 */
		private final String dividerTxt = messages.getString("L_P_Divider");
		private final String errorsWarningsTxt = messages.getString("L_P_Backup_Summary_Errors_and_warnings");
		private final String lastLinesTxt = messages.getString("L_P_Backup_Summary_Last_few_lines");

		public void run()
			{
			BufferedReader reader = null;
			String logfilename = (String) loglist.getSelectedValue();
			// Silently does nothing when no file is selected or the selected file has been
			// deleted, so the content stays cleared.
			if (logfilename == null)
				return;
			File log = new File(Files.getFile(Files.LOG_DIR), logfilename);
			if (!log.exists())
				return;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
				{
				reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(log)), "UTF-8"));
				String line = reader.readLine();
				// Summary mode writes the error and warning lines as they are read, but keeps
				// every line in memory so the tail can be shown afterwards.
				if (summaryOnly)
					{
					logcontent.addFast(dividerTxt);
					logcontent.addFast(errorsWarningsTxt);
					logcontent.addFast(dividerTxt);
					ArrayList lastLinesOfLog = new ArrayList();
					while (line != null)
						{
						lastLinesOfLog.add(line);
						final LogLineType type = LogLineType.lineTypeOf(line);
						if (type == LogLineType.ERROR || type == LogLineType.WARNING)
							logcontent.addFast(line);
						line = reader.readLine();
						}
					logcontent.addFast(dividerTxt);
					logcontent.addFast(lastLinesTxt);
					logcontent.addFast(dividerTxt);
					for (int k = (lastLinesOfLog.size() < 14) ? 0 : lastLinesOfLog.size() - 14; k < lastLinesOfLog.size(); k++)
						logcontent.addFast(lastLinesOfLog.get(k));
					}
				else
					while (line != null)
						{
						logcontent.addFast(line);
						line = reader.readLine();
						}
				// The lines are appended with addFast, and the model is told to refresh once,
				// after the whole file has been added.
				logcontent.updateAll();
				repaint();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			finally
				{
				// Runs on success and on failure, so the reader is closed and the wait cursor is
				// always cleared.
				IoUtils.close(reader);
				setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

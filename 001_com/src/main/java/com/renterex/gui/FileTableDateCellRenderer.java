/*
 * Shows dates as text, using a pattern taken from the message bundle. When the key is missing or
 * the pattern is rejected, it uses the locale's short date and time format. Cell values must be
 * Date objects.
 */
package com.renterex.gui;

import com.renterex.shared.BackupUtils;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FileTableDateCellRenderer extends DefaultTableCellRenderer
{
private DateFormat dateFormat;

	public FileTableDateCellRenderer()
		{
		super();
		ResourceBundle messages = BackupUtils.getLbMessages();
		try
			{
								
			String sdfString = messages.getString("shortdatetimeformat");
			
			dateFormat = new SimpleDateFormat(sdfString);
			}
		catch (Exception e)
			{
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			}
		}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
    boolean hasFocus, int row, int column)
		{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The superclass call sets colours and borders for selection and focus, and setValue then
		// replaces its default text with the formatted date.
		setValue(dateFormat.format((Date)value));
		return this;
		}
}

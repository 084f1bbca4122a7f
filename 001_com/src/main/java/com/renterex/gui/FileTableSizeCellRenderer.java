/*
 * Right-aligned table renderer that shows a byte count as whole kilobytes, formatted with the
 * locale's number format.
 */
package com.renterex.gui;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FileTableSizeCellRenderer extends DefaultTableCellRenderer
{
private NumberFormat formatter = NumberFormat.getNumberInstance();

	public FileTableSizeCellRenderer()
		{
		super();
		this.setHorizontalAlignment(RIGHT);
		}

	private String getSizeStr(long size)
		{
		long m = size;
		String postfix = " KB ";
		String ret;
		
		// Examples: 0 shows "0 KB ". 500 divides to 0 and is raised to 1, so a non-empty file
		// never shows zero. 2,621,440 shows 2560 with the locale's grouping.
		if (size == 0)
			{
			ret = "0" + postfix;
			}
		else
			{
			m = m / 1024; //K
			if (m == 0)
				{
				m = 1;
				}

			ret = formatter.format(m) + postfix;
			}

		return ret;
		}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
    boolean hasFocus, int row, int column)
		{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setValue(getSizeStr(((Long)value).longValue()));
		return this;
		}
}

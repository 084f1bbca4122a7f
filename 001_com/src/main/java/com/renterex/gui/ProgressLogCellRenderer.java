/*
 * Draws each progress-log entry as an HTML label. The two-character level prefix is removed and
 * the entry is colored red for "E", blue for "W" and the list's color for "M"; text with an
 * unknown prefix is shown whole.
 */
package com.renterex.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ProgressLogCellRenderer extends JLabel implements ListCellRenderer {
	public ProgressLogCellRenderer() {

	}

	public Component getListCellRendererComponent(JList list, Object obj, int n, boolean isSelected, boolean hasFocus) {
		String str = obj.toString();
		setFont(list.getFont());
		setBackground(list.getBackground());
		setForeground(list.getForeground());
		setText("");
		// Entries of three characters or fewer are drawn blank; for example "M:" or "E:x" show
		// nothing.
		if(str.length() <= 3)return this;
		setText("<html>"+str.substring(2)+"</html>");
		// prefix: E: , M:, W:;
		if(str.charAt(0) == 'E') {
			setForeground(Color.red);
		} else if (str.charAt(0) == 'W') {
			setForeground(Color.blue);
		} else if(str.charAt(0) == 'M') {
			setForeground(list.getForeground());
		} else {
			// With an unknown first letter, the full string is shown, prefix included.
			setText("<html>"+str+"</html>");
			setForeground(list.getForeground());
		}
		return this;
	}
}

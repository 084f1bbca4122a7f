package com.renterex.gui.options.controls;

import java.beans.PropertyChangeListener;

/**
 * Provides methods for getting and setting an option value as a string and controling common properties like 
 * enabled state and tool tip text.
 * 
 */
public interface OptionControl
{
	/**
	 * Values cross this interface as strings in both directions, so each implementation converts
	 * them to and from its control's own type.
	 */
	void setValue(final String value);
	String getValue();
	boolean isEnabled();
	void setEnabled(final boolean b);
	String getToolTipText();
	void setToolTipText(final String toolTipText);
	void addPropertyChangeListener(final PropertyChangeListener listener);
	void removePropertyChangeListener(final PropertyChangeListener listener);
}

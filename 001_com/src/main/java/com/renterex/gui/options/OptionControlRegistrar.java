package com.renterex.gui.options;

import com.renterex.gui.options.controls.OptionControl;

/**
 * Registers an option control under a property name.
 */
public interface OptionControlRegistrar
{
	/**
	 * A property may have several controls; LoggingPanel registers one button under two keys.
	 */
	public void registerOptionControl(String propertyName, OptionControl control);
}

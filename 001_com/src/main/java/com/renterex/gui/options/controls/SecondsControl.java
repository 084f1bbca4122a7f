package com.renterex.gui.options.controls;

import com.jalvelio.guiutil.Spinner;

/**
 * Designed to represent a spinner in seconds controled by millisecond value.
 * 
 * 
 */
public class SecondsControl extends OptionControlAdapter
{

	/**
	 * Constructs a millisecond controled control for the specified standard control.
	 * @param adaptee {@link Spinner} to adapt. 
	 */
	public SecondsControl(final Spinner adaptee)
    {
	    super(adaptee);
    }

	/**
	 * The spinner shows seconds while the option value is milliseconds: 5 becomes "5000".
	 */
	@Override
	public String getValue()
	{
		return String.valueOf(((Spinner)this.control).getValue() * 1000);
	}

	/**
	 * Integer division drops the remainder: "1500" shows as 1 second.
	 */
	@Override
	public void setValue(final String value)
	{
		((Spinner)this.control).setValue(Integer.parseInt(value) / 1000);
	}
}

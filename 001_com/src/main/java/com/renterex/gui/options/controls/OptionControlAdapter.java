/*
 * Wraps one Swing component behind OptionControl so options can be read and written as strings.
 * setValue and getValue pick a conversion by the component's runtime type: Spinner, JCheckBox,
 * JTextField or JSlider. The remaining methods delegate straight to the wrapped component.
 */
package com.renterex.gui.options.controls;

import com.jalvelio.guiutil.Spinner;

import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Adapts Swing controls to the option control interface. 
 * 
 */
public class OptionControlAdapter implements OptionControl
{
	/**
	 * Protected so subclasses can cast it to the concrete control they were built with.
	 */
	protected final JComponent control;

	/**
	 * Constructs an adapter for the specified swing component.
	 * @param adaptee {@link JComponent} to be adapted.
	 */
	public OptionControlAdapter(final JComponent adaptee)
	{
		// Rejecting null here lets every later method use control without a check.
		if (adaptee == null)
		{
			throw new IllegalArgumentException("adaptee");
		}
		this.control = adaptee;
	}

	public JComponent getSwingComponent()
	{
		return this.control;
	}

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#setValue(java.lang.String)
	 */
	public void setValue(final String value)
    {
	    // Spinner and JSlider parse the text as an int, so non-numeric text throws
	    // NumberFormatException. A checkbox is ticked only for "on" or "true" in any case; "false"
	    // or any other text clears it. Component types not listed ignore the call.
	    if(this.control instanceof Spinner)
	    {
	    	((Spinner)this.control).setValue(Integer.parseInt(value));
	    }
	    else if(this.control instanceof JCheckBox)
	    {
	    	((JCheckBox)this.control).setSelected(value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true"));
	    }
	    else if(this.control instanceof JTextField)
	    {
	    	((JTextField)this.control).setText(value);
	    }
	    else if(this.control instanceof JSlider)
	    {
	    	((JSlider)this.control).setValue(Integer.parseInt(value));
	    }
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#getValue()
	 */
	public String getValue()
    {
	    // Mirrors setValue: a checkbox yields "true" or "false", which setValue reads back, and
	    // numbers come out as decimal strings. Returns null for any other component type.
	    if(this.control instanceof Spinner)
	    {
	    	return String.valueOf(((Spinner)this.control).getValue());
	    }
	    if(this.control instanceof JCheckBox)
	    {
	    	return ((JCheckBox)this.control).isSelected() ? "true" : "false";
	    }
	    if(this.control instanceof JTextField)
	    {
	    	return ((JTextField)this.control).getText();
	    }
	    if(this.control instanceof JSlider)
	    {
	    	return String.valueOf(((JSlider)this.control).getValue());
	    }
	    return null;
	    
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#isEnabled()
	 */
	public boolean isEnabled()
    {
	    return this.control.isEnabled();
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#setEnabled(boolean)
	 */
	public void setEnabled(final boolean b)
    {
		this.control.setEnabled(b);
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#getToolTipText()
	 */
	public String getToolTipText()
    {
	    return this.control.getToolTipText();
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#setToolTipText(java.lang.String)
	 */
	public void setToolTipText(final String toolTipText)
    {
		this.control.setToolTipText(toolTipText);
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
		// The listener is registered on the component itself, so it receives all of its bound
		// property changes, not only value changes.
		this.control.addPropertyChangeListener(listener);
    }

	/* (non-Javadoc)
	 * @see com.renterex.gui.options.controls.OptionControl#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
		this.control.removePropertyChangeListener(listener);
    }
}

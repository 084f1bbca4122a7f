/*
 * Checked exception with four constructors, each passing its arguments straight to Exception.
 */
package com.renterex.gui.options;

public class VetoException extends Exception
{

	public VetoException()
	{
		super();
	}

	public VetoException(Throwable cause)
	{
		super(cause);
	}

	public VetoException(String message)
	{
		super(message);
	}

	public VetoException(String message, Throwable cause)
	{
		super(message, cause);
	}

}

/*
 * Checked exception carrying an optional message and cause; each constructor hands its arguments
 * unchanged to Exception.
 */
package org.renterex.lbp;

/**
* ConnectionException class
*
*/
public class ConnectionException extends Exception
{
	public ConnectionException()
	{
		super();
	}

	public ConnectionException(Throwable th)
	{
		super(th);
	}

	public ConnectionException(String str)
	{
		super(str);
	}

	public ConnectionException(String str, Throwable th)
	{
		super(str, th);
	}

}

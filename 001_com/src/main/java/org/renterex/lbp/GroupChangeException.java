/*
 * Checked exception whose constructors pass message and cause to Exception;
 * GroupChangeRequiredException extends it through the no-argument constructor.
 */
package org.renterex.lbp;

/**
* GroupChangeException class
*
*/
public class GroupChangeException extends Exception
{
	public GroupChangeException()
	{
		super();
	}

	public GroupChangeException(String str)
	{
		super(str);
	}

	public GroupChangeException(String str, Throwable th)
	{
		super(str, th);
	}

	public GroupChangeException(Throwable th)
	{
		super(th);
	}
}

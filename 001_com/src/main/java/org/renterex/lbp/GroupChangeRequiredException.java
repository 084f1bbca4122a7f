package org.renterex.lbp;

/**
* GroupChangeRequiredException - thrown when current groupID does not match the user accounts.
*
*/
public class GroupChangeRequiredException extends GroupChangeException
{
	/**
	 * Carries no message or cause; the type alone signals the mismatch.
	 */
	public GroupChangeRequiredException()
	{
	}
}

package org.renterex.lbp;

import java.awt.Component;

/**
* base class for GUI password requestors.
*
*/
public abstract class GUIPasswordRequestor implements PasswordRequestor
{
	protected Component owner;

	/**
	 * Subclasses need a public constructor taking one Component for ClientFactory to pass the
	 * owner.
	 */
	public GUIPasswordRequestor(Component owner)
	{
		this.owner = owner;
	}
}

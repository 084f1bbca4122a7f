package org.renterex.lbp;

/**
* Callback for GUI progress bar.
*
*/
public interface ClientCallback
{
	/**
	 * Receives a ready-to-display message; no numeric progress value is passed.
	 */
	public void transferProgress(String displayMsg);
}

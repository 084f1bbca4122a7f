/*
 * Pairs a RAS connection name with its handle, as Dial reads them.
 */
package com.renterex.dialup;

class WinRasEntry{

	protected String name;
	protected long handle;
}

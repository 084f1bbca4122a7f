/*
 * Checked exception declared by the VSS wrapper methods, optionally carrying a message.
 */
package com.jalvelio.vss;

@SuppressWarnings("serial")
public class VssException extends Exception {
	public VssException() {
		
	} 
	public VssException(String msg) {
		super(msg);
	}
}

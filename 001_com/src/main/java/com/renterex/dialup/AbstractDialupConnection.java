/*
 * Shared base for dialup connections that keeps a single listener and forwards events to it
 * through fireEvent.
 */
package com.renterex.dialup;

public abstract class AbstractDialupConnection implements DialupConnection {
	
	protected boolean grabbedConnection = false;
	
	protected DialupConnectionListener dcl;
	
	protected void fireEvent(DialupEvent e) {
		if (dcl != null)
		  dcl.dialupStatusChange(e);
	}
	
	/**
	 * Replaces any earlier listener, because only one is held.
	 */
	public void addDialupConnectionListener(DialupConnectionListener dcl) {
		this.dcl = dcl;
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public void removeDialupConnectionListener(DialupConnectionListener dcl) {
		this.dcl = null;
	}
	
	public boolean isGrabbedConnection() {
		return this.grabbedConnection;	
	}
	
}

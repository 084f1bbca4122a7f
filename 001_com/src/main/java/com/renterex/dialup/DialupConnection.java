package com.renterex.dialup;

/**
 * Contract for dialing and hanging up a connection; the negative constants are the error codes
 * that implementations put into DialupException.
 */
public interface DialupConnection {
	
	public final static int RAS_NOT_AVAILABLE = -1;
	public final static int INVALID_DIALUP_SETTINGS = -2;
	public final static int DISCONNECTED = -3;
	public final static int NO_ANSWER = -4;
	
	/**
	 * Implementations report setup or connection failure by throwing DialupException with one of
	 * the codes above.
	 */
	public abstract void Dial() throws DialupException, InterruptedException;
	public abstract void Hangup();
	public abstract boolean isConnected();
	public abstract boolean isGrabbedConnection();
	public abstract void addDialupConnectionListener(DialupConnectionListener dcl);
	public abstract void removeDialupConnectionListener(DialupConnectionListener dcl);
	
}

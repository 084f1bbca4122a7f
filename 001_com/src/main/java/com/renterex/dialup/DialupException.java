package com.renterex.dialup;

/**
 * Dialup failure that carries one of the DialupConnection error codes; with the no-argument
 * constructor the code stays -1.
 */
public class DialupException extends Exception {
	
	int errorcode = -1;
	
	public DialupException() {
		super();
	}	
	
	public DialupException(String s, int ec) {
		super(s);
		this.errorcode = ec;
	}
	
	public int getErrorcode() {
		return this.errorcode;
	}
	
}

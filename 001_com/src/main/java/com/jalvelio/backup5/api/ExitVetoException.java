package com.jalvelio.backup5.api;

/**
 * Thrown at an exit attempt
 * 
 *  
 */
public class ExitVetoException extends Exception {

	/**
	 * Thrown by an exit listener to stop the application from exiting.
	 */
	public ExitVetoException() {
		super();
	}

	public ExitVetoException(String text) {
		super(text);
	}
}

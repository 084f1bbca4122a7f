package org.renterex.lbp;

/**
 * Thrown to indicate that a problem has been detected transferring a backup or
 * restore file.
 */
public class TransferException extends Exception {
	/**
	 * Constructs a TransferException reason unknown
	 */
	public TransferException() {
	}

	/**
	 * Constructs an TransferException with specified reason
	 */
	public TransferException(String s) {
		super(s);
	}
}

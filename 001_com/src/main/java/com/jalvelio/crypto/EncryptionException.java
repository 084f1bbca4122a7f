package com.jalvelio.crypto;

/**
 * A basic encryption/decryption exception.
 *
 */
public class EncryptionException extends Exception {

	/**
	 * Constructor, may be called with no cause message.
	 */
	public EncryptionException() {
	}

	/**
	 * Constructor. Cause may be specified.
	 *
	 * @param cause user defined exception message
	 */
	public EncryptionException(String cause) {
		super(cause);
	}
}

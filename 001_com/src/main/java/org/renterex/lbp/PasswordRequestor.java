package org.renterex.lbp;

/**
 * A caller to this class can ask for the password, if necessary.
 */
public interface PasswordRequestor {
	public String getPassword();
}

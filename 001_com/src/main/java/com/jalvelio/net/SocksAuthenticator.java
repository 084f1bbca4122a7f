package com.jalvelio.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** 
 * An Authenticator that supplies a fixed user name and password 
 *  when the proxy requires authentication.
 *  
 */
public class SocksAuthenticator extends Authenticator {
	private PasswordAuthentication pwauth;

	public SocksAuthenticator(String user, String pw) {
		pwauth = new PasswordAuthentication(user, pw.toCharArray());
	}

	/**
	 * Returns the same pair for every request, whatever host, port or scheme asks.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return pwauth;
	}
}

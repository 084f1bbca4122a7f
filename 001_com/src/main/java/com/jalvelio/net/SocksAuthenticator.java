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
	 * Returns the pair only to a proxy: the requests of this package's proxy sockets, or a
	 * request of requestor type PROXY. Any other host asking gets none.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		String protocol = getRequestingProtocol();
		if (getRequestorType() == RequestorType.PROXY || "HTTP_PROXY".equals(protocol) || "SOCKS5_AUTH".equals(protocol))
			return pwauth;
		return null;
	}
}

/*
 * Checked exception carrying the status line of a 407 proxy reply.
 */
package com.jalvelio.net;

public class ProxyAuthenticationException extends Exception {
	public ProxyAuthenticationException(String msg) {
		super(msg);
	}
}

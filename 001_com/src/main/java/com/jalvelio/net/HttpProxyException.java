package com.jalvelio.net;

import java.net.SocketException;

/** thrown when a connection can't be made over a HTTP proxy */
public class HttpProxyException extends SocketException {

	/**
	 * Being a SocketException, it is caught wherever socket failures are caught.
	 */
	public HttpProxyException(String msg) {
		super(msg);
	}
}

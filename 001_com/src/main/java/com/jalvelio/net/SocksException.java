/*
 * SocketException that SocksSocket throws when a SOCKS handshake step fails.
 */
package com.jalvelio.net;

import java.net.SocketException;

public class SocksException extends SocketException {
	public SocksException(String msg) {
		super(msg);
	}
}

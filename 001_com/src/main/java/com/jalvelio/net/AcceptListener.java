package com.jalvelio.net;

import java.net.Socket;

/**
 * Interface for any class interested in the fact 
 * that a new connection has been accepted from a server.
 * 
 */
public interface AcceptListener {
	/**
	 * Called on the accepting thread. ServerConnection never closes the socket it passes here.
	 */
	public abstract void newConnection(Socket socket);

}

/*
 * Binds a UDP socket to the given port on construction and, when run on a thread, reads datagrams
 * into fresh buffers until the thread is interrupted or the socket is closed. Each datagram goes
 * to at most one registered listener. Listener exceptions are printed and do not stop the loop,
 * and the socket is closed whenever run exits.
 */
package com.jalvelio.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.TooManyListenersException;

public class DatagramServer implements Runnable {

	private DatagramSocket socket;
	private DatagramListener listener;

	private int port;
	private int packetSize;

	public DatagramServer(int port, int packetSize) throws SocketException {
		this.packetSize = packetSize;
		this.port = port;
		this.socket = new DatagramSocket(port);
	}

	public int getPort() {
		return port;
	}
	
	public void close() {
		socket.close();
	}

	public void run() {
		try {
			// Interruption is checked only between datagrams, so a thread blocked in receive is
			// freed by close(), which then ends the loop.
			while (!Thread.currentThread().isInterrupted()) {

				// fresh buffer of packetSize bytes for each datagram
				DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
				try {
					// blocks until data is received
					socket.receive(packet);
				} catch (IOException e) {
					// socket was closed, nothing more to receive
					if (socket.isClosed())
						break;
					e.printStackTrace();
					// carry on
					continue;
				}
				
				try {
					fireDatagramListener(packet);
				} catch (Exception e) {
					System.out.println("uncaught exception in datagram listener:" + e.getMessage());
					e.printStackTrace();
				}
			}
		} finally {
			socket.close();
		}
	}

	/**
	 * Holds a single listener, so a second add throws even when the same listener is passed again.
	 */
	public void addDatagramListener(DatagramListener l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	public void removeDatagramListener(DatagramListener l) {
		// Compared by identity, so removing a different listener leaves the current one in place.
		if (listener == l)
			listener = null;
	}

	protected void fireDatagramListener(DatagramPacket p) {
		if (listener != null)
			listener.datagramReceived(p);
	}

}

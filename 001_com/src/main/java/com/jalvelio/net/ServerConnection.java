/*
 * Runs an accept loop on a server socket, on the thread that calls run, and hands each accepted
 * socket to every registered AcceptListener in registration order. The loop ends when that thread
 * is interrupted or accept fails. The finally block closes the server socket unless close already
 * did.
 */
package com.jalvelio.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Accepts connections on a server socket and notifies the accept listeners
 *
 */
public class ServerConnection implements Runnable {
	private ServerSocket ss;

	private Vector listeners = new Vector();

	private boolean closed;



	public ServerConnection(final int port) throws IOException {
		ss = new ServerSocket(port);
		closed = false;
	}



	public ServerConnection(final ServerSocket ss) {
		this.ss = ss;
		closed = false;
	}



	public void close() {
		try {
			ss.close();
			// Set only after a successful close, so run stays quiet about the IOException that the
			// closed socket causes in accept.
			closed = true;
		} catch (IOException ioe) {}
	}



	public void addAcceptListener(final AcceptListener al) {
		listeners.addElement(al);
	}



	public void removeAcceptListener(final AcceptListener al) {
		listeners.removeElement(al);
	}



	protected void fireAcceptListener(final Socket s) {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			((AcceptListener) e.nextElement()).newConnection(s);
		}
	}



	public void run() {
		Socket s;
		Thread t = Thread.currentThread();
		try {
			while (!t.isInterrupted()) {
				s = ss.accept();
				// An interrupt that arrived while accept was blocked closes the just-accepted
				// socket rather than passing it to listeners.
				if (t.isInterrupted()) {
					try {
						s.close();
					} catch (IOException ioe) {}
					throw new InterruptedException();
				}
				fireAcceptListener(s);
			}
		} catch (IOException ioe) {
			if (!closed) {
				ioe.printStackTrace();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		} finally {
			if (!closed) {
				try {
					ss.close();
				} catch (IOException ioe) {}
			}
		}
	}
}

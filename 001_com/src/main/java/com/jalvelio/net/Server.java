package com.jalvelio.net;

import java.io.Serializable;

/**
 * Defines a server or service
 * 
 *
 */
public class Server implements Serializable {
	private String name;

	private int port;

	static final long serialVersionUID = 5928149031180761561L;



	/**
	 * 
	 * @param n name of the server
	 * @param p port of the server
	 */
	public Server(final String n, final int p) {
		name = n;
		port = p;
	}



	/**
	 * Instantiate by specifying the full server-spec: host:port
	 * 
	 * @param spec
	 *        the server-spec
	 */
	public Server(final String spec) {
		// Splits at the first colon: "backup.example:21" gives name "backup.example" and port 21.
		// A non-numeric port throws NumberFormatException.
		int idx = spec.indexOf(":");
		if (idx > -1) {
			name = spec.substring(0, idx);
			port = Integer.parseInt(spec.substring(idx + 1));
		} else {
			throw new IllegalArgumentException("invalid server spec");
		}
	}



	/**
	 * Consistent with equals: equal name and port give equal hashes.
	 */
	public int hashCode() {
		return name.hashCode() + port;
	}



	/**
	 * Returns the port of the server
	 * 
	 * @return the port of the server
	 */
	public int getPort() {
		return port;
	}



	/**
	 * Returns the name of the server
	 * 
	 * @return the name of the server
	 */
	public String getName() {
		return name;
	}



	/**
	 * Returns true only if these Servers are equivalent
	 * i.e. The name and ports match
	 * 
	 * @param obj the other Server to compare equality with
	 * 
	 * @return true if equal; false otherwise
	 */
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof Server) {
			Server s2 = (Server) obj;
			if (!s2.getName().equals(name)) {
				return false;
			}
			if (s2.getPort() != port) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}



	public String toString() {
		return name + ":" + port;
	}
}

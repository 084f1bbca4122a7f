/*
 * Connects through a SOCKS5 proxy. The superclass constructor opens the TCP link to the proxy, and
 * socksConnect runs the handshake on it before the constructor returns. It offers one method, runs
 * socksAuthenticate if the proxy picks password, then sendConnect names the destination by host
 * name and readReply checks the status and drains the rest of the reply. After that, the socket's
 * streams carry the destination's data, and getPort reports the destination port.
 */
package com.jalvelio.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A SocksSocket can be used as an ordinary socket for communication with a
 * server. Access to the server is performed via a SOCKS5 proxy.
 * 
 */
public class SocksSocket extends Socket {
	private int proxyPort;

	private String proxyHost;

	private int destPort;

	private String destAddr;

	private InputStream in;

	private DataInputStream din;

	private OutputStream out;

	public static final int SOCKS_V5 = 5;

	public static final int IP_V6 = 0x04;

	public static final int IP_V4 = 0x01;

	public static final int NO_AUTH = 0x00;

	public static final int PASSWORD_AUTH = 0x02;

	private static final int SUCCEEDED = 0x00;

	private static final int GENERAL_FAILURE = 0x01;

	private static final int SOCKS_RULES = 0x02;

	private static final int NETWORK_UNREACHABLE = 0x03;

	private static final int HOST_UNREACHABLE = 0x04;

	private static final int TTL_EXPIRED = 0x05;

	private static final int NOT_SUPPORTED = 0x06;

	private static final int ADDRESS_NOT_SUPPORTED = 0x07;

	private static boolean DEBUG = false;



	public SocksSocket(final String addr, final int port, final String proxyHost, final int proxyPort, final boolean useAuthentication)
			throws IOException, UnknownHostException {
		super(proxyHost, proxyPort);
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.destAddr = addr;
		this.destPort = port;
		socksConnect(useAuthentication);
	}

	/**
	 * Establish a SOCKS session
	 */
	protected void socksConnect(final boolean useAuthentication) throws IOException, UnknownHostException {
		// Version, method count and the single offered method; the same buffer is reused for the
		// two-byte reply.
		byte[] sver = new byte[3];

		in = getInputStream();
		out = getOutputStream();
		din = new DataInputStream(in);

		sver[0] = (byte) SOCKS_V5;
		sver[1] = (byte) 1; // number of methods
		if (DEBUG)
			System.out.println("[SocksSocket]:Using SOCKS5 authentication");

		// if SOCKS Authentication is required send PASSWORD_AUTH as third byte
		if (useAuthentication == true)
			sver[2] = (byte) PASSWORD_AUTH;
		else
			sver[2] = (byte) NO_AUTH;
		out.write(sver, 0, 3);

		in.read(sver, 0, 2);
		if (DEBUG) {
			System.out.println("sver = " + sver[0]);
			System.out.println("smeth = " + sver[1]);
		}
		// The second reply byte is the method the proxy chose; any value other than the two known
		// methods ends in SocksException.
		switch (sver[1]) {
			case NO_AUTH:
				break;
			case PASSWORD_AUTH:
				socksAuthenticate();
				break;
			default:
				throw new SocksException("authentication method not supported");
		}

		// CONNECT goes out only after method negotiation and any authentication finish, because
		// the proxy expects the messages in that order.
		sendConnect();
		readReply();
	}



	protected void readReply() throws IOException, UnknownHostException {
		int sver = -1, serr = -1;

		if (DEBUG) {
			sver = in.read();
			System.out.println("[SocksSocket] server ver:" + sver);
		} else {
			in.read(); // skip server version
		}
		// The second reply byte is the status; every non-zero value maps to a SocksException with
		// its own message.
		serr = in.read();
		switch (serr) {
			case SUCCEEDED:
				break;
			case GENERAL_FAILURE:
				throw new SocksException("SOCKS server failure");
			case SOCKS_RULES:
				throw new SocksException("connection not allowed by SOCKS server rules");
			case NETWORK_UNREACHABLE:
				throw new SocksException("Network unreachable by SOCKS server");
			case HOST_UNREACHABLE:
				throw new SocksException("Host unreachable by SOCKS server");
			case TTL_EXPIRED:
				throw new SocksException("TTL expired on SOCKS server");
			case NOT_SUPPORTED:
				throw new SocksException("Command not supported by SOCKS server");
			case ADDRESS_NOT_SUPPORTED:
				throw new SocksException("Address not supported by SOCKS server");
			default:
				throw new SocksException("SOCKS error received");
		}
		in.read(); // skip reserved byte
		// The address type decides how many bytes follow: 4 for IPv4, 16 for IPv6, or a length
		// byte and that many bytes for a domain name. An unknown type reads none. The bytes are
		// only drained so the stream is left at the destination's data.
		int atyp = in.read();
		// Destination address
		switch (atyp) {
			case IP_V4:
				byte[] ina = new byte[4];
				in.read(ina);
				break;
			case IP_V6:
				ina = new byte[16];
				in.read(ina);
				break;
			case 3: // domain name: one length byte, then the name
				ina = new byte[in.read()];
				in.read(ina);
				break;
			default:
				break;
		}
		// Two bytes of bound port, read and discarded.
		din.readShort(); // port number
		return;
	}



	protected void sendConnect() throws IOException, UnknownHostException {
		// The request is 5 header bytes, the name, then 2 port bytes, so a 9-character host name
		// gives a 16-byte array. The name length must fit the single length byte.
		int cmdSize = destAddr.length();
		byte[] cmdRequest = new byte[7 + cmdSize];
		cmdRequest[0] = (byte) SOCKS_V5;
		cmdRequest[1] = (byte) 1; // CONNECT command
		cmdRequest[2] = 0;
		// sending the Host name as bytes into cmdRequest
		cmdRequest[3] = 3; // ATYPE = 3
		cmdRequest[4] = (byte) cmdSize; // ALEN = destAddr length
		System.arraycopy(destAddr.getBytes(), 0, cmdRequest, 5, cmdSize);

		// Port in network byte order: 8080 is written as 0x1F then 0x90.
		cmdRequest[5 + cmdSize] = (byte) (0xFF & (destPort >> 8));
		cmdRequest[6 + cmdSize] = (byte) (destPort);

		out.write(cmdRequest);
		if (DEBUG)
			System.out.println("[SocksSocket] sent connect request for " + destAddr + ":" + destPort);
	}



	protected void socksAuthenticate() throws IOException, UnknownHostException {
		int ab;

		// Credentials come from the default Authenticator under the protocol name SOCKS5_AUTH,
		// which a SocksAuthenticator set as default answers with its fixed pair.
		PasswordAuthentication pwa = Authenticator.requestPasswordAuthentication(InetAddress.getByName(proxyHost), proxyPort, "SOCKS5_AUTH", "username and password", "password");
		if (pwa != null) {
			// The subnegotiation below sends version 1, then the user name and the password, each
			// preceded by its length in one byte.
			String usrname = pwa.getUserName();
			String password = new String(pwa.getPassword());
			// sending socks authentication
			out.write(1); // Version 1
			out.write(usrname.length());
			out.write(usrname.getBytes());
			out.write(password.length());
			out.write(password.getBytes());
			if (DEBUG)
				System.out.println("[SocksSocket] sent authenticate request");
		} else
			throw new SocksException("Network Authenticator not initialized");

		// The reply is a version byte, then a status byte; only status 0 means the proxy accepted
		// the pair.
		ab = in.read(); // sver
		ab = in.read();
		if (ab != 0) {
			throw new SocksException("SOCKS Authentication failed");
		}
	}



	@Override
	public int getPort() {
		return destPort;
	}



	public InetAddress getInetAddresss() {
		throw new RuntimeException("not supported");
	}
}

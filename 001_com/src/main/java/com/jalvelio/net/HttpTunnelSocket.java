package com.jalvelio.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * An HttpTunnelSocket can be used as an ordinary socket to communicate with a
 * server (e.g. FTP). Communication to the server is performed via a HTTP proxy.
 * The client asks the proxy to open a connection to the server and from then on
 * no HTTP header is necessary.
 * <p>
 * The connection request might be sent with a authorization header so that the
 * proxy may check the user's authorization. The user-name and password are
 * obtained from the Authenticator before the request is sent.
 * 
 */
public class HttpTunnelSocket extends Socket {
	private int proxyPort;
	private String proxyHost;
	private int destPort;
	private String destAddr;
	private String credentials;
	private InputStream in;
	private OutputStream out;
	private static boolean DEBUG = false;

	public HttpTunnelSocket(String addr, int port, String proxyHost, int proxyPort) throws UnknownHostException, IOException, ProxyAuthenticationException {
		// Connects to the proxy, not the destination. The tunnel itself is opened by proxyConnect.
		super(proxyHost, proxyPort);
		this.proxyPort = proxyPort;
		this.proxyHost = proxyHost;
		this.destAddr = addr;
		this.destPort = port;

		// Returns null when no default Authenticator is installed. The CONNECT request is then
		// sent without Proxy-Authorization.
		PasswordAuthentication pwa = Authenticator.requestPasswordAuthentication(InetAddress.getByName(proxyHost), proxyPort, "HTTP_PROXY", "username and password", "password");
		if (pwa != null)
			setCredentials(pwa.getUserName(), new String(pwa.getPassword()));

		proxyConnect();
	}

	protected void setCredentials(String user, String pw) {
		// Basic proxy authorization carries base64 of "user:password".
		credentials = Base64.encode((user + ":" + pw).getBytes());
	}

	protected void proxyConnect() throws IOException, ProxyAuthenticationException {
		OutputStreamWriter out = new OutputStreamWriter(getOutputStream());
		// Reads the response a byte at a time, so no data after the headers is taken from the socket.
		DataInputStream in = new DataInputStream(getInputStream());
		String line = null;

		if (DEBUG)
			System.out.println("[proxyConnect] connecting to:" + destAddr + ":" + destPort);

		// HTTP/1.0 CONNECT request. The empty line after User-Agent ends the request.
		out.write("CONNECT " + destAddr + ":" + destPort + " HTTP/1.0\r\n");
		if (credentials != null) {
			if (DEBUG)
				System.out.println("[proxyConnect] wrote credentials");
			out.write("Proxy-Authorization: Basic " + credentials + "\r\n");

		}
		out.write("User-Agent: Jalvelio\r\n\r\n");
		out.flush();
		if (DEBUG)
			System.out.println("[proxyConnect] waiting for proxy response...");

		// The status line comes first. Headers are then read up to the blank line, so the stream
		// next carries tunneled data.
		line = in.readLine();
		if (DEBUG)
			System.out.println("[proxyConnect] response1:" + line);
		String firstLine = line;

		// skip the remaining response header lines
		while (line != null && !line.equals("")) {
			line = in.readLine();
			if (DEBUG)
				System.out.println("[proxyConnect] response:" + line);
		}
		// Any first line containing 200 succeeds. 407 raises ProxyAuthenticationException, and
		// anything else raises HttpProxyException.
		if (firstLine == null)
			throw new HttpProxyException("Connection failed, no response from proxy server");
		else if (firstLine.indexOf("200") < 0) {
			if (firstLine.indexOf("407") > 0)
				throw new ProxyAuthenticationException(firstLine);
			else
				throw new HttpProxyException("Proxy connection failed: " + firstLine);
		}
	}

	@Override
	public int getPort() {
		// Reports the destination port, not the proxy port.
		return destPort;
	}
}

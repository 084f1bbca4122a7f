package com.jalvelio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * The backup client's connection through a proxy, as AbstractBackupClient sets it up: the
 * credentials of the options through SocksAuthenticator, then a SOCKS or HTTP tunnel socket. The
 * proxy on loopback answers in one piece, with the server's first data behind its reply.
 */
public class ProxySocketsTest {

    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private Thread proxyThread;

    @After
    public void noAuthenticator() {
        Authenticator.setDefault(null);
    }

    @Test(timeout = 10000)
    public void socksWithAuthenticationAndADomainNameReply() throws Exception {
        Authenticator.setDefault(new SocksAuthenticator("user", "pw"));
        // method: password; authentication ok; connected, bound to the name "proxy.lan" port 1080
        byte[] reply = { 5, 2, 1, 0, 5, 0, 0, 3, 9, 'p', 'r', 'o', 'x', 'y', '.', 'l', 'a', 'n', 4, 56, 'h', 'i' };
        Socket s = new SocksSocket("backup.example", 8443, "127.0.0.1", proxy(reply), true);
        assertEquals("hi", readTwo(s));
        s.close();
        assertTrue(received().contains("\u0004user\u0002pw"));
    }

    @Test(timeout = 10000)
    public void httpTunnelKeepsTheDataBehindTheHeaders() throws Exception {
        Authenticator.setDefault(new SocksAuthenticator("user", "pw"));
        Socket s = new HttpTunnelSocket("backup.example", 8443, "127.0.0.1",
                proxy("HTTP/1.0 200 Connection established\r\nVia: test\r\n\r\nhi".getBytes("ISO-8859-1")));
        assertEquals("hi", readTwo(s));
        s.close();
        assertTrue(received().contains("Proxy-Authorization: Basic dXNlcjpwdw==\r\n"));
        // a web server's own challenge gets no proxy credentials
        assertNull(Authenticator.requestPasswordAuthentication("backup.example", null, 443, "https", "realm", "basic", null,
                Authenticator.RequestorType.SERVER));
    }

    /** A proxy on a free loopback port that sends its reply at once and keeps what it receives. */
    private int proxy(final byte[] reply) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        proxyThread = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    s.getOutputStream().write(reply);
                    InputStream in = s.getInputStream();
                    for (int b = in.read(); b > -1; b = in.read()) {
                        request.write(b);
                    }
                    s.close();
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        proxyThread.start();
        return server.getLocalPort();
    }

    /** What the client sent, once it has closed the connection. */
    private String received() throws Exception {
        proxyThread.join();
        return request.toString("ISO-8859-1");
    }

    private String readTwo(Socket s) throws Exception {
        byte[] b = new byte[2];
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, "ISO-8859-1");
    }
}

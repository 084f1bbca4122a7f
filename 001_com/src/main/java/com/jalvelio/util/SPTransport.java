package com.jalvelio.util;

import java.net.URL;

import org.apache.xmlrpc.DefaultXmlRpcTransport;

/**
 * XML-RPC transport to the SP server (HTTP or HTTPS with basic authentication).
 */
public class SPTransport extends DefaultXmlRpcTransport {

    public SPTransport(URL url) {
        super(url);
    }
}

/*
 * Builds XML-RPC transports that all target one URL; each createTransport call returns a new
 * SPTransport with the stored user name and password set for basic authentication.
 */
package com.jalvelio.util;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcTransport;
import org.apache.xmlrpc.XmlRpcTransportFactory;

public class SPTransportFactory  implements XmlRpcTransportFactory {

	private URL url;
	private String username;
	private String password;

	public SPTransportFactory(URL url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	public XmlRpcTransport createTransport() throws XmlRpcClientException {
		SPTransport trans = new SPTransport(url);
		trans.setBasicAuthentication(username, password); 
		return trans;
	}

	/**
	 * Properties passed in by the XML-RPC client are ignored.
	 */
	public void setProperty(String key, Object value) { }

}

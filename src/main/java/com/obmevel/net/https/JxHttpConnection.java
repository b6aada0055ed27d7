package com.obmevel.net.https;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;

/**
 * HttpConnection that gives access to its TLS socket and to the plain TCP socket under it,
 * which the JxHttpsProtocolSocketFactory of its protocol keeps.
 */
public class JxHttpConnection extends HttpConnection
{
	/**
	 * Nothing here opens the connection; the sockets come from the protocol configured in the host
	 * configuration.
	 */
	public JxHttpConnection(HostConfiguration hostConfiguration)
	{
		super(hostConfiguration);
	}

	public SSLSocket getInternalSSLSocket()
	{
		// Throws ClassCastException if the open socket is not an SSLSocket.
		return (SSLSocket)getSocket();
	}

	public Socket getInternalPlainSocket()
	{
		// Throws ClassCastException unless the protocol's socket factory is a
		// JxHttpsProtocolSocketFactory.
		return ((JxHttpsProtocolSocketFactory)getProtocol().getSocketFactory()).getPlainSocket();
	}
}

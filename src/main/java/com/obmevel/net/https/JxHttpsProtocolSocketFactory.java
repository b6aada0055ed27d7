package com.obmevel.net.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Socket factory for commons-httpclient that opens TLS connections from one fixed SSL context and
 * keeps the plain socket under the last layered connection.
 */
public class JxHttpsProtocolSocketFactory implements SecureProtocolSocketFactory
{
	private SSLContext sslContext = null;
	/**
	 * Overwritten by every layered createSocket call, so it holds only the most recent plain
	 * socket.
	 */
	private Socket plainSocket = null;

	/**
	 * Creates a socket factory backed by the given SSL context.
	 */
	public JxHttpsProtocolSocketFactory(SSLContext sslContext)
	{
		this.sslContext = sslContext;
	}

	private SSLContext getSSLContext()
	{
		return sslContext;
	}

	/**
	 * The plain TCP socket under the last TLS socket made by this factory.
	 */
	public Socket getPlainSocket()
	{
		return plainSocket;
	}

	/**
	 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String,int,InetAddress,int)
	 */
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
		throws IOException, UnknownHostException
	{
		// A plain TCP connection is made first and then layered, so the plain socket gets
		// recorded. With autoClose true, closing the TLS socket also closes it.
		return createSocket(new Socket(host, port, clientHost, clientPort), host, port, true);
	}

	/**
	 * Attempts to get a new socket connection to the given host within the given time limit.
	 * <p>
	 * If a connection timeout is set, a controller thread is used: it attempts to create a new socket
	 * within the given limit of time. If the socket is not created before the timeout expires, a
	 * {@link ConnectTimeoutException} is thrown.
	 * </p>
	 *
	 * @param host the host name/IP
	 * @param port the port on the host
	 * @param localAddress the local host name/IP to bind the socket to
	 * @param localPort the port on the local machine
	 * @param params {@link HttpConnectionParams Http connection parameters}
	 *
	 * @return Socket a new socket
	 *
	 * @throws IOException if an I/O error occurs while creating the socket
	 * @throws UnknownHostException if the IP address of the host cannot be determined
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		if(params == null)
			throw new IllegalArgumentException("Parameters may not be null");

		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no limit, so the connection is made directly on the calling thread.
		if(timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		else
			return ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort, timeout);
	}

	/**
	 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String,int)
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		// This overload builds the TLS socket in one step, so getPlainSocket is not updated.
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	/**
	 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(Socket,String,int,boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		Socket sck = null;

		plainSocket = socket;
		try
		{
			sck = getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		}
		catch(RuntimeException runex)
		{
			// Runtime failures while layering become IOException so httpclient's I/O error
			// handling sees them. Only the message is kept; the cause is dropped.
			throw new IOException(runex.getMessage());
		}
		return sck;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Any two instances of exactly this class are equal, whatever SSL context they hold;
		// subclasses never match.
		return ((obj != null) && obj.getClass().equals(JxHttpsProtocolSocketFactory.class));
	}
}

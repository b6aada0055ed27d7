/*
 * Runs a TLS listener on the HTTPS protocol's port and hands incoming connections to registered
 * JxHttpsServerSocket entries. start binds the ServerSocket, probes accept once, and launches an
 * HttpsAcceptor thread. For each connection, the thread wraps the socket in TLS and answers a
 * first HTTP request with a canned page. It then reads a SocketRequestInfo and matches it by
 * virtual port, type, user name and password. A matched entry receives the plain socket; otherwise
 * the socket is closed. Entries can only be added while the listener is bound.
 */
package com.obmevel.net.https;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.http.connection.HttpRequest;
import com.obmevel.net.http.connection.HttpResponse;
import com.obmevel.net.server.SocketRequestInfo;
import com.obmevel.net.server.SocketResponseInfo;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.SocketUtil;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;

public class JxHttpsServer
{
	private JxLogger logger = new JxLogger(this);

	private static final String SOCKET_SERVER_NAME = "Socket Server";
	private static final String SSL_SERVER_NAME = "SSL Server";
	/**
	 * Read timeout for each accepted TLS socket, so a silent client cannot block the single
	 * acceptor thread for long.
	 */
	private static final int SOCKET_TIMEOUT_MS = 10 * 1000;

	// Socket Connection
	private ServerSocket serverSocket = null;
	private HttpsAcceptor acceptor = null;
	/**
	 * The acceptor searches a copy of this list, so entries added or removed meanwhile do not
	 * disturb a search in progress.
	 */
	private Vector<JxHttpsServerSocket> sockets = new Vector<JxHttpsServerSocket>();


	/**
	 * The base socket timeout of the registered HTTPS protocol, which its constructor sets to two
	 * minutes.
	 */
	public int getTimeout()
	{
		return JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS).getSocketTimeout();
	}

	/**
	 * Registration fails with UNKNOWN_STATUS when the listener is not bound, so start must succeed
	 * first.
	 */
	public void addSocket(JxStatus status, JxHttpsServerSocket ws)
	{
		if(!isStarted())
			status.initialize("UNKNOWN_STATUS", 0, null);
		else
			sockets.addElement(ws);
	}

	public void removeSocket(JxHttpsServerSocket ws)
	{
		sockets.removeElement(ws);
	}

	/**
	 * Does nothing when already bound. The incoming status must be a success, or no socket is
	 * bound.
	 */
	public synchronized void start(JxStatus status)
	{
		if(serverSocket == null)
		{
			logger.logInfo("Start", "OK");

			JxHttpsProtocol httpsProtocol = (JxHttpsProtocol)JxHttpsProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);

			if(status.isSuccess())
			{
				try
				{
					// Binds on all local addresses at the protocol's port, 443 unless changed.
					serverSocket = new ServerSocket(httpsProtocol.getProtocolPort());
					logger.logFine("Start", "ServerSocket Create OK", "Port", httpsProtocol.getProtocolPort());
				}
				catch(IOException e1)
				{
					logger.log(Level.WARNING, "Start", "ServerSocket Create Failed", "Port", httpsProtocol.getProtocolPort(), e1);
					status.initialize("BRIDGE_STATUS_SERVER_BIND", 0, e1);
					status.setParam("PORT", httpsProtocol.getProtocolPort());
				}
			}
			if(status.isSuccess())
			{
				try
				{
					// Probes accept with a 50 ms timeout. The expected timeout proves the socket
					// can accept. Any other IOException fails start with
					// BRIDGE_STATUS_SERVER_INIT. The original timeout is restored afterwards.
					int socketTimeout = serverSocket.getSoTimeout();
					serverSocket.setSoTimeout(50);
					try
					{
						serverSocket.accept();
					}
					catch(SocketTimeoutException e1)
					{
						// This is the normal case.
					}
					serverSocket.setSoTimeout(socketTimeout);
					logger.logFine("Start", "Accept Check OK", "Port", httpsProtocol.getProtocolPort());
				}
				catch(IOException e)
				{
					logger.log(Level.WARNING, "Start", "Accept Check Failed", "Port", httpsProtocol.getProtocolPort(), e);
					status.initialize("BRIDGE_STATUS_SERVER_INIT", 0, e);
				}
			}
			if(status.isSuccess())
			{
				// Any earlier acceptor thread is stopped before a new one takes over the socket.
				if(acceptor != null)
					acceptor.stop();
				acceptor = new HttpsAcceptor();
				acceptor.startSynchron();
				logger.logInfo("Start", "OK", "Port", httpsProtocol.getProtocolPort());
			}
			else
			{
				// On failure the socket is closed and cleared, so isStarted reports false and a
				// later start can retry.
				if(serverSocket != null)
				{
					try
					{
						serverSocket.close();
					}
					catch(IOException e3)
					{
						e3.printStackTrace();
					}
					serverSocket = null;
				}
			}
		}
	}

	private synchronized void stop()
	{
		logger.logInfo("Stop", "OK");

		// The acceptor is stopped before the socket closes. Closing a ServerSocket makes a blocked
		// accept throw, and the loop logs that as an IOException.
		if(acceptor != null)
		{
			acceptor.stop();
			acceptor = null;
		}
		if(serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch(IOException e)
			{
			}
			serverSocket = null;
		}
	}

	public boolean isStarted()
	{
		return (serverSocket != null);
	}


	/**
	 * This is a simple thread which accepts all clients
	 * and hands them to the matching registered server sockets
	 */
	class HttpsAcceptor extends JxThread
	{
		@Override
		public void run()
		{
			logger.logInfo("Accept", "Start");

			// Parameters
			JxHttpsProtocol httpsProtocol = (JxHttpsProtocol)JxHttpsProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
			// The socket is captured once, so a socket bound by a later start is not seen by this
			// thread.
			ServerSocket listenSocket = serverSocket;

			// Init Http Response
			HttpRequest httpReq = new HttpRequest();
			HttpResponse httpResp = new HttpResponse();
			httpResp.setStatusCode(HttpResponse.HTTP_STATUS_CODE_OK);
			httpResp.setStatusMessage(HttpResponse.getStatusMessage(HttpResponse.HTTP_STATUS_CODE_OK));
			byte content[] = null;
			try
			{
				// A single read into a 10240-byte buffer, so at most that many bytes of the page
				// are served. If the read fails, no body is sent and the content length is 0.
				byte buff[] = new byte[10240];
				int bytesRead =
					(new BufferedInputStream(ClassLoader.getSystemResource("res/html/geterror.html").openStream())).read(buff);
				if(bytesRead > 0)
				{
					content = new byte[bytesRead];
					System.arraycopy(buff, 0, content, 0, bytesRead);
				}
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
			if(content != null)
				httpResp.setContentLength(content.length);
			else
				httpResp.setContentLength(0);

			// Request & Response
			SocketRequestInfo requestInfo = new SocketRequestInfo();
			// These request and response objects are reused for every connection.
			SocketResponseInfo responseInfo = new SocketResponseInfo();

			while(isRunning())
			{
				// Accept
				int status = SocketResponseInfo.STATUS_NOK_UNKNOWN;
				Socket socket = null;
				SSLSocket sslSocket = null;
				int failedCount = 0;
				try
				{
					logger.logFiner("Accept", "Wait for SSLSocket...");
					socket = listenSocket.accept();

					// No validator is passed for incoming connections, and server mode is set
					// after wrapping.
					sslSocket = httpsProtocol.createSSLSocket(socket, null, false);
					sslSocket.setUseClientMode(false);
					sslSocket.getSoTimeout();
					sslSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
					logger.logFine("Accept", "SSLSocket Accepted", "Socket", WCCLogUtil.format(socket));
				}
				catch(IOException e)
				{
					logger.log(Level.WARNING, "Accept", "Failed", e);
				}
				catch(GeneralSecurityException e)
				{
					logger.log(Level.WARNING, "Accept", "Failed: SSL Handshake", e);
				}

				// Connect (SSL Socket)
				if(sslSocket != null)
				{
					try
					{
						DataInputStream is = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));
						DataOutputStream os = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
						// Connect OK: Read/Write the fake HTTP Response
						httpReq.readHeader(is);
						// The client first sends an HTTP request and gets a 200 header and the
						// canned page before the binary request info.
						httpResp.writeHeader(os);
						if(content != null)
							httpResp.writeBody(os, content);

						logger.logFine("Connect", "Http Request Recv OK");

						// Read Request
						requestInfo.read(is);

						logger.logFine("Connect", "Request Recv OK", "Request", WCCLogUtil.format(requestInfo));

						// Once the request is read, the default outcome becomes no matching
						// socket. A port and type match with wrong credentials gives AUTH_FAILED,
						// but the search goes on, so a later entry with the right credentials
						// still gives OK.
						status = SocketResponseInfo.STATUS_NOK_NO_SOCKET;

						// Search Socket
						JxHttpsServerSocket foundSocket = null;
						for(Enumeration<JxHttpsServerSocket> e = new Vector<JxHttpsServerSocket>(sockets).elements(); e.hasMoreElements();)
						{
							JxHttpsServerSocket ws = e.nextElement();
							// Virtual IDs
							if(ws.getVirtualPort() == requestInfo.getVirtualPort())
							{
								// Component
								if(StringUtils.compareStrings(requestInfo.getType(), ws.getType()))
								{
									// User Name & Password
									if(StringUtils.compareStrings(requestInfo.getUserName(), ws.getRequestInfo().getUserName()) &&
										StringUtils.compareStrings(requestInfo.getPassword(), ws.getRequestInfo().getPassword()))
									{
										foundSocket = ws;
										status = SocketResponseInfo.STATUS_OK;
										break;
									}
									else
									{
										status = SocketResponseInfo.STATUS_NOK_AUTH_FAILED;
									}
								}
							}
						}

						// Response
						responseInfo.setStatus(status);
						responseInfo.setClient(true);
						// An empty ID is sent when nothing matched.
						responseInfo.setID((foundSocket != null) ? foundSocket.getInternalId() : "");

						responseInfo.write(os);

						logger.logFine("Connect", "Response Sent OK", "Response", WCCLogUtil.format(responseInfo));

						// The underlying plain socket, not its TLS wrapper, goes to the matched
						// entry, which then owns it.
						if(foundSocket != null)
							foundSocket.setInternalData(socket);
					}
					catch(SocketTimeoutException e)
					{
						logger.log(Level.WARNING, "Accept", "Failed: Timeout", "Socket", WCCLogUtil.format(sslSocket), e);
						status = SocketResponseInfo.STATUS_NOK_TIMEOUT;
					}
					catch(IOException e)
					{
						logger.log(Level.WARNING, "Accept", "Failed: Read/Write", "Socket", WCCLogUtil.format(sslSocket), e);
					}
				}

				// Status
				if(status == SocketResponseInfo.STATUS_OK)
				{
					logger.logInfo("Accept", "OK");
				}
				else
				{
					// Every outcome other than OK closes the plain socket. On OK it stays open for
					// the matched entry.
					logger.logWarn("Accept", "Refused", new String[]{"Status", "Socket"}, new Object[]{WCCLogUtil.formatSocketConnectionStatus(status), WCCLogUtil.format(sslSocket)});
					SocketUtil.closeImmediately(socket);
				}
			}

			logger.logInfo("Accept", "Stop");
		}
	}
}

/*
 * Stand-in for the maker's online relay server, which cannot be had here: a small working relay on 127.0.0.1.
 * Per connection, as JxHttpsClientSocket.performConnect expects it:
 *   outer TLS (TLS 1.2 over an SSLEngine that reads exactly one record at a time); the HTTP request, answered
 *   200 with Content-Length and keep-alive; the SocketRequestInfo, read with its own read() as the program's
 *   server side reads it (the properties block only from a sender above version 1.0: the client's version,
 *   1.1.0, comes from the manifest of its ./lib/WallCooler.jar); -6 for an unknown login or wrong hash. The
 *   request then waits (SocketResponseInfo status 2 heartbeats) for the request of another bridge with the
 *   same login, virtual port and socket type (a new request of the same bridge replaces its waiting one);
 *   both get status 0, one id and opposite client flags. After both confirmation bytes (0x01) the raw TCP
 *   bytes are piped both ways, untouched (the peers run their own TLS over them), until either side closes.
 * In process: new RelayStandIn(context, accounts).start(port) (0: any free port, the port taken is returned),
 * stop().
 */
package com.obmevel.standin;

import com.obmevel.net.http.connection.HttpEntity;
import com.obmevel.net.http.connection.HttpRequest;
import com.obmevel.net.http.connection.HttpResponse;
import com.obmevel.net.server.SocketRequestInfo;
import com.obmevel.net.server.SocketResponseInfo;
import com.obmevel.util.log.JxLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class RelayStandIn
{
	private static JxLogger logger = new JxLogger(RelayStandIn.class);

	public static final int HEARTBEAT_MS = 5000;
	public static final int TIMEOUT_MS = 60000;

	private SSLContext context = null;
	private Properties accounts = null;
	private ServerSocket serverSocket = null;
	private Hashtable<String, Peer> waiting = new Hashtable<String, Peer>();
	private int lastId = 0;

	public RelayStandIn(SSLContext context, Properties accounts)
	{
		this.context = context;
		this.accounts = accounts;
	}

	public int start(int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "RelayStandIn").start();
		logger.logInfo("Start", "OK", "Port", serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch(IOException e)
		{
		}
	}

	private void accept()
	{
		while(true)
		{
			try
			{
				Peer peer = new Peer(serverSocket.accept());
				Thread thread = new Thread(peer, "RelayStandIn-Peer");
				thread.setDaemon(true);
				thread.start();
			}
			catch(IOException e)
			{
				break;
			}
		}
		logger.logInfo("Stop", "OK");
	}

	/**
	 * One connection to the relay, from the handshake until the piping ends.
	 */
	class Peer implements Runnable
	{
		private Socket socket = null;
		private OuterTls tls = null;
		private String bridgeKey = null;
		private String name = null;
		private Peer partner = null;
		private String id = null;
		private boolean client = false;
		private CountDownLatch confirmed = new CountDownLatch(1);

		Peer(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			String key = null;
			try
			{
				socket.setSoTimeout(TIMEOUT_MS);
				tls = new OuterTls(socket);
				DataInputStream in = new DataInputStream(tls.in);
				DataOutputStream out = new DataOutputStream(tls.out);

				new HttpRequest().readHeader(in);
				HttpResponse http = new HttpResponse();
				http.setStatusCode(HttpResponse.HTTP_STATUS_CODE_OK);
				http.setStatusMessage(HttpResponse.getStatusMessage(HttpResponse.HTTP_STATUS_CODE_OK));
				http.setHeaderValue(HttpEntity.HEADER_CONNECTION, "keep-alive");
				http.setContentLength(0);
				http.writeHeader(out);

				// SocketRequestInfo, read as the program's own server side (JxHttpsServer) reads it
				SocketRequestInfo request = new SocketRequestInfo();
				request.read(in);
				bridgeKey = request.getBridgeUniqueKey();
				String user = request.getUserName();
				String type = request.getType();
				int virtualPort = request.getVirtualPort();
				name = user + "/" + virtualPort + "/'" + type + "' " + request.getBridgeName() + "@" + request.getComputerName();

				if(StandInServers.account(accounts, user, request.getPassword()) == null)
				{
					logger.logWarn("Connect", "Refused: Authentication", "Peer", name);
					respond(out, SocketResponseInfo.STATUS_NOK_AUTH_FAILED);
					return;
				}

				key = user + "\n" + virtualPort + "\n" + type;
				pairOrWait(key, out);
				respond(out, SocketResponseInfo.STATUS_OK);
				if(in.read() != 1)
					throw new IOException("No confirmation byte");
				confirmed.countDown();
				if(!partner.confirmed.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
					throw new IOException("No confirmation from the partner");
				logger.logInfo("Connect", "Piping", new String[]{"Peer", "Id", "Client"}, new Object[]{name, id, client});

				// The peers' own TLS runs over the raw bytes from here on
				socket.setSoTimeout(0);
				InputStream rawIn = socket.getInputStream();
				OutputStream partnerOut = partner.socket.getOutputStream();
				byte buffer[] = new byte[65536];
				int n;
				while((n = rawIn.read(buffer)) >= 0)
					partnerOut.write(buffer, 0, n);
			}
			catch(IOException | InterruptedException e)
			{
				logger.log(Level.FINE, "Connect", "Closed", "Peer", name, e);
			}
			finally
			{
				if(key != null)
					waiting.remove(key, this);
				close();
				if(partner != null)
					partner.close();
			}
		}

		private void pairOrWait(String key, DataOutputStream out) throws IOException, InterruptedException
		{
			synchronized(waiting)
			{
				Peer other = waiting.remove(key);
				if((other != null) && other.bridgeKey.equals(bridgeKey))
				{
					logger.logInfo("Connect", "Replaces its waiting request", "Peer", name);
					other.close();
					other = null;
				}
				if(other == null)
					waiting.put(key, this);
				else
				{
					String pairId = String.format("0x%08X", ++lastId);
					other.paired(this, pairId, true);
					paired(other, pairId, false);
				}
			}
			logger.logInfo("Connect", (partner == null) ? "Waiting" : "Paired", "Peer", name);
			synchronized(this)
			{
				while(partner == null)
				{
					wait(HEARTBEAT_MS);
					if(partner == null)
						respond(out, SocketResponseInfo.STATUS_HEARTBEAT);
				}
			}
		}

		private synchronized void paired(Peer other, String pairId, boolean isClient)
		{
			partner = other;
			id = pairId;
			client = isClient;
			notifyAll();
		}

		private void respond(DataOutputStream out, int status) throws IOException
		{
			SocketResponseInfo response = new SocketResponseInfo();
			response.setStatus(status);
			response.setID((status == SocketResponseInfo.STATUS_OK) ? id : "");
			response.setClient(client);
			response.write(out);
		}

		private void close()
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	/**
	 * The outer TLS of one connection, server side, over an SSLEngine that reads exactly one record at a time
	 * from the raw socket: nothing after the record holding the confirmation byte is consumed. Each flush of
	 * out sends what was written.
	 */
	class OuterTls
	{
		private SSLEngine engine = null;
		private DataInputStream rawIn = null;
		private OutputStream rawOut = null;
		private ByteBuffer appIn = null;
		private ByteBuffer netOut = null;

		final InputStream in = new InputStream()
		{
			@Override
			public int read() throws IOException
			{
				byte b[] = new byte[1];
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
			}

			@Override
			public int read(byte b[], int off, int len) throws IOException
			{
				while(!appIn.hasRemaining())
				{
					unwrapRecord();
					handshake();
				}
				int n = Math.min(len, appIn.remaining());
				appIn.get(b, off, n);
				return n;
			}
		};

		final ByteArrayOutputStream out = new ByteArrayOutputStream()
		{
			@Override
			public void flush() throws IOException
			{
				wrap(ByteBuffer.wrap(buf, 0, count));
				reset();
			}
		};

		OuterTls(Socket socket) throws IOException
		{
			engine = context.createSSLEngine();
			engine.setUseClientMode(false);
			engine.setEnabledProtocols(new String[]{"TLSv1.2"});
			rawIn = new DataInputStream(socket.getInputStream());
			rawOut = socket.getOutputStream();
			appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
			appIn.flip();
			netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
			engine.beginHandshake();
			handshake();
		}

		private void handshake() throws IOException
		{
			while(true)
			{
				switch(engine.getHandshakeStatus())
				{
					case NEED_TASK:
						Runnable task;
						while((task = engine.getDelegatedTask()) != null)
							task.run();
						break;
					case NEED_WRAP:
						wrap(ByteBuffer.allocate(0));
						break;
					case NEED_UNWRAP:
						unwrapRecord();
						break;
					default:
						return;
				}
			}
		}

		private void unwrapRecord() throws IOException
		{
			byte header[] = new byte[5];
			rawIn.readFully(header);
			int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
			byte record[] = Arrays.copyOf(header, 5 + length);
			rawIn.readFully(record, 5, length);
			appIn.compact();
			SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(record), appIn);
			appIn.flip();
			if(result.getStatus() != SSLEngineResult.Status.OK)
				throw new SSLException("TLS record not read: " + result.getStatus());
		}

		private void wrap(ByteBuffer data) throws IOException
		{
			do
			{
				netOut.clear();
				SSLEngineResult result = engine.wrap(data, netOut);
				if(result.getStatus() != SSLEngineResult.Status.OK)
					throw new SSLException("TLS record not written: " + result.getStatus());
				rawOut.write(netOut.array(), 0, netOut.position());
			}
			while(data.hasRemaining());
			rawOut.flush();
		}
	}
}

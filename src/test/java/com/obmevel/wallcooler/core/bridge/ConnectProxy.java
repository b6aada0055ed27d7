package com.obmevel.wallcooler.core.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * An HTTP proxy on 127.0.0.1 for the wizards' probes of fixed host names on port 443: each CONNECT tunnel goes to
 * the same port on 127.0.0.1, port 443 to the given one. Notes the targets asked for.
 */
public class ConnectProxy extends Thread
{
	private ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	private int port443;
	public Vector<String> targets = new Vector<String>();

	public ConnectProxy(int port443) throws IOException
	{
		this.port443 = port443;
		// Daemon, so a proxy that was never closed does not keep the test JVM alive.
		setDaemon(true);
		start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Socket client = server.accept();
				InputStream in = client.getInputStream();
				StringBuilder header = new StringBuilder();
				// Reads one byte at a time up to the blank line, so nothing after the header is
				// taken from the stream before the pipes run.
				for (int c = 0; header.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;)
					header.append((char) c);
				// "CONNECT host:443 HTTP/1.1" splits to "host:443". The host is only noted, never
				// used.
				String target = header.toString().split(" ")[1];
				targets.add(target);
				// The greedy match drops everything up to the last colon, so "host:443" gives 443.
				int port = Integer.parseInt(target.replaceAll(".*:", ""));
				// If this connect fails, the IOException ends the whole accept loop, and no 200 is
				// sent.
				Socket to = new Socket("127.0.0.1", (port == 443) ? port443 : port);
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				pipe(client, to);
				pipe(to, client);
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	/** Copies until the end, which it passes on as a half-close (closing at once can stall the TLS close). */
	private static void pipe(Socket from, Socket to)
	{
		Thread t = new Thread(() -> {
			try
			{
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
				// Whichever direction ends second closes both sockets.
				if (from.isOutputShutdown()) // both ways done
				{
					from.close();
					to.close();
				}
			}
			catch (IOException e)
			{
				try
				{
					to.close();
				}
				catch (IOException x)
				{
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}

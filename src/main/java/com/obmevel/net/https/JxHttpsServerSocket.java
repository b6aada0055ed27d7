package com.obmevel.net.https;

import com.obmevel.net.JxSocket;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.net.SocketUtil;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;

/**
 * Server side of JxHttpsClientSocket: registers with the JxHttpsServer, which answers the
 * client's request and hands over the accepted plain socket (setInternalData).
 */
public class JxHttpsServerSocket extends JxSocket
{
	/**
	 * Seeded with the low 32 bits of the clock; each connect takes the next value, so IDs in one
	 * run repeat only after the int wraps.
	 */
	private static AtomicInteger lastId = new AtomicInteger((int)System.currentTimeMillis());

	private final Object connectLock = new Object();
	private boolean dataReceived = false;

	public JxHttpsServerSocket()
	{
		super();
		setClient(false);
	}

	@Override
	protected void performConnect(JxStatus status, boolean reconnecting, long timeout)
	{
		JxHttpsServer server = ((JxHttpsProtocol)getProtocol()).getHttpsServer();

		synchronized(connectLock)
		{
			// Reset inside the lock, so a hand-over from an earlier attempt cannot end this wait.
			dataReceived = false;
			// Eight upper-case hex digits, e.g. 42 gives "0x0000002A".
			setInternalId(String.format("0x%08X", lastId.incrementAndGet()));
			server.removeSocket(this);
			server.addSocket(status, this);

			log.logFiner("Connect", "Wait for Client...", new String[]{"Reconnect", "Timeout"}, new Object[]{reconnecting, timeout});

			long end = System.currentTimeMillis() + timeout;
			long wait;
			// The flag is checked under connectLock, which setInternalData also takes, so a
			// hand-over cannot slip in between the check and the wait. The remaining time is
			// recomputed on every pass, so spurious wake-ups never stretch the total wait past the
			// timeout.
			while(status.isSuccess() && !dataReceived && ((wait = end - System.currentTimeMillis()) > 0))
			{
				try
				{
					connectLock.wait(wait);
				}
				catch(InterruptedException e)
				{
					// An interrupt ends the wait early and is reported as a timeout below.
					break;
				}
			}
			// A status that has already failed keeps its own reason.
			if(status.isSuccess() && !dataReceived)
				status.initialize("CONNECTION_STATUS_SOCKET_TIMEOUT", 0, null);
		}

		log.logFine("Connect", "Perform Connect Done", "Status", WCCLogUtil.format(status));
	}

	/**
	 * Takes the plain socket of an accepted client, once the server has answered its request.
	 */
	public void setInternalData(Socket plainSocket) throws IOException
	{
		try
		{
			// Skip the TLS record of the outer session holding the client's confirmation byte
			DataInputStream in = new DataInputStream(plainSocket.getInputStream());
			// TLS record header: type, two version bytes, then a big-endian 16-bit body length,
			// e.g. 0x01 0x05 gives 261 bytes.
			byte header[] = new byte[5];
			in.readFully(header);
			in.readFully(new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)]);

			// Second TLS session, directly on the plain socket
			JxHttpsProtocol httpsProtocol = (JxHttpsProtocol)getProtocol();
			SSLSocket sslSocket = httpsProtocol.createSSLSocket(plainSocket, getSSLValidator(), true);
			// A server socket has isClient() false, so it takes the server role and demands a
			// client certificate.
			sslSocket.setUseClientMode(isClient());
			sslSocket.setNeedClientAuth(!isClient());

			setInternalSocket(sslSocket);
		}
		catch(GeneralSecurityException | IOException e)
		{
			log.log(Level.WARNING, "Connect", "Init Failed", e);
			// dataReceived stays false, so the waiting performConnect ends in its timeout.
			SocketUtil.closeImmediately(plainSocket);
			throw (e instanceof IOException) ? (IOException)e : new IOException(e.getMessage(), e);
		}

		// Set only after the TLS socket is installed, so a woken performConnect finds it in place.
		synchronized(connectLock)
		{
			dataReceived = true;
			connectLock.notifyAll();
		}
	}

	@Override
	protected void performClose()
	{
		((JxHttpsProtocol)getProtocol()).getHttpsServer().removeSocket(this);
	}
}

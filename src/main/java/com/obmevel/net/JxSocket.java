/*
 * An abstract connection that keeps one logical link alive while the TCP socket under it is
 * replaced. Subclasses supply performConnect and performClose. open moves the status from closed
 * through opening to connected, and setInternalSocket plugs in a java.net.Socket after a handshake
 * that exchanges ids and, on a reconnect, resends data the peer missed. read and write go through
 * the shared data buffer, update statistics and the bandwidth manager, and call reconnect when I/O
 * fails. A timer sends heartbeats while output is idle, and status changes reach listeners either
 * inline or on a separate thread.
 */
package com.obmevel.net;

import com.obmevel.bandwidth.BandwidthManager;
import com.obmevel.net.https.JxSSLValidator;
import com.obmevel.net.server.SocketRequestInfo;
import com.obmevel.util.StringUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.SocketUtil;
import com.obmevel.util.net.StreamUtil;
import com.obmevel.util.thread.JxThread;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

public abstract class JxSocket {

	public JxLogger log = new JxLogger(this);
	/**
	 * Timeout handed to performConnect when reconnect re-establishes the link.
	 */
	public final static int RECONNECT_TIMEOUT = 15000;
	/**
	 * 10 * 60000 = 600000 ms. read compares this default drop limit with the millisecond gap since
	 * the last I/O.
	 */
	public static final long RECONNECT_DROP_INACTIVITY_TIME = 10 * 60000;

	/**
	 * Only CLOSED, OPENING and CONNECTED are ever stored by setStatus. CLOSING and RECONNECT are
	 * only reported to listeners, by close and reconnect.
	 */
	public final static int STATUS_CLOSED = 0;
	public final static int STATUS_OPENING = 1;
	public final static int STATUS_OPENED = 2;
	public final static int STATUS_CONNECTED = 3;
	public final static int STATUS_CLOSING = 4;
	public final static int STATUS_RECONNECT = 5;

	/**
	 * A handshake in which both sides send this value is treated as a brand-new connection.
	 */
	public static final String ID_NONE = "0x00000000";
	public static final int IO_NONE = 0;
	public static final int IO_READ = 1;
	public static final int IO_WRITE = 2;

	private JxSocketStatistics stats = new JxSocketStatistics();
	/**
	 * Identifies the currently plugged socket and is reset to ID_NONE when it is unplugged.
	 * reconnect compares it to notice that another thread already swapped the socket, and a
	 * new-connection handshake copies it into socketId.
	 */
	private String internalId = null;
	/**
	 * Logical connection id sent in the handshake. It must match the peer's id for a reconnect to
	 * resume.
	 */
	private String socketId = null;
	private int status = STATUS_CLOSED;

	private boolean client = true;
	private boolean useOnlineServer = false;
	private String host = null;
	SocketRequestInfo requestInfo = new SocketRequestInfo();
	private JxSSLValidator sslValidator = null;
	private Socket internalSocket = null;

	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Frames chunks on the streams, counts chunks sent and received, and keeps recent output so
	 * the handshake can resend it.
	 */
	private JxSocketDataBuffer dataBuffer = new JxSocketDataBuffer();
	private BandwidthManager bandwidthManager = null;

	private long reconnectDropInactivityTime = RECONNECT_DROP_INACTIVITY_TIME;
	private boolean allowAutoDrop = true;
	/**
	 * Started when a socket is plugged and stopped when it is unplugged. Each tick runs
	 * JxHeartbeatTimerWatcher.
	 */
	private JxTimer heartbeatTimer = new JxTimer(true);
	private boolean allowCompression = false;

	/**
	 * statusLock serializes open. ioLock serializes writes, heartbeats and reconnection, and the
	 * volatile flag lets callers see a reconnect in progress without taking the lock.
	 */
	private final Object statusLock = new Object();
	private final Object ioLock = new Object();
	private volatile boolean reconnecting = false;

	/**
	 * Reused zero-size chunk for heartbeats. It is only written while ioLock is held.
	 */
	JxSocketDataChunk heartbeatData = new JxSocketDataChunk(0);

	public JxSocket() {
		// Both ids start as ID_NONE, so the first handshake always takes the new-connection
		// branch.
		setInternalId(ID_NONE);
		setSocketId(ID_NONE);
		dataBuffer.setSocket(this);
		stats.setAutoUpdateRealTime(true);

		heartbeatTimer.addTimerListener(new JxHeartbeatTimerWatcher());
		heartbeatTimer.setTimeout(30000);
	}

	public void setAllowAutoDrop(boolean allow) {
		allowAutoDrop = allow;
	}

	public boolean getAllowAutoDrop() {
		return allowAutoDrop;
	}

	public void setAllowCompression(boolean allow) {
		allowCompression = allow;
	}

	public boolean getAllowCompression() {
		return allowCompression;
	}

	public void setReconnectDropInactivityTime(long time) {
		reconnectDropInactivityTime = time;
	}

	public long getReconnectDropInactivityTime() {
		return reconnectDropInactivityTime;
	}

	public void setBandwidthManager(BandwidthManager manager) {
		bandwidthManager = manager;
	}

	public BandwidthManager getBandwidthManager() {
		return bandwidthManager;
	}

	public SocketRequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setInternalId(String id) {
		internalId = id;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setSocketId(String id) {
		socketId = id;
	}

	public String getSocketId() {
		return socketId;
	}

	public String getType() {
		return getRequestInfo().getType();
	}

	public int getVirtualPort() {
		return getRequestInfo().getVirtualPort();
	}

	protected void setClient(boolean flag) {
		client = flag;
	}

	public boolean isClient() {
		return client;
	}

	/**
	 * True when StringUtils.getString yields null for the request type. read never drops admin
	 * sockets for inactivity.
	 */
	public boolean isAdmin() {
		return (StringUtils.getString(getType()) == null);
	}

	public void setSSLValidator(JxSSLValidator validator) {
		sslValidator = validator;
	}

	public JxSSLValidator getSSLValidator() {
		return sslValidator;
	}

	public void setUseOnlineServer(boolean flag) {
		useOnlineServer = flag;
	}

	public boolean getUseOnlineServer() {
		return useOnlineServer;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public JxSocketStatistics getStats() {
		return stats;
	}

	/**
	 * Returns the previous status so close can report the transition later. Entering CONNECTED
	 * restarts the statistics and start date. The field is written without statusLock.
	 */
	protected int setStatus(int newStatus, boolean notify) {

		int oldStatus = status;
		status = newStatus;

		if (newStatus == STATUS_CONNECTED) {
			stats.clear();
			stats.setStartDate(new Date());
		}

		log.logFine("Status", "Update",
				new String[] { "Status", "Socket" },
				new Object[] { WCCLogUtil.formatSocketStatus(oldStatus) + "->"
						+ WCCLogUtil.formatSocketStatus(newStatus),
						WCCLogUtil.format(this) });

		if (notify) {
			notifyStatusChange(oldStatus, newStatus, false);
		}

		return oldStatus;
	}

	public int getStatus() {
		return status;
	}

	public long getLastIOTime() {
		return getStats().getLastIOTime();
	}

	public boolean isConnected() {
		return (getStatus() == STATUS_CONNECTED);
	}

	public boolean isOpened() {
		return !isClosed();
	}

	public boolean isClosed() {
		// CLOSING counts as closed, so isOpened is false during teardown and open may start again.
		return (getStatus() == STATUS_CLOSED || getStatus() == STATUS_CLOSING);
	}

	public Socket getInternalSocket() {
		return internalSocket;
	}

	protected abstract void performConnect(JxStatus status,
			boolean isReconnecting, long timeout);

	protected abstract void performClose();

	public JxProtocol getProtocol() {
		return JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
	}

	public void open(JxStatus status, boolean withRetryTimeout) {
		open(status, withRetryTimeout, getProtocol().getSocketTimeout());
	}

	/**
	 * Does nothing unless the socket is closed. Because the whole attempt runs under statusLock, a
	 * second concurrent caller waits, then finds the socket not closed and returns without
	 * connecting.
	 */
	public void open(JxStatus status, boolean withRetryTimeout, long timeout) {

		boolean connected = false;

		synchronized (statusLock) {
			if (isClosed()) {
				stats.clear();
				clearInternalSocket();
				setSocketId(ID_NONE);

				// Listeners hear about OPENING inline, before any connect attempt.
				setStatus(STATUS_OPENING, true);

				if (withRetryTimeout) {
					// retry with timeout =======================
					boolean bRetry = true;
					// There is no retry limit: attempts repeat while the status is an error of
					// type socket timeout or handshake failed. A close from another thread ends
					// the loop.
					while (bRetry) {
						performConnect(status, false, timeout);
						if (isClosed()) {
							log.logInfo("Connect", "Abandon: Socket is closed",
									"Socket", WCCLogUtil.format(this));
							break;
						}
						bRetry = (status.isError() && (status.getType().equals(
								"CONNECTION_STATUS_SOCKET_TIMEOUT") || status
								.getType().equals(
										"CONNECTION_STATUS_HANDSHAKE_FAILED")));

						if (bRetry) {
							log.logFine("Connect", "Timeout occured, retry",
									"Socket", WCCLogUtil.format(this));
							// Resets the status code to -2 and clears params, so the next
							// performConnect starts from a fresh status.
							status.setStatusCode(-2);
							status.clearParams();
						}
					}
					// ===========================================
				} else {
					performConnect(status, false, timeout);
				}

				// On failure, a socket already closed elsewhere is reported as aborted. Otherwise
				// close undoes the partial open and notifies listeners.
				if (!status.isSuccess()) {
					if (isClosed()) {
						status.initialize("CONNECTION_STATUS_ABORTED",
								-1, null);
					} else {
						close();
					}
				} else {
					connected = true;
				}
			}
		}

		// CONNECTED is set after statusLock is released, so the inline listener calls it triggers
		// run without that lock held.
		if (connected) {
			setStatus(STATUS_CONNECTED, true);
		}
	}

	public void close() {
		close(true);
	}

	public void close(boolean notifyFlag) {

		int oldStatus = -1;
		// The buffer is reset even when the socket is already closed.
		dataBuffer.reset();

		if (isOpened()) {

			// The status becomes CLOSED before teardown, so concurrent read and open calls already
			// see the socket as closed. The end-of-stream chunk is sent while outputStream is
			// still set.
			oldStatus = setStatus(STATUS_CLOSED, false);
			sendEndOfStream();

			if (getBandwidthManager() != null) {
				getBandwidthManager().reset();
			}

			clearInternalSocket();
			inputStream = null;
			outputStream = null;
			performClose();
			stats.setEndDate(new Date());
			setSocketId(ID_NONE);
		}

		// Only the call that performed the transition notifies. Listeners get CLOSING inline, and
		// CLOSED on a separate thread only when notifyFlag is true.
		if (oldStatus != -1) {
			notifyStatusChange(oldStatus, STATUS_CLOSING, false);
			if (notifyFlag) {
				notifyStatusChange(oldStatus, STATUS_CLOSED, true);
			}
		}
	}

	/**
	 * Does nothing when no socket is plugged. Resetting internalId makes a pending reconnect see a
	 * changed id.
	 */
	public void clearInternalSocket() {
		Socket s = getInternalSocket();
		if (s != null) {
			heartbeatTimer.stop();
			internalSocket = null;
			setInternalId(ID_NONE);
			SocketUtil.closeImmediately(s);

			log.logFine("Internal", "Socket Unplugged OK", "Socket", WCCLogUtil
					.format(this));
		}
	}

	/**
	 * Ignored for a null socket or a closed logical socket. Any current socket is unplugged first.
	 */
	public void setInternalSocket(Socket s) throws IOException {

		if (s == null) {
			return;
		}
		if (isOpened()) {

			// clear
			clearInternalSocket();
			try {
				// handshake
				s.setSoTimeout(getProtocol().getSocketTimeout());

				BufferedInputStream is = new BufferedInputStream(s.getInputStream(), 16483);
				BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream(), 16483);
				// The new streams become visible to read and write only after the handshake
				// succeeds.
				performHandshake(is, os);
				internalSocket = s;
				inputStream = is;
				outputStream = os;
				// After the handshake the read timeout becomes 4 * 60000 = 240000 ms.
				internalSocket.setSoTimeout(4 * 60000);
				heartbeatTimer.start();

				log.logFine("Internal", "Socket Plugged OK", "Socket",
						WCCLogUtil.format(this));
			} catch (IOException e) {
				// On any handshake or stream error the socket is unplugged and the exception
				// rethrown to the caller.
				clearInternalSocket();
				throw e;
			}
		}
	}

	// Both sides exchange socket ids: both empty means a new connection,
	// equal ids mean a reconnect where lost data is resent, otherwise fail.
	private void performHandshake(InputStream is, OutputStream os)
			throws IOException {

		// localId is captured before the new-connection branch can change socketId.
		String localId = getSocketId(), remoteId = null;
		try {
			StreamUtil.writeUTF(os, getSocketId());
			os.flush();

			remoteId = StreamUtil.readUTF(is);

		} catch (IOException e) {
			log.log(Level.WARNING, "Handshake", "Failed: IO Error",
					new String[] { "Socket" },
					new Object[] { WCCLogUtil.format(this) }, e);
			throw e;
		}

		// For a new connection the socket adopts its internal id as its logical id and resets the
		// buffer counters. If exactly one side sends ID_NONE, the ids differ and the mismatch
		// branch fails.
		if (StringUtils.compareStrings(ID_NONE, localId)
				&& StringUtils.compareStrings(ID_NONE, remoteId)) {
			setSocketId(getInternalId());
			dataBuffer.reset();

			log.logInfo("Handshake", "OK: New Connection",
					new String[] { "Socket" }, new Object[] { WCCLogUtil
							.format(this) });
		} else if (!StringUtils.compareStrings(localId, remoteId)) {

			log.logWarn("Handshake", "Socket Mismatch", new String[] { "Socket",
					"LocalID", "RemoteID" }, new Object[] {
					WCCLogUtil.format(this), localId, remoteId });

			throw new JxSocketHandshakeException("Socket Mismatch (LocalID="
					+ localId + ", RemoteID=" + remoteId + ")");
		} else {

			// Each side sends its received count as a 4-byte integer. Sent 120 and peer received
			// 117 gives lost = 3, and the last 3 are resent if that is within
			// getMaxRecoverableDataCount. A negative loss, or one above that limit, fails the
			// handshake.
			int localSent = dataBuffer.getDataSentCount();

			StreamUtil.writeInteger(os, dataBuffer.getDataRecvCount(), 4);
			os.flush();
			int remoteRecv = (int) StreamUtil.readInteger(is, 4);

			int lost = localSent - remoteRecv;

			if (lost == 0) {
				stats.updateInternalReconnect();
				log.logInfo("Handshake", "OK: No Data Lost", new String[] {
						"Socket", "LocalSent", "RemoteRecv" }, new Object[] {
						WCCLogUtil.format(this), localSent, remoteRecv });
			} else if (lost > 0 && lost <= dataBuffer.getMaxRecoverableDataCount()) {
				log.logFine("Handshake", "Data Lost, recovering...",
						new String[] { "Socket", "LocalSent", "RemoteRecv",
								"Size" }, new Object[] {
								WCCLogUtil.format(this), localSent, remoteRecv, lost });
				stats.updateInternalReconnect();
				dataBuffer.writeLostData(os, lost);

				log.logInfo("Handshake", "OK: Data Lost, recovered",
						new String[] { "Socket", "LocalSent", "RemoteRecv",
								"Size" }, new Object[] {
								WCCLogUtil.format(this), localSent, remoteRecv, lost });
			} else {

				log.logWarn("Handshake", "Too much data lost", new String[] {
						"Socket", "LocalSent", "RemoteRecv" }, new Object[] {
						WCCLogUtil.format(this), localSent, remoteRecv });

				throw new JxSocketHandshakeException("Too much data lost (" + lost
						+ ")");
			}
		}
	}

	/**
	 * Returns whether the link is connected afterwards. A caller arriving while another thread
	 * reconnects blocks on ioLock until that attempt ends and reports its outcome.
	 */
	private boolean reconnect() {

		boolean success = false;
		if (reconnecting) {
			// another thread reconnects: wait for its result
			synchronized (ioLock) {
				return isConnected();
			}
		}

		// The id is read before locking. If the socket was swapped while this thread waited, the
		// id differs and, while still connected, success is reported without reconnecting again.
		String id = getInternalId();
		synchronized (ioLock) {
			reconnecting = true;
			if (id.equals(getInternalId()) && isConnected()) {
				log.logFine("Socket", "Reconnect...", "Socket", WCCLogUtil
						.format(this));
				JxStatus status = new JxStatus();
				// Listeners see CONNECTED to RECONNECT inline, but the stored status stays
				// CONNECTED throughout.
				notifyStatusChange(STATUS_CONNECTED, STATUS_RECONNECT, false);
				performConnect(status, true, RECONNECT_TIMEOUT);
				if (status.isSuccess()) {
					success = true;
					log.logInfo("Socket", "Reconnect OK", "Socket", WCCLogUtil
							.format(this));
				} else {
					log.logInfo("Socket", "Reconnect Failed.", new String[] {
							"Socket", "Status" }, new Object[] {
							WCCLogUtil.format(this),
							WCCLogUtil.format(status) });
					// A failed reconnect closes the socket. This nulls outputStream, so a retrying
					// write then gets EOFException.
					close();
				}
			} else if (isConnected()) {
				success = true;
			}
			reconnecting = false;
		}
		return success;
	}

	/**
	 * Takes ioLock, which is reentrant for the write and heartbeat callers that already hold it.
	 */
	private OutputStream getOutputStream() {
		OutputStream out = null;
		synchronized (ioLock) {
			out = outputStream;
		}
		return out;
	}

	/**
	 * Holding ioLock keeps heartbeat chunks from interleaving with write. A send failure closes
	 * the socket rather than reconnecting.
	 */
	private void sendHeartbeat() {
		final String TAG = "HB ";
		long time = System.currentTimeMillis();
		synchronized (ioLock) {
			if (isConnected()) {
				OutputStream out = getOutputStream();
				if (out != null) {
					heartbeatData.setType(JxSocketDataChunk.TYPE_HEARTBEAT);
					try {
						dataBuffer.writeData(out, heartbeatData);
						getStats().updateHBInfo(JxSocketStatistics.IO_WRITE_STATS);

						if (log.isLoggable(Level.FINER)) {
							log.logFiner("Socket", TAG + "Sent OK",
									new String[] { "Socket", "Time" },
									new Object[] { WCCLogUtil.format(this),
											JxLogger.getElapsedTime(time) });
						}
					} catch (IOException e) {
						log.log(Level.FINE, "Socket", TAG + "Send Failed",
								new String[] { "Socket", "Time" },
								new Object[] { WCCLogUtil.format(this),
										JxLogger.getElapsedTime(time) }, e,
								false);
						close();
					}
				} else {
					log
							.log(Level.FINE, "Socket", TAG
									+ "Send Failed: No OutStream",
									new String[] { "Socket", "Time" },
									new Object[] { WCCLogUtil.format(this),
											JxLogger.getElapsedTime(time) });
				}
			}
		}
	}

	private void onHeartbeatReceived() {
		getStats().updateHBInfo(JxSocketStatistics.IO_READ_STATS);
		if (log.isLoggable(Level.FINER)) {
			log.logFiner("Socket", "Hearbeat Recv OK", new String[] { "Socket" },
					new Object[] { WCCLogUtil.format(this) });
		}
	}

	private void sendEndOfStream() {

		// Reads the field directly without ioLock, because close calls this during teardown.
		OutputStream out = outputStream;
		if (out == null) {
			return;
		}

		JxSocketDataChunk d = new JxSocketDataChunk(0);
		d.setType(JxSocketDataChunk.TYPE_ENDOFSTREAM);

		try {
			// Written uncompressed; the same argument position carries getAllowCompression in
			// write. Errors are ignored because the socket is closing anyway.
			dataBuffer.writeData(out, d, false);
			log.log(Level.FINE, "Socket", "EndOfStream Sent OK",
					new String[] { "Socket" },
					new Object[] { WCCLogUtil.format(this) });
		} catch (IOException e) {
		}
	}

	/*************************************************************
	 * write
	 *************************************************************/
	public void write(JxSocketDataChunk data) throws IOException {

		// Elapsed time is measured from the first attempt, so it includes retries and reconnects.
		long start = SystemUtil.currentMarkMillis();
		while (true) {
			synchronized (ioLock) {
				OutputStream out = getOutputStream();
				if (out == null) {
					// A null stream means closed or not plugged. After a failed reconnect this is
					// how the loop ends.
					throw new EOFException();
				}

				BandwidthManager bandwidth = getBandwidthManager();
				if (bandwidth != null) {
					bandwidth.checkBandwidthBeforeIO(false);
				}

				try {
					// The same chunk is retried after reconnect. handshake recovery may also
					// resend it if the peer missed it.
					dataBuffer.writeData(out, data, getAllowCompression());

					int bytes = data.getDataSize();
					int zipSize = data.getZipSize();
					long time = SystemUtil.getElapsedMillis(start);

					if (bandwidth != null) {
						bandwidth.checkBandwidthAfterIO(false, bytes);
					}

					getStats().updateGeneral(JxSocketStatistics.IO_WRITE_STATS, bytes,
							zipSize, time);

					if (log.isLoggable(Level.FINEST)) {
						log.logFinest("Socket", "Flush OK", new String[] {
								"Socket", "Size", "Time" }, new Object[] {
								WCCLogUtil.format(this),
								JxLogger.getIntM(bytes),
								WCCLogUtil.formatMillis(time) });
					}
					return;
				} catch (IOException e) {
					log.log(Level.INFO, "Socket", "Flush Failed",
							new String[] { "Socket" }, new Object[] { WCCLogUtil
									.format(this) }, e, false);
					// The return value of reconnect is ignored. The next pass decides, through the
					// stream check, whether to retry or throw.
					if (isConnected()) {
						reconnect();
					} else {
						throw new IOException("JxSocket closed.");
					}
				}
			}
		}
	}

	/*************************************************************
	 * read
	 *************************************************************/
	public void read(JxSocketDataChunk data) throws IOException {

		long start = System.currentTimeMillis();
		while (true) {
			if (!isConnected()) {
				throw new IOException("JxSocket closed");
			}

			InputStream in = inputStream;

			if (in == null) {
				throw new EOFException();
			}

			// Check bandwidth management
			BandwidthManager bandwidth = getBandwidthManager();
			if (bandwidth != null) {
				bandwidth.checkBandwidthBeforeIO(true);
			}

			boolean error = false;
			// start is reset per attempt only when FINE logging is on; otherwise it counts from
			// the first call.
			if (log.isLoggable(Level.FINE)) {
				start = System.currentTimeMillis();
			}

			try {
				dataBuffer.readData(in, data);
			} catch (SocketTimeoutException e) {
				log.log(Level.FINE, "Socket", "Read Data Timeout",
						new String[] { "Socket", "Time" }, new Object[] {
								WCCLogUtil.format(this),
								JxLogger.getElapsedTime(start) }, e, false);
				error = true;
			} catch (IOException e) {
				log.log(Level.INFO, "Socket", "Unable to read Data",
						new String[] { "Socket" }, new Object[] { WCCLogUtil
								.format(this) }, e, false);
				error = true;
			}

			long now = System.currentTimeMillis();
			long lastIo = getLastIOTime();
			// Zero when no I/O has been recorded yet, so a fresh socket is never dropped.
			long inactiveTime = (lastIo > 0 ? (now - lastIo) : 0);
			if (error) {
				if (!isConnected()) {
					throw new IOException("JxSocket Closed");
				}
				// Example: with the default 600000 ms limit, an error 700000 ms after the last I/O
				// closes and throws, while one 30000 ms after reconnects.
				if (!isAdmin() && getAllowAutoDrop()
						&& inactiveTime >= getReconnectDropInactivityTime()) {
					log.log(Level.INFO, "Socket",
							"Socket Timeout: No activity.", new String[] {
									"Socket", "Time" }, new Object[] {
									WCCLogUtil.format(this), inactiveTime });
					close();
					throw new IOException("Socket Timeout: No activity for "
							+ inactiveTime + " ms");
				}
				log.log(Level.FINE, "Socket", "Read Failed, reconnect",
						new String[] { "Socket" }, new Object[] { WCCLogUtil
								.format(this) });
				if (reconnect()) {
					continue;
				}
				throw new IOException("Socket Closed: Reconnect Failed");
			} else {
				int type = data.getType();
				int bytes = data.getDataSize();

				switch (type) {
				case JxSocketDataChunk.TYPE_HEARTBEAT:
					onHeartbeatReceived();
					break;

				case JxSocketDataChunk.TYPE_ENDOFSTREAM:
					log.log(Level.FINE, "Socket", "EndOfStream Recv OK",
							new String[] { "Socket" }, new Object[] { WCCLogUtil
									.format(this) });
					// The peer's end-of-stream chunk from close ends this side too.
					close();
					throw new IOException("JxSocket closed by remote side.");

				default:
					if (bandwidth != null) {
						bandwidth.checkBandwidthAfterIO(true, data
								.getDataSize());
					}

					long time = (System.currentTimeMillis() - start);
					getStats().updateGeneral(JxSocketStatistics.IO_READ_STATS,
							bytes, data.getZipSize(), time);

					if (log.isLoggable(Level.FINEST)) {
						log.logFinest("Socket", "Read OK", new String[] {
								"Socket", "Size", "Time" }, new Object[] {
								WCCLogUtil.format(this),
								JxLogger.getIntM(bytes),
								JxLogger.getElapsedTime(start) });
					}
					return; // end function
				}
			}
		}
	}

	/*************************************************************
	 * Listener
	 *************************************************************/
	private final Vector<JxSocketListener> listeners = new Vector<JxSocketListener>();

	/**
	 * Duplicate listeners are ignored, and listeners are called in the order they were added.
	 */
	public void addSocketListener(JxSocketListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}
	}

	public void removeSocketListener(JxSocketListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * With dispatch set, a new dispatcher thread runs the inline loop so the caller does not wait.
	 * Otherwise each listener is called on the current thread.
	 */
	private void notifyStatusChange(int oldStatus, int newStatus, boolean dispatch) {
		if (dispatch) {
			JxSocketEvent event = new JxSocketEvent(this, getInternalId());
			event.setStatus(oldStatus, newStatus);
			(new SocketEventDispatcher(event)).start();
		} else {
			for (int i = 0; i < listeners.size(); i++) {
				(listeners.elementAt(i)).onSocketStatusChange(this, oldStatus,
						newStatus);
			}
		}
	}

	/**
	 * Delivers one event on its own thread; close uses it for the final CLOSED report.
	 */
	class SocketEventDispatcher extends JxThread {

		private JxSocketEvent event = null;

		public SocketEventDispatcher(JxSocketEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			notifyStatusChange(event.getOldStatus(), event.getNewStatus(), false);
		}
	}

	class JxSocketEvent {

		private JxSocket socket = null;
		private String internalId = null;
		private int oldStatus = -1;
		private int newStatus = -1;

		public JxSocketEvent(JxSocket socket, String iid) {
			this.socket = socket;
			internalId = iid;
		}

		public void setStatus(int oldStatus, int newStatus) {
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		public JxSocket getSocket() {
			return socket;
		}

		public String getInternalID() {
			return internalId;
		}

		public int getOldStatus() {
			return oldStatus;
		}

		public int getNewStatus() {
			return newStatus;
		}

		public boolean isKillEvent() {
			return (socket == null);
		}
	}

	class JxHeartbeatTimerWatcher implements JxTimerListener {

		@Override
		public void onTimer() {
			// A heartbeat goes out only when nothing was written for over 24000 ms. A last write
			// 25000 ms ago sends one, while 10000 ms ago skips it.
			long diff = 24000; // 24sec
			long lastOut = getStats().getLastIOTime(JxSocketStatistics.IO_WRITE_STATS);
			long now = System.currentTimeMillis();
			long time = now - lastOut;
			if (time > diff) {
				sendHeartbeat();
				log.logFine("Socket", "Heartbeat Sent", new String[] {
						"Socket", "Time" }, new Object[] {
						WCCLogUtil.format(JxSocket.this),
						JxLogger.getElapsedTime(now) });
			} else {
				log.logFiner("Socket", "Heartbeat Skipped", new String[] {
						"Socket", "Time" }, new Object[] {
						WCCLogUtil.format(JxSocket.this), time });
			}
		}
	}

}

/*
 * Maintains one admin socket per bridge and routes its incoming messages to consumers registered
 * by destination ID. start installs a new socket from the bridge's socket manager without opening
 * it; checkAdminSocket opens a closed socket after a network check and an account refresh, then
 * starts a reader thread and initializes the bridge. The reader thread hands each message to a
 * per-destination handler, whose bounded queue and own thread pass it to the consumer. A listener
 * on the installed socket stops the reader and consumer threads on closing, uninitializes the
 * bridge on closed, and copies the opening and opened states onto the bridge.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.net.JxSocketListener;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.net.https.JxHttpsClientSocket;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class BridgeAdminConnection {
	private final JxLogger logger = new JxLogger(this);

	private static final String logTag = "Admin Msg";

	private JxSocket socket = null;

	private Bridge bridge = null;

	/**
	 * Starts true, is set by start and cleared by stop, and is only read back through isStarted.
	 */
	private boolean started = true;

	/**
	 * Outgoing buffer that every sendAdminMsg call reuses. It is only touched inside that method's
	 * synchronized block, so two senders cannot interleave their encoded bytes. The reader thread
	 * uses a chunk of its own.
	 */
	private JxSocketDataChunk dataChunk = new JxSocketDataChunk();

	private AdminSocketWatcher socketWatcher = new AdminSocketWatcher();

	private AdminSocketRunner socketRunner = null;

	/**
	 * Hashtable, so put and get are synchronized between registering threads and the reader
	 * thread. A later registration for the same ID replaces the earlier entry.
	 */
	private Hashtable<String, BridgeAdminMessageConsumerHandler> consumerHandlers = new Hashtable<String, BridgeAdminConnection.BridgeAdminMessageConsumerHandler>();

	// /////////////////////////////////////////////////////////////
	// init methods
	// /////////////////////////////////////////////////////////////
	public BridgeAdminConnection(Bridge bridge) {
		this.bridge = bridge;
	}

	// /////////////////////////////////////////////////////////////
	// basic methods
	// /////////////////////////////////////////////////////////////

	public long getOnlineServiceAddress() {
		// Returns 0 when no socket is installed or the socket is not an HTTPS client socket.
		// getOnlineServerAddress follows the same rule.
		long address = 0;
		JxSocket socket = getSocket();
		if (socket instanceof JxHttpsClientSocket) {
			address = ((JxHttpsClientSocket) socket).getOnlineServiceAddress();
		}
		return address;
	}

	public long getOnlineServerAddress() {
		long address = 0;
		JxSocket socket = getSocket();
		if (socket instanceof JxHttpsClientSocket) {
			address = ((JxHttpsClientSocket) socket).getOnlineServerAddress();
		}
		return address;
	}

	public boolean isRunning() {
		return socket != null && socket.isConnected();
	}

	public void start() {
		logger.logInfo("Start", "OK");

		started = true;

		// Create Admin Socket
		setSocket(getBridge().getSocketManager().createSocket(null));
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		logger.logInfo("Stop", "OK");

		started = false;
		// setSocket closes the old socket while it is still the current one, so the watcher sees
		// CLOSING and stops the reader before the field is cleared.
		setSocket(null);
		killConsumerHandlers();
	}

	public boolean isClient() {
		// Both isClient and isServer are false when there is no socket or it is not connected, so
		// both can be false at once.
		return getSocket() != null && getSocket().isConnected() && getSocket().isClient();
	}

	public boolean isServer() {
		return getSocket() != null && getSocket().isConnected() && !getSocket().isClient();
	}

	public Bridge getBridge() {
		return bridge;
	}

	JxSocket getSocket() {
		return socket;
	}

	public JxSocketStatistics getSocketStats() {
		return socket != null ? socket.getStats() : null;
	}

	public void resetAdminSocket() {
		JxSocket socket = getSocket();
		if (socket != null) {
			// Closes the socket but leaves it installed, so a later checkAdminSocket can reopen
			// the same socket once it reports closed.
			socket.close();
		}
	}

	// /////////////////////////////////////////////////////////////
	// send admin message
	// /////////////////////////////////////////////////////////////

	public boolean sendAdminMsg(BridgeAdminMsg msg) {
		boolean sent = false;
		JxSocket socket = null;
		// The write runs on the caller's thread, under the object's lock. The method returns false
		// when no socket is installed or the write throws IOException. For example, a write
		// started at t=1000 ms and ending at t=1012 ms logs a duration of 12 ms.
		synchronized (this) {
			socket = getSocket();
			if (socket != null) {
				try {
					long markTime = System.currentTimeMillis();
					msg.write(dataChunk);
					socket.write(dataChunk);
					long duration = System.currentTimeMillis() - markTime;
					sent = true;
					if (logger.isLoggable(Level.FINER)) {
						logger.logFiner(logTag, "Sent OK", new String[] { "Msg",
								"Duration" }, new Object[] {
								WCLogUtil.format(msg),
								WCCLogUtil.formatMillis(duration) });
					}
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Socket", "Send Failed", "Msg",
							WCLogUtil.format(msg), ex, false);
				}
			} else {
				logger.logWarn(logTag, "Send Failed: no connection", "Msg",
						WCLogUtil.format(msg));
			}
		}
		return sent;
	}

	// /////////////////////////////////////////////////////////////
	// check admin socket
	// /////////////////////////////////////////////////////////////

	public void checkAdminSocket() {
		JxSocket socket = getBridge().getAdminConnection().getSocket();
		if (socket == null) {
			logger.logWarn("Check Admin Socket", "No Admin Socket!");
		} else if (socket.isConnected()) {
			logger.logFine("Check Admin Socket", "Admin Socket Running");
		} else if (socket.isClosed()) {
			// The task collects a failure status from any branch below, and it is completed at the
			// end whatever the outcome.
			JxTask task = HistoryManager.createConnectionTask(getBridge(),
					socket.getType(),
					"SERVICE_TASK_ACTION_CONNECT");
			JxStatus status = new JxStatus();
			logger.logFiner("Initialize", "Check IPRouter...", new String[] {
					"Bridge" }, new Object[] { WCLogUtil.format(getBridge()) });
			if (WallCoolerManager.getDefaultInstance().getIPRouter().checkValidNetwork()) {
				logger.logFine("Initialize", "Check IPRouter OK",
						new String[] { "Bridge" },
						new Object[] { WCLogUtil.format(getBridge()) });

				logger.logFiner("Initialize", "Update Account Info...",
						new String[] { "Bridge" },
						new Object[] { WCLogUtil.format(getBridge()) });
				WallCoolerManager.getDefaultInstance().getOnlineAccount().refreshAccountInfo();
				logger.logFine("Initialize", "Update Account Info OK",
						new String[] { "Bridge" },
						new Object[] { WCLogUtil.format(getBridge()) });

				// Open Admin Socket
				logger.logFiner("Initialize", "Open Admin Socket...",
						new String[] { "Bridge" },
						new Object[] { WCLogUtil.format(getBridge()) });
				// Request details are refreshed right before opening, so a reopen uses current
				// information rather than the values from the last attempt.
				getBridge().getSocketManager().updateSocketRequestInfo(socket);
				socket.open(status, true);
				if (status.isSuccess()) {
					logger.logFine("Initialize", "Open Admin Socket OK",
							new String[] { "Bridge" },
							new Object[] { WCLogUtil.format(getBridge()) });
					// Start SocketRunner
					startSocketRunner();

					// Initialize
					logger.logFiner("Initialize", "Initialize Bridge...",
							new String[] { "Bridge" },
							new Object[] { WCLogUtil.format(getBridge()) });
					getBridge().initialize(status);
					// A warning status still counts as a successful initialization.
					if (status.isSuccessOrWarning()) {
						logger.logFine("Initialize", "Initialize Bridge OK",
								new String[] { "Bridge" },
								new Object[] { WCLogUtil.format(getBridge()) });
					} else {
						getBridge().setLastError(status);
						task.addStatus(status);
						logger.logFine(
								"Initialize",
								"Initialize Bridge Failed",
								new String[] { "Bridge", "Status" },
								new Object[] { WCLogUtil.format(getBridge()),
										WCCLogUtil.format(status) });
						// Closing here fires the watcher, which stops the reader thread started
						// above and kills the consumer threads.
						socket.close(false);
					}
				} else {
					getBridge().setLastError(status);
					task.addStatus(status);
					logger.logFine("Initialize", "Open Admin Socket Failed",
							new String[] { "Bridge", "Status" },
							new Object[] { WCLogUtil.format(getBridge()),
									WCCLogUtil.format(status) });
				}
			} else {
				logger.logFine(
						"Initialize",
						"Check IPRouter Failed",
						new String[] { "Bridge", "Status" },
						new Object[] { WCLogUtil.format(getBridge()),
								WCCLogUtil.format(status) });
				status.initialize("ROUTER_STATUS_NO_NIC_AVAILABLE", JxStatus.STATUS_CODE_ERROR,
						null);
				getBridge().setLastError(status);
				task.addStatus(status);
			}
			task.complete();
		} else {
			logger.logWarn("Check Admin Socket", "Invalid Status", "Status",
					WCCLogUtil.formatSocketStatus(socket.getStatus()));
		}
	}

	// /////////////////////////////////////////////////////////////
	// set socket
	// /////////////////////////////////////////////////////////////

	private void setSocket(JxSocket socket) {
		// Passing the socket that is already installed gives oldSocket null, so the current socket
		// is not closed or deleted.
		JxSocket oldSocket = this.socket != socket ? this.socket : null;
		if (oldSocket != null) {
			// uninstall old socket
			if (!oldSocket.isClosed()) {
				oldSocket.close();
			}
			getBridge().getSocketManager().deleteSocket(oldSocket);
			logger.logFine("Socket", "Uninstall Socket OK", "Socket",
					WCLogUtil.format(oldSocket));
		}

		this.socket = socket;
		if (socket != null) {
			// The watcher is registered on each socket installed here. Events from sockets that
			// have since been replaced are ignored in onSocketStatusChange.
			socket.addSocketListener(socketWatcher);
			logger.logFine("Socket", "Install Socket OK", "Socket",
					WCLogUtil.format(socket));
		}
	}

	// /////////////////////////////////////////////////////////////
	// socket runner
	// /////////////////////////////////////////////////////////////

	private void startSocketRunner() {
		// Calling this again does nothing while a reader exists. stopSocketRunner clears the
		// field, so the next successful open starts a new thread.
		if (socketRunner == null) {
			socketRunner = new AdminSocketRunner();
			socketRunner.start();
		}
	}

	private void stopSocketRunner() {
		if (socketRunner != null) {
			socketRunner.stop();
			socketRunner = null;
		}
	}

	// /////////////////////////////////////////////////////////////
	// message consumer
	// /////////////////////////////////////////////////////////////

	public void addMessageConsumer(String destinationID,
			BridgeAdminMessageConsumer consumer) {
		consumerHandlers.put(destinationID,
				new BridgeAdminMessageConsumerHandler(consumer));
	}

	private BridgeAdminMessageConsumerHandler getConsumerHandler(
			String destinationID) {
		return consumerHandlers.get(destinationID);
	}

	/**
	 * A message whose destination has no registered handler is logged and dropped.
	 */
	private void dispatchMessage(BridgeAdminMsg msg) {
		String destinationID = msg.getDestinationID();

		BridgeAdminMessageConsumerHandler handler = getConsumerHandler(destinationID);
		if (handler != null) {
			handler.addMessage(msg);
		} else {
			logger.logWarn("AdminMessage", "Cannot find consumer", "ID", destinationID);
		}
	}

	/**
	 * 接收Message後放到queue, 由另一個 runner 來處理, 讓 socket runner 可以馬上處理下一個 msg
	 * */
	class BridgeAdminMessageConsumerHandler {
		private BridgeAdminMessageConsumer consumer = null;

		/**
		 * The capacity is 50. When a queue is full, put blocks the socket reader, so one slow
		 * consumer holds up reading for every destination.
		 */
		private ArrayBlockingQueue<BridgeAdminMsg> messageQueue = new ArrayBlockingQueue<BridgeAdminMsg>(
				50);

		private ConsumerHandlerRunner consumerRunner = null;

		public BridgeAdminMessageConsumerHandler(
				BridgeAdminMessageConsumer consumer) {
			this.consumer = consumer;
		}

		public void addMessage(BridgeAdminMsg msg) {
			try {
				// The thread is ensured before enqueueing. After kill, the next message starts a
				// new thread, and the queue still holds any messages that were not consumed.
				ensureConsumerRunner();
				messageQueue.put(msg);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Synchronized together with ensureConsumerRunner, so killing and restarting the thread
		 * cannot race into two runners.
		 */
		public synchronized void kill() {
			if (consumerRunner != null) {
				consumerRunner.stop();
				consumerRunner = null;
			}
		}

		private synchronized void ensureConsumerRunner() {
			if (consumerRunner == null) {
				consumerRunner = new ConsumerHandlerRunner();
				consumerRunner.start();
			}
		}

		class ConsumerHandlerRunner extends JxThread {
			@Override
			public void run() {
				try {
					while (isRunning()) {
						// take waits for a message. An InterruptedException ends the thread
						// quietly, and a message that was taken but not yet handled is lost.
						BridgeAdminMsg msg = messageQueue.take();
						consumer.consumeReceivedMessage(
								BridgeAdminConnection.this, msg);
					}
				} catch (InterruptedException ex) {
					// Quit normally
				}
			}
		}
	}

	class AdminSocketRunner extends JxThread {
		@Override
		public void run() {
			// The socket is captured once. If another socket is installed later, this thread keeps
			// reading the old one until its read fails or the thread stops.
			JxSocket socket = getSocket();
			JxSocketDataChunk chunk = new JxSocketDataChunk();
			logger.logFine("AdminMsg Reader", "Start");
			try {
				while (isRunning() && socket != null) {
					BridgeAdminMsg msg = new BridgeAdminMsg();
					// The read blocks. An IOException leaves the loop and ends the thread, and the
					// runner field is left for the watcher to clear on CLOSING.
					socket.read(chunk);
					msg.read(chunk);
					if (logger.isLoggable(Level.FINER)) {
						logger.logFiner(logTag, "Recv OK", "Msg",
								WCLogUtil.format(msg));
					}
					
					long markMillis = SystemUtil.currentMarkMillis();
					dispatchMessage(msg);
					// This measures dispatch only, which includes any wait in put when a handler
					// queue is full, not the consumer's own work.
					long duration = SystemUtil.getElapsedMillis(markMillis);

					if (logger.isLoggable(Level.FINER)) {
						logger.logFiner(logTag, "Consumed OK", new String[] {
								"Msg", "Duration" }, new Object[] {
								WCLogUtil.format(msg),
								WCCLogUtil.formatMillis(duration) });
					}
					// For example, a 1500 ms dispatch logs at SEVERE and also prints a line naming
					// the message's destination to standard output.
					if (duration > 1000) {
						logger.log(Level.SEVERE, "AdminMsg Reader",
								"consumeMessage took " + duration
										+ " ms (>1s)", new String[] { "Msg",
										"Duration" }, new Object[] {
										WCLogUtil.format(msg),
										WCCLogUtil.formatMillis(duration) });
						System.out.println("SEVERE: AdminMsg Reader: "
								+ "consumeMessage took " + duration
								+ " ms (>1s) " + "Destination" + "="
								+ msg.getDestinationID());
					}
				}
			} catch (IOException ex) {
				logger.log(Level.WARNING, "AdminMsg Reader", "Read Failed", ex, false);
			}
			logger.logFine("AdminMsg Reader", "Stop");
		}
	}

	class AdminSocketWatcher implements JxSocketListener {
		@Override
		public void onSocketStatusChange(JxSocket socket, int oldStatus,
				int newStatus) {
			if (socket != getSocket()) {
				return;
			}

			// CLOSING stops the reader and the consumer threads, while CLOSED uninitializes the
			// bridge. Registered consumers stay in the map in both cases.
			if (newStatus == JxSocket.STATUS_CLOSING) {
				stopSocketRunner();
				killConsumerHandlers();
			} else if (newStatus == JxSocket.STATUS_CONNECTED) {
				// no action
			} else if (newStatus == JxSocket.STATUS_CLOSED) {
				getBridge().uninitialize();
			} else if (newStatus == JxSocket.STATUS_OPENING) {
				getBridge().setStatus(Bridge.STATUS_OPENING);
			} else if (newStatus == JxSocket.STATUS_OPENED) {
				getBridge().setStatus(Bridge.STATUS_OPENED);
			}
		}
	}

	/**
	 * Stops the threads but keeps every handler registered, so the next message for a destination
	 * restarts its thread.
	 */
	private void killConsumerHandlers() {
		for (BridgeAdminMessageConsumerHandler handler : consumerHandlers.values()) {
			handler.kill();
		}
	}
}

package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxThread;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteListener;
import com.obmevel.vpn.JxRoutePacketListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.logging.Level;

import net.sourceforge.jpcap.net.EthernetPacket;

/**
 * This abstract class is dedicated to network services.
 * It provides an interface to WallCooler's NetworkManagerService.
 */
public abstract class NetworkService extends WCService {
	private JxLogger logger2 = new JxLogger("com.obmevel.wallcooler.core.service.NetworkManager.NetworkService");

	private JxRoute route; // Route of this service, added to the IP router's route table.
	private String staticRouteFilter; // Static filter of the route

	/**
	 * Construct a new network service with no static filter set.
	 */
	public NetworkService() {
		super();

		// The route is built and added to the IP router's route table during construction, so
		// every service has a registered route before it is started.
		route = new JxRoute();
		staticRouteFilter = null;

		getIPRouter().getRouteTable().addRoute(route);

		// Listeners are attached after the route is in the table; route status changes drive
		// updateStatus() and captured packets go to performPacketReceived().
		getRoute().addRoutePacketListener(new RoutePacketWatcher());
		getRoute().addRouteListener(new RouteWatcher());
	}

	/**
	 * Set the static filter for the network service.
	 */
	public void setStaticRouteFilter(String filter) {
		this.staticRouteFilter = filter;
	}

	/**
	 * Return the static filter of the network service.
	 */
	public String getStaticRouteFilter() {
		return staticRouteFilter;
	}

	/**
	 * Return the WallCooler's IP Router instance.
	 */
	public JxIPRouter getIPRouter() {
		return WallCoolerManager.getDefaultInstance().getIPRouter();
	}

	/**
	 * Return the instance of WallCoolerManager's NetworkManagerService.
	 * Note that this is the NetworkManagerService AT THE TIME THIS METHOD IS
	 * CALLED.
	 */
	public NetworkManagerService getNetworkManagerService() {
		return (NetworkManagerService) getBridge().getServiceBySignature("NetworkManagerService");
	}

	/**
	 * Return the WallCooler's network data filter.
	 */
	public NetworkDataFilter getNetworkDataFilter() {
		return getNetworkManagerService().getDataFilter();
	}
	
	/**
	 * Return the network route associated to the network service.
	 */
	public JxRoute getRoute() {
		return route;
	}
	
	/**
	 * Send an ethernet packet through the route.
	 */
	public boolean sendPacket(EthernetPacket packet) {
		// Only a return value of 0 from the route counts as success; any other value is reported
		// as false.
		if (getRoute().sendPacket(packet) == 0)
			return true;
		else
			return false;
	}

	// PROCESSING OF PACKETS (should be implemented by each class)

	/**
	 * Process a network packet captured by the route.
	 * @return Whether the packet was used.
	 */
	protected abstract boolean performPacketReceived(EthernetPacket p);

	// CLEANUP (should also be implemented by each class)

	/**
	 * Perform class-specific cleanup.
	 */
	protected abstract void performInternalCleanup();

	/**
	 * Subclasses can return false to pass every captured packet straight to
	 * performPacketReceived() without the network data filter.
	 */
	protected boolean isFilteringEnabled() {
		return true;
	}

	/**
	 * A service counts as really started only if it is started, the NetworkManagerService is
	 * running and the route is capturing, checked in that order. Only the STARTED and RUNNING
	 * statuses are switched here; any other status is left as it is.
	 */
	public void updateStatus() {
		boolean isReallyStarted = isStarted();

		if (isReallyStarted)
			isReallyStarted = getNetworkManagerService().isRunning();

		if (isReallyStarted)
			isReallyStarted = getRoute().isCapturing();

		int stat = getStatus();

		if (isReallyStarted) {
			if (stat == STATUS_STARTED)
				setStatus(STATUS_RUNNING, true);
		}
		else {
			if (stat == STATUS_RUNNING)
				setStatus(STATUS_STARTED, true);
		}
	}

	/**
	 * Private class watching the route's for incoming network packets.
	 */
	class RoutePacketWatcher implements JxRoutePacketListener {
		/**
		 * Process the incoming network packet. This is the function called by
		 * the internal route. Direct calls to this method are definitely not
		 * recommended.
		 */
		@Override
		public boolean onPacketReceived(JxRoute route, EthernetPacket p) {
			boolean result = false;

			if (getBridge().isRunning()) {
				if (isFilteringEnabled()) {
					// A packet rejected by the filter is logged, reported as unused and never
					// reaches performPacketReceived().
					if (!getNetworkDataFilter().filterPacket(p, true)) {
						logger2.logFine("Capture", "Packet Filtered out", new String[] { "Service", "Packet" },
								new Object[] { WCLogUtil.format(NetworkService.this), WCLogUtil.format(p) });

						return false;
					}
				}

				result = performPacketReceived(p);
			}
			else
				logger2.logWarn("Capture", "Refused: not connected", "Service", WCLogUtil.format(NetworkService.this));

			return result;
		}
	}

	/**
	 * Private class watching the route's status.
	 */
	class RouteWatcher implements JxRouteListener {
		/**
		 * Process the change of status of the route.
		 */
		@Override
		public void onRouteStatusChanged(JxRoute route, int oldStatus, int newStatus) {
			// Any route status change, such as capture starting or stopping, re-evaluates the
			// RUNNING status.
			updateStatus();
		}
	}

	private SocketPump socketPump = null;

	@Override
	protected void onInternalSocketEstablished(JxSocket socket) {
		logger2.logFine("Socket", "Connected", "Service", WCLogUtil.format(this));
		// The pump is started before the status is re-evaluated.
		startSocketPump();
		updateStatus();
	}

	@Override
	protected void onInternalSocketClosed(JxSocket socket) {
		logger2.logFine("Socket", "Closed", "Service", WCLogUtil.format(this));
		// Stats, the pump and subclass data are reset before the status drops back from RUNNING.
		resetService();
		updateStatus();
	}

	/**
	 * Incoming socket data is ignored unless a subclass overrides this method.
	 */
	protected void performSocketRead(int userID, int userFlags, byte[] data, int o, int size) {
	}

	public int getMaxWriteSize() {
		return JxSocketDataChunk.DATA_MAX_SIZE;
	}

	/**
	 * One chunk, created on the first write to a connected socket, is reused by every later write.
	 */
	private JxSocketDataChunk socketChunk = null;

	protected boolean performSocketWrite(int userID, int userFlags, byte[] data, int offset, int size) {
		boolean isOK = false;
		JxSocket s = getSocket();

		if (s == null) {
			logger2.log(Level.FINE, "Socket", "Write Failed: No Socket.", "Service", WCLogUtil.format(this));
		}
		else if (size > getMaxWriteSize()) {
			logger2.log(Level.SEVERE, "Socket", "Write Failed: invalid size", new String[] { "Service", "Size" },
					new Object[] { WCLogUtil.format(this), Integer.valueOf(size) });
		}
		else {
			if (!s.isClosed() && !s.isConnected()) {
				// Wait up to 60 seconds for the socket to connect or close
				logger2.logInfo("Socket", "Write Pending: Wait for socket...", new String[] { "Service", "Size",
						"Status" }, new Object[] { WCLogUtil.format(this), Integer.valueOf(size),
						WCCLogUtil.formatSocketStatus(s.getStatus()) });

				// The socket is polled every 500 ms for at most 60000 ms, about 120 polls, so the
				// caller can block for up to a minute. An interrupted sleep is printed and polling
				// continues.
				long timeout = 60000;
				long startWaitingTime = System.currentTimeMillis();

				while (System.currentTimeMillis() - startWaitingTime < timeout) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (s.isClosed() || s.isConnected())
						break;
				}

				logger2.logInfo("Socket", "Write Pending: Wait for socket OK", new String[] { "Service", "Size",
						"Status" }, new Object[] { WCLogUtil.format(this), Integer.valueOf(size),
						WCCLogUtil.formatSocketStatus(s.getStatus()) });
			}

			// A closed socket is passed to the socket manager, and no write happens because it is
			// not connected.
			if (s.isClosed())
				getBridge().getSocketManager().checkServiceSocket(s);

			if (s.isConnected()) {
				if (this.socketChunk == null)
					this.socketChunk = new JxSocketDataChunk(0);

				socketChunk.setUserID(userID);
				socketChunk.setUserFlags(userFlags);
				socketChunk.setUsedFields(3);

				try {
					socketChunk.setData(data, offset, size, false);
					s.write(socketChunk);

					isOK = true;

					if (logger2.isLoggable(Level.FINEST)) {
						logger2.log(Level.FINEST, "Socket", "Write chunk OK", new String[] { "Service", "Chunk" },
								new Object[] { WCLogUtil.format(this), WCCLogUtil.format(socketChunk) });
					}
				}
				catch (IOException e) {
					logger2.log(Level.INFO, "Socket", "Write chunk Failed", new String[] { "Service", "Chunk" },
							new Object[] { WCLogUtil.format(this), WCCLogUtil.format(socketChunk) }, e, false);

					// After a failed write the socket is closed and false is returned.
					if (!s.isClosed())
						s.close();
				}
			}
		}

		return isOK;
	}

	/**
	 * At most one pump exists at a time. Calling this while a pump exists does nothing, even if
	 * that pump has already ended.
	 */
	public synchronized void startSocketPump() {
		if (socketPump == null) {
			this.socketPump = new SocketPump();
			socketPump.start();
		}
	}

	public synchronized void stopSocketPump() {
		if (socketPump != null) {
			socketPump.stop();
			socketPump = null;
		}
	}

	/**
	 * Internal thread that pumps socket data to the performSocketRead() method.
	 */
	class SocketPump extends JxThread {
		/**
		 * Process the read data from a thread.
		 */
		@Override
		public void run() {
			logger2.logFine("SocketReader", "Start", new String[] { "Service", "ID" }, new Object[] {
					WCLogUtil.format(NetworkService.this), JxLogger.getID(Thread.currentThread().hashCode()) });

			JxSocketDataChunk chunk = new JxSocketDataChunk();
			byte[] data = chunk.getDataBuffer();

			try {
				JxSocket s = getSocket();

				// If there is no connected socket when the thread starts, the pump ends at once
				// without reading. socketPump stays set, so startSocketPump() does not start a new
				// one until stopSocketPump() has been called.
				if (s != null && s.isConnected()) {
					while (isRunning()) {
						s.read(chunk);

						if (logger2.isLoggable(Level.FINEST)) {
							logger2.logFinest("Socket", "Read chunk OK", new String[] { "Service", "Chunk" },
									new Object[] { WCLogUtil.format(NetworkService.this), WCCLogUtil.format(chunk) });
						}

						// The chunk's own buffer, taken once before the loop, is passed with
						// offset 0 and the chunk's data size.
						performSocketRead(chunk.getUserID(), chunk.getUserFlags(), data, 0, chunk.getDataSize());
					}
				}
			}
			catch (IOException e) {
				// A read failure after the pump was stopped is expected and not logged.
				if (isRunning()) {
					logger2.log(Level.INFO, "SocketReader", "Read chunk failed", "Service",
							WCLogUtil.format(NetworkService.this), e, false);
				}
			}

			logger2.logFine("SocketReader", "Stop", new String[] { "Service", "ID" }, new Object[] {
					WCLogUtil.format(NetworkService.this), JxLogger.getID(Thread.currentThread().hashCode()) });
		}
	}

	// ACTIONS ON SERVICE'S START AND STOP

	/**
	 * Process the start action by asking the NetworkManagerService to update
	 * this network service.
	 * 
	 * @param task
	 *            Task of the start action.
	 */
	@Override
	protected void processStart(JxTask task) {
		getNetworkManagerService().updateNetworkService(this);
	}

	/**
	 * Reset the network service.
	 */
	private void resetService() {
		getStats().clear(); // Reset stats

		stopSocketPump(); // Reset parsing
		performInternalCleanup(); // Reset class-specific
	}

	/**
	 * Process the stop action, which stops the route capturing.
	 */
	@Override
	protected void processStop() {
		// The service is reset before the route stops capturing.
		resetService(); // Reset stats, parsing and class-specific data
		getRoute().close(); // Stop network capturing.
	}
}

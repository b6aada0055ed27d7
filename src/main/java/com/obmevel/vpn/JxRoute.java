package com.obmevel.vpn;

import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;
import net.ateb.xjpcap.NetworkAdapterHook;
import net.ateb.xjpcap.util.ChecksumUtil;
import net.sourceforge.jpcap.CaptureDeviceOpenException;
import net.sourceforge.jpcap.CapturePacketException;
import net.sourceforge.jpcap.InvalidFilterException;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.Packet;

/**
 * <b>JxRoute</b> object represents a netowrk adapter to interact with current JxIPRouter
 * objects.<br>
 * <br>
 * A <b>JxRoute</b> object will be a route to send or receive packets from
 * current local Mac address.<br>
 */
public class JxRoute {
	private final JxLogger logger = new JxLogger(this);

	/**
	 * Status: Closed.
	 */
	public final static int STATUS_CLOSE = 0;
	/**
	 * Status: Open.
	 */
	public final static int STATUS_OPEN = 1;
	/**
	 * Status: Capturing.
	 */
	public final static int STATUS_CAPTURE = 2;

	/**
	 * Status Code: Route Open Error, IPRouter Not Started.
	 */
	public final static String STATUS_OPEN_ERROR_IPROUTER_NOT_STARTED = "JxRoute.STATUS_OPEN_ERROR_IPROUTER_NOT_STARTED";
	/**
	 * Status Code: Route Open Error, NetworkAdapterHook Open Failed.
	 */
	public final static String STATUS_OPEN_ERROR_NETWORK_ADAPTER_HOOK_OPEN_FAILED =
			"JxRoute.STATUS_OPEN_ERROR_NETWORK_ADAPTER_HOOK_OPEN_FAILED";
	/**
	 * Status Code: Route Open Error, IPRouter Has No NetworkAdapter.
	 */
	public final static String STATUS_OPEN_ERROR_IPROUTER_NO_NETWORK_ADAPTER =
			"JxRoute.STATUS_OPEN_ERROR_IPROUTER_NO_NETWORK_ADAPTER";
	/**
	 * Status Code: Route Open Error, Cannot Update OS Route Table.
	 */
	public final static String STATUS_OPEN_ERROR_CANNOT_UPDATE_OS_ROUTE_TABLE =
			"JxRoute.STATUS_OPEN_ERROR_CANNOT_UPDATE_OS_ROUTE_TABLE";

	/**
	 * IP Router object.
	 */
	private JxIPRouter router = null;
	/**
	 * Adapter Hook that can be used to capture or sending packets.
	 * <br>
	 */
	private NetworkAdapterHook adapterHook = new NetworkAdapterHook();
	/**
	 * Filter to Capture Specified Packets.
	 * <br>
	 */
	private String filter = null;
	/**
	 * Statistics of current network adapter.
	 * <br>
	 */
	private JxRouteStatistics statistics = null;
	/**
	 * Status of current <code>NetworkAdapter</code>.
	 * <br>
	 */
	private int status = STATUS_CLOSE;
	/**
	 * Flag of Packet Type.
	 * <br>
	 */
	private int packetTypes = 0;
	/**
	 * Packet Capture runner.
	 * <br>
	 */
	private PacketCaptureRunner captureRunner = null;

	/**
	 * List of dispatching listeners.
	 * <br>
	 */
	private Vector<JxRouteListener> routeListeners = new Vector<JxRouteListener>();

	/**
	 * List of dispatching listeners.
	 * <br>
	 */
	private Vector<JxRoutePacketListener> packetListeners = new Vector<JxRoutePacketListener>();

	public JxRoute() {
		// Statistics keep a reference to this route.
		statistics = new JxRouteStatistics(this);
		return;
	}

	/**
	 * Returns current IP <b>Route Status</b>.<br>
	 * <br>
	 * @return Current IP <b>Route Status</b>.<br>
	 * 
	 * @see #setStatus(int, boolean)
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets current <b>Route status</b><br>
	 * <br>
	 * @param newStatus: New Route Status.<br>
	 * 
	 * @param notify: True for notofying listeners.
	 * 
	 * @return Old Status.<br>
	 * @see #getStatus()
	 */
	private int setStatus(int newStatus, boolean notify) {
		//no changes
		if (getStatus() == newStatus) {
			// No change means no statistics reset, no log and no event.
			return newStatus;
		}

		int oldStatus = getStatus();
		status = newStatus;

		// Closing clears the statistics; close() sets the end date only after this.
		if (newStatus == STATUS_CLOSE) {
			getStatistics().clear();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logFine("Status", "Update", "Status", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					WCLogUtil.formatRouteStatus(oldStatus)
							+ "->" + WCLogUtil.formatRouteStatus(newStatus)); //$NON-NLS-1$
		}

		//Fire "Status Changed Event"
		if (notify) {
			fireRouteListener_onRouteStatusChanged(oldStatus, newStatus);
		}

		return oldStatus;
	}

	/**
	 * Sets Packet Capture Filter Flag.
	 * <br>
	 * @param newFlag: New Packet Filter Flag.<br>
	 */
	public void setPacketTypes(int newFlag) {
		packetTypes = newFlag;
	}

	/**
	 * Returns Packet Capture Filter Flag.
	 * <br>
	 * @return Packet Filter Flag.<br>
	 * @see #setPacketTypes(int)
	 */
	public int getPacketTypes() {
		return packetTypes;
	}

	/**
	 * Whether the <c>flag</c> is enabled in current <b>Packet Types</b>.
	 * <br>
	 * <br>
	 * @param type: One <b>Flag</b> of <b>Packet Type</b>.<br>
	 */
	public boolean isPacketTypeEnabled(int type) {
		// Every bit of type must be set. With packetTypes 0b0110, type 0b0010 gives true and
		// 0b0011 gives false. A type of 0 is always true.
		return (type & getPacketTypes()) == type;
	}

	/**
	 * Gets ID of current adapter hook.
	 * <br>
	 * @return ID of Adapter Hook.<br>
	 */
	public int getID() {
		return adapterHook.getID();
	}

	/**
	 * Returns Network Adapter.
	 * <br>
	 * @return Network Adapter.<br>
	 */
	public NetworkAdapter getNetworkAdapter() {
		// Requires setRouter() to have been called, otherwise this dereferences null.
		return getRouter().getNetworkAdapter();
	}

	/**
	 * Gets statistics object of current JxRouteObject.
	 * <br>
	 * @return Statistics object.<br>
	 */
	public JxRouteStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Sets <b>IP Router</b> object.
	 * <br>
	 * @param router: One instance of <code>JxIPRouter</code>.<br>
	 */
	public void setRouter(JxIPRouter router) {
		this.router = router;
	}

	/**
	 * Gets associated <b>JxIPRouter</b> object.
	 * <br>
	 * @return Associated <b>IP Router</b> object.<br>
	 */
	public JxIPRouter getRouter() {
		return router;
	}

	public JxAddressResolutionTable getARPTable() {
		return getRouter().getARPTable();
	}

	/**
	 * Sends a packet to current adapter hook.
	 * <br>
	 * @param packet: Packet.<br>
	 * @return One of <code>SEND_STATUS_XXXs</code>.<br>
	 * @see JxRouteListener#SEND_STATUS_OK
	 * @see JxRouteListener#SEND_STATUS_FAILED
	 */
	public int sendPacket(EthernetPacket packet) {
		int status = JxRouteListener.SEND_STATUS_OK;
		IPPacket ipPacket;
		long sendStartTime = System.currentTimeMillis();

		// If once route closed, we DO NOT REOPEN IT.

		//Open adapter hook
		if (!adapterHook.isOpen()) {
			// The hook is reopened on demand while the route is not closed. A failed open is
			// caught by the check below.
			if (getStatus() != STATUS_CLOSE) {
				openAdapter(new JxStatus());
			}
		}

		JxIPRouter router = getRouter();
		NetworkAdapter networkAdapter = router.getNetworkAdapter();

		// Counted as a failed send in the statistics even though nothing reached the hook.
		if (!adapterHook.isOpen() || networkAdapter == null) {
			getStatistics().packetSent(
					packet,
					System.currentTimeMillis() - sendStartTime,
					false);
			status = JxRouteListener.SEND_STATUS_DEVICE_CLOSED;
			logger.log(Level.WARNING, "Send", "Failed: device closed"); //$NON-NLS-1$
			return status;
		}

		// Only IP packets get the source MAC, an ARP-resolved destination and a fresh checksum.
		// Other frames go out as given.
		if (packet instanceof IPPacket) {
			JxAddressResolutionTable arpTable = router.getARPTable();

			long macSrc = networkAdapter.getMacAddress();

			ipPacket = (IPPacket) packet;

			//Sets source MAC address
			ipPacket.setEthernetSourceHwAddress(macSrc);

			//解析并填充MAC地址
			if (!arpTable.resolveIPPacket(ipPacket, networkAdapter)) {
				status = JxRouteListener.SEND_STATUS_IP_RESOLVE_FAILED;

				logger.log(Level.WARNING, "Send", "Failed:cannot resolve IP Packet", //$NON-NLS-1$
						new String[] { "Packet" }, //$NON-NLS-1$
						new Object[] { WCLogUtil.format(ipPacket) });
			} else if (!ChecksumUtil.updatePacketChecksum(ipPacket)) {
				status = JxRouteListener.SEND_STATUS_CHECKSUM_FAILED;

				logger.log(Level.WARNING, "Send", "Failed: cannot compute Checksum"); //$NON-NLS-1$
			}
		}

		// A resolve or checksum failure returns its code without a statistics entry.
		if (status == JxRouteListener.SEND_STATUS_OK) {
			try {
				adapterHook.sendPacket(packet);
				getStatistics().packetSent(
						packet,
						System.currentTimeMillis() - sendStartTime,
						true);
			} catch (CapturePacketException e) {
				getStatistics().packetSent(
						packet,
						System.currentTimeMillis() - sendStartTime,
						false);
				logger.log(Level.WARNING, "Send", "Failed", e); //$NON-NLS-1$

				status = JxRouteListener.SEND_STATUS_FAILED;
			}
		}

		return status;
	}

	/**
	 * Sets filter string to current <b>Packet Route</b>.<br>
	 * @param newFilter: Filter string.<br>
	 * @see #getFilter()
	 */
	public void setFilter(String newFilter) {
		//Set to a new value
		filter = newFilter;

		// The result is discarded. The stored filter is applied again whenever capture starts.
		JxStatus status = new JxStatus();

		//Only while connected can apply filter.
		if (isOpen()) {
			applyFilter(status);
		}
	}

	/**
	 * Gets filter string assigned to current Packet Router.
	 * <br>
	 * @return Filter string.<br>
	 * @see #setFilter(String)
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Sets filter to Packet Route.
	 * <br>
	 */
	private void applyFilter(JxStatus status) {
		String filter = getFilter();

		// A missing filter is a warning, not an error, so capture() still starts, unfiltered.
		if (filter == null) {
			//empty filter
			status.initialize("UNKNOWN_STATUS", // messageID 
					JxStatus.STATUS_CODE_WARNING, // code
					null); // parameter table
			logger.log(
					Level.WARNING,
					"Filter", //$NON-NLS-1$
					"Update Failed: Empty filter", //$NON-NLS-1$
					"HookID", //$NON-NLS-1$
					adapterHook.getID());
			return;
		}

		//Applies filter to current Packet Capture Dev
		try {
			// The hook is reopened only while the route is not closed. The open result is
			// discarded here.
			if (!adapterHook.isOpen()) {
				if (getStatus() != STATUS_CLOSE) {
					openAdapter(new JxStatus());
				}
			}

			adapterHook.setFilter(filter, true);
			logger.logFine(
					"Filter", //$NON-NLS-1$
					"Update", //$NON-NLS-1$
					new String[] { "HookID", "Filter" }, //$NON-NLS-1$ //$NON-NLS-2$
					new Object[] { adapterHook.getID(), filter });
		} catch (InvalidFilterException e) {
			status.initialize("UNKNOWN_STATUS", // messageID 
					JxStatus.STATUS_CODE_WARNING, // code
					null); // parameter table
			logger.log(
					Level.WARNING,
					"Filter", //$NON-NLS-1$
					"Update Failed", //$NON-NLS-1$
					new String[] {
							"HookID", //$NON-NLS-1$
							"Filter" }, //$NON-NLS-1$
					new Object[] {
							adapterHook.getID(), filter },
					e);
		}
	}

	/**
	 * Opens current JxRoute object.
	 * <br>
	 * @param status: Container of the status of this opening action.
	 */
	public void open(JxStatus status) {
		// Status becomes OPEN only on success; on failure it is left as it was.
		openAdapter(status);

		if (status.isSuccess()) {
			logger.logFine("Open", "OK",//$NON-NLS-1$ //$NON-NLS-2$
					"HookID", adapterHook.getID());//$NON-NLS-1$

			setStatus(STATUS_OPEN, true);
		}
	}

	/**
	 * Opens network adapter.
	 * <br>
	 * @param status: Container of the status of this opening action.
	 */
	private void openAdapter(JxStatus status) {
		// An already open hook counts as success. Otherwise the failures are checked in this
		// order: router not started, no adapter, then the hook open error.
		synchronized (this) {
			//Check Open Status
			if (adapterHook.isOpen()) {
				status.initialize("", // messageID 
						JxStatus.STATUS_CODE_SUCCESS, // code
						null); // parameter table
				return;
			}

			JxIPRouter router = getRouter();
			NetworkAdapter networkAdapter = router.getNetworkAdapter();

			//orphan Route, IP Router has been stopped.
			if (!router.isStarted()) {
				logger.logWarn("Open", "Router not started");

				status.initialize(STATUS_OPEN_ERROR_IPROUTER_NOT_STARTED, // messageID 
						JxStatus.STATUS_CODE_ERROR, // code
						null); // parameter table
			} //No Network Adapter Available
			else if (networkAdapter == null) {
				logger.logWarn("Open", "No Network Adapter");
				status.initialize(STATUS_OPEN_ERROR_IPROUTER_NO_NETWORK_ADAPTER, // messageID 
						JxStatus.STATUS_CODE_ERROR, // code
						null); // parameter table
			} else
			//Network Adapter Available
			{
				String adapterName = networkAdapter.getName();
				try {
					adapterHook.open(adapterName);
				} catch (CaptureDeviceOpenException e) {
					logger.log(Level.WARNING, "Open", "Failed",
							"HookID", adapterHook.getID(), e);
					status.initialize(STATUS_OPEN_ERROR_NETWORK_ADAPTER_HOOK_OPEN_FAILED, // messageID 
							JxStatus.STATUS_CODE_ERROR, // code
							e); // parameter table
				}
			} //end of Network Adapter Available.
		}
	}

	/**
	 * Closes current <b>Route Connection</b> to network adapter.
	 * <br>
	 */
	public void close() {
		int oldStatus;

		synchronized (this) {
			// Status changes silently under the lock. The event fires after the lock is released,
			// and only if the route was not already closed.
			oldStatus = setStatus(STATUS_CLOSE, false);
			statistics.setEndDate(new Date());

			if (captureRunner != null) {
				// The runner is stopped before the hook closes. Its exception handler logs and
				// closes the route only while it still counts as running.
				captureRunner.stop();
				captureRunner = null;
			}

			if (adapterHook.isOpen()) {
				adapterHook.close();
			}
		}

		//Status not changed, no fire evet fires.
		if (oldStatus != STATUS_CLOSE) {
			logger.logFine("Close", "OK",//$NON-NLS-1$ //$NON-NLS-2$
					"HookID", adapterHook.getID());//$NON-NLS-1$

			fireRouteListener_onRouteStatusChanged(oldStatus, STATUS_CLOSE);
		}
	}

	/**
	 * Captures a packet route.
	 * <br>
	 * @return <code>IP Packet</code>.<br>
	 */
	public Packet capturePacket() {
		Packet packet = null;
		JxStatus status;

		synchronized (this) {
			// Returns null unless the status is exactly OPEN, so it never reads alongside the
			// capture runner. It also returns null when the capture throws.
			if (getStatus() == STATUS_OPEN) {
				status = new JxStatus();

				if (!adapterHook.isOpen()) {
					// After cancelCapture() the hook is closed while the status is OPEN, so it is
					// reopened here and the filter set again.
					openAdapter(status);
					applyFilter(status);
				}

				if (status.isSuccess()) {
					try {
						packet = adapterHook.capturePacket();
					} catch (CapturePacketException e) {
						logger.log(Level.WARNING, "Capture", "Failed", //$NON-NLS-1$ //$NON-NLS-2$
								"HookID", adapterHook.getID(), e); //$NON-NLS-1$
					}
				}
			}
		}

		return packet;
	}

	/**
	 * Starts capturing all sendable IP packets of current adapter.
	 * <br>
	 */
	public void capture(JxStatus status) {
		synchronized (this) {
			int currentStatus = getStatus();

			if (currentStatus == STATUS_OPEN) {

				if (!adapterHook.isOpen()) {
					openAdapter(status);
				}

				// The filter is reapplied on every start, even when the hook was already open.
				applyFilter(status);

				if (status.isSuccess()) {
					logger.log(Level.INFO, "Capture", "Started", //$NON-NLS-1$ //$NON-NLS-2$
							"HookID", adapterHook.getID());//$NON-NLS-1$

					//Records the capture start date.
					statistics.setStartDate(new Date());

					//Creates a new Capture Runner.
					captureRunner = new PacketCaptureRunner();
					captureRunner.start();

					setStatus(STATUS_CAPTURE, true);
				} else if (status.isWarning()) {
					logger.logFine("Capture", "Started (with warnings)", //$NON-NLS-1$ //$NON-NLS-2$
							new String[] { "HookID", "Status" }, //$NON-NLS-1$ //$NON-NLS-2$
							new Object[] {
									adapterHook.getID(),
									WCLogUtil.format(status) });

					statistics.setStartDate(new Date());
					captureRunner = new PacketCaptureRunner();
					captureRunner.start();

					setStatus(STATUS_CAPTURE, true);
				} else {
					logger.logWarn("Capture", "Start Failed", new String[] { //$NON-NLS-1$ //$NON-NLS-2$
					"HookID", "Status" }, //$NON-NLS-1$ //$NON-NLS-2$
							new Object[] {
									adapterHook.getID(),
									WCLogUtil.format(status) });
				}
			} else if (currentStatus == STATUS_CLOSE) {
				logger.log(
						Level.WARNING,
						"Capture", //$NON-NLS-1$
						"Start Failed: Route Closed", //$NON-NLS-1$
						new IOException("Start Failed: Route Closed")); //$NON-NLS-1$
			} else if (currentStatus == STATUS_CAPTURE) {
				logger.log(
						Level.WARNING,
						"Capture", //$NON-NLS-1$
						"Start Failed: Already Capturing", //$NON-NLS-1$
						new IOException("Start Failed: Already Capturing")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Stops current capturing.
	 * <br>
	 */
	public void cancelCapture() {
		boolean statusChanged = false;

		synchronized (this) {
			if (getStatus() == STATUS_CAPTURE) {
				logger.logFine("Capture", "Cancelled", "HookID",
						adapterHook.getID());//$NON-NLS-1$ //$NON-NLS-2$
				statusChanged = true;

				if (captureRunner != null) {
					captureRunner.stop();
				}

				// The hook is closed but the status returns to OPEN. The next capture,
				// capturePacket() or sendPacket() reopens it.
				adapterHook.close();
				captureRunner = null;
			}
		}

		if (statusChanged) {
			// Listeners are notified outside the lock.
			setStatus(STATUS_OPEN, true);
		}
	}

	/**
	 * Whether current <b>Packet Rotue</b> is closed.
	 * <br>
	 * @return True for Packet Route is closed.<br>
	 */
	public boolean isClosed() {
		return getStatus() == STATUS_CLOSE;
	}

	/**
	 * Checks if current <b>Packet Route</b> is open.
	 * <br>
	 * @return True for the route is open.<br>
	 */
	public boolean isOpen() {
		// Also true while capturing.
		return getStatus() != STATUS_CLOSE;
	}

	/**
	 * Checks if current route is capturing.
	 * <br>
	 * @return True for capturing status.<br>                        
	 */
	public boolean isCapturing() {
		return getStatus() == STATUS_CAPTURE;
	}

	/**
	 * Attaches <b>Route Listener</b>.<br>
	 * <br>
	 * @param listener: Listener.<br>
	 */
	public synchronized void addRouteListener(JxRouteListener listener) {
		if (!routeListeners.contains(listener)) {
			routeListeners.addElement(listener);
		}
		return;
	}

	/**
	 * Detaches <b>Route Listener</b>.<br>
	 * <br>
	 * @param listener: Listener.<br>
	 */
	public synchronized void removeRouteListener(JxRouteListener listener) {
		if (routeListeners.contains(listener)) {
			routeListeners.removeElement(listener);
		}
		return;
	}

	/**
	 * Attaches Packet Listener.<br>
	 * <br>
	 * @param packetListener: Listener.<br>
	 */
	public synchronized void addRoutePacketListener(JxRoutePacketListener packetListener) {
		if (!packetListeners.contains(packetListener)) {
			packetListeners.addElement(packetListener);
		}
		return;
	}

	/**
	 * Detaches Packet Listener.<br>
	 * <br>
	 * @param packetListener
	 */
	public synchronized void removePacketListener(JxRoutePacketListener packetListener) {
		if (packetListeners.contains(packetListener)) {
			packetListeners.removeElement(packetListener);
		}
		return;
	}

	/**
	 * Fires <b>Packet Listener</b> received a packet.
	 * <br>
	 * @param packet: Packet object.<br>
	 * @return True if at least one <code>JxRoutePacketListener</code> is registered and
	 *         every listener has handled the packet.<br>
	 */
	public boolean fireRoutePacketListener_onPacketReceived(EthernetPacket packet) {
		int i;
		// With no listeners the packet counts as unhandled. Every listener is called even after
		// one declines.
		boolean handled = packetListeners.size() > 0;

		for (i = 0; i < packetListeners.size(); i++) {
			if (packetListeners.elementAt(i).onPacketReceived(this, packet) == false) {
				// if any listener doesn't handle this packet, return false.
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Fires <b>Route Listener</b> that current <b>Packet Route</b> changed.
	 * <br>
	 */
	public void fireRouteListener_onRouteStatusChanged(int oldStatus, int currentStatus) {
		int i;

		for (i = 0; i < routeListeners.size(); i++) {
			routeListeners.elementAt(i).onRouteStatusChanged(this, oldStatus, currentStatus);
		}
		return;
	}

	/**
	 * Releases the hook and the capture runner when the route is collected without an explicit
	 * close().
	 */
	@Override
	protected void finalize() throws Throwable {
		//closes the route
		close();
		super.finalize();
	}

	/**
	 * Inner class to capture packets.
	 */
	class PacketCaptureRunner extends JxThread {

		@Override
		public void run() {
			logger.logFine("Capture", "Runner Start", "HookID", //$NON-NLS-1$ //$NON-NLS-2$
					adapterHook.getID());

			Packet packet;

			try {
				// Loops until the runner is stopped; null reads are skipped.
				while (isRunning()) {
					packet = adapterHook.capturePacket();

					if (packet != null) {
						packetArrived(packet);
					}
				}
			} catch (CapturePacketException e) {
				// An exception after the runner was stopped counts as shutdown and is not logged.
				// While running, it closes the route.
				if (isRunning()) {
					logger.log(Level.WARNING, "Capture", "Failed", //$NON-NLS-1$ //$NON-NLS-2$
							"HookID", adapterHook.getID(), e, false); //$NON-NLS-1$

					//Route isclosed when occured exception
					JxRoute.this.close();
				}
			}

			//runner stop
			logger.logFine("Capture", "Runner Stop", "HookID", //$NON-NLS-1$ //$NON-NLS-2$
					adapterHook.getID());

			return;
		}

		public void packetArrived(Packet packet)  {
			EthernetPacket ethernetPacket;
			long startMark;

			// Every captured packet is treated as an Ethernet frame.
			ethernetPacket = (EthernetPacket) packet;

			startMark = SystemUtil.currentMarkMillis();

			//直接分发包至监听器
			boolean handled = fireRoutePacketListener_onPacketReceived(ethernetPacket);
			// Records how long the listeners took and whether they all handled the packet.
			getStatistics().packetReceived(
					ethernetPacket,
					SystemUtil.getElapsedMillis(startMark),
					handled);
			return;
		}
	}
}

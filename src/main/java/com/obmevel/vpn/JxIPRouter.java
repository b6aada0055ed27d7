package com.obmevel.vpn;

import com.obmevel.util.StringUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.util.xml.XMLSerializable;
import com.obmevel.vpn.dhcp.DHCPManager;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Vector;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;
import net.ateb.xjpcap.NetworkAdapterHook;
import net.sourceforge.jpcap.CaptureDeviceLookupException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <b>JxIPRouter</b> controls <b>IP Router</b> operations.<br>
 * <br>
 * It owns the <b>Route Table</b>, the <b>ARP Table</b> and the <b>DHCP Manager</b>,
 * and keeps track of the <b>Network Adapter</b> currently in use.<br>
 */
public class JxIPRouter implements XMLSerializable {
	private final JxLogger logger = new JxLogger(this);

	/**
	 * Tag of XML element, presenting current object.
	 */
	public final static String XML_TAG_ROOT = "IPRouter";
	/**
	 * Attribute Name of Device Name.
	 */
	public final static String XML_ATTR_DEVICE_NAME = "DeviceName";

	/**
	 * Status: Stopped.
	 */
	public final static int STATUS_STOPPED = 0;
	/**
	 * Status: Started but Stopped, will start again once a correct Network Adapter
	 * is available.
	 */
	public final static int STATUS_STARTED = 1;
	/**
	 * Status: Started and Running.
	 */
	public final static int STATUS_RUNNING = 2;

	/**
	 * Table of Routes.
	 */
	private JxRouteTable routeTable = new JxRouteTable();
	/**
	 * ARPTable of the current segment.
	 */
	private JxAddressResolutionTable arpTable = new JxAddressResolutionTable();
	/**
	 * Network Adapter.
	 */
	private NetworkAdapter networkAdapter = null;
	/**
	 * DHCP Manager.
	 */
	private DHCPManager dhcpManager = new DHCPManager();
	/**
	 * List of all available <b>Network Adapters</b> that are connected to the current
	 * computer.
	 * <p>
	 * <font color="red">NEED TO BE REFRESHED PERIODITALLY USING TIMER</font>
	 * 
	 */
	private NetworkAdapter[] networkAdapters = null;
	/**
	 * Status of current IP Router.
	 */
	private int status = STATUS_STOPPED;

	/**
	 * List of Router Listeners to monitor the router status.
	 * <p>
	 * <font color="#100a99"> <b>(Vector information)</b><br>
	 * Listener is attached via method {@link #addRouterListener(JxIPRouterListener)}.<br>
	 * Listener is detached via method {@link #removeRouterListener(JxIPRouterListener)}.<br>
	 * Listener is fired via method {@link #fireListener_onRouterStatusChanged(int, int)}.
	 * </font>
	 */
	private Vector<JxIPRouterListener> routerListeners = new Vector<JxIPRouterListener>();

	/**
	 * Creates a IPRouter Object.
	 * <br>
	 */
	public JxIPRouter() {
		// Back-references are wired before anything else uses the router, because the route table,
		// ARP table and DHCP manager reach the adapter and status through it.
		routeTable.setRouter(this);
		arpTable.setRouter(this);
		dhcpManager.setRouter(this);
		return;
	}

	/**
	 * Returns status of current IP Router.
	 * <br>
	 * 
	 * @return Current Status of IP Router.<br>
	 * @see #setStatus(int, boolean)
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets status of current IP Router.<br>
	 * 
	 * @param newStatus: New Status.<br>
	 * 
	 * @param notify: True for notifing all <code>JxIPRouterListener</code> listeners.<br>
	 * 
	 * @return Old Status.<br>
	 * @see #getStatus()
	 */
	protected int setStatus(int newStatus, boolean notify) {
		int oldStatus;

		// An unchanged status logs nothing and notifies nobody. The returned value then equals the
		// old status anyway.
		if (newStatus == getStatus()) {
			//no change;
			return newStatus;
		}

		oldStatus = status;
		status = newStatus;

		logger.logInfo("Status", "Update", "Status", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				WCLogUtil.formatIPRouterStatus(oldStatus)
						+ "->" + WCLogUtil.formatIPRouterStatus(newStatus)); //$NON-NLS-1$

		if (notify) {
			// Listeners run on the caller's thread. stop() passes false while it holds the lock
			// and fires the event itself after releasing it.
			fireListener_onRouterStatusChanged(oldStatus, newStatus);
		}

		return oldStatus;
	}

	public DHCPManager getDHCPManager() {
		return dhcpManager;
	}

	public JxRouteTable getRouteTable() {
		return routeTable;
	}

	public JxAddressResolutionTable getARPTable() {
		return arpTable;
	}

	private void setNetworkAdapters(NetworkAdapter[] adapters) {
		networkAdapters = adapters;
		fireListener_onRouterNetworkAdapterListChanged();
	}

	public void refreshNetworkAdapters() {
		updateNetworkAdapters();
	}

	/**
	 * Returns list of <code>NetworkAdapter</code> retrieved from Windows or Linux System.
	 * @return Array of <code>NetworkAdapter</code>.
	 * @see #refreshNetworkAdapters()
	 */
	public NetworkAdapter[] getNetworkAdapters() {
		// Never returns null: an empty array before the first refresh or after a reset.
		return networkAdapters != null ? networkAdapters : new NetworkAdapter[0];
	}

	/**
	 * Returns current valid <code>NetworkAdapter</code> object.
	 * @return Valid <code>NetworkAdapter</code>.
	 * @see #setNetworkAdapter(NetworkAdapter)
	 */
	public NetworkAdapter getNetworkAdapter() {
		return networkAdapter;
	}

	/**
	 * Resets any existing network adapter.
	 * <br>
	 */
	private void resetNetworkAdapters() {
		// The list-changed event fires with an empty list. The current adapter is cleared without
		// an adapter-changed event.
		setNetworkAdapters(null);
		networkAdapter = null;
	}

	/**
	 * Sets <code>NetworkAdapter</code>.
	 * @param adapter: <code>NetworkAdapter</code>.
	 */
	private void setNetworkAdapter(NetworkAdapter adapter) {
		NetworkAdapter oldAdapter;

		logger.logEnter("Adapter", adapter); //$NON-NLS-1$

		oldAdapter = networkAdapter;
		logger.logInfo("NetworkAdapter", "Update", //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { "Old", "New" },//$NON-NLS-1$ //$NON-NLS-2$
				new Object[] {
						WCLogUtil.format(networkAdapter),
						WCLogUtil.format(adapter) });

		networkAdapter = adapter;

		// Everything bound to the old adapter is stopped first, and status falls back to STARTED.
		if (isRunning()) {
			stopRunning();
		}

		//Adapter存在, 且状态已Started, 立刻开始运行
		if (adapter != null && isStarted()) {
			startRunning();
		}
		// A history entry is written on every adapter change, including a change to none, which
		// shows as "<None>".
		JxTask task = HistoryManager.createIPRouterTask(this, "ROUTER_TASK_ACTION_ADAPTER_UPDATE");
		JxStatus status = new JxStatus();
		status.initialize("ROUTER_STATUS_NIC_DETECTED", JxStatus.STATUS_CODE_WARNING, null);
		status.setParam("NAME", adapter != null ? adapter.getDescription() : "<None>");
		task.addStatus(status);
		task.complete();
		fireListener_onRouterNetworkAdapterChanged(adapter);
		logger.logExit();
	}

	/**
	 * Checks if current computer has valid network connection.
	 * <br>
	 * @return True for network connection is VALID.<br>
	 */
	public boolean checkValidNetwork() {
		boolean valid;

		valid = getNetworkAdapter() != null;

		//如果网络不存在,则重新刷属网络
		if (valid == false) {
			// Refreshing may pick a new adapter and, if the router is started, start it running.
			refreshNetworkAdapters();
			valid = (getNetworkAdapter() != null);
		}
		return valid;
	}

	/**
	 * Starts current IP Router object;One <b>IP Router</b> will automatically stop once the current system has no
	 * valid <b>Network Adapter</b> connected.<br>
	 * <br>
	 * @see #stop()
	 */
	public JxTask start() {
		JxTask task = HistoryManager.createIPRouterTask(this, "ROUTER_TASK_ACTION_START");
		// Status becomes STARTED before the refresh, so the adapter chosen by the refresh sees
		// isStarted() and can move the router straight to RUNNING.
		setStatus(STATUS_STARTED, true);
		refreshNetworkAdapters();
		task.complete();
		return task;
	}

	/**
	 * Checks if current object has been started.
	 * <br>
	 * @return True for the IP router has been started.<br>
	 * @see #start()
	 */
	public boolean isStarted() {
		// True for both STARTED and RUNNING.
		return status != STATUS_STOPPED;
	}

	/**
	 * Checks if current IP Router is running.
	 * <br>
	 * @return True for <b>IP Router</b> is running.<br>
	 */
	public boolean isRunning() {
		return status == STATUS_RUNNING;
	}

	/**
	 * Stops current IP Router object.
	 * <br>
	 */
	public JxTask stop() {
		int oldStatus = STATUS_STOPPED;
		boolean stopped = false;
		JxTask task = null;
		synchronized (this) {
			if (isStarted()) {
				// Status is changed silently inside the lock. Listeners are notified after the
				// lock is released.
				oldStatus = setStatus(STATUS_STOPPED, false);
				stopped = true;
				task = HistoryManager.createIPRouterTask(this, "ROUTER_TASK_ACTION_STOP");
				// Shutdown goes ARP, DHCP, routes, then adapters. If the router was not started,
				// nothing happens and the returned task is null.
				getARPTable().stop();
				getDHCPManager().stop();
				getRouteTable().stopAllRoutes();
				resetNetworkAdapters();
				task.complete();
			}
		}

		if (stopped) {
			fireListener_onRouterStatusChanged(oldStatus, STATUS_STOPPED);
		}
		return task;
	}

	/**
	 * Stops the running of current <b>IP Router</b>.<br>
	 * <br>
	 * NB: the <b>Status</b> of current router will keep to <code>STATUS_STARTED</code> once the
	 * running is stopped.<br>
	 * <br>
	 */
	private void stopRunning() {
		synchronized (this) {
			// Parts are stopped in the reverse of the order startRunning() starts them. Status
			// stays STARTED so a later adapter can resume running.
			if (!isStarted()) {
				return;
			}

			getRouteTable().stopAllRoutes();
			getDHCPManager().stop();
			getARPTable().stop();
		}
		setStatus(STATUS_STARTED, true);
	}

	/**
	 * Runs current <b>IP Router</b>.<br>
	 * <br>
	 */
	private void startRunning() {
		NetworkAdapter networkAdapter;

		synchronized (this) {
			// Each early return leaves status unchanged (STARTED), so a later refresh can retry.
			if (isRunning()) {
				return;
			}

			networkAdapter = getNetworkAdapter();
			if (networkAdapter == null) {
				logger.log(Level.WARNING, "Run", //$NON-NLS-1$
						"Failed: No Network Adapter available"); //$NON-NLS-1$
				return;
			}

			if (!networkAdapter.isValid()) {
				logger.log(Level.WARNING, "Run", //$NON-NLS-1$
						"Failed: Invalid NetworkAdapter",//$NON-NLS-1$
						"NIC",//$NON-NLS-1$
						WCLogUtil.format(networkAdapter));
				return;
			}

			JxStatus status = new JxStatus();
			// ARP must start before DHCP. An ARP failure aborts before DHCP is touched.
			getARPTable().start(status);
			if (!status.isSuccess()) {
				logger.log(Level.WARNING, "Run",//$NON-NLS-1$
						"Failed: Cannot start ARP", //$NON-NLS-1$
						new String[] { "NIC", "Status" },//$NON-NLS-1$ //$NON-NLS-2$
						new Object[] {
								WCLogUtil.format(networkAdapter),
								WCLogUtil.format(status) });
				return;
			}

			getDHCPManager().start();

			// Adds the router's own MAC and IP to the ARP table.
			arpTable.updateEntry(networkAdapter.getMacAddress(), networkAdapter.getIPAddress(), false);
		}

		setStatus(STATUS_RUNNING, true);
	}

	/**
	 * Adds a <code>JxIPRouterListener</code> into current JxIPRouter.
	 * <br>
	 * @param listener: A new router listener.<br>
	 * @see #removeRouterListener(JxIPRouterListener)
	 */
	public synchronized void addRouterListener(JxIPRouterListener listener) {
		// Duplicates, judged by equals(), are ignored.
		if (!routerListeners.contains(listener)) {
			routerListeners.addElement(listener);
		}
		return;
	}

	/**
	 * Removes a <code>JxIPRouterListener</code> from current JxIPRouter.
	 * <br>
	 * @param listener: A router listener.<br>
	 * @see #addRouterListener(JxIPRouterListener)
	 */
	public synchronized void removeRouterListener(JxIPRouterListener listener) {
		if (routerListeners.contains(listener)) {
			routerListeners.removeElement(listener);
		}
		return;
	}

	/**
	 * Fires all <code>JxIPRouterListener</code>s about a <b>Router Network Adapter</b> changed event.<br>
	 * <br>
	 * @param adapter: New <b>Network Adapter</b>.<br>
	 */
	public synchronized void fireListener_onRouterNetworkAdapterChanged(NetworkAdapter adapter) {
		int i;

		// Listeners are called while the router lock is held, in the order they were added.
		for (i = 0; i < routerListeners.size(); i++) {
			routerListeners.elementAt(i).onRouterNetworkAdapterChanged(this, adapter);
		}

		return;
	}

	/**
	 * Fires all <code>JxIPRouterListener</code>s about a <b>Router Network Adapter List</b> changed
	 * event.<br>
	 * <br>
	 */
	public synchronized void fireListener_onRouterNetworkAdapterListChanged() {
		int i;

		for (i = 0; i < routerListeners.size(); i++) {
			routerListeners.elementAt(i).onRouterNetworkAdapterListChanged(this);
		}

		return;
	}

	/**
	 * Fires all <code>JxIPRouterListener</code>s about a <b>IP Router Status Chnages</b> event.<br>
	 * <br>
	 * @param oldStatus: Old <b>IP Router Status</b>.<br>
	 * @param newStatus: New <b>IP Router Status</b>.<br>
	 */
	public synchronized void fireListener_onRouterStatusChanged(int oldStatus, int newStatus) {
		int i;

		for (i = 0; i < routerListeners.size(); i++) {
			routerListeners.elementAt(i).onRouterStatusChanged(this,
					oldStatus,
					newStatus);
		}

		return;
	}

	/**
	 * Fires all <code>JxIPRouterListener</code>s about a <b>IP Router Information</b> event.<br>
	 * <br>
	 * @param infoCode: Information Code.<br>
	 * @param info: Text.<br>
	 */
	public synchronized void fireListener_onRouterInfo(int infoCode, String info) {
		int i;

		for (i = 0; i < routerListeners.size(); i++) {
			routerListeners.elementAt(i).onRouterInfo(this, infoCode, info);
		}

		return;
	}

	/**
	 * Updates the current Network Adapter list if necessary.
	 * <br>
	 */
	private void updateNetworkAdapters() {
		NetworkAdapter currentAdapter;
		NetworkAdapter[] oldAdapters, newAdapters = null;
		boolean equal;
		int i;

		oldAdapters = getNetworkAdapters();

		try {
			newAdapters = NetworkAdapterHook.getNetworkAdapters();
		} catch (CaptureDeviceLookupException e) {
			// A failed lookup keeps the previous list, which is filtered again below.
			e.printStackTrace();
			//keeps the current list, as the lookup failed
			newAdapters = oldAdapters;
		}

		if (newAdapters == null) {
			newAdapters = new NetworkAdapter[0];
		}

		Vector<NetworkAdapter> vector = new Vector<NetworkAdapter>();

		for (i = 0; i < newAdapters.length; i++) {
			// Adapters that are not valid never enter the list.
			if (newAdapters[i].isValid() == true) {
				vector.addElement(newAdapters[i]);
			}
		}

		newAdapters = vector.toArray(new NetworkAdapter[vector.size()]);
		logger.logFiner("Check", "Valid Adapter List retrieved", //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { "OldSize", "NewSize" }, //$NON-NLS-1$//$NON-NLS-2$
				new Object[] { oldAdapters.length + "",
						newAdapters.length + ""//$NON-NLS-1$
				});

		// The comparison depends on order: the same adapters in a different order count as a
		// change and fire the list event.
		equal = newAdapters.length == oldAdapters.length;

		//将新旧两个集合进行比较
		if (equal) {
			for (i = 0; i < newAdapters.length; i++) {
				//找不到相应的元素
				if (newAdapters[i].equals(oldAdapters[i]) == false) {
					equal = false;
					break;
				}
			}
		}

		//如果两个数组不相等, 更新并触发所有监听器,即更新起内的上网用户列表
		if (equal == false) {
			logger.logInfo("Check", "Adapter List Changed.", "Size", //$NON-NLS-1$ //$NON-NLS-2$
					newAdapters.length); //$NON-NLS-1$

			// The list event is fired only when the valid list actually changed.
			setNetworkAdapters(newAdapters);
		}

		//Whether the current adapter is still present in the list
		equal = false;

		currentAdapter = getNetworkAdapter();

		//currentAdapter不存在,接着做下一步的网卡选择；如果currentAdapter存在且合法,
		//则和新Adapter List做比较，检查是否有最优的Adapter可以替换
		if (currentAdapter != null) {
			newAdapters = getNetworkAdapters();

			//当前Adapter在新的Adapter列表中存在,目前使用的adapter和最优的adapter为同
			//一个,存在名字相同的同时Mac也相同,检查即停止
			if (newAdapters != null) {
				for (i = 0; i < newAdapters.length; i++) {
					//currentAdapter在新的Adapter列表中存在
					if (StringUtils.compareStrings(newAdapters[i].getName(), currentAdapter.getName())
							&& newAdapters[i].equals(currentAdapter)) {
						equal = true;
						break;
					}
				}
			}
		}

		//如果current和new中的adapter不相同,检查最优的adapter并进行替换
		if (equal == false) {
			newAdapters = getNetworkAdapters();
			NetworkAdapter ethernetAdapter = null;

			if (newAdapters != null) {
				//Picks the first valid Ethernet adapter, otherwise the last valid one
				for (i = 0; i < newAdapters.length; i++) {
					//adapter为合法,且名字中包含Ethernet关键字
					NetworkAdapter candidate = newAdapters[i];

					if (candidate.isValid()) {
						ethernetAdapter = candidate;

						String description = candidate.getDescription();

						if (description != null) {
							//如果名称中包含"Ethernet", 而忽视其他类型的网卡
							if (description.toLowerCase().indexOf("ethernet") >= 0) { //$NON-NLS-1$
								break;
							}
						}
					}
				}
			}

			// With no candidate and a current adapter, null is set, which clears the adapter and
			// stops running. With neither, nothing changes.
			if (ethernetAdapter != null || currentAdapter != null) {
				if (ethernetAdapter != null) {
					ethernetAdapter.setComputerName(SystemUtil.getComputerName());
				}
				setNetworkAdapter(ethernetAdapter);
			}
		} else {
			//如果当前adapter合符网卡需求,则检查是否需要启动Running.
			if ((getNetworkAdapter() != null) && isStarted() && !isRunning()) {
				startRunning();
			}
		}

		return;
	}

	/**
	 * Timer listener that refreshes the network adapter list.
	 */
	class AdapterTimerWatcher implements JxTimerListener {

		/***
		 * Timer Event.
		 * @see com.obmevel.util.thread.JxTimerListener#onTimer()
		 */
		@Override
		public void onTimer() {
			// Runs on the timer thread; this method takes no lock of its own.
			updateNetworkAdapters();
		}
	}

	/**
	 * Returns Node Name of current object.
	 * <p>
	 * The returning value is used as root node name of XML document.
	 * </p><br>
	 * @see com.obmevel.util.xml.XMLSerializable#getRootNodeName()
	 */
	@Override
	public String getRootNodeName() {
		return XML_TAG_ROOT;
	}

	/**
	 * Serializes current object into XML tree; does nothing.
	 * <br>
	 * @param document: Document.<br>
	 * @param selfElement: Node.<br>
	 * @see com.obmevel.util.xml.XMLSerializable#serialize(org.w3c.dom.Document, org.w3c.dom.Element)
	 */
	@Override
	public void serialize(Document document, Element selfElement) {
		// Nothing is written, so no router state survives a save and load.
		return;
	}

	/**
	 * Unserialize self information from XML file; does nothing.
	 * @param document: Document.<br>
	 * @param selfElement: Node.<br>
	 * @see com.obmevel.util.xml.XMLSerializable#unserialize(org.w3c.dom.Document, org.w3c.dom.Element)
	 */
	@Override
	public void unserialize(Document document, Element selfElement) {
		return;
	}
}

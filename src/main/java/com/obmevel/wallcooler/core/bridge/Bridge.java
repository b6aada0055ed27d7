/*
 * Holds one bridge's settings, its registered services and its lifecycle state, and fires listener
 * events when these change. start() moves status from stopped to started, sets the bandwidth limit
 * from the online account and starts the admin connection and its checker. initialize() then
 * starts the routing services in a fixed order and raises status to running. uninitialize() stops
 * them again and drops back to started, and stop() tears everything down to stopped. Settings and
 * each registered service's own state round-trip through serialize()/unserialize() as XML
 * attributes and child elements.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.net.https.JxSSLValidator;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.xml.XMLSerializable;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.wallcooler.core.BridgeConstants;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Bridge implements BridgeConstants, XMLSerializable {

	private JxLogger logger = new JxLogger(this);

	private BridgeAdminChecker adminChecker = null;
	private BridgeSpeedChecker speedChecker = null;
	private BridgeConnectionManager socketManager = null;

	private int protocolType = JxProtocol.PROTOCOL_HTTPS;
	/**
	 * Starts at 5, but unserialize() uses 0 when the attribute is absent, so a loaded bridge
	 * without it ends up with port 0.
	 */
	private int virtualPort = 5;
	private String socketHost = null;
	private long adminReconDelay = ADMIN_RECONNECTION_DELAY;
	private long adminRequestTimeout = ADMIN_REQUEST_TIMEOUT;

	/**
	 * Replaced in the constructor by the creation time in milliseconds, so -1 is only seen before
	 * setId runs.
	 */
	private long id = -1;
	private String name = "";
	private String description = "";

	/**
	 * Cleared by start(); setStatus stamps its start date and stop() its end date.
	 */
	private BridgeStatistics stats = new BridgeStatistics();
	private int type = TYPE_CLIENT_ONLINE;
	private int location = LOCATION_HOME;

	private BridgeAdminConnection adminConnection = null;

	/**
	 * Moves between stopped, started and running only through setStatus, which skips equal values
	 * and decides whether listeners hear the change.
	 */
	private int status = STATUS_STOPPED;
	private boolean autoStart = false;

	private boolean allowCompression = false;

	private JxStatus lastError = null;

	private String trustedCertificateAlias = null;
	private BridgeSSLValidator sslValidator = null;

	/**
	 * Lets only one initialize() or uninitialize() run at a time, so their service start/stop
	 * sequences and busy flags never interleave.
	 */
	private final Object lock = new Object();
	private boolean initializing = false;
	private boolean uninitializing = false;

	/**
	 * Guarded by its own monitor in register/unregister and indexed lookup; services are matched
	 * against it by signature in getServiceBySignature.
	 */
	private final Vector<WCService> registeredServices = new Vector<WCService>();

	/**
	 * Dispatch copies this into an array first, so a listener that adds or removes listeners
	 * during a callback does not change the current round.
	 */
	private final Vector<BridgeListener> listeners = new Vector<BridgeListener>();

	public void setLastError(JxStatus lastError) {
		this.lastError = lastError;
	}

	public JxStatus getLastError() {
		return lastError;
	}

	public void setAllowCompression(boolean allowCompression) {
		this.allowCompression = allowCompression;
	}

	public boolean getAllowCompression() {
		return allowCompression;
	}

	public BridgeAdminChecker getAdminChecker() {
		return adminChecker;
	}

	public BridgeSpeedChecker getSpeedChecker() {
		return speedChecker;
	}

	public BridgeConnectionManager getSocketManager() {
		return socketManager;
	}

	public JxSSLValidator getBridgeSSLValidator() {
		return sslValidator;
	}

	public BridgeAdminConnection getAdminConnection() {
		return adminConnection;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setTrustedCertificateAlias(String trustedCertificateAlias) {
		this.trustedCertificateAlias = trustedCertificateAlias;
	}

	public String getTrustedCertificateAlias() {
		return trustedCertificateAlias;
	}

	/**
	 * Returns null when no alias is set; otherwise it looks the alias up in the HTTPS protocol's
	 * key store, whatever protocolType this bridge uses.
	 */
	public X509Certificate getTrustedCertificate() {
		X509Certificate certificate = null;
		String alias = getTrustedCertificateAlias();
		if (alias != null) {
			JxHttpsProtocol httpsProtocol =
				(JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
			certificate = JxKeyStoreUtil.getTrustedCertificate(
				httpsProtocol.getSSLManager().getKeyStore(), alias);
		}
		return certificate;
	}

	/**
	 * Builds the helpers in this order, passing each this bridge; BridgeAdminChecker registers an
	 * IP router listener and reads getAdminReconDelay() in its constructor, so it sees the
	 * field-initializer value here.
	 */
	public Bridge() {

		setId(System.currentTimeMillis());

		adminConnection = new BridgeAdminConnection(this);
		adminChecker = new BridgeAdminChecker(this);
		speedChecker = new BridgeSpeedChecker(this);
		socketManager = new BridgeConnectionManager(this);
		sslValidator = new BridgeSSLValidator(this);
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getLocation() {
		return location;
	}

	public boolean getAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public JxProtocol getProtocol() {
		return JxProtocol.getProtocol(getProtocolType());
	}

	public void setVirtualPort(int virtualPort) {
		this.virtualPort = virtualPort;
	}

	public int getVirtualPort() {
		return virtualPort;
	}

	public void setSocketHost(String socketHost) {
		this.socketHost = socketHost;
	}

	public String getSocketHost() {
		return this.socketHost;
	}

	public void setAdminReconDelay(long delay) {
		this.adminReconDelay = delay;
	}

	public long getAdminReconDelay() {
		return this.adminReconDelay;
	}

	public void setAdminRequestTimeout(long adminRequestTimeout) {
		this.adminRequestTimeout = adminRequestTimeout;
	}

	public long getAdminRequestTimeout() {
		return adminRequestTimeout;
	}

	/**
	 * Always false in this class, so the HTTPS server branch in start() is skipped for a plain
	 * Bridge.
	 */
	public boolean isTypeServer() {
		return false;
	}

	public boolean isAdminClient() {
		return getAdminConnection().isClient();
	}

	public boolean isAdminServer() {
		return getAdminConnection().isServer();
	}

	public boolean isAdminConnected() {
		return getAdminConnection().isRunning();
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public BridgeStatistics getStats() {
		return stats;
	}

	/**
	 * Returns null when the online account is not signed in, so callers must handle a missing
	 * logon.
	 */
	public String getAuthenticationLogon() {
		String logon = null;
		WallCoolerManager manager = WallCoolerManager.getDefaultInstance();
		VediviOnlineAccount account = manager.getOnlineAccount();
		if (account.isSignedIn())
			logon = account.getLogin();
		return logon;
	}

	public String getAuthenticationPasswordHash() {
		String passwordHash = null;
		WallCoolerManager manager = WallCoolerManager.getDefaultInstance();
		VediviOnlineAccount account = manager.getOnlineAccount();
		if (account.isSignedIn())
			passwordHash = account.getPasswordHash();
		return passwordHash;
	}

	/**
	 * True in both started and running states; only stopped counts as not started.
	 */
	public boolean isStarted() {
		return getStatus() != STATUS_STOPPED;
	}

	public boolean isRunning() {
		return getStatus() == STATUS_RUNNING;
	}

	public int getStatus() {
		return status;
	}

	protected void setStatus(int newStatus) {
		setStatus(newStatus, true);
	}

	/**
	 * With update false the status changes and is logged but no listener is told, letting callers
	 * fire one combined event later.
	 */
	protected void setStatus(int newStatus, boolean update) {

		if (newStatus == getStatus())
			return;

		int oldStatus = getStatus();
		this.status = newStatus;

		logger.logFine("Status", "Update", "Status",
			WCLogUtil.formatBridgeStatus(oldStatus) + "->" + WCLogUtil.formatBridgeStatus(newStatus));

		// The start date is stamped only on the stopped-to-started step, not when uninitialize()
		// drops running back to started.
		if ((newStatus == STATUS_STARTED) && (oldStatus == STATUS_STOPPED))
			stats.setStartDate(new Date());

		if (update) {
			fireBridgeListener_onStatusChanged(this, oldStatus, newStatus);
		}
	}

	/**
	 * Always returns the created history task; on any failure it calls stop(false) so the bridge
	 * is left stopped, and the task carries the failure status.
	 */
	public JxTask start() {

		JxTask task = HistoryManager.createBridgeTask(this, "BRIDGE_TASK_ACTION_START");

		// A running bridge is restarted in place; stop(false) is used so the restart records no
		// separate stop task.
		if (isStarted())
			stop(false);

		getStats().clear();

		// Set Start Status
		setStatus(STATUS_STARTED);

		// Set IPRouter Bandwidth Limiter Configuration
		WallCoolerManager manager = WallCoolerManager.getDefaultInstance();
		VediviOnlineAccount account = manager.getOnlineAccount();
		// The account's maximum bandwidth becomes the general limit of the connection manager's
		// bandwidth manager on every start.
		int maxBandwidth = account.getMaxBandwidth();
		getSocketManager().getBandwidthManager().setMaxGeneralBandwidth(maxBandwidth);

		// Start Server if Bridge is typeServer
		if (isTypeServer()) {
			// A fresh status collects the HTTPS server result; it is added to the task only on
			// failure, which then skips the admin steps below.
			JxStatus status = new JxStatus();
			JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) getProtocol();
			httpsProtocol.getHttpsServer().start(status);
			if (!status.isSuccess())
				task.addStatus(status);
		}

		// Start Admin Connection
		if (task.isSuccess())
			getAdminConnection().start();

		// Start AdminChecker
		if (task.isSuccess())
			getAdminChecker().start();

		// Success is judged on the task after both admin steps, so a failure in any earlier step
		// triggers the rollback in the else branch.
		if (task.isSuccess()) {
			logger.logInfo("Start", "OK", "Bridge", WCLogUtil.format(this));
		} else
			stop(false);

		task.complete();
		return task;
	}

	public JxTask stop() {
		return stop(true);
	}

	/**
	 * With history false no task is created and null is returned, which is how start() rolls back
	 * or restarts without extra history entries.
	 */
	public JxTask stop(boolean history) {		

		JxTask task = null;
		if (history)
			task = HistoryManager.createBridgeTask(this, "BRIDGE_TASK_ACTION_STOP");

		logger.logInfo("Stop", "Begin", "Bridge", WCLogUtil.format(this));

		int oldStatus = getStatus();
		// Status drops to stopped silently first, so events fired during the teardown below see a
		// stopped bridge; the real transition is announced once at the end.
		setStatus(STATUS_STOPPED, false);

		// Stop AdminChecker
		getAdminChecker().stop();

		// Update Stop Date
		stats.setEndDate(new Date());

		// Stop Admin Connection
		getAdminConnection().stop();

		// Runs while status is already stopped, so uninitialize() leaves it stopped instead of
		// lowering it to started.
		uninitialize();

		logger.logInfo("Stop", "OK", "Bridge", WCLogUtil.format(this));

		// Reports the status captured before teardown, e.g. running to stopped, as a single event.
		fireBridgeListener_onStatusChanged(this, oldStatus, getStatus());

		if (task != null)
			task.complete();

		return task;
	}

	private void setInitializing(boolean initializing) {
		this.initializing = initializing;
	}

	public boolean isInitializing() {
		return initializing;
	}

	private void setUninitializing(boolean uninitializing) {
		this.uninitializing = uninitializing;
	}

	public boolean isUninitializing() {
		return uninitializing;
	}

	public boolean isBusy() {
		return isInitializing() || isUninitializing();
	}

	/**
	 * The caller's status reports the outcome: on success or warning the bridge becomes running;
	 * on failure uninitialize() stops all services again and status stays started.
	 */
	public void initialize(JxStatus status) {
		synchronized (lock) {

			setInitializing(true);
			// Old and new status are equal here; the event only lets listeners notice that
			// isBusy() has turned true.
			fireBridgeListener_onStatusChanged(this, getStatus(), getStatus());
			logger.logInfo("Initialize", "Initializing...");

			// Stopping first means every service is stopped when initServices runs, so
			// startService does not find it already started.
			stopServices();
			initServices(status);

			if (status.isSuccessOrWarning()) {
				setInitializing(false);
				logger.logInfo("Initialize", "Initialized OK");
				setStatus(STATUS_RUNNING);
			} else {
				setInitializing(false);
				uninitialize();
				logger.logInfo("Initialize", "Initialized Failed", "Status", WCLogUtil.format(status));
			}
		}
	}

	/**
	 * Starts services in dependency order and stops at the first one that is missing, already
	 * started or failing, leaving the later ones unstarted.
	 */
	private void initServices(JxStatus initStatus) {

		if (!startService(initStatus, "NetworkManagerService"))
			return;

		if (!startService(initStatus, "IPRoutingService"))
			return;

		if (!startService(initStatus, "TCPRoutingService"))
			return;

		if (!startService(initStatus, "NetworkDiscoveryService"))
			return;

		if (!startService(initStatus, "DNSService"))
			return;
	}

	/**
	 * Returns true only when a registered service was stopped and its start succeeded or warned; a
	 * missing service returns false without touching the status.
	 */
	private boolean startService(JxStatus status, String signature) {
		boolean started = false;
		WCService service = getServiceBySignature(signature);
		if (service != null) {
			if (!service.isStarted()) {
				JxTask task = service.start();
				if (!task.isSuccessOrWarning()) {
					logger.logWarn("Start", "Service Start Failed", "Service", service.getType());
					// The failing service task's status is handed to the caller's status, which
					// initialize() then finds not successful.
					status.initialize(task.getStatus());
				} else {
					logger.logFine("Start Service", "OK", "Service", service.getType());
					started = true;
				}
			}
		}
		return started;
	}

	/**
	 * Stops in a different order from initServices; services not registered or not started are
	 * skipped by stopService.
	 */
	private void stopServices() {
		stopService("NetworkDiscoveryService");
		stopService("IPRoutingService");
		stopService("TCPRoutingService");
		stopService("NetworkManagerService");
		stopService("DNSService");
	}

	private void stopService(String signature) {
		WCService service = getServiceBySignature(signature);
		if (service != null) {
			if (service.isStarted()) {
				service.stop();
				logger.logFine("Stop Service", "OK", "Service", service.getType());
			}
		}
	}

	/**
	 * Safe to call when nothing is started, since stopService checks each service; status moves
	 * from running back to started but never leaves stopped.
	 */
	public void uninitialize() {
		synchronized (lock) {

			setUninitializing(true);
			fireBridgeListener_onStatusChanged(this, getStatus(), getStatus());
			logger.logInfo("Initialize", "Uninitializing...");

			stopServices();

			setUninitializing(false);
			int oldStatus = getStatus();

			// The drop to started is silent so that the event below carries the old status exactly
			// once, e.g. running to started.
			if (getStatus() != STATUS_STOPPED)
				setStatus(STATUS_STARTED, false);

			fireBridgeListener_onStatusChanged(this, oldStatus, getStatus());
			logger.logInfo("Initialize", "Uninitialized");
		}
	}

	public Vector<WCService> getRegisteredServices() {
		return registeredServices;
	}

	public int getRegisteredServiceCount() {
		return registeredServices.size();
	}

	/**
	 * Returns null for any index at or beyond the size, e.g. size 3 with index 3 gives null.
	 */
	public WCService getRegisteredServiceAt(int index) {
		synchronized (registeredServices) {
			if (registeredServices.size() > index)
				return registeredServices.elementAt(index);
			else
				return null;
		}
	}

	/**
	 * A service already contained (by equals) is ignored; a new one is bound to this bridge inside
	 * the lock, while the event fires outside it.
	 */
	public void registerService(WCService service) {
		boolean registered = false;

		synchronized (registeredServices) {
			if (!registeredServices.contains(service)) {
				registered = true;
				registeredServices.addElement(service);
				service.setBridge(this);
			}
		}

		if (registered) {
			fireBridgeListener_onServiceRegistered(this, service);
			logger.logFine("Service", "Registered OK", "Service", WCLogUtil.format(service));
		}
	}

	public void unregisterService(WCService service) {
		boolean unregistered = false;
		synchronized (registeredServices) {
			// removeElement reports whether the service was present, so the event and log happen
			// only for an actual removal.
			unregistered = registeredServices.removeElement(service);
		}
		if (unregistered) {
			fireBridgeListener_onServiceUnregistered(this, service);
			logger.logFine("Service", "Unegistered OK", "Service", WCLogUtil.format(service));
		}
	}

	/**
	 * Returns the first registered service whose checkSignature accepts the signature, or null
	 * when none does.
	 */
	public WCService getServiceBySignature(String signature) {
		WCService result = null;
		Enumeration e = registeredServices.elements();
		while (e.hasMoreElements()) {
			WCService service = (WCService) e.nextElement();
			if (service.checkSignature(signature)) {
				result = service;
				break;
			}
		}
		return result;
	}

	public void addBridgeListener(BridgeListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.addElement(l);
		}
	}

	public void removeBridgeListener(BridgeListener l) {
		synchronized (listeners) {
			if (listeners.contains(l))
				listeners.removeElement(l);
		}
	}

	public void fireBridgeListener_onStatusChanged(Bridge bridge, int oldStatus, int newStatus) {
		// Vector.toArray copies under the vector's lock, so callbacks run on a stable snapshot.
		BridgeListener[] all = listeners.toArray(new BridgeListener[0]);
		for (int i = 0; i < all.length; i++) {
			BridgeListener l = all[i];
			l.onStatusChanged(bridge, oldStatus, newStatus);
		}
	}

	public void fireBridgeListener_onServiceRegistered(Bridge bridge, WCService service) {
		BridgeListener[] all = listeners.toArray(new BridgeListener[0]);
		for (int i = 0; i < all.length; i++) {
			BridgeListener l = all[i];
			l.onServiceRegistered(bridge, service);
		}
	}

	public void fireBridgeListener_onServiceUnregistered(Bridge bridge, WCService service) {
		BridgeListener[] all = listeners.toArray(new BridgeListener[0]);
		for (int i = 0; i < all.length; i++) {
			BridgeListener l = all[i];
			l.onServiceUnregistered(bridge, service);
		}
	}

	public void fireBridgeListener_onSettingsChanged() {
		BridgeListener[] all = listeners.toArray(new BridgeListener[0]);
		for (int i = 0; i < all.length; i++) {
			BridgeListener l = all[i];
			l.onSettingsChanged(this);
		}
	}

	public static final String XML_ATTR_ADMIN_RECON_DELAY = "AdminReconDelay";
	public static final String XML_ATTR_VIRTUAL_PORT = "VirtualPort";
	public static final String XML_ATTR_SOCKET_HOST = "SocketHost";
	public static final String XML_ATTR_SOCKET_PROTOCOL = "SocketProtocol";
	public static final String XML_ATTR_HEARTBEAT_ENABLED = "HeartBeatEnabled";
	public static final String XML_ATTR_AUTO_START = "AutoStart";
	public static final String XML_ATTR_TYPE = "Type";
	public static final String XML_ATTR_LOCATION = "Location";
	public static final String XML_ATTR_TRUSTED_CERTIFICATE = "TrustedCertificate";
	public static final String XML_ATTR_ALLOW_COMPRESSION = "AllowCompression";

	/**
	 * Writes null strings as empty attributes, so every attribute is always present, then appends
	 * one child per registered service named by that service's root node name.
	 */
	@Override
	public void serialize(Document document, Element rootNode) {

		String strDescription = getDescription();
		String strName = getName();

		if (strDescription == null)
			strDescription = "";
		if (strName == null)
			strName = "";

		rootNode.setAttribute("Description", strDescription);
		rootNode.setAttribute("Name", strName);

		XMLUtils.setLongAttribute(rootNode, XML_ATTR_ADMIN_RECON_DELAY, getAdminReconDelay());
		XMLUtils.setLongAttribute(rootNode, "Id", getId());
		XMLUtils.setIntAttribute(rootNode, XML_ATTR_VIRTUAL_PORT, getVirtualPort());
		XMLUtils.setIntAttribute(rootNode, XML_ATTR_SOCKET_PROTOCOL, getProtocolType());

		String strSocketHost = getSocketHost();
		if (strSocketHost == null)
			strSocketHost = "";

		rootNode.setAttribute(XML_ATTR_SOCKET_HOST, strSocketHost);
		XMLUtils.setBooleanAttribute(rootNode, XML_ATTR_AUTO_START, getAutoStart());
		XMLUtils.setIntAttribute(rootNode, XML_ATTR_TYPE, getType());
		XMLUtils.setIntAttribute(rootNode, XML_ATTR_LOCATION, getLocation());

		String strTrustedCertificate = getTrustedCertificateAlias();
		if (strTrustedCertificate == null)
			strTrustedCertificate = "";

		rootNode.setAttribute(XML_ATTR_TRUSTED_CERTIFICATE, strTrustedCertificate);

		XMLUtils.setBooleanAttribute(rootNode, XML_ATTR_ALLOW_COMPRESSION, getAllowCompression());

		// Services are written in registration order; each serializes itself into its own child
		// element.
		Vector v = getRegisteredServices();
		for (int i = 0; i < v.size(); i++) {
			WCService service = (WCService) v.elementAt(i);
			Element child = document.createElement(service.getRootNodeName());
			service.serialize(document, child);
			rootNode.appendChild(child);
		}

		logger.logFine("Serialize", "OK");
	}

	/**
	 * Missing attributes fall back to defaults: id keeps the current value, location and
	 * compression keep their current values, protocol defaults to HTTPS.
	 */
	@Override
	public void unserialize(Document document, Element rootNode) {

		setDescription(rootNode.getAttribute("Description"));
		setName(rootNode.getAttribute("Name"));

		setAdminReconDelay(XMLUtils.getLongAttribute(rootNode, XML_ATTR_ADMIN_RECON_DELAY, ADMIN_RECONNECTION_DELAY));
		// The creation-time id from the constructor stays only when the stored element has no Id.
		setId(XMLUtils.getLongAttribute(rootNode, "Id", getId()));
		setVirtualPort(XMLUtils.getIntAttribute(rootNode, XML_ATTR_VIRTUAL_PORT, 0));
		setProtocolType(XMLUtils.getIntAttribute(rootNode, XML_ATTR_SOCKET_PROTOCOL, JxProtocol.PROTOCOL_HTTPS));

		String strSocketHost = rootNode.getAttribute(XML_ATTR_SOCKET_HOST);
		setSocketHost(StringUtils.getString(strSocketHost));

		setAutoStart(XMLUtils.getBooleanAttribute(rootNode, XML_ATTR_AUTO_START));
		setType(XMLUtils.getIntAttribute(rootNode, XML_ATTR_TYPE, TYPE_CLIENT_ONLINE));
		setLocation(XMLUtils.getIntAttribute(rootNode, XML_ATTR_LOCATION, getLocation()));

		String strTrustedCertificate = rootNode.getAttribute(XML_ATTR_TRUSTED_CERTIFICATE);
		setTrustedCertificateAlias(StringUtils.getString(strTrustedCertificate));

		setAllowCompression(XMLUtils.getBooleanAttribute(rootNode, XML_ATTR_ALLOW_COMPRESSION, getAllowCompression()));

		// getElementsByTagName searches all descendants, so any element named Service under the
		// root is matched by its Type attribute.
		NodeList l = rootNode.getElementsByTagName("Service");
		if (l != null) {
			for (int i = 0; i < l.getLength(); i++) {
				Element el = (Element) l.item(i);
				String type = el.getAttribute(XML_ATTR_TYPE);
				if (type != null) {
					// Only services already registered are restored; a stored service whose type
					// matches none is skipped, so registration must happen before unserialize().
					WCService service = getServiceBySignature(type);
					if (service != null) {
						service.unserialize(document, el);
					}
				}
			}
		}

		logger.logFine("Unserialize", "OK");
	}

	/**
	 * Element name reported by getRootNodeName, used by callers to create or find this bridge's
	 * node.
	 */
	public static final String XML_TAG_ROOT = "Bridge";

	@Override
	public String getRootNodeName() {
		return XML_TAG_ROOT;
	}
}

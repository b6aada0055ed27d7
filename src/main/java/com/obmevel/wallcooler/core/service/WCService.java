package com.obmevel.wallcooler.core.service;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketListener;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.xml.XMLSerializable;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeAdminConnection;
import com.obmevel.wallcooler.core.bridge.BridgeAdminMessageConsumer;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.NetworkDiscovery.NetworkDiscoveryService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.core.service.dns.DNSService;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of all bridge services. start() moves the status from STOPPED to STARTED, and isStarted()
 * treats both STARTED and RUNNING as started.
 */
public abstract class WCService implements XMLSerializable {
    private JxLogger logger = new JxLogger("com.obmevel.wallcooler.core.service.WCService");
    public static final int STATUS_STARTED = 0;
    public static final int STATUS_STOPPED = 1;
    public static final int STATUS_RUNNING = 2;
    /**
     * Maps type names to classes for createService. Each key must equal the class's getType() so
     * that serialized services can be recreated.
     */
    private static Hashtable <String, Class> serviceClasses = new Hashtable <String, Class>();
    private int status;
    private WCServiceStatistics stats;
    private Bridge bridge;
    private boolean socketBased;
    private JxStatus statusInfo;
    private AdminMessageConsumer adminMessageConsumer;
    private JxSocket socket;
    private JxSocketWatcher socketWatcher;
    protected Vector <WCServiceListener> m_pListeners;

    /**
     * XML constants
     */

    public static final String XML_TAG_ROOT = "Service";

    static {
        serviceClasses.put("NetworkManagerService", NetworkManagerService.class);
        serviceClasses.put("IPRoutingService", IPRoutingService.class);
        serviceClasses.put("TCPRoutingService", TCPRoutingService.class);
        serviceClasses.put("DNSService", DNSService.class);
        serviceClasses.put("NetworkDiscoveryService", NetworkDiscoveryService.class);
    }

    /**
     * Forwards admin messages addressed to this service's signature to onAdminMsgReceived.
     */
    class AdminMessageConsumer implements BridgeAdminMessageConsumer {
        public void consumeReceivedMessage(BridgeAdminConnection connection, BridgeAdminMsg adminMsg) {
            onAdminMsgReceived(adminMsg);
        }
    }

    public WCService() {
        status = STATUS_STOPPED;
        stats = new WCServiceStatistics();
        bridge = null;
        socketBased = true;
        statusInfo = new JxStatus();
        adminMessageConsumer = new AdminMessageConsumer();
        socket = null;
        socketWatcher = new JxSocketWatcher();
        m_pListeners = new Vector <WCServiceListener> ();
    }

    /**
     * bridge must be non-null. getSignature() is called here, so getType() must already return its
     * value.
     */
    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
        bridge.getAdminConnection().addMessageConsumer(getSignature(), adminMessageConsumer);
    }

    public Bridge getBridge() {
        return bridge;
    }

    public JxStatus getStatusInfo() {
        return statusInfo;
    }

    /**
     * Only CLOSED and CONNECTED are passed on to the hooks; any other socket status is ignored.
     */
    class JxSocketWatcher implements JxSocketListener {
        public void onSocketStatusChange(JxSocket source, int oldStatus, int newStatus) {
            if (newStatus==JxSocket.STATUS_CLOSED) {
                onInternalSocketClosed(source);
            } else if (newStatus==JxSocket.STATUS_CONNECTED) {
                onInternalSocketEstablished(source);
            }
        }
    }

    public void setSocketBased(boolean socketBased) {
        this.socketBased = socketBased;
    }

    public boolean isSocketBased() {
        return socketBased;
    }

    /**
     * Returns null for an unknown type or if instantiation throws. Each class needs a public
     * no-argument constructor.
     */
    public static WCService createService(String serviceType) {
        WCService service = null;
        Class serviceClass = serviceClasses.get(serviceType);
        if (serviceClass!=null) {
            try {
                service = (WCService)serviceClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return service;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Returns the previous status so a caller can fire the event itself later, as stop() does. The
     * start date is set only on a STOPPED to STARTED change.
     */
    protected int setStatus(int status, boolean bFireEvent) {
        int oldStatus = getStatus();
        this.status = status;
        if (status == STATUS_STARTED && oldStatus == STATUS_STOPPED) {
            stats.setStartDate(new Date());
        }
        logger.logFine("Status", "Update", new String[] {"Service", "Status"}, new Object[] {WCLogUtil.format(this), WCLogUtil.formatServiceStatus(oldStatus) + "->" + WCLogUtil.formatServiceStatus(status) });
        if (bFireEvent) {
            fireServiceListener_onStatusChanged(this, oldStatus, status);
        }
        return oldStatus;
    }

    public String toString() {
        // Requires a bridge to be set, or this throws NullPointerException.
        return getType() + " (Bridge '" + getBridge().getName() + "')";
    }

    protected void setStats(WCServiceStatistics stats) {
        this.stats = stats;
    }

    public WCServiceStatistics getStats() {
        return stats;
    }

    public abstract String getType();

    public String getSignature() {
        return getType();
    }

    protected abstract void processStart(JxTask task);
    protected abstract void processStop();

    protected void onInternalSocketEstablished(JxSocket aSocket) {
    }

    protected void onInternalSocketClosed(JxSocket aSocket) {
    }

    protected abstract void onAdminMsgReceived(BridgeAdminMsg aMsg);

    /**
     * Starts the service. If the service start is successful the service status is set to STATUS_STARTED.
     * @return an JxTask describes the result of operation
     */
    public JxTask start() {
        // The socket is created before processStart so the subclass can use it. On failure,
        // listeners see STOPPED to STARTED and then STARTED to STOPPED, and processStop releases
        // what was set up.
        JxTask startTask = HistoryManager.createServiceTask(this, "SERVICE_TASK_ACTION_START");
        if (isSocketBased()) {
            setSocket(getBridge().getSocketManager().createSocket(getType()));
        }
        setStatus(STATUS_STARTED, true);
        processStart(startTask);
        if (startTask.isSuccessOrWarning()) {
            stats.setStartDate(new Date());
            logger.logInfo("Start", "OK", "Service", WCLogUtil.format(this));
        } else {
            logger.logWarn("Start", "Failed", new String[] {"Service", "Status"}, new Object[] {WCLogUtil.format(this), WCLogUtil.format(startTask.getStatus())});
            setStatus(STATUS_STOPPED, true);
            processStop();
        }
        startTask.complete();
        return startTask;
    }

    /**
     * Stops the service of the bridge
     * @return an JxTask describes the result of operation
     */
    public JxTask stop() {
        JxTask stopTask = HistoryManager.createServiceTask(this, "SERVICE_TASK_ACTION_STOP");
        // The event is held back until the socket is removed and processStop has run, so listeners
        // see STOPPED only after cleanup.
        int oldStatus = setStatus(STATUS_STOPPED, false);
        setSocket(null);
        processStop();
        logger.logInfo("Stop", "OK", "Service", WCLogUtil.format(this));
        fireServiceListener_onStatusChanged(this, oldStatus, STATUS_STOPPED);
        stopTask.complete();
        return stopTask;
    }

    public boolean isStarted() {
        return getStatus()!=STATUS_STOPPED;
    }

    public boolean isRunning() {
        return getStatus() == STATUS_RUNNING;
    }

    public boolean checkSignature(String signature) {
        return (this.getSignature().equals(signature));
    }

    public BridgeAdminMsg createAdminMsg() {
        BridgeAdminMsg adminMsg = new BridgeAdminMsg();
        adminMsg.setDestinationID(this.getSignature());
        adminMsg.setIsRequest(true);
        return adminMsg;
    }

    public boolean sendAdminMsg(BridgeAdminMsg adminMsg) {
        return getBridge().getAdminConnection().sendAdminMsg(adminMsg);
    }

    /**
     * Passing the current socket leaves it open. The listener is removed from the old socket
     * before close(), so closing it does not call onInternalSocketClosed.
     */
    public void setSocket(JxSocket aSocket) {
        JxSocket oldSocket = this.socket!=aSocket ? this.socket : null;
        if (oldSocket!=null) {
            oldSocket.removeSocketListener(socketWatcher);
            if (!oldSocket.isClosed()) {
                oldSocket.close();
            }
            getBridge().getSocketManager().deleteSocket(oldSocket);
            logger.logFine("Socket", "Uninstall Socket OK", "Socket", WCLogUtil.format(oldSocket));
        }
        this.socket = aSocket;
        if (aSocket!=null) {
            aSocket.addSocketListener(socketWatcher);
            logger.logFine("Socket", "Install Socket OK", "Socket", WCLogUtil.format(aSocket));
        }
    }

    public JxSocket getSocket() {
        return this.socket;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(WCServiceListener pListener) {
        if (!m_pListeners.contains(pListener)) {
            m_pListeners.addElement(pListener);
        }
    }

    public void removeListener(WCServiceListener pListener) {
        m_pListeners.removeElement(pListener);
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    public void fireServiceListener_onStatusChanged(WCService source, int oldStatus, int newStatus) {
        for (int i=0; i<m_pListeners.size(); i++) {
            m_pListeners.elementAt(i).onStatusChanged(source, oldStatus, newStatus);
        }
    }

    /**
     * The Type attribute holds the same name createService uses to recreate the service.
     */
    public void serialize(Document root, Element element) {
        element.setAttribute("Type", getType());
    }

    public void unserialize(Document root, Element rootElement) {
    }

    public String getRootNodeName() {
        return XML_TAG_ROOT;
    }
}

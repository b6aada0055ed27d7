/*
 * Runs the network side of a bridge service. On start it makes sure the shared IP router is
 * running and sends the local adapter details to the peer over the admin connection. It then waits
 * for the peer's adapter, rejects overlapping subnets, picks an address for the remote machine on
 * the local network, and copies these addresses into a packet filter. The filter's addresses and
 * the registered remote networks produce the capture filter strings that each sibling network
 * service's route opens and captures with. Registering or removing a remote network also runs the
 * operating system route command, updates the ARP table's internal networks, and refreshes the
 * sibling services.
 */
package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.dhcp.DHCPAddress;
import com.obmevel.vpn.dhcp.DHCPManager;
import com.obmevel.vpn.dhcp.DHCPManagerListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.NetworkDiscovery.NetworkDiscoveryService;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilterListener;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterICMP;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterTCP;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterUDP;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.core.service.dns.DNSService;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NetworkManagerService
    extends WCService
{

    /**
     * Bound to this instance; each log call below passes a category such as "Address", "Route" or
     * "Exec" first.
     */
    private JxLogger logger5 = new JxLogger(this);

    /**
     * One key carries adapter details both ways: sendAdapterInfo stores ours under it and
     * onAdminMsgReceived reads the peer's from it.
     */
    private final static String NETWORK_ADAPTER_PARAM_KEY = "NetworkAdapter";
    private final static String NETWORK_ADAPTER_LOG_CATEGORY = "NetworkAdapter";
    public final static String SERVICE_TYPE = "NetworkManagerService";
    /**
     * AUTO tries DHCP or detection first and falls back to the peer adapter's own address; STATIC
     * uses the configured static address as it is.
     */
    public final static int REMOTE_MACHINE_LOCAL_IP_TYPE_AUTO = 0;
    public final static int REMOTE_MACHINE_LOCAL_IP_TYPE_STATIC = 1;
    /**
     * Bit flags combined in autoDetectMethods and tested by masking in assignRemoteAddress;
     * USE_REMOTE has the value 0 and so sets no bit.
     */
    public final static int AUTO_DETECT_METHOD_USE_REMOTE = 0;
    public final static int AUTO_DETECT_METHOD_DHCP = 1;
    public final static int AUTO_DETECT_METHOD_WCDETECT = 2;
    /**
     * Records which branch of assignRemoteAddress produced the current address, for
     * getRemoteAddressType and for logging.
     */
    public final static int REMOTE_ADDRESS_TYPE_NONE = 0;
    public final static int REMOTE_ADDRESS_TYPE_STATIC = 1;
    public final static int REMOTE_ADDRESS_TYPE_USE_REMOTE = 2;
    public final static int REMOTE_ADDRESS_TYPE_DHCP = 3;
    public final static int REMOTE_ADDRESS_TYPE_DETECT = 4;
    private int remoteMachineLocalIPType = REMOTE_MACHINE_LOCAL_IP_TYPE_AUTO;
    /**
     * 1 | 2 = 3, so both DHCP and detection are requested by default.
     */
    private int autoDetectMethods = AUTO_DETECT_METHOD_DHCP | AUTO_DETECT_METHOD_WCDETECT;
    /**
     * IPv4 address held in a long; in STATIC mode a value of 0 makes assignRemoteAddress report
     * failure.
     */
    private long remoteMachineLocalStaticAddress = 0;
    /**
     * Lease from the DHCP manager in AUTO mode; resetRemoteAddress releases it and sets this back
     * to null.
     */
    private DHCPAddress remoteMachineLocalDHCPInfo = null;
    /**
     * Address chosen by assignRemoteAddress; 0 when nothing was found and again after stop.
     */
    private long remoteMachineLocalAddress = 0;
    private int remoteAddressType = REMOTE_ADDRESS_TYPE_NONE;
    /**
     * Holds the local, remote and remote-machine-local addresses plus the protocol filters, and
     * builds the capture filter strings for the sibling services.
     */
    private NetworkDataFilter dataFilter = new NetworkDataFilter();
    /**
     * Serializes updateNetworkServices, so triggers from start, stop, registration and filter
     * changes cannot interleave route updates.
     */
    private final Object servicesLock = new Object();
    /**
     * Never replaced, only copied into or cleared, so it also serves as the monitor for the wait
     * and notify between onAdminMsgReceived and processStart.
     */
    private final NetworkAdapter remoteNetworkAdapter = new NetworkAdapter();
    /**
     * Every add and remove happens under networksLock; the vector is also handed directly to the
     * data filter when filter strings are built.
     */
    private final Vector<JxNetwork> registeredNetworks = new Vector<JxNetwork> ();
    private final Object networksLock = new Object();
    /**
     * Templates take destination, mask and gateway in that order; they are filled by MessageFormat
     * and then split on single spaces into process arguments.
     */
    private final static String ROUTE_ADD_FORMAT = "route ADD {0} MASK {1} {2}";
    private final static String ROUTE_DELETE_FORMAT = "route DELETE {0} MASK {1} {2}";
    /**
     * unserialize finds stored values only if these attribute strings match exactly what serialize
     * wrote.
     */
    public final static String XML_ATTR_REMOTE_MACHINE_LOCAL_IP_TYPE = "RemoteMachingLocalIPType";
    public final static String XML_ATTR_AUTO_DETECT_METHODS = "AutoDetectMethods";
    public final static String XML_ATTR_REMOTE_MACHINE_LOCAL_STATIC_IP =
        "RemoteMachingLocalStaticIP";

    /**
     * Marks the service as not socket based, installs the ICMP, TCP and UDP protocol filters, and
     * hooks a filter listener and a DHCP listener. getIPRouter is called here, so
     * WallCoolerManager's default instance and its router must already exist when the service is
     * constructed.
     */
    public NetworkManagerService()
    {
        setSocketBased(false);
        getDataFilter().addProtocol(new NetworkDataProtocolFilterICMP());
        getDataFilter().addProtocol(new NetworkDataProtocolFilterTCP());
        getDataFilter().addProtocol(new NetworkDataProtocolFilterUDP());
        getDataFilter().addListener(new NetworkDataFilterWatcher());
        getIPRouter().getDHCPManager().addListener(new DHCPManagerWatcher());
    }

    /**
     * Returns the router owned by the WallCoolerManager default instance, so every caller shares
     * its adapter, ARP table and DHCP manager.
     */
    public JxIPRouter getIPRouter()
    {
        return WallCoolerManager.getDefaultInstance().getIPRouter();
    }

    /**
     * Each sibling lookup returns whatever the bridge maps to that signature and casts it; a
     * different type registered under the name would throw ClassCastException.
     */
    public IPRoutingService getIPRoutingService()
    {
        return (IPRoutingService)getBridge().
            getServiceBySignature("IPRoutingService");
    }

    public TCPRoutingService getTCPRoutingService()
    {
        return (TCPRoutingService)getBridge().
            getServiceBySignature("TCPRoutingService");
    }

    public DNSService getDNSService()
    {
        return (DNSService)getBridge().
            getServiceBySignature("DNSService");
    }

    public NetworkDiscoveryService getNetworkDiscoveryService()
    {
        return (NetworkDiscoveryService)getBridge().
            getServiceBySignature("NetworkDiscoveryService");
    }

    /**
     * Read only by assignRemoteAddress, so a change takes effect at the next start.
     */
    public void setRemoteMachineLocalIPType(int remoteMachineLocalIPType)
    {
        this.remoteMachineLocalIPType = remoteMachineLocalIPType;
    }

    public int getRemoteMachineLocalIPType()
    {
        return remoteMachineLocalIPType;
    }

    /**
     * Read by assignRemoteAddress at the next start; see the flag constants for how the bits are
     * tested.
     */
    public void setAutoDetectMethods(int autoDetectMethods)
    {
        this.autoDetectMethods = autoDetectMethods;
    }

    public int getAutoDetectMethods()
    {
        return autoDetectMethods;
    }

    public void setRemoteMachineLocalStaticAddress(long
        remoteMachineLocalStaticAddress)
    {
        this.remoteMachineLocalStaticAddress = remoteMachineLocalStaticAddress;
    }

    public long getRemoteMachineLocalStaticAddress()
    {
        return remoteMachineLocalStaticAddress;
    }

    /**
     * Private because only assignRemoteAddress and resetRemoteAddress decide the type.
     */
    private void setRemoteAddressType(int remoteAddressType)
    {
        this.remoteAddressType = remoteAddressType;
    }

    public int getRemoteAddressType()
    {
        return remoteAddressType;
    }

    public DHCPAddress getRemoteMachineLocalDHCPInfo()
    {
        return remoteMachineLocalDHCPInfo;
    }

    private void setRemoteMachineLocalAddress(long remoteMachineAddress)
    {
        this.remoteMachineLocalAddress = remoteMachineAddress;
    }

    public long getRemoteMachineLocalAddress()
    {
        return remoteMachineLocalAddress;
    }

    /**
     * Picks the remote machine's address on the local network and stores it with its type. In AUTO
     * mode a lease is requested only when the local adapter has a private IP; otherwise, or when
     * no lease comes back, the peer adapter's own IP is used. In STATIC mode the configured
     * address is used. An address of 0 at the end means failure.
     */
    private void assignRemoteAddress(JxStatus status)
    {
        logger5.logFiner("Address", "Assign DHCP Address");
        // Marks the start time so the elapsed time can be logged.
        long start = SystemUtil.currentMarkMillis();
        NetworkAdapter adapter = getIPRouter().getNetworkAdapter();
        long address = 0;
        int addressType = REMOTE_ADDRESS_TYPE_NONE;
        if (getRemoteMachineLocalIPType() ==
            REMOTE_MACHINE_LOCAL_IP_TYPE_AUTO)
        {
            boolean shallAssignDHCP = false;

            // With no local adapter the DHCP path is skipped and the method falls back to the
            // peer's address.
            if (adapter != null)
            {
                // A public local IP skips DHCP and detection entirely and goes straight to the
                // USE_REMOTE fallback.
                if (IPAddressUtil.isPrivateAddress(adapter.getIPAddress()))
                {
                    shallAssignDHCP = true;
                }
            }
            if (shallAssignDHCP)
            {
                int autoDetectMethods = getAutoDetectMethods();
                // Each flag is tested by masking: with the default 3, (3 & 1) == 1 and (3 & 2) ==
                // 2, so both methods are requested; with 2, only detection is requested.
                remoteMachineLocalDHCPInfo = getIPRouter().getDHCPManager().
                    assignNewAddress( (autoDetectMethods &
                                       AUTO_DETECT_METHOD_DHCP) ==
                                     AUTO_DETECT_METHOD_DHCP,
                                     (autoDetectMethods &
                                      AUTO_DETECT_METHOD_WCDETECT) ==
                                     AUTO_DETECT_METHOD_WCDETECT);
                // A null result leaves address at 0, which sends control to the USE_REMOTE
                // fallback below.
                if (remoteMachineLocalDHCPInfo != null)
                {
                    address = remoteMachineLocalDHCPInfo.getIPAddress();
                    if (remoteMachineLocalDHCPInfo.isUsingDHCP())
                    {
                        addressType = REMOTE_ADDRESS_TYPE_DHCP;
                    }
                    else
                    {
                        addressType = REMOTE_ADDRESS_TYPE_DETECT;
                    }
                }
            }
            // This branch also runs when a lease reports IP 0; in that case the lease stays
            // recorded in remoteMachineLocalDHCPInfo.
            if (address == 0)
            {
                address = getRemoteNetworkAdapter().getIPAddress();
                addressType = REMOTE_ADDRESS_TYPE_USE_REMOTE;
            }
        }
        else
        {
            address = getRemoteMachineLocalStaticAddress();
            addressType = REMOTE_ADDRESS_TYPE_STATIC;
        }
        // Overwrites only a status that is still OK, so an error the caller already set is kept.
        if (address == 0 && status.isSuccessOrWarning())
        {
            status.initialize("NETWORK_MANAGER_STATUS_AUTO_ASSIGN_FAILED", JxStatus.STATUS_CODE_ERROR, null);
        }
        // Stored even when 0; an address of 0 with type USE_REMOTE means the peer adapter had no
        // IP either.
        setRemoteMachineLocalAddress(address);
        setRemoteAddressType(addressType);
        long length = SystemUtil.getElapsedMillis(start);
        if (address == 0)
        {
            logger5.logWarn("Address",
                            "Assign Remote Address Failed",
                            new String[]
                            {"Service", "Duration"},
                            new Object[]
                            {WCLogUtil.format(this), JxLogger.getElapsedTime(length)});
        }
        else
        {
            logger5.logInfo("Address",
                            "Assign Remote Address OK",
                            new String[]
                            {"Service", "Duration",
                            "Type", "Address"},
                            new Object[]
                            {WCLogUtil.format(this), JxLogger.getElapsedTime(length),
                            WCLogUtil.formatRemoteAddressAssignType(
                                addressType),
                            WCLogUtil.format(remoteMachineLocalDHCPInfo)});
        }
    }

    /**
     * Returns any held lease to the DHCP manager and clears the address state. processStop zeroes
     * the filter's remote-machine-local address before calling this, so if the release notifies
     * DHCPManagerWatcher, its address check does not match and no stop task is created.
     */
    private void resetRemoteAddress()
    {
        if (remoteMachineLocalDHCPInfo != null)
        {
            getIPRouter().getDHCPManager().
                releaseAddress(remoteMachineLocalDHCPInfo.getIPAddress());
            logger5.logFine("Address",
                            "Release DHCP Address OK",
                            "Address",
                            WCLogUtil.format(remoteMachineLocalDHCPInfo));
            remoteMachineLocalDHCPInfo = null;
        }
        setRemoteAddressType(REMOTE_ADDRESS_TYPE_NONE);
        setRemoteMachineLocalAddress(0);
    }

    public NetworkDataFilter getDataFilter()
    {
        return dataFilter;
    }

    /**
     * Recomputes routes for the four sibling network services. It returns early before start or
     * when there is no bridge. The work runs under servicesLock, so concurrent callers apply
     * updates one after another.
     */
    private void updateNetworkServices()
    {
        if (!isStarted())
        {
            return; // No Update
        }

        synchronized (servicesLock)
        {
            if (getBridge() == null)
            {
                return;
            }

            // Each lookup is cast to NetworkService; a service missing from the bridge gives null,
            // which updateNetworkService accepts.
            NetworkService services[] =
                new NetworkService[]
                {
                (NetworkService)
                getBridge().getServiceBySignature("IPRoutingService"),
                (NetworkService)
                getBridge().getServiceBySignature("TCPRoutingService"),
                (NetworkService)
                getBridge().getServiceBySignature("DNSService"),
                (NetworkService)
                getBridge().
                getServiceBySignature("NetworkDiscoveryService")};

            for (int i = 0; i < services.length; i++)
            {
                updateNetworkService(services[i]);
            }

            logger5.logFine("Route", "Network Services Updated");
        }
    }

    /**
     * True only when the remote IP, local IP and remote-machine-local IP in the filter are all
     * nonzero. applyDataFilterAddresses sets them together and processStop zeroes them, so
     * readiness follows a successful start. The non-short-circuit & evaluates all three reads but
     * gives the same result as &&.
     */
    public boolean isReady()
    {
        NetworkDataFilter filter = getDataFilter();
        return (filter.getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP) != 0) &
            (filter.getAddress(NetworkDataFilter.ADDRESS_LOCAL_IP) != 0) &
            (filter.getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP) != 0);
    }

    /**
     * Brings one service's route in line with the current filter. When this service is running and
     * ready and the target service is started, it sets the route's filter string, opens the route,
     * starts capture, and then has the service update its status. In every other case it only
     * cancels a running capture and leaves the route open.
     */
    public void updateNetworkService(NetworkService service)
    {
        logger5.logFine("Service", "Update Network Service",
                        new String[]
                        {"Running", "Ready", "ServiceStarted"},
                        new Object[]
                        {isRunning(), isReady(),
                        (service == null ? "<Null>" : service.isStarted())});

        if (isRunning() && isReady() && (service != null) &&
            service.isStarted())
        {
            JxRoute route = service.getRoute();
            String filterString = service.getStaticRouteFilter();
            // No static filter means the service wants a filter built from its route's packet
            // types and the registered remote networks.
            if (filterString == null)
            {
                filterString = getDataFilter().getPacketFilter(route.getPacketTypes(),
                    getRegisteredNetworks());
            }
            // A null result keeps the route's existing filter, and an identical string is not set
            // again, so the route is only touched when the filter actually changes.
            if ( (filterString != null) &&
                !filterString.equals(route.getFilter()))
            {
                route.setFilter(filterString);
                logger5.logFine("Route", "Filter Updated OK",
                                new String[]
                                {"Type", "Filter"},
                                new Object[]
                                {service.getType(), filterString});
            }

            // A route without any filter is neither opened nor captured.
            if (route.getFilter() != null)
            {
                // One status object is shared by open and capture, so a failed open skips the
                // capture attempt below and is reported again as a capture failure.
                JxStatus status = new JxStatus();
                if (!route.isOpen())
                {
                    route.open(status);
                    if (status.isSuccess())
                    {
                        logger5.logFine("Route", "Open Route OK",
                                        "RouteID", route.getID());
                    }
                    else
                    {
                        logger5.logFine("Route",
                                        "Open Route Failed",
                                        new String[]
                                        {"RouteID", "Status"},
                                        new Object[]
                                        {route.getID(), WCLogUtil.format(status)});
                    }
                }
                if (!route.isCapturing())
                {
                    if (status.isSuccess())
                    {
                        route.capture(status);
                    }
                    if (status.isSuccess())
                    {
                        logger5.logFine("Route",
                                        "Capture Start OK",
                                        new String[]
                                        {"Type", "Filter"},
                                        new Object[]
                                        {service.getType(), route.getFilter()});
                    }
                    else
                    {
                        logger5.logWarn("Route",
                                        "Capture Start Failed",
                                        new String[]
                                        {"Type", "Filter",
                                        "Status"},
                                        new Object[]
                                        {service.getType(), route.getFilter(),
                                        WCLogUtil.format(status)});
                    }
                }
            }
            // Runs after every route change, including when capture failed, so the service can
            // reflect the outcome.
            service.updateStatus();
        }
        else if (service != null)
        {
            // Only capture is cancelled here; the route itself stays open for a later update.
            JxRoute route = service.getRoute();
            if (route.isCapturing())
            {
                route.cancelCapture();
            }
        }
    }

    /**
     * Returns the shared instance, so callers see later copies and clears; the read takes no lock.
     */
    public NetworkAdapter getRemoteNetworkAdapter()
    {
        return remoteNetworkAdapter;
    }

    /**
     * Wraps the local router adapter in a message parameter under NETWORK_ADAPTER_PARAM_KEY and
     * sends it as a request on the admin connection. Returns false when there is no local adapter
     * or the send fails. processStart then waits for the peer's details to arrive through
     * onAdminMsgReceived.
     */
    private boolean sendAdapterInfo()
    {

        boolean result = false;
        NetworkAdapter adapter = getIPRouter().getNetworkAdapter();

        if (adapter != null)
        {
            NetworkAdapterMsgParameter param =
                new NetworkAdapterMsgParameter();
            param.setNetworkAdapter(adapter);
            BridgeAdminMsg msg = createAdminMsg();
            msg.addParam(NETWORK_ADAPTER_PARAM_KEY,
                         param);
            msg.setIsRequest(true);
            if (sendAdminMsg(msg))
            {
                result = true;
                logger5.logFine(NETWORK_ADAPTER_LOG_CATEGORY,
                                "Sent", "Adapter",
                                WCLogUtil.format(adapter));
            }
            else
            {
                logger5.logWarn(NETWORK_ADAPTER_LOG_CATEGORY,
                                "Send Failed", "Adapter",
                                WCLogUtil.format(adapter));
            }
        }
        return result;
    }

    /**
     * notifyAll wakes a thread blocked in waitForRemoteNetworkAdapter so it returns early instead
     * of waiting out the full timeout.
     */
    private void clearRemoteNetworkAdapter()
    {
        synchronized (remoteNetworkAdapter)
        {
            remoteNetworkAdapter.clear();
            remoteNetworkAdapter.notifyAll();
        }
    }

    /**
     * Waits once, for at most 30000 ms, and only if the peer adapter is not yet valid. A notify
     * from set or clear, or an interrupt, also ends the wait, and the final isValid check decides
     * the result.
     */
    private boolean waitForRemoteNetworkAdapter()
    {

        synchronized (remoteNetworkAdapter)
        {
            if (!remoteNetworkAdapter.isValid())
            {
                try
                {
                    remoteNetworkAdapter.wait(30000);
                }
                catch (InterruptedException x)
                {
                }
            }
        }

        return remoteNetworkAdapter.isValid();
    }

    /**
     * Copies into the existing instance instead of replacing it, so the monitor object and holders
     * of getRemoteNetworkAdapter stay current; notifyAll then releases a waiting processStart.
     */
    private void setRemoteNetworkAdapter(NetworkAdapter adapter)
    {
        synchronized (remoteNetworkAdapter)
        {
            remoteNetworkAdapter.copy(adapter);
            remoteNetworkAdapter.notifyAll();
        }
    }

    /**
     * Copies the local adapter, the peer adapter and the chosen remote-machine-local address into
     * the filter. Nothing is written unless an address was chosen and a local adapter exists, so
     * isReady stays false after a failed assignment.
     */
    private void applyDataFilterAddresses()
    {
        long localDHCPAddress = getRemoteMachineLocalAddress();
        NetworkAdapter localNetworkAdapter =
            getIPRouter().getNetworkAdapter();
        if (localDHCPAddress != 0 && localNetworkAdapter != null)
        {
            getDataFilter().setAddress(NetworkDataFilter.ADDRESS_LOCAL_IP,
                                       localNetworkAdapter.getIPAddress());
            getDataFilter().setAddress(NetworkDataFilter.ADDRESS_LOCAL_MASK,
                                       localNetworkAdapter.getSubnetMask());
            getDataFilter().setAddress(NetworkDataFilter.ADDRESS_REMOTE_IP,
                                       remoteNetworkAdapter.
                                       getIPAddress());
            getDataFilter().setAddress(NetworkDataFilter.ADDRESS_REMOTE_MASK,
                                       remoteNetworkAdapter.
                                       getSubnetMask());
            getDataFilter().setAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP,
                                       localDHCPAddress);
        }
    }

    @Override
    public String getType()
    {
        return SERVICE_TYPE;
    }

    /**
     * The signature equals the type, so siblings find this service under "NetworkManagerService".
     */
    @Override
    public String getSignature()
    {
        return getType();
    }

    /**
     * Assumes each admin message for this service carries a NetworkAdapterMsgParameter under the
     * adapter key; without it the unchecked lookup throws NullPointerException, and another
     * parameter type throws ClassCastException.
     */
    @Override
    protected void onAdminMsgReceived(BridgeAdminMsg msg)
    {
        setRemoteNetworkAdapter( ( (NetworkAdapterMsgParameter) msg.getParam(
            NETWORK_ADAPTER_PARAM_KEY)).getNetworkAdapter());
        logger5.logFine(NETWORK_ADAPTER_LOG_CATEGORY,
                        "Update", "Adapter",
                        WCLogUtil.format(remoteNetworkAdapter));
    }

    /**
     * Runs the start sequence. Each stage runs only while the task is still success or warning, so
     * the first error added stops all later stages. The order matters: the subnet checks read the
     * peer adapter received in the exchange, the filter needs the assigned address, and
     * updateNetworkServices needs the filter addresses before isReady turns true.
     */
    @Override
    protected void processStart(JxTask task)
    {

        // A router that is already started only rescans its adapters, so restarting this service
        // picks up adapter changes.
        JxIPRouter router = getIPRouter();
        if (!router.isStarted())
        {
            router.start();
        }
        else
        {
            router.refreshNetworkAdapters();
        }

        // If the router still is not running after start or refresh, an error status is added and
        // every later stage is skipped.
        if (!router.isRunning())
        {
            JxStatus status = new JxStatus();
            status.initialize("ROUTER_STATUS_NO_NIC_AVAILABLE", JxStatus.STATUS_CODE_ERROR, null);
            task.addStatus(status);
        }

        // -------------------------------------------------------------------
        // Send adapter infos to admin connection
        // -------------------------------------------------------------------
        if (task.isSuccessOrWarning())
        {
            // Sending and then waiting up to 30 seconds for the reply gives two separate error
            // statuses: one for a failed send and one for missing or invalid peer details.
            if (!sendAdapterInfo())
            {
                JxStatus status = new JxStatus();
                status.initialize("NETWORK_MANAGER_STATUS_SEND_INFO_FAILED", JxStatus.STATUS_CODE_ERROR, null);
                task.addStatus(status);
            }
            else if (!waitForRemoteNetworkAdapter())
            {
                JxStatus status = new JxStatus();
                status.initialize("NETWORK_MANAGER_STATUS_INVALID_REMOTE_INFO", JxStatus.STATUS_CODE_ERROR, null);
                task.addStatus(status);
            }
        }

        // -------------------------------------------------------------------
        // Check for internal/external mixures
        // -------------------------------------------------------------------
        if (task.isSuccessOrWarning())
        {

            // Sends a synchronous ARP request for the peer's IP with argument 1000. If the reply
            // equals the peer adapter's MAC, the peer answers on the local segment and start fails
            // with the identical-subnets status.
            long remoteIP = getRemoteNetworkAdapter().getIPAddress();
            if (getRemoteNetworkAdapter().getMacAddress() ==
                getIPRouter().getARPTable().sendARPRequestSynchron(remoteIP, 1000))
            {
                JxStatus status = new JxStatus();
                status.initialize("NETWORK_MANAGER_STATUS_IDENTICAL_SUBNETS", JxStatus.STATUS_CODE_ERROR, null);
                task.addStatus(status);
            }
        }
        if (task.isSuccessOrWarning())
        {
            NetworkAdapter localAdapter = getIPRouter().getNetworkAdapter();
            NetworkAdapter remoteAdapter = getRemoteNetworkAdapter();
            if (localAdapter != null && remoteAdapter != null)
            {
                // In debug mode the subnet comparison is skipped, so the two sides may share a
                // subnet.
                if (!SystemUtil.isDebugMode())
                {
                    if (IPAddressUtil.checkSubnetsIdentical(localAdapter.
                        getIPAddress(),
                        localAdapter.getSubnetMask(),
                        remoteAdapter.getIPAddress(),
                        remoteAdapter.getSubnetMask()))
                    {
                        JxStatus status = new JxStatus();
                        status.initialize("NETWORK_MANAGER_STATUS_IDENTICAL_SUBNETS", JxStatus.STATUS_CODE_ERROR, null);
                        task.addStatus(status);
                    }
                }
            }
        }
        // -------------------------------------------------------------------
        // Assign remote machine local address
        // -------------------------------------------------------------------
        if (task.isSuccessOrWarning())
        {
            // A fresh status is used so only a failed assignment is added; assignRemoteAddress
            // sets an error only on a status that is still OK.
            JxStatus status = new JxStatus();
            assignRemoteAddress(status);
            if (!status.isSuccessOrWarning())
            {
                task.addStatus(status);
            }
        }

        // -------------------------------------------------------------------
        // Apply filter data and Update services
        // -------------------------------------------------------------------
        if (task.isSuccessOrWarning())
        {
            // Filter addresses come first because updateNetworkServices opens routes only once
            // isReady sees all three addresses.
            applyDataFilterAddresses();
            updateNetworkServices();
            setStatus(STATUS_RUNNING, true);
        }
    }

    /**
     * Refreshes the sibling services, removes every registered network and its OS route, and
     * zeroes the five filter addresses so isReady turns false. It then clears statistics, clears
     * the peer adapter (waking any waiter), and last releases the DHCP lease.
     */
    @Override
    protected void processStop()
    {
        updateNetworkServices();
        // Passing true removes every entry, including the single-address entry for the remote
        // machine's own local address.
        unregisterAllRemoteAddresses(true);
        NetworkDataFilter filter = getDataFilter();
        filter.setAddress(NetworkDataFilter.ADDRESS_LOCAL_IP, 0);
        filter.setAddress(NetworkDataFilter.ADDRESS_LOCAL_MASK, 0);
        filter.setAddress(NetworkDataFilter.ADDRESS_REMOTE_IP, 0);
        filter.setAddress(NetworkDataFilter.ADDRESS_REMOTE_MASK, 0);
        filter.setAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP, 0);
        getStats().clear();
        clearRemoteNetworkAdapter();
        resetRemoteAddress();
    }

    public void registerRemoteAddress(long address)
    {
        registerRemoteNetwork(new JxNetwork(address, 0xFFFFFFFFL));
    }

    /**
     * Ignores a network already in the list. Otherwise it records the network, adds an OS route
     * using the filter's local IP as gateway, and adds the network to the ARP table's internal
     * networks. Services are refreshed after networksLock is released. Before start the local IP
     * is 0, so that 0 is used as the gateway.
     */
    public void registerRemoteNetwork(JxNetwork network)
    {
        boolean changed = false;
        synchronized (networksLock)
        {
            if (!registeredNetworks.contains(network))
            {
                registeredNetworks.addElement(network);
                addNetworkRoute(network.
                                getNetworkAsLong(), network.
                                getNetmaskAsLong(), getDataFilter().
                                getAddress(NetworkDataFilter.ADDRESS_LOCAL_IP));
                getIPRouter().getARPTable().addInternalNetwork(network);
                logger5.logInfo("Address",
                                "Register OK",
                                "Network",
                                WCLogUtil.format(network));
                changed = true;
            }
        }
        if (changed)
        {
            updateNetworkServices();
        }
    }

    /**
     * Builds the same single-host network as registerRemoteAddress, so it matches with the same
     * equality used by contains.
     */
    public void unregisterRemoteAddress(long address)
    {
        unregisterRemoteNetwork(new JxNetwork(address, 0xFFFFFFFFL));
    }

    /**
     * Removes the ARP entry and OS route only when the network was actually in the list, and
     * refreshes services outside the lock.
     */
    public void unregisterRemoteNetwork(JxNetwork network)
    {
        boolean changed = false;
        synchronized (networksLock)
        {
            if (registeredNetworks.removeElement(network))
            {
                removeRemoteNetworkRoute(network);
                changed = true;
            }
        }
        if (changed)
        {
            updateNetworkServices();
        }
    }

    /**
     * Returns true when any registered network contains the address. The scan takes no
     * networksLock, and any Throwable ends it with false, so false means either no match or an
     * aborted scan.
     */
    public boolean isRemoteAddressRegistered(long address)
    {
        boolean collision = false;
        try
        {
        	int count = registeredNetworks.size();
            for (int i = 0; i < count; i++)
            {
                if (registeredNetworks.elementAt(i).isAddressIncluded(address))
                {
                    return true;
                }
            }
        }
        catch (Throwable x)
        {
        }
        return collision;
    }

    /**
     * Undoes what registerRemoteNetwork added: the ARP table's internal network first, then the OS
     * route through the current local IP. Callers hold networksLock and have already taken the
     * network out of the list.
     */
    private void removeRemoteNetworkRoute(JxNetwork network)
    {
        getIPRouter().getARPTable().removeInternalNetwork(network);
        removeNetworkRoute(network.getNetworkAsLong(), network.getNetmaskAsLong(),
                           getDataFilter().getAddress(NetworkDataFilter.ADDRESS_LOCAL_IP));
        logger5.logInfo("Address",
                        "Unregister OK",
                        "Address",
                        WCLogUtil.format(network));
    }

    public void unregisterAllRemoteAddresses(boolean includingLocalMachineAddress)
    {
        boolean changed = false;
        synchronized (networksLock)
        {
            try
            {
            	int count = registeredNetworks.size();
                if (count > 0)
                {
                    long remoteLocalAddress = getRemoteMachineLocalAddress();
                    changed = true;
                    for (int i = 0; i < count; i++)
                    {
                        JxNetwork network = registeredNetworks.elementAt(i);
                        boolean doRemove = true;
                        if (!includingLocalMachineAddress)
                        {
                            doRemove = false;
                            if (network.isSingleAddressOnly() &&
                                network.getNetworkAsLong() != remoteLocalAddress)
                            {
                                doRemove = true;
                            }
                        }
                        if (doRemove)
                        {
                            // Stepping i back and reducing count after a removal keeps the next
                            // element from being skipped: after removing index 1 of 3, the loop
                            // next checks the element that moved into index 1.
                            registeredNetworks.removeElementAt(i--);
                            count--;
                            removeRemoteNetworkRoute(network);
                        }
                    }

                    logger5.logFine("Address",
                                    "Unregister All OK",
                                    new String[]
                                    {
                                    "IncludeLocalRemoteAddress"},
                                    new Object[]
                                    {"" + includingLocalMachineAddress});
                }
            }
            catch (Throwable x)
            {
                // Any exception ends the loop; networks already removed stay removed, and services
                // are still refreshed because changed was set earlier.
                x.printStackTrace();
            }
        }
        if (changed)
        {
            updateNetworkServices();
        }
    }

    /**
     * Returns the live vector rather than a copy, so the filter sees the current registrations.
     */
    private Vector<JxNetwork> getRegisteredNetworks()
    {
        return registeredNetworks;
    }

    private void addNetworkRoute(long address, long mask, long gateway)
    {

        String addr = IPAddressUtil.toString(address & mask);
        String net = IPAddressUtil.toString(mask);
        String gtwy = IPAddressUtil.toString(gateway);
        String cmd = MessageFormat.format(ROUTE_ADD_FORMAT,
                                          new String[]
                                          {addr, net, gtwy});
        try
        {
            new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
            logger5.logFine("Exec", ">> Address Added",
                            "Address", addr);
        }
        catch (IOException x)
        {
            logger5.log(Level.WARNING, "Exec", ">> Network Add Failed",
                        "Address", addr, x);
        }
    }

    /**
     * Mirrors addNetworkRoute with the DELETE template, masking the same way so the destination
     * matches the one added earlier.
     */
    private void removeNetworkRoute(long address, long mask, long gateway)
    {
        String addr = IPAddressUtil.toString(address & mask);
        String net = IPAddressUtil.toString(mask);
        String gtwy = IPAddressUtil.toString(gateway);
        String cmd = MessageFormat.format(ROUTE_DELETE_FORMAT,
                                          new String[]
                                          {addr, net, gtwy});
        try
        {
            new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
            logger5.logFine("Exec", ">> Network Removed",
                            "Address", addr);
        }
        catch (IOException x)
        {
            logger5.log(Level.WARNING, "Exec", ">> Network Remove Failed",
                        "Address", addr, x);
        }
    }

    /**
     * Writes the base attributes, then the filter as a child element named by the filter's root
     * name, then the IP type and detect flags as ints. The static IP is written as a dotted string
     * unless it equals -1, so the default 0 is written too.
     */
    @Override
    public void serialize(Document doc, Element node)
    {
        super.serialize(doc, node);

        NetworkDataFilter filter = getDataFilter();
        Element filterNode = doc.createElement(filter.getRootNodeName());
        filter.serialize(doc, filterNode);
        node.appendChild(filterNode);
        XMLUtils.setIntAttribute(node, XML_ATTR_REMOTE_MACHINE_LOCAL_IP_TYPE,
                                 getRemoteMachineLocalIPType());
        XMLUtils.setIntAttribute(node, XML_ATTR_AUTO_DETECT_METHODS,
                                 getAutoDetectMethods());
        if (getRemoteMachineLocalStaticAddress() != -1)
        {
            node.setAttribute(XML_ATTR_REMOTE_MACHINE_LOCAL_STATIC_IP,
                              IPAddressUtil.toString(
                getRemoteMachineLocalStaticAddress()));
        }
    }

    /**
     * Each attribute is read with the current value as its default, so missing attributes leave
     * settings unchanged; the filter is restored only when a "NetworkDataFilter" child exists.
     */
    @Override
    public void unserialize(Document doc, Element node)
    {
        super.unserialize(doc, node);

        NetworkDataFilter filter = getDataFilter();
        Element mainNode = XMLUtils.getSingleChild(node,
            "NetworkDataFilter");
        if (mainNode != null)
        {
            filter.unserialize(doc, mainNode);
        }
        setRemoteMachineLocalIPType(XMLUtils.getIntAttribute(node,
            XML_ATTR_REMOTE_MACHINE_LOCAL_IP_TYPE,
            getRemoteMachineLocalIPType()));
        setAutoDetectMethods(XMLUtils.getIntAttribute(node,
            XML_ATTR_AUTO_DETECT_METHODS,
            getAutoDetectMethods()));
        String ipString = node.getAttribute(
            XML_ATTR_REMOTE_MACHINE_LOCAL_STATIC_IP);
        // The attribute string is converted by IPAddressUtil.toLong and stored as the static
        // address.
        if (ipString != null)
        {
            setRemoteMachineLocalStaticAddress(IPAddressUtil.toLong(ipString));
        }
    }

    /**
     * Any protocol filter change refreshes all four sibling services so their capture filter
     * strings are rebuilt.
     */
    class NetworkDataFilterWatcher
        implements NetworkDataFilterListener
    {
        public void onProtocolFilterModified(NetworkDataFilter caller,
                                             NetworkDataProtocolFilter protocol)
        {
            updateNetworkServices();
        }
    }

    /**
     * Only release events are acted on; the other DHCP callbacks are left empty.
     */
    class DHCPManagerWatcher
        implements DHCPManagerListener
    {

        public void onDHCPAddressAssigned(DHCPManager caller, long address)
            {}

        /**
         * Acts only while the bridge runs and the released address equals the filter's
         * remote-machine-local address, that is, the address this service is routing with. It then
         * completes a stop task carrying a warning with the dotted address and resets the bridge's
         * admin socket.
         */
        public void onDHCPAddressReleased(DHCPManager caller, long address)
        {
            if (getBridge().isRunning() &&
                getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP) ==
                address)
            {
                logger5.logInfo("Address",
                                "RemoteLocalAddres Released.",
                                new String[]
                                {"Bridge", "Address"},
                                new Object[]
                                {WCLogUtil.format(getBridge()),
                                WCLogUtil.formatAddress(address)});
                // Stop Service...
                JxTask task =
                    HistoryManager.createServiceTask(NetworkManagerService.this,
                    "SERVICE_TASK_ACTION_STOP");
                JxStatus status = new JxStatus();
                status.initialize("NETWORK_MANAGER_STATUS_ADDRESS_IN_USE",
                                  JxStatus.STATUS_CODE_WARNING, null);
                status.setParam("ADDRESS",
                                IPAddressUtil.toString(address));
                task.addStatus(status);
                task.complete();
                getBridge().getAdminConnection().resetAdminSocket();
            }
        }

        public void onDHCPAddressRenewed(DHCPManager caller, long address)
            {}

        public void onDHCPManagerStarted(DHCPManager caller)
            {}

        public void onDHCPManagerStopped(DHCPManager caller)
            {}
    }

}

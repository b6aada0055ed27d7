/*
 * Keeps an ARP cache for the router's network adapter. It sends ARP requests through a dedicated
 * JxRoute filtered to ARP traffic, learns IP-to-MAC mappings from the replies, and answers
 * requests for addresses in registered internal networks with the adapter's own MAC.
 * resolveIPPacket fills in an outgoing packet's Ethernet destination from the cache and triggers a
 * request on a miss. sendARPRequestSynchron instead holds requestLock and polls the volatile
 * synchron fields, which ARPPacketWatcher fills when the matching reply arrives. setRouter must
 * run before any request is sent, and stop closes the route and clears all cached state.
 */
package com.obmevel.vpn;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;
import net.ateb.xjpcap.util.MACAddressUtil;
import net.sourceforge.jpcap.net.ARPPacket;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.IPPacket;

public class JxAddressResolutionTable {
    private final JxLogger logger = new JxLogger();

    private static final String TAG = "ARP";

    /**
     * The Ethernet broadcast address, six 0xff bytes; resolveIPPacket uses the same 48-bit value
     * as the long 0xFFFFFFFFFFFF.
     */
    public static byte[] BROADCAST_MAC_ADDRESS = { (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    private JxIPRouter router = null;
    private ARPPacketWatcher packetWatcher = new ARPPacketWatcher();

    /**
     * Dedicated route for ARP traffic: the constructor attaches the packet and status listeners,
     * start opens it, and both request and reply paths send through it.
     */
    private JxRoute route = new JxRoute();

    /**
     * Insertion-ordered list and IP-keyed index of the same entry objects; each add, remove or
     * clear touches both while holding the entriesByIP monitor so they stay in step.
     */
    private Vector<JxAddressResolutionTableEntry> entries = new Vector<JxAddressResolutionTableEntry>();
    private final Hashtable<Long, JxAddressResolutionTableEntry> entriesByIP = new Hashtable<Long, JxAddressResolutionTableEntry>();

    /**
     * Serialises sendARPRequest and sendARPRequestSynchron so their send and wait steps never
     * overlap.
     */
    private final Object requestLock = new Object();
    /**
     * Handshake with ARPPacketWatcher: synchronIPAddress is the address a synchron caller waits
     * for (0 when none) and synchronMACAddress receives the answer; volatile so writes made in
     * onPacketReceived are seen by the polling loop, which may run on another thread.
     */
    private volatile long synchronIPAddress = 0;
    private volatile long synchronMACAddress = 0;

    /**
     * Networks for which this table answers ARP requests with the adapter's MAC; consulted by
     * isInternalAddress.
     */
    private Vector<JxNetwork> internalNetworks = new Vector<JxNetwork>();
    private Vector<JxAddressResolutionTableListener> listeners = new Vector<JxAddressResolutionTableListener>();

    public JxAddressResolutionTable() {
        route.setPacketTypes(8);
        // The capture filter limits this route to ARP frames for ARPPacketWatcher, and
        // RouteWatcher reacts when the route closes.
        route.setFilter("arp");
        route.addRoutePacketListener(packetWatcher);
        route.addRouteListener(new RouteWatcher());
    }

    public synchronized void start(JxStatus status) {
        // The status starts as success so the checks below reflect only open and capture; closing
        // an already open route first lets start be called again as a restart.
        status.setStatusCode(JxStatus.STATUS_CODE_SUCCESS);

        if (route.isOpen())
            route.close();

        route.open(status);
        if (status.isSuccessOrWarning()) {
            // Capture is attempted only after a successful or warning open. Any result other than
            // full success afterwards, a warning included, closes the route again.
            route.capture(status);
        }
        if (!status.isSuccess()) {
            route.close();
        }
    }

    public synchronized void stop() {
        if (route.isOpen())
            route.close();

        // Clearing after closing drops every learned mapping and internal network, so a restart
        // begins with an empty cache.
        clearTables();
    }

    public boolean isRunning() {
        return route.isCapturing();
    }

    private void clearTables() {
        synchronized (entriesByIP) {
            entries.clear();
            entriesByIP.clear();
        }
        internalNetworks.clear();
    }

    /**
     * Also registers this table's ARP route with the router's route table. sendARPRequest and
     * addInternalNetwork call getRouter() without a null check, so the router must be set before
     * either is used.
     */
    public void setRouter(JxIPRouter router) {
        this.router = router;
        router.getRouteTable().addRoute(route);
    }

    public JxIPRouter getRouter() {
        return router;
    }

    /**
     * Returns the internal vector itself, so callers see later additions and clears.
     */
    public Vector getEntries() {
        return this.entries;
    }

    private void removeEntry(long ip) {
        synchronized (entriesByIP) {
            JxAddressResolutionTableEntry old = entriesByIP.remove(Long
                    .valueOf(ip));
            if (old != null)
                entries.removeElement(old);
        }
    }

    /**
     * A new IP gets an entry in both collections and a listener notification. A known IP only has
     * its MAC replaced and its expiry pushed forward, with no notification, and keeps the
     * expireable mode it was created with.
     */
    public void updateEntry(long mac, long ip, boolean expireable) {
        JxAddressResolutionTableEntry entry = entriesByIP.get(ip);

        if (entry == null) {
            synchronized (entriesByIP) {
                entry = new JxAddressResolutionTableEntry(mac, ip, expireable);
                entries.addElement(entry);
                entriesByIP.put(ip, entry);
            }

            fireBridgeListener_onMappingEntryAdded(mac, ip);
        } else {
            entry.setMAC(mac);
            entry.resetExpiry();
        }

    }

    /**
     * Pure lookup: returns 0 for an unknown or expired IP and never sends a request; expired
     * entries stay stored until cleared.
     */
    public long getMACAddress(long ip) {
        long address = 0;

        JxAddressResolutionTableEntry entry = entriesByIP.get(ip);
        if (entry != null && !entry.hasExpired())
            address = entry.getMAC();

        return address;
    }

    /**
     * Like getMACAddress, but on a miss or an expired entry it broadcasts an ARP request and still
     * returns 0 at once. ARPPacketWatcher stores the reply later through updateEntry, unless a
     * synchron wait is pending for that IP, so a later call can succeed.
     */
    public long resolveIP(long ip) {
        long address = 0;

        JxAddressResolutionTableEntry entry = entriesByIP.get(ip);

        if (entry != null && !entry.hasExpired())
            address = entry.getMAC();
        else
            sendARPRequest(ip);

        return address;
    }

    /**
     * Sets the packet's Ethernet destination and returns true, or returns false and leaves the
     * packet untouched while no MAC is known. A destination accepted by isBroadcastIPAddress keeps
     * the all-ones MAC without a lookup. Otherwise, when checkSubNetBelonging returns false and
     * the adapter's gateway is non-zero, the gateway's MAC is resolved instead of the
     * destination's.
     */
    public boolean resolveIPPacket(IPPacket packet, NetworkAdapter na) {

        boolean resolved = false;

        long finaldestipaddress = packet.getIPDestinationAddress();
        long finaldestmac = 0xFFFFFFFFFFFFl;

        long ip = na.getIPAddress();
        long mask = na.getSubnetMask();

        // broadcast
        if (!IPAddressUtil.isBroadcastIPAddress(finaldestipaddress, ip, mask)) {
            // same subnet ?
            if (!IPAddressUtil.checkSubNetBelonging(finaldestipaddress, ip,
                    mask) && na.getGatewayAddress() != 0) {
                finaldestipaddress = na.getGatewayAddress();
            }

            // A cache miss returns 0 here after sending a request, so the packet is reported
            // unresolved this time.
            finaldestmac = resolveIP(finaldestipaddress);
        }

        if (finaldestmac != 0) {
            // final destination raw mac address
            packet.setEthernetDestinationHwAddress(finaldestmac);
            resolved = true;
        }

        return resolved;
    }

    /**
     * Builds a standard ARP who-has request: EtherType 0x0806, hardware type 1 (Ethernet) with
     * 6-byte addresses, protocol 0x0800 (IPv4) with 4-byte addresses, operation 1, broadcast from
     * the adapter's MAC and IP. Returns false without sending when the router has no adapter, and
     * also when the route returns any status but SEND_STATUS_OK; the outcome is logged either way.
     */
    public boolean sendARPRequest(long ipAddress) {
        boolean request_write_ok = false;

        // Java monitors are reentrant, so sendARPRequestSynchron can call this method while it
        // already holds requestLock.
        synchronized (requestLock) {
            NetworkAdapter na = getRouter().getNetworkAdapter();

            if (na != null) {
                ARPPacket arpPack = new ARPPacket();

                // Ethernet ozellikleri
                arpPack.setEthernetProtocol(0x0806);

                // from adapter
                arpPack.setRawSourceHwAddress(MACAddressUtil.toAddress(na
                        .getMacAddress()));
                arpPack.setRawDestinationHwAddress(BROADCAST_MAC_ADDRESS);
                arpPack.setHardwareAddressType(1);
                arpPack.setHardwareAddressSize(6);
                arpPack.setProtocolAddressType(0x0800);
                arpPack.setProtocolAddressSize(4);
                arpPack.setOperation(1);

                // from adapter
                arpPack.setRawSourceProtoAddress(IPAddressUtil.toAddress(na
                        .getIPAddress()));
                // from arg
                arpPack.setRawDestinationProtoAddress(IPAddressUtil
                        .toAddress(ipAddress));

                request_write_ok = route.sendPacket(arpPack) == JxRouteListener.SEND_STATUS_OK;
            }
        }

        if (request_write_ok) {
            if (logger.isLoggable(Level.FINE))
                logger.logFine(TAG, "Request Sent OK", new String[] { "Address" },
                        new Object[] { IPAddressUtil.toString(ipAddress) });
        } else
            logger.logWarn(TAG, "Request Sent Failed", new String[] { "Address" },
                    new Object[] { IPAddressUtil.toString(ipAddress) });

        return request_write_ok;
    }

    /**
     * Sends a request and blocks, checking every 100 ms, until ARPPacketWatcher hands over the
     * reply's MAC or timeout milliseconds pass, and returns that MAC or 0 if none came in time.
     * For example, a timeout of 1000 allows about ten checks. The answer arrives only through the
     * synchron fields and is not added to the table.
     */
    public long sendARPRequestSynchron(long ipAddress, int timeout) {
        long macAddress = 0;
        long t = System.currentTimeMillis();

        synchronized (requestLock) {
            // once temizle
            setSynchronMACAddress(0);
            setARPRequestSynchronIPAddress(ipAddress);

            sendARPRequest(ipAddress);

            long t2 = System.currentTimeMillis();

            while ((System.currentTimeMillis() - t2) < timeout) {
                // bekle sonuc bekle
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                macAddress = getSynchronMACAddress();
                if (macAddress != 0)
                    break;
            }

            // Both fields are reset before the lock is released, so a late reply for this IP no
            // longer counts as a synchron answer and is cached through updateEntry instead.
            setARPRequestSynchronIPAddress(0);
            setSynchronMACAddress(0);
        }

        if (logger.isLoggable(Level.FINE))
            logger.logFine(TAG, "RequestSynchron Sent OK", new String[] {
                    "IPAddress", "MACAddress", "Time" }, new Object[] {
                    WCLogUtil.formatAddress(ipAddress),
                    MACAddressUtil.toString(macAddress),
                    JxLogger.getElapsedTime(t) });

        return macAddress;
    }

    private long getSynchronIPAddress() {
        return synchronIPAddress;
    }

    private void setARPRequestSynchronIPAddress(long ipAddress) {
        if (logger.isLoggable(Level.FINEST))
            logger.logFinest(TAG, "setARPRequestSynchronIPAddress", new String[] {
                    "Old IP", "New IP" }, new Object[] {
                    WCLogUtil.formatAddress(synchronIPAddress),
                    WCLogUtil.formatAddress(ipAddress) });

        synchronIPAddress = ipAddress;
    }

    private long getSynchronMACAddress() {
        return synchronMACAddress;
    }

    // storing a MAC address also ends the wait for the synchron IP address
    private void setSynchronMACAddress(long macAddress) {
        synchronMACAddress = macAddress;
        setARPRequestSynchronIPAddress(0);
    }

    /**
     * Takes effect only when the router has an adapter, whose MAC the replies claim. A network
     * already present is not stored twice, but listeners are notified again.
     */
    public void addInternalNetwork(JxNetwork network) {
        if (getRouter().getNetworkAdapter() != null) {
            if (!internalNetworks.contains(network))
                internalNetworks.addElement(network);

            fireBridgeListener_onInternalNetworkAdded(network);
        }
    }

    /**
     * Listeners are notified whether or not the network was in the list.
     */
    public void removeInternalNetwork(JxNetwork network) {
        internalNetworks.removeElement(network);

        fireBridgeListener_onInternalNetworkRemoved(network);
    }

    /**
     * Linear scan that stops at the first network whose isAddressIncluded matches; an empty list,
     * or any Throwable during the scan, gives false.
     */
    public boolean isInternalAddress(long ip) {
        boolean internal = false;
        try {

            for (int i = 0, size = internalNetworks.size(); i < size; i++) {
                JxNetwork n = internalNetworks.elementAt(i);
                if (n.isAddressIncluded(ip)) {
                    internal = true;
                    break;
                }
            }
        } catch (Throwable t) {
        }
        return internal;
    }

    public Vector<JxNetwork> getInternalNetworkList() {
        return internalNetworks;
    }

    /**
     * Registration is synchronized on the table and ignores duplicates; the fire methods below
     * iterate by index over the same vector.
     */
    public synchronized void addARPTableListener(
            JxAddressResolutionTableListener l) {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public synchronized void removeARPTableListener(
            JxAddressResolutionTableListener l) {
        if (listeners.contains(l))
            listeners.removeElement(l);
    }

    public void fireBridgeListener_onMappingEntryAdded(long mac, long ip) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).onMappingEntryAdded(this, mac, ip);
    }

    public void fireBridgeListener_onMappingEntryRemoved(long mac, long ip) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).onMappingEntryRemoved(this, mac, ip);
    }

    public void fireBridgeListener_onInternalNetworkAdded(JxNetwork network) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).onInternalNetworkAdded(this, network);
    }

    public void fireBridgeListener_onInternalNetworkRemoved(JxNetwork network) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).onInternalNetworkRemoved(this, network);
    }

    /**
     * Handles each packet captured on the ARP route. It returns true only after answering a
     * request or caching a reply; ignored packets and synchron answers return false.
     */
    class ARPPacketWatcher implements JxRoutePacketListener {
        @Override
        public boolean onPacketReceived(JxRoute route, EthernetPacket packet) {
            boolean freePacket = false;

            if (packet instanceof ARPPacket) {
                ARPPacket arpPacket = (ARPPacket) packet;
                int operation = arpPacket.getOperation();

                long rawSourceHwAddress = MACAddressUtil.toLong(arpPacket
                        .getRawSourceHwAddress());
                long rawSourceProtoAddress = IPAddressUtil.toLong(arpPacket
                        .getRawSourceProtoAddress());
                long rawDestinationProtoAddress = IPAddressUtil.toLong(arpPacket
                        .getRawDestinationProtoAddress());

                if (operation == 1) {
                    long synchronIP = getSynchronIPAddress();
                    NetworkAdapter internalAdapter = getRouter()
                            .getNetworkAdapter();
                    long ipAddressInternal = internalAdapter != null ? internalAdapter
                            .getIPAddress() : 0;

                    // A request whose target is the pending synchron IP and whose sender is the
                    // adapter's IP matches the synchron request sent from here. It is skipped so
                    // that it is not also answered below when the target is internal.
                    if (synchronIP == rawDestinationProtoAddress
                            && rawSourceProtoAddress == ipAddressInternal) {
                        if (logger.isLoggable(Level.FINE))
                            logger.logFine(TAG,
                                    "Request dropped (Synchron request in progress)",
                                    "Address", IPAddressUtil
                                            .toString(rawDestinationProtoAddress));
                    } else if (isInternalAddress(rawDestinationProtoAddress)
                            && internalAdapter != null) {
                        if (logger.isLoggable(Level.FINE))
                            logger.logFine(TAG, "Address In Use", "Address",
                                    IPAddressUtil
                                            .toString(rawDestinationProtoAddress));

                        // gondereilecek paket
                        long requestSourceMac = rawSourceHwAddress;
                        // Proxy reply: the requested internal IP is claimed with the adapter's MAC
                        // and sent straight to the requester's MAC and IP instead of broadcast.
                        long replySourceMac = internalAdapter.getMacAddress();
                        long replySourceIP = rawDestinationProtoAddress;
                        long replyDestinationIP = rawSourceProtoAddress;

                        ARPPacket replyPack = new ARPPacket();
                        replyPack.setEthernetProtocol(0x0806);
                        replyPack.setRawSourceHwAddress(MACAddressUtil
                                .toAddress(replySourceMac));
                        replyPack.setRawDestinationHwAddress(MACAddressUtil
                                .toAddress(requestSourceMac));
                        replyPack.setHardwareAddressType(1);
                        replyPack.setHardwareAddressSize(6);
                        replyPack.setProtocolAddressType(0x0800);
                        replyPack.setProtocolAddressSize(4);
                        replyPack.setOperation(2);
                        replyPack.setRawSourceProtoAddress(IPAddressUtil
                                .toAddress(replySourceIP));
                        replyPack.setRawDestinationProtoAddress(IPAddressUtil
                                .toAddress(replyDestinationIP));

                        // gonder
                        JxAddressResolutionTable.this.route.sendPacket(replyPack);
                        if (logger.isLoggable(Level.FINE))
                            logger.logFine(TAG, "Response Sent OK", "Address",
                                    IPAddressUtil
                                            .toString(rawDestinationProtoAddress));

                        freePacket = true;

                    }
                } else if (operation == 2) {

                    // A reply whose sender IP equals the pending synchron IP goes to the waiting
                    // caller, which also ends the wait. Any other reply is cached as an expireable
                    // entry, created or refreshed through updateEntry.
                    long requesterIpAddress = getSynchronIPAddress();

                    if (logger.isLoggable(Level.FINE))
                        logger.logFine(TAG, "Response Received OK",
                                new String[] { "Address", "NIC",
                                        "RequestSynchron" }, new Object[] {
                                        IPAddressUtil
                                                .toString(rawSourceProtoAddress),
                                        MACAddressUtil
                                                .toString(rawSourceHwAddress),
                                        IPAddressUtil
                                                .toString(requesterIpAddress) });

                    if (requesterIpAddress == rawSourceProtoAddress)
                        setSynchronMACAddress(rawSourceHwAddress);
                    else {
                        // ekleyelim
                        updateEntry(rawSourceHwAddress, rawSourceProtoAddress,
                                true);

                        freePacket = true;
                    }
                }
            }
            return freePacket;
        }

    }

    /**
     * Ties the router's lifetime to this route: when the ARP route reports STATUS_CLOSE while a
     * router is set and started, a warning is logged and the whole router is stopped.
     */
    class RouteWatcher implements JxRouteListener {
        @Override
        public void onRouteStatusChanged(JxRoute route, int oldStatus,
                int newStatus) {
            if (newStatus == JxRoute.STATUS_CLOSE) {
                JxIPRouter router = getRouter();
                if (router != null && router.isStarted()) {
                    logger.logWarn("Route Closed", "Stop IPRouter");
                    router.stop();
                }
            }
        }
    }

}

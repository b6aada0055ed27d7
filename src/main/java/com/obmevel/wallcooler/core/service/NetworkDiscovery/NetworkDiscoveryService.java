/*
 * Discovers which outside hosts the local host talks to by watching captured ARP, ICMP, UDP and
 * TCP handshake packets, and keeps them in a TTL cache whose entries carry a local and a remote
 * access status. A new destination is either queued for a local reachability check through the
 * address checker or sent to the bridge peer as an admin request. The peer answers with admin
 * responses, and this service answers the peer's requests the same way. The cache listener turns
 * status changes into registering or unregistering remote addresses with the network manager.
 * Expiry callbacks either drop stale entries or restart their checks.
 */
package com.obmevel.wallcooler.core.service.NetworkDiscovery;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.NetworkManager.LocalAddressAsyncChecker;
import com.obmevel.wallcooler.core.service.NetworkManager.LocalAddressAsyncCheckerListener;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCache;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheEntry;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheListener;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Hashtable;

import net.ateb.xjpcap.NetworkAdapter;
import net.ateb.xjpcap.util.MACAddressUtil;
import net.sourceforge.jpcap.net.ARPPacket;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.ICMPPacket;
import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

public class NetworkDiscoveryService extends NetworkService {
  private JxLogger logger = new JxLogger(this);

  public static final String SERVICE_TYPE = "NetworkDiscoveryService";

  /**
   * Destinations discovered from traffic; TTLCacheWatcher reacts to its additions, removals,
   * expiries and status changes.
   */
  private NetworkServiceTTLCache ttlCache = new NetworkServiceTTLCache();
  /**
   * Local reachability results come back in AsyncCheckerWatcher.onLocalAddressCheckDone, which
   * sets the entry's local status and answers any waiting peer request.
   */
  private LocalAddressAsyncChecker addressChecker =
      new LocalAddressAsyncChecker();
  /**
   * Set in processStart; when true, processAddressPair skips destinations inside the remote
   * gateway subnet because that whole network is already registered.
   */
  private boolean isRemoteNetworkRegistered = false;
  /**
   * Used as a set of addresses the peer asked about whose answer waits on a local check; key and
   * value are both the address, so a repeated request keeps a single entry.
   */
  private Hashtable<Long, Long> pendingRequests = new Hashtable<>();

  /**
   * Routes cache events and check results back into this service through the inner watchers; the
   * service does not use its own socket.
   */
  public NetworkDiscoveryService() {
    setSocketBased(false);
    addressChecker.addListener(new AsyncCheckerWatcher());
    ttlCache.addListener(new TTLCacheWatcher());
  }

  public NetworkServiceTTLCache getTTLCache() {
    return (ttlCache);
  }

  public LocalAddressAsyncChecker getAddressChecker() {
    return (addressChecker);
  }

  @Override
  public String getStaticRouteFilter() {
    // Keeps TCP segments with the SYN flag set, all ICMP and ARP, and UDP on ports 137 or 138;
    // this string is returned whether or not the router has an adapter and is started.
    String defaultFilter =
        "((tcp[tcpflags] & tcp-syn > 0) || icmp || arp || (udp and port (137 or 138)))";
    if (getIPRouter().getNetworkAdapter() == null ||
        ! getIPRouter().isStarted()) return (defaultFilter);
    return (defaultFilter);
  }

  public boolean isRemoteNetworkRegistered() {
    return (isRemoteNetworkRegistered);
  }

  private void setRemoteNetworkRegistered(boolean isRegistered) {
    isRemoteNetworkRegistered = isRegistered;
  }

  @Override
  public String getType() {
    return (SERVICE_TYPE);
  }

  @Override
  protected void performInternalCleanup() {
    // When the cache reports a reset with a null entry, onCacheEntryRemoved unregisters every
    // remote address.
    getTTLCache().reset();
    addressChecker.kill();
  }

  @Override
  protected boolean isFilteringEnabled() {
    return (false);
  }

  @Override
  protected void processStart(JxTask parentTask) {
    super.processStart(parentTask);

    // register remote IP address
    long myHost = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_LOCAL_IP);
    long remoteGatewayAddress = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
    long remoteSubnetMask = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MASK);
    long remoteHost = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
    NetworkManagerService manager = getNetworkManagerService();
    boolean registeredRemoteNet = false;
    if (! IPAddressUtil.checkSubNetBelonging(myHost, remoteGatewayAddress, remoteSubnetMask) &&
        IPAddressUtil.isPrivateAddress(remoteGatewayAddress)) {
      manager.registerRemoteNetwork(new JxNetwork(remoteGatewayAddress, remoteSubnetMask));
      registeredRemoteNet = true;
    }
    setRemoteNetworkRegistered(registeredRemoteNet);
    if (! registeredRemoteNet ||
        ! IPAddressUtil.checkSubNetBelonging(remoteHost, remoteGatewayAddress, remoteSubnetMask)) {
      manager.registerRemoteAddress(remoteHost);
    }
  }

  @Override
  protected boolean performPacketReceived(EthernetPacket packet) {
    boolean packetHandled = false;
    NetworkAdapter adapter = getIPRouter().getNetworkAdapter();
    // Without an adapter there is no local IP to compare against, so no packet is handled.
    if (adapter == null) return (false);
    // Broadcast frames are ignored except ARP, whose requests are sent to the broadcast MAC but
    // still carry a sender and target pair.
    if ((! (packet instanceof ARPPacket)) &&
         MACAddressUtil.isBroadcastMACAddress(packet.getEthernetDestinationHwAddress())) return (false);
    // ICMP messages with other codes stay unhandled. ICMP and UDP pass isResponse false, so they
    // can add destinations but never clear a pending address.
    if (packet instanceof ICMPPacket) {
      ICMPPacket icmpPacket = (ICMPPacket) packet;
      // echo request or echo reply
      if (icmpPacket.getMessageCode() == 2048 ||
          icmpPacket.getMessageCode() == 0) {
        processAddressPair(icmpPacket.getIPSourceAddress(), icmpPacket.getIPDestinationAddress(), false);
        packetHandled = true;
      }
    } else if (packet instanceof UDPPacket) {
      UDPPacket udpPacket = (UDPPacket) packet;
      processAddressPair(udpPacket.getIPSourceAddress(), udpPacket.getIPDestinationAddress(), false);
      packetHandled = true;
    } else if (packet instanceof TCPPacket) {
      TCPPacket tcpPacket = (TCPPacket) packet;
      // Only the handshake is used: an outgoing SYN marks a destination the host contacts, and an
      // incoming SYN+ACK shows the peer answered. myAddress comes from the adapter, not from the
      // network data filter used in processAddressPair.
      long sourceAddress = tcpPacket.getIPSourceAddress();
      long destAddress = tcpPacket.getIPDestinationAddress();
      long myAddress = adapter.getIPAddress();
      if (sourceAddress == myAddress &&
          tcpPacket.isTCPSyn() &&
          ! tcpPacket.isTCPAck()) { // connection request syn only
        processAddressPair(sourceAddress, destAddress, true);
        packetHandled = true;
      } else if (destAddress == myAddress &&
                 tcpPacket.isTCPSyn() &&
                 tcpPacket.isTCPAck()) { // connection response syn+ack
        processAddressPair(sourceAddress, destAddress, true);
        packetHandled = true;
      }
    } else if (packet instanceof ARPPacket) {
      ARPPacket arpPacket = (ARPPacket) packet;
      // ARP protocol addresses are converted to long form. isResponse is true, so an ARP from a
      // contacted host to the local host clears that host's pending entry.
      processAddressPair(IPAddressUtil.toLong(arpPacket.getSourceProtoAddress()),
                         IPAddressUtil.toLong(arpPacket.getDestinationProtoAddress()), true);
      packetHandled = true;
    }
    return (packetHandled);
  }

  /**
   * Decides for one observed pair whether the destination is a new external host to track, or
   * whether a reply clears a pending local check; isResponse matters only in the reply branch.
   */
  private void processAddressPair(long sourceAddress, long destAddress,
                                  boolean isResponse) {
    NetworkAdapter adapter = getIPRouter().getNetworkAdapter();
    if (adapter == null) return;
    long myHost = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_LOCAL_IP);
    long remoteHost = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
    long remoteGatewayAddress = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
    long remoteSubnetMask = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MASK);
    // filter request
    if ((IPAddressUtil.isPublicAddress(sourceAddress) &&
         sourceAddress != myHost) ||
        (IPAddressUtil.isPublicAddress(destAddress) &&
         destAddress != remoteGatewayAddress)) { // protect from non-internet/remote network sources
      // Drops pairs with a public source other than the local host or a public destination other
      // than the remote gateway, so those two are the only public addresses that get through.
      return;
    }
    // Traffic into the registered remote network is already covered by that registration.
    if (isRemoteNetworkRegistered() &&
          IPAddressUtil.checkSubNetBelonging(destAddress,
                                             remoteGatewayAddress,
                                             remoteSubnetMask)) return;
    // The local host, the remote host, both admin addresses and anything in the adapter's own
    // subnet are excluded below, so only other external destinations get cache entries.
    long onlineServerAddress =
        getBridge().getAdminConnection().getOnlineServerAddress();
    long onlineServiceAddress =
        getBridge().getAdminConnection().getOnlineServiceAddress();
    JxNetwork myNetwork = new JxNetwork(adapter.getIPAddressAsString(),
                                      adapter.getSubnetMaskAsString());
    if (sourceAddress == myHost &&
        ( destAddress != myHost &&
          destAddress != remoteHost &&
          destAddress != onlineServerAddress &&
          destAddress != onlineServiceAddress &&
          ! myNetwork.isAddressIncluded(destAddress) )) {
      // an external host request from my host, add to the cache
      NetworkServiceTTLCacheEntry entry =
          getTTLCache().getEntryByAddress(destAddress);
      // A destination already in the cache only has its hit refreshed; onCacheEntryExpired
      // compares that hit time against the TTL.
      if (entry == null) {
        if (IPAddressUtil.isPublicAddress(sourceAddress) &&
            IPAddressUtil.isPrivateAddress(destAddress)) {
          // add a remote check address
          entry = getTTLCache().addRemoteCheckAddress(destAddress);
          if (entry != null) sendAddressRequest(entry);
        } else { // add a pending local check address
          getTTLCache().addPendingAddress(destAddress);
        }
      } else entry.updateHit();
    } else if (destAddress == myHost &&
               sourceAddress != myHost &&
               isResponse) { // an external reply addressed to my host
      // A reply to the local host from another host (TCP SYN+ACK or ARP) clears that host's
      // pending state.
      getTTLCache().clearPendingAddress(sourceAddress);
    }
  }

  @Override
  protected void onAdminMsgReceived(BridgeAdminMsg adminMsg) {
    // Requests ask whether this side can reach an address; responses report whether the peer can.
    long addressToCheck = adminMsg.getDefaultParam().getParamLong();
    boolean isRemoteAddressAvailable = adminMsg.getDefaultParam().getParamBool();
    NetworkServiceTTLCacheEntry entry =
      getTTLCache().getEntryByAddress(addressToCheck);
    if (adminMsg.isRequest()) {
      int status = (entry != null ?
        entry.getLocalStatus() : NetworkServiceTTLCacheEntry.ACCESS_UNKNOWN);
      // A settled local status (YES or NO) is answered at once. An unknown or still-checking
      // address is kept pending and checked, and onLocalAddressCheckDone sends the answer later.
      if (status != NetworkServiceTTLCacheEntry.ACCESS_YES &&
          status != NetworkServiceTTLCacheEntry.ACCESS_NO) {
        addPendingRequest(addressToCheck);
        addressChecker.addCheck(addressToCheck);
      } else {
        sendAddressResponse(addressToCheck,
                            (status == NetworkServiceTTLCacheEntry.ACCESS_YES));
      }
    } else {
      // A response for an address no longer in the cache is only logged.
      if (entry != null) {
        logger.logFine("Admin", "Recv Response OK", new String[]{"Address", "Access"}, new Object[]{IPAddressUtil.toString(entry.getAddress()), isRemoteAddressAvailable});
        entry.setRemoteStatus(isRemoteAddressAvailable ? NetworkServiceTTLCacheEntry.ACCESS_YES : NetworkServiceTTLCacheEntry.ACCESS_NO);
      } else logger.logWarn("Admin", "Recv Response Failed: no entry", new String[]{"Address", "Access"}, new Object[]{IPAddressUtil.toString(addressToCheck), isRemoteAddressAvailable});
    }
  }

  /**
   * Keeps the network manager's remote-address registrations in step with the cache.
   */
  class TTLCacheWatcher implements NetworkServiceTTLCacheListener {
    @Override
    public void onCacheEntryAdded(NetworkServiceTTLCache cache,
                                  NetworkServiceTTLCacheEntry entry) {
      logger.logFine("IP Cache", "Entry Added OK", "Address", IPAddressUtil.toString(entry.getAddress()));
    }

    @Override
    public void onCacheEntryRemoved(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry) {
      // A null entry is the cache's reset signal, so every remote registration is dropped.
      if (entry == null) { // reset
        logger.logFine("IP Cache", "Reset OK");
        getNetworkManagerService().unregisterAllRemoteAddresses(false);
      } else { // individual entry
        logger.logFine("IP Cache", "Entry Removed OK", "Address", IPAddressUtil.toString(entry.getAddress()));
        getNetworkManagerService().unregisterRemoteAddress(entry.getAddress());
      }
    }

    @Override
    public void onCacheEntryExpired(NetworkServiceTTLCache cache,
                                    NetworkServiceTTLCacheEntry entry) {
      logger.logFine("IP Cache", "Entry Expired", "Address", IPAddressUtil.toString(entry.getAddress()));
      NetworkManagerService manager =
        getNetworkManagerService();
      long timeNow = System.currentTimeMillis();
      // The TTL is in seconds and the times are in milliseconds: a TTL of 60 gives 60000, so an
      // entry last hit 70 s ago is past it. Math.abs stops a backwards clock jump from producing a
      // negative gap.
      long deadTime = cache.getTimeToLive() * 1000;
      boolean isExpiredNow = (Math.abs(timeNow - entry.getLastHitTime()) > deadTime);
      // Entries hit recently, or still registered as remote addresses, are kept and rechecked
      // instead of removed.
      if (isExpiredNow && ! manager.isRemoteAddressRegistered(entry.getAddress())) {
        logger.logFine("IP Cache", "Drop Entry", "Address", IPAddressUtil.toString(entry.getAddress()));
        cache.removeEntry(entry);
      } else {
        logger.logFine("IP Cache", "Update Entry", "Address", IPAddressUtil.toString(entry.getAddress()));
        // A peer-reachable entry is asked about again. A locally reachable one is set to CHECKING,
        // which through onCacheEntryStatusUpdated queues a fresh local check.
        entry.resetExpiry();
        if (entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES)
          sendAddressRequest(entry);
        if (entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES) {
          // mark the local address for a new check
          entry.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_CHECKING);
        }
      }
    }

    @Override
    public void onCacheEntryStatusUpdated(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry, boolean isLocalAddressStatus, int oldStatus, int newStatus) {
      logger.logFine("Status", "Update", new String[]{"Location", "Status"}, new Object[]{ isLocalAddressStatus ? "Local  " : "Remote ", WCLogUtil.formatTTLCacheEntryStatus(oldStatus) + "->" + WCLogUtil.formatTTLCacheEntryStatus(newStatus) });
      // update local address check
      if (isLocalAddressStatus && newStatus == NetworkServiceTTLCacheEntry.ACCESS_CHECKING) {
        addressChecker.addCheck(entry.getAddress());
      } else { // deal with remote address registration
        NetworkManagerService manager =
          getNetworkManagerService();
        if (entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES ||
            entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO) {
          // unregister remote
          logger.logFine("RemoteAddress", "Unregister: Status Changed", new String[]{"Address", "LocalStatus", "RemoteStatus"}, new Object[]{IPAddressUtil.toString(entry.getAddress()), entry.getLocalStatus(), entry.getRemoteStatus()});
          manager.unregisterRemoteAddress(entry.getAddress());
        } else if (entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES &&
                   entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO) {
          // register remote
          manager.registerRemoteAddress(entry.getAddress());
        }
      }
    }
  }

  class AsyncCheckerWatcher implements LocalAddressAsyncCheckerListener {
    @Override
    public void onLocalAddressCheckDone(long address, boolean isAddressAvailable) {
      logger.logFine("Check", "Check Done", new String[]{"Address", "Access"}, new Object[]{IPAddressUtil.toString(address), isAddressAvailable});
      NetworkServiceTTLCacheEntry entry =
        getTTLCache().getEntryByAddress(address);
      if (entry != null) {
        entry.setLocalStatus(isAddressAvailable ? NetworkServiceTTLCacheEntry.ACCESS_YES : NetworkServiceTTLCacheEntry.ACCESS_NO);
        // set remote address status to pending
        if (! isAddressAvailable) sendAddressRequest(entry);
      }
      if (hasPendingRequest(address)) sendAddressResponse(address, isAddressAvailable);
    }

    @Override
    public void onLocalDNSNameCheckDone(String name, long address) {
      // only interested in IP address check done, no DNS name checks
    }
  }

  private void addPendingRequest(long address) {
    pendingRequests.put(address, address);
  }

  private void removePendingRequest(long address) {
    pendingRequests.remove(address);
  }

  /**
   * Hashtable.get returns null for absent keys, so a non-null value means a peer request is
   * waiting.
   */
  private boolean hasPendingRequest(long address) {
    return (pendingRequests.get(address) != null);
  }

  /**
   * Setting remote status to CHECKING before sending fires the status listener. Unlike
   * sendAddressResponse, the request flag is left unchanged, and the address travels in the
   * default long parameter.
   */
  private void sendAddressRequest(NetworkServiceTTLCacheEntry entry) {
    entry.setRemoteStatus(NetworkServiceTTLCacheEntry.ACCESS_CHECKING);
    BridgeAdminMsg adminMsg = createAdminMsg();
    adminMsg.getDefaultParam().setParamLong(entry.getAddress());
    sendAdminMsg(adminMsg);
    logger.logFine("Admin", "Request sent OK", "Address", IPAddressUtil.toString(entry.getAddress()));
  }

  private void sendAddressResponse(long address, boolean isAddressAvailable) {
    // send response to the server
    BridgeAdminMsg adminMsg = createAdminMsg();
    adminMsg.setIsRequest(false); // reply to server
    adminMsg.getDefaultParam().setParamLong(address);
    adminMsg.getDefaultParam().setParamBool(isAddressAvailable);
    sendAdminMsg(adminMsg);
    // Removing the pending request means a later check result for the same address sends no second
    // answer.
    removePendingRequest(address);
    logger.logFine("Admin", "Response sent OK", new String[]{"Address", "Access"}, new Object[]{IPAddressUtil.toString(address), isAddressAvailable});
  }
}

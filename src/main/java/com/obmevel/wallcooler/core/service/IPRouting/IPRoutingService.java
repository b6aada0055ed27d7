package com.obmevel.wallcooler.core.service.IPRouting;

import com.obmevel.net.JxSocket;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkService;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.logging.Level;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.PacketFactory;

/**
 * Relays packets between the captured network and the service socket, rewriting one IP address
 * each way. Outbound packets to the remote machine's local IP get the remote IP as destination;
 * inbound packets from the remote IP get the remote machine's local IP as source.
 */
public class IPRoutingService extends NetworkService {
    private JxLogger logger3 = new JxLogger(this);

    /**
     * Service type of the IPRoutingService
     */

    public static final String SERVICE_TYPE = "IPRoutingService";

    byte [] m_pBuffer;

    /**
     * Constructor
     */

    public IPRoutingService() {
        // initialize the buffer
        m_pBuffer = new byte[1024*64];
        // initialize the statistics manager
        setStats(new IPRoutingServiceStatistics());
        // set interested packet types
        getRoute().setPacketTypes(5);
    }

    protected void performInternalCleanup() {
    }

    /**
     * The base hook runs first; then this socket gets the long reconnect drop time.
     */
    protected void onInternalSocketEstablished(JxSocket aSocket) {
        super.onInternalSocketEstablished(aSocket);
        // set long reconnect drop time
        aSocket.setReconnectDropInactivityTime(JxSocket.RECONNECT_DROP_INACTIVITY_TIME);
    }

    /**
     * Returns true only when the socket write succeeded; each call adds to either the sent or the
     * send-failed counter.
     */
    protected boolean performPacketReceived(EthernetPacket pPacket) {
        long startTime = SystemUtil.currentMarkMillis();
        NetworkManagerService networkService = getNetworkManagerService();

        // write debug info
        if (logger3.isLoggable(Level.FINEST)) {
            logger3.logFinest("Packet", "Packet Captured OK", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
        }

        // is this an IP packet ?
        if (pPacket instanceof IPPacket) {
            // The destination is rewritten only while a remote network adapter is configured;
            // otherwise the packet goes out unchanged.
            IPPacket pIPPacket = (IPPacket)pPacket;
            // is a remote network adapter configured ?
            if (getNetworkManagerService().getRemoteNetworkAdapter() != null) {
                // remap direction
                long nFakeAdapterAddress = networkService.getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
                // A zero local address turns the rewrite off, so an unset address never matches a
                // destination.
                long nSiteAddress = networkService.getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
                // is this a packet that his destination address is remote adapter ?
                if (nFakeAdapterAddress != 0 && pIPPacket.getIPDestinationAddress() == nFakeAdapterAddress) {
                    // remap the packet
                    pIPPacket.setIPDestinationAddress(nSiteAddress);
                }
            }
        }

        // write the packet to the socket
        byte [] pBuff = pPacket.getRawPacket();
        // The raw bytes are taken after the rewrite, so the rewrite is in effect before the packet
        // is written. The two zero arguments are passed as given for nFrom and nTo.
        boolean bResult = performSocketWrite(0, 0, pBuff, 0, pBuff.length);
        if (bResult) {
            ((IPRoutingServiceStatistics)getStats()).incPacketStatistics(IPRoutingServiceStatistics.STATS_PACKETS_SENT,1);
            // write debug info
            if (logger3.isLoggable(Level.FINEST)) {
                logger3.logFinest("Packet", "Packet Sent OK", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
            }
        } else {
            ((IPRoutingServiceStatistics)getStats()).incPacketStatistics(IPRoutingServiceStatistics.STATS_PACKETS_SEND_FAILED,1);
            logger3.log(Level.WARNING, "Packet", "Packet Send Failed", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
        }
        return bResult;
    }

    /**
     * Inbound path: socket data is turned into a packet, its source is rewritten, and it is
     * published to the network if the filter lets it pass.
     */
    protected void performSocketRead(int nFrom, int nTo, byte [] pPacketData, int nPacketOffset, int nPacketLength) {
        long startTime = SystemUtil.currentMarkMillis();
        IPRoutingServiceStatistics stats = (IPRoutingServiceStatistics)getStats();
        // copy the packet data
        byte [] pBuff = new byte[nPacketLength];
        // dataToPacket takes a whole array with no offset or length, so exactly nPacketLength
        // bytes are copied out of the shared buffer.
        System.arraycopy(pPacketData, nPacketOffset, pBuff, 0, nPacketLength);
        // create temporary packet
        EthernetPacket pPacket = (EthernetPacket)PacketFactory.dataToPacket(14, pBuff);
        // increment received packets counter
        stats.incPacketStatistics(IPRoutingServiceStatistics.STATS_PACKETS_RECEIVED, 1);
        // get service reference
        NetworkManagerService networkService = getNetworkManagerService();
        // is this an IP packet ?
        if (pPacket instanceof IPPacket) {
            // write debug info
            if (logger3.isLoggable(Level.FINEST)) {
                logger3.logFinest("Packet", "Packet Received OK", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
            }
            // remap source and destination addresses
            IPPacket pIPPacket = (IPPacket)pPacket;
            // remap direction
            long nFakeAdapterAddress = networkService.getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
            // Unlike the outbound path, this rewrite does not depend on a remote adapter being
            // configured; only a non-zero local address is required.
            long nSiteAddress = networkService.getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
            // is this a packet that his source is site's address ?
            if (nFakeAdapterAddress != 0 && pIPPacket.getIPSourceAddress() == nSiteAddress) {
                // remap the packet
                pIPPacket.setIPSourceAddress(nFakeAdapterAddress);
            }
        }
        // filter the packet before sending it back to the network
        boolean bPassFilter = getNetworkDataFilter().filterPacket(pPacket, false);
        // Every packet was already counted as received. Packets rejected here are dropped without
        // a counter or a log entry.
        if (bPassFilter) {
            // publish the packet
            if (sendPacket(pPacket)) {
                // increment published packets statistics
                stats.incPacketStatistics(IPRoutingServiceStatistics.STATS_PACKETS_PUBLISHED,1);
                // write debug info
                if (logger3.isLoggable(Level.FINEST)) {
                    logger3.logFinest("Packet", "Packet Published OK", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
                }
            } else {
                logger3.log(Level.WARNING, "Packet", "Packet Publish Failed.", new String[] { "Duration", "Packet"}, new Object[] { WCCLogUtil.formatMillis(SystemUtil.getElapsedMillis(startTime)), WCLogUtil.format(pPacket) });
                stats.incPacketStatistics(IPRoutingServiceStatistics.STATS_PACKETS_PUBLISH_FAILED,1);
            }
        }
    }

    /**
     * This type is also the signature under which admin messages are routed, and the key
     * WCService.createService looks up.
     */
    public String getType() {
        return SERVICE_TYPE;
    }

    protected void onAdminMsgReceived(BridgeAdminMsg aAdminMsg) {
    }

}

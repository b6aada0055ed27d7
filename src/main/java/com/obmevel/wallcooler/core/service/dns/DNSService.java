/*
 * Watches DNS traffic captured on UDP port 53 and keeps, for each queried A-record name, a TTL
 * cache entry with separate local and remote reachability. Queries flow from performPacketReceived
 * into recordDNSQuery, which adds pending names or refreshes hit times. Cache status changes drive
 * the local async checker and admin requests to the peer; results return through
 * AsyncCheckerWatcher and onAdminMsgReceived. TTLCacheWatcher keeps the hosts manager's aliases in
 * step: a name gets an alias when it is remote-yes and local-no, and loses it when it becomes
 * local-yes or remote-no. requestedNames holds names the peer asked about until a response is
 * sent.
 */
package com.obmevel.wallcooler.core.service.dns;

import com.obmevel.net.dns.DNSHostsManager;
import com.obmevel.net.dns.DNSUtil;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.NetworkManager.LocalAddressAsyncChecker;
import com.obmevel.wallcooler.core.service.NetworkManager.LocalAddressAsyncCheckerListener;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCache;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheEntry;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheListener;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DNSService extends NetworkService {
    private final JxLogger logger;
    public static final String SERVICE_TYPE = "DNSService";
    private NetworkServiceTTLCache ttlCache;
    private LocalAddressAsyncChecker asyncChecker;
    private DNSHostsManager hostsManager;
    /**
     * Names the peer has asked about while their local check is still running. Key and value are
     * the same string, so the table works as a set, and sendDNSNameResponse removes each name once
     * it has been answered.
     */
    private Hashtable<String, String> requestedNames;

    /**
     * Receives results from the local address checker; only the DNS-name callback does any work
     * here.
     */
    class AsyncCheckerWatcher implements LocalAddressAsyncCheckerListener
    {
        public AsyncCheckerWatcher()
        {
        }

        public void onLocalAddressCheckDone(long address, boolean access)
        {
        }

        public void onLocalDNSNameCheckDone(String dnsName, long address)
        {
            // Address 0 means the lookup produced nothing. A name counts as locally accessible
            // only when it resolved to a private address, so a public address is treated the same
            // as no answer.
            boolean access = false;
            if (address != 0)
                access = IPAddressUtil.isPrivateAddress(address);

            logger.logFine("Check", "Check Done", new String[] {"Name", "Address", "Access"}, new Object[] {dnsName, IPAddressUtil.toString(address), Boolean.valueOf(access)});

            NetworkServiceTTLCacheEntry entry = getTTLCache().getEntryByDNSName(dnsName);

            if (entry != null)
            {
                entry.setAddress(address);
                // 4 = accessible, 5 = inaccessible
                entry.setLocalStatus(access ? NetworkServiceTTLCacheEntry.ACCESS_YES : NetworkServiceTTLCacheEntry.ACCESS_NO);

                // A name not reachable locally is passed to the peer; sendDNSNameRequest marks its
                // remote status as checking before the message goes out.
                if (!access)
                    sendDNSNameRequest(entry);
            }

            // Answers a pending peer request. When the name is inaccessible, 0 is sent instead of
            // the resolved address, and onAdminMsgReceived on the other side reads 0 as
            // inaccessible.
            if (isRequestedName(dnsName))
                sendDNSNameResponse(dnsName, access ? address : 0L);
        }
    }

    /**
     * Turns cache events into alias updates in the hosts manager, and restarts reachability checks
     * when entries expire.
     */
    class TTLCacheWatcher implements NetworkServiceTTLCacheListener
    {
        public TTLCacheWatcher()
        {
        }

        public void onCacheEntryAdded(NetworkServiceTTLCache cache,
                NetworkServiceTTLCacheEntry entry)
        {
            logger.logFine("DNS Cache", "Entry Added OK", "Name", entry.getDNSName());
        }

        public void onCacheEntryRemoved(NetworkServiceTTLCache cache,
                NetworkServiceTTLCacheEntry entry)
        {
            // A null entry stands for a reset of the whole cache, so all aliases are cleared
            // instead of a single one.
            if (entry == null)
            {
                logger.logFine("DNS Cache", "Reset OK");
                getHostsManager().clearAliases();
            }
            else
            {
                logger.logFine("DNS Cache", "Entry Removed OK", "Name", entry.getDNSName());
                getHostsManager().removeHostAlias(entry.getDNSName());
            }
        }

        public void onCacheEntryExpired(NetworkServiceTTLCache cache,
                NetworkServiceTTLCacheEntry entry)
        {
            logger.logFine("DNS Cache", "Entry Expired", "Name", entry.getDNSName());

            long timeNow = System.currentTimeMillis();
            // The TTL is held in seconds and converted to milliseconds here. With the default of
            // 900 s, an entry last hit 20 minutes ago (1,200,000 ms > 900,000 ms) is dropped,
            // while one hit 5 minutes ago is kept and rechecked. Math.abs keeps the duration
            // positive even if the hit time is later than now.
            long expiryDuration = cache.getTimeToLive() * 1000;
            long hitDuration = Math.abs(timeNow - entry.getLastHitTime());
            boolean inactive = hitDuration > expiryDuration;

            if (inactive)
            {
                logger.logFine("DNS Cache", "Drop Entry", "Name", entry.getDNSName());
                cache.removeEntry(entry);
            }
            else
            {
                logger.logFine("DNS Cache", "Update Entry", "Name", entry.getDNSName());
                // For a kept entry, a remote yes triggers a fresh request to the peer. A local yes
                // is moved back to checking, and onCacheEntryStatusUpdated turns that status into
                // a new local check.
                entry.resetExpiry();

                // 4 = accessible, 3 = checking
                if (entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES)
                    sendDNSNameRequest(entry);
                if (entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES)
                    entry.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_CHECKING);
            }
        }

        public void onCacheEntryStatusUpdated(NetworkServiceTTLCache cache,
                NetworkServiceTTLCacheEntry entry, boolean local,
                int oldStatus, int newStatus)
        {
            logger.logFine("Status", "Update", new String[] {"Name", "Location", "Status"}, new Object[] {entry.getDNSName(), local ? "Local  " :  "Remote ", WCLogUtil.formatTTLCacheEntryStatus(oldStatus) + "->" + WCLogUtil.formatTTLCacheEntryStatus(newStatus)});

            // A local change to checking only queues a lookup. Every other change recomputes the
            // alias from both statuses: local yes or remote no removes it, remote yes with local
            // no adds it, and any other combination leaves the hosts manager untouched.
            if (local && (newStatus == NetworkServiceTTLCacheEntry.ACCESS_CHECKING))
                asyncChecker.addCheck(entry.getDNSName());
            else
            {
                DNSHostsManager mgr = getHostsManager();

                if ((entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES) || (entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO))
                {
                    logger.logFine("RemoteDNS", "Unregister: Status Changed", new String[] {"Name", "LocalStatus", "RemoteStatus"}, new Object[] {entry.getDNSName(), Integer.valueOf(entry.getLocalStatus()), Integer.valueOf(entry.getRemoteStatus())});
                    mgr.removeHostAlias(entry.getDNSName());
                }
                else if ((entry.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_YES) && (entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO))
                {
                    // reachable only through the remote side
                    mgr.addHostAlias(entry.getDNSName(), entry.getAddress());
                }
            }
        }
    }

    /**
     * Registers both listeners before any traffic arrives. Capture is packet-based rather than
     * socket-based and limited by the filter to port 53. Cache entries live 15 minutes (900 s).
     */
    public DNSService()
    {
        this.logger = new JxLogger(this);
        this.ttlCache = new NetworkServiceTTLCache();
        this.asyncChecker = new LocalAddressAsyncChecker();
        this.hostsManager = new DNSHostsManager();
        this.requestedNames = new Hashtable<>();

        setSocketBased(false);
        setStaticRouteFilter("udp port 53");

        this.asyncChecker.addListener(new AsyncCheckerWatcher());
        this.ttlCache.addListener(new TTLCacheWatcher());
        this.ttlCache.setTimeToLive(15 * 60);
    }

    public NetworkServiceTTLCache getTTLCache()
    {
        return this.ttlCache;
    }

    private DNSHostsManager getHostsManager()
    {
        return this.hostsManager;
    }

    public String getType()
    {
        return SERVICE_TYPE;
    }

    /**
     * Part of service cleanup: empties the cache and stops the async checker so no further check
     * results arrive.
     */
    protected void performInternalCleanup()
    {
        getTTLCache().reset();
        this.asyncChecker.kill();
    }

    protected boolean isFilteringEnabled()
    {
        return false;
    }

    /**
     * Clears aliases left from an earlier run. When a remote adapter exists, the remote machine's
     * computer name is then added both as a static cache entry and as an alias to that machine's
     * local address.
     */
    protected void processStart(JxTask task)
    {
        super.processStart(task);

        getHostsManager().clearAliases();

        NetworkAdapter adapter = getNetworkManagerService().getRemoteNetworkAdapter();

        if (adapter != null)
        {
            String computerName = adapter.getComputerName();
            long address = getNetworkManagerService().getRemoteMachineLocalAddress();
            getTTLCache().addStaticDNSName(computerName, address);
            getHostsManager().addHostAlias(computerName, address);
        }
    }
    /**
     * Returns true for every packet. Only UDP packets whose payload parses as a DNS message with
     * an A question are used; on a parse failure msg stays null and the packet is ignored.
     */
    protected boolean performPacketReceived(EthernetPacket packet)
    {
        boolean processed = true;

        if ((packet instanceof UDPPacket))
        {
            UDPPacket udp = (UDPPacket)packet;
            byte[] data = udp.getData();
            Message msg = null;
            try
            {
                msg = new Message(data);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (msg != null)
            {
                Record question = msg.getQuestion();

                // A record query
                if ((question != null) && (question.getType() == Type.A))
                {
                    String name = question.getName().toString();
                    int nameLength = name.length();
                    int lastDotIndex = name.lastIndexOf('.');

                    // Strips the trailing root dot of a fully qualified name, e.g.
                    // "host.example.com." becomes "host.example.com", so that names match the keys
                    // the cache and admin messages use.
                    if (lastDotIndex == (nameLength - 1))
                        name = name.substring(0, nameLength - 1);

                    // QR set marks a response. A response with at least one answer clears the
                    // name's pending state. A query records both the full name and, when DNSUtil
                    // returns a different short form (compared case-insensitively), that short
                    // form too.
                    if (msg.getHeader().getFlag(Flags.QR))
                    {
                        Record[] answers = msg.getSectionArray(Section.ANSWER);

                        if ((answers != null) && (answers.length >= 1))
                            getTTLCache().clearPendingDNSName(name);
                    }
                    else
                    {
                        recordDNSQuery(name);

                        String shortName = DNSUtil.getDNSShortName(name);

                        if ((shortName != null) && !(shortName.equalsIgnoreCase(name)))
                            recordDNSQuery(shortName);
                    }
                }
            }
        }

        return processed;
    }
    /**
     * Uses a similarity lookup rather than an exact one. A miss adds the name as pending; a hit
     * updates the entry's last-hit time, which onCacheEntryExpired compares against the TTL.
     */
    private void recordDNSQuery(String dnsName)
    {
        if (logger.isLoggable(Level.FINEST))
            logger.logFinest("Query", "Received", "Name", dnsName);

        NetworkServiceTTLCacheEntry entry = getTTLCache().getSimilarEntryByDNSName(dnsName);

        if (entry == null)
            getTTLCache().addPendingDNSName(dnsName);
        else
            entry.updateHit();
    }

    /**
     * One admin message type carries both directions: a request holds only a name, and a response
     * holds a name plus an address where 0 means inaccessible.
     */
    protected void onAdminMsgReceived(BridgeAdminMsg msg)
    {
        String dnsName = msg.getDefaultParam().getParamString();
        long address = msg.getDefaultParam().getParamLong();
        NetworkServiceTTLCacheEntry entry = getTTLCache().getEntryByDNSName(dnsName);

        if (msg.isRequest())
        {
            int localStatus = (entry != null) ? entry.getLocalStatus() : NetworkServiceTTLCacheEntry.ACCESS_UNKNOWN;

            // A settled local status is answered at once. Otherwise the name is remembered and a
            // local check is queued, and AsyncCheckerWatcher sends the response when that check
            // finishes.
            if ((localStatus == NetworkServiceTTLCacheEntry.ACCESS_YES) || (localStatus == NetworkServiceTTLCacheEntry.ACCESS_NO))
            {
                sendDNSNameResponse(dnsName, (localStatus == NetworkServiceTTLCacheEntry.ACCESS_YES) ? entry.getAddress() : 0L);
            }
            else
            {
                addRequestedName(dnsName);
                asyncChecker.addCheck(dnsName);
            }
        }
        else
        {
            if (entry != null)
            {
                // Accessibility is taken from the address as received, before any substitution, so
                // the replacement below cannot change the status.
                boolean accessible = (address != 0L);
                long vAddress = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
                long rAddress = getNetworkDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);

                // When the peer reports the remote side's virtual IP, the remote machine's local
                // IP is stored in its place.
                if (address == vAddress)
                    address = rAddress;

                logger.logFine("Admin", "Recv Response OK", new String[] {"Name", "Address"}, new Object[] {dnsName, IPAddressUtil.toString(entry.getAddress())});

                entry.setAddress(address);
                entry.setRemoteStatus(accessible ? NetworkServiceTTLCacheEntry.ACCESS_YES : NetworkServiceTTLCacheEntry.ACCESS_NO);
            }
            else
            {
                // A response for a name with no cache entry is only logged; nothing is stored.
                logger.logWarn("Admin", "Recv Response Failed: no entry", "Name", dnsName);
            }
        }
    }

    private void addRequestedName(String dnsName)
    {
        this.requestedNames.put(dnsName, dnsName);
    }

    private void removeRequestedName(String dnsName)
    {
        this.requestedNames.remove(dnsName);
    }

    private boolean isRequestedName(String dnsName)
    {
        return this.requestedNames.get(dnsName) != null;
    }
    /**
     * Sets remote status to checking before sending. The message carries only the name, and unlike
     * sendDNSNameResponse it does not call setIsRequest, so it depends on the message's default
     * request flag.
     */
    private void sendDNSNameRequest(NetworkServiceTTLCacheEntry entry)
    {
        entry.setRemoteStatus(NetworkServiceTTLCacheEntry.ACCESS_CHECKING);

        BridgeAdminMsg msg = createAdminMsg();
        msg.getDefaultParam().setParamString(entry.getDNSName());
        sendAdminMsg(msg);

        logger.logFine("Admin", "Request sent OK", "Name", entry.getDNSName());
    }

    /**
     * Address 0 tells the peer the name is inaccessible. The name is removed from requestedNames
     * even when no request for it was pending.
     */
    private void sendDNSNameResponse(String dnsName, long address)
    {
        BridgeAdminMsg msg = createAdminMsg();
        msg.setIsRequest(false);
        msg.getDefaultParam().setParamString(dnsName);
        msg.getDefaultParam().setParamLong(address);

        sendAdminMsg(msg);

        removeRequestedName(dnsName);

        logger.logFine("Admin", "Response sent OK", new String[] {"Name", "Address"}, new Object[] {dnsName, IPAddressUtil.toString(address)});
    }
}

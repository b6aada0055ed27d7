/*
 * Hands out extra IP addresses on the router's local network. It first asks a DHCP client for a
 * lease and, failing that, probes addresses with ARP until one does not answer. Each address
 * handed out is kept both in a map keyed by IP and in an ordered vector, and the two change
 * together under the instance lock. A repeating timer re-checks every kept address with ARP and
 * renews DHCP leases that need it, releasing any address that fails. A router must be set before
 * the timer fires or a scan runs, since those paths read it without a null check.
 */
package com.obmevel.vpn.dhcp;

import com.obmevel.util.history.JxStatus;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.vpn.JxAddressResolutionTable;
import com.obmevel.vpn.JxIPRouter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import net.ateb.dhcp.DHCPInfo;
import net.ateb.xjpcap.NetworkAdapter;

public class DHCPManager
{
	/**
	 * Period of the check timer in milliseconds, so assigned addresses are re-probed every 15
	 * seconds.
	 */
	private static final int CHECK_INTERVAL = 15000;

	/**
	 * Lookup by IP for releaseAddress; holds the same DHCPAddress objects as assignedAddresses.
	 */
	private Hashtable<Long, DHCPAddress> addressByIp;

	/**
	 * Keeps assignment order, which is used for index access and for the list of known addresses
	 * passed to the DHCP client.
	 */
	private Vector<DHCPAddress> assignedAddresses;

	private JxIPRouter router;

	private JxTimer checkTimer;

	/**
	 * Created on the first start and reused across later restarts.
	 */
	private DHCPClient dhcpClient;

	/**
	 * ARP wait in milliseconds for each single probe.
	 */
	private static final int ARP_TIMEOUT = 5000;

	private Vector<DHCPManagerListener> listeners;

	public DHCPManager()
	{
		this.addressByIp = new Hashtable<Long, DHCPAddress>();
		this.assignedAddresses = new Vector<DHCPAddress>();
		this.router = null;
		this.checkTimer = new JxTimer(CHECK_INTERVAL, true);
		this.dhcpClient = null;
		this.listeners = new Vector<DHCPManagerListener>();
		// On each tick the timer runs checkAssignedAddresses.
		this.checkTimer.addTimerListener(new CheckTimerWatcher());
	}

	public void setRouter(JxIPRouter router)
	{
		this.router = router;
	}

	public JxIPRouter getRouter()
	{
		return this.router;
	}

	/**
	 * Tied to the timer rather than the DHCP client, so it reports true from start until stop.
	 */
	public boolean isStarted()
	{
		return this.checkTimer.isRunning();
	}

	public synchronized void start()
	{
		this.checkTimer.start();
		startDHCPClient();

		fire_onDHCPManagerStarted();
	}

	public synchronized void stop()
	{
		this.checkTimer.stop();
		stopDHCPClient();

		fire_onDHCPManagerStopped();
	}

	/**
	 * Tries DHCP first when usingDHCP is set, then runs the ARP scan only if DHCP gave nothing and
	 * usingScan is set; with both flags false it returns null. A found address is stamped with the
	 * current time and recorded in both collections inside the lock. Listeners are told after the
	 * lock is left. The scan alone can take up to 30 candidates times two 5-second probes, about
	 * 300 seconds, while the lock is held.
	 */
	public DHCPAddress assignNewAddress(boolean usingDHCP, boolean usingScan)
	{
		DHCPAddress addr = null;

		synchronized (this)
		{
			if (usingDHCP)
			{
				System.out.println("DHCPManager: assign using DHCP...");
				DHCPInfo dhcpInfo = requestDHCPAddress();
				if (dhcpInfo != null)
				{
					addr = new DHCPAddress();
					addr.setIPAddress(dhcpInfo.getIPAddress());
					addr.setDHCPInfo(dhcpInfo);

					System.out.println("DHCPManager: assign using DHCP OK ("
							+ IPAddressUtil.toString(addr.getIPAddress()) + ")");
				} else
					System.out.println("DHCPManager: assign using DHCP Failed.");
			}

			if (addr == null && usingScan)
			{
				System.out.println("DHCPManager: assign using WCDetect...");
				// A zero result means no free address was found.
				long freeIPAddr = scanForFreeAddress();
				if (freeIPAddr != 0)
				{
					addr = new DHCPAddress();
					addr.setIPAddress(freeIPAddr);

					System.out.println("DHCPManager: assign using WCDetect OK ("
							+ IPAddressUtil.toString(addr.getIPAddress()) + ")");
				} else
					System.out.println("DHCPManager: assign using WCDetect Failed.");
			}

			if (addr != null)
			{
				addr.setAssignedTime(System.currentTimeMillis());

				this.addressByIp.put(addr.getIPAddress(), addr);
				this.assignedAddresses.addElement(addr);
			}
		}

		if (addr != null)
			this.fire_onDHCPAddressAssigned(addr.getIPAddress());

		return addr;
	}

	/**
	 * Unknown addresses are ignored without an event, so releasing the same address twice fires
	 * only one event.
	 */
	public void releaseAddress(long ipAddr)
	{
		boolean fireEvent = false;

		synchronized (this)
		{
			DHCPAddress addr = this.addressByIp.remove(ipAddr);
			if (addr != null)
			{
				fireEvent = true;

				this.assignedAddresses.removeElement(addr);
			}
		}

		if (fireEvent)
			this.fire_onDHCPAddressReleased(ipAddr);
	}

	/**
	 * Lists the addresses the DHCP client should treat as taken: the adapter's own IP first, then
	 * each assigned address in order. Returns null when the router has no adapter.
	 */
	private String[] knownAddressStrings()
	{
		NetworkAdapter adapter = this.getRouter().getNetworkAdapter();
		if (adapter == null)
			return null;

		long mineIP = adapter.getIPAddress();

		int length = this.assignedAddresses.size();
		String[] addrs = new String[length + 1];
		addrs[0] = IPAddressUtil.toString(mineIP);

		for (int i = 0; i < length; i++)
			addrs[i + 1] = IPAddressUtil.toString(this.assignedAddresses.elementAt(i).getIPAddress());

		return addrs;
	}

	public int getDHCPAddressCount()
	{
		return this.assignedAddresses.size();
	}

	/**
	 * Returns null instead of throwing when the index is out of range, because Vector.elementAt
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public DHCPAddress getDHCPAddressAt(int index)
	{
		DHCPAddress addr = null;
		try
		{
			addr = this.assignedAddresses.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException ex)
		{
		}

		return addr;
	}

	private void startDHCPClient()
	{
		if (this.dhcpClient == null)
			this.dhcpClient = new DHCPClient();

		JxStatus status = new JxStatus();
		this.dhcpClient.start(status);
	}

	private void stopDHCPClient()
	{
		if (this.dhcpClient != null)
			this.dhcpClient.stop();
	}

	/**
	 * Returns null when the request throws an IOException, and assignNewAddress treats that as a
	 * DHCP failure.
	 */
	private DHCPInfo requestDHCPAddress()
	{
		try
		{
			return this.dhcpClient.requestIPAddress(knownAddressStrings());
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static final int ARP_TIMEOUT2 = ARP_TIMEOUT;
	private static final int ARP_MAX_ATTEMPTS = 30;

	/**
	 * Probes host offsets from 11 upward inside the adapter's subnet. Returns the first address
	 * that answers neither of two ARP requests, or 0 if none qualifies or the ARP table or adapter
	 * is unavailable.
	 */
	private long scanForFreeAddress()
	{
		long address = 0;

		JxIPRouter router = this.getRouter();
		NetworkAdapter adapter = router.getNetworkAdapter();
		JxAddressResolutionTable arpTable = router.getARPTable();

		if (arpTable == null || !arpTable.isRunning())
			return address;
		if (adapter == null)
			return address;

		long myIP = adapter.getIPAddress();
		long myMask = adapter.getSubnetMask();
		// Host bits of the mask as an unsigned 32-bit value; the & keeps the upper half of the
		// long clear.
		long flipMask = ~myMask & 0xffffffffL;

		int minStart = 11;
		int maxAttempts = minStart + ARP_MAX_ATTEMPTS;
		// Takes the smaller of 41 and the host range. With a /24 mask flipMask is 255 and max is
		// 41, so offsets 11 to 40 are tried. With a /28 mask flipMask is 15, so only offsets 11 to
		// 14 are tried.
		long max = Math.min(flipMask, maxAttempts);

		for (int i = minStart; i < max; i++)
		{
			long dstIP = (myIP & myMask) + i;

			if (dstIP == myIP || IPAddressUtil.isBroadcastIPAddress(dstIP, myIP, myMask))
				continue;

			System.out.println("Address[" + i + "]\t\t=" + IPAddressUtil.toString(dstIP));

			// A nonzero MAC means some host answered, so the address is taken.
			long macAddr = arpTable.sendARPRequestSynchron(dstIP, ARP_TIMEOUT);

			if (macAddr != 0)
				continue;

			// The address counts as free only after a second request also gets no answer.
			macAddr = arpTable.sendARPRequestSynchron(dstIP, ARP_TIMEOUT2);

			if (macAddr != 0)
				continue;

			address = dstIP;

			break;
		}

		return address;
	}

	public boolean isAddressInUseOnTheNetwork(long ipAddr)
	{
		return isAddressInUseOnTheNetwork(ipAddr, ARP_TIMEOUT);
	}

	/**
	 * Returns false when no router is set or the router is not started, the same result as for a
	 * silent address.
	 */
	public boolean isAddressInUseOnTheNetwork(long ipAddr, int timeout)
	{
		JxIPRouter router = this.getRouter();
		if (router == null || !router.isStarted())
			return false;
		JxAddressResolutionTable arpTable = router.getARPTable();

		boolean inUse = false;

		long macAddr = arpTable.sendARPRequestSynchron(ipAddr, timeout);

		if (macAddr != 0)
			inUse = true;

		return inUse;
	}

	/**
	 * An address fails when a host other than this adapter answers its ARP request. It also fails
	 * when its DHCP lease needs renewal and the renewal does not succeed. A renewal IOException
	 * leaves the ARP verdict in place. Failed addresses are released, which removes them from both
	 * collections and notifies listeners.
	 */
	private void checkAssignedAddresses()
	{
		synchronized (this)
		{
			JxIPRouter router = this.getRouter();
			NetworkAdapter adapter = router.getNetworkAdapter();
			JxAddressResolutionTable arpTable = router.getARPTable();

			if (adapter == null)
				return;

			long myMac = adapter.getMacAddress();

			for (int i = 0; i < this.assignedAddresses.size(); i++)
			{
				boolean failed = false;

				DHCPAddress addr = this.assignedAddresses.elementAt(i);

				long macAddr = arpTable.sendARPRequestSynchron(addr.getIPAddress(), ARP_TIMEOUT);
				// A reply carrying this adapter's own MAC means the address is still held here;
				// only a different MAC counts as a conflict.
				if (macAddr != 0 && macAddr != myMac)
					failed = true;

				DHCPInfo dhcpInfo = addr.getDHCPInfo();
				if (dhcpInfo != null && dhcpInfo.needRenewal())
				{
					try
					{
						// the renewal result decides over the ARP check
						boolean renewOK = this.dhcpClient.renewIPAddress(dhcpInfo);
						failed = !renewOK;
						if (renewOK)
							this.fire_onDHCPAddressRenewed(addr.getIPAddress());
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (failed)
				{
					System.out
							.println("Checking Assigned Address '" + IPAddressUtil.toString(addr.getIPAddress()) + "' Failed");
					this.releaseAddress(addr.getIPAddress());
					// the next address has moved into this slot
					i--;
				}
			}
		}
	}

	class CheckTimerWatcher implements JxTimerListener
	{
		@Override
		public void onTimer()
		{
			checkAssignedAddresses();
		}
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public synchronized void addListener(DHCPManagerListener listener)
	{
		if (!this.listeners.contains(listener))
			this.listeners.addElement(listener);
	}

	public synchronized void removeListener(DHCPManagerListener listener)
	{
		if (this.listeners.contains(listener))
			this.listeners.removeElement(listener);
	}

	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	public void fire_onDHCPAddressAssigned(long ipAddr)
	{
		for (int i = 0; i < this.listeners.size(); i++)
			this.listeners.elementAt(i).onDHCPAddressAssigned(this, ipAddr);
	}

	public void fire_onDHCPAddressReleased(long ipAddr)
	{
		for (int i = 0; i < this.listeners.size(); i++)
			this.listeners.elementAt(i).onDHCPAddressReleased(this, ipAddr);
	}

	public void fire_onDHCPAddressRenewed(long ipAddr)
	{
		for (int i = 0; i < this.listeners.size(); i++)
			this.listeners.elementAt(i).onDHCPAddressRenewed(this, ipAddr);
	}

	public void fire_onDHCPManagerStarted()
	{
		for (int i = 0; i < this.listeners.size(); i++)
			this.listeners.elementAt(i).onDHCPManagerStarted(this);
	}

	public void fire_onDHCPManagerStopped()
	{
		for (int i = 0; i < this.listeners.size(); i++)
			this.listeners.elementAt(i).onDHCPManagerStopped(this);
	}
}

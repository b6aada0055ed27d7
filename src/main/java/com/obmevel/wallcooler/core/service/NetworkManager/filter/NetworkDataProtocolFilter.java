package com.obmevel.wallcooler.core.service.NetworkManager.filter;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.ApplicationLayerProtocol;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Vector;

import net.sourceforge.jpcap.net.IPPacket;

/**
 * The settings and the packet rules of one IP protocol (UDP, TCP or ICMP) of a
 * NetworkDataFilter. "Outgoing" is traffic that the local network starts
 * towards the remote computer; "incoming" is traffic that the remote computer
 * starts towards the local network.
 */
public abstract class NetworkDataProtocolFilter
{
	protected JxLogger log = null;

	private int protocolType;
	private NetworkDataFilter dataFilter = null;
	private boolean enabled = true;
	private boolean outgoingConnectionFromNetworkAllowed = true;
	private boolean incomingConnectionToNetworkAllowed = true;
	private Vector<ApplicationLayerProtocol> applicationProtocols = new Vector<ApplicationLayerProtocol>();

	protected NetworkDataProtocolFilter(int protocolType)
	{
		this.protocolType = protocolType;
	}

	public int getProtocolType()
	{
		return protocolType;
	}

	/**
	 * Set by NetworkDataFilter.addProtocol(); updateFilter() and filterPacket() need it set.
	 */
	void setDataFilter(NetworkDataFilter dataFilter)
	{
		this.dataFilter = dataFilter;
	}

	public NetworkDataFilter getDataFilter()
	{
		return dataFilter;
	}

	public void registerApplicationLayerProtocol(ApplicationLayerProtocol protocol)
	{
		protocol.setProtocolFilter(this);
		applicationProtocols.addElement(protocol);
	}

	/**
	 * Returns the live vector, not a copy; NetworkDataFilter reads it to build the capture filter.
	 */
	Vector<ApplicationLayerProtocol> getApplicationLayerProtocols()
	{
		return applicationProtocols;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setOutgoingConnectionFromNetworkAllowed(boolean allowed)
	{
		outgoingConnectionFromNetworkAllowed = allowed;
	}

	public boolean isOutgoingConnectionFromNetworkAllowed()
	{
		return outgoingConnectionFromNetworkAllowed;
	}

	public void setIncomingConnectionToNetworkAllowed(boolean allowed)
	{
		incomingConnectionToNetworkAllowed = allowed;
	}

	public boolean isIncomingConnectionToNetworkAllowed()
	{
		return incomingConnectionToNetworkAllowed;
	}

	/**
	 * @return whether the remote computer may open a connection to the given
	 *         address of the local network
	 */
	public boolean isIncomingConnectionAllowed(long address)
	{
		return getEnabled() && isIncomingConnectionToNetworkAllowed();
	}

	/**
	 * Tells the data filter's listeners that these settings changed.
	 */
	public void updateFilter()
	{
		log.logFine("Filter", "Updated", new String[] { "Protocol", "Enabled", "Outgoing", "Incoming" }, new Object[] {
				WCLogUtil.format(this), getEnabled(), isOutgoingConnectionFromNetworkAllowed(),
				isIncomingConnectionToNetworkAllowed() });
		getDataFilter().fireProtocolFilterModified(this);
	}

	/**
	 * @param localSide true for a packet captured on the local network, false
	 *            for a packet received from the remote computer
	 * @return true if the packet may pass
	 */
	boolean filterPacket(IPPacket packet, boolean localSide)
	{
		if (!getEnabled())
			return false;

		// A packet against the allowed direction still passes when it belongs to a connection the
		// other side started. Example: with outgoing disallowed, a local reply on a connection the
		// remote computer opened passes.
		boolean allowed = localSide ? (isOutgoingConnectionFromNetworkAllowed() || isPacketPartOfIncomingConnection(packet))
				: (isIncomingConnectionToNetworkAllowed() || isPacketPartOfOutgoingConnection(packet));

		// Every application protocol must accept the packet; the loop stops at the first refusal.
		for (int i = 0; allowed && i < applicationProtocols.size(); i++)
		{
			ApplicationLayerProtocol protocol = applicationProtocols.elementAt(i);
			allowed = protocol.filterPacket(packet, localSide);
			// a broadcast from the remote network is broadcast on the local one
			if (allowed && !localSide && protocol.acceptBroadcasts() && getDataFilter().isRemoteBroadcast(packet.getIPDestinationAddress()))
			{
				// Rewrites the packet in place, so the application protocols after this one see
				// the local broadcast address.
				packet.setIPDestinationAddress(getDataFilter().getLocalBroadcast());
				protocol.setPacketBroadcastToLocal(packet);
			}
		}
		return allowed;
	}

	protected abstract boolean isPacketPartOfIncomingConnection(IPPacket packet);

	protected abstract boolean isPacketPartOfOutgoingConnection(IPPacket packet);
}

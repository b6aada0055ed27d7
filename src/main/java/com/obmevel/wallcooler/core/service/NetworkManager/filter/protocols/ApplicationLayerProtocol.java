/*
 * Base for per-application protocol handlers attached to a protocol filter. A subclass names its
 * peer ports, says whether it accepts broadcasts, and filters or rewrites packets. It reaches
 * shared address data through the filter it is attached to.
 */
package com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols;

import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.IPPacket;

public abstract class ApplicationLayerProtocol
{
	private NetworkDataProtocolFilter protocolFilter = null;

	public void setProtocolFilter( NetworkDataProtocolFilter protocolFilter )
	{
		this.protocolFilter = protocolFilter;
	}
	
	public NetworkDataProtocolFilter getProtocolFilter()
	{
		return protocolFilter;	
	}
	
	/**
	 * Needs setProtocolFilter to have been called first. While the filter is still null, this
	 * throws NullPointerException.
	 */
	public NetworkDataFilter getDataFilter()
	{
		return getProtocolFilter().getDataFilter();
	}
	
	public abstract int[]	getPorts();			// peer ports 
	public abstract boolean acceptBroadcasts();
	public abstract boolean filterPacket( EthernetPacket packet, boolean isLocalPeerMyself );
	public abstract void    setPacketBroadcastToLocal( IPPacket packet );
	
}

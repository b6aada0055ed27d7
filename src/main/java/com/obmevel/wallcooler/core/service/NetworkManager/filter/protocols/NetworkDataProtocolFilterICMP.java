/*
 * ICMP filter registered under PROTOCOL_ICMP. Both direction checks return true without inspecting
 * the packet, so every ICMP packet counts as part of an allowed connection.
 */
package com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;

import net.sourceforge.jpcap.net.IPPacket;

public class NetworkDataProtocolFilterICMP extends NetworkDataProtocolFilter
{
	public NetworkDataProtocolFilterICMP()
	{
		super( NetworkDataFilter.PROTOCOL_ICMP );	
		log = new JxLogger();	
	}
	

	
	protected boolean isPacketPartOfIncomingConnection( IPPacket ipPacket )
	{
		return true;
	}

	protected boolean isPacketPartOfOutgoingConnection( IPPacket ipPacket )
	{
		return true;
	}
}

/*
 * UDP filter registered under PROTOCOL_UDP that attaches a NetBIOS application handler when it is
 * constructed. Both of its direction checks accept every packet regardless of content.
 */
package com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;

import net.sourceforge.jpcap.net.IPPacket;

public class NetworkDataProtocolFilterUDP extends NetworkDataProtocolFilter
{
	public NetworkDataProtocolFilterUDP()
	{
		super( NetworkDataFilter.PROTOCOL_UDP );
		registerApplicationLayerProtocol( new ApplicationLayerProtocolNetbios() );
		log = new JxLogger();	
	}
	

	
	protected boolean isPacketPartOfIncomingConnection( IPPacket udpPacket )
	{
		return true;
	}

	protected boolean isPacketPartOfOutgoingConnection( IPPacket udpPacket )
	{
		return true;
	}
}

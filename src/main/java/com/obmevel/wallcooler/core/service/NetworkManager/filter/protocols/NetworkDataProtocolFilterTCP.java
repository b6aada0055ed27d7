/*
 * TCP filter whose direction checks decide which packets count as part of a connection. Outgoing
 * traffic passes for any TCP packet, while incoming packets that open a new connection are
 * refused.
 */
package com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;

import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.TCPPacket;

public class NetworkDataProtocolFilterTCP extends NetworkDataProtocolFilter
{
	public NetworkDataProtocolFilterTCP()
	{
		super( NetworkDataFilter.PROTOCOL_TCP );	
		log = new JxLogger();	
	}
	

	
	/**
	 * Returns false for non-TCP packets and for any packet with the SYN flag set. Every other TCP
	 * packet returns true.
	 */
	protected boolean isPacketPartOfIncomingConnection( IPPacket ipPacket )
	{
		boolean newConnectionAccepted = false;
		
		if( ipPacket instanceof TCPPacket )
		{
			TCPPacket tcpPacket = (TCPPacket)ipPacket;
			
			// incoming connection requests (SYN) are not accepted
			newConnectionAccepted = !tcpPacket.isTCPSyn();
		}
		return newConnectionAccepted;
	}

	/**
	 * 
	 * @param ipPacket
	 * @return true - when the current packet is a TCP packet 
	 */
	protected boolean isPacketPartOfOutgoingConnection( IPPacket ipPacket )
	{
		boolean newConnectionAccepted = false;
		
		if( ipPacket instanceof TCPPacket )
		{
			newConnectionAccepted = true;
		}

		return newConnectionAccepted;
	}
}

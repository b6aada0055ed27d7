/*
 * Handles NetBIOS traffic on UDP ports 137 and 138. On request it clears the broadcast flag in
 * name-service packets. During filtering it repairs the source address inside datagram-service
 * messages and rewrites remote addresses embedded in the packet bytes, editing the buffer in place
 * and returning whether the packet should still be added.
 */
package com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols;

import com.obmevel.util.ArrayUtil;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.log.WCLogUtil;

import net.ateb.netbios.NameServiceMessage;
import net.ateb.netbios.NetworkDatagramServiceMessage;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

public class ApplicationLayerProtocolNetbios extends ApplicationLayerProtocol
{
	public static final int PROTOCOL_NETBIOS_NAME_SERVICE = 137;
	public static final int PROTOCOL_NETBIOS_DATAGRAM_SERVICE = 138;
	
	public boolean acceptBroadcasts()
	{
		return true;
	}

	public int[] getPorts()
	{
		return new int[] { PROTOCOL_NETBIOS_NAME_SERVICE, PROTOCOL_NETBIOS_DATAGRAM_SERVICE };
	}


	public void setPacketBroadcastToLocal( IPPacket packet ) 
	{
		// Non-UDP packets are left untouched, and only name-service UDP packets have their
		// broadcast flag cleared.
		if( !(packet instanceof UDPPacket) ) return;
		UDPPacket udpPacket = (UDPPacket)packet;
		
		if( NameServiceMessage.isNameService(udpPacket) )
		{
			NameServiceMessage.setFlagBroadcast( udpPacket, false );
		}
	}

	public boolean filterPacket( EthernetPacket packet, boolean isLocalPeerMyself )
	{
		// Packets that are not UDP are rejected at once. UDP packets are added by default unless
		// the datagram-service branch below clears addPacket.
		if( !(packet instanceof UDPPacket) ) return false;
		boolean addPacket = true;
		UDPPacket udpPacket = (UDPPacket)packet;
		
		if( NetworkDatagramServiceMessage.isDatagramService(udpPacket) )
		{
			// When the source address inside the datagram-service message differs from the IP
			// source address, it is overwritten with the IP one. Every datagram-service packet is
			// then excluded from the result.
			if( NetworkDatagramServiceMessage.getIPSourceAddress(udpPacket) != udpPacket.getIPSourceAddress()  )
			{
				NetworkDatagramServiceMessage.setIPSourceAddress( udpPacket, udpPacket.getIPSourceAddress() );
			}
			addPacket = false; 
		}
		
		// The rewrite runs only for NetBIOS datagram or name-service traffic whose local peer is
		// not this machine.
		if( !isLocalPeerMyself && ( NetworkDatagramServiceMessage.isDatagramService(udpPacket) || NameServiceMessage.isNameService(udpPacket) ))
		{
			// replace all occurencies of old address
			long oldAddress = getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
			long newAddress = getDataFilter().getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
			
			byte[] oldAddressBytes = IPAddressUtil.toAddress(oldAddress);
			byte[] newAddressBytes = IPAddressUtil.toAddress(newAddress);
			
			byte[] packetBuffer = udpPacket.getBytes();
			int packetIPBytes = udpPacket.getUDPOffset();
			
			// Searches the buffer from the getUDPOffset position onward and overwrites each match
			// of the old address bytes with the new ones in place. count is the number of
			// replacements, and when it is zero nothing is printed.
			int count = ArrayUtil.searchAndReplace( packetBuffer, packetIPBytes, oldAddressBytes, newAddressBytes );
			if( count > 0 )
			{
				System.out.println( "Replaced " + count + " occurences of '" + IPAddressUtil.toString(oldAddress) + "' by '" + 
						                                       IPAddressUtil.toString(newAddress) + "' in Packet: " + WCLogUtil.format(udpPacket) );
			}
		}
		
		return addPacket;
	}

}

package com.obmevel.wallcooler.core.service.NetworkManager.filter;

import static org.junit.Assert.*;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterICMP;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterTCP;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.NetworkDataProtocolFilterUDP;

import java.util.Vector;

import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The capture filter strings, the packet rules and the XML of a NetworkDataFilter set up as NetworkManagerService does. */
public class NetworkDataFilterTest
{
	private NetworkDataFilter filter;

	/**
	 * xmlRoundTrip builds its loaded filter the same way, with all three protocols, before
	 * unserialize.
	 */
	private static NetworkDataFilter newFilter()
	{
		NetworkDataFilter f = new NetworkDataFilter();
		f.addProtocol(new NetworkDataProtocolFilterICMP());
		f.addProtocol(new NetworkDataProtocolFilterTCP());
		f.addProtocol(new NetworkDataProtocolFilterUDP());
		return f;
	}

	@Before
	public void setUp()
	{
		filter = newFilter();
		filter.setAddress(0, IPAddressUtil.toLong("192.168.1.10"));
		filter.setAddress(1, IPAddressUtil.toLong("255.255.255.0"));
		filter.setAddress(2, IPAddressUtil.toLong("10.0.0.5"));
		filter.setAddress(3, IPAddressUtil.toLong("255.255.255.0"));
		filter.setAddress(4, IPAddressUtil.toLong("192.168.1.77"));
	}

	@Test
	public void captureFilterString()
	{
		Vector<JxNetwork> networks = new Vector<JxNetwork>();
		networks.add(new JxNetwork("10.0.0.0", "255.255.255.0"));
		networks.add(new JxNetwork("10.0.1.9", "255.255.255.255"));
		assertEquals("((icmp or udp) and (dst host 192.168.1.77 or dst net 10.0.0.0 mask 255.255.255.0 or dst host 10.0.1.9))"
				+ " or (udp and port (137 or 138) and (dst host 192.168.1.255 or dst host 255.255.255.255))",
				filter.getPacketFilter(5, networks));
		assertEquals("((tcp) and (dst host 192.168.1.77))", filter.getPacketFilter(2, new Vector<JxNetwork>()));

		final int[] fired = new int[1];
		filter.addListener(new NetworkDataFilterListener() {
			public void onProtocolFilterModified(NetworkDataFilter caller, NetworkDataProtocolFilter protocol)
			{
				fired[0] = protocol.getProtocolType();
			}
		});
		filter.getProtocol(2).setEnabled(false);
		// updateFilter fires the listener with the protocol's type. After that, the disabled
		// protocol gives a null filter.
		filter.getProtocol(2).updateFilter();
		assertEquals(2, fired[0]);
		assertNull(filter.getPacketFilter(2, new Vector<JxNetwork>()));
		assertFalse(filter.getProtocol(2).isIncomingConnectionAllowed(filter.getAddress(0)));
	}

	@Test
	public void remoteNameServiceBroadcastIsBroadcastLocally()
	{
		UDPPacket p = udp("10.0.0.5", "10.0.0.255", 137);
		assertTrue(filter.filterPacket(p, false));
		assertEquals("192.168.1.255", IPAddressUtil.toString(p.getIPDestinationAddress()));

		assertFalse("datagram service is not carried", filter.filterPacket(udp("10.0.0.5", "10.0.0.255", 138), false));
		filter.getProtocol(1).setEnabled(false);
		assertFalse(filter.filterPacket(udp("192.168.1.20", "192.168.1.77", 53), true));
	}

	@Test
	public void tcpPacketsOfTheAllowedDirectionPass()
	{
		NetworkDataProtocolFilter protocol = filter.getProtocol(2);
		protocol.setOutgoingConnectionFromNetworkAllowed(false);
		// Flags 0x02 is a SYN, 0x10 an ACK and 0x12 a SYN-ACK.
		assertFalse("the local network opens no connection", filter.filterPacket(tcp(0x02), true));
		assertTrue(filter.filterPacket(tcp(0x10), true));
		protocol.setOutgoingConnectionFromNetworkAllowed(true);
		protocol.setIncomingConnectionToNetworkAllowed(false);
		assertTrue("the reply to a connection the local network opened", filter.filterPacket(tcp(0x12), false));
	}

	@Test
	public void xmlRoundTrip() throws Exception
	{
		filter.getProtocol(1).setEnabled(false);
		filter.getProtocol(2).setIncomingConnectionToNetworkAllowed(false);
		filter.getProtocol(4).setOutgoingConnectionFromNetworkAllowed(false);

		Document doc = XMLUtils.createDocument();
		Element root = doc.createElement(filter.getRootNodeName());
		doc.appendChild(root);
		filter.serialize(doc, root);
		assertEquals("NetworkDataFilter", root.getTagName());

		NetworkDataFilter loaded = newFilter();
		loaded.unserialize(doc, root);
		// Visits types 1, 2 and 4.
		for (int type = 1; type <= 4; type <<= 1)
		{
			NetworkDataProtocolFilter a = filter.getProtocol(type), b = loaded.getProtocol(type);
			assertEquals(a.getEnabled(), b.getEnabled());
			assertEquals(a.isIncomingConnectionToNetworkAllowed(), b.isIncomingConnectionToNetworkAllowed());
			assertEquals(a.isOutgoingConnectionFromNetworkAllowed(), b.isOutgoingConnectionFromNetworkAllowed());
		}
		assertFalse(loaded.getProtocol(1).getEnabled());
		assertFalse(loaded.getProtocol(2).isIncomingConnectionToNetworkAllowed());
		assertFalse(loaded.getProtocol(4).isOutgoingConnectionFromNetworkAllowed());
	}

	private static TCPPacket tcp(int flags)
	{
		// 14 Ethernet + 20 IPv4 + 20 TCP bytes. Only the header length and the flags are set.
		TCPPacket p = new TCPPacket(14, new byte[14 + 20 + 20]);
		p.setIPHeaderLength(20);
		p.setTCPAllFlags(flags);
		return p;
	}

	private static UDPPacket udp(String src, String dst, int port)
	{
		// 12-byte payload. The IP total length is 20 + 8 + 12 = 40, the UDP length is 8 + 12 = 20,
		// and protocol 17 is UDP.
		UDPPacket p = new UDPPacket(14, new byte[14 + 20 + 8 + 12]);
		p.setEthernetProtocol(0x0800);
		p.setIPVersion(4);
		p.setIPHeaderLength(20);
		p.setIPTotalLength(20 + 8 + 12);
		p.setIPProtocol(17);
		p.setIPSourceAddress(IPAddressUtil.toLong(src));
		p.setIPDestinationAddress(IPAddressUtil.toLong(dst));
		p.setUDPSourcePort(port);
		p.setUDPDestinationPort(port);
		p.setUDPLength(8 + 12);
		return p;
	}
}

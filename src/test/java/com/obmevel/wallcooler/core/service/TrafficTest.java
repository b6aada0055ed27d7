package com.obmevel.wallcooler.core.service;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.jidesoft.swing.JideButton;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeSpeedCheckerStatistics;
import com.obmevel.wallcooler.core.bridge.PeerFixture;
import com.obmevel.wallcooler.core.service.NetworkDiscovery.NetworkDiscoveryService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheEntry;
import com.obmevel.wallcooler.core.service.dns.DNSService;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.bridge.BridgeGeneralStatusPanel;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.swing.JLabel;

import net.ateb.xjpcap.util.ChecksumUtil;
import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.Packet;
import net.sourceforge.jpcap.net.PacketFactory;
import net.sourceforge.jpcap.net.TCPPacket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The services carry traffic between the two instances of PeerFixture: frames are fed to the local instance's
 * capture device (a host HOST_IP on its LAN) and read where the instances send them.
 */
public class TrafficTest
{
	@ClassRule
	public static PeerFixture peers = new PeerFixture();

	/**
	 * The MACs that PeerFixture's adapter() builds for "01" and "02". HOST_MAC is another host on
	 * the local /24.
	 */
	static final String LOCAL_MAC = "02:00:00:00:01:0a", PEER_MAC = "02:00:00:00:02:0a";
	static final String HOST_IP = "127.0.1.20", HOST_MAC = "02:00:00:00:01:14";

	@BeforeClass
	public static void bridge() throws Exception
	{
		// Both instances must run before any test feeds frames.
		peers.startPeer();
		peers.awaitRunning();
	}

	@Test
	public void ipRoutingSendsAFrameOutOfThePeersDevice() throws Exception
	{
		byte[] sent = frame(LOCAL_MAC, HOST_MAC, HOST_IP, PEER_IP, 17, udp(40000, 7777, "hello".getBytes()));
		byte[] got;
		// Bound before feeding, so the frame the peer sends is not missed.
		try (DatagramSocket out = new DatagramSocket(peers.peerOut, InetAddress.getLoopbackAddress()))
		{
			feed(sent);
			// Skips other traffic on the port. Byte 23 (14 + 9) is the IP protocol field, and 17
			// is UDP.
			do
				got = receive(out);
			while (got.length != sent.length || got[23] != 17);
		}
		// the peer's router gives it the peer's MACs, keeps the addresses and writes checksums that hold
		assertArrayEquals(mac(PEER_MAC), Arrays.copyOfRange(got, 0, 6));
		assertArrayEquals(mac(PEER_MAC), Arrays.copyOfRange(got, 6, 12));
		// From byte 12 on, everything must be unchanged: type, IP header, addresses, ports and
		// checksums.
		assertArrayEquals(Arrays.copyOfRange(sent, 12, sent.length), Arrays.copyOfRange(got, 12, got.length));
		// the local router answers ARP for the remote computer and captures for it
		JxIPRouter router = peers.wcm.getIPRouter();
		assertTrue(router.getARPTable().isInternalAddress(IPAddressUtil.toLong(PEER_IP)));
		assertTrue(((NetworkService) peers.localBridge().getServiceBySignature("IPRoutingService")).getRoute()
			.getFilter().contains("dst host " + PEER_IP));
	}

	@Test
	public void tcpRoutingConnectsToAHostOnThePeersSide() throws Exception
	{
		// PEER_IP is a loopback address, so this listener acts as a host on the peer's side of
		// this machine.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(PEER_IP));
			DatagramSocket out = new DatagramSocket(peers.localOut, InetAddress.getLoopbackAddress()))
		{
			final int port = listener.getLocalPort();
			// The host's MAC must be in the ARP table before the SYN is fed.
			feed(arpReply());
			waitFor("the host in the ARP table", 10, () -> peers.wcm.getIPRouter().getARPTable().getMACAddress(
				IPAddressUtil.toLong(HOST_IP)) != 0);
			// A SYN with sequence 1000, so the SYN-ACK must acknowledge 1001.
			feed(frame(LOCAL_MAC, HOST_MAC, HOST_IP, PEER_IP, 6, tcp(port, 1000, 0, 0x02, new byte[0])));
			TCPPacket synAck = receiveTcp(out, false);
			assertEquals(0x12, synAck.getTCPAllFlags());
			assertEquals(1001, synAck.getTCPAcknowledgementNumber());
			long seq = synAck.getTCPSequenceNumber() + 1;
			// An ACK, then a PSH+ACK (0x18) carrying "hello" at sequence 1001.
			feed(frame(LOCAL_MAC, HOST_MAC, HOST_IP, PEER_IP, 6, tcp(port, 1001, seq, 0x10, new byte[0])));
			feed(frame(LOCAL_MAC, HOST_MAC, HOST_IP, PEER_IP, 6, tcp(port, 1001, seq, 0x18, "hello".getBytes())));

			// 20-second timeouts, so a lost connection fails instead of hanging.
			listener.setSoTimeout(20000);
			try (Socket peerSide = listener.accept())
			{
				peerSide.setSoTimeout(20000);
				byte[] buffer = new byte[5];
				new DataInputStream(peerSide.getInputStream()).readFully(buffer);
				assertEquals("hello", new String(buffer));
				peerSide.getOutputStream().write("world".getBytes());
				TCPPacket data = receiveTcp(out, true);
				assertEquals(seq, data.getTCPSequenceNumber());
				assertEquals("world", new String(data.getBytes(), data.getTCPOffset(), data.getTCPPayloadDataLength()));
				// Acknowledges "world" with seq + 5. Own sequence is 1001 + 5 bytes of "hello" =
				// 1006.
				feed(frame(LOCAL_MAC, HOST_MAC, HOST_IP, PEER_IP, 6, tcp(port, 1006, seq + 5, 0x10, new byte[0])));
			}
			// the peer's side closed: the connection on the local LAN is reset
			while ((receiveTcp(out, false).getTCPAllFlags() & 0x04) == 0)
				;
		}
	}

	@Test
	public void discoveryAsksThePeerForAnAddressItCannotReach() throws Exception
	{
		// from the local computer itself; every other 127.x address answers on this machine's loopback
		feed(frame(PEER_MAC, LOCAL_MAC, LOCAL_IP, "127.255.255.255", 1, new byte[] { 8, 0, 0, 0, 0, 1, 0, 1 }));
		final NetworkDiscoveryService discovery = (NetworkDiscoveryService) peers.localBridge().getServiceBySignature(
			"NetworkDiscoveryService");
		waitFor("the peer's answer in the discovery cache", 30, () -> {
			NetworkServiceTTLCacheEntry e = discovery.getTTLCache().getEntryByAddress(0x7fffffffL);
			return e != null && e.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO
				&& e.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO;
		});
	}

	@Test
	public void dnsAsksThePeerForAName() throws Exception
	{
		// 27 bytes: a 12-byte header (id 0x1234, recursion desired, one question, three zero
		// counts), then length 9, "localhost", 0, type A and class IN.
		ByteBuffer query = ByteBuffer.allocate(27).putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1)
			.putShort((short) 0).putInt(0).put((byte) 9).put("localhost".getBytes()).put((byte) 0).putShort((short) 1).putShort((short) 1);
		feed(frame(PEER_MAC, HOST_MAC, HOST_IP, "127.0.1.1", 17, udp(40002, 53, query.array())));
		final DNSService dns = (DNSService) peers.localBridge().getServiceBySignature("DNSService");
		waitFor("the peer's answer in the DNS cache", 30, () -> {
			NetworkServiceTTLCacheEntry e = dns.getTTLCache().getEntryByDNSName("localhost");
			// the peer does not reach it as a LAN address either
			return e != null && e.getRemoteStatus() == NetworkServiceTTLCacheEntry.ACCESS_NO && e.getAddress() == 0;
		});
	}

	@Test
	public void speedCheckFiguresShowInTheBridgeView() throws Exception
	{
		final Bridge bridge = peers.localBridge();
		final BridgeSpeedCheckerStatistics stats = bridge.getSpeedChecker().getStats();
		// Measuring both directions can take up to 60 seconds.
		waitFor("both directions measured", 60, () -> stats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT) == 1
			&& stats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_IN) == 1);
		assertTrue(stats.getLastSpeed(0) > 0 && stats.getLastSpeed(1) > 0);

		final WallCoolerFrame2 frame = WallCoolerFrame2.getInstance();
		onEdt(() -> find(frame, JideButton.class, bridge.getName()).doClick());
		final BridgeGeneralStatusPanel status = find(frame, BridgeGeneralStatusPanel.class, null);
		waitFor("speeds in the bridge view", 10, () -> PeerFixture.<JLabel>field(status, "speedDownLabel").getText().endsWith("bps")
			&& PeerFixture.<JLabel>field(status, "speedUpLabel").getText().endsWith("bps"));
	}

	private static void feed(byte[] frame) throws Exception
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			// localIn is where the local capture device takes frames in.
			s.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), peers.localIn));
		}
	}

	private static byte[] receive(DatagramSocket socket) throws Exception
	{
		// The 20-second timeout makes a missing frame fail. 65536 bytes fits any UDP datagram.
		socket.setSoTimeout(20000);
		DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
		socket.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/** The next TCP frame sent to the host (with data, if asked). */
	private static TCPPacket receiveTcp(DatagramSocket socket, boolean withData) throws Exception
	{
		while (true)
		{
			Packet p = PacketFactory.dataToPacket(14, receive(socket));
			// 40001 is the source port that tcp() always writes, so only frames back to the fed
			// connection count.
			if (p instanceof TCPPacket && ((TCPPacket) p).getTCPDestinationPort() == 40001
				&& (!withData || ((TCPPacket) p).getTCPPayloadDataLength() > 0))
				return (TCPPacket) p;
		}
	}

	private static byte[] mac(String mac)
	{
		// "02:00:00:00:01:0a" parses to 0x02000000010a. The last 6 of the long's 8 bytes are the
		// MAC.
		return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(Long.parseLong(mac.replace(":", ""), 16)).array(), 2, 8);
	}

	/** An Ethernet frame holding an IPv4 packet, with its checksums. */
	private static byte[] frame(String dstMac, String srcMac, String srcIp, String dstIp, int protocol, byte[] transport)
	{
		// 34 = 14 Ethernet + 20 IPv4 bytes. 0x4500 is version 4 with a 5-word header, 0x00014000
		// is id 1 with don't-fragment, and TTL is 64. The header checksum stays 0 until
		// updatePacketChecksum.
		byte[] f = ByteBuffer.allocate(34 + transport.length).put(mac(dstMac)).put(mac(srcMac)).putShort((short) 0x0800)
			.putShort((short) 0x4500).putShort((short) (20 + transport.length)).putInt(0x00014000).put((byte) 64)
			.put((byte) protocol).putShort((short) 0).putInt((int) IPAddressUtil.toLong(srcIp))
			.putInt((int) IPAddressUtil.toLong(dstIp)).put(transport).array();
		ChecksumUtil.updatePacketChecksum((IPPacket) PacketFactory.dataToPacket(14, f));
		return f;
	}

	private static byte[] udp(int srcPort, int dstPort, byte[] data)
	{
		// The UDP checksum field is left 0.
		return ByteBuffer.allocate(8 + data.length).putShort((short) srcPort).putShort((short) dstPort)
			.putShort((short) (8 + data.length)).putShort((short) 0).put(data).array();
	}

	private static byte[] tcp(int dstPort, long seq, long ack, int flags, byte[] data)
	{
		// 0x50 means a 20-byte header. The window is 64240, and the checksum and urgent pointer
		// are zero.
		return ByteBuffer.allocate(20 + data.length).putShort((short) 40001).putShort((short) dstPort).putInt((int) seq)
			.putInt((int) ack).put((byte) 0x50).put((byte) flags).putShort((short) 64240).putInt(0).put(data).array();
	}

	/** The host tells the local computer its MAC. */
	private static byte[] arpReply()
	{
		// 42 = 14 + 28 ARP bytes: Ethernet hardware (1), IPv4, lengths 6 and 4, operation 2
		// (reply). The sender is the host and the target is the local computer.
		return ByteBuffer.allocate(42).put(mac(LOCAL_MAC)).put(mac(HOST_MAC)).putShort((short) 0x0806).putShort((short) 1)
			.putShort((short) 0x0800).put((byte) 6).put((byte) 4).putShort((short) 2).put(mac(HOST_MAC))
			.putInt((int) IPAddressUtil.toLong(HOST_IP)).put(mac(LOCAL_MAC)).putInt((int) IPAddressUtil.toLong(LOCAL_IP))
			.array();
	}
}

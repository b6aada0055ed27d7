package com.obmevel.net.tcp;

import static org.junit.Assert.*;

import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxRoute;

import java.util.Vector;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.TCPPacket;

import org.junit.Test;

/** A TCP connection of the state machine, opened by a host of the LAN; what it sends is kept in sentFlags. */
public class TCPConnectionTest
{
	/**
	 * Both addresses are loopback, so no real host is reached.
	 */
	static final long HOST = IPAddressUtil.toLong("127.0.1.20"), REMOTE = IPAddressUtil.toLong("127.0.2.10");

	private final Vector<Integer> sentFlags = new Vector<Integer>();
	private final Vector<TCPConnection> closed = new Vector<TCPConnection>();

	/** Keeps the flags of each packet sent (a named class, as the loggers are named after theirs). */
	class Route extends JxRoute
	{
		@Override
		public int sendPacket(EthernetPacket packet)
		{
			// Only the flags are kept; nothing goes on a network.
			sentFlags.addElement(((TCPPacket)packet).getTCPAllFlags());
			return 0;
		}
	}

	/** The host's SYN and the ACK of the SYN-ACK. */
	private TCPConnection open()
	{
		TCPStateMachine machine = new TCPStateMachine();
		machine.setIPRoute(new Route());
		machine.addListener(new TCPStateMachineListener()
		{
			public void onAcceptConnection(TCPStateMachine stateMachine, TCPConnection connection)
			{
			}

			public void onCloseConnection(TCPStateMachine stateMachine, TCPConnection connection)
			{
				closed.addElement(connection);
			}
		});
		// The host's SYN (0x02) has sequence 1000. The connection is then found by its address and
		// port pair.
		machine.processPacket(packet(1000, 0, 0x02, new byte[0]));
		TCPConnection connection = machine.getTCPConnection(HOST, 40001, REMOTE, 8000);
		// ACK (0x10) at 1001 = 1000 + 1 for the SYN, acknowledging the state machine's ISN + 1.
		connection.dispatch(packet(1001, ack(connection), 0x10, new byte[0]));
		assertEquals(TCPConnection.STATUS_ESTABLISHED, connection.getStatus());
		return connection;
	}

	private static long ack(TCPConnection connection)
	{
		return connection.getSendWnd().getISN() + 1;
	}

	private static TCPPacket packet(long seq, long ack, int flags, byte data[])
	{
		// 54 = 14 Ethernet + 20 IP + 20 TCP header bytes; the IP total length is 40 + data.
		TCPPacket packet = new TCPPacket(14, new byte[54 + data.length]);
		// 2048 (0x0800) is the IPv4 EtherType and 6 is TCP.
		packet.setEthernetProtocol(2048);
		packet.setIPVersion(4);
		packet.setIPHeaderLength(20);
		packet.setIPTotalLength(40 + data.length);
		packet.setIPProtocol(6);
		packet.setIPSourceAddress(HOST);
		packet.setIPDestinationAddress(REMOTE);
		packet.setTCPSourcePort(40001);
		packet.setTCPDestinationPort(8000);
		packet.setTCPHeaderLength(20);
		packet.setTCPSequenceNumber(seq);
		packet.setTCPAcknowledgementNumber(ack);
		packet.setTCPAllFlags(flags);
		packet.setTCPWindowSize(64240);
		System.arraycopy(data, 0, packet.getBytes(), 54, data.length);
		return packet;
	}

	@Test
	public void retransmissionOverlappingAnEarlierSegmentDeliversAllTheData() throws Exception
	{
		TCPConnection connection = open();
		// Bytes 5 to 9 arrive first at 1006. Then 1001 (PSH+ACK, 0x18) carries bytes 0 to 7,
		// overlapping 5 to 7; each byte must be read once.
		connection.dispatch(packet(1006, ack(connection), 0x10, "56789".getBytes()));
		connection.dispatch(packet(1001, ack(connection), 0x18, "01234567".getBytes()));
		byte data[] = new byte[32];
		assertEquals("0123456789", new String(data, 0, connection.read(data, 0, data.length)));
	}

	@Test
	public void resetOfAClosedConnectionGoesWithoutAck()
	{
		TCPConnection connection = open();
		// The first packet sent is the SYN-ACK (0x12).
		assertEquals(0x12, (int)sentFlags.firstElement());
		connection.close();
		// After close, the last packet is a bare RST (0x04), without the ACK bit.
		assertEquals(0x04, (int)sentFlags.lastElement());
	}

	@Test
	public void closedConnectionIsRemovedOnceAndStaysClosed()
	{
		TCPConnection connection = open();
		connection.close();
		// the state machine's timer checks each connection after its resends
		connection.checkCloseTimeout();
		// The listener is told of the closed connection exactly once.
		assertEquals(1, closed.size());
		connection.dispatch(packet(1001, ack(connection), 0x10, new byte[0]));
		// A later packet must not reopen the connection.
		assertEquals(TCPConnection.STATUS_CLOSED, connection.getStatus());
	}
}

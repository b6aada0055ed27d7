package com.obmevel.vpn;

import static org.junit.Assert.*;

import com.obmevel.util.history.JxStatus;
import com.obmevel.wallcooler.core.WallCoolerManager;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.PacketFactory;

import org.junit.Test;

/**
 * The IP router's routes and ARP table on the capture device stand-in (-DWCAdapter, -DWCCaptureIn).
 */
public class JxIPRouterTest
{
	@Test
	public void routerWithoutAnAdapterLeavesArpRequestsAndStops()
	{
		// an adapter without an IPv4 address is not valid: the router starts but has no adapter
		System.setProperty("WCAdapter", "eth0,0.0.0.0,255.255.255.0,02:00:00:00:01:0a,Test Ethernet A");
		JxIPRouter router = new JxIPRouter();
		router.start();
		assertNull(router.getNetworkAdapter());

		// The first route of the table is the one the ARP request is given to.
		JxRoute arpRoute = (JxRoute) router.getRouteTable().getRoutes().elementAt(0);
		// who has 127.0.1.10? tell 127.0.1.20
		byte[] request = bytes("ffffffffffff020000000114080600010800060400010200000001147f0001140000000000007f00010a");
		// With no adapter, the request is left unanswered and the listener returns false.
		assertFalse(arpRoute.fireRoutePacketListener_onPacketReceived((EthernetPacket) PacketFactory.dataToPacket(14, request)));

		router.stop();
		// After stop, the router reports it is not started.
		assertFalse(router.isStarted());
	}

	@Test
	public void routeWithoutFilterCapturesWithAWarning() throws Exception
	{
		int captureIn;
		// A free UDP port is found by binding and closing, then given as the capture input.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			captureIn = probe.getLocalPort();
		}
		// The properties are JVM-wide; this replaces the adapter set by the other test.
		System.setProperty("WCAdapter", "eth0,127.0.1.10,255.255.255.0,02:00:00:00:01:0a,Test Ethernet A");
		System.setProperty("WCCaptureIn", "" + captureIn);
		JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
		router.start();
		assertTrue(router.isRunning());

		JxRoute route = new JxRoute();
		router.getRouteTable().addRoute(route);
		LinkedBlockingQueue<EthernetPacket> captured = new LinkedBlockingQueue<EthernetPacket>();
		route.addRoutePacketListener((r, packet) -> captured.add(packet));
		JxStatus status = new JxStatus();
		route.open(status);
		route.capture(status);
		// Capturing on a route without a filter succeeds, but with a warning.
		assertTrue(status.isWarning());
		assertTrue(route.isCapturing());

		// UDP "hello" from 127.0.1.20 to 127.0.2.10
		byte[] frame = bytes("02000000010a02000000011408004500002100014000401139ad7f0001147f00020a9c401e61000d004268656c6c6f");
		try (DatagramSocket feed = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			feed.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), captureIn));
		}
		EthernetPacket packet = captured.poll(5, TimeUnit.SECONDS);
		assertNotNull(packet);
		// The frame must arrive byte for byte as sent.
		assertArrayEquals(frame, packet.getRawPacket());
		router.stop();
	}

	private static byte[] bytes(String hex)
	{
		// The leading "01" keeps leading zero bytes and the sign, and is dropped after: "00ff"
		// gives 01 00 ff, then 00 ff.
		byte[] b = new BigInteger("01" + hex, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}
}

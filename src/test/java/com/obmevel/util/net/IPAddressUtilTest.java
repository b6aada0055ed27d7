package com.obmevel.util.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The address rules the router and the network manager rest on, and the strings of the wire format. */
public class IPAddressUtilTest
{
	@Test
	public void parsesAndFormatsAndGivesZeroForWhatIsNoAddress()
	{
		assertEquals(0xc0a8010aL, IPAddressUtil.toLong("192.168.1.10"));
		assertEquals("255.255.255.0", IPAddressUtil.toString(IPAddressUtil.toLong("255.255.255.0")));
		assertEquals(0xc0a8010aL, IPAddressUtil.toLong(IPAddressUtil.toAddress(0xc0a8010aL)));
		// An empty string, an octet over 255 and a host name all give 0 rather than an error.
		assertEquals(0, IPAddressUtil.toLong("")); // a missing static-address attribute
		assertEquals(0, IPAddressUtil.toLong("192.168.1.256"));
		assertEquals(0, IPAddressUtil.toLong("gateway.service.example"));
	}

	@Test
	public void subnetsPrivateAndPublicAddresses()
	{
		long mask = IPAddressUtil.toLong("255.255.255.0");
		assertTrue(IPAddressUtil.checkSubNetBelonging(IPAddressUtil.toLong("10.1.2.200"), IPAddressUtil.toLong("10.1.2.0"), mask));
		assertFalse(IPAddressUtil.checkSubNetBelonging(IPAddressUtil.toLong("10.1.3.1"), IPAddressUtil.toLong("10.1.2.0"), mask));
		assertTrue(IPAddressUtil.checkSubnetsIdentical(IPAddressUtil.toLong("10.1.2.1"), mask, IPAddressUtil.toLong("10.1.2.9"), mask));
		// The same addresses under different masks are not the same subnet.
		assertFalse(IPAddressUtil.checkSubnetsIdentical(IPAddressUtil.toLong("10.1.2.1"), mask, IPAddressUtil.toLong("10.1.2.9"), IPAddressUtil.toLong("255.255.0.0")));
		assertTrue(IPAddressUtil.isBroadcastIPAddress(IPAddressUtil.toLong("10.1.2.255"), IPAddressUtil.toLong("10.1.2.1"), mask));
		// Both the subnet broadcast and the global broadcast count.
		assertTrue(IPAddressUtil.isBroadcastIPAddress(IPAddressUtil.BROADCAST_ADDRESS, IPAddressUtil.toLong("10.1.2.1"), mask));
		// 172.16 to 172.31 is private, while 172.32 is already public.
		for (String a : new String[] { "10.0.0.1", "172.16.0.1", "172.31.255.1", "192.168.0.1" })
			assertTrue(a, IPAddressUtil.isPrivateAddress(IPAddressUtil.toLong(a)) && !IPAddressUtil.isPublicAddress(IPAddressUtil.toLong(a)));
		for (String a : new String[] { "172.32.0.1", "8.8.8.8" })
			assertTrue(a, !IPAddressUtil.isPrivateAddress(IPAddressUtil.toLong(a)) && IPAddressUtil.isPublicAddress(IPAddressUtil.toLong(a)));
		// Loopback is neither private nor public.
		assertFalse(IPAddressUtil.isPublicAddress(IPAddressUtil.toLong("127.0.1.10")));
		assertFalse(IPAddressUtil.isPrivateAddress(IPAddressUtil.toLong("127.0.1.10")));
	}

	@Test
	public void stringLengthBeyondTheDataEndsInIOException() throws Exception
	{
		try
		{
			// The leading bytes declare a length beyond the data that follows; this must end in
			// IOException, not a short string.
			StreamUtil.readUTF(new ByteArrayInputStream(new byte[] { 0x7f, -1, -1, -1, 'a' }));
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}

package com.obmevel.wallcooler.core.bridge.admin;

import static org.junit.Assert.*;

import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkAdapterMsgParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.ateb.xjpcap.NetworkAdapter;

import org.junit.Test;

/** An admin message goes through a JxSocketDataChunk frame and comes back as sent. */
public class BridgeAdminMsgTest
{
	/**
	 * Writes the chunk to bytes and reads them into a fresh chunk, so the chunk's own framing is
	 * covered too.
	 */
	private static JxSocketDataChunk overTheWire(JxSocketDataChunk sent) throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		sent.write(wire);
		JxSocketDataChunk received = new JxSocketDataChunk();
		received.read(new ByteArrayInputStream(wire.toByteArray()));
		return received;
	}

	@Test
	public void messageWithAdapterParameterReadsBackAsSent() throws Exception
	{
		NetworkAdapter adapter = new NetworkAdapter();
		adapter.setName("eth0");
		adapter.setIPAddress("192.168.10.5");
		adapter.setSubnetMask("255.255.255.0");
		adapter.setMacAddress("02:00:00:00:10:05");
		adapter.setDescription("Test Ethernet");
		adapter.setGatewayAddress("192.168.10.1");
		adapter.setComputerName("OFFICE-PC");
		NetworkAdapterMsgParameter param = new NetworkAdapterMsgParameter();
		param.setNetworkAdapter(adapter);

		BridgeAdminMsg msg = new BridgeAdminMsg();
		msg.setDestinationID("NetworkManagerService");
		msg.setType(3);
		msg.setIsRequest(true);
		msg.getDefaultParam().setParamString("name.test");
		// Negative, so the sign has to survive the round trip.
		msg.getDefaultParam().setParamInt(-7);
		msg.getDefaultParam().setParamInt2(8080);
		// 0xC0A80A05 is above Integer.MAX_VALUE, so a value cut down to an int would read back
		// differently.
		msg.getDefaultParam().setParamLong(0xC0A80A05L);
		msg.getDefaultParam().setParamBool2(true);
		msg.getDefaultParam().setParamData(new byte[] { 1, 2, 3 });
		msg.addParam("NetworkAdapter", param);

		JxSocketDataChunk chunk = new JxSocketDataChunk();
		msg.write(chunk);
		// The size the message reports must equal the bytes it writes into the chunk.
		assertEquals(msg.getSize(), chunk.getDataSize());

		BridgeAdminMsg got = new BridgeAdminMsg();
		got.read(overTheWire(chunk));

		assertEquals("NetworkManagerService", got.getDestinationID());
		assertEquals(3, got.getType());
		assertTrue(got.isRequest());
		SimpleMsgParameter p = got.getDefaultParam();
		assertEquals("name.test", p.getParamString());
		// ParamString2 and ParamBool were never set, so they read back as null and false.
		assertNull(p.getParamString2());
		assertEquals(-7, p.getParamInt());
		assertEquals(8080, p.getParamInt2());
		assertEquals(0xC0A80A05L, p.getParamLong());
		assertFalse(p.getParamBool());
		assertTrue(p.getParamBool2());
		assertArrayEquals(new byte[] { 1, 2, 3 }, p.getParamData());
		assertTrue(got.getParam("NetworkAdapter") instanceof NetworkAdapterMsgParameter);
		NetworkAdapterMsgParameter copied = new NetworkAdapterMsgParameter();
		copied.copy(param);
		assertEquals("OFFICE-PC", copied.getNetworkAdapter().getComputerName());

		// a received message is sent back unchanged (the speed checker echoes it)
		JxSocketDataChunk again = new JxSocketDataChunk();
		got.write(again);
		// Only the first getDataSize() bytes are compared, because the buffers can be longer.
		assertArrayEquals(Arrays.copyOf(chunk.getDataBuffer(), chunk.getDataSize()),
				Arrays.copyOf(again.getDataBuffer(), again.getDataSize()));
	}
}

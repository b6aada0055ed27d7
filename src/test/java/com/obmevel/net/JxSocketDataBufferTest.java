package com.obmevel.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** JxSocketDataBuffer: what is written again after a reconnect. */
public class JxSocketDataBufferTest
{
	@Test
	public void lostChunkIsWrittenAgainFromItsOffset() throws Exception
	{
		byte frame[] = "headerpayload".getBytes("ISO-8859-1");
		JxSocketDataChunk chunk = new JxSocketDataChunk(0);
		// Only bytes 6 to 12 ("payload", 7 bytes) are the chunk's data; the 6-byte header before
		// the offset must not be written.
		chunk.setData(frame, 6, 7, false);
		JxSocketDataBuffer buffer = new JxSocketDataBuffer();

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		buffer.writeData(sent, chunk);
		ByteArrayOutputStream resent = new ByteArrayOutputStream();
		// Writing the lost data again must give exactly the bytes of the first write.
		buffer.writeLostData(resent, 1);
		assertArrayEquals(sent.toByteArray(), resent.toByteArray());
	}
}

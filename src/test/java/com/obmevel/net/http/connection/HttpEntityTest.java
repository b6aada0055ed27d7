package com.obmevel.net.http.connection;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** HttpResponse read from a stream. */
public class HttpEntityTest
{
	@Test
	public void bodyIsReadWithALowercaseContentLength() throws Exception
	{
		// The header name is lowercase, so the length must be found whatever its case; the body is
		// 2 bytes.
		ByteArrayInputStream in = new ByteArrayInputStream("HTTP/1.1 200 OK\r\ncontent-length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
		HttpResponse response = new HttpResponse();
		response.readHeader(in);
		// The buffer is larger than the body, so only the declared 2 bytes may be counted.
		byte body[] = new byte[16];
		response.readBody(in, body);
		assertEquals(2, response.getRealDataSize());
		assertEquals("ok", new String(body, 0, 2, "ISO-8859-1"));
	}
}
